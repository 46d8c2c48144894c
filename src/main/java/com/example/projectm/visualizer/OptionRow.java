/*
 * A focusable settings row that shows a label and a value, working in one of two modes. After
 * setOptions it cycles through a string array with the D-pad left and right keys, clamping or
 * wrapping at the ends and reporting each new index to a ProgressListener. After setAction it
 * shows a fixed value and leaves those keys to the default handling. updateDisplay redraws the
 * value from this state and runs again on each focus change, so the colors and arrow marks follow
 * focus.
 */
package com.example.projectm.visualizer;

import app.media.OptionClickListener;
import app.media.ProgressListener;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.neerdael.projectm.R;

public class OptionRow extends LinearLayout {
    public final TextView labelView;
    public final TextView valueView;
    public String[] options = new String[0];
    /**
     * Index into options; setOptions clamps it, and it stays 0 when options is empty.
     */
    public int selectedIndex;
    public ProgressListener listener;
    /**
     * Non-null means action mode, and onKeyDown and updateDisplay test it to choose the mode.
     */
    public Runnable action;
    public String actionValue = "";
    public boolean wrapAround;

    public OptionRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setFocusable(true);
        setClickable(true);
        // 48 dp converted to pixels, e.g. 96 px at density 2.0; the paddings below scale the same
        // way.
        setMinimumHeight(Math.round(48 * getResources().getDisplayMetrics().density));
        setBackgroundResource(R.drawable.bg_option_row);
        int horizontalPadding = Math.round(12 * getResources().getDisplayMetrics().density);
        int verticalPadding = Math.round(9 * getResources().getDisplayMetrics().density);
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        labelView = new TextView(context);
        labelView.setTextColor(getResources().getColor(R.color.text_secondary));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelView.setSingleLine(true);
        // Zero width with weight 1 lets the label take whatever width the value text leaves.
        addView(labelView, new LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f
        ));

        valueView = new TextView(context);
        valueView.setTextColor(getResources().getColor(R.color.text_primary));
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        valueView.setSingleLine(true);
        valueView.setGravity(Gravity.END);
        addView(valueView, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));

        setOnClickListener(new OptionClickListener(this, 1));
    }

    @Override
    public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        updateDisplay();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (action == null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return moveSelection(-1, wrapAround);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return moveSelection(1, wrapAround);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void updateDisplay() {
        boolean focused = isFocused();
        Resources resources = getResources();
        labelView.setTextColor(resources.getColor(
                focused ? R.color.text_primary : R.color.text_secondary
        ));
        if (action != null) {
            valueView.setTextColor(resources.getColor(
                    focused ? R.color.accent : R.color.text_secondary
            ));
            valueView.setText(actionValue);
            return;
        }
        if (options.length == 0) {
            return;
        }
        String text = options[selectedIndex];
        if (focused) {
            // Arrows mark the directions the selection can still move in
            boolean hasPrevious = wrapAround || selectedIndex > 0;
            boolean hasNext = wrapAround || selectedIndex < options.length - 1;
            // Spaces replace an arrow where the selection cannot move that way.
            text = (hasPrevious ? "\u2039  " : "    ")
                    + text
                    + (hasNext ? "  \u203a" : "    ");
        }
        valueView.setTextColor(resources.getColor(
                focused ? R.color.accent : R.color.text_primary
        ));
        valueView.setText(text);
    }

    public final void setOptions(
            String label,
            String[] values,
            int initialIndex,
            boolean wraps,
            ProgressListener changeListener
    ) {
        labelView.setText(label);
        options = values;
        // An empty array gives min(initialIndex, -1) = -1, raised to 0; an initialIndex of 7 with
        // 3 values becomes 2.
        selectedIndex = Math.max(0, Math.min(initialIndex, values.length - 1));
        wrapAround = wraps;
        listener = changeListener;
        // Clearing action switches the row back to option mode.
        action = null;
        actionValue = "";
        updateDisplay();
    }

    public final void setAction(String label, String value, Runnable runnable) {
        labelView.setText(label);
        action = runnable;
        // Action is set first so the refresh inside setActionValue draws in action mode.
        setActionValue(value);
    }

    public final boolean moveSelection(int direction, boolean wraps) {
        if (options.length == 0) {
            return false;
        }
        int next = selectedIndex + direction;
        if (wraps) {
            // Adding the length keeps the remainder non-negative: with 3 options, index 0 and
            // direction -1 gives (-1 + 3) % 3 = 2.
            next = (next + options.length) % options.length;
        } else {
            next = Math.max(0, Math.min(next, options.length - 1));
        }
        // The listener hears only real changes, so pressing past a non-wrapping end leaves the
        // index alone and calls nothing.
        if (next != selectedIndex) {
            selectedIndex = next;
            updateDisplay();
            if (listener != null) {
                listener.onProgress(selectedIndex);
            }
        }
        // True whenever options exist, so the key is consumed even when the index did not change.
        return true;
    }

    public void setActionValue(String value) {
        // Value must be non-null. The refresh is skipped only when the value is unchanged and the
        // view already shows it.
        if (value.equals(actionValue) && value.contentEquals(valueView.getText())) {
            return;
        }
        actionValue = value;
        updateDisplay();
    }
}
