/*
 * Dispatches clicks by kind: target is cast to ChipRow for kind 0 and to MainActivity otherwise,
 * so the kind given at construction must match the target's class.
 */
package app.media;

import android.view.KeyEvent;
import android.view.View;

import com.example.projectm.visualizer.MainActivity;

/** Kind 0 toggles a chip of a {@link ChipRow}; any other kind opens a page of the activity. */
public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback target;
    public final int index;

    public ClickListener(KeyEvent.Callback target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                {
                    ChipRow row = (ChipRow) target;
                    int previous = row.cursor;
                    boolean[] reachable = row.computeReachableChips();
                    // The cursor moves to the clicked chip only if that chip is reachable;
                    // clicking an excluded, unselected chip leaves it where it was. toggleAt
                    // repeats its own checks, and refresh repaints because cursor is written
                    // directly.
                    row.cursor = index >= 0 && index < reachable.length && reachable[index] ? index : previous;
                    row.toggleAt(index);
                    row.refresh();
                    return;
                }
            default:
                {
                    MainActivity activity = (MainActivity) target;
                    activity.openPage(index);
                    return;
                }
        }
    }
}
