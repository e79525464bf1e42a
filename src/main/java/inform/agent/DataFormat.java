/*
 * Identifies a binary payload as PNG, GIF, BMP or JPEG by signature bytes at fixed offsets. For
 * the image formats it also writes a preview scaled to fit a box. determine returns one of five
 * shared instances, each carrying its MIME type. The four image instances also implement
 * WebPreview, so callers can test for that interface before asking for a preview.
 */
package inform.agent;

import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class DataFormat
{
    /**
     * Writes a preview of data[offs, offs+length) to out, fitted within w by h pixels.
     */
    public interface WebPreview
    {
        void preview(byte[] data, int offs, int length, OutputStream out,
            int w, int h)
            throws IOException;
    }

    /**
     * webready marks formats whose original bytes may be sent unchanged when the image is already
     * close to the box size. BMP is created with false, so it is always re-encoded.
     */
    private static class Image extends DataFormat
        implements WebPreview
    {
        final boolean webready;

        public Image(String mime, boolean webready)
        {
            super(mime);
            this.webready = webready;
        }

        @Override
        public void preview(byte[] data, int offs, int length, OutputStream out,
            int width, int height)
            throws IOException
        {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data, offs, length));
            // ImageIO.read returns null when no installed reader recognizes the data; in that case
            // nothing is written to out.
            if (src == null)
                return;
            int sw = src.getWidth();
            int sh = src.getHeight();
            // Fits the box keeping the aspect ratio. For an 800x400 source and a 200x200 box, nh =
            // 200*400/800 = 100, so height becomes 100 and width stays 200. For a 400x800 source,
            // nh = 400 is not below 200, so width = 200*400/800 = 100. Integer division rounds
            // each side down.
            int nh = width * sh / sw;
            if (nh < height)
                height = nh;
            else
                width = height * sw / sh;
            // small enough already: send the original bytes as they are
            if (webready && sw / 2 <= width && sh / 2 <= height)
            {
                // The original is reused when each source side is at most twice the fitted side.
                // For example, a 300x150 PNG fitted to 200x100 passes, since 150 <= 200 and 75 <=
                // 100.
                out.write(data, offs, length);
                return;
            }
            // Sources with alpha are drawn into a 4-byte ABGR image and written as PNG. The others
            // go to 3-byte BGR and are written as JPEG, which carries no alpha channel.
            boolean hasAlpha = src.getColorModel().hasAlpha();
            BufferedImage dst = new BufferedImage(width, height, hasAlpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = dst.createGraphics();
            try
            {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(src, 0, 0, width, height, null);
            }
            finally
            {
                // Disposing in finally releases the graphics context even when drawing throws.
                g.dispose();
            }
            ImageIO.write(dst, hasAlpha ? "png" : "jpg", out);
        }
    }

    private static final byte[] SIG_PNG = "PNG".getBytes(TaggedWriter.ANSI);
    private static final byte[] SIG_GIF = "GIF".getBytes(TaggedWriter.ANSI);
    private static final byte[] SIG_BMP = "BM".getBytes(TaggedWriter.ANSI);
    private static final byte[] SIG_JPG0 = "JFIF".getBytes(TaggedWriter.ANSI);
    private static final byte[] SIG_JPG1 = "Exif".getBytes(TaggedWriter.ANSI);

    public static final DataFormat UNKNOWN = new DataFormat("application/octet-stream");

    public static final DataFormat
        PNG = new Image("image/png", true),
        GIF = new Image("image/gif", true),
        BMP = new Image("image/bmp", false),
        JPG = new Image("image/jpeg", true);

    public final String mime;

    private DataFormat(String mime)
    {
        this.mime = mime;
    }

    @Override
    public String toString()
    {
        // Prefixes the MIME type with '#', e.g. "#image/png".
        return "#" + mime;
    }

    /**
     * Checks run in order and the first match wins: "PNG" at offset 1 (after the leading 0x89 byte
     * of a PNG header), "GIF" and "BM" at 0, and "JFIF" or "Exif" at offset 6 of a JPEG. Data
     * shorter than every signature, including length 0, yields UNKNOWN.
     */
    public static DataFormat determine(byte[] data, int offs, int length)
    {
        if (match(data, offs, length, SIG_PNG, 1))
            return PNG;
        if (match(data, offs, length, SIG_GIF, 0))
            return GIF;
        if (match(data, offs, length, SIG_BMP, 0))
            return BMP;
        if (match(data, offs, length, SIG_JPG0, 6))
            return JPG;
        if (match(data, offs, length, SIG_JPG1, 6))
            return JPG;
        return UNKNOWN;
    }

    /**
     * Compares pattern against data starting at offs + poffs. The length test rejects, for
     * instance, a 2-byte slice checked for "PNG" at offset 1, since 1 + 3 > 2, so the loop never
     * reads past the slice.
     */
    private static boolean match(byte[] data, int offs, int length, byte[] pattern, int poffs)
    {
        if (poffs + pattern.length > length)
            return false;
        for (int i=0; i < pattern.length; i++)
            if (data[offs + i + poffs] != pattern[i])
                return false;
        return true;
    }
}
