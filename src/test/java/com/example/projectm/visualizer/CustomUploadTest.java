/*
 * Exercises the custom preset pack upload. The More page opens a dialog whose QR code holds the
 * URL of a LocalServer owned by the activity, and the tests send ZIP files to it over HTTP from a
 * thread of their own while the main looper idles. A good pack must fill the custom category and
 * become the selected collection. A bad one must get a 400 failure page and a failure line in the
 * dialog, and leave no gen- folders behind. Dismissing the dialog must close the server.
 */
package com.example.projectm.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.media.LocalServer;
import nl.neerdael.projectm.R;
import nl.neerdael.projectm.core.ProjectMJNI;

@RunWith(RobolectricTestRunner.class)
public class CustomUploadTest {
    /**
     * Shared by form and by the Content-Type headers of post and postShort, so the server splits
     * the body where form put its delimiters.
     */
    static final String BOUNDARY = "b0undary";
    ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppDriver.reset();
    }

    /** Opens the dialog from the More page; gives the upload URL the QR code shows, aimed at 127.0.0.1. */
    String openDialog() throws Exception {
        controller = AppDriver.start();
        MainActivity a = controller.get();
        AppDriver.tap(a, 1, "More");
        AppDriver.tap(a, 5, "Custom preset pack");
        // The QR bitmap's pixels are decoded with ZXing, so the test checks the URL actually
        // encoded against uploadUrl.
        Bitmap qr = ((BitmapDrawable) ((ImageView) a.uploadDialog.findViewById(R.id.custom_upload_qr)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        assertEquals(a.uploadServer.uploadUrl, url);
        return url.replaceFirst("//[^/:]+:", "//127.0.0.1:");
    }


    String dialogText() {
        return AppDriver.screen(controller.get().uploadDialog.getWindow().getDecorView());
    }

    /**
     * Arguments alternate entry name and text; an odd count would fail on the index i + 1.
     */
    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * One file part named "pack", with CRLF before the closing boundary; ISO-8859-1 maps each
     * header character to one byte.
     */
    static byte[] form(byte[] file) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pack\"; filename=\"pack.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        body.writeBytes(file);
        body.writeBytes(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return body.toByteArray();
    }

    /** Posts the file as the upload form does, on a thread of its own while the main looper runs; gives status and page. */
    static String post(String url, byte[] file) throws Exception {
        // A one-element array lets the client thread's lambda hand its reply back.
        String[] reply = new String[1];
        Thread client = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                c.getOutputStream().write(form(file));
                int code = c.getResponseCode();
                // HttpURLConnection throws from getInputStream on 4xx and 5xx codes, so failure
                // pages are read from the error stream.
                try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
                    reply[0] = code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                reply[0] = e.toString();
            }
        });
        client.start();
        // waitFor keeps the main looper running while the client thread waits, so any work the
        // server posts there can finish; the extra idle lets the dialog's status update land.
        AppDriver.waitFor(() -> !client.isAlive());
        AppDriver.idle(100);
        return reply[0];
    }

    @Test
    public void uploadedZipFillsAndSelectsCustom() throws Exception {
        String url = openDialog();
        MainActivity a = controller.get();
        LocalServer server = a.uploadServer;
        // Of the four entries, the two .milk files count as presets wherever they sit, sky.png as
        // one texture, and notes.txt is ignored, giving "2 presets and 1 textures".
        String reply = post(url, zip("Pack/One.milk", "[preset00]\n", "Two.milk", "[preset00]\n", "Pack/tex/sky.png", "png", "notes.txt", "x"));
        assertTrue(reply, reply.startsWith("200 ") && reply.contains("Imported 2 presets and 1 textures"));
        assertEquals(2, ProjectMJNI.getCategoryPresetCount("custom"));
        assertEquals("custom", a.prefs.getString("mood_collection", ""));
        assertEquals("custom", a.musicCategory);
        // Non-letters are stripped so only the collection name in the row's value is compared.
        assertEquals("Custom", a.collectionRow.valueView.getText().toString().replaceAll("[^A-Za-z]", ""));
        assertTrue(dialogText(), dialogText().contains("Imported 2 presets. Custom is selected."));
        a.uploadDialog.dismiss();
        AppDriver.idle(100);
        // Dismissing the dialog must both drop the activity's server and close its socket.
        assertNull(a.uploadServer);
        assertTrue(server.serverSocket.isClosed());
    }

    @Test
    public void badUploadsAreRefusedWithAFailurePage() throws Exception {
        String url = openDialog();
        MainActivity a = controller.get();
        File root = a.uploadServer.root;
        String[][] cases = {
            {"no presets", "The ZIP holds no .milk presets."},
            {"unsafe path", "Unsafe collection path"},
            {"not a zip", "The file is not a readable ZIP."},
            {"short body", "Upload ended before the whole ZIP arrived"},
        };
        // The fourth ZIP is valid; it fails only because postShort sends it with a Content-Length
        // 100 bytes above the body.
        byte[][] files = {zip("sky.png", "png", "notes.txt", "x"), zip("../One.milk", "[preset00]\n"),
            "PK not a zip".getBytes(StandardCharsets.ISO_8859_1), zip("One.milk", "[preset00]\n")};
        for (int i = 0; i < cases.length; i++) {
            // The status line is the second child of the QR image's parent; it is cleared each
            // round so the check sees only this round's message.
            TextView status = (TextView) ((ViewGroup) a.uploadDialog.findViewById(R.id.custom_upload_qr).getParent()).getChildAt(1);
            status.setText("");
            String reply = i < 3 ? post(url, files[i]) : postShort(url, form(files[i]));
            assertTrue(cases[i][0] + ": " + reply, reply.startsWith("400 ") && reply.contains("Upload unsuccessful: " + cases[i][1]));
            assertTrue(cases[i][0], status.getText().toString().contains("Upload unsuccessful."));
            // list gives null when root does not exist, which counts as no leftover folders.
            String[] left = root.list((dir, name) -> name.startsWith("gen-"));
            assertEquals(cases[i][0], 0, left == null ? 0 : left.length);
        }
        assertEquals(0, ProjectMJNI.getCategoryPresetCount("custom"));
        // "bundled" as the default means the choice was either never stored or left unchanged.
        assertEquals("bundled", a.prefs.getString("mood_collection", "bundled"));
    }

    /** Announces more bytes than it sends, then ends its side of the connection. */
    static String postShort(String url, byte[] body) throws Exception {
        URL u = new URL(url);
        String[] reply = new String[1];
        Thread client = new Thread(() -> {
            try (Socket s = new Socket(u.getHost(), u.getPort())) {
                OutputStream out = s.getOutputStream();
                // The request is written by hand so its Content-Length can exceed the body;
                // shutdownOutput then ends the stream and leaves the server 100 bytes short.
                out.write(("POST / HTTP/1.1\r\nHost: x\r\nContent-Type: multipart/form-data; boundary=" + BOUNDARY
                        + "\r\nContent-Length: " + (body.length + 100) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                s.shutdownOutput();
                // Dropping the status-line prefix makes the reply start with the code, as post's
                // replies do, while headers and page stay in the text.
                reply[0] = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceFirst("^HTTP/1.1 ", "");
            } catch (Exception e) {
                reply[0] = e.toString();
            }
        });
        client.start();
        AppDriver.waitFor(() -> !client.isAlive());
        AppDriver.idle(100);
        return reply[0];
    }
}
