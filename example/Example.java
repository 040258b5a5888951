// The README's example: plays the Dart UI's part, and no more, against the app under Robolectric.
// Each line of standard input is one call on zalvidor/vpn: the method, then its arguments as a JSON
// object. Each reply, status event and traffic event is printed, one a line.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Looper;

import com.zalvidor.app.FamilyVpnService;
import com.zalvidor.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.BinaryMessenger;
import unnamed.MethodResult;

/**
 * Runs as a JUnit test under Robolectric so that MainActivity and FamilyVpnService run in a
 * simulated Android; main runs that test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private Application app;
    private MainActivity activity;
    /**
     * Null while no service runs; step builds it on the first start and drops it once it stops
     * itself.
     */
    private ServiceController<FamilyVpnService> service;
    /**
     * Increases with every start handed over, so each startCommand gets a new start id.
     */
    private int startId;
    /**
     * The simulated time up to which the main looper has run; step moves it on by the real time
     * that has passed.
     */
    private long clock = System.currentTimeMillis();
    /**
     * Volatile so that a write from a thread that delivers a reply or an event is seen by settle's
     * loop.
     */
    private volatile long lastOutput;
    /**
     * Set by reply and polled by the loop that waits for it, hence volatile.
     */
    private volatile boolean replied;

    /** The system property link, if given, is the deep link that opens the app. */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Example.class);
        // Only failures' stack traces go to standard error, leaving standard output for the
        // replies and events.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit code 0 when the test passed, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device's default network is this machine's first interface that is up.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Loopback and down interfaces are skipped; if none is left, the default network keeps
            // its empty link properties.
            if (!nic.isUp() || nic.isLoopback()) continue;
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            LinkProperties properties = new LinkProperties();
            properties.setInterfaceName(nic.getName());
            // Only the interface name is set, on whatever network the shadow reports as active.
            shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), properties);
            // Stops after the first match, so later interfaces are never used.
            break;
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        String link = System.getProperty("link");
        // A deep link turns the launch into ACTION_VIEW with the link as its data, as the system
        // delivers a tapped link.
        if (link != null) launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        // setup takes the activity through create, start and resume, which starts the Flutter
        // engine whose messenger is used below.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        BinaryMessenger messenger = activity.getFlutterEngine().dartExecutor.binaryMessenger;
        // Listening before settle means the events that the app sends at once, such as the current
        // status, are printed too.
        messenger.listen("zalvidor/vpn/status", event -> print("status " + show(event)));
        messenger.listen("zalvidor/vpn/traffic", event -> print("traffic " + show(event)));
        settle();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // The method is everything before the first space: "start {"config":"{}"}" gives
            // method "start" and arguments {config={}}.
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            // A line with no space carries no arguments and gets an empty map.
            JSONObject json = new JSONObject(space < 0 ? "{}" : line.substring(space + 1));
            Map<String, Object> arguments = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // JSON null becomes a Java null, as the Dart side sends it, instead of
                // JSONObject.NULL.
                arguments.put(key, json.isNull(key) ? null : json.get(key));
            }
            // Cleared before the call so that the loop below waits for this call's reply, not the
            // last one's.
            replied = false;
            messenger.invokeMethod("zalvidor/vpn", method, arguments, new MethodResult() {
                @Override public void success(Object result) { reply(method + " -> " + show(result)); }
                @Override public void error(String code, String message, Object details) { reply(method + " -> error " + code + ": " + message); }
                @Override public void notImplemented() { reply(method + " -> not implemented"); }
            });
            while (!replied) step();
            // Events set off by the call, such as status changes, keep printing until the app has
            // been quiet for half a second.
            settle();
        }
    }

    private void reply(String text) {
        print(text);
        // Set after printing, so the waiting loop never moves on before the reply line is out.
        replied = true;
    }

    private void print(String text) {
        System.out.println(text);
        lastOutput = System.currentTimeMillis();
    }

    /** Runs Android's part until nothing has been printed for half a second. */
    private void settle() throws InterruptedException {
        // Restarts the quiet period now; any print during it restarts it again, so an event at 300
        // ms moves the end to 800 ms.
        lastOutput = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastOutput < 500) step();
    }

    /** Moves the clock on in step with real time, runs the main looper, and does what the system and the user would. */
    private void step() throws InterruptedException {
        // The pause lets the app's own threads get work done between looper runs.
        Thread.sleep(10);
        long now = System.currentTimeMillis();
        // Running the looper over the real time that has passed fires delayed posts when they
        // would fire on a device; 12 ms of real time moves the clock by 12 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        // Service starts and stops go to the one running FamilyVpnService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Only the first start builds and creates the service; later starts go to the same
            // instance, as on a device.
            if (service == null) service = Robolectric.buildService(FamilyVpnService.class, started).create();
            service.withIntent(started).startCommand(0, ++startId);
        }
        // After stopSelf the service is destroyed and forgotten, so the next start builds a new
        // one.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        // The user grants VPN consent when the app asks for it.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked != null) {
            // From now on prepare reports that consent is held, as it would after the user agreed.
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        }
    }

    /** A reply as one line: text quoted, icons by their size. */
    private static Object show(Object value) {
        // Strings are quoted and escaped, so a newline shows as \n and the reply stays on one
        // line.
        if (value instanceof String) return JSONObject.quote((String) value);
        // A 1234-byte icon shows as <1234 bytes>.
        if (value instanceof byte[]) return "<" + ((byte[]) value).length + " bytes>";
        // Lists and maps are walked recursively, so icons inside the app list are shortened too.
        if (value instanceof List) return ((List<?>) value).stream().map(Example::show).collect(Collectors.toList());
        if (!(value instanceof Map)) return value;
        // LinkedHashMap keeps the reply's key order in the printed line.
        Map<Object, Object> shown = new LinkedHashMap<>();
        ((Map<?, ?>) value).forEach((key, item) -> shown.put(key, show(item)));
        return shown;
    }
}
