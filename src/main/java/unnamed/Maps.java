/*
 * Builds string-keyed maps that keep their entries' order.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
    private Maps() {}

    /** A map of the entries in their order; a later entry replaces an earlier one with its key. */
    public static Map<String, Object> mapOf(MapEntry... entries) {
        // LinkedHashMap keeps the first position of a repeated key, so
        // mapOf(("a",1),("b",2),("a",3)) gives {a=3, b=2}.
        Map<String, Object> map = new LinkedHashMap<>();
        for (MapEntry entry : entries) map.put(entry.key, entry.value);
        return map;
    }
}
