// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves): the core's listener for default-interface changes.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
