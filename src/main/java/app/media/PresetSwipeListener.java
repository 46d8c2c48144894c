/*
 * Touch listener that feeds a GestureDetector and turns a finished one-finger swipe into a preset
 * change while the activity is in control mode 1. Its state lives in single-element arrays passed
 * in by the creator: swipeConsumed marks a gesture as abandoned, and swipeDelta holds the swipe
 * direction, which is read and reset here. Returning true keeps every event for this listener.
 */
package app.media;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.example.projectm.visualizer.MainActivity;

import nl.neerdael.projectm.core.ProjectMJNI;

public final class PresetSwipeListener implements View.OnTouchListener {
    public final boolean[] swipeConsumed;
    public final int[] swipeDelta;
    public final GestureDetector gestures;
    public final MainActivity activity;
    public PresetSwipeListener(MainActivity mainActivity, boolean[] swipeConsumed, int[] swipeDelta, GestureDetector gestures) {
        this.activity = mainActivity;
        this.swipeConsumed = swipeConsumed;
        this.swipeDelta = swipeDelta;
        this.gestures = gestures;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        GestureDetector detector = this.gestures;
        int[] delta = this.swipeDelta;
        boolean[] consumed = this.swipeConsumed;
        // Each new gesture starts unconsumed, clearing a cancel left by the previous one.
        if (action == MotionEvent.ACTION_DOWN) {
            consumed[0] = false;
        }
        // A second pointer cancels the gesture in progress.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            consumed[0] = true;
            delta[0] = 0;
            // The detector gets a copy of the event turned into a cancel, so it drops its partial
            // gesture; the copy is recycled and the original event is left untouched. Later events
            // are ignored until the next ACTION_DOWN.
            MotionEvent cancelEvent = MotionEvent.obtain(event);
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
            detector.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
        } else if (!consumed[0]) {
            detector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP && this.activity.controlMode == 1) {
                int swipe = delta[0];
                // A positive delta picks a random preset, a negative one goes to the previous
                // preset, and zero changes nothing.
                if (swipe > 0) {
                    ProjectMJNI.randomPreset(true);
                } else if (swipe < 0) {
                    ProjectMJNI.previousPreset(true);
                }

                delta[0] = 0;
            }

            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                delta[0] = 0;
            }
        }

        return true;
    }
}
