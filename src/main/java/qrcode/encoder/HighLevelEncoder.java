/*
 * Finds the cheapest split of the input into byte, kanji, alphanumeric and numeric segments by
 * filling a table of Node paths in input order. encode seeds the table at position 0 and extends
 * each reached node through addEdges, while putIfCheaper keeps the cheapest node per end position,
 * encoder and mode; the cheapest node at the end of the input is wrapped in a TrackInfo.
 */
package qrcode.encoder;

import app.media.IndexMath;
import app.media.TrackInfo;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;
import common.util.EncoderList;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Finds the cheapest segmentation of an input string into encoding modes.
 */
public final class HighLevelEncoder {

  /**
   * QR input string.
   */
  public final String input;

  /**
   * Character set list.
   */
  public final EncoderList encoderSet;

  /**
   * Error-correction level.
   */
  public final ErrorCorrectionLevel ecLevel;

  /**
   * GS1 format flag.
   */
  public final boolean gs1;

  public HighLevelEncoder(String input, Charset charset, boolean gs1, ErrorCorrectionLevel ecLevel) {
    this.input = input;
    this.gs1 = gs1;
    this.encoderSet = new EncoderList(input, charset);
    this.ecLevel = ecLevel;
  }

  /**
   * Adds nodes that begin at index and follow node, each ending at index + size; byte mode gets
   * one node per tried encoder, while the other modes pass charset 0 and, per Node, keep the
   * previous node's charset.
   */
  public void addEdges(Version version, Node[][][] edges, int index, Node node) {
    int from = this.encoderSet.priority;
    final CharsetEncoder[] encoders = this.encoderSet.encoders;
    int to = this.encoderSet.encoders.length;

    // Only the priority encoder is tried when it can encode the character.
    if (from >= 0) {
      final char c = this.input.charAt(index);

      if (this.encoderSet.encoders[from].canEncode("" + c)) {
        to = from + 1;
      } else {
        // The priority encoder cannot take this character, so every encoder is tried for byte
        // mode.
        from = 0;
      }
    } else {
      from = 0;
    }

    for (int charset = from; charset < to; charset++) {
      final char c = this.input.charAt(index);

      if (this.encoderSet.encoders[charset].canEncode("" + c)) {
        HighLevelEncoder.putIfCheaper(edges, index, new Node(this, Mode.BYTE, index, charset, 1, node, version));
      }
    }

    if (HighLevelEncoder.isEncodableIn(Mode.KANJI, this.input.charAt(index))) {
      HighLevelEncoder.putIfCheaper(edges, index, new Node(this, Mode.KANJI, index, 0, 1, node, version));
    }

    final int length = input.length();

    if (HighLevelEncoder.isEncodableIn(Mode.ALPHANUMERIC, this.input.charAt(index))) {
      // A pair costs 11 bits against 6 for a single character, so two are taken when the next also
      // fits; for "AB", index 0 gives size 2.
      final int size = (index + 1 < length
              && HighLevelEncoder.isEncodableIn(Mode.ALPHANUMERIC, this.input.charAt(index + 1))) ? 2 : 1;
      HighLevelEncoder.putIfCheaper(edges, index, new Node(this, Mode.ALPHANUMERIC, index, 0, size, node, version));
    }

    if (HighLevelEncoder.isEncodableIn(Mode.NUMERIC, this.input.charAt(index))) {
      // Up to three digits form one group (4, 7 or 10 bits); for "12A", index 0 gives size 2
      // because 'A' is not a digit.
      final int size = (index + 1 < length && HighLevelEncoder.isEncodableIn(Mode.NUMERIC, this.input.charAt(index + 1)))
              ? (index + 2 < length && HighLevelEncoder.isEncodableIn(Mode.NUMERIC, this.input.charAt(index + 2)) ? 3 : 2) : 1;
      HighLevelEncoder.putIfCheaper(edges, index, new Node(this, Mode.NUMERIC, index, 0, size, node, version));
    }
  }

  public final TrackInfo encode(Version version) throws WriterException {
    final int inputLength = this.input.length();
    final CharsetEncoder[] encoders = this.encoderSet.encoders; // Set of the useful encoders
    // edges[i][j][k] holds the cheapest path covering the first i characters with encoder j in
    // mode slot k; row 0 stays empty because each node covers at least one character.
    final Node[][][] edges = new Node[inputLength + 1][encoders.length][4];
    this.addEdges(version, edges, 0, null);

    // Every node ends after its start, so all nodes reaching row i are stored before row i is
    // extended.
    for (int i = 1; i <= inputLength; i++) {

      for (int j = 0; j < encoders.length; j++) {

        for (int k = 0; k < 4; k++) {
          final Node node = edges[i][j][k];

          if (node != null && i < inputLength) {
            this.addEdges(version, edges, i, node);
          }
        }
      }
    }
    int minimalJ = -1;
    int minimalK = -1;
    int minimalCost = Integer.MAX_VALUE;

    for (int j = 0; j < encoders.length; j++) {

      for (int k = 0; k < 4; k++) {

        if (edges[inputLength][j][k] != null) {
          final Node node = edges[inputLength][j][k];

          if (node.cost < minimalCost) {
            minimalCost = node.cost;
            minimalJ = j;
            minimalK = k;
          }
        }
      }
    }

    // No path reaches the end when some character fits no tried encoder and passes none of the
    // kanji, alphanumeric or numeric tests.
    if (minimalJ < 0) {
      throw new WriterException("Internal error: failed to encode \"" + this.input + "\"");
    }
    return new TrackInfo(this, version, edges[inputLength][minimalJ][minimalK]);
  }

  public static void putIfCheaper(Node[][][] edges, int index, Node node) {
    // Each mode has its own slot, so only same-mode nodes with the same end and encoder compete;
    // on equal cost the node stored first is kept.
    final Node[] edge = edges[index + node.size][node.charset];
    final int i;

    switch (node.mode) {

      case KANJI:
        i = 0;
        break;

      case BYTE:
        i = 3;
        break;

      case NUMERIC:
        i = 2;
        break;

      case ALPHANUMERIC:
        i = 1;
        break;

      default:
        throw new IllegalStateException("Illegal mode " + node.mode);
    }

    if (edge[i] == null || edge[i].cost > node.cost) {
      edge[i] = node;
    }
  }

  // Returns true if c can be encoded in the given mode
  public static boolean isEncodableIn(Mode mode, final char c) {

    switch (mode) {

      case KANJI:
        return Checker.isDoubleByteKanji(String.valueOf(c));

      case ALPHANUMERIC:
        return (c < '`' ? Checker.ALPHANUMERIC_TABLE[c] : -1) != -1;

      case NUMERIC:
        return c >= '0' && c <= '9';

      case BYTE:
        return true;

      default:
        return false;
    }
  }

  /**
   * Picks the version for the given size class.
   *
   * @param size the size class
   * @return the version
   */
  public static Version versionFor(int size) {

    // Cases 0, 1 and 2 pick QR versions 9, 26 and 40; any other value also gets version 40.
    switch (IndexMath.decrementChecked(size)) {

      case 0:
        return Version.getVersionForNumber(9);

      case 1:
        return Version.getVersionForNumber(26);

      case 2:
        return Version.getVersionForNumber(40);
    }
    return Version.getVersionForNumber(40);
  }
}
