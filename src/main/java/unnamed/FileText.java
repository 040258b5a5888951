/*
 * Reads whole files as UTF-8 text and moves files, replacing any file already at the target.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kotlin.io.FilesKt;

public final class FileText {
    private FileText() {}

    /** The whole file as UTF-8 text. */
    public static String readText(File file) {
        // The whole file is read into memory in one call.
        return FilesKt.readText(file, Encodings.UTF_8);
    }

    /** Moves from onto to, replacing it; used where File.renameTo fails. */
    public static void move(File from, File to) throws IOException {
        // With REPLACE_EXISTING an existing target is overwritten rather than failing the move.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
