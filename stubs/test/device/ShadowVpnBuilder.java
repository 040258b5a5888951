// Stand-in for the device's VPN interface (a Robolectric shadow): Robolectric's Builder can't take
// String addresses on the JVM and establishes nothing.
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Accepts what the service configures, noting it in {@link #given} (which tests clear), and establishes /dev/null as the tunnel. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final List<String> given = new ArrayList<>();

    @RealObject private VpnService.Builder builder;

    private VpnService.Builder note(String what) {
        given.add(what);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Nothing is validated, unlike Android, which throws IllegalArgumentException for a bad
        // address or prefix length.
        return note("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return note("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return note("dns " + address);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        return note("allow " + packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return note("disallow " + packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        given.add("established");
        // Android returns the tunnel's descriptor, or null when the app isn't prepared; here it is
        // always /dev/null.
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
