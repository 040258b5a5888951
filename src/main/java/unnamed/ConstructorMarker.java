/*
 * An empty marker type that nothing creates; the private constructor keeps it so.
 */
package unnamed;

/** Marks a synthetic constructor parameter; never instantiated. */
public final class ConstructorMarker {
    private ConstructorMarker() {}
}
