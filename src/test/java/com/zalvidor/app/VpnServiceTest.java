/*
 * Tests FamilyVpnService from both sides. One side is the commands the app sends through
 * call(...): deliverServiceStarts() hands them to the service, and their effects are awaited. The
 * other is the PlatformInterface and handler methods the libbox core calls directly. The
 * CommandServer under stubs writes its lines to the log file, and ShadowVpnBuilder records each
 * builder call in given. Tests therefore assert on the log text, those builder calls, the
 * foreground notification and the inherited statuses and traffic lists. The controller sits in the
 * inherited service field, made by startVpn or lazily by vpn().
 */
package com.zalvidor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.system.OsConstants;

import device.ShadowVpnBuilder;

import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

/** FamilyVpnService as the app starts it and as the core calls it. */
public class VpnServiceTest extends AppTest {
    /**
     * The text of the app's "log" call, in which CommandServer's lines must appear.
     */
    private String log() {
        return (String) call("log");
    }

    private FamilyVpnService vpn() {
        // Reuses the controller startVpn made, if any. Otherwise it only creates the service,
        // which is enough for platform methods that need no running tunnel.
        if (service == null) service = Robolectric.buildService(FamilyVpnService.class).create();
        return service.get();
    }

    private Notification foreground() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    @Test
    public void startRunsTheCoreThroughTheTunnelAndReloadsWhileRunning() {
        startVpn(TUN);
        // Entry 0 comes before the start, so entries 1 and 2 must be starting and then started,
        // both without error.
        assertEquals(Arrays.asList(status("starting", null), status("started", null)), statuses.subList(1, 3));
        await(() -> app.getString(R.string.notification_connected).equals(foreground().extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("Home", foreground().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.action_disconnect), foreground().actions[0].title);
        assertTrue(ShadowVpnBuilder.given.contains("established"));
        assertTrue(log(), log().contains("started: 1 inbounds, 1 outbounds"));

        // A start while running reloads instead: "{}" has no inbounds, so the line reads
        // "reloaded: 0 inbounds", and the notification text follows the new name.
        call("start", "config", "{}", "name", "Work");
        deliverServiceStarts();
        await(() -> log().contains("reloaded: 0 inbounds"));
        assertEquals("Work", foreground().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void stopClosesTheCoreAndStopsTheService() {
        startVpn(TUN);
        // The stop goes through the same command queue, and the core's "service stopped" line must
        // end the log.
        call("stop");
        deliverServiceStarts();
        awaitStatus(VpnController.Status.stopped);
        assertEquals(status("stopped", null), statuses.get(statuses.size() - 1));
        assertTrue(log().endsWith("service stopped\n"));
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void aQuickReconnectKeepsTheServiceRunning() {
        startVpn(TUN);
        call("stop");
        call("start", "config", TUN, "name", "Home");
        // Cleared so that the awaited started status can only come from the second command; the
        // service must then never have stopped itself.
        statuses.clear();
        // Both commands reach the service before its worker is through the stop's teardown.
        synchronized (service.get()) {
            deliverServiceStarts();
        }
        awaitStatus(VpnController.Status.started);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void trafficTicksEachSecondWhileStartedAndZerosWhenStopped() {
        startVpn("{}");
        await(() -> !traffic.isEmpty());
        // After the first tick, three seconds of main-looper time must add exactly three ticks,
        // four entries in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(4, traffic.size());
        // Each entry's downTotal must be the previous downTotal plus its own down; for example, a
        // total of 100 followed by down 20 must give 120.
        for (int i = 1; i < traffic.size(); i++) {
            long total = (Long) ((Map<?, ?>) traffic.get(i - 1)).get("downTotal") + (Long) ((Map<?, ?>) traffic.get(i)).get("down");
            assertEquals(total, ((Map<?, ?>) traffic.get(i)).get("downTotal"));
        }
        VpnController.INSTANCE.update(VpnController.Status.stopped, null);
        idle();
        assertEquals(Map.of("down", 0, "up", 0, "downTotal", 0, "upTotal", 0), traffic.get(traffic.size() - 1));
    }

    @Test
    public void theCoreLogsToBoxLogWhichStartsAfreshPastItsLimit() throws Exception {
        // The log file starts at 2,000,001 bytes. After the start the log must be short yet hold
        // the core's start line, so the old content was dropped. "{}" has no log section, and
        // CommandServer writes only when log.output is set, so the service must supply it.
        Files.write(app.getLogFile().toPath(), new byte[2_000_001]);
        startVpn("{}");
        String log = log();
        assertTrue(log.length() < 1000);
        assertTrue(log, log.contains(" started: 0 inbounds, 0 outbounds\n"));
    }

    @Test
    public void aConfigThatTheCoreRejectsStopsWithItsError() {
        // Consent is granted, so only the core's rejection of the unparsable config can stop it,
        // and the parser's message must reach the status.
        ShadowVpnService.setPrepareResult(null);
        call("start", "config", "{broken");
        deliverServiceStarts();
        awaitStatus(VpnController.Status.stopped);
        assertTrue(((Map<?, ?>) statuses.get(statuses.size() - 1)).get("error").toString().contains("broken"));
    }

    @Test
    public void theDisconnectActionStopsAndMarksTheVpnOff() throws Exception {
        startVpn("{}");
        foreground().actions[0].actionIntent.send();
        deliverServiceStarts();
        awaitStatus(VpnController.Status.stopped);
        assertFalse(app.getSharedPreferences("zalvidor_native", Context.MODE_PRIVATE).getBoolean("vpn_on", true));
    }

    @Test
    public void revokeStopsWithTheRevokedError() {
        startVpn("{}");
        // Called as the system does when VPN permission is revoked.
        service.get().onRevoke();
        awaitStatus(VpnController.Status.stopped);
        assertEquals(status("stopped", app.getString(R.string.error_revoked)), statuses.get(statuses.size() - 1));
        assertFalse(app.getSharedPreferences("zalvidor_native", Context.MODE_PRIVATE).getBoolean("vpn_on", true));
    }

    @Test
    public void openTunBuildsTheInterfaceAndPrefersIncludedApps() {
        startVpn(TUN);
        // The TUN config must yield these calls in this order: its IPv4 and IPv6 addresses, DNS at
        // each address, default routes for both families, then its included package.
        assertEquals(Arrays.asList("address 172.19.0.1/30", "address fdfe::1/126", "dns 172.19.0.1", "dns fdfe::1",
                "route 0.0.0.0/0", "route ::/0", "allow org.kids", "established"), ShadowVpnBuilder.given);

        ShadowVpnBuilder.given.clear();
        // With include_package removed, the excluded org.bank must be disallowed; while both were
        // present, only the inclusion was applied.
        call("start", "config", TUN.replace("\"include_package\":[\"org.kids\"],", ""));
        deliverServiceStarts();
        await(() -> ShadowVpnBuilder.given.contains("established"));
        assertTrue(ShadowVpnBuilder.given.contains("disallow org.bank"));
    }

    @Test
    public void openTunWithoutConsentStopsWithTheError() {
        // Without setPrepareResult(null) consent is missing, and opening the tunnel must fail with
        // error_no_permission.
        call("start", "config", TUN);
        deliverServiceStarts();
        awaitStatus(VpnController.Status.stopped);
        assertEquals(status("stopped", app.getString(R.string.error_no_permission)), statuses.get(statuses.size() - 1));
    }

    @Test
    public void getInterfacesReportsTheNetworksButVpns() throws Exception {
        ConnectivityManager connectivity = FamilyApplication.Companion.getConnectivity();
        // Only the two networks added below remain. The VPN one must be skipped, so the iterator
        // yields exactly the Wi-Fi one.
        shadowOf(connectivity).clearAllNetworks();
        network(connectivity, 10, NetworkCapabilities.TRANSPORT_WIFI);
        network(connectivity, 11, NetworkCapabilities.TRANSPORT_VPN);
        NetworkInterfaceIterator interfaces = vpn().getInterfaces();
        io.nekohasekai.libbox.NetworkInterface wifi = interfaces.next();
        assertFalse(interfaces.hasNext());
        assertEquals("lo", wifi.getName());
        assertEquals(0, wifi.getType());
        // Up, running and loopback must be set; multicast is masked off so that it is not checked.
        assertEquals(OsConstants.IFF_UP | OsConstants.IFF_RUNNING | OsConstants.IFF_LOOPBACK, wifi.getFlags() & ~OsConstants.IFF_MULTICAST);
        assertTrue(wifi.isMetered());
        assertEquals("9.9.9.9", wifi.getDNSServer().next());
    }

    /**
     * The 1 passed as the network type is ConnectivityManager.TYPE_WIFI; every network made here
     * names lo and uses DNS 9.9.9.9.
     */
    private static void network(ConnectivityManager connectivity, int id, int transport) throws Exception {
        Network network = ShadowNetwork.newInstance(id);
        shadowOf(connectivity).addNetwork(network,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("lo");
        properties.addDnsServer(InetAddress.getByName("9.9.9.9"));
        shadowOf(connectivity).setLinkProperties(network, properties);
    }

    @Test
    public void findConnectionOwnerNamesThePackagesOfTheUid() throws Exception {
        // The owner's uid is expected to be 0: its first package becomes the user name, and both
        // packages are listed.
        shadowOf(app.getPackageManager()).setPackagesForUid(0, "org.kids", "org.kids.helper");
        ConnectionOwner owner = vpn().findConnectionOwner(OsConstants.IPPROTO_TCP, "10.0.0.2", 40000, "1.1.1.1", 443);
        assertEquals("org.kids", owner.getUserName());
        assertEquals(2, owner.getAndroidPackageNames().len());
    }

    @Test
    public void theCoresNotificationsArePostedAndCancelledByIdentifier() {
        FamilyVpnService vpn = vpn();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        vpn.sendNotification(new io.nekohasekai.libbox.Notification("rules", "Rules", "updated"));
        // Posted with no tag under the identifier's hashCode; cancelling must find it by
        // identifier, whatever int id is passed (0 here).
        Notification posted = shadowOf(notifications).getNotification(null, "rules".hashCode());
        assertEquals("Rules", posted.extras.getString(Notification.EXTRA_TITLE));
        vpn.cancelNotification("rules", 0);
        assertNull(shadowOf(notifications).getNotification(null, "rules".hashCode()));
    }

    @Test
    public void theCoreCanStopAndReloadTheService() {
        startVpn("{}");
        // The handler side must report no system proxy and platform interface control. A control
        // call on fd 0 must not throw, a reload must log "reloaded" and a stop must reach stopped.
        assertFalse(service.get().getSystemProxyStatus().isAvailable());
        assertTrue(service.get().usePlatformAutoDetectInterfaceControl());
        service.get().autoDetectInterfaceControl(0);
        service.get().serviceReload();
        await(() -> log().contains("reloaded"));
        service.get().serviceStop();
        awaitStatus(VpnController.Status.stopped);
    }
}
