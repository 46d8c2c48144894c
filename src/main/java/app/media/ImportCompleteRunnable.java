package app.media;

import android.widget.TextView;

import com.example.projectm.visualizer.MainActivity;

/**
 * Posted by PresetPackImporter once a generation is committed: ends the import, tells the upload
 * dialog and applies the preferences, which now select Custom. Pruning already ran in the importer.
 */
public final class ImportCompleteRunnable implements Runnable {
    public final PresetPackImporter importer;
    public final TextView view;
    public final BitGrid generation;
    public final int kind;

    public ImportCompleteRunnable(PresetPackImporter importer, TextView view, BitGrid generation, int kind) {
        this.importer = importer;
        this.view = view;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = importer.activity;
        activity.importing = false;
        // The width of a generation's grid is its preset count.
        view.setText("Imported " + activity.numberFormat.format(generation.width) + " presets. Custom is selected. You can upload another ZIP to replace them.");
        // The selector read the collection before the import; it takes Custom as the preferences do.
        activity.presetFilter.collection = "custom";
        activity.presetFilter.applySettings();
        activity.updateSettings();
    }
}
