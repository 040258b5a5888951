/*
 * Promotes the VPN service to the foreground with a declared service type.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class VpnCompat {
    private VpnCompat() {}

    /** API 34+: the foreground start names the type that the manifest declares for the VPN service. */
    public static void startForeground(Service service, Notification notification) {
        // Notification id 1 is the id under which the foreground notification is posted.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }
}
