package qrcode.encoder;

import app.media.TrackInfo;
import com.google.zxing.qrcode.decoder.Mode;

/**
 * One segment of an encoding result.
 */
public final class Token {

  /**
   * Owning result.
   */
  public final TrackInfo node;

  /**
   * Segment mode.
   */
  public final Mode mode;

  /**
   * Start position in the input.
   */
  public final int position;

  /**
   * Index of the character set encoder.
   */
  public final int charset;

  /**
   * Number of input characters.
   */
  public final int length;

  /**
   * The artwork field of node must hold a HighLevelEncoder, because size() and toString() cast it.
   */
  public Token(TrackInfo node, Mode mode, int position, int charset, int len) {
    this.node = node;
    this.mode = mode;
    this.position = position;
    this.charset = charset;
    this.length = len;
  }

  /**
   * Gets section size.
   *
   * @return the encoded byte count in byte mode, else the character count
   */
  public int size() {
    // This is a byte count, not a character count: for example, one non-ASCII character can yield
    // 2 bytes in UTF-8.
    return this.mode == Mode.BYTE ? ((HighLevelEncoder) this.node.artwork).input.substring(
        this.position, this.position + this.length).getBytes(((HighLevelEncoder) this.node.artwork).encoderSet.encoders[this.charset].charset()).length
        : this.length;
  }

  @Override
  public String toString() {
    final HighLevelEncoder highLevelEncoder = ((HighLevelEncoder) this.node.artwork);
    final StringBuilder builder = new StringBuilder();
    builder.append(this.mode).append('(');
    // ECI tokens print the charset name instead of input text.
    if (this.mode == Mode.ECI) {
      builder.append(highLevelEncoder.encoderSet.encoders[this.charset].charset().displayName());
    } else {
      String s = highLevelEncoder.input.substring(this.position, this.position + this.length);
      final StringBuilder safeInput = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
        // Only printable ASCII (0x20 to 0x7E) is kept; every other character prints as '.'.
        if (s.charAt(i) >= 0x20 && s.charAt(i) <= 0x7E) {
          safeInput.append(s.charAt(i));
        } else {
          safeInput.append('.');
        }
      }
      builder.append(safeInput.toString());
    }
    return builder.append(')').toString();
  }

}
