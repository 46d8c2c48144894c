/*
 * Has two behaviours chosen by mode. Mode 0 rechecks whether to show the offer, and is the delayed
 * refresh the offer posts to its handler. Any other mode opens the dialog directly, and is the
 * settings row's action.
 */
package app.media;

public final class OfferRunnable implements Runnable {
   public final int mode;
   public final OfficialCollectionOffer offer;

   public OfferRunnable(OfficialCollectionOffer offer, int mode) {
      this.mode = mode;
      this.offer = offer;
   }

   @Override
   public final void run() {
      switch(this.mode) {
      case 0:
         this.offer.maybeShowOffer();
         return;
      default:
         this.offer.showDialog();
      }
   }
}
