package unnamed;

/** A value that is computed when it is first read. */
public interface yg {
    Object getValue();
}
