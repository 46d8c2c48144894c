/*
 * Button listener that steps the native preset engine by action code: 0 goes to the previous
 * preset and 1 picks a random one. Any other value, including negatives, goes to the next preset;
 * each call passes true.
 */
package app.media;

import android.view.View;

import nl.neerdael.projectm.core.ProjectMJNI;

public final class PresetButtonListener implements View.OnClickListener {
    public final int action;

    public PresetButtonListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                ProjectMJNI.previousPreset(true);
                return;
            }
            case 1: {
                ProjectMJNI.randomPreset(true);
                return;
            }
            default: {
                ProjectMJNI.nextPreset(true);
                return;
            }
        }
    }
}
