package qrcode.encoder;

import com.google.zxing.common.StringUtils;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;

/**
 * The checks of zxing's Encoder that it keeps package-private.
 */
public final class Checker {

  /** Alphanumeric value of each character below '`', -1 where it has none. */
  public static final int[] ALPHANUMERIC_TABLE = new int[96];

  static {
    java.util.Arrays.fill(ALPHANUMERIC_TABLE, -1);
    String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
    for (int i = 0; i < chars.length(); i++) {
      ALPHANUMERIC_TABLE[chars.charAt(i)] = i;
    }
  }

  /** True when content is all Shift_JIS double-byte characters with a Kanji lead byte. */
  public static boolean isDoubleByteKanji(String content) {
    if (StringUtils.SHIFT_JIS_CHARSET == null) {
      return false;
    }
    byte[] bytes = content.getBytes(StringUtils.SHIFT_JIS_CHARSET);
    if (bytes.length % 2 != 0) {
      return false;
    }
    for (int i = 0; i < bytes.length; i += 2) {
      int lead = bytes[i] & 0xFF;
      if ((lead < 0x81 || lead > 0x9F) && (lead < 0xE0 || lead > 0xEB)) {
        return false;
      }
    }
    return true;
  }

  /** True when bits of data fit the data codewords of the version at the given level. */
  public static boolean willFit(int bits, Version version, ErrorCorrectionLevel ecLevel) {
    int ecBytes = version.getECBlocksForLevel(ecLevel).getTotalECCodewords();
    return version.getTotalCodewords() - ecBytes >= (bits + 7) / 8;
  }
}
