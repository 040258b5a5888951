/*
 * Supplies one of two app-wide objects, chosen by kind, to a LazyImpl that builds it on first use.
 */
package unnamed;

import com.zalvidor.app.DefaultNetworkMonitor;
import com.zalvidor.app.FamilyApplication;

/** The app's static lazy values: 0 is the network monitor's handler, 1 the ConnectivityManager. */
public final class Initializer implements Provider {
    private final int kind;

    public Initializer(int kind) {
        this.kind = kind;
    }

    @Override
    public Object get() {
        // Any kind other than 0 gives the ConnectivityManager, not only 1.
        return kind == 0 ? DefaultNetworkMonitor.getSharedHandler() : FamilyApplication.getConnectivityManager();
    }
}
