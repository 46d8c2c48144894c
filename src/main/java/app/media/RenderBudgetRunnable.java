/*
 * Raises the activity's render budget to requestedBudget and has the quality controller
 * reevaluate. This happens only when the activity is neither finishing nor destroyed, a controller
 * exists and the request exceeds the current budget. The budget is never lowered, so a request of
 * 80 against 100 does nothing. owner.callback must be a MainActivity.
 */
package app.media;

import com.example.projectm.visualizer.MainActivity;

import app.render.QualityController;

public final class RenderBudgetRunnable implements Runnable {
    public final PresetPackQuery owner;
    public final long requestedBudget;

    public RenderBudgetRunnable(PresetPackQuery presetPackQuery, long budget) {
        this.owner = presetPackQuery;
        this.requestedBudget = budget;
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) this.owner.callback;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            QualityController qualityController = activity.quality;
            if (qualityController != null) {
                long requested = this.requestedBudget;
                if (requested > activity.renderBudget) {
                    activity.renderBudget = requested;
                    qualityController.reevaluate(true);
                }
            }
        }
    }
}
