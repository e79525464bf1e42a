package inform.agent.schemes.converters.vsdx;

import inform.adt.LittleEndian;
import inform.agent.schemes.PhxImage;
import inform.agent.schemes.SchemeEngine;
import inform.agent.schemes.SchemeUtils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import org.apache.poi.hemf.usermodel.HemfPicture;
import org.apache.poi.hwmf.usermodel.HwmfPicture;

/**
 * Turns EMF and WMF pictures into bitmap images: the metafile is drawn into a raster, which becomes
 * the image's pixels and its PNG content. The image size in millimetres is the picture's own size.
 */
public class EmfReader {
    /**
     * Picture size in pixels for a WMF that carries no size of its own.
     */
    public static final int DEFAULT_PIXELS = 1024;
    // Наибольшая сторона растра в пикселях
    private static final int MAX_PIXELS = 4096;
    // Растр строится с разрешением 96 точек на дюйм
    private static final double PIXELS_PER_POINT = 96.0 / 72.0;
    /**
     * 25.4 millimetres per inch over 72 points per inch.
     */
    private static final double MM_PER_POINT = 25.4 / 72.0;

    private final SchemeEngine engine;

    public EmfReader(SchemeEngine engine) {
        this.engine = engine;
    }

    /**
     * EMF starts with the header record (type 1) and has the signature " EMF" at offset 40.
     */
    public static boolean isEmf(byte[] content) {
        // The length check comes first so that reading the int at offset 40 stays within the
        // array.
        return content != null && content.length >= 44 && LittleEndian.getInt(content, 0) == 1 && LittleEndian.getInt(content, 40) == 0x464D4520;
    }

    /**
     * WMF starts either with the placeable header key 0x9AC6CDD7 or with the standard header: type
     * 1 or 2, header size 9 words, version 0x0100 or 0x0300.
     */
    public static boolean isWmf(byte[] content) {
        // The standard header is 18 bytes long, so shorter content cannot be a WMF.
        if (content == null || content.length < 18) {
            return false;
        }
        if (LittleEndian.getInt(content, 0) == 0x9AC6CDD7) {
            return true;
        }
        int type = LittleEndian.getShort(content, 0);
        int version = LittleEndian.getShort(content, 4);
        return (type == 1 || type == 2) && LittleEndian.getShort(content, 2) == 9 && (version == 0x0100 || version == 0x0300);
    }

    public PhxImage parseEmfImage(byte[] content) throws IOException {
        HemfPicture picture = new HemfPicture(new ByteArrayInputStream(content));
        Dimension2D size = picture.getSize();
        // With no usable size, DEFAULT_PIXELS is taken at 96 dpi: 1024 / (96 / 72) = 768 points.
        double width = size.getWidth() > 0 ? size.getWidth() : DEFAULT_PIXELS / PIXELS_PER_POINT;
        double height = size.getHeight() > 0 ? size.getHeight() : DEFAULT_PIXELS / PIXELS_PER_POINT;
        return createImage(width, height, picture::draw);
    }

    /**
     * @param width  Picture width in pixels, used when the WMF has no placeable header
     * @param height Picture height in pixels, used when the WMF has no placeable header
     */
    public PhxImage parseWmfImage(byte[] content, int width, int height) throws IOException {
        HwmfPicture picture = new HwmfPicture(new ByteArrayInputStream(content));
        double w, h;
        // With a placeable header, the picture's own size is used and the caller's width and
        // height are ignored.
        if (picture.getPlaceableHeader() != null) {
            Dimension2D size = picture.getSize();
            w = size.getWidth();
            h = size.getHeight();
        } else {
            // Pixels become points at 96 dpi. A non-positive size falls back to DEFAULT_PIXELS, so
            // 1024 px gives 768 points.
            w = (width > 0 ? width : DEFAULT_PIXELS) / PIXELS_PER_POINT;
            h = (height > 0 ? height : DEFAULT_PIXELS) / PIXELS_PER_POINT;
        }
        return createImage(w, h, picture::draw);
    }

    /**
     * Draws the picture of the given size in points into a raster at 96 dpi, its longer side kept
     * within MAX_PIXELS. The image keeps the raster as its pixels and as PNG content; its sides are
     * the picture size in millimetres.
     */
    private PhxImage createImage(double width, double height, BiConsumer<Graphics2D, Rectangle2D> draw) throws IOException {
        // The scale is 96 dpi unless the longer side would pass MAX_PIXELS. For example, 6000 x
        // 3000 points gives a scale of 4096 / 6000 and a 4096 x 2048 raster. A zero-sized picture
        // still gets a 1 x 1 raster.
        double scale = Math.min(PIXELS_PER_POINT, MAX_PIXELS / Math.max(width, height));
        BufferedImage bmp = new BufferedImage(Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale)), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bmp.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The picture is drawn across the whole raster, so it fills the bitmap exactly.
            draw.accept(g, new Rectangle2D.Double(0, 0, bmp.getWidth(), bmp.getHeight()));
        } finally {
            g.dispose();
        }
        // The pixel data and the PNG are both taken from this one converted raster, so they match.
        BufferedImage abgr = SchemeUtils.transformImageToABGR(bmp);
        PhxImage image = new PhxImage();
        image.setEngine(engine);
        image.setBmp(SchemeUtils.getImagePixels24(abgr));
        image.setBmpWidth(abgr.getWidth());
        image.setBmpHeight(abgr.getHeight());
        // The image size is the length of the raw pixel data, not of the PNG.
        image.setImageSize(image.getBmp().length);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(abgr, "PNG", out);
            image.setContent(out.toByteArray());
        }
        image.setStoreImage(true);
        // The sides come from the picture size, not from the raster, so capping by MAX_PIXELS
        // lowers the resolution but not the physical size.
        image.setSideX(width * MM_PER_POINT);
        image.setSideY(height * MM_PER_POINT);
        return image;
    }
}
