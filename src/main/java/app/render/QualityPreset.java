package app.render;

/**
 * Render quality level with its size cap and memory budget.
 */
public final class QualityPreset {

  /**
   * Size pairs per quality level, lowest first.
   */
  public static final int[][] DIMENSIONS = {{24, 16}, {32, 24}, {48, 32}, {64, 48}, {96, 72}};

  /**
   * Level names, lowest first.
   */
  public static final String[] NAMES = {"Minimal", "Low", "Medium", "High", "Ultra"};

  /**
   * Maximum render dimension.
   */
  public final int maxDimension;

  /**
   * Memory budget.
   */
  public final long memoryBudget;

  /**
   * Stored unchecked. DIMENSIONS and NAMES are parallel arrays indexed by level, with 0 the
   * lowest.
   */
  public QualityPreset(int maxDimension, long memoryBudget) {
    this.maxDimension = maxDimension;
    this.memoryBudget = memoryBudget;
  }

}
