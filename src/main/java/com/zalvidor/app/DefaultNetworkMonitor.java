/*
 * Tracks the device's current internet-capable, unrestricted network and reports its interface
 * name, index and metered state to a libbox InterfaceUpdateListener. start registers one shared
 * ConnectivityManager callback (the method depends on the API level) and seeds the tracked network
 * with the active one. Callback events update the shared volatile defaultNetwork and call
 * notifyListener. setListener installs the listener and reports the current state at once. stop
 * unregisters and clears state. notifyListener polls link properties with sleeps, so it blocks
 * whichever thread calls it: the callback's handler thread or the caller of setListener.
 */
package com.zalvidor.app;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.net.NetworkInterface;

import kotlin.Lazy;
import kotlin.Result.Failure;

import unnamed.Initializer;
import unnamed.LazyImpl;

public final class DefaultNetworkMonitor {
    public static final DefaultNetworkMonitor INSTANCE = new DefaultNetworkMonitor();

    private static final Lazy handler$delegate = new LazyImpl(new Initializer(0));

    private static final NetworkRequest request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build();

    /**
     * The same callback object is passed to every register call and to unregisterNetworkCallback,
     * which needs that same instance to match the registration.
     */
    private static final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // Any network that becomes available replaces the tracked one, with no comparison
            // against the previous value.
            defaultNetwork = network;
            DefaultNetworkMonitor.INSTANCE.notifyListener(network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            // Changes on networks other than the tracked one are ignored.
            if (network.equals(DefaultNetworkMonitor.INSTANCE.getDefaultNetwork())) {
                DefaultNetworkMonitor.INSTANCE.notifyListener(network);
            }
        }

        @Override
        public void onLost(Network network) {
            // Losing a network that isn't tracked leaves the state alone; losing the tracked one
            // sends an empty report to the listener.
            if (network.equals(DefaultNetworkMonitor.INSTANCE.getDefaultNetwork())) {
                DefaultNetworkMonitor.defaultNetwork = null;
                DefaultNetworkMonitor.INSTANCE.notifyListener(null);
            }
        }
    };

    private DefaultNetworkMonitor() {
    }

    /**
     * Volatile because the callback thread writes it while other threads read it through
     * getDefaultNetwork and setListener.
     */
    private static volatile Network defaultNetwork;
    private static volatile InterfaceUpdateListener listener;
    /**
     * Only read and written inside the synchronized start and stop.
     */
    private static boolean registered;

    private final Handler getHandler() {
        return (Handler) handler$delegate.getValue();
    }

    /**
     * Each call starts a new HandlerThread and returns a handler on it. The lazy handler that start
     * uses comes from one such call.
     */
    public static Handler getSharedHandler() {
        return createHandler();
    }

    private static final Handler createHandler() {
        HandlerThread thread = new HandlerThread("network-monitor");
        thread.start();
        return new Handler(thread.getLooper());
    }

    /**
     * Resolves the network to an interface name through LinkProperties and to an index through
     * NetworkInterface, then passes both to the listener with a metered flag. It returns early
     * when no listener is set.
     */
    private final void notifyListener(Network network) {
        try {
            InterfaceUpdateListener l = DefaultNetworkMonitor.listener;
            if (l == null) return;

            // A null network is reported as name "", index -1, not expensive.
            if (network == null) {
                l.updateDefaultInterface("", -1, false, false);
                return;
            }

            // The interface may not be ready yet, so retry a few times
            for (int i = 0; i < 10; i++) {
                // With 10 tries and a 100 ms sleep after each failure, it waits about 1 s; if the
                // interface never resolves, the loop ends and nothing is reported.
                LinkProperties lp = FamilyApplication.Companion.getConnectivity().getLinkProperties(network);
                String name = lp != null ? lp.getInterfaceName() : null;

                if (name != null) {
                    Object result;
                    try {
                        // NetworkInterface.getByName returns null for an unknown name, so the
                        // dereference throws; that is caught as a Failure and leads to another
                        // try.
                        result = NetworkInterface.getByName(name).getIndex();
                    } catch (Throwable exception) {
                        result = new Failure(exception);
                    }
                    Integer index = null;
                    if (!(result instanceof Failure)) {
                        index = (Integer) result;
                    }
                    if (index != null) {
                        NetworkCapabilities capabilities = FamilyApplication.Companion.getConnectivity()
                                .getNetworkCapabilities(network);
                        // Expensive only when capabilities are known and lack NOT_METERED; null
                        // capabilities count as not expensive.
                        boolean expensive = capabilities != null
                                && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
                        l.updateDefaultInterface(name, index, expensive, false);
                        return;
                    }
                }

                // An interrupt during the sleep raises InterruptedException, which the outer catch
                // rethrows.
                Thread.sleep(100);
            }
        } catch (Throwable throwable) {
            // Listener errors and interrupts reach the caller unchecked.
            throw sneakyThrow(throwable);
        }
    }

    public final Network getDefaultNetwork() {
        return DefaultNetworkMonitor.defaultNetwork;
    }

    public final void setListener(InterfaceUpdateListener newListener) {
        DefaultNetworkMonitor.listener = newListener;
        // Reports right away, so a null tracked network gives the new listener an empty report.
        notifyListener(DefaultNetworkMonitor.defaultNetwork);
    }

    public final synchronized void start() {
        if (DefaultNetworkMonitor.registered) return;

        ConnectivityManager conn = FamilyApplication.Companion.getConnectivity();
        // API 31 and up follows the best network matching the request; 28–30 uses requestNetwork;
        // 26–27 follows the system default network on the handler; below 26 registers the default
        // callback without a handler.
        if (Build.VERSION.SDK_INT >= 31) {
            conn.registerBestMatchingNetworkCallback(request, callback, getHandler());
        } else if (Build.VERSION.SDK_INT >= 28) {
            conn.requestNetwork(request, callback, getHandler());
        } else if (Build.VERSION.SDK_INT >= 26) {
            conn.registerDefaultNetworkCallback(callback, getHandler());
        } else {
            conn.registerDefaultNetworkCallback(callback);
        }
        DefaultNetworkMonitor.registered = true;

        // Seeds the tracked network in case no callback has fired yet. It does not notify the
        // listener.
        if (DefaultNetworkMonitor.defaultNetwork == null) {
            DefaultNetworkMonitor.defaultNetwork = conn.getActiveNetwork();
        }
    }

    public final synchronized void stop() {
        if (!DefaultNetworkMonitor.registered) return;

        try {
            // Any failure to unregister is swallowed, and the flags are reset anyway.
            FamilyApplication.Companion.getConnectivity().unregisterNetworkCallback(callback);
        } catch (Throwable ignored) {
        }
        DefaultNetworkMonitor.registered = false;
        // Cleared so the next start seeds it again from the active network.
        DefaultNetworkMonitor.defaultNetwork = null;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic throws clause lets checked exceptions pass undeclared. The RuntimeException
        // return type lets callers write throw sneakyThrow(...) to end a path.
        throw (T) thrown;
    }
}
