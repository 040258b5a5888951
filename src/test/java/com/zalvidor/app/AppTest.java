/*
 * Base class for tests that drive MainActivity through its Flutter channels, as the Dart UI would.
 * Each test gets a fresh activity with listeners that collect status and traffic events. call
 * sends a method and runs the main looper until the reply comes. Service starts are handed to
 * FamilyVpnService only when deliverServiceStarts runs. The app-wide singletons are reset after
 * each test so that no state carries over into the next.
 */
package com.zalvidor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import device.ShadowVpnBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.BinaryMessenger;
import unnamed.MethodResult;

/** Runs the app as Android does, with the Dart side's calls through MainActivity's channels. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Stands in the reply list for a notImplemented reply, so tests can compare it with equals.
     */
    static final String NOT_IMPLEMENTED = "not implemented";
    /**
     * A config with one tun inbound that routes org.kids and leaves out org.bank, for tests that
     * start the VPN with it.
     */
    static final String TUN = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\",\"fdfe::1/126\"],\"mtu\":1400,"
            + "\"auto_route\":true,\"include_package\":[\"org.kids\"],\"exclude_package\":[\"org.bank\"]}],\"outbounds\":[{}]}";

    FamilyApplication app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<FamilyVpnService> service;
    final List<Object> statuses = new ArrayList<>();
    final List<Object> traffic = new ArrayList<>();

    @Before
    public void launch() {
        // given is static, so it is cleared first or values from an earlier test would carry over.
        ShadowVpnBuilder.given.clear();
        app = (FamilyApplication) RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Each event is kept in order; tests look mostly at the last one.
        messenger().listen("zalvidor/vpn/status", statuses::add);
        messenger().listen("zalvidor/vpn/traffic", traffic::add);
    }

    @After
    public void shutDown() {
        // Destroying the service first lets it stop its work before the singletons are reset.
        if (service != null) service.destroy();
        DefaultNetworkMonitor.INSTANCE.stop();
        // VpnController and DefaultNetworkMonitor are single instances shared by all tests, so
        // they go back to stopped here.
        VpnController.INSTANCE.update(VpnController.Status.stopped, null);
        // Runs whatever the reset posted before the next test begins.
        idle();
    }

    BinaryMessenger messenger() {
        return activity.getFlutterEngine().dartExecutor.binaryMessenger;
    }

    /** Calls the method with key, value, ... arguments as the Dart UI does and waits for the reply. */
    Object call(String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        // Arguments come in pairs: call("start", "config", c, "name", "Home") gives {config=c,
        // name=Home}; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < arguments.length; i += 2) map.put((String) arguments[i], arguments[i + 1]);
        List<Object> reply = new ArrayList<>();
        // An error reply arrives as an AssertionError object in the list, not as a thrown
        // exception, so the caller can inspect it.
        messenger().invokeMethod("zalvidor/vpn", method, map, new Reply(reply));
        await(() -> !reply.isEmpty());
        // Only the first reply is returned.
        return reply.get(0);
    }

    /** Adds each reply to a list, as the Dart side receives it. */
    static final class Reply implements MethodResult {
        private final List<Object> replies;

        Reply(List<Object> replies) {
            this.replies = replies;
        }

        @Override public void success(Object result) { replies.add(result); }
        @Override public void error(String code, String message, Object details) { replies.add(new AssertionError(message)); }
        @Override public void notImplemented() { replies.add(NOT_IMPLEMENTED); }
    }

    /** Runs the main looper until done, while the app's own threads work. */
    static void await(BooleanSupplier done) {
        // Gives up with a failure after 5 seconds.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs the work posted by whatever made done true.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands each service start that the app asked for to the one running FamilyVpnService. */
    void deliverServiceStarts() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Every start is delivered with start id 1, and the service is built only once per
            // test.
            if (service == null) service = Robolectric.buildService(FamilyVpnService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Starts the VPN as the Dart UI does, with consent held, and waits until it has started. */
    void startVpn(String config) {
        // With the prepare result null, the app finds consent already held and asks for none.
        ShadowVpnService.setPrepareResult(null);
        call("start", "config", config, "name", "Home");
        // The service start has to be delivered before the status can become started.
        deliverServiceStarts();
        awaitStatus(VpnController.Status.started);
    }

    /** A status event as the Dart UI receives it. */
    static Map<String, Object> status(String status, String error) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", status);
        map.put("error", error);
        return map;
    }

    /** Waits until the Dart UI has been told of the status. */
    void awaitStatus(VpnController.Status status) {
        // Only the latest status counts, so a status that was passed on the way does not end the
        // wait.
        await(() -> !statuses.isEmpty() && status.name().equals(((Map<?, ?>) statuses.get(statuses.size() - 1)).get("status")));
    }
}
