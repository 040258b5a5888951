/*
 * Tells whether an array holds a value, comparing with equals; a null value matches a null
 * element.
 */
package unnamed;

import java.util.Arrays;

public final class ArrayUtils {
    private ArrayUtils() {}

    public static boolean contains(Object[] array, Object value) {
        // The list view wraps the array without copying it, so the search is a plain linear scan.
        return Arrays.asList(array).contains(value);
    }
}
