package app.media;

import android.view.KeyEvent;
import android.view.View;

import com.example.projectm.visualizer.MainActivity;

/** Kind 0 toggles a chip of an {@link OptionRow2}; any other kind opens a page of the activity. */
public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback target;
    public final int cursor;

    public ClickListener(KeyEvent.Callback target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.cursor = index;
    }

    @Override
    public final void onClick(View view) {
        int selected = kind;
        int position = cursor;
        KeyEvent.Callback owner = target;
        switch (selected) {
            case 0:
                {
                    OptionRow2 row = (OptionRow2) owner;
                    int previous = row.cursor;
                    boolean[] rows = row.computeEnabledRows();
                    // The cursor moves to the clicked chip only if that chip is selectable;
                    // otherwise it stays. toggleAt still makes its own checks.
                    row.cursor = position >= 0 && position < rows.length && rows[position] ? position : previous;
                    row.toggleAt(position);
                    row.refresh();
                    return;
                }
            default:
                {
                    // Any kind other than 0 needs a MainActivity target, and the stored index is
                    // passed on as the page number.
                    MainActivity activity = (MainActivity) owner;
                    activity.openPage(position);
                    return;
                }
        }
    }
}
