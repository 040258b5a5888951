/*
 * Gets the exception from a Kotlin Result's boxed value.
 */
package unnamed;

import kotlin.Result.Failure;

public final class Failures {
    private Failures() {}

    /** The exception of a Failure result, null for any other result. */
    public static Throwable exceptionOrNull(Object result) {
        // Only a Failure carries an exception; a successful value, including null, gives null.
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}
