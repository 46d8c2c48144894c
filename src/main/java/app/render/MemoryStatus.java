package app.render;

/**
 * Snapshot of system memory figures.
 */
public final class MemoryStatus {

    /**
     * Total memory, in bytes.
     */
    public final long totalBytes;

    /**
     * Available memory, in bytes.
     */
    public final long availableBytes;

    /**
     * Low-memory threshold, in bytes.
     */
    public final long threshold;

    /**
     * Whether the system memory is low
     */
    public final boolean lowMemory;

    /**
     * Creates a memory status; validate figures with {@link #isValid()} before use.
     */
    public MemoryStatus(long totalBytes, long availableBytes, long threshold, boolean lowMemory) {
      // Figures are stored unchecked, so negative or inconsistent values can exist here.
      this.totalBytes = totalBytes;
      this.availableBytes = availableBytes;
      this.threshold = threshold;
      this.lowMemory = lowMemory;
    }

  /**
   * Whether the figures are consistent.
   *
   * <p>The total must be positive, and the available value and the threshold must
   * lie between zero and the total.</p>
   */
  public boolean isValid() {
    // Rejects, for example, a zero total or available bytes above the total; lowMemory plays no
    // part in validity.
    return this.totalBytes > 0
        && this.availableBytes >= 0
        && this.availableBytes <= this.totalBytes
        && this.threshold >= 0
        && this.threshold <= this.totalBytes;
  }
}
