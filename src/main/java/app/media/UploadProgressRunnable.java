/*
 * Posted to the activity's handler to show upload progress in the dialog text, and does nothing
 * when uploadServer is null. The text is the fixed upload instructions followed by either a
 * failure note for a negative count or an Importing line. That line's count is formatted by the
 * activity's numberFormat, and a count of 0 still shows Importing.
 */
package app.media;

import android.widget.TextView;

import com.example.projectm.visualizer.MainActivity;

public final class UploadProgressRunnable implements Runnable {
    public final MainActivity activity;
    public final TextView view;
    public final int presetCount;

    public UploadProgressRunnable(MainActivity activity, TextView textView, int presetCount) {
        this.activity = activity;
        this.view = textView;
        this.presetCount = presetCount;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.uploadServer != null) {
            StringBuilder text = new StringBuilder("Upload one ZIP with up to 50,000 .milk presets. Supported texture images are imported too. Other files are ignored. A successful upload replaces the previous pack and selects Custom. Keep this dialog open.\n\n");
            int count = this.presetCount;
            // A negative count reports a failed upload
            this.view.setText(text.append(count < 0 ? "Upload unsuccessful. Check the message in your browser and try again."
                    : "Importing: " + activity.numberFormat.format(count) + " presets…").toString());
        }
    }
}
