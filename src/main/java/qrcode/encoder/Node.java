package qrcode.encoder;

import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

/**
 * Node of the encoding graph, linked to the node before it.
 */
public final class Node {

  /** Encoding mode. */
  public final Mode mode;

  /** Start position in the input. */
  public final int position;

  /** Index of the character set encoder. */
  public final int charset;

  /** Number of input characters covered. */
  public final int size;

  /** Accumulated cost of the path ending at this node. */
  public final int cost;

  /** Previous node of the path. */
  public final Node previous;

  /**
   * The cost is in bits: segment headers plus payload along the whole path up to and including
   * this node.
   */
  public Node(HighLevelEncoder encoder, Mode mode, int position, int charset, int size, Node previous, Version version) {
    this.mode = mode;
    this.position = position;
    // Only BYTE nodes and the first node take the given charset; other modes inherit the previous
    // node's charset.
    this.charset = mode == Mode.BYTE || previous == null ? charset : previous.charset;
    this.size = size;
    this.previous = previous;
    int cost = previous != null ? previous.cost : 0;
    // A first BYTE node with a charset other than index 0 also counts as a switch.
    boolean charsetSwitch = (mode == Mode.BYTE && previous == null && this.charset != 0)
        || (previous != null && this.charset != previous.charset);

    // A new segment header (4 mode bits plus count bits) is paid at the start, on a mode change or
    // on a charset switch.
    if (previous == null || mode != previous.mode || charsetSwitch) {
      cost += 4 + mode.getCharacterCountBits(version);
    }

    switch (mode) {

      case BYTE:
        cost += 8 * encoder.input.substring(position, position + size)
            .getBytes(encoder.encoderSet.encoders[charset].charset())
            .length;
        if (charsetSwitch) {
          // The ECI segment costs 4 mode bits plus an 8-bit designator.
          cost += 12;
        }
        break;

      case ALPHANUMERIC:
        // A pair costs 11 bits and a single character 6.
        cost += size == 1 ? 6 : 11;
        break;

      case NUMERIC:
        // Three digits cost 10 bits, two cost 7 and one costs 4.
        cost += size == 1 ? 4 : size == 2 ? 7 : 10;
        break;

      case KANJI:
        cost += 13;
        break;

      default:
    }
    this.cost = cost;
  }
}
