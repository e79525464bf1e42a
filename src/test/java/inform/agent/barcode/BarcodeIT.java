/*
 * Asks the agent for barcode images through request 526 and checks them by decoding with ZXing.
 * barcode sends the tagged parameters and stores the reply's width, height and image bytes in the
 * instance fields, which each check reads right after the call. decode turns the pixels back into
 * text, transposing them first when the image was drawn turned.
 */
package inform.agent.barcode;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import inform.adt.taggedio.TaggedReader;
import inform.agent.TestClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Request 526: a barcode image from a ZXing format index, a text, an image format and a
 * size.
 */
class BarcodeIT {

    /**
     * Set by each barcode call; a refused drawing leaves width 0 and an empty image.
     */
    int width, height;
    byte[] image;

    void barcode(TestClient client, TestClient.TaggedWriterBody body) throws Exception {
        // The reply is read by position: width, then height, then the image bytes, each of which
        // must be present.
        TaggedReader r = client.request(526, 0, body);
        assertTrue(r.next());
        width = r.getInt();
        assertTrue(r.next());
        height = r.getInt();
        assertTrue(r.next());
        image = r.getRaw();
    }

    /** Reads the code, turned back by a quarter if asked. */
    static String decode(BufferedImage img, boolean turned) throws Exception {
        int w = img.getWidth(), h = img.getHeight();
        int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
        if (turned) {
            // Transpose: the pixel at column x, row y moves to column y, row x. A 120x300 image
            // becomes 300x120, so bars running across the tall image stand upright again.
            int[] t = new int[pixels.length];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    t[x * h + y] = pixels[y * w + x];
            pixels = t;
            // Width and height swap along with the array; h takes the image width because w has
            // already been overwritten.
            w = h;
            h = img.getWidth();
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        // TRY_HARDER and a UTF-8 character set are passed so that the Cyrillic QR text decodes.
        return new MultiFormatReader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, true, DecodeHintType.CHARACTER_SET, "UTF-8")).getText();
    }

    @Test
    void barcodesAreDrawnInTheAskedFormatSizeAndTurn() throws Exception {
        try (TestClient client = TestClient.admin()) {
            // 11 = QR code, in PNG
            barcode(client, w -> { w.putInt32(1, 11); w.putString(2, "Счёт № 42"); w.putString(3, "PNG"); w.putInt32(4, 200); w.putInt32(5, 200); });
            BufferedImage qr = ImageIO.read(new ByteArrayInputStream(image));
            assertEquals(200, qr.getWidth());
            assertEquals(200, width);
            assertEquals("Счёт № 42", decode(qr, false));

            // 4 = Code 128 with its digits under the bars, turned by -90 degrees, in the default BMP
            barcode(client, w -> { w.putInt32(1, 4); w.putString(2, "12345678"); w.putInt32(4, 120); w.putInt32(5, 300); w.putInt32(7, 2); w.putEmpty(8); });
            // With no image-format tag the bytes start with the BMP signature, and the image keeps
            // the asked 120 by 300.
            assertEquals("BM", new String(image, 0, 2));
            BufferedImage code = ImageIO.read(new ByteArrayInputStream(image));
            assertEquals(120, code.getWidth());
            assertEquals(300, code.getHeight());
            assertEquals("12345678", decode(code, true));

            // no text, or a format index past ZXing's list, gives no image
            for (int format : new int[] {11, 99}) {
                // A QR code with empty text, or index 99 with some text: both must give width 0
                // and no bytes.
                barcode(client, w -> { w.putInt32(1, format); w.putString(2, format == 11 ? "" : "x"); w.putInt32(4, 100); w.putInt32(5, 100); });
                assertEquals(0, width);
                assertEquals(0, image.length);
            }
        }
    }
}
