/*
 * Keeps the four activity panels clear of the system bars. Each time insets are applied, their
 * margins are set from the stable window insets, and the insets are returned unchanged.
 */
package app.media;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.example.projectm.visualizer.MainActivity;

public final class WindowInsetsHandler implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public WindowInsetsHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        MainActivity activity = this.activity;
        // The end side flips with layout direction, so right-to-left layouts use the left inset
        // and all others use the right inset.
        int inset = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? insets.getStableInsetLeft() : insets.getStableInsetRight();
        for (View panel : new View[]{activity.infoPanel, activity.controlPanel, activity.statusPanel, activity.footerPanel}) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
            int top = activity.dp(12) + insets.getStableInsetTop();
            int bottom = activity.dp(12) + insets.getStableInsetBottom();
            // Layout params are reassigned only when a margin differs, which avoids a relayout on
            // every inset pass. For example, if dp(12) returns 36, a top inset of 24 gives a top
            // margin of 60.
            if (params.getMarginEnd() != activity.dp(12) + inset || params.topMargin != top || params.bottomMargin != bottom) {
                params.setMarginEnd(activity.dp(12) + inset);
                params.topMargin = top;
                params.bottomMargin = bottom;
                panel.setLayoutParams(params);
            }
        }
        return insets;
    }
}
