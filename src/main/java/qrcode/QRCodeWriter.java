package qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import common.util.BitMatrix;
import encode.hint.EncodeHintType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Renders QR codes with zxing core, handing back this app's BitMatrix.
 */
public final class QRCodeWriter {

  public static BitMatrix encode(String text, int width, int height, Map<EncodeHintType, Object> hints)
      throws WriterException {
    // The local hint keys and error-correction levels share zxing's names.
    Map<com.google.zxing.EncodeHintType, Object> zxingHints = new EnumMap<>(com.google.zxing.EncodeHintType.class);
    for (Map.Entry<EncodeHintType, Object> e : hints.entrySet()) {
      Object value = e.getValue() instanceof qrcode.common.ErrorCorrectionLevel
          ? com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.valueOf(((Enum<?>) e.getValue()).name())
          : e.getValue();
      zxingHints.put(com.google.zxing.EncodeHintType.valueOf(e.getKey().name()), value);
    }
    com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
        .encode(text, BarcodeFormat.QR_CODE, width, height, zxingHints);
    BitMatrix matrix = new BitMatrix();
    matrix.width = m.getWidth();
    matrix.height = m.getHeight();
    matrix.rowSize = m.getRowSize();
    matrix.bits = new int[matrix.rowSize * matrix.height];
    for (int y = 0; y < matrix.height; y++) {
      for (int x = 0; x < matrix.width; x++) {
        if (m.get(x, y)) {
          matrix.bits[matrix.rowSize * y + x / 32] |= 1 << (x & 31);
        }
      }
    }
    return matrix;
  }
}
