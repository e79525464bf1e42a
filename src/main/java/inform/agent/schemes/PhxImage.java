/*
 * Extends the image shape with a bound entity id, an optional embedded copy of the bitmap bytes,
 * and brightness, contrast and gamma settings. parse reads the inherited image data from a nested
 * stream and then these fields, re-encoding TIFF content as BMP on the way in. writeTaggedData
 * writes the same layout back. While the bytes are embedded, it writes the inherited size and
 * dimensions as 1, and it writes the format group only when embedding and when a setting differs
 * from its default. assign copies every field, including a fresh copy of the content array.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PhxImage extends Image{

   //Entity ID that this props are bound to
   protected double Node = 0;
   //true, if bitmap data stores in phxPad file
   protected boolean StoreImage = false;
   //true, if PhxImage correspond to custom Image type
   //when it set to true, it's have at least one image format set 
   //(for one of transform)
   protected boolean IsCustomTypeImage = false;

   //data content (if this props is binding and same time if bitmap is stored)
   protected byte[] Content = null;
    
   // Default value for image brightness
   public final static double DefaultBrightness = 50;
   // Default value for image contrast
   public final static double DefaultContrast = 50;
   // Default value for image gamma
   public final static double DefaultGamma = 1;

   // Image brightness 
   protected double Brightness = DefaultBrightness;
   // Image contrast 
   protected double Contrast = DefaultContrast;
   // Image gamma 
   protected double Gamma = DefaultGamma;

   /**
    * Returned by shapeVersion; computed once from four fixed bytes read little-endian.
    */
   private static final int version = LittleEndian.getInt(new byte[] { 0, 0, 0x1d, 0x7 }, 0);

    /**
     * Controls only whether writeTaggedData embeds Content and the format group; it neither loads
     * nor clears Content.
     */
    public void setStoreImage(boolean storeImage) {
        this.StoreImage = storeImage;
    }

    public double getBrightness() {
        return Brightness;
    }

    public double getContrast() {
        return Contrast;
    }

    public double getGamma() {
        return Gamma;
    }

    /**
     * Copies the bytes into a new array so the two shapes never share Content. A null source sets
     * dest's Content to null and returns after the scalar fields are copied.
     */
    @Override
    public void assign(BaseGraphic dest) throws IllegalAccessException, InstantiationException {
        super.assign(dest);
        PhxImage shape = (PhxImage) dest;
        shape.Node = this.Node;
        shape.StoreImage = this.StoreImage;
        shape.IsCustomTypeImage = this.IsCustomTypeImage;
        shape.Brightness = this.Brightness;
        shape.Contrast = this.Contrast;
        shape.Gamma = this.Gamma;
        if (this.Content == null) {
            shape.Content = null;
            return;
        }
        int count = this.Content.length;
        shape.Content = new byte[count];
        for (int i = 0; i < count; i++)
            shape.Content[i] = this.Content[i];
    }

    /**
     * Reads until tag 0 and ignores unknown tags, and a missing nested stream under 0x03 skips the
     * inherited data. For TAG_FORMAT it moves past that tag and reads a stream under tag 202,
     * matching the empty TAG_FORMAT tag and the 202 stream that writeTaggedData writes.
     */
    @Override
    protected void parse(SchemeParser parser, TaggedReader reader) throws IOException, TaggedReaderException, InformException {
        TaggedReader streamReader = null;
        while(reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 0x03:
                    streamReader = reader.getStreamReader();
                    if (streamReader != null) {
                        super.parse(parser, streamReader);
                    }
                    break;
                case TAG_FORMAT:
                    reader.skip();
                    streamReader = reader.getStreamReader(202);
                    this.readTaggedImageFormat(streamReader);
                    break;
                case TAG_NODE:
                    Node = reader.getDouble();
                    break;
                case TAG_STORE_IMAGE:
                    this.StoreImage = reader.getBoolean();
                    break;
                case TAG_CONTENT:
                    // Stored content passes through TIFF detection, so after loading it holds BMP
                    // bytes whenever the source was TIFF.
                    this.Content = this.getAsBmpContent(reader.getRaw());
                    break;
            }
        }
    }

    public byte[] getContent() {
        return Content;
    }

    /**
     * Keeps the caller's array, so later changes to it show through; only assign makes a copy.
     */
    public void setContent(byte[] content) {
        Content = content;
    }

    /**
     * Returns at once on a null reader. Tags that are absent leave the current values, which start
     * at the defaults.
     */
    void readTaggedImageFormat(TaggedReader reader) throws IOException{
       if (reader == null)
            return;
       while(reader.next()){
          switch(reader.getCurrentTag()){
             case TAG_FORMAT_BRI:
                 this.Brightness = reader.getDouble();
                 break;
             case TAG_FORMAT_CON:
                 this.Contrast = reader.getDouble();
                 break;
              case TAG_FORMAT_GAM:
                 this.Gamma = reader.getDouble();
                 break;

           }
       } 
    }

    /**
     * Returns null for null input, and returns unchanged any data shorter than four bytes or
     * without either TIFF header (little-endian II*\0 or big-endian MM\0*). TIFF data is decoded,
     * drawn onto a TYPE_INT_RGB image of the same size, which drops any alpha, and re-encoded as
     * BMP. When ImageIO finds no reader for the data, an InformException is thrown.
     */
    private byte[] getAsBmpContent(byte[] data) throws IOException, InformException {
        if (data == null) {
            return null;
        }
        final byte[] TIFF1 = {0x49, 0x49, 0x2A, 0x00}; //49 49 2A 00
        final byte[] TIFF2 = {0x4D, 0x4D, 0x00, 0x2A}; //4D 4D 00 2A
        if (data.length < 4) {
            return data;
        }
        if (TIFF1[0] == data[0] && TIFF1[1] == data[1] && TIFF1[2] == data[2] && TIFF1[3] == data[3] ||
            TIFF2[0] == data[0] && TIFF2[1] == data[1] && TIFF2[2] == data[2] && TIFF2[3] == data[3]) {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new InformException("Java 8 not supported. Need version from Java 9");
            }
            BufferedImage convertedImage = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_INT_RGB);
            convertedImage.createGraphics().drawRenderedImage(image, null);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(convertedImage, "bmp", out);
            return out.toByteArray();
        }


        return data;
    }

    @Override
    protected void actualPaint(Graphics2D g2d, SchemeEngine engine) throws IllegalAccessException, InstantiationException {

    }

    @Override
    public int shapeType() {
        return 218;
    }

    @Override
    public int shapeVersion() {
        return version;
    }

    /**
     * The inherited data goes into its own buffer and then under raw tag 3, where parse expects
     * it.
     */
    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);
        // While the bitmap is embedded, the inherited record is written with ImageSize, BmpWidth
        // and BmpHeight set to 1, and the real values are put back afterwards. Because the method
        // is synchronized, other synchronized methods of this object cannot run while the 1s are
        // in place.
        if (StoreImage && Content != null) {
            //temporarily write image size and dimensions as 1
            int oldImageSize = ImageSize;
            int oldBmpWidth = BmpWidth;
            int oldBmpHeight = BmpHeight;
            ImageSize = 1;
            BmpWidth = 1;
            BmpHeight = 1;
            super.writeTaggedData(subWriter, clipboard, simult);
            ImageSize = oldImageSize;
            BmpWidth = oldBmpWidth;
            BmpHeight = oldBmpHeight;
        } else {
            super.writeTaggedData(subWriter, clipboard, simult);
        }
        subWriter.flush();

        if (os.size() > 0) {
            writer.putRaw(3, os);
        }
        // A zero Node is not written, so parsing leaves it at its initial 0.
        if (Node != 0) {
            writer.putDouble(TAG_NODE, Node);
        }
        // Nothing about the stored image is written while StoreImage is false, even if Content is
        // set.
        if (this.StoreImage) {
            writer.putBool(TAG_STORE_IMAGE, StoreImage);
            if (Content != null) {
                writer.putRaw(TAG_CONTENT, Content);
            }
            os = new ByteArrayOutputStream();
            subWriter = new TaggedWriter(os);
            writeTaggedImageFormat(subWriter);
            subWriter.flush();
            // The format group is written only if at least one setting differs from its default,
            // as an empty TAG_FORMAT tag followed by the values in a stream under 202.
            if (os.size() > 0) {
                writer.putEmpty(TAG_FORMAT);
                writer.putRaw(202, os);
            }
        }
        writer.flush();
    }

    /**
     * Each value is compared to its default with SchemeUtils.isEqual, and defaults are left out;
     * for example, Brightness 50, Contrast 60 and Gamma 1 write only TAG_FORMAT_CON.
     */
    private synchronized void writeTaggedImageFormat(TaggedWriter writer) throws IOException {
        if (!SchemeUtils.isEqual(this.Brightness, DefaultBrightness)) {
            writer.putDouble(TAG_FORMAT_BRI, this.Brightness);
        }
        if (!SchemeUtils.isEqual(this.Contrast, DefaultContrast)) {
            writer.putDouble(TAG_FORMAT_CON, this.Contrast);
        }
        if (!SchemeUtils.isEqual(this.Gamma, DefaultGamma)) {
            writer.putDouble(TAG_FORMAT_GAM, this.Gamma);
        }
    }

    // node
    public static final int TAG_NODE                = 0x33;
    // Content
    public static final int TAG_CONTENT             = 0x72;
    // store immage in file
    public static final int TAG_STORE_IMAGE         = 0x71;
    // format group
    public static final int TAG_FORMAT        		= 0x1D;
    // brightness of image
    public static final int TAG_FORMAT_BRI        	= 0x01;
    // contrast of image
    public static final int TAG_FORMAT_CON        	= 0x02;
    // gamma of image
    public static final int TAG_FORMAT_GAM        	= 0x03;
}
