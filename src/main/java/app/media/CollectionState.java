/*
 * Holds one snapshot of a collection operation: a status word, progress and total counts, the
 * installed collection name and an optional error message.
 */
package app.media;

public final class CollectionState {
   public final String status;
   public final long progress;
   public final long total;
   public final String installedName;
   public final String error;

   public CollectionState(String status, long progress, long total, String installedName, String error) {
      this.status = status;
      this.progress = progress;
      this.total = total;
      this.installedName = installedName;
      this.error = error;
   }

   /**
    * Active means any status other than the four terminal ones, so downloading, extracting or
    * indexing count as active. status must not be null.
    */
   public final boolean isActive() {
      String status = this.status;
      return (!status.equals("idle") && !status.equals("installed") && !status.equals("canceled") && !status.equals("error"));
   }
}
