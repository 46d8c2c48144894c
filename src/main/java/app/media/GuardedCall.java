/*
 * Runs a pack commit only while the shared cancel flag is false. The lock is held across both the
 * check and the commit, so a canceller that takes the same lock cannot set the flag between them.
 */
package app.media;

import java.util.concurrent.Callable;

public final class GuardedCall implements Callable {
   public final Object lock;
   public final boolean[] cancelled;
   public final CommitPackCall commit;

   public GuardedCall(Object lock, boolean[] cancelled, CommitPackCall commit) {
      this.lock = lock;
      this.cancelled = cancelled;
      this.commit = commit;
   }

   @Override
   public final Object call() {
      Boolean result;
      // Commit only if the operation was not cancelled meanwhile
      synchronized(lock) {
         // If cancelled[0] is already true, the commit is skipped and false is returned.
         result = !cancelled[0] && (Boolean)commit.call();
      }

      return result;
   }
}
