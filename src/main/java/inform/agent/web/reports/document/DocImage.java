/*
 * Image element of a paragraph whose bytes come from one of three sources read by readTag: raw
 * content, a node fetched from MtdEngine, or an icon from IconServlet picked by size. afterLoad
 * resolves the source, with a node id taking precedence over an icon id. For formats other than
 * EMF and WMF, it then works out the type and the size in millimetres from the image data when no
 * size was given or proportional scaling was requested. Explicit width or height tags switch
 * autoSize off.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.web.IconServlet;
import inform.agent.web.utils.ImageInfo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class DocImage
extends DocComponent
{
    // ---------------------------------------------------------------------
    //   image types
    // ---------------------------------------------------------------------

    public static final int IMAGE_TYPE_UNKNOWN = 0;
    public static final int IMAGE_TYPE_BMP     = 1;
    public static final int IMAGE_TYPE_ICON    = 2;
    public static final int IMAGE_TYPE_WMF     = 3;
    public static final int IMAGE_TYPE_EMF     = 4;
    public static final int IMAGE_TYPE_GIF     = 5;
    public static final int IMAGE_TYPE_JPEG    = 6;
    public static final int IMAGE_TYPE_PNG     = 7;

    // ---------------------------------------------------------------------
    //   properties
    // ---------------------------------------------------------------------

    public @Override Type getType() { return Type.IMAGE; }
    /**
     * Returns this class's own parent field, set in the constructor.
     */
    public @Override IDocumentElement getParent() { return parent; }
    public byte[] getImageContent() { return imageContent; }
    public void setImageContent( byte[] d ) { imageContent = d; }
    public int getImageType() { return imageType; }
    public String getUrlLink() { return urlLink; }
    public boolean getUseMultiCell() { return useMultiCell; }

    // ---------------------------------------------------------------------
    //   constructor
    // ---------------------------------------------------------------------

    public DocImage(IDocumentElement parent)
    {
        // The document is taken from the parent, so the parent must not be null.
        super(parent.getDocument());
        this.parent = parent;
        this.imageContent = null;
    }

    // ---------------------------------------------------------------------
    //   beforeLoad()
    // ---------------------------------------------------------------------

    public @Override void beforeLoad()
    throws InformException, IOException
    {
    }

    // ---------------------------------------------------------------------
    //   readTag()
    // ---------------------------------------------------------------------

    public @Override void readTag(int tag, TaggedReader in)
    throws IOException, InformException
    {
        switch ( tag )
        {
        case 43:
            // Tag 43 holds the image bytes directly; afterLoad replaces them when a node or icon
            // id is also present.
            imageContent = in.getRaw();
            break;
        case 2:
            // An explicit width or height turns off automatic sizing; the value is kept as the
            // target for proportional scaling.
            width = in.getDouble();
            autoSize = false;
            break;
        case 3:
            height = in.getDouble();
            autoSize = false;
            break;
        case 41:
            imageId = in.getInt();
            break;
        case 42:
            // Tag 42 selects the icon size in pixels: 0, 1 and 2 give 16, 24 and 32, and anything
            // else gives 16.
            switch ( in.getInt() )
            {
            case 0:
                imageSize = 16;
                break;

            case 1:
                imageSize = 24;
                break;

            case 2:
                imageSize = 32;
                break;

            default:
                imageSize = 16;
                break;
            }
            break;
        case 40:
            in.skip();
            // Tag 40 skips one value and then reads the node id as a double; a nonzero id makes
            // afterLoad fetch the content from MtdEngine.
            nodeId = in.getDouble(151);
            break;
        case 47:
            // Tags 47 and 50 are flags whose presence alone sets them.
            proportional = true;
            break;
        case 48:
            imageType = in.getInt();
            break;
        case 49:
            urlLink = in.getAnsi();
            break;
        case 50:
            useMultiCell = true;
            break;
        }
    }

    // centers a smaller icon on a transparent square of imageSize
    private void updateIconContent( byte[] data, int size )
    throws IOException
    {
        // Icons already at least imageSize keep their bytes unchanged.
        if ( (size) >= imageSize )
            return;

        // Offset that centres the icon: a 16 px icon on a 32 px square gets delta 8, and an odd
        // gap such as 24 against 17, 3.5, is rounded up to 4.
        int delta = Math.round((imageSize - size) / 2F);

        ByteArrayInputStream in = new ByteArrayInputStream(data);
        BufferedImage src = ImageIO.read(in);
        BufferedImage dst = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = dst.createGraphics();
        g2.drawImage(src, delta, delta, null);
        g2.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "png", out);
        // The padded result is re-encoded as PNG.
        imageContent = out.toByteArray();
    }

    // ---------------------------------------------------------------------
    //   afterLoad()
    // ---------------------------------------------------------------------

    public @Override void afterLoad()
    throws InformException, IOException
    {
        if ( nodeId != 0 )
        {
            imageContent = MtdEngine.getNodeContent(nodeId);
        }
        else if ( imageId > 0 )
        {
            IconServlet.CacheEntry.Bytes[] images = IconServlet.image(imageId);
            if ( images != null && images.length > 0 )
            {
                // Scans from index 1 while sizes stay at or above imageSize, then steps back one,
                // taking the last entry of that leading run: with sizes 32, 24, 16 and imageSize
                // 24 it stops at i = 2 and uses index 1 (24 px). If the second entry is already
                // smaller, or there is only one, index 0 is used.
                int i = 1;
                for ( ; (i < images.length) && (images[i].size >= imageSize); ++i )
                    ;
                --i;

                imageContent = images[i].data;
                // A chosen icon smaller than imageSize is padded up to imageSize; imageType
                // becomes PNG either way.
                updateIconContent(images[i].data, images[i].size);
                imageType = IMAGE_TYPE_PNG;
            }
        }

        // EMF and WMF keep the width and height read from the stream, and no size detection is
        // attempted for them.
        if ( (imageType == IMAGE_TYPE_EMF) || (imageType == IMAGE_TYPE_WMF) )
            return;

        // calculate size if not given
        if ( (autoSize || proportional) && imageContent != null )
        {
            ByteArrayInputStream bs = new ByteArrayInputStream(imageContent);
            ImageInfo ii = new ImageInfo();
            ii.setInput(bs);
            // Stream-given sizes are saved and the fields zeroed; whatever the steps below leave
            // at zero is restored from these at the end.
            double width_org = this.width;
            double height_org = this.height;
            this.width = 0F;
            this.height = 0F;

            // Detection runs when the type is unknown or no size was given at all; otherwise width
            // and height stay zero here and are restored below.
            if ( imageType == IMAGE_TYPE_UNKNOWN || ((width_org == 0F) && (height_org == 0F)))
            {
                if ( ii.check() )
                {
                    // Maps ImageInfo's format code onto an IMAGE_TYPE constant; a code outside
                    // these cases leaves imageType as it was, and data ImageInfo can't read
                    // throws.
                    switch ( ii.getFormat() )
                    {
                    case 3:
                        imageType = IMAGE_TYPE_BMP;
                        break;
                    case 1:
                        imageType = IMAGE_TYPE_GIF;
                        break;
                    case 2:
                        imageType = IMAGE_TYPE_PNG;
                        break;
                    case 0:
                        imageType = IMAGE_TYPE_JPEG;
                        break;
                    }
                }
                else
                    throw new InformException("Unsupported image format");

                double width_mm = ii.getPhysicalWidthInch() * 25.4;
                double height_mm = ii.getPhysicalHeightInch() * 25.4;
                // A negative physical size means no resolution was found, so pixels are taken at
                // 96 dpi: 96 px gives 25.4 mm and 192 px gives 50.8 mm.
                if ( (width_mm < 0F) || (height_mm < 0F) )
                {
                    width_mm = 25.4 * ii.getWidth() / 96;
                    height_mm = 25.4 * ii.getHeight() / 96;
                }
                this.width = width_mm;
                this.height = height_mm;
            }

            // Scales to the given width while keeping the aspect ratio: a detected 50 x 20 mm
            // image with width 100 becomes 100 x 40 mm.
            if ( proportional && (this.width != 0F) && (width_org != 0F) )
            {
                this.height = (this.height * width_org) / this.width;
                this.width = width_org;
            }

            // Any zero dimension at this point falls back to the stream-given pair, which may
            // itself be zero.
            if ( (this.height == 0F) || (this.width == 0F) )
            {
                this.height = height_org;
                this.width = width_org;
            }
        }
    }

    // ---------------------------------------------------------------------
    //   data members
    // ---------------------------------------------------------------------

    private byte[] imageContent;
    private final IDocumentElement parent;
    /**
     * Cleared by tags 2 or 3.
     */
    private boolean autoSize = true;
    /**
     * Target icon edge in pixels.
     */
    private int imageSize = 16;
    private int imageId = 0;
    /**
     * Nonzero makes afterLoad load the content from MtdEngine.
     */
    private double nodeId = 0.0f;
    private boolean proportional = false;
    private int imageType = IMAGE_TYPE_UNKNOWN;
    private String urlLink = "";
    private boolean useMultiCell = false;
}
