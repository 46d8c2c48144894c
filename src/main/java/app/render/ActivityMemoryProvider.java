/*
 * Reads Android's system memory figures through ActivityManager into one reused MemoryInfo buffer
 * and copies them into a new MemoryStatus on each getStatus call, which returns null instead of
 * throwing.
 */
package app.render;

import android.app.ActivityManager;
import android.content.Context;

/**
 * System memory provider backed by {@link ActivityManager}.
 *
 * <p>Reuses a single {@link ActivityManager.MemoryInfo} buffer.</p>
 */
public final class ActivityMemoryProvider implements MemoryProvider {

  public final ActivityManager activityManager;

  public final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

  public ActivityMemoryProvider(Context context) {
    this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
  }

  @Override
  public MemoryStatus getStatus() {
    final ActivityManager manager = this.activityManager;
    // getSystemService can return null, so a missing service yields a null status, the same as a
    // failed query.
    if (manager == null) {
      return null;
    }
    try {
      final ActivityManager.MemoryInfo m = this.memoryInfo;
      manager.getMemoryInfo(m);
      return new MemoryStatus(m.totalMem, m.availMem, m.threshold, m.lowMemory);
    } catch (RuntimeException ex) {
      return null;
    }
  }

}
