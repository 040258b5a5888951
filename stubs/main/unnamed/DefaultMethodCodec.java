// Stand-in for the Flutter embedding (not served): values pass as Java objects, so nothing is encoded.
package unnamed;

public enum DefaultMethodCodec {
    INSTANCE
}
