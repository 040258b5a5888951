/*
 * Closes a resource while another failure is already on its way, without hiding that failure.
 */
package unnamed;

import java.io.Closeable;

public final class Closeables {
    private Closeables() {}

    /** Closes closeable after cause was thrown; a failure to close is added to cause as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            // Any Throwable from close is recorded here, so the caller goes on to rethrow cause
            // itself.
            cause.addSuppressed(closeError);
        }
    }
}
