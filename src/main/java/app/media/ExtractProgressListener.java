/*
 * Relays extraction progress into the manager as an extracting state. The descriptor's presetCount
 * is the total and the installed name is unchanged, so a value of 37 reports 37 of presetCount.
 */
package app.media;

public final class ExtractProgressListener implements ValueListener {
   public final CollectionManager manager;
   public final CollectionDescriptor descriptor;
   public final String installedName;

   public ExtractProgressListener(CollectionManager manager, CollectionDescriptor descriptor, String installedName) {
      this.manager = manager;
      this.descriptor = descriptor;
      this.installedName = installedName;
   }

   @Override
   public void onValue(int progress) {
      this.manager.updateState("extracting", progress, this.descriptor.presetCount, this.installedName);
   }
}
