package app.media;

import android.widget.TextView;

/**
 * Posted after a repaint, once the chips have their positions: scrolls the row so the chip is
 * fully in view, moving as little as possible.
 */
public final class ChipScroller implements Runnable {
    public final ChipRow row;
    public final TextView chip;
    public final int kind;

    public ChipScroller(ChipRow row, TextView chip, int kind) {
        this.row = row;
        this.chip = chip;
        this.kind = kind;
    }

    @Override
    public final void run() {
        int left = chip.getLeft();
        int right = chip.getRight();
        int x = row.scroll.getScrollX();
        int width = row.scroll.getWidth();
        if (left < x) row.scroll.smoothScrollTo(left, 0);
        else if (right > x + width) row.scroll.smoothScrollTo(right - width, 0);
    }
}
