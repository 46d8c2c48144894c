package qrcode.common;

/**
 * Error-correction block configuration: a number of blocks and the data codewords
 * each of them carries.
 */
public final class ECB {
  /** The number of EC blocks of this configuration. */
  public final int count;

  /** How many data codewords each block contains. */
  public final int dataCodewords;

  /**
   * Both values are stored as given, with no range checks.
   */
  public ECB(int count, int dataCodewords) {
    this.count = count;
    this.dataCodewords = dataCodewords;
  }
}
