/*
 * Runs cleanup when a dialog closes, chosen by kind. It can clear the activity's dialog reference,
 * reschedule the idle timeout, report that the options were dismissed, or clear an
 * OfficialCollectionOffer's dialog and its showing flag.
 */
package app.media;

import android.content.DialogInterface;

import com.example.projectm.visualizer.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0: ((MainActivity) target).dialog = null;
                break;
            case 1: {
                MainActivity activity = ((MainActivity) target);
                // The idle timeout is re-posted 10 s later only when auto-hide is on and
                // displayMode is not 1.
                if (activity.autoHide && activity.displayMode != 1) activity.handler.postDelayed(activity.idleTimeout, 10000L);
                break;
            }
            case 2: ((MainActivity) target).onOptionsDismissed();
                break;
            default: OfficialCollectionOffer offer = (OfficialCollectionOffer) target;
        offer.dialog = null;
        offer.activity.setOfferShowing(false);
                break;
        }
    }
}
