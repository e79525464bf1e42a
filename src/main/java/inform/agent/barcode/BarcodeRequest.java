/*
 * Renders a barcode image from tagged request fields and answers with the picture's size and
 * encoded bytes. execute reads the request body, getBarcode turns its tags into parameters, and
 * the static drawBarCode encodes the text with ZXing's MultiFormatWriter. It then paints the
 * module matrix into a BufferedImage with optional rotation, human-readable characters and border,
 * and writes it with ImageIO. Size and bytes go into a TaggedWriter when one is given, and the
 * image bytes are also returned, so drawBarCode can be called with a null writer. Rejected
 * parameters produce a 0 by 0 answer with an empty image.
 */
package inform.agent.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class BarcodeRequest extends Request
  {
    /**
     * Tag numbers shared by request and response: 1 to 5, 7 and 8 are read from the request, while
     * 4, 5 and 6 label width, height and image bytes in the response.
     */
    public final static int TAG_BARCODE_FORMAT = 1;
    public final static int TAG_BARCODE_STRING = 2;
    public final static int TAG_BARCODE_IMAGE_FORMAT = 3;
    public final static int TAG_BARCODE_WIDTH = 4;
    public final static int TAG_BARCODE_HEIGHT = 5;
    public final static int TAG_BARCODE_STREAM = 6;
    public final static int TAG_BARCODE_ORIENTATION = 7;
    public final static int TAG_BARCODE_SYMB_VISIBLE = 8;

    public BarcodeRequest(RequestHeader rq)
      {
        super(rq, RequestDuration.NORMAL);
      }

    @Override
    public void execute() throws Throwable
      {
        TaggedReader reqReader = createRequestContentReader();
        byte[] content = getBarcode(reqReader);
        if (content != null)
          sendResult(content);
        else
          sendResult();
      }
    
    private byte[] getBarcode(TaggedReader reqReader) throws InformException, IOException, TaggedReaderException, Exception
      {
        // -1 lies outside every BarcodeFormat index, so a request without a format tag is rejected
        // by drawBarCode and yields the empty answer.
        int format = -1; 
        String text = "";
        int width = 0;
        int height = 0;
        // Image format name handed to ImageIO.write; BMP when the request gives none.
        String imageFormat = "BMP";
        int orientation = 0;
        boolean symbVisible = false;

        // Tags may come in any order; a repeated tag overwrites the earlier value, and tags not
        // listed are passed over by the switch.
        while (reqReader.next())
          {
            switch (reqReader.getCurrentTag())
              {
                case TAG_BARCODE_FORMAT:
                  format = reqReader.getInt();
                  break;
                case TAG_BARCODE_STRING:
                  text = reqReader.getString();
                  break;
                case TAG_BARCODE_IMAGE_FORMAT:
                  imageFormat = reqReader.getString();
                  break;
                case TAG_BARCODE_WIDTH:
                  width = reqReader.getInt();
                  break;
                case TAG_BARCODE_HEIGHT:
                  height = reqReader.getInt();
                  break;
                case TAG_BARCODE_ORIENTATION:
                  orientation = reqReader.getInt();
                  break;
                case TAG_BARCODE_SYMB_VISIBLE:
                  // The presence of this tag alone turns symbols on; its value is never read.
                  symbVisible = true;
              }
          }
        
        if (symbVisible) // no symbols for 2D codes
          if (format == 10 || format == 11)
            symbVisible = false;

        // drawBarCode writes width, height and image into this writer; its own return value is
        // discarded because the answer is the tagged bytes collected in out.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(out);
        drawBarCode(writer, format, text, width, height, imageFormat, orientation, symbVisible);

        return out.toByteArray();
      }
    
    public static byte[] drawBarCode(TaggedWriter writer, int format, String text, int width, int height, String imageFormat, int orientation, boolean symbVisible) throws Exception
      {
        // Defaults: no border, a background of 0x00FFFFFF, and a border width of 10 that has no
        // effect while the border is off.
        return drawBarCode(writer, format, text, width, height, imageFormat, orientation, symbVisible, false, 0x00FFFFFF, 10);
      }

    public static byte[] drawBarCode(TaggedWriter writer, int format, String text, int width, int height, String imageFormat, int orientation, boolean symbVisible, boolean borderVisible, int bgColor, int borderWidthDesired) throws Exception
      {
        // symbHeight and fontSize are in pixels and change only for formats that allow symbols;
        // offset later becomes the first dark column of the top matrix row.
        int symbHeight = 0;
        int fontSize = 10;
        int offset = 0;
        int gapCount = 0;
        // The border is taken off both sides of the requested size so the finished picture keeps
        // that size: 200 by 100 with a border of 10 leaves a 180 by 80 barcode area, while
        // orgWidth and orgHeight keep the full size for the frame.
        int borderWidth = (!borderVisible ? 0 : borderWidthDesired);
        int orgWidth = width;
        int orgHeight = height;
        width -= (borderWidth*2);
        height -= (borderWidth*2);
        
        // Swap the red and blue channels of the background color
        int r = bgColor >> 16 & 0xFF; 
        int g = bgColor >> 8 & 0xFF; 
        int b = bgColor & 0xFF;
        // Example: 0x00112233 gives r 0x11, g 0x22, b 0x33 and becomes 0x00332211.
        bgColor = r | (g << 8) | (b << 16);
        
        // symbols only for 1D codes
        switch (format)
          {
            // Only these format indices get a 50 px symbol strip and a 36 px font; every other
            // format forces symbVisible off, whatever the caller asked.
            case 2:
            case 4:
            case 6:
            case 7:
            case 10:
              symbHeight = 50; // Px
              fontSize = 36; // Px
              break;
            default:
              symbVisible = false; 
          }

        // w and h stay 0 when the parameters are rejected, and that is what the writer then
        // records.
        int w = 0;
        int h = 0;
        
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        
        // Parameters are not ok, dont try to generate the barcode
        if (text.equals("") || (format < 0 || format >= BarcodeFormat.values().length) || (width <= 0 || height <= 0) || imageFormat.equals(""))
          {  
            // just return
          }
        else
          {
            // The number is used as a position in ZXing's BarcodeFormat.values(), which the range
            // check above keeps within bounds.
            BarcodeFormat bFormat = BarcodeFormat.values()[format];
            MultiFormatWriter barcodeWriter = new MultiFormatWriter();
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF8");
            
            BitMatrix matrix = null; 
            
            // For orientations 2 and 3 the requested sides are swapped before encoding and swapped
            // back when the image is sized. Example: 300 by 100 with orientation 2 encodes a 100
            // by 300 matrix and yields a 300 by 100 image.
            if (orientation == 2 || orientation == 3)
              matrix = barcodeWriter.encode(text, bFormat, height, width, hints);
            else
              matrix = barcodeWriter.encode(text, bFormat, width, height, hints);
            
            // The matrix can differ from the requested size, so the image takes its dimensions
            // from the matrix, not from width and height.
            int mw = matrix.getWidth();
            int mh = matrix.getHeight();
            
            if (orientation == 2 || orientation == 3)
              {
                w = mh;
                h = mw;
              }
            else
              {
                w = mw;
                h = mh;
              }
            
            // Built with 0 and the swapped background; the colour model and the on and off colours
            // below are all read back from this config.
            MatrixToImageConfig config = new MatrixToImageConfig(0, bgColor);
            
            BufferedImage image  = new BufferedImage(w, h, config.getBufferedImageColorModel());
            int onColor = config.getPixelOnColor();
            int offColor = config.getPixelOffColor(); 
            
            // Each image pixel is mapped back to a matrix cell. Orientation 1 reads columns right
            // to left, and 2 and 3 exchange axes; with orientation 3 and a 300 by 100 image, pixel
            // (0, 0) reads cell (99, 0).
            for (int x = 0; x < w; x++)
              {
                for (int y = 0; y < h; y++)
                  {
                    int mx = 0;
                    int my = 0;
                    
                    switch (orientation)
                      {
                        case 1: // VE 180 degrees
                          mx = w - 1 - x; 
                          my = y;
                          break;              
                        case 2: // VE -90 degrees
                          mx = y; 
                          my = w - 1 - x;               
                          break;     
                        case 3: // VE +90 degrees
                          mx = h - 1 - y; 
                          my = x;               
                          break;     
                        default: // VE normal
                          mx = x; 
                          my = y;
                          break;
                      }
                    
                    boolean matrixBool = false;
                    
                    // Cells outside the matrix are painted with the off colour.
                    if ((mx >= 0 && mx < mw) && (my >= 0 && my < mh))
                      matrixBool = matrix.get(mx, my);
                    
                    image.setRGB(x, y, (matrixBool ? onColor : offColor));
                  }
              }
        
            // Finds the first and last dark module in the matrix's top row so the characters can
            // be spread across the bars.
            if (symbVisible)
              {
                int firstPos = 0;
                int lastPos = 0;

                for (int x = 0; x < mw; x++)
                  {
                    if (firstPos == 0 && matrix.get(x, 0))
                      firstPos = x;
    
                    if (matrix.get(x, 0))
                      lastPos = x;
                  }
                
                int sw;
                offset = firstPos;

                if (orientation == 2 || orientation == 3)
                  {
                    int sh = mw; 
                    sw = symbHeight;
                    
                    BufferedImage symbImg = new BufferedImage(sw, sh, config.getBufferedImageColorModel());
                    Graphics2D gsi = symbImg.createGraphics();
                    gsi.setColor(new Color(offColor));
                    gsi.fillRect(0, 0, sw, sh); 
                    
                    gsi.setColor(new Color(0));
                    Font font = new Font("Times New Roman", Font.PLAIN, fontSize); 
                    gsi.setFont(font); 
            
                    FontMetrics fm = gsi.getFontMetrics(); 
                    int strWidth = fm.stringWidth(text); 
                    int gapWidth = fm.stringWidth(" ");
                    int strLength = text.length();
                    // Spaces placed between characters so the text spans firstPos to lastPos.
                    // Example: a 200 px span, 80 px of text, 5 characters and a 9 px space give
                    // 120 / 36 = 3.33, rounded to 3; when the text is wider than the span the
                    // count is negative and no spaces are added.
                    gapCount = Math.round((float) (lastPos - firstPos - strWidth) / ((strLength - 1) * gapWidth));
                    StringBuilder sb = new StringBuilder();
                    
                    for (int i = 0; i < strLength; i++)
                      {
                        sb.append(text.charAt(i));
                        
                        if (i < strLength - 1)
                          for (int j = 0; j < gapCount; j++)
                            sb.append(" ");
                      }
                    
                    AffineTransform fontAT = new AffineTransform();
                    
                    // One quadrant turns the glyphs a quarter turn clockwise in y-down image space
                    // for orientation 2; three quadrants turn them the other way for 3.
                    if(orientation == 2)
                      fontAT.quadrantRotate(1);
                    else 
                      fontAT.quadrantRotate(3);
                    
                    font = font.deriveFont(fontAT);
                    gsi.setFont(font);
                    
                    // The baseline sits fontSize pixels in from the strip's edge, and the text
                    // starts offset pixels along it, from the top for 2 and from the bottom for 3.
                    if(orientation == 2)
                      gsi.drawString(sb.toString(), sw - Math.round(fontSize), offset);
                    else 
                      gsi.drawString(sb.toString(), Math.round(fontSize), sh - offset);
                    
                    gsi.dispose();
                    Graphics2D g2 = image.createGraphics();
                    
                    // The strip covers the left edge of the image for orientation 2 and the right
                    // edge for 3, overwriting those bars.
                    if(orientation == 2)
                      g2.drawImage(symbImg, 0, 0, null);
                    else 
                      g2.drawImage(symbImg, w - sw, 0, null);
                    
                    g2.dispose(); 
                  }
                else
                  {
                    int sh = symbHeight;
                    sw = mw;
          
                    BufferedImage symbImg = new BufferedImage(sw, sh, config.getBufferedImageColorModel());
                    Graphics2D gsi = symbImg.createGraphics();
                    gsi.setColor(new Color(offColor));
                    gsi.fillRect(0, 0, sw, sh); 
                    
                    gsi.setColor(new Color(0));
                    Font font = new Font("Times New Roman", Font.PLAIN, fontSize); 
                    gsi.setFont(font); 
            
                    FontMetrics fm = gsi.getFontMetrics(); 
                    int strWidth = fm.stringWidth(text); 
                    int gapWidth = fm.stringWidth(" ");
                    int strLength = text.length();
                    gapCount = Math.round((float) (lastPos - firstPos - strWidth) / ((strLength-1) * gapWidth));
                    StringBuilder sb = new StringBuilder();
                    
                    for (int i = 0; i < strLength; i++)
                      {
                        sb.append(text.charAt(i));
                        
                        if (i < strLength-1)
                          for (int j = 0; j < gapCount; j++)
                            sb.append(" ");
                      }
                    
                    gsi.drawString(sb.toString(), offset, Math.round(fontSize));
                    gsi.dispose();
                    Graphics2D g2 = image.createGraphics();
                    // Pasted over the bottom symbHeight rows, so the characters replace the lower
                    // part of the bars.
                    g2.drawImage(symbImg, 0, h - sh, null);
                    g2.dispose();
                  }
              }
            
            if (borderVisible)
              {
                // The framed picture has the originally requested size, filled with the off
                // colour, with the barcode placed borderWidth pixels in from the top-left corner.
                BufferedImage bordImg = new BufferedImage(orgWidth, orgHeight, config.getBufferedImageColorModel());
                Graphics2D gbi = bordImg.createGraphics(); 
                gbi.setColor(new Color(offColor));
                gbi.fillRect(0, 0, orgWidth, orgHeight);
                gbi.drawImage(image, borderWidth, borderWidth, null);
                gbi.dispose();
                // ImageIO.write returns false and writes nothing when it has no writer for
                // imageFormat, which leaves the stream empty.
                ImageIO.write(bordImg, imageFormat, stream);
              }
            else
              ImageIO.write(image, imageFormat, stream);
          }   
        
        // A null writer skips the tagged output. The reported width and height are the barcode
        // image's, without the border.
        if (writer != null)
          {
            writer.putInt32(TAG_BARCODE_WIDTH, w);
            writer.putInt32(TAG_BARCODE_HEIGHT, h);
            writer.putRaw(TAG_BARCODE_STREAM, stream.toByteArray());
            writer.flush();
          }

        return stream.toByteArray();
      }

  }
