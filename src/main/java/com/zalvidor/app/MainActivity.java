package com.zalvidor.app;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import io.nekohasekai.libbox.Libbox;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import kotlin.Result.Failure;
import kotlin.Unit;

import unnamed.BinaryMessenger;
import unnamed.DartChannel;
import unnamed.DefaultMethodCodec;
import unnamed.EmptyList;
import unnamed.EventSink;
import unnamed.FileText;
import unnamed.FlutterActivity;
import unnamed.FlutterEngine;
import unnamed.MapEntry;
import unnamed.Maps;
import unnamed.MethodCall;
import unnamed.MethodResult;
import unnamed.NotificationHelper;
import unnamed.ResultWrapper;
import unnamed.StreamHandler;
import unnamed.Task;
import unnamed.VpnMethodHandler;

/** Bridges the Dart layer to the native VPN.
 *
 *  Channel `zalvidor/vpn` (Dart → native):
 *    prepare()    -> Boolean   // request VPN consent (+ notifications)
 *    start(cfg)   -> null      // sing-box config JSON; starts the VPN
 *    stop()       -> null
 *    log()        -> String    // tail of the log file
 *    apps()       -> List      // installed apps
 *
 *  Event channels (native → Dart, pushed from {@link VpnController}):
 *    zalvidor/vpn/status
 *    zalvidor/vpn/traffic
 *
 *  Calls are dispatched in {@link #handleMethodCall}. */
public final class MainActivity extends FlutterActivity {

    /**
     * Request codes for startActivityForResult and requestPermissions; onActivityResult completes
     * the pending prepare call only for REQUEST_VPN.
     */
    private static final int REQUEST_VPN = 1001;
    private static final int REQUEST_NOTIFICATIONS = 1002;

    /** Whether the activity is in the foreground (between onResume and onPause). An automatic
     *  install only opens the unknown-sources settings screen while this is true. */
    private static volatile boolean foreground = false;
    /**
     * Gives other classes read and write access to the foreground flag.
     */
    public static final Companion Companion = new Companion();

    /**
     * Deep-link URL not yet claimed by Dart; takeLink hands it over once and clears it.
     */
    private String pendingLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity was started by a link, the intent already carries the URL.
        Intent intent = getIntent();
        // getDataString is null when the launch intent has no data, so pendingLink then stays
        // null.
        if (intent != null) pendingLink = intent.getDataString();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Store the latest link; Dart picks it up via takeLink().
        String url = intent.getDataString();
        // An intent without data keeps any earlier unclaimed link rather than clearing it.
        if (url != null) pendingLink = url;
    }

    @Override
    public void onPause() {
        // Cleared before and set after the superclass call, so the flag is true only while the
        // activity is fully resumed.
        foreground = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
    }

    /**
     * Must match the channel name used on the Dart side.
     */
    private static final String CHANNEL = "zalvidor/vpn";

    /** Result to complete when the VPN-consent prompt returns. */
    private MethodResult pendingPrepare;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.dartExecutor.binaryMessenger;

        new DartChannel(messenger, CHANNEL, DefaultMethodCodec.INSTANCE)
                .setMethodCallHandler(new VpnMethodHandler(this));

        // Native -> Dart push streams, fed from VpnController.
        new DartChannel(messenger, "zalvidor/vpn/status")
                .setStreamHandler(new StreamHandler() {
                    @Override public void onListen(Object args, EventSink events) {
                        // Only one sink per stream: a new listener replaces the previous one, and
                        // cancelling sets it to null so nothing is pushed to a closed stream.
                        VpnController.INSTANCE.setStatusSink(events);
                    }
                    @Override public void onCancel(Object args) {
                        VpnController.INSTANCE.setStatusSink(null);
                    }
                });
        new DartChannel(messenger, "zalvidor/vpn/traffic")
                .setStreamHandler(new StreamHandler() {
                    @Override public void onListen(Object args, EventSink events) {
                        VpnController.INSTANCE.setTrafficSink(events);
                    }
                    @Override public void onCancel(Object args) {
                        VpnController.INSTANCE.setTrafficSink(null);
                    }
                });
    }

    /**
     * Completes result with the VPN consent only. The notification request does not wait and its
     * outcome is not reported. When consent is needed, result is held until onActivityResult.
     */
    private void prepare(final MethodResult result) {
        // Ask for the notification permission on Android 13+.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 33 && (sdk < 33
                && TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.POST_NOTIFICATIONS)
                ? (new NotificationHelper(this).notificationManager.areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED)
                : checkPermission(Manifest.permission.POST_NOTIFICATIONS,
                        android.os.Process.myPid(), android.os.Process.myUid()))
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQUEST_NOTIFICATIONS);
        }
        // Null means this app already holds VPN consent; otherwise it is the intent for the system
        // consent dialog.
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            // Already granted.
            result.success(Boolean.TRUE);
            return;
        }
        pendingPrepare = result;
        startActivityForResult(consent, REQUEST_VPN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // pendingPrepare is an instance field, so after the activity is recreated it is null and
        // the dialog's result is dropped.
        if (requestCode == REQUEST_VPN && pendingPrepare != null) {
            // RESULT_OK means the user accepted the VPN consent dialog.
            pendingPrepare.success(resultCode == RESULT_OK);
            pendingPrepare = null;
        }
    }

    /** Entry point for the method-call handler of the `zalvidor/vpn` channel. */
    public static void dispatch(MainActivity activity, MethodCall call, ResultWrapper result) throws IOException {
        handleMethodCall(activity, call, result);
    }

    /**
     * Every branch must complete result exactly once. prepare, apps and checkConfig complete it
     * later, off this call.
     */
    private static void handleMethodCall(MainActivity activity, MethodCall call, MethodResult result) throws IOException {
        switch (call.method) {
            case "prepare":
                activity.prepare(result);
                break;
            case "start": {
                // Missing arguments are passed on as empty strings.
                String config = (String) call.argument("config");
                String profile = (String) call.argument("name");
                FamilyVpnService.Companion.start(activity,
                        config != null ? config : "",
                        profile != null ? profile : "");
                result.success(null);
                break;
            }
            case "stop":
                FamilyVpnService.Companion.stop(activity);
                result.success(null);
                break;
            case "apps": {
                // Installed apps are listed off the platform thread; the ready list is posted back to the UI thread.
                new Thread(new Task(2, activity, result)).start();
                break;
            }
            case "log": {
                // The whole file is read into memory before trimming.
                File log = FamilyApplication.Companion.getInstance().getLogFile();
                String tail = "";
                if (log.exists()) {
                    String all = FileText.readText(log);
                    int len = all.length(); // char count, not bytes
                    // Keeps the last 60,000 chars. For a 100,000-char log this is
                    // substring(40,000); a log of 500 chars is returned whole.
                    tail = all.substring(len - (len > 60_000 ? 60_000 : len));
                }
                result.success(tail);
                break;
            }
            case "checkConfig": {
                // Validates a sing-box config JSON without starting a tunnel
                // (null = valid, else error string).
                final String config = (String) call.argument("config");
                // A missing config is validated as an empty string.
                final String configValue = config != null ? config : "";
                new Thread(() -> {
                    String error = null;
                    try {
                        // checkConfig reports an invalid config by throwing. The message falls
                        // back to toString() when it is null.
                        Libbox.checkConfig(configValue);
                    } catch (Exception e) {
                        String message = e.getMessage();
                        error = message != null ? message : e.toString();
                    }
                    final String err = error;
                    // The reply is posted back to the UI thread.
                    activity.runOnUiThread(new Task(3, result, err));
                }).start();
                break;
            }
            case "version": {
                Object version;
                // Any Throwable, Errors included, makes the reply "?" instead of a channel error.
                try {
                    version = Libbox.version();
                } catch (Throwable e) {
                    version = new Failure(e);
                }
                result.success(version instanceof Failure ? "?" : version);
                break;
            }
            case "deviceInfo": {
                Object androidId;
                try {
                    androidId = Settings.Secure.getString(
                            activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Throwable e) {
                    androidId = new Failure(e);
                }
                // A failed lookup or a null value is sent as "".
                String id = androidId instanceof Failure ? null : (String) androidId;

                UiModeManager uiMode = activity.getSystemService(UiModeManager.class);
                // Counts as TV if the UI mode is television or the leanback feature is present.
                boolean tv = (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                        || activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
                // Show the model together with the capitalized manufacturer unless the model already starts with it.
                String manufacturer = Build.MANUFACTURER;
                // The first letter is upper-cased with Locale.ROOT, e.g. "acme" gives "Acme". An
                // empty manufacturer is left as is.
                String manufacturerLabel = manufacturer.length() > 0
                        ? manufacturer.substring(0, 1).toUpperCase(Locale.ROOT) + manufacturer.substring(1)
                        : manufacturer;
                String model = Build.MODEL;
                // Case-insensitive prefix check. With model "ACME X1" the model is kept as is;
                // with model "X1" the result is "Acme X1". An empty manufacturer always matches.
                String deviceModel = model.regionMatches(true, 0, manufacturer, 0, manufacturer.length())
                        ? model : manufacturerLabel + " " + model;
                result.success(Maps.mapOf(
                        new MapEntry("id", id != null ? id : ""),
                        new MapEntry("model", deviceModel),
                        new MapEntry("tv", tv),
                        new MapEntry("cache", activity.getCacheDir().getAbsolutePath())));
                break;
            }
            case "openUrl": {
                Object opened;
                try {
                    // Any failure, such as no app handling the URL, replies false rather than an
                    // error.
                    Uri url = Uri.parse((String) call.argument("url"));
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    opened = Unit.INSTANCE;
                } catch (Throwable e) {
                    opened = new Failure(e);
                }
                result.success(!(opened instanceof Failure));
                break;
            }
            case "installApk": {
                // Install an already-downloaded APK through a PackageInstaller session; if that fails,
                // hand it to the system installer through a content URI.
                Object installed;
                try {
                    // A missing path makes new File throw, which the outer catch turns into false.
                    File apk = new File((String) call.argument("path"));
                    boolean started = false;
                    // On API 26+ without the unknown-sources grant, nothing is installed and the
                    // reply is false.
                    if (Build.VERSION.SDK_INT >= 26
                            && !activity.getPackageManager().canRequestPackageInstalls()) {
                        // Installing from unknown sources isn't allowed yet: open its settings screen
                        // (unless this is an automatic install in the background) and report false.
                        if (!Boolean.TRUE.equals(call.argument("auto")) || foreground) {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } else {
                        try {
                            SelfUpdater.INSTANCE.install(activity.getApplicationContext(), apk);
                        } catch (Exception e) {
                            // The authority must match the FileProvider declared for this package.
                            // The read grant lets the system installer open the file.
                            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", apk);
                            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        }
                        // True means an install was started, not that it finished; the session
                        // outcome arrives later at InstallReceiver.
                        started = true;
                    }
                    installed = started;
                } catch (Throwable e) {
                    installed = new Failure(e);
                }
                result.success(installed instanceof Failure ? Boolean.FALSE : (Boolean) installed);
                break;
            }
            case "takeLink":
                // Hand the pending deep-link URL (if any) to Dart once; it is then cleared.
                result.success(activity.pendingLink);
                // Cleared after replying, so each link is delivered once.
                activity.pendingLink = null;
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /** Lists the installed apps (called on a background thread) and posts the list back to the UI thread. */
    public static void listApps(final MainActivity activity, final MethodResult result) {
        // A failed listing replies with an empty list, not an error.
        Object apps;
        try {
            apps = InstalledApps.INSTANCE.list(activity);
        } catch (Throwable e) {
            apps = new Failure(e);
        }
        final List list = (List) (apps instanceof Failure ? EmptyList.INSTANCE : apps);
        activity.runOnUiThread(new Task(1, result, list));
    }

    public static void replyList(MethodResult result, List apps) { result.success(apps); }

    public static void replyWith(MethodResult result, String err) { result.success(err); }

    public static final class Companion {
        private Companion() {}

        public final boolean getForeground() {
            return MainActivity.foreground;
        }

        public final void setForeground(boolean value) {
            MainActivity.foreground = value;
        }
    }
}
