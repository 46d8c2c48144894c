package qrcode.common;

import com.google.zxing.qrcode.decoder.Version;

/**
 * A QR version (1..40), backed by zxing's version table.
 */
public final class CharacterSet {
  public final int number;
  public final Version version;

  private CharacterSet(Version version) {
    this.version = version;
    this.number = version.getVersionNumber();
  }

  /** The largest version of a size class (9, 26 or 40) sets the count field widths of that class. */
  public static CharacterSet ofSize(int largest) {
    return forNumber(largest);
  }

  public static CharacterSet forNumber(int number) {
    return new CharacterSet(Version.getVersionForNumber(number));
  }
}
