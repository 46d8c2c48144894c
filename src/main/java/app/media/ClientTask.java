/*
 * Answers one socket per task: run reads the request line and headers byte by byte, then sends the
 * form for GET or hands the still-open stream to upload for POST. upload streams the first
 * multipart part into a temporary file via copyPart, drains the rest of the body, then extracts
 * under the importer's lock into a fresh generation folder and waits on the native pack status
 * before importing. Every path ends in run's finally, which drops the socket from server.clients
 * under server.lock and closes it.
 */
package app.media;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import nl.neerdael.projectm.core.ProjectMJNI;

/**
 * Serves one connection of the upload server with one HTTP/1.1 request: GET / gives the upload
 * form, POST / takes the form's ZIP, extracts its presets and textures into a new generation under
 * the server's root and imports it. The browser is told whether it worked.
 */
public final class ClientTask implements Runnable {
    /**
     * Checked as each .milk entry is counted, so the 50,001st preset aborts the import.
     */
    public static final int MAX_PRESETS = 50000;
    /** Time allowed for the whole body, handed to LimitedInputStream as its limit. */
    public static final long UPLOAD_MS = 30L * 60 * 1000;

    /**
     * Supplies the shared lock, client set, root folder, importer and status listener used below.
     */
    public final LocalServer server;
    public final Socket socket;
    public final int kind;

    public ClientTask(LocalServer server, Socket socket, int kind) {
        this.server = server;
        this.socket = socket;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            // Only the method token is used; any path is accepted, and a method other than GET or
            // POST gets no reply at all.
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            String line;
            // Header names are lowercased so lookups ignore case; a repeated header keeps its last
            // value.
            while (!(line = readLine(in)).isEmpty()) {
                int colon = line.indexOf(':');
                // Lines with no colon, or with one at the start, are skipped.
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            if (request[0].equals("GET")) respond(200, "OK",
                    "<form method=\"post\" action=\"/\" enctype=\"multipart/form-data\"><p><input type=\"file\" name=\"pack\" accept=\".zip\" required></p>"
                    + "<p><button type=\"submit\">Upload</button></p></form><p>One ZIP with up to 50,000 .milk presets. Supported texture images "
                    + "(jpg, jpeg, png, tga, bmp, dib, dds) are imported too; other files are ignored. A successful upload replaces the previous pack and selects Custom.</p>");
            else if (request[0].equals("POST")) upload(in, headers);
        } catch (IOException | RuntimeException ignored) {
            // The browser went away or sent no usable request; nobody is left to answer.
        } finally {
            // Runs on every outcome, so the server never keeps a socket this task has finished
            // with.
            synchronized (server.lock) {
                server.clients.remove(socket);
            }
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** Takes the multipart body, imports the ZIP in it and answers with the outcome. */
    public final void upload(BufferedInputStream in, Map<String, String> headers) throws IOException {
        // Both stay null until created, which tells the cleanup below what exists.
        File temp = null;
        File gen = null;
        String message;
        boolean ok = false;
        try {
            String length = headers.get("content-length");
            if (length == null) throw new IOException("The upload has no Content-Length.");
            // A non-numeric value throws NumberFormatException, answered as a bad Content-Length.
            long len = Long.parseLong(length);
            String boundary = boundary(headers.get("content-type"));
            // Every later read goes through this wrapper, with the declared length and a deadline
            // UPLOAD_MS from now.
            LimitedInputStream body = new LimitedInputStream(in, len, System.currentTimeMillis() + UPLOAD_MS);
            // Lines before the first delimiter are a preamble; the part's headers follow it.
            while (!readLine(body).equals("--" + boundary)) { }
            String disposition = "";
            for (String line; !(line = readLine(body)).isEmpty();) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) disposition = line;
            }
            // Only the first part's headers are checked; an empty filename is what a form sends
            // with no file chosen.
            if (!disposition.contains("filename=") || disposition.contains("filename=\"\"")) throw new IOException("No ZIP file was chosen.");
            temp = File.createTempFile("upload", ".zip");
            try (OutputStream out = new FileOutputStream(temp)) {
                // The delimiter includes the CR LF before it, since that line break belongs to the
                // delimiter and not to the ZIP bytes.
                copyPart(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), out);
            }
            // The rest of the body is read, so closing the socket does not reset the connection
            // before the browser has the answer.
            byte[] buffer = new byte[64 * 1024];
            while (body.read(buffer, 0, buffer.length) != -1) { }
            FlagSource cancel = new FlagSource(server, 0);
            int presets = 0;
            int textures = 0;
            // One import at a time; a second upload waits and then replaces the first.
            synchronized (server.importer) {
                // Starts at the current time and counts up past folders that exist, e.g. gen-1000
                // taken gives gen-1001.
                long id = System.currentTimeMillis();
                while ((gen = new File(server.root, "gen-" + id)).exists()) id++;
                if (!gen.mkdirs()) throw new IOException("The preset folder could not be made.");
                // A file that is not a ZIP fails here with ZipException, answered with its own
                // message.
                try (ZipFile zip = new ZipFile(temp)) {
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                        CollectionInstaller.throwIfCanceled(cancel);
                        ZipEntry entry = e.nextElement();
                        String name = entry.getName();
                        // The preset test is case-sensitive, so "A.MILK" is skipped, while texture
                        // extensions are matched on the lowercased name.
                        boolean preset = name.endsWith(".milk");
                        // && binds tighter than ||: an entry is skipped when it is a directory, or
                        // when it is neither a preset nor a texture.
                        if (entry.isDirectory() || !preset
                                && !name.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg|png|tga|bmp|dib|dds)")) continue;
                        // Runs before the name becomes a path under gen.
                        CollectionInstaller.validateCollectionPath(name);
                        if (preset && ++presets > MAX_PRESETS) throw new IOException("The ZIP holds more than 50,000 presets.");
                        if (!preset) textures++;
                        File target = new File(gen, name);
                        // A failed mkdirs surfaces when the FileOutputStream below cannot open the
                        // target.
                        target.getParentFile().mkdirs();
                        try (InputStream src = zip.getInputStream(entry); OutputStream dst = new FileOutputStream(target)) {
                            // Reuses the drain buffer; the drained bytes are no longer needed.
                            for (int n; (n = src.read(buffer)) != -1;) dst.write(buffer, 0, n);
                        }
                    }
                }
                // A ZIP of textures alone is rejected.
                if (presets == 0) throw new IOException("The ZIP holds no .milk presets.");
                // Reports the preset count; a failed upload reports -1 instead.
                server.status.onValue(presets);
                PresetPackImporter importer = server.importer;
                importer.packHandle = ProjectMJNI.requestCustomPresetPack(gen.getPath());
                PackStatusSource probe = new PackProbe(2);
                int state;
                while ((state = probe.getPackStatus(importer.packHandle)) == 1) Thread.sleep(50);
                if (state != 2) throw new IOException("The presets could not be read.");
                importer.importPresetPack(new BitGrid(gen, presets, textures));
            }
            // Set only after importPresetPack returns, so any earlier throw keeps ok false.
            ok = true;
            // Locale.US with %,d groups digits, e.g. 1234 prints as "1,234".
            message = String.format(Locale.US, "Imported %,d presets and %,d textures. Custom is selected.", presets, textures);
        } catch (ZipException e) {
            message = "The file is not a readable ZIP.";
        } catch (NumberFormatException e) {
            message = "The upload has a bad Content-Length.";
        } catch (Exception e) {
            // IOExceptions carry user-facing text; anything else is shown as its toString.
            message = e instanceof IOException && e.getMessage() != null ? e.getMessage() : "The upload failed (" + e + ").";
        } finally {
            // The temporary ZIP goes on every path, including after a success.
            if (temp != null) temp.delete();
        }
        if (!ok) {
            server.status.onValue(-1);
            // A generation the renderer already uses stays; prune removes it once it is replaced.
            if (gen != null && !new PackProbe(2).accept(gen)) CollectionStorage.deleteRecursively(gen);
        }
        respond(ok ? 200 : 400, ok ? "OK" : "Bad Request", ok ? "<p>" + message + "</p>"
                : "<p>Upload unsuccessful: " + message + "</p><p><a href=\"/\">Try again</a></p>");
    }

    /** The boundary parameter of a multipart/form-data content type. */
    public static String boundary(String type) throws IOException {
        // The media type is matched case-insensitively but "boundary=" case-sensitively. Example:
        // multipart/form-data; boundary="abc"; x=1 gives "abc" after the cut at ';' and then abc
        // once the quotes are stripped.
        int at = type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") ? -1 : type.indexOf("boundary=");
        if (at < 0) throw new IOException("The upload is not a form with a file.");
        String b = type.substring(at + 9);
        if (b.indexOf(';') >= 0) b = b.substring(0, b.indexOf(';'));
        b = b.trim();
        if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
        if (b.isEmpty()) throw new IOException("The upload is not a form with a file.");
        return b;
    }

    /** Copies the part's content up to the delimiter that ends it. */
    public static void copyPart(InputStream body, byte[] delimiter, OutputStream out) throws IOException {
        // The extra delimiter.length leaves room for held-back bytes plus a full 64 KiB read.
        byte[] buf = new byte[64 * 1024 + delimiter.length];
        int have = 0;
        while (true) {
            int n = body.read(buf, have, buf.length - have);
            if (n == -1) throw new EOFException("The upload ended before the ZIP was complete.");
            have += n;
            // Searches everything buffered so far, so a delimiter split across reads is found once
            // its end arrives.
            int at = indexOf(buf, have, delimiter);
            if (at >= 0) {
                out.write(buf, 0, at);
                return;
            }
            // The last bytes may begin a delimiter, so they wait for the next read.
            int keep = Math.min(have, delimiter.length - 1);
            // With a 20-byte delimiter and 65,556 bytes buffered, 65,537 are written and the last
            // 19 move to the front; when fewer than 19 are buffered, nothing is written yet.
            out.write(buf, 0, have - keep);
            System.arraycopy(buf, have - keep, buf, 0, keep);
            have = keep;
        }
    }

    /**
     * Naive search over the first n bytes of b, returning the first match or -1; an empty d would
     * match at 0.
     */
    public static int indexOf(byte[] b, int n, byte[] d) {
        outer:
        for (int i = 0; i + d.length <= n; i++) {
            for (int j = 0; j < d.length; j++) if (b[i + j] != d[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** One header line without its CR LF; bytes are taken as ISO-8859-1. */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // A bare LF also ends a line; end of stream before any LF throws.
        for (int c; (c = in.read()) != '\n';) {
            if (c == -1) throw new EOFException("The request ended early.");
            line.append((char) c);
        }
        // Removes just one trailing CR.
        if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') line.setLength(line.length() - 1);
        return line.toString();
    }

    public final void respond(int code, String reason, String body) throws IOException {
        // Encoded first, so Content-Length counts UTF-8 bytes, not characters.
        byte[] page = ("<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>Custom preset pack</title></head><body><h1>Custom preset pack</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        // Connection: close matches run closing the socket after this one answer.
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + page.length
                + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(page);
        out.flush();
    }
}
