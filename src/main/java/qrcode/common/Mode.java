package qrcode.common;

/**
 * QR segment modes in zxing's order: TrackInfo switches on their ordinals.
 */
public enum Mode {
  TERMINATOR, NUMERIC, ALPHANUMERIC, STRUCTURED_APPEND, BYTE, ECI, KANJI, FNC1_FIRST_POSITION,
  FNC1_SECOND_POSITION, HANZI;

  /** Width of this mode's character count field in the given version. */
  public int getCharacterCountBits(CharacterSet version) {
    return com.google.zxing.qrcode.decoder.Mode.valueOf(name()).getCharacterCountBits(version.version);
  }
}
