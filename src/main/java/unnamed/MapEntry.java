/*
 * Pairs one key with one value for building maps.
 */
package unnamed;

/** A key with its value, for Maps.mapOf. */
public final class MapEntry {
    public final String key;
    public final Object value;

    public MapEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
