/*
 * Updates the offer's settings row and dialog from one state snapshot, after the token and
 * listener check. It fires the collection-changed task when a finished state names a new installed
 * collection. It closes a dialog that was opened during an operation once that operation ends. It
 * finally asks the offer whether the automatic offer should now appear.
 */
package app.media;

import android.app.AlertDialog;

import com.example.projectm.visualizer.OptionRow;

/**
 * Applies one posted state snapshot, but only if the manager still holds the same listener and the
 * same listenerGeneration as when it was posted.
 */
public final class OfferRefresh implements Runnable {
   public final CollectionManager manager;
   public final long token;
   public final CaptureSource listener;
   public final CollectionState state;

   public OfferRefresh(CollectionManager manager, long token, CaptureSource listener, CollectionState state) {
      this.manager = manager;
      this.token = token;
      this.listener = listener;
      this.state = state;
   }

   @Override
   public final void run() {
      CollectionManager manager = this.manager;
      CaptureSource source = this.listener;
      CollectionState state = this.state;
      // Ignore updates that belong to a listener which is no longer registered
      synchronized(manager) {
         if(token != manager.listenerGeneration || source != manager.listener) {
            return;
         }
      }

      // The listener's target is the offer that constructed it, so the cast recovers that offer.
      OfficialCollectionOffer offer = (OfficialCollectionOffer)source.target;
      // dismiss clears offerPending, so a snapshot that passed the token check just before dismiss
      // still changes nothing.
      if(offer.offerPending) {
         String lastInstalled = offer.lastInstalledName;
         boolean changed;
         // The change counts only for a finished state whose installedName differs from the last
         // one seen. Because lastInstalledName starts null, the first finished snapshot always
         // counts as changed.
         if(!state.isActive() && (lastInstalled == null || !lastInstalled.equals(state.installedName))) {
            changed = true;
         } else {
            changed = false;
         }

         // Only finished states update lastInstalledName, so names carried by in-progress
         // snapshots are never compared.
         if(!state.isActive()) {
            offer.lastInstalledName = state.installedName;
         }

         if(changed) {
            MainActivityTask task = offer.onCollectionChanged;
            if(task != null) {
               task.run();
            }
         }

         OptionRow row = offer.row;
         String actionValue;
         if(state.isActive()) {
            // An active status becomes the row label directly, for example "downloading ›".
            actionValue = state.status.concat(" ›");
         } else {
            String status = state.status;
            String installedName = state.installedName;
            String label;
            if(status.equals("error")) {
               label = "Download failed ›";
            } else if(status.equals("canceled")) {
               label = "Canceled ›";
            } else if(installedName.isEmpty()) {
               label = "20 starter presets ›";
            } else {
               label = "Full collection ›";
            }

            actionValue = label;
         }

         row.setActionValue(actionValue);
         AlertDialog dialog = offer.dialog;
         if(dialog != null) {
            dialog.setMessage(offer.buildMessage(state));
            // closeWhenIdle was set in showDialog when the dialog opened on an active state, so
            // this closes it once the operation ends. The field is cleared before dismissing so
            // that maybeShowOffer below sees no dialog.
            if(offer.closeWhenIdle && !state.isActive()) {
               AlertDialog shown = offer.dialog;
               offer.dialog = null;
               if(shown != null) {
                  shown.dismiss();
               }
            }
         }

         // Runs last, after dialog may have been cleared, so the automatic offer can be
         // reconsidered with the new state.
         offer.maybeShowOffer();
      }

   }
}
