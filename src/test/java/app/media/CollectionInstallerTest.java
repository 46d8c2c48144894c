/*
 * Checks that installing or downloading the official collection stops with a specific IOException
 * message when an archive disagrees with its descriptor, and that a refusal leaves nothing behind.
 * Descriptors come from the bundled JSON asset with chosen fields overridden, and archives come
 * from CollectionHost.archive(), sometimes with one extra entry added. The install test then
 * checks that the base folder is still empty. The download test serves the real archive from a
 * local CollectionHost, checks that the target file does not exist, and stops the host in a
 * finally block.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import collectionhost.CollectionHost;

public class CollectionInstallerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The asset's descriptor (it describes CollectionHost.archive()) with some fields replaced. */
    static CollectionDescriptor descriptor(Object... changes) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/official-pack.json")), "UTF-8"));
        // The changes are read as alternating key and value pairs, so ("archive_sha256", s,
        // "compressed_bytes", n) replaces two fields; an odd count throws on the last key.
        for (int i = 0; i < changes.length; i += 2) json.put((String) changes[i], changes[i + 1]);
        return new CollectionDescriptor(json);
    }

    static String sha(byte[] data) throws IOException {
        // Hashes through the installer's own helper, so the expected string has the same form as
        // the one it computes; sha(new byte[1]) gives a checksum that the cases use as a mismatch.
        return CollectionInstaller.sha256Hex(new ByteArrayInputStream(data), new PackProbe(0), data.length);
    }

    /** The host's archive with one more entry put first. */
    static byte[] withEntry(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes);
             ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(CollectionHost.archive()))) {
            // The added one-byte entry is written before every genuine entry, so the installer
            // meets it first.
            out.putNextEntry(new ZipEntry(name));
            out.write('x');
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                out.putNextEntry(new ZipEntry(e.getName()));
                // Only each original entry's name and contents are copied over.
                out.write(in.readAllBytes());
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void installRefusesArchivesThatDoNotMatch() throws Exception {
        byte[] good = CollectionHost.archive();
        byte[] unsafe = withEntry("../evil.milk");
        // Each case holds archive bytes, a descriptor and the expected message. The unsafe case
        // sets checksum and size to the modified archive's own values, and the preset_count case
        // keeps them correct, so a later check has to be the one that refuses.
        Object[][] cases = {
            {good, descriptor("archive_sha256", sha(new byte[1])), "Collection download checksum differs"},
            {good, descriptor("compressed_bytes", good.length + 1), "Collection download size differs"},
            {unsafe, descriptor("archive_sha256", sha(unsafe), "compressed_bytes", unsafe.length), "Unsafe collection path"},
            {good, descriptor("preset_count", 7), "Collection counts or sizes differ"},
        };
        File base = temp.newFolder("official");
        CollectionManager manager = new CollectionManager(base, new PackProbe(4));
        for (Object[] c : cases) {
            File archive = temp.newFile();
            Files.write(archive.toPath(), (byte[]) c[0]);
            CollectionDescriptor d = (CollectionDescriptor) c[1];
            try {
                CollectionInstaller.installOfficialCollection(base, archive, d, new CaptureSource(new AtomicBoolean()),
                        new ExtractProgressListener(manager, d, ""));
                // Reaching this line means a mismatched archive was accepted; the case's message
                // names which one.
                fail(c[2].toString());
            } catch (IOException e) {
                assertEquals(c[2], e.getMessage());
            }
            // After a refusal the base folder must hold no entries, not even part of an
            // extraction.
            assertEquals(c[2].toString(), 0, base.list().length);
        }
    }

    @Test
    public void downloadRefusesWrongChecksumOrSize() throws Exception {
        byte[] good = CollectionHost.archive();
        // The host serves the good archive on a fixed port; the finally block stops it even when a
        // case fails.
        CollectionHost.start(CollectionHost.PORT, good);
        try {
            // Each case holds a descriptor and its expected message; a size one byte short of the
            // served archive must be refused.
            Object[][] cases = {
                {descriptor("archive_sha256", sha(new byte[1])), "Collection download checksum differs"},
                {descriptor("compressed_bytes", good.length - 1), "Collection download size differs"},
            };
            File target = new File(temp.getRoot(), "download.zip");
            for (Object[] c : cases) {
                CollectionDescriptor d = (CollectionDescriptor) c[0];
                // Each case gets a new manager, so it starts from its own state.
                CollectionManager manager = new CollectionManager(temp.getRoot(), new PackProbe(4));
                try {
                    CollectionManager.download(d, target, new CaptureSource(manager), new CaptureSource(manager.cancelled),
                            new ExtractProgressListener(manager, d, ""));
                    fail(c[1].toString());
                } catch (IOException e) {
                    assertEquals(c[1], e.getMessage());
                }
                // A refused download must not leave a target file.
                assertFalse(c[1].toString(), target.exists());
            }
        } finally {
            CollectionHost.stop();
        }
    }
}
