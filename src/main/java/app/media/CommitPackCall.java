/*
 * Wraps the native commit of the official preset pack for one fixed pack id as a Callable, so
 * GuardedCall can run it under a lock.
 */
package app.media;

import java.util.concurrent.Callable;

import nl.neerdael.projectm.core.ProjectMJNI;

public final class CommitPackCall implements Callable {
   public final long packId;

   public CommitPackCall(long packId) {
      this.packId = packId;
   }

   @Override
   public final Object call() {
      return ProjectMJNI.commitOfficialPresetPack(this.packId);
   }
}
