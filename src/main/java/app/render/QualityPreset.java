package app.render;

/**
 * Device tier with its memory budget, and the mesh size levels.
 */
public final class QualityPreset {

  /**
   * Mesh sizes (width, height) per level, lowest first.
   */
  public static final int[][] MESH_SIZES = {{24, 16}, {32, 24}, {48, 32}, {64, 48}, {96, 72}};

  /**
   * Mesh level names, lowest first.
   */
  public static final String[] MESH_LEVEL_NAMES = {"Minimal", "Low", "Medium", "High", "Ultra"};

  /**
   * Device tier, 1 (low end) to 3, picked from the memory budget.
   */
  public final int tier;

  /**
   * Memory budget.
   */
  public final long memoryBudget;

  /**
   * Stored unchecked. MESH_SIZES and MESH_LEVEL_NAMES are parallel arrays indexed by level, with 0 the
   * lowest.
   */
  public QualityPreset(int tier, long memoryBudget) {
    this.tier = tier;
    this.memoryBudget = memoryBudget;
  }

}
