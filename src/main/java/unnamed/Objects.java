/*
 * Null-tolerant equality and the error for reading a lateinit property before it is set.
 */
package unnamed;

public final class Objects {
    private Objects() {}

    public static boolean equal(Object a, Object b) {
        // True when both are null; otherwise uses a's equals.
        return java.util.Objects.equals(a, b);
    }

    /** Thrown when a property is read before it is set. */
    public static void throwUninitialized(String name) {
        // For name "config" the message reads "lateinit property config has not been initialized".
        throw new kotlin.UninitializedPropertyAccessException("lateinit property " + name + " has not been initialized");
    }
}
