/*
 * Waits up to 30 s for a native preset pack commit queued on the VisualizerView and returns its
 * boolean result. The call is wrapped in GuardedCall with a lock and a one-element abandoned flag
 * shared with the waiting side. On timeout, interrupt or failure, the waiter marks the task
 * abandoned under that lock and cancels it. It keeps the pack only if its native status is already
 * 2.
 */
package app.media;

import android.view.KeyEvent;

import java.util.Objects;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import nl.neerdael.projectm.core.ProjectMJNI;
import nl.neerdael.projectm.core.VisualizerView;

public final class PresetPackQuery {
    public final KeyEvent.Callback callback;

    public PresetPackQuery(KeyEvent.Callback callback) {
        this.callback = callback;
    }

    public boolean awaitPresetPackReady(long packHandle) {
        // callback must be a VisualizerView; any other type throws ClassCastException here.
        VisualizerView visualizerView = (VisualizerView) this.callback;
        Objects.requireNonNull(visualizerView);
        CommitPackCall call = new CommitPackCall(packHandle);
        Object lock = new Object();
        boolean[] abandoned = new boolean[]{false};
        FutureTask task = new FutureTask(new GuardedCall(lock, abandoned, call));
        try {
            visualizerView.queueEvent(task);
            return ((Boolean) task.get(30000, TimeUnit.MILLISECONDS)).booleanValue();
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers can still see it.
                Thread.currentThread().interrupt();
            }
            // On failure or timeout, keep the pack only if it already reached status 2
            synchronized (lock) {
                abandoned[0] = true;
                task.cancel(false);
                if (ProjectMJNI.getOfficialPresetPackStatus(packHandle) != 2) {
                    ProjectMJNI.discardOfficialPresetPack(packHandle);
                    return false;
                }
                return true;
            }
        }
    }
}
