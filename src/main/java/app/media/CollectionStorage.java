package app.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Directories of the official collection (install-<time> under its base dir) and of the custom
 * pack (generations under its root). Each root has a "current" file naming the committed dir; it
 * is replaced through current.tmp, so a crash leaves the old name or the new one.
 */
public final class CollectionStorage {
    public static final Object LOCK = new Object();

    /** The committed dir under baseDir (official install or custom generation), or null. */
    public static File findInstalled(File baseDir) {
        synchronized (LOCK) {
            return current(baseDir);
        }
    }

    static File current(File root) {
        try {
            String name = new String(Files.readAllBytes(new File(root, "current").toPath()), StandardCharsets.UTF_8);
            File dir = new File(root, name);
            return !name.isEmpty() && dir.isDirectory() ? dir : null;
        } catch (IOException missing) {
            return null;
        }
    }

    /**
     * Extracts the verified archive's presets and textures into a new install dir and writes its
     * presets.idx ("installed path TAB presets/name"). Not marked current: the caller does that once
     * the renderer has committed it. A failed extract leaves nothing behind.
     */
    public static BitGrid install(File baseDir, File archive, CancelCheck cancel,
                                  ExtractProgressListener listener) throws IOException {
        synchronized (LOCK) {
            File dir = new File(baseDir, "install-" + System.currentTimeMillis());
            if (!dir.mkdirs()) throw new IOException("Cannot create collection install directory");
            int presets = 0;
            int textures = 0;
            try (ZipFile zip = new ZipFile(archive);
                 Writer index = new OutputStreamWriter(
                     new FileOutputStream(new File(dir, "presets.idx")), StandardCharsets.UTF_8)) {
                for (Enumeration<? extends ZipEntry> items = zip.entries(); items.hasMoreElements();) {
                    ZipEntry entry = items.nextElement();
                    String path = entry.getName();
                    boolean preset = path.startsWith("presets/");
                    if (!preset && !path.startsWith("textures/")) continue;
                    File target = new File(dir, path);
                    target.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry);
                         OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[32 * 1024];
                        for (int count; (count = in.read(buffer)) != -1;) {
                            CollectionInstaller.throwIfCanceled(cancel);
                            out.write(buffer, 0, count);
                        }
                    }
                    if (preset) {
                        index.write(path + "\t" + path + "\n");
                        listener.onValue(++presets);
                    } else {
                        textures++;
                    }
                }
            } catch (IOException | RuntimeException err) {
                deleteRecursively(dir);
                throw err;
            }
            return new BitGrid(dir, presets, textures);
        }
    }

    /** Makes generation (a dir directly under root) the current one. */
    public static void markCurrent(File root, BitGrid generation) throws IOException {
        synchronized (LOCK) {
            mark(root, ((File) generation.data).getName());
        }
    }

    static void mark(File root, String name) throws IOException {
        File temporary = new File(root, "current.tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(name.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!temporary.renameTo(new File(root, "current"))) {
            throw new IOException("Cannot record the current collection");
        }
    }

    /** The current dir (null when none), for restore to put back. */
    public static File backUp(File root) {
        synchronized (LOCK) {
            return current(root);
        }
    }

    public static void restore(File root, File snapshot) throws IOException {
        synchronized (LOCK) {
            File marker = new File(root, "current");
            if (snapshot != null) {
                mark(root, snapshot.getName());
            } else if (marker.exists() && !marker.delete()) {
                throw new IOException("Cannot remove the current collection mark");
            }
        }
    }

    /** Deletes the dirs under root that are neither current nor still read (inUse accepts them). */
    public static void prune(File root, FileCheck inUse) {
        synchronized (LOCK) {
            File current = current(root);
            File[] children = root.listFiles();
            if (children == null) return;
            for (File child : children) {
                if (child.isDirectory() && !child.equals(current) && !inUse.accept(child)) {
                    deleteRecursively(child);
                }
            }
        }
    }

    public static void deleteRecursively(File f) {
        synchronized (LOCK) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) deleteRecursively(child);
            }
            f.delete();
        }
    }
}
