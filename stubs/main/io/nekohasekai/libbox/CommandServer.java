// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves): runs a config's tunnel through the platform and logs what it does; it moves no traffic.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

public final class CommandServer {
    private final PlatformInterface platform;
    private boolean serving;
    private boolean running;
    private File logFile;
    private int tunFd = -1;
    private final InterfaceUpdateListener monitor = (name, index, expensive, constrained) ->
            log("default interface: " + (name.isEmpty() ? "none" : name + " #" + index + (expensive ? " metered" : "")));

    /** The stand-in takes no commands from clients, so it never calls the handler. */
    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    public void start() {
        serving = true;
    }

    public void close() {
        serving = false;
    }

    /** Starts the config's service, or replaces the running one with it. */
    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!serving) throw new IllegalStateException("command server is not started");
        JSONObject json = new JSONObject(config);
        boolean reload = running;
        if (reload) platform.closeDefaultInterfaceMonitor(monitor);
        JSONObject log = json.optJSONObject("log");
        String output = log != null ? log.optString("output", "") : "";
        File file = new File(output);
        logFile = output.isEmpty() ? null : file.isAbsolute() ? file : new File(Libbox.workingPath(), output);
        JSONArray inbounds = json.optJSONArray("inbounds");
        JSONArray outbounds = json.optJSONArray("outbounds");
        tunFd = -1;
        // Only tun inbounds are acted on, each opening a tunnel with the last fd kept; the library
        // also starts every other inbound.
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) tunFd = platform.openTun(new TunOptions(inbound));
        }
        running = true;
        log((reload ? "reloaded" : "started") + ": " + (inbounds == null ? 0 : inbounds.length()) + " inbounds, "
                + (outbounds == null ? 0 : outbounds.length()) + " outbounds" + (tunFd >= 0 ? ", tun fd " + tunFd : ""));
        platform.startDefaultInterfaceMonitor(monitor);
    }

    public synchronized void closeService() throws Exception {
        if (!running) return;
        running = false;
        tunFd = -1;
        platform.closeDefaultInterfaceMonitor(monitor);
        log("service stopped");
    }

    private synchronized void log(String line) {
        if (logFile == null) return;
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write(new Date() + " " + line + "\n");
        } catch (IOException ignored) {
            // The log is best effort, as the core's own is.
        }
    }
}
