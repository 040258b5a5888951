/*
 * Checks what Android itself triggers: application startup copying the rule set and creating the
 * status channel, the generated resource ids, the package-replaced broadcast, the installer's
 * status broadcasts, default-network callbacks and how VpnController keeps errors. Broadcasts take
 * effect only after idle() runs the main looper. Results are read from Robolectric shadows,
 * ShadowLog and the inherited statuses list. Taking the next started service or activity removes
 * it from the shadow's queue, so each phase sees only its own effects.
 */
package com.zalvidor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

/** What Android starts: the application, the receivers, the network callbacks. */
public class StartedByAndroidTest extends AppTest {
    @Test
    public void theApplicationCopiesTheRuleSetAndCreatesTheStatusChannel() throws Exception {
        // Each copy must equal the bundled asset byte for byte, with no geoip-ru.srs.tmp left
        // beside it.
        byte[] asset = app.getAssets().open("geoip-ru.srs").readAllBytes();
        for (File dir : new File[] {app.getWorkingDir(), app.getFilesDir()}) {
            assertArrayEquals(asset, Files.readAllBytes(new File(dir, "geoip-ru.srs").toPath()));
            assertFalse(new File(dir, "geoip-ru.srs.tmp").exists());
        }
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("vpn_status");
        assertEquals(app.getString(R.string.notification_channel), channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void everyIdInRNamesItsResource() throws Exception {
        // Every constant of every nested R class must resolve to "<package>:<type>/<field>", so an
        // id that points at a differently named resource fails here.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                String name = app.getPackageName() + ":" + type.getSimpleName() + "/" + field.getName();
                assertEquals(name, app.getResources().getResourceName(field.getInt(null)));
            }
        }
    }

    @Test
    public void anUpdateRestartsTheVpnOnlyIfItWasOnWithConsentAndConfig() throws Exception {
        // Each pass drops one condition: 0 drops none, 1 stores vpn_on false, 2 makes prepare
        // return an intent (no consent yet), 3 deletes config.json. Only pass 0 may restart the
        // service, and it must pass the stored name "Home".
        for (int missing = 0; missing < 4; missing++) {
            // commit() writes at once, so the receiver reads these values.
            app.getSharedPreferences("zalvidor_native", Context.MODE_PRIVATE).edit()
                    .putBoolean("vpn_on", missing != 1).putString("vpn_name", "Home").commit();
            ShadowVpnService.setPrepareResult(missing == 2 ? new Intent() : null);
            File config = new File(app.getWorkingDir(), "config.json");
            if (missing == 3) config.delete();
            else Files.write(config.toPath(), "{}".getBytes());
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
            idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals("restart when " + missing + " is missing", missing == 0, started != null);
            if (started != null) assertEquals("Home", started.getStringExtra("name"));
        }
    }

    @Test
    public void theInstallersStatusOpensTheConfirmationOrNotifies() throws Exception {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent pending = new Intent(app, InstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        app.sendBroadcast(pending);
        idle();
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        // Once the activity is paused, the same broadcast must start no activity and must post
        // notification 77 on SelfUpdater.CHANNEL instead.
        controller.pause();
        app.sendBroadcast(pending);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(SelfUpdater.CHANNEL, shadowOf(notifications).getNotification(77).getChannelId());

        // Success and an aborted install only log; the 3 expected in the failure line is the value
        // of STATUS_FAILURE_ABORTED.
        for (int status : new int[] {PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED}) {
            app.sendBroadcast(new Intent(app, InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status));
            idle();
        }
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZalviDor")) logged.add(item.msg);
        assertEquals(Arrays.asList("update installed", "update failed: 3 null"), logged);
    }

    @Test
    public void theMonitorReportsTheDefaultInterfaceAndItsLoss() throws Exception {
        List<String> reports = new ArrayList<>();
        DefaultNetworkMonitor.INSTANCE.setListener((name, index, expensive, constrained) -> reports.add(name + " " + index + " " + expensive));
        DefaultNetworkMonitor.INSTANCE.start();
        ConnectivityManager connectivity = FamilyApplication.Companion.getConnectivity();
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Network wifi = ShadowNetwork.newInstance(20);
        Network other = ShadowNetwork.newInstance(21);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("lo");
        shadowOf(connectivity).setLinkProperties(wifi, properties);
        shadowOf(connectivity).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance());

        // Besides the " -1 false" reported before any callback, network 20 becoming available must
        // give "lo <index> true", expensive although its capabilities set nothing. Network 21 is
        // never the default and must give nothing. Losing network 20 must give " -1 false" again.
        callback.onAvailable(wifi);
        callback.onCapabilitiesChanged(other, ShadowNetworkCapabilities.newInstance());
        callback.onLost(other);
        callback.onLost(wifi);
        // The host's own loopback index, which the monitor is expected to report for "lo".
        int lo = NetworkInterface.getByName("lo").getIndex();
        assertEquals(Arrays.asList(" -1 false", "lo " + lo + " true", " -1 false"), reports);
        assertNull(DefaultNetworkMonitor.INSTANCE.getDefaultNetwork());
    }

    @Test
    public void anErrorPassedWithStartingIsKept() {
        VpnController.INSTANCE.update(VpnController.Status.stopped, "old");
        // Starting with a null error must report null rather than keep the "old" error, while an
        // error passed with starting must show.
        VpnController.INSTANCE.update(VpnController.Status.starting, null);
        idle();
        assertEquals(status("starting", null), statuses.get(statuses.size() - 1));
        VpnController.INSTANCE.update(VpnController.Status.starting, "no route");
        idle();
        assertEquals(status("starting", "no route"), statuses.get(statuses.size() - 1));
    }
}
