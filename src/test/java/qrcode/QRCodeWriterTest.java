package qrcode;

import static org.junit.Assert.assertEquals;

import app.media.CollectionInstaller;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.Test;

public class QRCodeWriterTest {

    @Test
    public void buildQrPixelsRoundTripsThroughDecoder() throws Exception {
        String url = "http://127.0.0.1:8080/upload?token=abc123";
        int size = 300;
        int[] pixels = CollectionInstaller.buildQrPixels(url, size);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
        assertEquals(url, new QRCodeReader().decode(bitmap).getText());
    }
}
