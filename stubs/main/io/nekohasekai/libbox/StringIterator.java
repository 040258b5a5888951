// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves).
package io.nekohasekai.libbox;

public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
