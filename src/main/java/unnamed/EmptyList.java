/*
 * Holds one shared empty list of objects.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class EmptyList {
    private EmptyList() {}

    /**
     * Collections.emptyList is immutable, so adding to this list throws
     * UnsupportedOperationException.
     */
    public static final List<Object> INSTANCE = Collections.emptyList();
}
