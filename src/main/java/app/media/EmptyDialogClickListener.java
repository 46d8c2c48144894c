/*
 * Dialog click listener that takes an action code, but both onClick and handleDialogClick return
 * without doing anything for every value, so a button using it has only the effect the dialog
 * itself applies.
 */
package app.media;

import android.content.DialogInterface;

public final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;

    public EmptyDialogClickListener(int action) {
        this.action = action;
    }

    private final void handleDialogClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                return;
            default:
                return;
        }
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                return;
            default:
                return;
        }
    }
}
