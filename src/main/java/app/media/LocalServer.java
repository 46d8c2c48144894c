package app.media;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The upload server of the custom preset pack dialog. It listens on every interface, so the
 * address in uploadUrl (the QR code) and loopback both reach it; TaskRunnable 3 accepts clients
 * and ClientTask serves each on the executor.
 */
public final class LocalServer {
    public final File root;
    public final PresetPackImporter importer;
    public final SliderChangeListener status;
    public final ServerSocket serverSocket;
    public final String uploadUrl;
    /** Open client sockets, so stop can close them; guarded by lock. */
    public final Set clients = new HashSet();
    public final Object lock = new Object();
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    /** Ends the accept loop. */
    public volatile boolean stopped;
    /** Cancels running uploads (FlagSource). */
    public volatile boolean closed;

    public LocalServer(File root, String address, PresetPackImporter importer, SliderChangeListener status) throws IOException {
        this.root = root;
        this.importer = importer;
        this.status = status;
        // Port 0 takes any free port; the wildcard bind keeps 127.0.0.1 reachable as well.
        this.serverSocket = new ServerSocket(0);
        this.uploadUrl = "http://" + address + ":" + serverSocket.getLocalPort() + "/";
        Thread accept = new Thread(new TaskRunnable(this, 3), "UploadServer");
        accept.setDaemon(true);
        accept.start();
    }

    /** The limit is an upload's deadline in wall-clock milliseconds. */
    public static void checkLimit(long limit) throws IOException {
        if (System.currentTimeMillis() > limit) throw new SocketTimeoutException("The upload took too long");
    }

    /** This machine's IPv4 address on the best ranked interface that is up, or loopback when there is none. */
    public static String localAddress() {
        NetworkInterfaceRank best = null;
        try {
            java.util.Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface ni : all == null ? Collections.<NetworkInterface>emptyList() : Collections.list(all)) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress() || a.isLinkLocalAddress()) continue;
                    NetworkInterfaceRank r = new NetworkInterfaceRank(ni.getName(), (Inet4Address) a, ni.isVirtual());
                    if (best == null || r.rank() < best.rank()) best = r;
                }
            }
        } catch (SocketException ignored) {
        }
        return best == null ? "127.0.0.1" : best.address.getHostAddress();
    }

    public void stop() {
        synchronized (lock) {
            stopped = true;
            closed = true;
            try { serverSocket.close(); } catch (IOException ignored) { }
            // Closing a client's socket ends a read that is blocked on it.
            for (Object s : clients) {
                try { ((Socket) s).close(); } catch (IOException ignored) { }
            }
            clients.clear();
        }
        executor.shutdownNow();
    }
}
