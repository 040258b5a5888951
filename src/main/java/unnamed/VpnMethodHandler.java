/*
 * Takes each call on the zalvidor/vpn channel and passes it with its result on to MainActivity's
 * dispatch. An IOException from dispatch becomes an "io" error reply; any other exception is not
 * caught here.
 */
package unnamed;

import com.zalvidor.app.MainActivity;

/** The handler of the zalvidor/vpn channel: hands each call to MainActivity. */
public final class VpnMethodHandler implements DartChannel.MethodCallHandler {
    private final MainActivity activity;

    public VpnMethodHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        try {
            // The wrapper only forwards, so dispatch may reply through it at any later time.
            MainActivity.dispatch(activity, call, new ResultWrapper(result));
        } catch (java.io.IOException e) {
            // The error carries only the exception's message; details is always null.
            result.error("io", e.getMessage(), null);
        }
    }
}
