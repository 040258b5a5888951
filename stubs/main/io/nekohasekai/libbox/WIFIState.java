// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves): a type that appears only in signatures.
package io.nekohasekai.libbox;

public interface WIFIState {
}
