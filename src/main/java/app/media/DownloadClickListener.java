package app.media;

import android.content.DialogInterface;

public final class DownloadClickListener implements DialogInterface.OnClickListener {
   public final CollectionDescriptor entry;
   public final OfficialCollectionOffer offer;

   public DownloadClickListener(OfficialCollectionOffer offer, CollectionDescriptor entry) {
      this.offer = offer;
      this.entry = entry;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      OfficialCollectionOffer offer = this.offer;
      CollectionDescriptor entry = this.entry;
      CollectionManager manager = offer.manager;
      PresetPackQuery host = offer.host;
      // Same single-task guard as OfferClickListener, and a null descriptor starts nothing. State
      // shows "downloading" with the compressed size as total before the task is queued.
      synchronized(manager) {
         if(!manager.restoring && entry != null) {
            manager.restoring = true;
            manager.cancelled.set(false);
            String installedName = manager.state.installedName;
            manager.updateState("downloading", 0L, entry.compressedBytes, installedName);
            manager.executor.execute(new DownloadTask(manager, entry, host, installedName));
         }
      }
   }
}
