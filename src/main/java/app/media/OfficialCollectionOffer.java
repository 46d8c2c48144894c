/*
 * Shows the settings row at construction and offers the dialog either automatically through
 * maybeShowOffer or from the row through showDialog. The automatic path waits three seconds after
 * shownAt and appears only while a preference flag records that no dialog has been shown yet.
 * Manager updates arrive as OfferRefresh posts that refresh the row and dialog and re-run
 * maybeShowOffer. dismiss stops all of this by clearing offerPending, unregistering listener and
 * cancelling the manager.
 */
package app.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import com.example.projectm.visualizer.MainActivity;
import com.example.projectm.visualizer.OptionRow;

import java.util.Locale;

import nl.neerdael.projectm.R;
import nl.neerdael.projectm.core.VisualizerView;

/**
 * Drives the offer dialog and settings row for the official collection. listener is the
 * identity this offer registers with the manager.
 */
public final class OfficialCollectionOffer {
   public final MainActivity activity;
   public final PresetPackQuery host;
   public final SharedPreferences prefs;
   public final Handler handler;
   public final CollectionManager manager;
   public final OptionRow row;
   /**
    * Run by OfferRefresh when a finished state names a different installed collection; it may be
    * null.
    */
   public MainActivityTask onCollectionChanged;
   /**
    * Set by showDialog to whether an operation was active at that moment; OfferRefresh then closes
    * the dialog when the operation finishes.
    */
   public boolean closeWhenIdle;
   /**
    * Gates maybeShowOffer, showDialog and OfferRefresh; dismiss sets it false.
    */
   public boolean offerPending;
   public AlertDialog dialog;
   /**
    * The installedName of the last finished state OfferRefresh saw; it starts null.
    */
   public String lastInstalledName;
   /**
    * An elapsedRealtime timestamp that the three-second wait in maybeShowOffer is measured from.
    */
   public long shownAt;
   /**
    * Compared by identity against the manager's listener field; its target is this offer.
    */
   public final CaptureSource listener = new CaptureSource(this);
   /**
    * A single instance is used so that removeCallbacks can drop an already scheduled recheck.
    */
   public final OfferRunnable refreshRunnable;

   public OfficialCollectionOffer(MainActivity activity, SharedPreferences prefs, Handler handler, VisualizerView view) {
      this.refreshRunnable = new OfferRunnable(this, 0);
      this.activity = activity;
      this.prefs = prefs;
      this.handler = handler;
      this.manager = CollectionManager.getInstance(activity);
      OptionRow row = activity.findViewById(R.id.row_official_collection);
      this.row = row;
      row.setVisibility(View.VISIBLE);
      // The row starts with the starter label, and its action opens the dialog through mode 1.
      row.setAction("Cream of the Crop", "20 starter presets ›", new OfferRunnable(this, 1));
      this.host = new PresetPackQuery(view);
   }

   public final void maybeShowOffer() {
      if(this.offerPending && this.dialog == null) {
         // Wait until at least three seconds have passed since shownAt
         long remaining = 3000L - (SystemClock.elapsedRealtime() - this.shownAt);
         if(remaining > 0L) {
            this.handler.removeCallbacks(this.refreshRunnable);
            this.handler.postDelayed(this.refreshRunnable, remaining);
         } else {
            CollectionState state = this.manager.state;
            boolean alreadyShown = this.prefs.getBoolean("official_collection_offer_shown", false);
            boolean pending = this.offerPending;
            boolean hasFocus = this.activity.hasWindowFocus();
            int hasCollection;
            if(this.manager.collection != null) {
               hasCollection = 1;
            } else {
               hasCollection = 0;
            }

            String status = state.status;
            String installedName = state.installedName;
            // The offer appears only if it has never been shown, is still pending, and the window
            // has focus. The collection descriptor must be known, nothing may be installed, and
            // the status must be idle or error.
            if(!alreadyShown && pending && hasFocus && hasCollection != 0 && installedName.isEmpty() && (status.equals("idle") || status.equals("error"))) {
               this.showDialog();
               return;
            }
         }
      }

   }

   public final String buildMessage(CollectionState state) {
      CollectionDescriptor descriptor = this.manager.collection;
      // Without a descriptor there is nothing to describe, so the message is the state's error or
      // a preparing notice.
      if(descriptor == null) {
         String error = state.error;
         if(error != null) {
            return error;
         } else {
            return "Preparing the collection information…";
         }
      } else if(state.isActive()) {
         // While downloading, for example progress 5242880 of total 20971520 reads "5.0 MiB of
         // 20.0 MiB". Other active statuses read, for example, "Collection: extracting…".
         return state.status.equals("downloading")?"Downloading: " + formatMiB(state.progress) + " of " + formatMiB(state.total) + "\n\nCancel to keep the current presets.":"Collection: " + state.status + "…";
      } else {
         String part="";
         String message;
         if(state.installedName.isEmpty()) {
            message = "20 starter presets are ready to use offline. Download the full " + descriptor.presetCount + "-preset collection for more variety, including all preset moods.";
         } else {
            message = "The full collection is installed and available offline.";
         }

         // Appends the newer-collection note only when something is installed and its name differs
         // from the descriptor's collectionId.
         if(!state.installedName.isEmpty() && !state.installedName.equals(descriptor.collectionId)) {
            part = "\n\nA newer collection is available.";
         }

         message = message + part;
         // Required storage is the compressed plus expanded size plus 16 MiB; for example, 20 MiB
         // compressed and 60 MiB expanded give 96.0 MiB.
         part = "\n\nDownload: " + formatMiB(descriptor.compressedBytes) + ". Unpacked: " + formatMiB(descriptor.expandedBytes) + ".\nAllow " + formatMiB(descriptor.compressedBytes + descriptor.expandedBytes + 16777216L) + " of free storage to install.";
         message = message + part;
         part = "\n\nHosted on GitHub, outside F-Droid's build checks.";
         message = message + part;
         // A non-null error from the last operation is appended after the size details.
         if(state.error != null) {
            message = message + "\n\n" + state.error;
         }

         return message;
      }
   }

   /**
    * The listener is unregistered and listenerGeneration bumped before cancel. OfferRefresh posts already
    * queued for this offer then fail their token check and are dropped.
    */
   public final void dismiss() {
      // Cleared first, so OfferRefresh posts already queued and later calls to maybeShowOffer or
      // showDialog do nothing.
      this.offerPending = false;
      this.handler.removeCallbacks(this.refreshRunnable);
      CollectionManager manager = this.manager;
      synchronized(manager) {
         // Clears the registration only if it is still this offer's, so another listener's
         // registration is left in place.
         if(manager.listener == this.listener) {
            manager.listener = null;
            manager.handler = null;
            ++manager.listenerGeneration;
         }
      }

      // Cancels the manager whether or not this offer was still registered.
      this.manager.cancel();
      Dialog shown = this.dialog;
      this.dialog = null;
      if(shown != null) {
         shown.dismiss();
      }
   }

   public static String formatMiB(long bytes) {
      // Divides by 1048576 and keeps one decimal in the default locale; for example, 1572864 bytes
      // gives "1.5 MiB" or "1,5 MiB".
      return String.format(Locale.getDefault(), "%.1f MiB", bytes / 1048576.0D);
   }

   public final void showDialog() {
      if(this.offerPending && this.dialog == null && !this.activity.isFinishing()) {
         CollectionState state = this.manager.state;
         CollectionDescriptor descriptor = this.manager.collection;
         // Records whether this dialog was opened to watch a running operation; see OfferRefresh.
         this.closeWhenIdle = state.isActive();
         AlertDialog.Builder builder = (new AlertDialog.Builder(this.activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)).setTitle("Cream of the Crop").setMessage(this.buildMessage(state));
         // While an operation runs, the only button is Cancel (OfferClickListener mode 0).
         if(state.isActive()) {
            builder.setNegativeButton("Cancel", new OfferClickListener(this, 0));
         } else {
            String negativeLabel;
            if(state.installedName.isEmpty()) {
               negativeLabel = "Use 20 starters";
            } else {
               negativeLabel = "Close";
            }

            builder.setNegativeButton(negativeLabel, new EmptyDialogClickListener(1));
            // The download button appears only when a descriptor is known and its collectionId is
            // not already installed.
            if(descriptor != null && !descriptor.collectionId.equals(state.installedName)) {
               builder.setPositiveButton("Download (recommended)", new DownloadClickListener(this, descriptor));
            }

            // The remove button appears only when a collection is installed; it queues the remove
            // task in indexing state.
            if(!state.installedName.isEmpty()) {
               builder.setNeutralButton("Remove collection", new OfferClickListener(this, 1));
            }
         }

         AlertDialog created = builder.create();
         this.dialog = created;
         created.setOnDismissListener(new DismissListener(this, 3));
         this.activity.setDialogShowing(true);
         created.show();
         // Focus can only be requested after show, because the buttons exist only once the dialog
         // is shown.
         created.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
         // Set on every show, including from the row, so the automatic offer in maybeShowOffer
         // never appears after any dialog has been shown.
         this.prefs.edit().putBoolean("official_collection_offer_shown", true).apply();
      }

   }
}
