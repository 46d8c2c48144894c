package app.media;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.projectm.visualizer.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.render.AttributeMask;
import app.render.PresetOption;
import nl.neerdael.projectm.R;

/**
 * A focusable row of preset-source chips. The D-pad moves a cursor across the chips, and centre or
 * enter toggles the chip under it.
 */
public final class ChipRow extends LinearLayout {
    /** The options shown as chips, in order. */
    public List items = Collections.emptyList();

    /**
     * Keys of the selected options; their chips are drawn bold in the accent colour.
     */
    public Set selectedKeys = Collections.emptySet();
    /**
     * Preset count per option key; a missing key shows as 0.
     */
    public Map presetCounts = Collections.emptyMap();
    /**
     * Keys whose chips the cursor cannot reach unless they are selected.
     */
    public Set excludedKeys = Collections.emptySet();

    /** False greys the row, and toggles are then ignored. */
    public boolean enabled = true;

    /** Receives toggles; none are made while it is null. */
    public SettingsActionListener rowListener;

    /** Index of the chip under the remote's cursor, or -1. */
    public int cursor = -1;

    public final TextView label;
    public final HorizontalScrollView scroll;
    public final LinearLayout chipRow;
    /**
     * One TextView per chip, index i matching items.get(i); refresh walks chipViews and indexes
     * items, so chipViews must not be longer than items.
     */
    public final ArrayList chipViews = new ArrayList();

    public ChipRow(MainActivity activity) {
        super(activity, null);
        setOrientation(VERTICAL);
        setFocusable(true);
        setClickable(true);
        setMinimumHeight(dp(48));
        setBackgroundResource(R.drawable.bg_option_row);
        int pad = dp(12);
        int vertical = dp(9);
        setPadding(pad, vertical, pad, vertical);

        // The row keeps focus itself; its chips never take focus.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        label = new TextView(activity);
        label.setTextColor(getResources().getColor(R.color.text_secondary));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setSingleLine(true);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The chips scroll sideways, with faded edges.
        scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setFocusable(false);
        scroll.setHorizontalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(dp(32));
        chipRow = new LinearLayout(activity);
        chipRow.setOrientation(HORIZONTAL);
        chipRow.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(
                chipRow,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutParams scrollLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        scrollLp.topMargin = dp(4);
        addView(scroll, scrollLp);
    }

    public final int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** Moves the cursor and repaints. */
    private void setCursor(int i) {
        // An unchanged cursor needs no repaint.
        if (i == cursor) return;
        cursor = i;
        refresh();
    }

    /** Repaints every chip from the current fields, in place. */
    public final void refresh() {
        boolean hasFocus = isFocused();

        setAlpha(enabled ? 1f : 0.4f);
        label.setTextColor(getResources().getColor(hasFocus ? R.color.text_primary : R.color.text_secondary));
        boolean[] reachable = computeReachableChips();
        String cursorDescription = null;
        for (int i = 0; i < chipViews.size(); i++) {
            PresetOption option = (PresetOption) items.get(i);
            TextView chip = (TextView) chipViews.get(i);
            boolean active = selectedKeys.contains(option.name);
            Integer countValue = (Integer) presetCounts.get(option.name);
            int count = countValue != null ? countValue : 0;
            chip.setText(option.label + " → " + count);
            String itemDescription =
                    option.label
                            + ", "
                            + (active ? "selected" : "not selected")
                            + ", "
                            + count
                            + " presets";
            chip.setContentDescription(itemDescription);
            if (i == cursor) cursorDescription = itemDescription;
            // Selected chips use the accent colour; unreachable ones are dimmed.
            int textColorRes =
                    active
                            ? R.color.accent
                            : reachable[i] ? R.color.text_primary : R.color.facet_dimmed;
            chip.setTextColor(getResources().getColor(textColorRes));
            int flags = chip.getPaintFlags();
            chip.setPaintFlags(
                    (hasFocus && i == cursor) ? (flags | Paint.UNDERLINE_TEXT_FLAG) : (flags & ~Paint.UNDERLINE_TEXT_FLAG));
            chip.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        }
        String rowDescription = label.getText().toString();
        if (cursorDescription != null) rowDescription += ": " + cursorDescription;
        if (!enabled) rowDescription += ", unavailable";
        setContentDescription(rowDescription);

        // Keep the chip under the cursor in view.
        if (hasFocus && cursor >= 0 && cursor < chipViews.size()) {
            scroll.post(new ChipScroller(this, (TextView) chipViews.get(cursor), 0));
        }
    }

    /** Per-item selectability for the remote cursor. */
    public final boolean[] computeReachableChips() {
        // The length follows items, not chipViews.
        boolean[] reachable = new boolean[items.size()];
        for (int i = 0; i < reachable.length; i++) {
            // A selected chip stays reachable so it can be deselected; otherwise it is reachable
            // only when not excluded.
            reachable[i] =
                    selectedKeys.contains(((PresetOption) items.get(i)).name)
                            || !excludedKeys.contains(((PresetOption) items.get(i)).name);
        }
        return reachable;
    }

    /** Toggles the option at the given index, if the row and that chip allow it. */
    public final void toggleAt(int index) {
        // Rejects toggles while the row is disabled or has no listener, and any index out of
        // range, including the -1 cursor.
        if (!enabled || rowListener == null || index < 0 || index >= items.size()) return;
        if (!computeReachableChips()[index]) return;
        String value = ((PresetOption) items.get(index)).name;
        MainActivity activity = rowListener.activity;
        PresetSelector selector = activity.presetFilter;
        Set selected = selector.facets;
        selector.normalizeCollection();
        // Selection changes apply only with a catalog loaded and a source other than "custom";
        // updateSettings runs either way.
        if (selector.table != null && !"custom".equals(selector.collection)) {
            AttributeMask mask = selector.loadSkipList();
            // A selected option is always removed, even when its count is now zero.
            if (selected.remove(value)) {
                selector.applySettings();
            } else {
                // Taken together, this condition adds an option only when its count is non-zero.
                if ((!mask.table.optionsByName.containsKey(value)
                                        || mask.unknown.contains(value)
                                        || mask.countIfToggled(value) != 0)
                                && mask.countIfToggled(value) != 0) {
                    selected.add(value);
                    selector.applySettings();
                }
            }
        }
        activity.updateSettings();
    }

    @Override
    public final void onFocusChanged(boolean focused, int direction, Rect prev) {
        // Repainting on focus change makes the label colour and cursor underline follow focus.
        super.onFocusChanged(focused, direction, prev);
        refresh();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent e) {
        boolean[] reachable = computeReachableChips();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Step to the previous selectable chip, if there is one.
                int prev = cursor;
                // With cursor -1 the search starts at -2 and does not run, so Left does nothing
                // until a chip has the cursor; with no earlier selectable chip the cursor stays.
                for (int p = prev - 1; p >= 0 && p < reachable.length; p--) {
                    if (reachable[p]) {
                        prev = p;
                        break;
                    }
                }
                setCursor(prev);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                int next = cursor;
                // From -1 the search starts at 0, so Right puts the cursor on the first selectable
                // chip; past the last one the cursor stays.
                for (int n = next + 1; n >= 0 && n < reachable.length; n++) {
                    if (reachable[n]) {
                        next = n;
                        break;
                    }
                }
                setCursor(next);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Enter keys are consumed even when toggleAt ignores them.
                toggleAt(cursor);
                return true;
            default:
                return super.onKeyDown(keyCode, e);
        }
    }
}
