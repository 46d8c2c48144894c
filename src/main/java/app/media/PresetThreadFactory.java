/*
 * Creates threads named by mode. Mode 0 gives CustomPresetCleanup and mode 1 gives
 * OfficialPresets, both daemon threads that do not hold the JVM open. Any other mode gives a
 * non-daemon PresetPackRequest thread.
 */
package app.media;

import java.util.concurrent.ThreadFactory;

public final class PresetThreadFactory implements ThreadFactory {
   public final int mode;

   public PresetThreadFactory(int mode) {
      this.mode = mode;
   }

   @Override
   public final Thread newThread(Runnable runnable) {
      switch(this.mode) {
      case 0:
         Thread cleanupThread = new Thread(runnable, "CustomPresetCleanup");
         cleanupThread.setDaemon(true);
         return cleanupThread;
      case 1:
         Thread officialThread = new Thread(runnable, "OfficialPresets");
         officialThread.setDaemon(true);
         return officialThread;
      default:
         return new Thread(runnable, "PresetPackRequest");
      }
   }
}
