// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves): a network as the platform reports it.
package io.nekohasekai.libbox;

/**
 * This stub has no getters for index, MTU, addresses or gateway, which gomobile generates for
 * every exported field of the real struct.
 */
public final class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private int type;
    private int flags;
    private boolean metered;
    private StringIterator addresses;
    private StringIterator dnsServer;
    private StringIterator gateway;

    public void setName(String value) { name = value; }
    public void setIndex(int value) { index = value; }
    public void setMTU(int value) { mtu = value; }
    public void setType(int value) { type = value; }
    public void setFlags(int value) { flags = value; }
    public void setMetered(boolean value) { metered = value; }
    public void setAddresses(StringIterator value) { addresses = value; }
    public void setDNSServer(StringIterator value) { dnsServer = value; }
    public void setGateway(StringIterator value) { gateway = value; }

    public String getName() { return name; }
    public int getType() { return type; }
    public int getFlags() { return flags; }
    public boolean isMetered() { return metered; }
    public StringIterator getDNSServer() { return dnsServer; }
}
