package unnamed;

/** The result of a call that returned without a value. */
public enum Unit {
    INSTANCE
}
