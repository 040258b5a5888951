// Stand-in for the device's per-app traffic counters (a Robolectric shadow): Robolectric reports them
// as unsupported. While the VPN is up the app carries the device's traffic, so this machine's
// interface counters stand for the app's.
package device;

import android.net.TrafficStats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowUidTraffic extends ShadowTrafficStats {
    /** Bytes through this machine's interfaces but loopback: column 0 received, 8 sent. */
    private static long interfaceBytes(int column) {
        long total = 0;
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
                int colon = line.indexOf(':');
                if (colon < 0 || line.substring(0, colon).trim().equals("lo")) continue;
                total += Long.parseLong(line.substring(colon + 1).trim().split("\\s+")[column]);
            }
        } catch (IOException e) {
            return TrafficStats.UNSUPPORTED;
        }
        return total;
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        // The uid is ignored: Android counts one app's bytes, but this gives the whole machine's
        // received total.
        return interfaceBytes(0);
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return interfaceBytes(8);
    }
}
