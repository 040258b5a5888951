/*
 * Wraps a File array as a list.
 */
package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class FileLists {
    private FileLists() {}

    public static List<File> of(File[] files) {
        // The list is a fixed-size view backed by the array, so a null array throws
        // NullPointerException here.
        return Arrays.asList(files);
    }
}
