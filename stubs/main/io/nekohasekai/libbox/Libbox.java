// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves): setup, version, config checks and the command server.
package io.nekohasekai.libbox;

import org.json.JSONObject;

public final class Libbox {
    private static SetupOptions setup = new SetupOptions();
    private static String locale;

    private Libbox() {}

    public static void setup(SetupOptions options) {
        setup = options;
    }

    public static void setLocale(String tag) {
        locale = tag;
    }

    static String workingPath() {
        return setup.workingPath;
    }

    public static String version() {
        return "1.0.0-stand-in";
    }

    /** Throws the parser's error when the text is not a JSON object. */
    public static void checkConfig(String config) throws Exception {
        // Checks JSON syntax only; the library also rejects a config whose options are invalid.
        new JSONObject(config);
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }
}
