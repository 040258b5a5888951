/*
 * Passes each success, error or notImplemented through unchanged to the wrapped result.
 */
package unnamed;

/** Replies through the channel's result that it wraps. */
public final class ResultWrapper implements MethodResult {
    private final MethodResult result;

    public ResultWrapper(MethodResult result) {
        this.result = result;
    }

    @Override
    public void success(Object value) {
        result.success(value);
    }

    @Override
    public void error(String code, String message, Object details) {
        result.error(code, message, details);
    }

    @Override
    public void notImplemented() {
        result.notImplemented();
    }
}
