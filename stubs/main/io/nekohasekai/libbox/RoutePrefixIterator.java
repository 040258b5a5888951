// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves).
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
