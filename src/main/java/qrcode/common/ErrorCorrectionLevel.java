package qrcode.common;

/**
 * QR error-correction levels with their two-bit format values.
 */
public enum ErrorCorrectionLevel {

  /**
   * Declaration order L, M, Q, H does not follow the two-bit values, so read bits rather than
   * ordinal().
   */
  L(0x01),
  M(0x00),
  Q(0x03),
  H(0x02);

  public final int bits;

  ErrorCorrectionLevel(int bits) {
    this.bits = bits;
  }
}
