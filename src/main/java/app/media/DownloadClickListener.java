/*
 * Starts a download of the described collection when the dialog's download button is clicked, and
 * runs the work as a DownloadTask on the manager's executor.
 */
package app.media;

import android.content.DialogInterface;

public final class DownloadClickListener implements DialogInterface.OnClickListener {
   public final CollectionDescriptor descriptor;
   public final OfficialCollectionOffer offer;

   public DownloadClickListener(OfficialCollectionOffer offer, CollectionDescriptor descriptor) {
      this.offer = offer;
      this.descriptor = descriptor;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      CollectionManager manager = offer.manager;
      // busy is tested and set under the manager lock, so a second click while a task runs starts
      // nothing. A null descriptor also starts nothing.
      synchronized(manager) {
         if(!manager.busy && descriptor != null) {
            manager.busy = true;
            manager.cancelled.set(false);
            String installedName = manager.state.installedName;
            // Progress starts at 0 of compressedBytes, and the current installedName is kept while
            // downloading.
            manager.updateState("downloading", 0L, descriptor.compressedBytes, installedName);
            manager.executor.execute(new DownloadTask(manager, descriptor, offer.host, installedName));
         }
      }
   }
}
