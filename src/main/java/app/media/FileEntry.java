package app.media;

import java.io.File;
import java.util.Collections;
import java.util.Set;

public final class FileEntry {
    public final File file;
    /**
     * Both times start at -1, meaning not yet read or checked.
     */
    public long lastModifiedMillis = -1L;
    public long lastCheckedMillis = -1L;
    /**
     * Starts as the shared immutable empty set, so it must be replaced rather than added to.
     */
    public Set entries = Collections.EMPTY_SET;

    public FileEntry(File file) {
        this.file = file;
    }
}
