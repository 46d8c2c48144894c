package collectionhost;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the official collection's download host, which can't be had here: an HTTPS file
 * server on localhost that serves one collection archive at PATH. The default archive is built by
 * archive() (six placeholder presets with the indexes, moods, preset-attributes and manifest the
 * installer checks); it is deterministic, and src/main/assets/official-pack.json describes it.
 * The key is target/collectionhost/host.p12 from make-keys.sh; clients trust it through
 * -Djavax.net.ssl.trustStore=target/collectionhost/trust.p12.
 * Run from the project dir: java -cp <classes> collectionhost.CollectionHost [port [archive.zip]].
 */
public final class CollectionHost {
    public static final int PORT = 47443;
    public static final String PATH = "/collection-1.zip";
    public static final String PASSWORD = "collectionhost";
    static HttpsServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : archive());
        System.out.println("Serving https://localhost:" + port + PATH);
    }

    /** Serves body at PATH on 127.0.0.1:port until stop(). */
    public static synchronized void start(int port, byte[] body) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(
                System.getProperty("collectionhost.keyStore", "target/collectionhost/host.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(PATH);
            if (found) exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The placeholder collection as a ZIP of stored entries with a fixed time, so its bytes never change. */
    public static byte[] archive() throws Exception {
        String[] names = {"Ember Ring", "Glass Current", "Harbor Lights", "Mossy Orbit", "Signal Rain", "Velvet Fold"};
        String[] options = {"slow,warm", "fast,cool", "slow,cool", "slow,warm", "fast,cool", "fast,warm"};
        String[] moods = {"chill", "normal", "intense"};
        Map<String, String> files = new LinkedHashMap<>();
        StringBuilder index = new StringBuilder();
        StringBuilder[] moodIndex = {new StringBuilder(), new StringBuilder(), new StringBuilder()};
        StringBuilder attributes = new StringBuilder("#projectm-tv-preset-attributes\t1\n"
            + "#group\tmotion\tMotion\n#option\tmotion\tslow\tSlow\n#option\tmotion\tfast\tFast\n"
            + "#group\tcolour\tColour\n#option\tcolour\twarm\tWarm\n#option\tcolour\tcool\tCool\n"
            + "#columns\tname\toptions\tbrightness\tcontrast\tspeed\thue\tsaturation\tcomplexity\twaves\tshapes\n");
        for (int i = 0; i < names.length; i++) {
            String file = names[i] + ".milk";
            files.put("presets/" + file, "[preset00]\nfRating=3.000000\nfDecay=0.9" + (i + 3) + "0000\nzoom=1.0"
                + i + "0000\nrot=0.00" + i + "000\nwave_r=0." + (i + 2) + "00000\nwave_b=0." + (9 - i) + "00000\n");
            String row = file + "\t" + (10 * (i + 1)) + "\n";
            index.append(row);
            moodIndex[i % 3].append(row);
            attributes.append(file).append('\t').append(options[i]);
            for (int column = 0; column < 8; column++) attributes.append("\t0.").append((i + column) % 10);
            attributes.append('\n');
        }
        files.put("presets.idx", index.toString());
        for (int i = 0; i < moods.length; i++) {
            files.put("preset-genres/genres/" + moods[i] + ".idx", moodIndex[i].toString());
        }
        files.put("preset-attributes/attributes.tsv", attributes.toString());
        // The id is the digest of the preset index, so a changed preset list makes a new collection.
        StringBuilder manifest = new StringBuilder("{\"schema_version\":1,\"collection_id\":\""
            + sha256(index.toString().getBytes(StandardCharsets.UTF_8)) + "\",\"files\":[");
        for (Map.Entry<String, String> file : files.entrySet()) {
            byte[] data = file.getValue().getBytes(StandardCharsets.UTF_8);
            manifest.append(manifest.charAt(manifest.length() - 1) == '[' ? "" : ",")
                .append("{\"path\":\"").append(file.getKey()).append("\",\"sha256\":\"").append(sha256(data))
                .append("\",\"bytes\":").append(data.length).append('}');
        }
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("manifest.json", manifest.append("]}\n").toString());
        entries.putAll(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : entries.entrySet()) {
                byte[] data = file.getValue().getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry(file.getKey());
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCompressedSize(data.length);
                entry.setCrc(crc.getValue());
                entry.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0));
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
