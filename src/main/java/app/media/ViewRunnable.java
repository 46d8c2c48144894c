/*
 * Runs one view action posted to a queue: kind 0 requests a layout pass, and every other kind
 * hides the view with GONE.
 */
package app.media;

import android.view.View;

public final class ViewRunnable implements Runnable {
    public final int kind;
    public final View view;

    public ViewRunnable(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                view.requestLayout();
                break;
            case 1:
                view.setVisibility(View.GONE);
                break;
            default:
                view.setVisibility(View.GONE);
                break;
        }
    }
}
