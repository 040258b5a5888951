// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves): what the core asks of the platform.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    LocalDNSTransport localDNSTransport();

    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    boolean useProcFS();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    void clearDNSCache();

    void sendNotification(Notification notification) throws Exception;

    boolean usePlatformBridge();

    boolean usePlatformShell();

    String readSystemSSHHostKey() throws Exception;

    int connectSSHAgent() throws Exception;

    void checkPlatformShell() throws Exception;

    String lookupSFTPServer() throws Exception;

    ShellSession openShellSession(PlatformUser user, String command, StringIterator args, String workingDirectory, int columns, int rows) throws Exception;

    PlatformUser lookupUser(String username) throws Exception;

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    String tailscaleHostname();

    void registerMyInterface(String name);

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void cancelNotification(String identifier, int id) throws Exception;
}
