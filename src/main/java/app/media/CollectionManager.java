/*
 * Downloads and restores an official preset collection, running work on one background thread and
 * publishing progress as CollectionState snapshots. A process-wide instance is created lazily and
 * starts a restore at once. download fetches the archive over HTTPS, follows redirects itself, and
 * keeps the file only when its length and SHA-256 match the descriptor. cancel sets a shared flag
 * and disconnects the live connection, which download registers on the manager for each request.
 * State changes reach the listener through the attached Handler.
 */
package app.media;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.neerdael.projectm.core.ProjectMJNI;

public final class CollectionManager
{
    /**
     * Set once by getInstance, which holds the class lock while creating it.
     */
    public static CollectionManager instance;
    /**
     * The single thread runs queued tasks one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new PresetThreadFactory(1));
    public final File baseDir;
    public final PackProbe deps;
    /**
     * Set by cancel and checked by download after each connection is registered.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set when restore starts and cleared by setState.
     */
    public boolean busy;

    /**
     * Volatile, so other threads see the latest snapshot; it starts idle with no progress.
     */
    public volatile CollectionState state = new CollectionState(
            "idle", 0, 0, "", null);
    public volatile Handler handler;
    public volatile CaptureSource listener;
    /**
     * The request currently in flight, kept so cancel can disconnect it from another thread.
     */
    public volatile HttpURLConnection connection;
    public volatile File directory;
    public volatile CollectionDescriptor collection;
    /**
     * Captured with each posted state; it is read inside the synchronized postState.
     */
    public long listenerGeneration;

    public CollectionManager(File baseDir, PackProbe deps)
    {
        this.baseDir = baseDir;
        this.deps = deps;
    }
    /**
     * An explicit state ends any pending task, so busy is cleared before publishing.
     */
    public synchronized void setState(CollectionState state)
    {
        busy = false;
        this.state = state;
        postState(state);
    }
    public void updateState(String status, long downloaded,
                            long total, String error)
    {
        // Unlike setState, this leaves busy as it is.
        state = new CollectionState(status, downloaded, total, error, null);
        postState(state);
    }
    /**
     * Handler, listener and listenerGeneration are read once so a single post uses one consistent set.
     * Nothing is posted until both a handler and a listener are attached.
     */
    public synchronized void postState(CollectionState state)
    {
        Handler target = handler;
        CaptureSource current = listener;
        long currentGeneration = listenerGeneration;
        if (target != null && current != null)
            target.post(new OfferRefresh(this, currentGeneration, current, state));
    }
    public synchronized void cancel()
    {
        // A commit that has already started is not interrupted.
        if (state.status.equals("committing"))
            return;
        cancelled.set(true);
        // Disconnecting the live request lets a download blocked on the network end before its
        // 20-second timeouts.
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    // Verifies or restores the committed pack on the background executor.
    public void restore(final AssetOpener assets,
                        final SharedInstance restoreGate)
    {
        synchronized (this)
        {
            // busy and the restoring state are set together under the lock, so a concurrent
            // setState cannot land between them.
            busy = true;
            updateState("restoring", 0, 0, "");
        }
        // The native side is told a restore is pending before the task is queued.
        ProjectMJNI.setOfficialPresetRestorePending(true);
        executor.execute(new RestoreTask(this, assets, restoreGate, 1));
    }

    /**
     * Streams the archive into target and keeps it only if length and SHA-256 match the
     * descriptor. Redirects are followed by hand. Requires source.target to be a
     * CollectionManager.
     */
    public static void download(CollectionDescriptor descriptor, File target,
                                CaptureSource source,
                                CaptureSource cancel,
                                ExtractProgressListener progress)
            throws IOException
    {
        // Becomes true only after a 200 response has been fully verified and synced; the outer
        // finally reads it.
        boolean completed = false;
        try
        {
            HttpURLConnection connection;
            long received = 0, lastReported = 0;
            URL archive = new URL(descriptor.archiveUrl);
            // Each pass sends one request and redirects counts the hops. At most five redirects
            // are followed, and a sixth fails.
            for (int redirects = 0;; ++redirects)
            {
                if (redirects > 5)
                    throw new IOException("Too many collection redirects");
                // Cancellation is checked before every request, including after each redirect.
                CollectionInstaller.throwIfCanceled(cancel);
                // Every hop, not only the first URL, must stay HTTPS without user info.
                if (!"https".equals(archive.getProtocol()) ||
                    archive.getUserInfo() != null)
                    throw new IOException("Collection redirect requires HTTPS");
                CollectionManager manager = (CollectionManager) source.target;
                connection = (HttpURLConnection) archive.openConnection();
                // The connection is published before the flag is checked, so a cancel either way
                // round is seen. An earlier cancel is caught by the check below, and a later one
                // disconnects this connection.
                manager.connection = connection;
                if (manager.cancelled.get())
                {
                    connection.disconnect();
                    throw new IOException(
                            "Collection operation canceled");
                }
                boolean complete = false;
                try
                {
                    // Automatic redirects are off so each Location passes the HTTPS check on the
                    // next pass.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(20_000);
                    connection.setReadTimeout(20_000);
                    // Identity encoding keeps the received byte count comparable with
                    // compressedBytes.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    int status = connection.getResponseCode();
                    if (status == 301 || status == 302 || status == 303 ||
                        status == 307 || status == 308)
                    {
                        String location =
                                connection.getHeaderField("Location");
                        if (location == null)
                            throw new IOException("Missing collection redirect");
                        // A relative Location is resolved against the current URL.
                        archive = new URL(archive, location);
                    }
                    else if (status == 200)
                    {
                        // A missing Content-Length is allowed, because the streamed count is
                        // checked after the read loop anyway.
                        String reported = connection.getHeaderField("Content-Length");
                        if (reported != null)
                            try
                            {
                                if (Long.parseLong(reported) != descriptor.compressedBytes)
                                    throw new IOException(
                                            "Collection download size differs");
                            }
                            catch (NumberFormatException ex)
                            {
                                throw new IOException("Invalid collection size", ex);
                            }
                        MessageDigest digest;
                        try
                        {
                            digest = MessageDigest.getInstance("SHA-256");
                        }
                        catch (Exception ex) { throw new IOException(ex); }
                        try (InputStream connectionInput =
                                connection.getInputStream();
                             FileOutputStream targetOutput =
                                new FileOutputStream(target))
                        {
                            byte[] buffer = new byte[32768];
                            int read;
                            while ((read = connectionInput.read(buffer)) != -1)
                            {
                                CollectionInstaller.throwIfCanceled(cancel);
                                received += read;
                                // The cap is checked per chunk, so an oversized body fails as soon
                                // as it passes compressedBytes, not after it has been fully
                                // written.
                                if (received > descriptor.compressedBytes)
                                    throw new IOException(
                                            "Collection exceeds expected download size");
                                digest.update(buffer, 0, read);
                                targetOutput.write(buffer, 0, read);
                                // Progress is published whenever 256 KiB or more has arrived since
                                // the last report, and at the final byte. With 600,000 expected
                                // bytes and full 32 KiB reads, reports come at 262,144, 524,288
                                // and 600,000.
                                if (received - lastReported >= 256 * 1024 ||
                                    received == descriptor.compressedBytes)
                                {
                                    progress.manager.updateState("downloading", received,
                                                                 progress.descriptor.compressedBytes,
                                                                 progress.installedName);
                                    lastReported = received;
                                }
                            }
                            // A stream that ends short fails here even when the server sent no
                            // Content-Length.
                            if (received != descriptor.compressedBytes)
                                throw new IOException("Collection download ended early");
                            StringBuilder hex = new StringBuilder();
                            for (byte part : digest.digest())
                                hex.append(String.format(Locale.ROOT, "%02x", part & 255));
                            if (!hex.toString().equals(descriptor.archiveSha256))
                                throw new IOException("Collection download checksum differs");
                            // Data is flushed to storage before the file counts as complete.
                            targetOutput.getFD().sync();
                            complete = true;
                        }
                        break;
                    }
                    else
                        throw new IOException("Collection server returned HTTP " + status);
                }
                finally
                {
                    // Also runs for redirects and errors, leaving completed false unless this
                    // response finished. Each connection is closed before the next hop.
                    completed = complete;
                    connection.disconnect();
                }
            }
        }
        finally
        {
            // Never leave a partial archive on disk.
            if (!completed) target.delete();
        }
    }

    public static synchronized CollectionManager getInstance(ContextWrapper context)
    {
        if (instance == null)
        {
            // The application context is used, so the long-lived instance does not keep the passed
            // context.
            Context app = context.getApplicationContext();
            instance = new CollectionManager(
                    new File(app.getNoBackupFilesDir(),
                            "official-presets"),
                    new PackProbe(4));
            // Creating the instance also queues the first restore.
            instance.restore(new AssetOpener(app),
                             new SharedInstance());
        }
        return instance;
    }
    public static void deleteStaleFiles(File directory) throws IOException
    {
        // Runs under the shared storage lock, so deletion does not overlap other code holding it.
        synchronized (CollectionStorage.LOCK)
        {
            for (String name : new String[] {
                    "download.zip", "current.tmp"})
            {
                File path = new File(directory, name);
                // A missing file is ignored, but an existing file that cannot be deleted aborts
                // with IOException.
                if (path.exists() && !path.delete())
                    throw new IOException(
                            "Cannot remove incomplete collection files");
            }
        }
    }

}
