/*
 * Checks each method on the zalvidor/vpn channel through the base class's call helper, one test
 * per method. The tests set up device state through Robolectric shadows: installed packages, build
 * fields, settings, UI mode and install grants. They then assert on the reply and on the intents,
 * files or sessions that the app leaves behind. The last test checks the status event stream,
 * including what happens after it is cancelled.
 */
package com.zalvidor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;

import io.nekohasekai.libbox.Libbox;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowVpnService;

/** The calls of the Dart UI on zalvidor/vpn. */
public class ChannelTest extends AppTest {
    @Test
    public void prepareRepliesWithTheUsersConsent() {
        List<Object> replies = new ArrayList<>();
        // Each prepare asks for consent; the first answer is OK and the second is Cancelled.
        for (int answer : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            messenger().invokeMethod("zalvidor/vpn", "prepare", null, new Reply(replies));
            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(asked.intent, answer, null);
        }
        // The replies follow the answers: true for OK, false for Cancelled.
        assertEquals(Arrays.asList(true, false), replies);
        // Asking for consent also requests the notification permission.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        ShadowVpnService.setPrepareResult(null);
        // With consent already held, prepare replies true without opening the dialog.
        assertEquals(true, call("prepare"));
    }

    @Test
    public void startWritesTheConfigAndStartsTheService() throws Exception {
        // A successful start replies null.
        assertNull(call("start", "config", "{\"outbounds\":[]}", "name", "Home"));
        // The config is written unchanged to config.json in the working directory.
        assertEquals("{\"outbounds\":[]}", new String(Files.readAllBytes(new File(app.getWorkingDir(), "config.json").toPath())));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FamilyVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals("Home", started.getStringExtra("name"));
    }

    @Test
    public void stopSendsTheStopOnlyWhileRunning() {
        // While stopped, stop still replies but starts nothing.
        assertNull(call("stop"));
        assertNull(shadowOf(app).getNextStartedService());
        VpnController.INSTANCE.update(VpnController.Status.started, null);
        call("stop");
        // Once the status is started, stop sends the STOP action to the service.
        assertEquals("com.zalvidor.app.STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void checkConfigRepliesWithTheCoresError() {
        // A valid config gives a null reply; an invalid one gives the core's error text, which
        // here names the broken input.
        assertNull(call("checkConfig", "config", "{\"log\":{}}"));
        String error = (String) call("checkConfig", "config", "{broken");
        assertTrue(error, error.contains("broken"));
        // A call with no config gives an error text as well.
        assertNotNull(call("checkConfig"));
    }

    @Test
    public void logRepliesWithTheLastCharacters() throws Exception {
        assertEquals("", call("log"));
        char[] text = new char[100_000];
        Arrays.fill(text, 'a');
        // 40,000 'a' characters followed by 60,000 'b' characters.
        Arrays.fill(text, 40_000, 100_000, 'b');
        Files.write(app.getLogFile().toPath(), new String(text).getBytes());
        String tail = (String) call("log");
        // The reply keeps only the last 60,000 characters, which are exactly the 'b' part.
        assertEquals(60_000, tail.length());
        assertFalse(tail.contains("a"));
        Files.write(app.getLogFile().toPath(), "short".getBytes());
        // A file shorter than the limit comes back whole.
        assertEquals("short", call("log"));
    }

    @Test
    public void appsListsThoseThatUseTheInternet() {
        // Only org.kids, android.system and android.launcher both request INTERNET and are
        // expected in the list.
        install("org.kids", 0, Manifest.permission.INTERNET);
        install("org.offline", 0, Manifest.permission.CAMERA);
        install("org.nothing", 0);
        install("android.system", ApplicationInfo.FLAG_SYSTEM, Manifest.permission.INTERNET);
        install("android.launcher", ApplicationInfo.FLAG_SYSTEM, Manifest.permission.INTERNET);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "android.launcher";
        launcher.activityInfo.name = "Main";
        // A launcher activity for android.launcher makes it count as non-system despite its system
        // flag.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("android.launcher"), launcher);

        List<?> apps = (List<?>) call("apps");
        // The packages without INTERNET, org.offline and org.nothing, are left out.
        assertEquals(3, apps.size());
        Map<?, ?> kids = find(apps, "org.kids");
        assertEquals("org.kids", kids.get("label"));
        assertEquals(false, kids.get("system"));
        byte[] icon = (byte[]) kids.get("icon");
        // A PNG file starts with one byte and then "PNG", so bytes 1 to 3 show that the icon is
        // PNG-encoded.
        assertEquals("PNG", new String(icon, 1, 3));
        assertEquals(true, find(apps, "android.system").get("system"));
        assertEquals(false, find(apps, "android.launcher").get("system"));
    }

    private void install(String name, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // A package that requests nothing gets null rather than an empty array, as the system
        // reports it.
        info.requestedPermissions = permissions.length == 0 ? null : permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static Map<?, ?> find(List<?> apps, String name) {
        // Throws AssertionError when the package is not in the reply.
        for (Object item : apps) if (name.equals(((Map<?, ?>) item).get("package"))) return (Map<?, ?>) item;
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void versionIsTheCores() {
        assertEquals(Libbox.version(), call("version"));
    }

    @Test
    public void deviceInfoNamesTheDevice() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        Map<?, ?> info = (Map<?, ?>) call("deviceInfo");
        assertEquals("a1b2", info.get("id"));
        // The manufacturer is capitalized and put in front of the model: "acme" and "X1" give
        // "Acme X1".
        assertEquals("Acme X1", info.get("model"));
        assertEquals(false, info.get("tv"));
        assertEquals(app.getCacheDir().getAbsolutePath(), info.get("cache"));

        ShadowBuild.setModel("ACME TV");
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        info = (Map<?, ?>) call("deviceInfo");
        // A model that already starts with the manufacturer's name, "ACME TV", is kept as it is.
        assertEquals("ACME TV", info.get("model"));
        // The television UI mode makes tv true.
        assertEquals(true, info.get("tv"));
    }

    @Test
    public void openUrlOpensAViewActivity() {
        assertEquals(true, call("openUrl", "url", "https://example.org/a"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/a", opened.getDataString());
        // With no url argument the reply is false.
        assertEquals(false, call("openUrl"));
    }

    @Test
    public void installApkWithoutTheGrantOpensItsSettings() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        controller.pause();
        // While the activity is paused, a missing install grant gives false and no settings
        // screen.
        assertEquals(false, call("installApk", "path", "/tmp/a.apk", "auto", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.resume();
        assertEquals(false, call("installApk", "path", "/tmp/a.apk"));
        // Once resumed, the same call opens the unknown-sources settings for this app.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void installApkCommitsASessionOrHandsTheFileToTheInstaller() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // An auto install with the grant commits a package installer session.
        assertEquals(true, call("installApk", "path", apk.getPath(), "auto", true));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());

        assertEquals(true, call("installApk", "path", new File(app.getCacheDir(), "gone.apk").getPath()));
        // Without auto, the file is handed to the installer as a content URI, even though gone.apk
        // was never written.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.zalvidor.app.files/cache/gone.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // No path gives false.
        assertEquals(false, call("installApk"));
    }

    @Test
    public void takeLinkHandsTheDeepLinkOverOnce() {
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zalvidor://join/1"))).setup().get();
        // The link that launched the activity is handed over once; the next call gets null.
        assertEquals("zalvidor://join/1", call("takeLink"));
        assertNull(call("takeLink"));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zalvidor://join/2")));
        // An intent without data does not clear the link that the earlier intent left.
        activity.onNewIntent(new Intent());
        assertEquals("zalvidor://join/2", call("takeLink"));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // Any method the channel does not know replies notImplemented.
        assertEquals(NOT_IMPLEMENTED, call("reboot"));
    }

    @Test
    public void statusStreamSendsTheCurrentStatusThenEachChange() {
        idle();
        // A new listener is first sent the current status, with a null error.
        assertEquals(status("stopped", null), statuses.get(statuses.size() - 1));
        VpnController.INSTANCE.update(VpnController.Status.starting, null);
        idle();
        assertEquals(status("starting", null), statuses.get(statuses.size() - 1));
        messenger().cancel("zalvidor/vpn/status");
        VpnController.INSTANCE.update(VpnController.Status.started, null);
        idle();
        // After the stream is cancelled, later changes send nothing, so the last event is still
        // starting.
        assertEquals(status("starting", null), statuses.get(statuses.size() - 1));
    }
}
