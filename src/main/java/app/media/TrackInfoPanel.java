/*
 * Shows the current track's artwork, artist and title in a panel whose text is kept clear of the
 * control panel. The constructor finds the child views and computes the width limits once. update
 * fills the views from a TrackInfo. hide fades the panel out, and then TaskRunnable kind 4 sets it
 * to GONE.
 */
package app.media;

import android.animation.LayoutTransition;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import nl.neerdael.projectm.R;

public final class TrackInfoPanel {
    public final ViewGroup root;
    public final ImageView cover;
    public final TextView primaryText;
    public final TextView secondaryText;
    public final LayoutTransition layoutTransition;
    public final int maxTextWidth;
    public final int coverSpace;
    public TrackInfo pendingInfo;
    public boolean isShowing;

    public TrackInfoPanel(ViewGroup root) {
        this.root = root;
        cover = root.findViewById(R.id.track_cover);
        primaryText = root.findViewById(R.id.track_primary);
        secondaryText = root.findViewById(R.id.track_secondary);
        cover.setClipToOutline(true);
        layoutTransition = root.getLayoutTransition();
        Resources resources = root.getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        int safe = resources.getDimensionPixelSize(R.dimen.safe_horizontal);
        int controlPanelWidth = resources.getDimensionPixelSize(R.dimen.panel_width);
        int gap = resources.getDimensionPixelSize(R.dimen.track_panel_gap);
        // Text width is capped both at 60% of the screen and at the space left after the two safe
        // margins, the control panel and the gap. For example, width 1920, safe 48, panel 400 and
        // gap 24 give min(1152, 1400) = 1152.
        int proportionalWidth = Math.round(screenWidth * 0.60f);
        int clearanceWidth = screenWidth - safe * 2 - controlPanelWidth - gap;
        maxTextWidth = Math.min(proportionalWidth, clearanceWidth);
        ViewGroup.MarginLayoutParams coverParams =
                (ViewGroup.MarginLayoutParams) cover.getLayoutParams();
        // This is the horizontal space the artwork takes, and it is subtracted from the text width
        // whenever artwork is shown.
        coverSpace = coverParams.width + coverParams.getMarginEnd();
    }

    public static void setLabel(TextView label, String text, int maxTextWidth) {
        label.setMaxWidth(maxTextWidth);
        label.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        if (!text.contentEquals(label.getText())) label.setText(text);
        // Restart the marquee after the text change has been applied.
        label.setSelected(false);
        label.post(new TaskRunnable(label, 5));
    }

    public final void update(TrackInfo info, boolean animate) {
        // Passing null turns off layout animation for this update only; the saved transition comes
        // back on the next animated call.
        root.setLayoutTransition(animate ? layoutTransition : null);
        Bitmap artwork = (Bitmap) info.artwork;
        boolean hasArtwork = artwork != null;
        cover.setImageBitmap(artwork);
        cover.setVisibility(hasArtwork ? View.VISIBLE : View.GONE);
        int textWidth = maxTextWidth - (hasArtwork ? coverSpace : 0);
        String title = (String) info.title;
        String artist = (String) info.artist;
        String primary;
        String secondary;
        // When one field is empty, the other goes alone on the primary line. When both are set,
        // the artist is primary and the title secondary. When both are empty, both labels are
        // hidden.
        if (artist.isEmpty()) { primary = title; secondary = ""; }
        else if (title.isEmpty()) { primary = artist; secondary = ""; }
        else { primary = artist; secondary = title; }
        setLabel(primaryText, primary, textWidth);
        setLabel(secondaryText, secondary, textWidth);
    }

    public final void hide() {
        // Repeated calls made after hiding has begun do nothing. cancel stops any running
        // animation before the fade-out starts.
        if (!isShowing) return;
        isShowing = false;
        root.animate().cancel();
        root.animate().alpha(0f).setDuration(180L).withLayer()
                .withEndAction(new TaskRunnable(this, 4)).start();
    }
}
