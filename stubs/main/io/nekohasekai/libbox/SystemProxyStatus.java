// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves).
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
    private boolean available;
    private boolean enabled;

    public void setAvailable(boolean value) { available = value; }
    public void setEnabled(boolean value) { enabled = value; }

    public boolean isAvailable() { return available; }
}
