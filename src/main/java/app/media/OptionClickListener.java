/*
 * Click handler whose target and behaviour depend on kind: kind 0 switches MainActivity's control
 * mode, and any other kind drives an OptionRow. target is cast according to kind, so it must match
 * that kind.
 */
package app.media;

import android.view.KeyEvent;
import android.view.View;

import com.example.projectm.visualizer.MainActivity;
import com.example.projectm.visualizer.OptionRow;

public final class OptionClickListener implements View.OnClickListener {
    public final KeyEvent.Callback target;
    public final int kind;


    public OptionClickListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // Toggles the activity between control modes 1 and 2.
                MainActivity activity = (MainActivity) this.target;
                // Any mode other than 1 becomes 1.
                activity.setControlMode(activity.controlMode == 1 ? 2 : 1);
                return;
            default:
                OptionRow row = (OptionRow) this.target;
                // A row's own action takes precedence; without one, the click falls back to
                // moveSelection(1, true).
                Runnable action = row.action;
                if (action != null) {
                    action.run();
                } else {
                    row.moveSelection(1, true);
                }
                return;
        }
    }
}
