// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves): what the service overrides in a config.
package io.nekohasekai.libbox;

public final class OverrideOptions {
    private boolean autoRedirect;

    public void setAutoRedirect(boolean value) { autoRedirect = value; }
}
