package app.render;

/**
 * Scales pixel dimensions by the fraction {@code numerator / denominator}.
 *
 * <p>The {@code & ~1} mask rounds the result down to an even number (clears the
 * lowest bit).</p>
 */
public final class SizeScaler {

  /**
   * Scale fraction.
   */
  public final int numerator;
  public final int denominator;

  /**
   * Output dimensions.
   */
  public final int width;
  public final int height;

  /**
   * Scale factor.
   */
  public final float scale;

  /**
   * All values are stored unchecked; scale(int) uses only numerator and denominator, not the float
   * scale.
   */
  public SizeScaler(int numerator, int denominator, int width, int height, float scale) {
    this.numerator = numerator;
    this.denominator = denominator;
    this.width = width;
    this.height = height;
    this.scale = scale;
  }

  public int scale(int dimension) {
    // Scales in float, rounds, then clears bit 0: 101 * 1 / 2 = 50.5, rounds to 51, masks to 50.
    return Math.round((float) dimension * this.numerator / this.denominator) & ~1;
  }

}
