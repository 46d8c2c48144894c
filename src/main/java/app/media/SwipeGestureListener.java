/*
 * Gesture listener that, while page 1 is shown, writes a horizontal swipe direction into a shared
 * one-element array: 1 for right, -1 for left and 0 for none. A single tap becomes a click on the
 * controls button.
 */
package app.media;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.example.projectm.visualizer.MainActivity;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final MainActivity activity;
    public final int[] swipeDirection;

    public SwipeGestureListener(MainActivity activity, int[] directionHolder) {
        super();
        this.activity = activity;
        this.swipeDirection = directionHolder;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        // Each gesture starts with no direction; returning true lets the detector deliver the
        // gesture's later events.
        this.swipeDirection[0] = 0;
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2,
                                  float distanceX, float distanceY) {
        if (e1 != null) {
            if (this.activity.currentPage == 1) {
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Uses total travel from the down event. Example: dx 100 and dy 60 is a swipe when
                // dp(64) is at most 100, because 100 exceeds 60 × 1.5 = 90.
                boolean isSwipe = Math.abs(dx) >= this.activity.dp(64) && Math.abs(dx) > Math.abs(dy) * 1.5f;
                if (isSwipe) {
                    this.swipeDirection[0] = dx > 0.0f ? 1 : -1;
                    return true;
                }
                this.swipeDirection[0] = 0;
            }
        }
        return true;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent motionEvent) {
        this.activity.controlsButton.performClick();
        return true;
    }
}
