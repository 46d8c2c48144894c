/*
 * Checks, installs and later re-verifies a downloaded preset collection ZIP, and also supplies
 * small helpers for mode names, relative ages, QR pixels and exit-reason text.
 * installOfficialCollection checks the archive's size and SHA-256 against a descriptor and
 * cross-checks every ZIP entry against manifest.json and the preset and mood indexes. It then
 * hands extraction to CollectionStorage.install, writes official-presets.idx, copies the remaining
 * metadata and writes installed.json with a digest per file last. findInstalledCollectionDir later
 * rehashes the files recorded in installed.json and returns the directory only while digests and
 * counts still agree. Both paths share the size-capped readers readBytesLimited and sha256Hex,
 * collection path validation and throwIfCanceled.
 */
package app.media;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import android.app.ApplicationExitInfo;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsing, validation and install helpers for the official preset collection.
 */
public abstract class CollectionInstaller {
    /**
     * The text of breadcrumbs.txt. Volatile so that text written on one thread is seen by
     * readers on other threads.
     */
    public static volatile String breadcrumbs = "";

    /**
     * Mode keys accepted by normalizeMode; MODE_LABELS holds the display text at the same index,
     * so the two arrays must keep the same order and length.
     */
    public static final String[] MODES = {"all", "chill", "normal", "intense", "custom"};
    public static final String[] MODE_LABELS = {"All", "Chill", "Normal", "Intense", "Custom"};
    /**
     * Mood genres that have their own index file, preset-genres/genres/<genre>.idx, which is
     * checked against presets.idx during install.
     */
    public static final String[] MOOD_GENRES = {"chill", "normal", "intense"};

    /** Produces a compact relative age such as "5 min ago". */
    public static String formatAge(long nowMs, long thenMs) {
        // The difference is divided before clamping, so a "then" in the future gives 0 and "0 s
        // ago". Each larger unit rounds to the nearest whole value: a 300000 ms gap is 300 s,
        // which is below 5400, so (300 + 30) / 60 gives "5 min ago".
        long seconds = Math.max(0L, (nowMs - thenMs) / 1000L);
        if (seconds < 90L) return seconds + " s ago";
        if (seconds < 90L * 60L) return (seconds + 30L) / 60L + " min ago";
        // Hours are used up to 36 h (129600 s), so a 30 h gap reads "30 h ago" rather than "1 d
        // ago"; past that, days round half up, adding 43200 s before dividing by 86400.
        if (seconds < 36L * 3600L) return (seconds + 1800L) / 3600L + " h ago";
        return (seconds + 43200L) / 86400L + " d ago";
    }

    /** Throws when the thread is interrupted or the operation was canceled. */
    public static void throwIfCanceled(CancelCheck cancel) throws IOException {
        // isInterrupted reads the interrupt flag without clearing it, so callers further up can
        // still see the interrupt after this IOException.
        if (Thread.currentThread().isInterrupted() || cancel.isCancelled()) {
            throw new IOException("Collection operation canceled");
        }
    }

    /** Returns the installed collection directory if its recorded files, digests and counts still match, else null. */
    public static File findInstalledCollectionDir(File baseDir) {
        // Any failure below, whether from I/O, JSON, validation or a digest, is caught at the end
        // and turns into null, so callers only ever see a usable directory or null.
        File dir = CollectionStorage.findInstalled(baseDir);
        if (dir == null) return null;
        try (InputStream in = new FileInputStream(new File(dir, "installed.json"))) {
            // installed.json is read through the 8 MiB cap, so an oversized record fails instead
            // of being buffered whole.
            JSONObject record = new JSONObject(new String(
                readBytesLimited(in, 8 * 1024 * 1024), StandardCharsets.UTF_8));
            readBoundedLong(record, "schema_version", 1L, 1L);
            validateSha256(record.getString("collection_id"));
            validateSha256(record.getString("archive_sha256"));
            JSONObject files = record.getJSONObject("files");
            // Both preset index files are written during install, so a record without either one
            // cannot come from a finished install.
            if (!files.has("official-presets.idx") || !files.has("presets.idx")
                || files.length() > 60000) return null;

            int presets = 0;
            int textures = 0;
            long totalBytes = 0L;
            for (Iterator<String> keys = files.keys(); keys.hasNext();) {
                String path = keys.next();
                // Recorded paths pass the same validation as archive entries, so the record cannot
                // point outside dir.
                validateCollectionPath(path);
                File output = new File(dir, path);
                // The current file length serves both as the size check and as the hash cap; a
                // missing file reports length 0, so opening it then fails and the whole result is
                // null.
                long bytes = output.length();
                totalBytes += bytes;
                // Each file is limited to 64 MiB and the running total to 2 GiB; totalBytes is a
                // long, so the sum cannot overflow.
                if (bytes > 64L * 1024L * 1024L
                    || totalBytes > 2L * 1024L * 1024L * 1024L) return null;
                // Presets and textures are counted by path shape here, then compared with the
                // counts stored at install.
                if (path.endsWith(".milk")) presets++;
                if (path.startsWith("textures/")) textures++;
                try (InputStream fileIn = new FileInputStream(output)) {
                    String digest = sha256Hex(fileIn, new PackProbe(5), bytes);
                    String expected = files.getString(path);
                    validateSha256(expected);
                    if (!digest.equals(expected)) return null;
                }
            }
            // The stored counts must also fall in range (1 to 50000 presets, 0 to 5000 textures),
            // otherwise readBoundedLong throws and the result is null.
            if (presets != readBoundedLong(record, "preset_count",
                    1L, 50000L)) return null;
            if (textures != readBoundedLong(record, "texture_count",
                    0L, 5000L)) return null;
            return dir;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only lowercase hex of exactly 64 characters passes, which is the form sha256Hex produces.
     */
    public static void validateSha256(String value) throws IOException {
        if (!value.matches("[a-f0-9]{64}")) throw new IOException("Invalid SHA-256");
    }

    /** Reads the collection id recorded in installed.json. */
    public static String readInstalledCollectionId(File dir) throws IOException {
        // Every failure, including an id that is not a valid digest, is rethrown as one
        // IOException that keeps the cause.
        try (InputStream in = new FileInputStream(new File(dir, "installed.json"))) {
            String id = new JSONObject(new String(
                readBytesLimited(in, 8 * 1024 * 1024), StandardCharsets.UTF_8))
                .getString("collection_id");
            validateSha256(id);
            return id;
        } catch (Exception err) {
            throw new IOException("Cannot read installed collection", err);
        }
    }

    public static long readBoundedLong(JSONObject object, String name,
                                       long minimum, long maximum) throws IOException, JSONException {
        // JSON strings such as "5" are rejected; only numeric values pass.
        Object raw = object.get(name);
        if (!(raw instanceof Number)) throw new IOException("Invalid numeric field: " + name);
        Number number = (Number) raw;
        long value = number.longValue();
        // Comparing doubleValue with the long rejects fractions, so 2.5 becomes 2 as a long but
        // 2.5 as a double and fails; values outside minimum to maximum inclusive fail too.
        if (number.doubleValue() != value || value < minimum || value > maximum) {
            throw new IOException("Out-of-range field: " + name);
        }
        return value;
    }

    public static JSONObject readManifest(ZipFile archive) throws IOException, JSONException {
        ZipEntry entry = archive.getEntry("manifest.json");
        // getSize returns -1 when the header does not record a size, which passes this test, so
        // readBytesLimited below still enforces the 8 MiB cap while reading.
        if (entry == null || entry.isDirectory()
            || entry.getSize() > 8 * 1024 * 1024L) throw new IOException("Missing collection metadata: manifest.json");
        try (InputStream input = archive.getInputStream(entry)) {
            return new JSONObject(new String(
                readBytesLimited(input, 8 * 1024 * 1024), StandardCharsets.UTF_8));
        }
    }

    /** Unknown values fall back to "all". */
    public static String normalizeMode(String mode) {
        // "facets" is a valid mode even though it is absent from MODES and has no label.
        if ("facets".equals(mode)) return mode;
        // A null mode matches nothing and falls through to "all".
        for (String known : MODES) if (known.equals(mode)) return mode;
        return "all";
    }

    /** Renders a size x size QR code with M-level error correction as ARGB pixels. */
    public static int[] buildQrPixels(String text, int size) throws IOException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // A margin of 4 leaves a quiet zone around the symbol inside the size x size area; level M
        // lets the code survive some damage while keeping it readable.
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Pixels are stored row by row, so (x, y) sits at y * size + x; set modules
                    // become opaque black and the rest opaque white.
                    pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            return pixels;
        } catch (WriterException err) {
            throw new IOException("Cannot display the upload QR code", err);
        }
    }

    /**
     * Verifies the downloaded archive against its descriptor and manifest, installs it and
     * writes installed.json; a partial install is removed on failure.
     */
    public static BitGrid installOfficialCollection(File baseDir, File archive,
        CollectionDescriptor descriptor, CaptureSource cancel,
        ExtractProgressListener listener) throws IOException {
        // The cheap length check comes first, so a truncated or padded download fails before any
        // hashing.
        if (archive.length() != descriptor.compressedBytes) {
            throw new IOException("Collection download size differs");
        }
        try (InputStream in = new FileInputStream(archive)) {
            // The archive hash is capped at 512 MiB, so an archive larger than that fails here
            // even when its length matches the descriptor.
            if (!sha256Hex(in, cancel, 512L * 1024L * 1024L)
                .equals(descriptor.archiveSha256)) {
                throw new IOException("Collection download checksum differs");
            }
        }
        if (!baseDir.isDirectory() && !baseDir.mkdirs()) {
            throw new IOException("Cannot create collection storage");
        }
        // A 16 MiB margin is required on top of the declared expanded size.
        if (baseDir.getUsableSpace() < descriptor.expandedBytes + 16L * 1024L * 1024L) {
            throw new IOException("Not enough storage for the collection");
        }
        BitGrid extractRoot = null;
        try (ZipFile archiveFile = new ZipFile(archive)) {
            JSONObject manifest = readManifest(archiveFile);
            if (readBoundedLong(manifest, "schema_version",
                    1L, 1L) != 1L
                || !descriptor.collectionId.equals(manifest.getString("collection_id"))) {
                throw new IOException("Collection identity differs");
            }
            // Declared files are indexed by path first so that each ZIP entry can be looked up
            // below; a duplicate path, or one that claims to be manifest.json, is rejected.
            JSONArray declaredEntries = manifest.getJSONArray("files");
            if (declaredEntries.length() > 60000) {
                throw new IOException("Too many collection files");
            }
            java.util.HashMap<String, JSONObject> expected = new java.util.HashMap<>();
            for (int i = 0; i < declaredEntries.length(); i++) {
                JSONObject item = declaredEntries.getJSONObject(i);
                String path = item.getString("path");
                validateCollectionPath(path);
                if (path.equals("manifest.json") || expected.put(path, item) != null) {
                    throw new IOException("Duplicate collection file");
                }
                validateSha256(item.getString("sha256"));
                // The declared size of each file must be between 0 and 64 MiB; later each ZIP
                // entry must match this value exactly.
                readBoundedLong(item, "bytes", 0L,
                    64L * 1024L * 1024L);
            }

            java.util.HashSet<String> seen = new java.util.HashSet<>();
            int actualPresets = 0;
            int actualTextures = 0;
            int entryCount = 0;
            long expandedBytes = 0L;
            for (Enumeration<? extends ZipEntry> items = archiveFile.entries(); items.hasMoreElements();) {
                throwIfCanceled(cancel);
                ZipEntry entry = items.nextElement();
                String path = entry.getName();
                validateCollectionPath(path);
                // The limit is 60001 because up to 60000 declared files plus manifest.json are
                // allowed. Paths are validated before any other check, directories are rejected,
                // and entries with an unknown size (-1) are refused so the byte totals stay exact.
                if (++entryCount > 60001
                    || entry.isDirectory()
                    || !seen.add(path) || entry.getSize() < 0) {
                    throw new IOException("Invalid collection ZIP entry");
                }
                // manifest.json counts toward the expanded size too, so the descriptor total must
                // include it.
                expandedBytes += entry.getSize();
                if (expandedBytes > descriptor.expandedBytes) {
                    throw new IOException("Collection expanded size exceeds descriptor");
                }
                if (path.equals("manifest.json")) continue;

                JSONObject item = expected.get(path);
                // The header size must equal the declared size, and that size then becomes the
                // hash cap, so an entry whose data runs past its header fails in sha256Hex.
                if (item == null || item.getLong("bytes") != entry.getSize()) {
                    throw new IOException("Unexpected collection file");
                }
                try (InputStream entryIn = archiveFile.getInputStream(entry)) {
                    if (!sha256Hex(entryIn, cancel, entry.getSize())
                        .equals(item.getString("sha256"))) {
                        throw new IOException("Collection file checksum differs");
                    }
                }
                if (path.startsWith("presets/")) {
                    // substring(8) drops "presets/", so presets must sit directly in that folder,
                    // end in .milk and stay within 8 MiB.
                    if (!path.endsWith(".milk") || path.substring(8).contains("/")
                        || entry.getSize() > 8 * 1024 * 1024L) {
                        throw new IOException("Invalid official preset");
                    }
                    actualPresets++;
                } else if (path.startsWith("textures/")) {
                    // substring(9) drops "textures/"; textures must also be flat, and the
                    // extension is compared in lowercase, so "A.PNG" is accepted.
                    if (path.substring(9).contains("/")
                        || !path.toLowerCase(Locale.ROOT)
                            .matches(".*\\.(jpg|jpeg|png|tga|bmp|dib|dds)")) {
                        throw new IOException("Invalid official texture");
                    }
                    actualTextures++;
                } else if (!(path.equals("presets.idx") || path.startsWith("preset-genres/")
                    || path.equals("LICENSE") || path.startsWith("LICENSES/")
                    || path.equals("docs/THIRD_PARTY.md")
                    || path.equals("preset-attributes/facets.json")
                    || path.equals("preset-attributes/attributes.tsv")
                    || path.equals("preset-attributes/manifest.json"))) {
                    throw new IOException("Unexpected collection metadata");
                }
            }
            // Every non-manifest entry was found in expected, so seen equal to expected plus one
            // means no declared file is missing and manifest.json was present. For example, 3
            // declared files and a ZIP holding those 3 plus manifest.json gives 4 = 3 + 1.
            if (seen.size() != expected.size() + 1
                || actualPresets != descriptor.presetCount
                || actualTextures != descriptor.textureCount
                || expandedBytes != descriptor.expandedBytes) {
                throw new IOException("Collection counts or sizes differ");
            }
            java.util.HashMap<String, Integer> officialGenres =
                readPresetIndex(archiveFile, "presets.idx", descriptor.presetCount);
            for (String genre : MOOD_GENRES) {
                for (java.util.Map.Entry<String, Integer> entry : readPresetIndex(
                    archiveFile, "preset-genres/genres/" + genre + ".idx", -1).entrySet()) {
                    // A mood row whose name is not an official preset gets null from the map, so
                    // equals is false and the install fails; weights must also match exactly. Mood
                    // indexes skip the count check, since they may list only some presets.
                    if (!entry.getValue().equals(officialGenres.get(entry.getKey()))) {
                        throw new IOException("Invalid official mood metadata");
                    }
                }
            }

            // Extraction happens only after every archive check has passed; from here on, a
            // failure deletes the extracted directory in the catch block.
            extractRoot = CollectionStorage.install(baseDir, archive, cancel, listener);
            File installed = (File) extractRoot.data;
            File officialIndex = new File(installed, "presets.idx");
            File officialInstallIndex = new File(installed, "official-presets.idx");
            JSONObject installedFiles = new JSONObject();
            try (BufferedReader source = new BufferedReader(new InputStreamReader(
                new FileInputStream(officialIndex), StandardCharsets.UTF_8));
                 Writer install = new OutputStreamWriter(
                     new FileOutputStream(officialInstallIndex), StandardCharsets.UTF_8)) {
                int indexedPresets = 0;
                // Each installed presets.idx row must have two tab-separated columns with the
                // second under presets/. The output row keeps the first column, drops the folder
                // prefix from the second and appends the official weight, so
                // "p1<TAB>presets/a.milk" with weight 3 becomes "p1<TAB>a.milk<TAB>3".
                for (String line; (line = source.readLine()) != null;) {
                    String[] columns = line.split("\t", -1);
                    if (columns.length != 2 || !columns[1].startsWith("presets/")) {
                        throw new IOException("Invalid installed preset index");
                    }
                    String installedName = columns[1].substring("presets/".length());
                    Integer weight = officialGenres.get(installedName);
                    if (weight == null) {
                        throw new IOException("Missing official preset weight");
                    }
                    // The file named in column 0 is recorded with the archive digest of the preset
                    // in column 1, so the later recheck hashes the installed file against that
                    // digest.
                    installedFiles.put(columns[0],
                        expected.get(columns[1]).getString("sha256"));
                    install.write(columns[0] + "\t" + installedName + "\t" + weight + "\n");
                    indexedPresets++;
                }
                // A count mismatch fails even when every row was valid, which keeps
                // official-presets.idx one-to-one with the descriptor.
                if (indexedPresets != descriptor.presetCount) {
                    throw new IOException("Installed preset count differs");
                }
            }

            // Presets were recorded through the index loop, and textures are recorded here with
            // their manifest digest without being copied; every other declared file is copied out
            // of the archive.
            for (String path : expected.keySet()) {
                if (path.startsWith("presets/")) continue;
                if (path.startsWith("textures/")) {
                    installedFiles.put(path, expected.get(path).getString("sha256"));
                    continue;
                }
                // The archive's presets.idx is saved as source-presets.idx so it does not replace
                // the installed presets.idx read above.
                String output = path.equals("presets.idx") ? "source-presets.idx" : path;
                File target = new File(installed, output);
                if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                    throw new IOException("Cannot create collection metadata directory");
                }
                try (InputStream entryIn = archiveFile.getInputStream(archiveFile.getEntry(path));
                     OutputStream entryOut = new FileOutputStream(target)) {
                    byte[] buffer = new byte[32 * 1024];
                    for (int count; (count = entryIn.read(buffer)) != -1;) {
                        // Cancellation is checked after each 32 KiB chunk, so a large metadata
                        // copy can stop partway through.
                        throwIfCanceled(cancel);
                        entryOut.write(buffer, 0, count);
                    }
                }
                installedFiles.put(output, expected.get(path).getString("sha256"));
            }
            // These two indexes are hashed from disk because their installed contents are not
            // archive entries as-is; the writer for official-presets.idx was closed when its try
            // block ended, so all of its bytes are on disk by this point.
            try (InputStream partial = new FileInputStream(officialInstallIndex)) {
                installedFiles.put("official-presets.idx",
                    sha256Hex(partial, cancel, 512L * 1024L * 1024L));
            }
            try (InputStream partial = new FileInputStream(officialIndex)) {
                installedFiles.put("presets.idx",
                    sha256Hex(partial, cancel, 512L * 1024L * 1024L));
            }

            JSONObject installedManifest = new JSONObject();
            installedManifest.put("schema_version", 1);
            installedManifest.put("collection_id", descriptor.collectionId);
            installedManifest.put("archive_sha256", descriptor.archiveSha256);
            installedManifest.put("preset_count", descriptor.presetCount);
            installedManifest.put("texture_count", descriptor.textureCount);
            installedManifest.put("files", installedFiles);
            // installed.json is written last and synced to storage, so a record only exists once
            // every file it lists has been written.
            try (FileOutputStream marker = new FileOutputStream(new File(installed, "installed.json"))) {
                marker.write(installedManifest.toString().getBytes(StandardCharsets.UTF_8));
                marker.getFD().sync();
            }
            // A cancel that arrives after the record is written still fails the call, and the
            // catch then deletes the whole install.
            throwIfCanceled(cancel);
            return extractRoot;
        } catch (Exception err) {
            // extractRoot is null when a check failed before extraction, and then there is nothing
            // to delete.
            if (extractRoot != null) CollectionStorage.deleteRecursively((File) extractRoot.data);
            // IOExceptions keep their specific message; JSON and runtime errors are wrapped under
            // one generic message.
            if (err instanceof IOException) throw (IOException) err;
            throw new IOException("Invalid official collection", err);
        }
    }

    public static byte[] readBytesLimited(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[32 * 1024];
        for (int count; (count = in.read(buffer)) != -1;) {
            // The sum is taken as a long so it cannot overflow int; the check runs before each
            // write, so at most maxBytes are ever buffered. An empty stream returns an empty
            // array.
            if (out.size() + (long) count > maxBytes) {
                throw new IOException("Collection metadata is too large");
            }
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** Maps the platform exit reason to a short, user-facing cause. */
    public static String describeExitReason(int reason, int status, int sdkInt) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return "stopped responding (ANR)";
            case ApplicationExitInfo.REASON_CRASH:
                return "crashed (Java)";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "crashed (native code)";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "killed for low memory";
            case ApplicationExitInfo.REASON_SIGNALED:
                // Only the listed signal numbers get a name; any other status shows just the
                // number, so status 11 reads "killed by signal 11 (SIGSEGV)" while status 15 reads
                // "killed by signal 15".
                String signal = "";
                switch (status) {
                    case 4: signal = " (SIGILL)"; break;
                    case 6: signal = " (SIGABRT)"; break;
                    case 7: signal = " (SIGBUS)"; break;
                    case 8: signal = " (SIGFPE)"; break;
                    case 9: signal = " (SIGKILL)"; break;
                    case 11: signal = " (SIGSEGV)"; break;
                }
                return "killed by signal " + status + signal;
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "closed itself (status " + status + ")";
            case ApplicationExitInfo.REASON_OTHER:
                return "stopped by the system";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "stopped: permission changed";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                // From SDK 34 this reason gets the narrower wording; older versions use the
                // broader list of causes.
                return sdkInt >= 34
                    ? "stopped by the user (force stop or removed from Recents)"
                    : "stopped by request (force stop, Recents, app update or component change)";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "stopped: its Android user was stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "stopped: a dependency died";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "failed to start";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "killed for excessive resource use";
            case ApplicationExitInfo.REASON_FREEZER:
                return "killed by the app freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                return "stopped: app disabled or a component changed";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                return "stopped: app updated";
            default:
                return "unknown reason";
        }
    }

    public static void validateCollectionPath(String path) throws IOException {
        // Rejects absolute paths, backslashes and colons before the components are checked.
        if (path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.contains(":")) {
            throw new IOException("Unsafe collection path");
        }
        // The -1 limit keeps trailing empty strings, so "a/", "a//b" and "a/./b" all fail along
        // with any ".." component.
        for (String component : path.split("/", -1)) {
            if (component.isEmpty() || component.equals(".") || component.equals("..")) {
                throw new IOException("Unsafe collection path");
            }
        }
        for (int i = 0; i < path.length(); i++) {
            // Control characters and DEL are rejected anywhere in the path.
            if (path.charAt(i) < 0x20 || path.charAt(i) == 0x7F) {
                throw new IOException("Unsafe collection path");
            }
        }
        // The 1024 limit counts UTF-8 bytes, not chars, so non-ASCII names reach it sooner.
        if (path.getBytes(StandardCharsets.UTF_8).length > 1024) {
            throw new IOException("Collection path is too long");
        }
    }

    public static String sha256Hex(InputStream src, CancelCheck cancel,
        long maxBytes) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32 * 1024];
            long copied = 0L;
            for (int count; (count = src.read(buffer)) != -1;) {
                // Cancellation is checked once per 32 KiB chunk; the running byte count fails as
                // soon as it passes maxBytes, so a stream longer than expected is never fully
                // read.
                throwIfCanceled(cancel);
                copied += count;
                if (copied > maxBytes) throw new IOException("Collection file exceeds expected size");
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // Masking with 0xff turns the signed byte into 0 to 255, giving two lowercase hex
                // digits per byte and 64 in all, which matches validateSha256.
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException err) {
            throw new IOException(err);
        }
    }

    /** Reads a "name.milk<TAB>weight" index from the archive; a negative count skips the count check. */
    public static java.util.HashMap<String, Integer> readPresetIndex(
        ZipFile archive, String path, int expectedCount) throws IOException {
        java.util.HashMap<String, Integer> result = new java.util.HashMap<>();
        ZipEntry entry = archive.getEntry(path);
        // A header size of -1 passes this check; readBytesLimited still caps the read at 8 MiB.
        if (entry == null || entry.getSize() > 8 * 1024 * 1024L) {
            throw new IOException("Missing collection index");
        }
        byte[] bytes;
        try (InputStream input = archive.getInputStream(entry)) {
            bytes = readBytesLimited(input, 8 * 1024 * 1024);
        }
        try (BufferedReader source = new BufferedReader(new InputStreamReader(
            new ByteArrayInputStream(bytes), StandardCharsets.UTF_8))) {
            for (String line; (line = source.readLine()) != null;) {
                String[] columns = line.split("\t", -1);
                // Rows are limited to 2048 characters and 50000 names; the size check runs before
                // each insert, so a 50001st row fails.
                if (columns.length != 2 || line.length() > 2048
                    || result.size() >= 50000) {
                    throw new IOException("Invalid collection index row");
                }
                validateCollectionPath(columns[0]);
                // Names must be flat .milk file names, and weights must be 1 to 6 decimal digits,
                // so parseInt below cannot overflow and the largest weight is 999999.
                if (!columns[0].endsWith(".milk") || columns[0].contains("/")
                    || !columns[1].matches("[0-9]{1,6}")) {
                    throw new IOException("Invalid collection index row");
                }
                if (result.put(columns[0], Integer.parseInt(columns[1])) != null) {
                    throw new IOException("Duplicate collection index name");
                }
            }
        }
        // A negative expectedCount, as the mood indexes pass, skips the count check; 0 requires an
        // empty index.
        if (expectedCount >= 0 && result.size() != expectedCount) {
            throw new IOException("Collection index count differs");
        }
        return result;
    }
}
