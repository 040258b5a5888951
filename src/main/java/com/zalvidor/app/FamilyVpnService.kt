/*
 * Runs the Android VPN service that hosts the libbox core and also serves as the core's platform
 * interface and command handler. The companion's start writes config.json and sends an intent;
 * onStartCommand then queues either a fresh core start or a reload on the single worker thread,
 * and stopVpn queues the teardown on that same thread. commandServer, tunFd, serverName and starts
 * are shared between the caller's thread and the worker; start and stop take the service lock, and
 * the starts counter lets a queued teardown see that a newer start arrived. The platform side
 * builds the tunnel in openTun, reports the device's non-VPN networks and socket owners to the
 * core, and throws for the shell, SSH and bridge hooks. A foreground notification follows the
 * status, and its Disconnect action comes back as ACTION_STOP.
 */
package com.zalvidor.app

import android.net.IpPrefix
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.os.Build
import android.system.OsConstants
import android.util.Log

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.Inet6Address
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.util.concurrent.Executors

// VpnService hosting the libbox core; also acts as its platform interface
// and command server handler.
class FamilyVpnService : android.net.VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Set only on the worker in startCore and cleared by teardown or onDestroy; reload does
     * nothing while it is null.
     */
    private var commandServer: CommandServer? = null
    /**
     * Holds the descriptor behind the raw fd number given to the core, so teardown can close it.
     */
    private var tunFd: android.os.ParcelFileDescriptor? = null
    /**
     * One thread, so start, reload and teardown tasks run one at a time in the order they were
     * queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Shown as the notification text and saved with the on/off flag; a start intent without a name
     * keeps the old value.
     */
    private var serverName: String = ""
    // Counts start commands, so a stop's teardown can tell that a start came in after the stop.
    private var starts = 0
    // Persists the on/off state and the server name in shared preferences.
    private fun markOn(on: Boolean) {
        // apply() writes asynchronously; the current serverName is saved on both on and off.
        getSharedPreferences("zalvidor_native", MODE_PRIVATE)
            .edit().putBoolean("vpn_on", on).putString("vpn_name", serverName).apply()
    }

    @Synchronized
    override fun onStartCommand(intent: android.content.Intent?, flags: Int, startId: Int): Int {
        // Only ACTION_STOP is matched; ACTION_START, any other action and a null intent all take
        // the start path below.
        when (intent?.action) {
            ACTION_STOP -> {
                markOn(false)
                stopVpn(null)
                return android.app.Service.START_NOT_STICKY
            }
        }
        // A null intent or a missing extra keeps the previous name.
        serverName = intent?.getStringExtra(EXTRA_NAME) ?: serverName
        // Incremented under the lock before the teardown's check; a stop that saw starts = 3 finds
        // 4 after this start and leaves status and service alone.
        starts++
        markOn(true)
        showNotification(getString(R.string.notification_connecting))
        // A stopping status takes the else branch, so startCore is queued behind the pending
        // teardown and runs after it.
        if (VpnController.status == VpnController.Status.started || VpnController.status == VpnController.Status.starting) {
            // already running: reload the config from disk
            worker.execute { reload() }
        } else {
            // first start: start() has already written config.json
            VpnController.update(VpnController.Status.starting)
            // Status stays starting until startCore succeeds on the worker.
            worker.execute { startCore() }
        }
        // Not sticky: a killed service is not restarted with a null intent.
        return android.app.Service.START_NOT_STICKY
    }

    // Reads config.json and points its log output at the app's log file,
    // which is deleted once it grows past 2 MB.
    private fun readConfig(): String {
        // Read outside the try, so a missing or unreadable file throws to startCore or reload,
        // which turn it into a stop with that message.
        val json = java.io.File(FamilyApplication.Companion!!.instance.workingDir, "config.json").readText()
        return try {
            val obj = org.json.JSONObject(json)
            // A config without a log object gets an empty one attached, so the output path can
            // always be set.
            val log = obj.optJSONObject("log") ?: org.json.JSONObject().also { obj.put("log", it) }
            val f = FamilyApplication.Companion!!.instance.logFile
            // The size check runs only when the config is read, that is on each start or reload.
            if (f.exists() && f.length() > 2_000_000) f.delete()
            log.put("output", f.absolutePath)
            obj.toString()
        } catch (e: Exception) {
            json   // fall back to the unmodified config
        }
    }

    private fun startCore() {
        try {
            val config = readConfig()
            // Started here; both teardown paths stop it again.
            DefaultNetworkMonitor.INSTANCE.start()
            // The service is passed as both arguments, as command handler and as platform
            // interface, so the core calls back into the methods below.
            val server = Libbox.newCommandServer(this, this)
            server.start()
            // Stored only after start() returns, so a failed start leaves it unset.
            commandServer = server
            val options = OverrideOptions()
            // Auto redirect is turned off only on first start; reload passes default
            // OverrideOptions.
            options.setAutoRedirect(false)
            server.startOrReloadService(config, options)
            VpnController.update(VpnController.Status.started)
            showNotification(getString(R.string.notification_connected))
        } catch (e: Exception) {
            Log.e(TAG, "start failed", e)
            // The error becomes the stopped status message, with the exception's string used when
            // it has no message.
            stopVpn(e.message ?: e.toString())
        }
    }

    private fun reload() {
        try {
            // Reads config.json again, so a config written by start() since the last load takes
            // effect.
            commandServer?.startOrReloadService(readConfig(), OverrideOptions())
            VpnController.update(VpnController.Status.started)
            showNotification(getString(R.string.notification_connected))
        } catch (e: Exception) {
            Log.e(TAG, "reload failed", e)
            // A failed reload tears down the whole service, not only the new config.
            stopVpn(e.message ?: e.toString())
        }
    }

    @Synchronized
    private fun stopVpn(message: String?) {
        // Nothing is running: no teardown is queued; the service just stops, which also removes
        // its foreground notification.
        if (VpnController.status == VpnController.Status.stopped && commandServer == null) {
            stopSelfCompat()
            return
        }
        // Set before the teardown runs, so a start arriving meanwhile takes the fresh-start branch
        // in onStartCommand.
        VpnController.update(VpnController.Status.stopping)
        // Snapshot compared after teardown to detect a later start.
        val startsBefore = starts
        worker.execute {
            // Each close is guarded separately, so one failure does not skip the remaining
            // cleanup.
            try { commandServer?.closeService() } catch (ignored: Throwable) {}
            try { commandServer?.close() } catch (ignored: Throwable) {}
            commandServer = null
            try { tunFd?.close() } catch (ignored: Throwable) {}
            tunFd = null
            DefaultNetworkMonitor.INSTANCE.stop()
            // A start that came in after this stop is queued behind the teardown, so it keeps its
            // status and the service.
            synchronized(this) {
                // Takes the same lock as onStartCommand, so no start can slip in between this
                // check and stopSelf.
                if (starts == startsBefore) {
                    VpnController.update(VpnController.Status.stopped, message)
                    stopSelfCompat()
                }
            }
        }
    }

    private fun stopSelfCompat() {
        // STOP_FOREGROUND_REMOVE drops the notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() {
        // User revoked VPN permission (another VPN app took over, or
        // disabled us in settings).
        markOn(false)
        // markOn(false) runs first so the saved state is off; the revoke text becomes the stopped
        // status message.
        stopVpn(getString(R.string.error_revoked))
    }

    /**
     * Runs on the main thread, not the worker, and cleans up only while a command server still
     * exists.
     */
    override fun onDestroy() {
        commandServer?.let {
            try { it.closeService() } catch (ignored: Throwable) {}
            try { commandServer?.close() } catch (ignored: Throwable) {}
            commandServer = null
            try { tunFd?.close() } catch (_: Throwable) {}
            DefaultNetworkMonitor.INSTANCE.stop()
            VpnController.update(VpnController.Status.stopped)
        }
        super.onDestroy()
    }

    // CommandServerHandler
    override fun serviceStop() { stopVpn(null) }
    /**
     * Queued on the worker like a start while running, so it waits for any earlier start or
     * teardown.
     */
    override fun serviceReload() { worker.execute { reload() } }
    /**
     * Reports the system proxy as unavailable and disabled; setSystemProxyEnabled below ignores
     * requests.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus {
        val status = SystemProxyStatus()
        status.setAvailable(false)
        status.setEnabled(false)
        return status
    }
    override fun setSystemProxyEnabled(isEnabled: Boolean) {}
    override fun triggerNativeCrash() {}
    override fun writeDebugMessage(message: String?) { Log.d(TAG, message ?: "") }

    // Platform / PlatformInterface
    override fun localDNSTransport(): LocalDNSTransport = LocalResolver
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    /**
     * protect keeps this socket's traffic out of the service's own tunnel.
     */
    override fun autoDetectInterfaceControl(fd: Int) { protect(fd) }

    override fun openTun(options: TunOptions): Int {
        // prepare returns an intent when VPN permission is not granted; error throws
        // IllegalStateException back to the core.
        if (prepare(this) != null) error(getString(R.string.error_no_permission))
        val builder = Builder().setSession(getString(R.string.app_name)).setMtu(options.getMTU())
        val inet4 = options.getInet4Address()
        // Every IPv4 and IPv6 address is added with its prefix length.
        while (inet4.hasNext()) { val p = inet4.next(); builder.addAddress(p.address(), p.prefix()) }
        val inet6 = options.getInet6Address()
        while (inet6.hasNext()) { val p = inet6.next(); builder.addAddress(p.address(), p.prefix()) }
        // Without auto route only addresses, MTU, proxy and metering are set: no DNS, routes or
        // per-app rules.
        if (options.getAutoRoute()) {
            val dns = options.getDNSServerAddress()
            while (dns.hasNext()) builder.addDnsServer(dns.next())
            // API 33 adds IpPrefix routes and excludeRoute; older versions use the route ranges in
            // the else branch and have no exclusions.
            if (Build.VERSION.SDK_INT >= 33) {
                val r = options.getInet4RouteAddress()
                if (r.hasNext()) {
                    while (r.hasNext()) builder.addRoute(toIpPrefix(r.next()))
                } else if (options.getInet4Address().hasNext()) {
                    builder.addRoute("0.0.0.0", 0)
                }
                val r6 = options.getInet6RouteAddress()
                if (r6.hasNext()) {
                    while (r6.hasNext()) builder.addRoute(toIpPrefix(r6.next()))
                } else if (options.getInet6Address().hasNext()) {
                    // Same rule for IPv6, using ::/0.
                    builder.addRoute("::", 0)
                }
                // Exclusions remove ranges from the routes added above.
                val ex4 = options.getInet4RouteExcludeAddress()
                while (ex4.hasNext()) builder.excludeRoute(toIpPrefix(ex4.next()))
                val ex6 = options.getInet6RouteExcludeAddress()
                while (ex6.hasNext()) builder.excludeRoute(toIpPrefix(ex6.next()))
            } else {
                val r = options.getInet4RouteRange()
                while (r.hasNext()) { val p = r.next(); builder.addRoute(p.address(), p.prefix()) }
                val r6 = options.getInet6RouteRange()
                while (r6.hasNext()) { val p = r6.next(); builder.addRoute(p.address(), p.prefix()) }
            }
            // allow-list mode takes precedence over the exclude list
            val includePackage = options.getIncludePackage()
            val excludePackage = options.getExcludePackage()
            // Android does not allow allowed and disallowed lists together; a package that cannot
            // be added, such as one not installed, is skipped.
            if (includePackage.hasNext()) {
                while (includePackage.hasNext()) { try { builder.addAllowedApplication(includePackage.next()) } catch (_: Throwable) {} }
            } else {
                while (excludePackage.hasNext()) { try { builder.addDisallowedApplication(excludePackage.next()) } catch (_: Throwable) {} }
            }
        }
        // setHttpProxy needs API 29, so below it the proxy is not set.
        if (options.isHTTPProxyEnabled() && Build.VERSION.SDK_INT >= 29) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy(options.getHTTPProxyServer(), options.getHTTPProxyServerPort()))
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // Declares the VPN unmetered instead of taking the underlying networks' metering.
            builder.setMetered(false)
        }
        // establish returns null when the app is not prepared; that gives the same permission
        // error.
        val pfd = builder.establish() ?: error(getString(R.string.error_no_permission))
        // Kept so teardown can close it; the int returned stays owned by this descriptor.
        tunFd = pfd
        return pfd.fd
    }

    /**
     * Called only from openTun's API 33 branch, so its error line is not reached from there.
     */
    private fun toIpPrefix(prefix: RoutePrefix): IpPrefix {
        if (Build.VERSION.SDK_INT >= 33) {
            return IpPrefix(InetAddress.getByName(prefix.address()), prefix.prefix())
        }
        error("unreachable")
    }

    /**
     * IPv6 addresses are rebuilt from raw bytes, which drops the scope suffix: "fe80::1%wlan0"
     * with prefix 64 becomes "fe80::1/64".
     */
    private fun InterfaceAddress.toPrefix(): String =
        if (address is Inet6Address) {
            "${InetAddress.getByAddress(address.address).hostAddress}/$networkPrefixLength"
        } else {
            "${address.hostAddress}/$networkPrefixLength"
        }

    /**
     * Below Android 10 owners come from /proc; findConnectionOwner works only from API 29.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    override fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner? {
        if (Build.VERSION.SDK_INT < 29) error("not supported")
        val uid = FamilyApplication.Companion!!.connectivity.getConnectionOwnerUid(ipProtocol, java.net.InetSocketAddress(sourceAddress, sourcePort), java.net.InetSocketAddress(destinationAddress, destinationPort))
        if (uid == android.os.Process.INVALID_UID) error("connection owner not found")
        val packages = packageManager.getPackagesForUid(uid)
        val owner = ConnectionOwner()
        owner.setUserId(uid)
        // A UID can map to several packages: the first is the user name and all are passed on;
        // empty when there are none.
        owner.setUserName(packages?.firstOrNull() ?: "")
        owner.setAndroidPackageNames(StringArray(packages?.toList() ?: emptyList()))
        return owner
    }
    /**
     * Only one listener is kept; closing clears it whichever listener is passed.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) { DefaultNetworkMonitor.INSTANCE.setListener(listener) }
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) { DefaultNetworkMonitor.INSTANCE.setListener(null) }

    override fun getInterfaces(): NetworkInterfaceIterator {
        val cm = FamilyApplication.Companion!!.connectivity
        // Java interfaces are matched by name to supply the index, MTU, addresses and flags.
        val javaIfaces = NetworkInterface.getNetworkInterfaces()?.let { java.util.Collections.list(it) } ?: emptyList<NetworkInterface>()
        val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        for (net in cm.allNetworks) {
            val linkProperties = cm.getLinkProperties(net) ?: continue
            val caps = cm.getNetworkCapabilities(net) ?: continue
            // VPN networks, this tunnel included, are skipped so the core never reports a VPN as
            // an uplink.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val ifc = javaIfaces.firstOrNull { it.name == linkProperties.interfaceName } ?: continue
            val box = io.nekohasekai.libbox.NetworkInterface()
            box.setName(linkProperties.interfaceName)
            box.setDNSServer(StringArray(linkProperties.dnsServers.mapNotNull { it.hostAddress }))
            // Gateways of default routes (prefix length 0), without null or unspecified addresses
            // such as 0.0.0.0.
            val gateways = linkProperties.routes.filter { it.destination.prefixLength == 0 }
                .mapNotNull { it.gateway }.filterNot { it.isAnyLocalAddress }.mapNotNull { it.hostAddress }
            box.setGateway(StringArray(gateways))
            // interface type: 0 wifi, 1 cellular, 2 ethernet, 3 other
            box.setType(when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                else -> 3
            })
            box.setIndex(ifc.index)
            // If the MTU lookup throws, the MTU is left unset.
            try { box.setMTU(ifc.mtu) } catch (_: Throwable) {}
            box.setAddresses(StringArray(ifc.interfaceAddresses.map { it.toPrefix() }))
            var flags = 0
            // Plain assignment: up and running only with internet capability, so a loopback
            // network without it gets only IFF_LOOPBACK.
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING
            if (ifc.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
            if (ifc.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
            if (ifc.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
            box.setFlags(flags)
            box.setMetered(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            result.add(box)
        }
        // Iterates a snapshot; network changes after this call are not reflected.
        val it = result.iterator()
        return object : NetworkInterfaceIterator {
            override fun hasNext(): Boolean = it.hasNext()
            override fun next(): io.nekohasekai.libbox.NetworkInterface = it.next()
        }
    }
    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    override fun readWIFIState(): WIFIState? = null
    override fun clearDNSCache() {}
    /**
     * The identifier's hashCode is the notification id, the same id cancelNotification computes,
     * and posting errors are swallowed.
     */
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {
        val builder = unnamed.NotificationBuilder(this, "vpn_status")
        builder.notification.icon = R.drawable.ic_stat_vpn
        builder.contentTitle = unnamed.NotificationBuilder.limitLength(notification.getTitle())
        builder.contentText = unnamed.NotificationBuilder.limitLength(notification.getBody())
        builder.addFlag(android.app.Notification.FLAG_AUTO_CANCEL)
        val built = builder.build()
        try { unnamed.NotificationHelper(this).post(notification.getIdentifier().hashCode(), built) } catch (_: Throwable) {}
    }

    /**
     * Bridge and shell features are off, and the SSH, SFTP, shell and bridge hooks below throw if
     * called.
     */
    override fun usePlatformBridge(): Boolean = false
    override fun usePlatformShell(): Boolean = false
    override fun readSystemSSHHostKey(): String = error("not supported")
    override fun connectSSHAgent(): Int = error("not supported")
    override fun checkPlatformShell() { error("not supported") }
    override fun lookupSFTPServer(): String = error("not supported")
    override fun openShellSession(user: PlatformUser, command: String, args: StringIterator, workingDirectory: String, columns: Int, rows: Int): ShellSession = error("not supported")
    override fun lookupUser(username: String): PlatformUser = error("not supported")
    override fun createBridge(options: BridgeOptions): BridgeSession = error("not supported")

    override fun tailscaleHostname(): String = "sim-family"
    override fun registerMyInterface(name: String?) {}

    override fun startNeighborMonitor(listener: NeighborUpdateListener) {}
    override fun closeNeighborMonitor(listener: NeighborUpdateListener) {}

    override fun cancelNotification(identifier: String?, id: Int) {
        // A null identifier hashes the empty string; the id parameter is not used.
        try { unnamed.NotificationHelper(this).notificationManager.cancel(null, (identifier ?: "").hashCode()) } catch (_: Throwable) {}
    }

    /**
     * Single-pass adapter: len keeps the original size even after next() has consumed items.
     */
    class StringArray(list: List<String>) : StringIterator {
        private val len = list.size
        private val iterator = list.iterator()
        override fun len(): Int = len
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
    }

    // Notification
    private fun showNotification(text: String) {
        // Request codes 0 and 1 keep the two PendingIntents distinct.
        val openIntent = android.app.PendingIntent.getActivity(
            this, 0,
            android.content.Intent(this, MainActivity::class.java).setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP),
            android.app.PendingIntent.FLAG_IMMUTABLE
        )
        // Disconnect sends ACTION_STOP back to onStartCommand, which saves the off state and
        // stops.
        val disconnectIntent = android.app.PendingIntent.getService(
            this, 1,
            android.content.Intent(this, FamilyVpnService::class.java).setAction(ACTION_STOP),
            android.app.PendingIntent.FLAG_IMMUTABLE
        )
        val builder = unnamed.NotificationBuilder(this, "vpn_status")
        builder.notification.icon = R.drawable.ic_stat_vpn
        builder.contentTitle = unnamed.NotificationBuilder.limitLength(text)
        // Falls back to the app name when no server name is known.
        builder.contentText = unnamed.NotificationBuilder.limitLength(serverName.ifEmpty { getString(R.string.app_name) })
        builder.addFlag(android.app.Notification.FLAG_ONGOING_EVENT)
        builder.addFlag(android.app.Notification.FLAG_ONLY_ALERT_ONCE)
        builder.showWhen = false
        builder.contentIntent = openIntent
        builder.actions.add(unnamed.NotificationAction(getString(R.string.action_disconnect), disconnectIntent))
        builder.priority = android.app.Notification.PRIORITY_LOW
        val notification = builder.build()
        // Called on every status change, so the one foreground notification is replaced in place;
        // API 34 and later go through VpnCompat.
        if (Build.VERSION.SDK_INT >= 34) {
            unnamed.VpnCompat.startForeground(this, notification)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val TAG = "ZalviDorVpn"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP = "com.zalvidor.app.STOP"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_CONFIG = "config"
        private const val ACTION_START = "com.zalvidor.app.START"

        /**
         * Writes the file on the caller's thread before sending the intent, so startCore or reload
         * reads the new config; any earlier config is overwritten.
         */
        fun start(context: android.content.Context, configJson: String, name: String) {
            // the config goes through config.json in the working dir,
            // where readConfig() reads it back
            val file = java.io.File(FamilyApplication.Companion!!.instance.workingDir, "config.json")
            file.outputStream().use { it.write(configJson.toByteArray(unnamed.Encodings.UTF_8)) }
            val intent = android.content.Intent(context, FamilyVpnService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_NAME, name)
            // From O on, a service started this way must call startForeground soon; onStartCommand
            // does so through showNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                unnamed.ServiceStarter.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: android.content.Context) {
            // Already stopped: no intent is sent; otherwise ACTION_STOP goes through
            // onStartCommand.
            if (VpnController.status == VpnController.Status.stopped) return
            context.startService(
                android.content.Intent(context, FamilyVpnService::class.java).setAction(ACTION_STOP)
            )
        }
    }
}
