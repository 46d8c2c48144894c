package app.media;

public final class ExtractProgressListener implements ValueListener {
   public final CollectionManager manager;
   public final CollectionDescriptor info;
   public final String packName;

   public ExtractProgressListener(CollectionManager manager, CollectionDescriptor info, String packName) {
      this.manager = manager;
      this.info = info;
      this.packName = packName;
   }

   /**
    * Progress is counted against presetCount, so the state reads presets extracted, e.g. 5 of 20,
    * not bytes.
    */
   @Override
   public void onValue(int progress) {
      CollectionManager manager = this.manager;
      manager.updateState("extracting", (long)progress, (long)this.info.presetCount, this.packName);
   }
}
