package app.media;

import java.io.File;
import java.io.IOException;

import nl.neerdael.projectm.core.ProjectMJNI;

/**
 * Runs on the manager's executor: downloads and verifies the archive, installs it, has the renderer
 * read it and commits it on the render thread, then marks it current.
 */
public final class DownloadTask implements Runnable {
    public final CollectionManager manager;
    public final CollectionDescriptor descriptor;
    public final PresetPackQuery host;
    public final String installedName;

    public DownloadTask(CollectionManager manager, CollectionDescriptor descriptor, PresetPackQuery host,
                        String installedName) {
        this.manager = manager;
        this.descriptor = descriptor;
        this.host = host;
        this.installedName = installedName;
    }

    @Override
    public void run() {
        File archive = new File(manager.baseDir, "download.zip");
        CaptureSource cancel = new CaptureSource(manager.cancelled);
        CollectionState result;
        try {
            if (!manager.baseDir.isDirectory() && !manager.baseDir.mkdirs()) {
                throw new IOException("Cannot create collection storage");
            }
            ExtractProgressListener progress = new ExtractProgressListener(manager, descriptor, installedName);
            CollectionManager.download(descriptor, archive, new CaptureSource(manager), cancel, progress);
            BitGrid installed;
            try {
                installed = CollectionInstaller.installOfficialCollection(
                    manager.baseDir, archive, descriptor, cancel, progress);
            } finally {
                archive.delete();
            }
            // Under the manager lock, as cancel() is: a cancel lands before this or is ignored
            // because the commit has begun.
            synchronized (manager) {
                CollectionInstaller.throwIfCanceled(cancel);
                manager.updateState("committing", 0, 0, installedName);
            }
            File dir = (File) installed.data;
            if (!host.awaitPresetPackReady(ProjectMJNI.requestOfficialPresetPack(dir.getAbsolutePath()))) {
                throw new IOException("The renderer could not load the collection");
            }
            CollectionStorage.markCurrent(manager.baseDir, installed);
            result = new CollectionState("installed", 0, 0, descriptor.collectionId, null);
        } catch (Exception err) {
            result = manager.cancelled.get()
                ? new CollectionState("canceled", 0, 0, installedName, null)
                : new CollectionState("error", 0, 0, installedName, err.getMessage());
        }
        // Older installs, and a new one that failed to commit, go once the renderer no longer reads them.
        CollectionStorage.prune(manager.baseDir, new OfficialPackChecker(host, 0));
        manager.setState(result);
    }
}
