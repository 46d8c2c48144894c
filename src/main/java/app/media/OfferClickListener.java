package app.media;

import android.content.DialogInterface;

/**
 * Mode 0 cancels the running operation. Any other mode queues the remove task (RestoreTask 2) in
 * "indexing" state.
 */
public final class OfferClickListener implements DialogInterface.OnClickListener {
   public final int mode;
   public final OfficialCollectionOffer offer;

   public OfferClickListener(OfficialCollectionOffer offer, int mode) {
      this.mode = mode;
      this.offer = offer;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.mode) {
      case 0:
         this.offer.manager.cancel();
         return;
      default:
         CollectionManager manager = offer.manager;
         // busy is tested and set under the manager lock, so a click while a task runs starts
         // nothing. cancelled is cleared before the task is queued.
         synchronized(manager) {
            if(!manager.busy) {
               manager.busy = true;
               manager.cancelled.set(false);
               String installedName = manager.state.installedName;
               manager.updateState("indexing", 0L, 0L, installedName);
               manager.executor.execute(new RestoreTask(manager, installedName, offer.host, 2));
            }
         }
      }
   }
}
