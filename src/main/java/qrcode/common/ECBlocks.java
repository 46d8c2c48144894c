package qrcode.common;

/**
 * Error-correction layout: the error-correction codewords per block and the
 * block configurations.
 */
public final class ECBlocks {
  /** The number of error-correction codewords per block. */
  public final int ecCodewordsPerBlock;

  /** The block configurations. */
  public final ECB[] ecBlocks;

  public ECBlocks(int ecCodewordsPerBlock, ECB... ecBlocks) {
    this.ecCodewordsPerBlock = ecCodewordsPerBlock;
    // The varargs array is kept as passed, not copied, so later writes to it show through here.
    this.ecBlocks = ecBlocks;
  }
}
