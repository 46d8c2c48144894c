package app.media;

import java.io.File;
import java.util.Collections;
import java.util.Set;

public final class FileEntry {
    public final File file;
    /**
     * The skip file's modification time and length at the last read; both start at -1, meaning
     * not yet read.
     */
    public long lastModified = -1L;
    public long lastLength = -1L;
    /**
     * Starts as the shared immutable empty set, so it must be replaced rather than added to.
     */
    public Set entries = Collections.EMPTY_SET;

    public FileEntry(File file) {
        this.file = file;
    }
}
