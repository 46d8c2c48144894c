/*
 * Slider callbacks whose data type depends on use: onProgress takes an int[] indexed by slider
 * progress, and onValue takes a TextView. Mode 0 saves a resolution mode, refreshes renderBudget
 * from the engine, applies the mode and refreshes status; other modes save and apply a frame rate
 * cap.
 */
package app.media;

import android.widget.TextView;

import com.example.projectm.visualizer.MainActivity;

import nl.neerdael.projectm.core.ProjectMJNI;

public final class SliderChangeListener implements ProgressListener, ValueListener {
    public final MainActivity activity;
    public final Object data;
    public final int mode;

    public SliderChangeListener(MainActivity activity, Object data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
    }

    @Override // app.media.ProgressListener
    public void onProgress(int i) {
        switch (this.mode) {
            case 0:
                int[] modes = (int[]) this.data;
                MainActivity activity = this.activity;
                // The progress value i must be a valid index into the array; otherwise
                // ArrayIndexOutOfBoundsException is thrown before anything is saved.
                activity.prefs.edit().putInt("resolution_mode", modes[i]).apply();
                activity.renderBudget = ProjectMJNI.requireRenderBudget();
                activity.quality.applyResolutionMode(modes[i], activity.prefs.getInt("auto_render_height", 0));
                activity.refreshStatus();
                return;
            default:
                int[] caps = (int[]) this.data;
                this.activity.prefs.edit().putInt("frame_rate_cap", caps[i]).apply();
                this.activity.applyFrameRateCap(caps[i]);
                return;
        }
    }

    @Override // app.media.ValueListener
    public void onValue(int i) {
        // The text is updated through handler, not directly from the calling thread.
        this.activity.handler.post(new UploadProgressRunnable(this.activity, (TextView) this.data, i));
    }
}
