/*
 * Commits a prepared custom preset pack into the collection under root, behind a backup.
 * packHandle must be set first, since it names the native pack to commit. A refused commit
 * restores the snapshot and throws. On success the method selects custom in preferences, prunes
 * old packs and posts ImportCompleteRunnable on handler.
 */
package app.media;

import android.widget.TextView;

import com.example.projectm.visualizer.MainActivity;

import java.io.File;
import java.io.IOException;

import nl.neerdael.projectm.core.ProjectMJNI;

public final class PresetPackImporter {
    public final MainActivity activity;
    public final File root;
    public long packHandle;
    public final TextView progressView;

    public PresetPackImporter(MainActivity mainActivity, File root, TextView textView) {
        this.activity = mainActivity;
        this.root = root;
        this.progressView = textView;
    }

    public final void importPresetPack(BitGrid generation) throws IOException {
        File snapshot = CollectionStorage.backUp(this.root);
        this.activity.importing = true;
        boolean committed = false;
        try {
            CollectionStorage.markCurrent(this.root, generation);
            if (!ProjectMJNI.commitCustomPresetPack(this.packHandle)) {
                CollectionStorage.restore(this.root, snapshot);
                throw new IOException("Preset library changed during import; previous pack retained. Try again.");
            }
            // generation.data must be a File, and its name is recorded as the pack generation.
            this.activity.prefs.edit().putString("music_category", "custom").putString("mood_collection", "custom").putString("custom_pack_generation", ((File) generation.data).getName()).apply();
            CollectionStorage.prune(this.root, new PackProbe(2));
            // Set only after pruning, so an exception from markCurrent, the commit or prune leaves
            // committed false and the finally block clears importing; on success importing stays
            // true here.
            committed = true;
            this.activity.handler.post(new ImportCompleteRunnable(this, this.progressView, generation, 0));
        } finally {
            if (!committed) {
                this.activity.importing = false;
            }
        }
    }
}
