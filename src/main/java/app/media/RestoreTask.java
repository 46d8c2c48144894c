package app.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import nl.neerdael.projectm.core.ProjectMJNI;

/**
 * Runs on the manager's executor. Kind 1 (assets, restore gate) restores the installed collection
 * at start; kind 2 (installed name, host) removes it.
 */
public final class RestoreTask implements Runnable {
    public final CollectionManager manager;
    public final Object first;
    public final Object second;
    public final int kind;

    public RestoreTask(CollectionManager manager, Object first, Object second, int kind) {
        this.manager = manager;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) restore();
        else remove();
    }

    void restore() {
        String installedName = "";
        CollectionState result;
        try {
            try (InputStream in = (InputStream) ((AssetOpener) first).call()) {
                manager.collection = new CollectionDescriptor(new JSONObject(new String(
                    CollectionInstaller.readBytesLimited(in, 1024 * 1024), StandardCharsets.UTF_8)));
            }
            CollectionManager.deleteStaleFiles(manager.baseDir);
            File dir = CollectionInstaller.findInstalledCollectionDir(manager.baseDir);
            if (dir != null) {
                // This runs before the view exists, so the pack is committed here rather than on
                // the render thread.
                if (!ProjectMJNI.commitOfficialPresetPack(
                        ProjectMJNI.requestOfficialPresetPack(dir.getAbsolutePath()))) {
                    throw new IOException("Cannot load the installed collection");
                }
                installedName = CollectionInstaller.readInstalledCollectionId(dir);
            }
            // Installs left by an interrupted download or a removal are no longer read.
            CollectionStorage.prune(manager.baseDir, new PackProbe((SharedInstance) second));
            result = new CollectionState(dir != null ? "installed" : "idle", 0, 0, installedName, null);
        } catch (Exception err) {
            result = new CollectionState("error", 0, 0, installedName, err.getMessage());
        }
        ProjectMJNI.setOfficialPresetRestorePending(false);
        manager.setState(result);
    }

    /**
     * The mark goes first, so the next start restores nothing. An install the renderer still
     * reads is kept by prune until the restore at the next start.
     */
    void remove() {
        try {
            CollectionStorage.restore(manager.baseDir, null);
            CollectionStorage.prune(manager.baseDir, new OfficialPackChecker((PresetPackQuery) second, 1));
            manager.setState(new CollectionState("idle", 0, 0, "", null));
        } catch (IOException err) {
            manager.setState(new CollectionState("error", 0, 0, (String) first, err.getMessage()));
        }
    }
}
