// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves): the tunnel that a "tun" inbound asks for, read from the inbound's own fields.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * In libbox, TunOptions is an interface that the Go core implements from its parsed tun options;
 * this stub is a class that reads the inbound's raw JSON fields itself.
 */
public final class TunOptions {
    private final JSONObject inbound;
    private final JSONObject httpProxy;

    TunOptions(JSONObject inbound) {
        this.inbound = inbound;
        JSONObject platform = inbound.optJSONObject("platform");
        JSONObject proxy = platform == null ? null : platform.optJSONObject("http_proxy");
        httpProxy = proxy == null ? new JSONObject() : proxy;
    }

    /** The field's strings: a JSON array, or one string. */
    private List<String> strings(String field) {
        List<String> values = new ArrayList<>();
        JSONArray array = inbound.optJSONArray(field);
        if (array != null) for (int i = 0; i < array.length(); i++) values.add(array.optString(i));
        else if (inbound.has(field)) values.add(inbound.optString(field));
        return values;
    }

    private RoutePrefixIterator prefixes(String field, boolean inet6) {
        return prefixes(strings(field), inet6);
    }

    private static RoutePrefixIterator prefixes(List<String> cidrs, boolean inet6) {
        List<RoutePrefix> prefixes = new ArrayList<>();
        for (String cidr : cidrs) if (cidr.contains(":") == inet6) prefixes.add(new RoutePrefix(cidr));
        Iterator<RoutePrefix> iterator = prefixes.iterator();
        return new RoutePrefixIterator() {
            @Override public boolean hasNext() { return iterator.hasNext(); }
            @Override public RoutePrefix next() { return iterator.next(); }
        };
    }

    private static StringIterator iterate(List<String> values) {
        Iterator<String> iterator = values.iterator();
        return new StringIterator() {
            @Override public int len() { return values.size(); }
            @Override public boolean hasNext() { return iterator.hasNext(); }
            @Override public String next() { return iterator.next(); }
        };
    }

    /**
     * A missing mtu gives 9000 here; in libbox the value comes from the core's parsed options.
     */
    public int getMTU() { return inbound.optInt("mtu", 9000); }
    public boolean getAutoRoute() { return inbound.optBoolean("auto_route"); }
    public RoutePrefixIterator getInet4Address() { return prefixes("address", false); }
    public RoutePrefixIterator getInet6Address() { return prefixes("address", true); }
    public RoutePrefixIterator getInet4RouteAddress() { return prefixes("route_address", false); }
    public RoutePrefixIterator getInet6RouteAddress() { return prefixes("route_address", true); }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return prefixes("route_exclude_address", false); }
    public RoutePrefixIterator getInet6RouteExcludeAddress() { return prefixes("route_exclude_address", true); }

    /** Below API 33 the routes go as ranges: the route addresses, else all of a family that the tunnel has an address in. */
    public RoutePrefixIterator getInet4RouteRange() { return range(false, "0.0.0.0/0"); }
    public RoutePrefixIterator getInet6RouteRange() { return range(true, "::/0"); }

    private RoutePrefixIterator range(boolean inet6, String all) {
        boolean routed = prefixes("route_address", inet6).hasNext() || !prefixes("address", inet6).hasNext();
        return routed ? prefixes("route_address", inet6) : prefixes(Collections.singletonList(all), inet6);
    }

    /** The core answers DNS on the tunnel's own addresses. */
    public StringIterator getDNSServerAddress() {
        List<String> servers = new ArrayList<>();
        for (String cidr : strings("address")) servers.add(new RoutePrefix(cidr).address());
        return iterate(servers);
    }

    public StringIterator getIncludePackage() { return iterate(strings("include_package")); }
    public StringIterator getExcludePackage() { return iterate(strings("exclude_package")); }
    public boolean isHTTPProxyEnabled() { return httpProxy.optBoolean("enabled"); }
    public String getHTTPProxyServer() { return httpProxy.optString("server"); }
    public int getHTTPProxyServerPort() { return httpProxy.optInt("server_port"); }
}
