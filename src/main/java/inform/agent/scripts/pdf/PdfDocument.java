/*
 * Exposes a PDF document to scripts. Static factories load it with PDFBox from a mounted file, a
 * binary object or a datasource field. The tagged methods then read page metrics, draw barcodes,
 * stamps, text and polylines, add tiled watermarks, add pages and save the result back to a binary
 * object. Positions come in as millimetres measured from the page's top-left corner, and
 * getTranslatedCoord turns them into PDF points measured from the bottom. Stamps, text and lines
 * are wrapped in an optional-content layer, which lets clearStampLayer strip them later. Fonts are
 * resolved through an ini file in the agent home's fonts directory; AWT fonts are cached
 * statically and PDF fonts per instance.
 */
package inform.agent.scripts.pdf;

import com.google.zxing.BarcodeFormat;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.IntegerIntegerMap;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.barcode.BarcodeRequest;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobField;
import inform.agent.scripts.BlobFileField;
import inform.agent.scripts.DatasourceField;
import inform.agent.web.utils.HorizontalAlign;
import inform.common.SmartScriptableObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;

/**
 * Script-visible wrapper around one loaded PDDocument held in _pdf. Each method that takes a page
 * index treats it as 1-based and rejects values outside 1..page count with the bad-page-index
 * message.
 */
@SuppressWarnings("squid:HiddenFieldCheck")
public class PdfDocument extends SmartScriptableObject {

    /**
     * User-facing error texts. The ones containing %s are filled through String.format with the
     * file name, the field type or the page index.
     */
    private static final String MESSAGE_MISSINGFILE = "Не удалось найти файл '%s'. Проверьте правильность указания имени и " +
            "месторасположения файла.";
    private static final String MESSAGE_EMPTYBINARY = "Невозможно прочитать PDF-документ из пустого бинарного объекта";
    private static final String MESSAGE_EMPTYFIELD = "Невозможно прочитать PDF-документ из пустого поля источника данных";
    private static final String MESSAGE_BADFIELDTYPE_READ = "Невозможно прочитать PDF-документ из поля источника данных c типом '%s'";
    private static final String MESSAGE_BAD_PAGE_INDEX = "Индекс страницы '%s' находится за границами допустимого диапазона страниц";
    private static final String MESSAGE_EMPTYTEXT = "Текст не должен быть пустым";
    private static final String MESSAGE_FONTABSENT = "Файл шрифта не найден";
    /**
     * Layer name used by putStamp and clearStampLayer when the given name is void or equals
     * undefined ignoring case. putText and putLine use it when the layerName option is absent or
     * void.
     */
    private static final String DEFAULT_LAYER_NAME = "asmo_stamps";


    /**
     * Millimetres per inch. With 72 points per inch, 1 mm is 72/25.4, about 2.835 points.
     */
    private static final double MM_PER_INCH = 25.4;
    /**
     * Dash patterns for putLine in PDF user-space units, giving alternating on and off lengths.
     * SOLID has a zero gap, so its line never breaks. Example: DASH draws 21 units, skips 9 and
     * repeats.
     */
    private static final float[] PEN_PATTREN_SOLID = new float[]{15, 0};
    private static final float[] PEN_PATTREN_DASH = new float[]{21, 9};
    private static final float[] PEN_PATTREN_DOT = new float[]{6, 6};
    private static final float[] PEN_PATTREN_DASH_DOT = new float[]{18, 9, 6, 9};
    private static final float[] PEN_PATTREN_DASH_DOT2 = new float[]{18, 6, 6, 6, 6, 6};

    /**
     * The open document, set by the factories. The watermark methods replace it with the overlaid
     * result, so every other method reads it afresh instead of holding an earlier reference.
     */
    private PDDocument _pdf = null;
    /**
     * Counter that gives each barcode image in this instance a distinct name: barcode1, barcode2
     * and so on.
     */
    private int _barcodeIndex = 1;

    /**
     * Text items that putStamp paints onto the stamp template. They stay between calls until
     * clearStampItems empties the list, so one list can serve several stamps.
     */
    private final ArrayList<StampItem> _stampItems = new ArrayList<>();



    /**
     * AWT font cache shared by all instances, with one slot per family and style, filled lazily by
     * getFont. AWT fonts are not bound to a document, so they can be static.
     */
    private static Font _arial = null;
    private static Font _arialbd = null;
    private static Font _arialbi = null;
    private static Font _ariali = null;
    private static Font _cour = null;
    private static Font _courbd = null;
    private static Font _courbi = null;
    private static Font _couri = null;
    private static Font _tahoma = null;
    private static Font _tahomabd = null;
    private static Font _times = null;
    private static Font _timesbd = null;
    private static Font _timesbi = null;
    private static Font _timesi = null;
    /**
     * The parsed font ini is built once on first use and shared by all instances. _defaultFont
     * holds the bundled fallback AWT font after its first extraction.
     */
    private static IniFile _ini = null;
    private static Font _defaultFont = null;

    /**
     * Per-instance PDF font cache. A PDType0Font is loaded into one specific PDDocument, so these
     * slots cannot be shared across documents the way the AWT fonts are.
     */
    private PDFont _arialPD = null;
    private PDFont _arialbdPD = null;
    private PDFont _arialbiPD = null;
    private PDFont _arialiPD = null;
    private PDFont _courPD = null;
    private PDFont _courbdPD = null;
    private PDFont _courbiPD = null;
    private PDFont _couriPD = null;
    private PDFont _tahomaPD = null;
    private PDFont _tahomabdPD = null;
    private PDFont _timesPD = null;
    private PDFont _timesbdPD = null;
    private PDFont _timesbiPD = null;
    private PDFont _timesiPD = null;
    private PDFont _defaultFontPD = null;

    /**
     * True when no font ini file was found. In that case getFont and getPDFont skip the ini lookup
     * and go straight to the bundled fallback font. Every constructor call rewrites it.
     */
    private static boolean _iniNotFound;


    /**
     * Only the factories construct instances. Each construction attaches the script scope and
     * re-evaluates whether a font ini exists.
     */
    private PdfDocument(Scriptable scope)
    {
        setParentScope(scope);
        checkFontIniExists();
    }

    /**
     * Sets _iniNotFound to false when the fonts directory under the agent home exists and holds
     * fonts.ini or any other file ending in .ini. A missing directory leaves the flag true. A
     * failed listing (dir.list() returns null) counts as found, so an IniFile construction will
     * still be attempted later.
     */
    private static void checkFontIniExists()
    {
        _iniNotFound = true;
        String dirPath = inform.agent.Ini.HomePath + File.separator + "fonts";
        File dir = new File(dirPath);
        if (!dir.exists())
            return;

        File fontFile = new File(dir, "fonts.ini");
        if (fontFile.exists())
            _iniNotFound = false;
        else {
            String[] lst = (dir.list());
            if (lst == null) {
                _iniNotFound = false;
                return;
            }

            for (String fileName : lst)
                if (fileName != null)
                    if (fileName.endsWith(".ini")) {
                        fontFile = new File(dir, fileName);
                        if (fontFile.exists())
                            _iniNotFound = false;
                    }
        }
    }

    /**
     * Resolves the name through the mounted filesystem. Fails with the missing-file message when
     * the resolved file does not exist; otherwise loads the PDF from it through a buffered
     * random-access reader.
     */
    public static PdfDocument openPdfDocument(Scriptable scope, String fileName) throws IOException
    {
        PdfDocument pdfDoc = new PdfDocument(scope);
        File file = Core.mountfs.resolve(new File(fileName));
        if (!file.exists())
            throw new InformException(String.format(MESSAGE_MISSINGFILE, fileName));

        pdfDoc._pdf = Loader.loadPDF(new RandomAccessReadBufferedFile(file));
        return pdfDoc;
    }

    /**
     * Rejects a zero-size binary before parsing, then loads the PDF from its bytes.
     */
    public static PdfDocument openPdfDocument(Scriptable scope, BinaryObject binary) throws IOException
    {
        PdfDocument pdfDoc = new PdfDocument(scope);
        if (binary.getSize() == 0)
            throw new InformException(MESSAGE_EMPTYBINARY);
        pdfDoc._pdf = Loader.loadPDF(binary.toByteArray());
        return pdfDoc;
    }

    /**
     * A null field fails. A BLOB field must hold raw binary data, a FILE field is read through its
     * file stream, and any other data type fails with the field-type message. When a FILE field
     * yields no stream, a warning is logged and null is returned instead of a document.
     */
    public static PdfDocument openPdfDocument(Scriptable scope, DatasourceField field) throws Exception
    {
        PdfDocument pdfDoc = new PdfDocument(scope);
        if (field.getIsNull())
            throw new InformException(MESSAGE_EMPTYFIELD);

        InputStream is = null;
        switch (field.getDataType())
        {
            case BLOB:
                // A BLOB whose raw type is not BINARY is rejected, and the message names BLOB
                // followed by the raw type in parentheses.
                if (field.getDescriptor().getBlobRawType() != FieldDescriptor.BlobRawType.BINARY)
                    throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ,
                            DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));
                BinaryObject binary = ((BlobField)field).getAsBinary();
                assert binary != null;
                is = new ByteArrayInputStream(binary.toByteArray());
                break;
            case FILE:
                is = ((BlobFileField)field).openFileStream();
                if (is == null) {
                    Core.logger.warn("При открытии документа Pdf файл-поле оказалось пустым.");
                    return null;
                }
                break;
            default:
                throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, field.getDataType()));
        }

        assert is != null;
        // The finally block closes the input stream whether loading succeeds or throws.
        try {
            pdfDoc._pdf = Loader.loadPDF(new RandomAccessReadBuffer(is));
        } finally {
            is.close();
        }

        return pdfDoc;
    }

    @Override
    public String getClassName()
    {
        return "PdfDocument";
    }

    /**
     * Closes the underlying PDFBox document. Any later call on this instance reaches a closed
     * document.
     */
    @FunctionTag
    public void close() throws IOException
    {
        _pdf.close();
    }

    /**
     * Backs the script property pageCount. It counts the pages of the current _pdf, which after a
     * watermark call is the overlaid document.
     */
    @PropertyTag
    public int getpageCount()
    {
        return _pdf.getNumberOfPages();
    }

    /**
     * Builds the barcode text from vals, which is a script array or a single value; null gives an
     * empty string. useCompress chooses between plain concatenation and an abbreviated form built
     * from pieces split at whitespace, plus and minus.
     */
    private String getCompressedStr(boolean useCompress, Object vals)
    {
        if (vals == null)
            return "";

        StringBuilder result = new StringBuilder();
        String[] arr = new String[1];
        // For arrays, every non-null element becomes a string, numbers through NumberConverter. In
        // compress mode each string is split further, so the pieces from all elements form one
        // sequence.
        if (vals instanceof NativeArray) {
            ArrayList<String> arrList = new ArrayList<>();
            Object[] objArr = ((NativeArray) vals).toArray();
            for (Object obj : objArr) {
                if (obj != null) {
                    String str = obj.toString();
                    if (obj instanceof Number)
                        str = NumberConverter.doubleToString(((Number)obj).doubleValue());
                    if (!useCompress)
                        arrList.add(str);
                    else
                        arrList.addAll(Arrays.asList(str.split("[\\s+-]")));
                }
            }
            arr = arrList.toArray(arr);
        }
        else {
            if (!useCompress) {
                arr[0] = String.valueOf(vals);
                if (vals instanceof Number)
                    arr[0] = NumberConverter.doubleToString(((Number) vals).doubleValue());
            }
            else
                arr = String.valueOf(vals).split("[\\s+-]");
        }

        // Plain mode concatenates the strings as they are; for example the array A, B gives AB.
        if (!useCompress) {
            for (String val : arr)
                result.append(val);
            return result.toString();
        }

        // Compress mode keeps only the first three characters of each piece except the last, which
        // stays whole, and upper-cases them all. Example: alpha beta-12 splits into alpha, beta
        // and 12, giving ALPBET12. Adjacent separators produce empty pieces that add nothing.
        for (int i = 0; i < arr.length; i++) {
            if (i == arr.length - 1)
                result.append(arr[i].toUpperCase());
            else if (arr[i].length() <= 3)
                result.append(arr[i].toUpperCase());
            else
                result.append(arr[i].substring(0, 3).toUpperCase());
        }
        return result.toString();
    }


    /**
     * Draws a barcode image on one page and returns the text it encodes. Size and offsets are in
     * millimetres. The image is rendered at resolution dots per inch, or 600 when resolution is
     * below 100. It goes straight into the page content and not into the stamp layer, so
     * clearStampLayer does not remove it.
     */
    @FunctionTag
    public String putBarcode(String barcodeType, int pageIndex, double widthMM, double heightMM, double offsetX, double offsetY, boolean useTopLeftOffset, String orientation, boolean symbVisible,
                             int resolution, boolean useCompress, int bgColor, int borderWidthDesiredMM, Object vals) throws IOException, Exception
    {
        if (pageIndex < 1 || pageIndex > _pdf.getNumberOfPages())
            throw new InformException(String.format(MESSAGE_BAD_PAGE_INDEX, pageIndex));

        PDPage page = _pdf.getPage(pageIndex - 1);
        PDRectangle vRect = page.getMediaBox();
        // Converts the media box from points to mm; for example 595 x 842 points gives about 209.9
        // x 297.0 mm.
        double pageHeight = vRect.getHeight() / 72f * MM_PER_INCH;
        double pageWidth = vRect.getWidth() / 72f * MM_PER_INCH;

        if (pageWidth < widthMM || pageHeight < heightMM)
            throw new InformException("Размеры баркода не должны превышать размеры страницы");

        // EAN-13 is used when the type is void or unrecognised; the other names are matched
        // ignoring case.
        BarcodeFormat format = BarcodeFormat.EAN_13;

        if (!Strings.isVoid(barcodeType))
            if (barcodeType.equalsIgnoreCase("EAN8"))
                format = BarcodeFormat.EAN_8;
            else if (barcodeType.equalsIgnoreCase("CODE39"))
                format = BarcodeFormat.CODE_39;
            else if (barcodeType.equalsIgnoreCase("CODE128"))
                format = BarcodeFormat.CODE_128;
            else if (barcodeType.equalsIgnoreCase("PDF417"))
                format = BarcodeFormat.PDF_417;
            else if (barcodeType.equalsIgnoreCase("QRCODE"))
                format = BarcodeFormat.QR_CODE;

        // Resolutions below 100 fall back to 600.
        int res = 600;
        if (resolution >= 100)
            res = resolution;

        // Converts millimetres to pixels at res dpi: 50 mm at 600 dpi is round(600*50/25.4) = 1181
        // pixels.
        int width = (int) Math.round(res * widthMM / 25.4);
        int height = (int) Math.round(res * heightMM / 25.4);
        int borderWidthDesired = (int) Math.round(res * borderWidthDesiredMM / 25.4);

        String resultStr = getCompressedStr(useCompress, vals);

        // The orientation word maps to a numeric code for drawBarCode. On pages rotated 270
        // degrees the pixel width and height are swapped, and each word maps to a different code
        // than on other pages. An unrecognised word keeps the LeftRight code.
        int orient;
        int pageRotateAngle = page.getRotation();
        switch (pageRotateAngle) {
            case 270: {
                int buf = width;
                width = height;
                height = buf;

                orient = 2;  // LeftRight default
                if (orientation.equalsIgnoreCase("RightLeft"))
                    orient = 3;
                else if (orientation.equalsIgnoreCase("TopBottom"))
                    orient = 1;
                else if (orientation.equalsIgnoreCase("BottomTop"))
                    orient = 0;
                break;
            }
            default: {
                orient = 0;  // LeftRight default
                if (orientation.equalsIgnoreCase("RightLeft"))
                    orient = 1;
                else if (orientation.equalsIgnoreCase("TopBottom"))
                    orient = 2;
                else if (orientation.equalsIgnoreCase("BottomTop"))
                    orient = 3;
                break;
            }
        }

        // Renders the barcode as PNG bytes at the computed pixel size, passing the format's enum
        // ordinal and the border width in pixels.
        byte[] imageContent = BarcodeRequest.drawBarCode(null, format.ordinal(), resultStr, width, height, "PNG", orient, symbVisible, true, bgColor, borderWidthDesired);

        // The image is registered under the current counter suffix, then the counter advances for
        // the next barcode.
        PDImageXObject pdImage = PDImageXObject.createFromByteArray(_pdf, imageContent, "barcode" + _barcodeIndex++);

        // w and h are the on-page extent in mm; they are swapped for pages rotated 270 degrees.
        double x, y, w, h;
        if (pageRotateAngle == 270) {
            w = heightMM;
            h = widthMM;
        }
        else {
            h = heightMM;
            w = widthMM;
        }


        // drawImage anchors at the lower-left corner, so this computes x for the left edge and y
        // for the bottom edge measured from the top. Example on a 297 mm high page: offsetY 10
        // with h 20 gives y = 30, which getTranslatedCoord turns into 267 mm, about 756.9 points
        // from the bottom.
        if (useTopLeftOffset)
            // отступы считаются с левого верхнего угла
            if (pageRotateAngle == 270) {
                x = pageWidth - offsetY - w;
                y = offsetX + h;
            }
            else {
                x = offsetX;
                y = offsetY + h;
            }
        else
            // отступы считаются с правого нижнего угла
            if (pageRotateAngle == 270) {
                // Measured from the bottom-right: the right edge sits offsetX from the page's
                // right edge and the bottom edge offsetY above the page bottom. Pages rotated 270
                // degrees swap the roles of the two offsets.
                x = offsetY;
                y = pageHeight - offsetX;
            }
            else
            {
                x = pageWidth - w - offsetX;
                y = pageHeight - offsetY;
            }

        Point2D point = getTranslatedCoord(x, y, pageHeight);

        // Appends to the existing content with compression. The final true resets the graphics
        // context, so a transform left behind by existing content does not shift the image.
        try (PDPageContentStream contentStream = new PDPageContentStream(_pdf, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            contentStream.drawImage(pdImage, (float) point.getX(), (float) point.getY(), (float) mmTo1_72inch(w), (float) mmTo1_72inch(h));
        }

        return resultStr;
    }

    /**
     * Multiplies each pixel's alpha by modAmount in place, keeps only the low 8 bits of the
     * product and leaves the colour channels untouched. Example: alpha 128 with 0.5 gives 64.
     */
    public static void modAlpha(BufferedImage image, double modAmount) {
        for(int x = 0; x < image.getWidth(); x++) {
            for(int y = 0; y < image.getHeight(); y++) {
                int argb = image.getRGB(x, y);
                int alpha = (argb >> 24) & 0xff;
                alpha = (int)(alpha * modAmount);
                alpha &= 0xff;
                argb &= 0x00FFFFFF;
                argb |= (alpha << 24);
                image.setRGB(x, y, argb);
            }
        }
    }

    /**
     * Removes the marked-content blocks tagged with the named optional-content layer from every
     * page, which is where putStamp, putText and putLine draw. If the layer group is absent from
     * the catalog, it is created, as in the drawing methods.
     */
    @FunctionTag
    public void clearStampLayer(String userLayerName) throws IOException, Exception
    {
        String layerName = (!Strings.isVoid(userLayerName) && !userLayerName.equalsIgnoreCase("undefined")) ? userLayerName : DEFAULT_LAYER_NAME;
        PDDocumentCatalog catalog = _pdf.getDocumentCatalog();
        PDOptionalContentProperties ocprops = catalog.getOCProperties();
        if (ocprops == null)
        {
            ocprops = new PDOptionalContentProperties();
            catalog.setOCProperties(ocprops);
        }
        PDOptionalContentGroup layer = ocprops.getGroup(layerName);
        if (layer == null)
        {
            layer = new PDOptionalContentGroup(layerName);
            ocprops.addGroup(layer);
        }

        // A page without resources cannot resolve a property name, so it is left unchanged.
        for(PDPage page : _pdf.getDocumentCatalog().getPages())
        {
            PDResources resources = page.getResources();
            if (resources == null)
                continue;
            PDFStreamParser parser = new PDFStreamParser(page);
            Collection tokens = parser.parse();
            List newTokens = new ArrayList<>();
            Object obj;
            int tokensListIndex;
            IntegerIntegerMap deletionIndexList = new IntegerIntegerMap();
            Object[] tokensArray = tokens.toArray();
            // Looks for the token sequence /OC, then a property name whose resource is an
            // optional-content group with the layer's name (compared ignoring case), then BDC. The
            // block runs to the first EMC after that BDC. The indices of the /OC token and the EMC
            // are recorded; a block with no EMC is kept.
            for (int index = 0; index < tokensArray.length; ++index)
            {
                obj = tokensArray[index];
                if (obj instanceof COSName && (COSName)obj == COSName.OC)
                {
                    int startIndex = index;
                    PDPropertyList prop;
                    ++index;
                    if (index < tokensArray.length)
                    {
                        obj = tokensArray[index];
                        if (obj instanceof COSName && (prop = resources.getProperties((COSName) obj)) != null
                            && prop instanceof PDOptionalContentGroup
                            && layerName.equalsIgnoreCase(((PDOptionalContentGroup)prop).getName()))
                        {
                             ++index;
                            if (index < tokensArray.length)
                            {
                                obj = tokensArray[index];
                                if (obj instanceof Operator && "BDC".equals(((Operator) obj).getName()))
                                {
                                    int endIndex = -1;
                                    ++index;
                                    for (; index < tokensArray.length; ++index)
                                    {
                                        obj = tokensArray[index];
                                        if (obj instanceof Operator && "EMC".equals(((Operator) obj).getName()))
                                        {
                                            endIndex = index;
                                            break;
                                        }
                                    }
                                    if (endIndex >= 0)
                                        deletionIndexList.put(startIndex, endIndex);
                                }

                            }
                        }
                    }
                }
            }

            // Copies every token that lies outside the recorded ranges. Tokens before each range's
            // start are copied, then copying resumes just past its EMC. Keys are recorded in
            // ascending order because the scan only moves forward. Example: range 5..12 over 20
            // tokens keeps tokens 0..4 and 13..19.
            tokensListIndex = 0;
            for (IntegerIntegerMap.Cursor cursor : deletionIndexList)
            {
                for (; tokensListIndex < cursor.key; tokensListIndex++)
                    newTokens.add(tokensArray[tokensListIndex]);
                tokensListIndex = cursor.value + 1;
            }
            for (; tokensListIndex < tokensArray.length; tokensListIndex++)
                newTokens.add(tokensArray[tokensListIndex]);

            // The kept tokens are written into a new Flate-compressed stream that replaces the
            // page's contents. Every page with resources is rewritten, even when nothing was
            // removed from it.
            PDStream newContents = new PDStream(_pdf);
            try (OutputStream output = newContents.createOutputStream(COSName.FLATE_DECODE))
            {
                ContentStreamWriter writer = new ContentStreamWriter(output);
                writer.writeTokens(newTokens);
            }
            page.setContents(newContents);
        }
    }

    /**
     * Queues a text item for the next putStamp. An align value of center, in any case, centres the
     * text; any other value aligns it left. posX and posY are whole millimetres; fontStyle bit
     * 0x01 means bold and bit 0x02 italic.
     */
    @FunctionTag
    public void addStampItem(String text, String fontName, int fontSize, int fontStyle, int fontColor, int posX, int posY, String align)
    {
        if (align.equalsIgnoreCase("center"))
            _stampItems.add(new StampItem(text, fontName, fontSize, fontStyle, fontColor, posX, posY, HorizontalAlign.CENTER));
        else
            _stampItems.add(new StampItem(text, fontName, fontSize, fontStyle, fontColor, posX, posY, HorizontalAlign.LEFT));
    }

    /**
     * Empties the queue, so the next stamp draws the template without text items.
     */
    @FunctionTag
    public void clearStampItems()
    {
        _stampItems.clear();
    }

    /**
     * Draws a stamp on one page. Queued text items are painted onto the template image, and the
     * result may be rotated and is framed by a border of bgColor. modAlpha then adjusts its
     * transparency, and the image is placed inside the named optional-content layer, where
     * clearStampLayer can find it. Sizes and offsets are in mm.
     */
    @FunctionTag
    public void putStamp(int pageIndex, double widthMM, double heightMM, double offsetX, double offsetY, boolean useTopLeftOffset, String orientation,
                         int bgColor, int borderWidthDesiredMM, BinaryObject stampTemplate, String userLayerName) throws IOException, Exception
    {
        if (stampTemplate == null || stampTemplate.getSize() == 0)
            throw new InformException(MESSAGE_EMPTYBINARY);

        if (pageIndex < 1 || pageIndex > _pdf.getNumberOfPages())
            throw new InformException(String.format(MESSAGE_BAD_PAGE_INDEX, pageIndex));

        PDPage page = _pdf.getPage(pageIndex - 1);
        PDRectangle vRect = page.getMediaBox();
        double pageHeight = vRect.getHeight() / 72f * MM_PER_INCH;
        double pageWidth = vRect.getWidth() / 72f * MM_PER_INCH;

        if ((pageWidth < widthMM) || (pageHeight < heightMM))
            throw new InformException("Размеры штампа не должны превышать размеры страницы");

        // The border is taken from both sides, so twice its width must stay below each dimension;
        // for example a 10 mm wide stamp allows at most a 4 mm border.
        if ((borderWidthDesiredMM * 2 >= widthMM) || (borderWidthDesiredMM * 2 >= heightMM))
            throw new InformException("Отступ перекрывает размеры штампа");


        // The layer name falls back to the default when void or equal to undefined. The catalog's
        // optional-content properties and the group are created on first use.
        String layerName = (!Strings.isVoid(userLayerName) && !userLayerName.equalsIgnoreCase("undefined")) ? userLayerName : DEFAULT_LAYER_NAME;
        PDDocumentCatalog catalog = _pdf.getDocumentCatalog();
        PDOptionalContentProperties ocprops = catalog.getOCProperties();
        if (ocprops == null)
        {
            ocprops = new PDOptionalContentProperties();
            catalog.setOCProperties(ocprops);
        }
        PDOptionalContentGroup layer = ocprops.getGroup(layerName);
        if (layer == null)
        {
            layer = new PDOptionalContentGroup(layerName);
            ocprops.addGroup(layer);
        }


        // Pixel sizes use a fixed 600 dpi. A 40 mm side becomes round(600*40/25.4) = 945 pixels
        // and a 2 mm border becomes 47 pixels, leaving 851 inner pixels for the template.
        int res = 600;
        int widthOrg = (int) Math.round(res * widthMM / 25.4);
        int heightOrg = (int) Math.round(res * heightMM / 25.4);

        int borderWidthDesired = (int) Math.round(res * borderWidthDesiredMM / 25.4);

        int width = widthOrg - 2 * borderWidthDesired;
        int height = heightOrg - 2 * borderWidthDesired;

        // Colours arrive with red in the low byte (0xBBGGRR). Swapping the outer bytes gives the
        // 0xRRGGBB layout that java.awt.Color expects. Example: 0x0000FF becomes 0xFF0000, pure
        // red.
        int r = (bgColor >> 16) & 0xFF;
        int g = (bgColor >> 8) & 0xFF;
        int b = bgColor & 0xFF;
        bgColor = r | (g << 8) | (b << 16);

        // ориентация
        int orient = 0;
        // Codes 2 and 3 are the ones that later rotate the template by 90 and 270 degrees. On
        // pages rotated 270 degrees the words map to shifted codes, so LeftRight there yields code
        // 2 and a rotated template.
        int pageRotateAngle = page.getRotation();
        switch (pageRotateAngle) {
            case 270: {

                orient = 2;  // LeftRight default
                if (orientation.equalsIgnoreCase("RightLeft"))
                    orient = 3;
                else if (orientation.equalsIgnoreCase("TopBottom"))
                    orient = 1;
                else if (orientation.equalsIgnoreCase("BottomTop"))
                    orient = 0;
                break;
            }
            default: {
                orient = 0;  // LeftRight default
                if (orientation.equalsIgnoreCase("RightLeft"))
                    orient = 1;
                else if (orientation.equalsIgnoreCase("TopBottom"))
                    orient = 2;
                else if (orientation.equalsIgnoreCase("BottomTop"))
                    orient = 3;
                break;
            }
        }


        // ==== нанесение текста ====

        BufferedImage sti = ImageIO.read(new ByteArrayInputStream(stampTemplate.toByteArray()));
        // ImageIO.read returns null when no reader recognises the bytes; that case is reported as
        // a bad picture format.
        if (sti == null)
            throw new InformException("Некорректный формат рисунка");

        // Each queued item is painted directly onto the decoded template, before any scaling or
        // rotation. Null items and items whose font cannot be resolved are skipped.
        Graphics2D stg = sti.createGraphics();
        for (int i = 0; i < _stampItems.size(); i++) {
            StampItem item = _stampItems.get(i);
            if (item == null)
                continue;

            // Applies the same 0xBBGGRR to 0xRRGGBB swap as for the background colour.
            int rc = (item.fontColor >> 16) & 0xFF;
            int gc = (item.fontColor >> 8) & 0xFF;
            int bc = item.fontColor & 0xFF;
            int itemColor = rc | (gc << 8) | (bc << 16);

            Font font = getFont(item.fontName, (item.fontStyle & 0x01) != 0, (item.fontStyle & 0x02) != 0);
            if (font == null)
                continue;
            // The template is drawn with an identity transform, so the font size acts as a size in
            // template pixels.
            font = font.deriveFont((float)item.fontSize);
            stg.setFont(font);
            stg.setColor(new Color(itemColor));

            FontMetrics fm = stg.getFontMetrics();
            int textWidth = fm.stringWidth(item.text);

            // Item positions in mm go through the mm-to-point factor and are then used as pixel
            // coordinates on the template: posX 10 gives round(28.35) = 28. y is the text
            // baseline.
            int x = (int) Math.round(mmTo1_72inch(item.posX));
            int y = (int) Math.round(mmTo1_72inch(item.posY));

            stg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
            int xr = x;

            // Centring uses the span from x to the template's right edge. Example: width 1000, x
            // 100 and text width 200 give xr = 100 + round(700/2) = 450.
            switch (item.align) {
                case CENTER:
                    xr = x + Math.round((sti.getWidth() - x - textWidth) / 2f);
                    stg.drawString(item.text, xr, y);
                    break;

                case LEFT:
                default:
                    stg.drawString(item.text, xr, y);
                    break;
            }
        }
        stg.dispose();
        // ===========================

        // поворот
        if ((orient == 2) || (orient == 3)) {
            // For codes 2 and 3 the on-page extent and the pixel canvas exchange width and height,
            // so the canvas matches the rotated template.
            double buffFloat = heightMM;
            heightMM = widthMM;
            widthMM = buffFloat;

            int buffInt = heightOrg;
            heightOrg = widthOrg;
            widthOrg = buffInt;
        }

        // рисую штамп (возможно повернутый)
        BufferedImage image = new BufferedImage(widthOrg, heightOrg, BufferedImage.TYPE_INT_ARGB);
        // The canvas is filled with the background colour first. The template is then scaled into
        // the inner rectangle, inset by the border on every side.
        Graphics2D gi = image.createGraphics();
        gi.setColor(new Color(bgColor));
        gi.fillRect(0, 0, widthOrg, heightOrg);
        if ((orient != 2) && (orient != 3))
            gi.drawImage(sti, borderWidthDesired, borderWidthDesired, width, height, null);
        else {
            int stiW = sti.getWidth();
            int stiH = sti.getHeight();
            // The rotated copy exchanges the template's width and height. The translate and the
            // rotation about the centre of that box turn the template by 90 degrees for code 2 and
            // by 270 degrees for code 3.
            BufferedImage dest = new BufferedImage(stiH, stiW, sti.getType());
            Graphics2D graphics2D = dest.createGraphics();
            if (orient == 2) {
                graphics2D.translate((stiH - stiW) / 2, (stiH - stiW) / 2);
                graphics2D.rotate(Math.PI / 2, ((double)stiH) / 2, ((double)stiW) / 2);
            }
            else {
                graphics2D.translate((stiW - stiH) / 2, (stiW - stiH) / 2 + 1);
                graphics2D.rotate(Math.PI * 3 / 2, ((double)stiH) / 2, ((double)stiW) / 2);
            }
            graphics2D.drawRenderedImage(sti, null);
            // The rotated copy is drawn into the inner rectangle with its dimensions exchanged,
            // height by width.
            gi.drawImage(dest, borderWidthDesired, borderWidthDesired, height, width, null);
        }
        gi.dispose();




        // modAlpha adjusts the alpha channel, then the canvas is PNG-encoded and embedded; PDFBox
        // detects the image type from the bytes.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        modAlpha(image, 64d);
        ImageIO.write(image, "PNG", stream);
        byte[] imageContent = stream.internalBuffer();


        PDImageXObject pdImage = PDImageXObject.createFromByteArray(_pdf, imageContent, null);


        double x, y, w, h;

        // No axis swap is needed here, because the mm extents were already exchanged for codes 2
        // and 3.
        h = heightMM;
        w = widthMM;

        // Placement follows the same corner rules as in putBarcode, including the offset swap for
        // pages rotated 270 degrees.
        if (useTopLeftOffset)
            // отступы считаются с левого верхнего угла
            if (pageRotateAngle == 270) {
                x = pageWidth - offsetY - w;
                y = offsetX + h;
            }
            else {
                x = offsetX;
                y = offsetY + h;
            }
        else
            // отступы считаются с правого нижнего угла
            if (pageRotateAngle == 270) {
                x = offsetY;
                y = pageHeight - offsetX;
            }
            else
            {
                x = pageWidth - w - offsetX;
                y = pageHeight - offsetY;
            }

        Point2D point = getTranslatedCoord(x, y, pageHeight);

        // Drawing between beginMarkedContent and endMarkedContent produces the /OC name BDC … EMC
        // block that clearStampLayer searches for.
        try (PDPageContentStream contentStream = new PDPageContentStream(_pdf, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            contentStream.beginMarkedContent(COSName.OC, layer);
            contentStream.drawImage(pdImage, (float) point.getX(), (float) point.getY(), (float) mmTo1_72inch(w), (float) mmTo1_72inch(h));
            contentStream.endMarkedContent();
        }
    }



    /**
     * Tiles rotated, translucent text over every page. One overlay page, sized to the largest page
     * box, is drawn in a separate document and laid over the foreground of each page with PDFBox
     * Overlay. Afterwards _pdf is the overlaid document. Any failure is rethrown wrapped in a
     * RuntimeException.
     */
    @FunctionTag
    public void putTextWatermark(String text, String textFont, int fontSize, double opacity,
                                 int colorR, int colorG, int colorB, double rotation, int augmentation) {
        try (PDDocument watermarkPDF = new PDDocument()) {

            TextWatermark watermark = new TextWatermark(text, textFont, fontSize,
                    opacity, colorR, colorG, colorB, rotation, augmentation);

            // Takes the largest width and height over all page bounding boxes; pages of different
            // sizes all receive this same overlay page.
            double maxWidth = -1;
            double maxHeight = -1;
            for (int i = 0; i < _pdf.getNumberOfPages(); i++) {
                PDPage currPage = _pdf.getPage(i);
                PDRectangle currPageSize = currPage.getBBox();
                maxWidth = Math.max(maxWidth, currPageSize.getWidth());
                maxHeight = Math.max(maxHeight, currPageSize.getHeight());
            }
            PDRectangle size = new PDRectangle((float)maxWidth, (float)maxHeight);

            PDPage pageWatermarksLayout = new PDPage(size);
            // Unit vector along the text direction. Half the text width is subtracted along it so
            // each copy is centred on its grid point.
            double centerDispositionX = Math.cos(Math.toRadians(watermark.getRotation()));
            double centerDispositionY = Math.sin(Math.toRadians(watermark.getRotation()));

            // The font file is looked up in the ini for the plain style of the requested family,
            // falling back to tahoma.ttf. Building the ini throws when the fonts directory is
            // missing or no ini content is read.
            PDType0Font wmFont = PDType0Font.load(watermarkPDF, new File(getFontFileNameFromINI(watermark.getTextFont(), false, false)));

            try (PDPageContentStream contentStream = new PDPageContentStream(watermarkPDF, pageWatermarksLayout,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                PDExtendedGraphicsState extendedGraphicsState = new PDExtendedGraphicsState();
                // The opacity constant is set in the graphics state before the save, so it applies
                // to every copy drawn after it.
                extendedGraphicsState.setNonStrokingAlphaConstant(watermark.getOpacity());

                contentStream.setGraphicsStateParameters(extendedGraphicsState);
                contentStream.saveGraphicsState();

                contentStream.setFont(wmFont, watermark.getFontSize());
                contentStream.setNonStrokingColor(watermark.getTextColor());

                // Text width in points: glyph widths are in thousandths of the font size, so 2000
                // units at size 40 give 80 points.
                double width = ((wmFont.getStringWidth(watermark.getText()) / 1000) * watermark.getFontSize());

                // Both loops run from 0 to augmentation+1 inclusive, giving augmentation+2 copies
                // per axis spaced at the page size divided by augmentation+1. Example:
                // augmentation 1 draws 3 x 3 = 9 copies, at zero, half and full width and height.
                for (int xLine = 0; xLine <= watermark.getAugmentation() + 1; xLine++) {
                    for (int yLine = 0; yLine <= watermark.getAugmentation() + 1; yLine++) {
                        contentStream.beginText();
                        // The text matrix translates to the grid point minus the centring offset
                        // and then rotates by the watermark angle, given in degrees.
                        AffineTransform at = new AffineTransform(1, 0, 0, 1,
                                ((double) size.getUpperRightX() / (watermark.getAugmentation()+1))*xLine - (width/2)*(centerDispositionX),
                                ((double) size.getUpperRightY() / (watermark.getAugmentation()+1))*yLine - (width/2)*(centerDispositionY));
                        Matrix matrix = new Matrix(at);
                        matrix.rotate(Math.toRadians(watermark.getRotation()));
                        contentStream.setTextMatrix(matrix);

                        contentStream.showText(watermark.getText());
                        contentStream.endText();
                    }
                }
            }

            // The overlay page is added to its document only after its content stream has been
            // closed.
            watermarkPDF.addPage(pageWatermarksLayout);
            OutputStream out = OutputStream.nullOutputStream();
            watermarkPDF.save(out);
            // As the default overlay, the single overlay page is applied to every input page; the
            // empty map assigns no page-specific overlays.
            try (Overlay overlayObj = new Overlay()) {
                overlayObj.setInputPDF(_pdf);
                overlayObj.setDefaultOverlayPDF(watermarkPDF);
                overlayObj.setOverlayPosition(Overlay.Position.FOREGROUND);

                this._pdf = overlayObj.overlay(Collections.emptyMap());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same tiling and overlay scheme as putTextWatermark. Each copy is the given image,
     * sized to its pixel dimensions taken as points and multiplied by imageScale.
     */
    @FunctionTag
    public void putImageWatermark(BinaryObject imageBinary, double opacity,
                                  double rotation, double imageScale, int augmentation) {

        try (PDDocument watermarkPDF = new PDDocument()) {
            ImageWatermark watermark = new ImageWatermark(opacity, rotation, augmentation, imageScale, imageBinary);

            double maxWidth = -1;
            double maxHeight = -1;
            for (int i = 0; i < _pdf.getNumberOfPages(); i++) {
                PDPage currPage = _pdf.getPage(i);
                PDRectangle currPageSize = currPage.getBBox();
                maxWidth = Math.max(maxWidth, currPageSize.getWidth());
                maxHeight = Math.max(maxHeight, currPageSize.getHeight());
            }
            PDRectangle size = new PDRectangle((float)maxWidth, (float)maxHeight);

            PDPage pageWatermarksLayout = new PDPage(size);

            // The image bytes are embedded into the watermark document rather than the target, and
            // PDFBox detects the image type from them.
            byte[] imageData = watermark.getImage().toByteArray();
            PDImageXObject drawnImage = PDImageXObject.createFromByteArray(watermarkPDF, imageData, null);

            // Image extent in points: a 400 x 200 pixel image at scale 0.5 becomes 200 x 100
            // points.
            double width = drawnImage.getWidth() * watermark.getImageScale();
            double height = drawnImage.getHeight() * watermark.getImageScale();

            double centerDispositionX = Math.cos(Math.toRadians(watermark.getRotation()));
            double centerDispositionY = Math.sin(Math.toRadians(watermark.getRotation()));

            try (PDPageContentStream contentStream = new PDPageContentStream(watermarkPDF, pageWatermarksLayout, PDPageContentStream.AppendMode.APPEND, true, true)) {
                PDExtendedGraphicsState extendedGraphicsState = new PDExtendedGraphicsState();
                extendedGraphicsState.setNonStrokingAlphaConstant(watermark.getOpacity());

                contentStream.setGraphicsStateParameters(extendedGraphicsState);
                contentStream.saveGraphicsState();

                for (int xLine = 0; xLine <= watermark.getAugmentation() + 1; xLine++) {
                    for (int yLine = 0; yLine <= watermark.getAugmentation() + 1; yLine++) {
                        // Translation here, then rotation, with the scale applied to the image first.
                        // The image unit square becomes width x height points, centred on its grid
                        // point along the rotation.
                        AffineTransform at = new AffineTransform(
                                1,
                                0,
                                0,
                                1,
                                ((double) size.getUpperRightX() / (watermark.getAugmentation() + 1)) * xLine - (width / 2) * (centerDispositionX),
                                ((double) size.getUpperRightY() / (watermark.getAugmentation() + 1)) * yLine - (height / 2) * (centerDispositionY));
                        Matrix matrix = new Matrix(at);
                        matrix.rotate(Math.toRadians(watermark.getRotation()));
                        matrix.scale((float) width, (float) height);
                        contentStream.drawImage(drawnImage, matrix);
                    }
                }
            }
            // Overlays the page as the foreground of every input page; _pdf becomes the overlaid
            // document.
            watermarkPDF.addPage(pageWatermarksLayout);
            try (Overlay overlayObj = new Overlay()) {
                overlayObj.setInputPDF(_pdf);
                overlayObj.setDefaultOverlayPDF(watermarkPDF);
                overlayObj.setOverlayPosition(Overlay.Position.FOREGROUND);
                this._pdf = overlayObj.overlay(Collections.emptyMap());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes one line of text on a page at (x, y) in mm from the top-left, where x is the left end
     * and y the baseline. Options come from a script object: pageIndex, orientation, fontName,
     * fontSize, fontStyle, fontColor and layerName. Entries that are absent, undefined or null
     * keep the defaults: page 1, LeftRight, Arial 10, regular, black and the default layer.
     */
    @FunctionTag
    public void putText(String text, double x, double y, Object options) throws IOException, Exception
    {
        if (Strings.isVoid(text))
            throw new InformException(MESSAGE_EMPTYTEXT);

        int pageIndex = 1;
        String orientation = "LeftRight";
        String fontName = "Arial";
        int fontSize = 10;
        int fontStyle = 0x00;
        int fontColor = 0x00;
        String layerName = DEFAULT_LAYER_NAME;


        if (options != null && options instanceof Scriptable)
        {
            Scriptable scriptableObj = (Scriptable)options;
            Object buffObj = scriptableObj.get("pageIndex", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                pageIndex = ValueCaster.toInt(buffObj);

            buffObj = scriptableObj.get("orientation", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                orientation = ValueCaster.toString(buffObj);

            buffObj = scriptableObj.get("fontName", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                fontName = ValueCaster.toString(buffObj);

            buffObj = scriptableObj.get("fontSize", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                fontSize = ValueCaster.toInt(buffObj);

            buffObj = scriptableObj.get("fontStyle", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                fontStyle = ValueCaster.toInt(buffObj);

            buffObj = scriptableObj.get("fontColor", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                fontColor = ValueCaster.toInt(buffObj);

            // An empty layer name falls back to the default.
            buffObj = scriptableObj.get("layerName", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
            {
                layerName = ValueCaster.toString(buffObj);
                if (Strings.isVoid(layerName))
                    layerName = DEFAULT_LAYER_NAME;
            }
        }


        if (pageIndex < 1 || pageIndex > _pdf.getNumberOfPages())
            throw new InformException(String.format(MESSAGE_BAD_PAGE_INDEX, pageIndex));

        // Only the page height is needed, to flip y from top-based to bottom-based.
        PDPage page = _pdf.getPage(pageIndex - 1);
        PDRectangle rect = page.getMediaBox();
        double pageHeight = rect.getHeight() / 72f * MM_PER_INCH;


        PDDocumentCatalog catalog = _pdf.getDocumentCatalog();
        PDOptionalContentProperties ocprops = catalog.getOCProperties();
        if (ocprops == null)
        {
            ocprops = new PDOptionalContentProperties();
            catalog.setOCProperties(ocprops);
        }
        PDOptionalContentGroup layer = ocprops.getGroup(layerName);
        if (layer == null)
        {
            layer = new PDOptionalContentGroup(layerName);
            ocprops.addGroup(layer);
        }


        // Obtained before the content stream is opened, so a missing font throws without leaving
        // a stream unclosed.
        PDFont font = getPDFont(fontName, (fontStyle & 0x01) != 0, (fontStyle & 0x02) != 0);
        if (font == null)
            throw new InformException(MESSAGE_FONTABSENT);

        // Content is appended with a graphics reset and wrapped in the layer's marked content.
        PDPageContentStream contentStream = new PDPageContentStream(_pdf, page, PDPageContentStream.AppendMode.APPEND, true, true);
        contentStream.beginMarkedContent(COSName.OC, layer);

        contentStream.beginText();
        contentStream.setFont(font, fontSize);
        // fontColor is 0xBBGGRR, with red in the low byte; for example 0x0000FF draws red and
        // 0xFF0000 draws blue.
        contentStream.setNonStrokingColor(new Color(fontColor & 0xFF, (fontColor >> 8) & 0xFF, (fontColor >> 16) & 0xFF));

        Point2D point = getTranslatedCoord(x, y, pageHeight);
        contentStream.newLineAtOffset((float)point.getX(), (float)point.getY());

        // setTextMatrix replaces the matrix set by newLineAtOffset with a rotation about the same
        // point: 90 degrees for BottomTop, 270 degrees for TopBottom. Other words leave the text
        // horizontal.
        if (orientation.equalsIgnoreCase("BottomTop"))  // против часовой
            contentStream.setTextMatrix(Matrix.getRotateInstance(Math.PI / 2,
                    (float)point.getX(), (float)point.getY()));
        if (orientation.equalsIgnoreCase("TopBottom")) // по часовой
            contentStream.setTextMatrix(Matrix.getRotateInstance(Math.PI / 2 * 3,
                    (float)point.getX(), (float)point.getY()));

        contentStream.showText(text);
        contentStream.endText();

        contentStream.endMarkedContent();
        contentStream.close();
    }

    /**
     * Strokes a polyline on a page from a flat array of x, y pairs in mm from the top-left. A path
     * that is not a script array, or that holds fewer than four numbers, draws nothing. Options:
     * pageIndex, bgColor (the stroke colour, in 0xBBGGRR), borderWidth in mm, transparent,
     * borderStyle, closePath and layerName.
     */
    @FunctionTag
    public void putLine(Object pathObj, Object options) throws Exception
    {
        if (pathObj == null || !(pathObj instanceof Scriptable))
            return;
        double[] points = null;

        Scriptable scriptablePath = (Scriptable) pathObj;
        if (!Undefined.isUndefined(scriptablePath) && scriptablePath instanceof NativeArray)
        {
            NativeArray buffArray = (NativeArray)scriptablePath;
            int pathLength = (int)buffArray.getLength();
            if (pathLength < 4)
                return;
            // Every element is converted to a double. Example: 10,10,50,10,50,40 gives three
            // vertices; an odd trailing number is never read as a vertex.
            points = new double[pathLength];
            for (int i = 0; i < pathLength; i++)
                points[i] = ValueCaster.toDouble(buffArray.get(i));
        }
        else
            return;


        int pageIndex = 1;
        int bgColor = 0x00;
        int borderStyle = 0;
        double borderWidth = 1;
        double transparent = 0;
        boolean closePath = true;
        String layerName = DEFAULT_LAYER_NAME;


        if (options != null && options instanceof Scriptable)
        {
            Scriptable scriptableObj = (Scriptable)options;
            Object buffObj = scriptableObj.get("pageIndex", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                pageIndex = ValueCaster.toInt(buffObj);

            buffObj = scriptableObj.get("bgColor", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                bgColor = ValueCaster.toInt(buffObj);

            buffObj = scriptableObj.get("borderWidth", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                borderWidth = ValueCaster.toDouble(buffObj);

            buffObj = scriptableObj.get("transparent", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                transparent = ValueCaster.toDouble(buffObj);

            buffObj = scriptableObj.get("borderStyle", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                borderStyle = ValueCaster.toInt(buffObj);

            buffObj = scriptableObj.get("closePath", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                closePath = ValueCaster.toBoolean(buffObj);

            buffObj = scriptableObj.get("layerName", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
            {
                layerName = ValueCaster.toString(buffObj);
                if (Strings.isVoid(layerName))
                    layerName = DEFAULT_LAYER_NAME;
            }
        }

        if (pageIndex < 1 || pageIndex > _pdf.getNumberOfPages())
            throw new InformException(String.format(MESSAGE_BAD_PAGE_INDEX, pageIndex));

        PDPage page = _pdf.getPage(pageIndex - 1);
        PDRectangle rect = page.getMediaBox();
        double pageHeight = rect.getHeight() / 72f * MM_PER_INCH;


        PDDocumentCatalog catalog = _pdf.getDocumentCatalog();
        PDOptionalContentProperties ocprops = catalog.getOCProperties();
        if (ocprops == null)
        {
            ocprops = new PDOptionalContentProperties();
            catalog.setOCProperties(ocprops);
        }
        PDOptionalContentGroup layer = ocprops.getGroup(layerName);
        if (layer == null)
        {
            layer = new PDOptionalContentGroup(layerName);
            ocprops.addGroup(layer);
        }


        PDPageContentStream contentStream = new PDPageContentStream(_pdf, page, PDPageContentStream.AppendMode.APPEND, true, true);
        contentStream.beginMarkedContent(COSName.OC, layer);

        // Stroke colour comes from the 0xBBGGRR value. The line width is converted to points,
        // about 2.83 per mm.
        contentStream.setStrokingColor(new Color(bgColor & 0xFF, (bgColor >> 8) & 0xFF, (bgColor >> 16) & 0xFF));
        contentStream.setLineWidth((float)mmTo1_72inch(borderWidth));

        // Style 0 and any unknown value draw solid; 1 is dash, 2 dot, 3 dash-dot and 4
        // dash-dot-dot.
        switch (borderStyle) {
            case 0:
            default:
                contentStream.setLineDashPattern(PEN_PATTREN_SOLID, 0);
                break;

            case 1:
                contentStream.setLineDashPattern(PEN_PATTREN_DASH, 0);
                break;

            case 2:
                contentStream.setLineDashPattern(PEN_PATTREN_DOT, 0);
                break;

            case 3:
                contentStream.setLineDashPattern(PEN_PATTREN_DASH_DOT, 0);
                break;


            case 4:
                contentStream.setLineDashPattern(PEN_PATTREN_DASH_DOT2, 0);
                break;
        }


        // transparent maps to a stroke alpha of (256 - t) / 255; for example 128 gives about
        // 0.502, and zero skips the extra state. The state is saved before the alpha is set, so
        // the restore after stroking removes the alpha again.
        if (transparent != 0) {
            PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
            graphicsState.setStrokingAlphaConstant((float) ((256 - transparent) / 255));
            contentStream.saveGraphicsState();
            contentStream.setGraphicsStateParameters(graphicsState);
        }

        // Each pair is translated from mm-from-top to points-from-bottom. The first point starts
        // the subpath and each later one extends it.
        for (int i = 0; i < points.length - 1; i += 2) {
            Point2D point = getTranslatedCoord(points[i], points[i + 1], pageHeight);
            if (i == 0)
                contentStream.moveTo((float) point.getX(), (float) point.getY());
            else
                contentStream.lineTo((float) point.getX(), (float) point.getY());
        }
        // closePath adds a segment back to the first vertex before stroking.
        if (closePath)
            contentStream.closePath();

        contentStream.stroke();

        if (transparent != 0)
            contentStream.restoreGraphicsState();

        contentStream.endMarkedContent();
        contentStream.close();
    }

    /**
     * Compares the media box height with its width and ignores page rotation; a square page is not
     * portrait.
     */
    @FunctionTag
    public boolean isPortrait(int pageIndex) throws IOException, Exception
    {
        if (pageIndex < 1 || pageIndex > _pdf.getNumberOfPages())
            throw new InformException(String.format(MESSAGE_BAD_PAGE_INDEX, pageIndex));

        PDPage page = _pdf.getPage(pageIndex - 1);
        PDRectangle vRect = page.getMediaBox();
        if (vRect.getHeight() > vRect.getWidth())
            return true;
        else
            return false;
    }

    /**
     * Returns the media box width in mm, truncated: 595 points gives 209.9 and returns 209.
     */
    @FunctionTag
    public int getWidthMM(int pageIndex) throws IOException, Exception
    {
        if (pageIndex < 1 || pageIndex > _pdf.getNumberOfPages())
            throw new InformException(String.format(MESSAGE_BAD_PAGE_INDEX, pageIndex));

        PDPage page = _pdf.getPage(pageIndex - 1);
        PDRectangle vRect = page.getMediaBox();
        return (int)(vRect.getWidth() / 72f * MM_PER_INCH);
    }

    /**
     * Returns the media box height in mm, truncated: 842 points gives 297.04 and returns 297.
     */
    @FunctionTag
    public int getHeightMM(int pageIndex) throws IOException, Exception
    {
        if (pageIndex < 1 || pageIndex > _pdf.getNumberOfPages())
            throw new InformException(String.format(MESSAGE_BAD_PAGE_INDEX, pageIndex));

        PDPage page = _pdf.getPage(pageIndex - 1);
        PDRectangle vRect = page.getMediaBox();
        return (int)(vRect.getHeight() / 72f * MM_PER_INCH);
    }

    /**
     * Appends a page. Width and height in mm come from the options and are used only when both are
     * positive; they are converted to whole points by truncation, so 210 x 297 mm gives 595 x 841.
     * Otherwise PDFBox's default page size is used.
     */
    @FunctionTag
    public void addNewPage(Object options) throws Exception
    {
        double width = 0;
        double height = 0;

        if (options != null && options instanceof Scriptable)
        {
            Scriptable scriptableObj = (Scriptable)options;
            Object buffObj = scriptableObj.get("width", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                width = ValueCaster.toDouble(buffObj);

            buffObj = scriptableObj.get("height", scriptableObj);
            if ((buffObj != null) && (buffObj != Undefined.instance) && (buffObj != UniqueTag.NOT_FOUND))
                height = ValueCaster.toDouble(buffObj);
        }


        if (width > 0 && height > 0)
            _pdf.addPage(new PDPage(new PDRectangle((int)mmTo1_72inch(width), (int)mmTo1_72inch(height))));
        else
            _pdf.addPage(new PDPage());
    }

    /**
     * Returns the free height in mm below the lowest content on a page. Two passes find that
     * content: the bottom of the last text position from a sorted text pass, and the bottom of the
     * last image painted. The method needs the document's permission to extract content.
     */
    @FunctionTag
    public int getRestHeightMM(int pageIndex) throws IOException, Exception
    {
        if (pageIndex < 1 || pageIndex > _pdf.getNumberOfPages())
            throw new InformException(String.format(MESSAGE_BAD_PAGE_INDEX, pageIndex));

        AccessPermission ap = _pdf.getCurrentAccessPermission();
        if (!ap.canExtractContent())
            throw new IOException("You do not have permission to extract text");

        float lastTextY = 0;
        float lastTextHeight = 0;
        float lastImageY = 0;
        float lastImageHeight = 0;

        LastTextYAndHeightStripper stripper = new LastTextYAndHeightStripper();
        stripper.setSortByPosition(true);
        stripper.setStartPage(pageIndex);
        stripper.setEndPage(pageIndex);

        // The writer's output is discarded; what matters are the positions that writeString
        // records along the way.
        Writer dummy = new OutputStreamWriter(new ByteArrayOutputStream());
        stripper.writeText(_pdf, dummy);

        lastTextY = stripper.lastTextY;
        lastTextHeight = stripper.lastTextHeight;


        // The second pass runs the page's content stream to find where the last image was painted.
        LastImageYAndHeightStripper stripper2 = new LastImageYAndHeightStripper();
        stripper2.processPage(_pdf.getPage(pageIndex - 1));

        lastImageY = stripper2.lastImageY;
        lastImageHeight =  stripper2.lastImageHeight;


        PDPage page = _pdf.getPage(pageIndex - 1);
        PDRectangle rect = page.getMediaBox();
        // The lower of the text bottom and the image bottom, both measured from the top, subtracted
        // from the media box height and truncated to whole mm.
        float imageBottom = lastImageHeight != 0 ? rect.getHeight() - lastImageY : 0;
        // Example: on an 842-point page, text ending 710 points from the top with no image gives
        // (842 - 710) / 72 * 25.4 = 46.6, returned as 46.
        return (int)((rect.getHeight() - Math.max(lastTextY + lastTextHeight,
                imageBottom)) / 72f * MM_PER_INCH);

    }

    /**
     * Serialises the current document, with all edits and overlays, into an in-memory binary
     * object.
     */
    @FunctionTag
    public BinaryObject toBinary() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        _pdf.save(out);
        return new BinaryObject(out.toByteArray());
    }

    /**
     * Converts millimetres to PDF points: 25.4 mm is 72 points, and 10 mm is about 28.35.
     */
    private static double mmTo1_72inch (double mm)
    {
        return mm / MM_PER_INCH * 72;
    }

    /**
     * Turns a point given in mm from the top-left into PDF points from the bottom-left, with
     * deltaY as the page height in mm. Example: y 10 on a 297 mm page gives 287 mm, about 813.5
     * points.
     */
    private static Point2D getTranslatedCoord(double x, double y, double deltaY)
    {
        return new Point2D.Double(mmTo1_72inch(x), mmTo1_72inch(deltaY - y));
    }

    /**
     * Returns the AWT font for a family and style, filling the static cache on first use. Arial,
     * Tahoma and Courier New are matched ignoring case, and every other name uses the Times slots;
     * Tahoma has no italic slot. With no ini, or when the ini's file is missing, the bundled
     * Liberation Sans from the PDFBox resources is returned and cached as _defaultFont, not in the
     * family slot.
     */
    private Font getFont(String fontName, boolean isBold, boolean isItalic) throws Exception
    {
        Font font;
        boolean isArial = false;
        boolean isArialbd = false;
        boolean isArialbi = false;
        boolean isAriali = false;
        boolean isCour = false;
        boolean isCourbd = false;
        boolean isCourbi = false;
        boolean isCouri = false;
        boolean isTahoma = false;
        boolean isTahomabd = false;
        boolean isTimes = false;
        boolean isTimesbd = false;
        boolean isTimesbi = false;
        boolean isTimesi = false;


        if (fontName.equalsIgnoreCase("Arial")) {
            if (isBold && isItalic) {
                font = _arialbi;
                isArialbi = true;
            } else if (isBold && !isItalic) {
                font = _arialbd;
                isArialbd = true;
            } else if (!isBold && isItalic) {
                font = _ariali;
                isAriali = true;
            } else {
                font = _arial;
                isArial = true;
            }
        } else if (fontName.equalsIgnoreCase("Tahoma")) {
            if (isBold) {
                font = _tahomabd;
                isTahomabd = true;
            } else {
                font = _tahoma;
                isTahoma = true;
            }
        } else if (fontName.equalsIgnoreCase("Courier New")) {
            if (isBold && isItalic) {
                font = _courbi;
                isCourbi = true;
            } else if (isBold && !isItalic) {
                font = _courbd;
                isCourbd = true;
            } else if (!isBold && isItalic) {
                font = _couri;
                isCouri = true;
            } else {
                font = _cour;
                isCour = true;
            }
        } else {  // times case
            if (isBold && isItalic) {
                font = _timesbi;
                isTimesbi = true;
            } else if (isBold && !isItalic) {
                font = _timesbd;
                isTimesbd = true;
            } else if (!isBold && isItalic) {
                font = _timesi;
                isTimesi = true;
            } else {
                font = _times;
                isTimes = true;
            }
        }

        if (font == null) {
            try {
                if (_iniNotFound) {
                    if (_defaultFont != null) {
                        return _defaultFont;
                    } else {
                        Core.logger.info("putStamp: не найдены ini-файлы. Используется шрифт по умолчанию.");
                        // The bundled font is copied to a temporary file and read from there with
                        // Font.createFont.
                        try (InputStream in = this._pdf.getClass().getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
                            File defaultFontFile = File.createTempFile("font", "ttf");
                            FileOutputStream fos = new FileOutputStream(defaultFontFile);
                            int n = 0;
                            byte[] buf = new byte[4096];
                            while ((n = in.read(buf)) > -1) {
                                fos.write(buf, 0, n);
                            }
                            fos.flush();
                            _defaultFont = Font.createFont(Font.TRUETYPE_FONT, defaultFontFile);
                            fos.close();
                        }

                        return _defaultFont;
                    }
                }
                String fileName = getFontFileNameFromINI(fontName, isBold, isItalic);
                File file = new File(fileName);
                if (!file.exists()) {
                    if (_defaultFont != null) {
                        return _defaultFont;
                    } else {
                        Core.logger.info("putStamp: не найдены файлы со шрифтами. Используется шрифт по умолчанию.");
                        try (InputStream in = this._pdf.getClass().getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
                            File defaultFontFile = File.createTempFile("font", "ttf");
                            FileOutputStream fos = new FileOutputStream(defaultFontFile);
                            int n = 0;
                            byte[] buf = new byte[4096];
                            while ((n = in.read(buf)) > -1) {
                                fos.write(buf, 0, n);
                            }
                            fos.flush();
                            _defaultFont = Font.createFont(Font.TRUETYPE_FONT, defaultFontFile);
                            fos.close();
                        }

                        return _defaultFont;
                    }
                }
                // A file ending in .ttf loads as TrueType; any other file loads as Type 1.
                int fontType = (fileName.endsWith(".ttf"))
                               ? Font.TRUETYPE_FONT
                               : Font.TYPE1_FONT;
                font = Font.createFont(fontType, file);
            } catch (NullPointerException e) {
                // A NullPointerException while loading is reported with a hint that the Freetype
                // and Fontconfig libraries must be installed in the JDK.
                throw InformException.wrap(e, "В JDK необходимо дополнительно установить библиотеки Freetype и Fontconfig!");
            }
            // Only the slot chosen above is set, so the next request for the same family and style
            // hits the cache.
            if (isArial)
                _arial = font;
            if (isArialbd)
                _arialbd = font;
            if (isArialbi)
                _arialbi = font;
            if (isAriali)
                _ariali = font;
            if (isCour)
                _cour = font;
            if (isCourbd)
                _courbd = font;
            if (isCourbi)
                _courbi = font;
            if (isCouri)
                _couri = font;
            if (isTahoma)
                _tahoma = font;
            if (isTahomabd)
                _tahomabd = font;
            if (isTimes)
                _times = font;
            if (isTimesbd)
                _timesbd = font;
            if (isTimesbi)
                _timesbi = font;
            if (isTimesi)
                _timesi = font;
        }

        return font;
    }


    /**
     * PDFBox counterpart of getFont, with the same family and style mapping. Fonts are loaded as
     * PDType0Font into _pdf and cached per instance. The fallback is the bundled Liberation Sans,
     * loaded directly from the resource stream.
     */
    private PDFont getPDFont(String fontName, boolean isBold, boolean isItalic) throws Exception
    {
        PDFont font;
        boolean isArial = false;
        boolean isArialbd = false;
        boolean isArialbi = false;
        boolean isAriali = false;
        boolean isCour = false;
        boolean isCourbd = false;
        boolean isCourbi = false;
        boolean isCouri = false;
        boolean isTahoma = false;
        boolean isTahomabd = false;
        boolean isTimes = false;
        boolean isTimesbd = false;
        boolean isTimesbi = false;
        boolean isTimesi = false;

        if (fontName.equalsIgnoreCase("Arial")) {
            if (isBold && isItalic) {
                font = _arialbiPD;
                isArialbi = true;
            } else if (isBold && !isItalic) {
                font = _arialbdPD;
                isArialbd = true;
            } else if (!isBold && isItalic) {
                font = _arialiPD;
                isAriali = true;
            } else {
                font = _arialPD;
                isArial = true;
            }
        } else if (fontName.equalsIgnoreCase("Tahoma")) {
            if (isBold) {
                font = _tahomabdPD;
                isTahomabd = true;
            } else {
                font = _tahomaPD;
                isTahoma = true;
            }
        } else if (fontName.equalsIgnoreCase("Courier New")) {
            if (isBold && isItalic) {
                font = _courbiPD;
                isCourbi = true;
            } else if (isBold && !isItalic) {
                font = _courbdPD;
                isCourbd = true;
            } else if (!isBold && isItalic) {
                font = _couriPD;
                isCouri = true;
            } else {
                font = _courPD;
                isCour = true;
            }
        } else {  // times case
            if (isBold && isItalic) {
                font = _timesbiPD;
                isTimesbi = true;
            } else if (isBold && !isItalic) {
                font = _timesbdPD;
                isTimesbd = true;
            } else if (!isBold && isItalic) {
                font = _timesiPD;
                isTimesi = true;
            } else {
                font = _timesPD;
                isTimes = true;
            }
        }

        if (font == null) {
            if (_iniNotFound) {
                if (_defaultFontPD != null) {
                    return _defaultFontPD;
                } else {
                    try (InputStream in = this._pdf.getClass().getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
                        _defaultFontPD = PDType0Font.load(this._pdf, in);
                    }
                    return _defaultFontPD;
                }
            }
            String fileName = getFontFileNameFromINI(fontName, isBold, isItalic);
            File file = new File(fileName);
            if (!file.exists()) {
                if (_defaultFontPD != null) {
                    return _defaultFontPD;
                } else {
                    try (InputStream in = this._pdf.getClass().getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
                        _defaultFontPD = PDType0Font.load(this._pdf, in);
                    }
                    return _defaultFontPD;
                }
            }
            // The file is loaded as a Type 0 font whatever its extension.
            try (FileInputStream fin = new FileInputStream(file))
            {
                font = PDType0Font.load(_pdf, fin);

                if (isArial)
                    _arialPD = font;
                if (isArialbd)
                    _arialbdPD = font;
                if (isArialbi)
                    _arialbiPD = font;
                if (isAriali)
                    _arialiPD = font;
                if (isCour)
                    _courPD = font;
                if (isCourbd)
                    _courbdPD = font;
                if (isCourbi)
                    _courbiPD = font;
                if (isCouri)
                    _couriPD = font;
                if (isTahoma)
                    _tahomaPD = font;
                if (isTahomabd)
                    _tahomabdPD = font;
                if (isTimes)
                    _timesPD = font;
                if (isTimesbd)
                    _timesbdPD = font;
                if (isTimesbi)
                    _timesbiPD = font;
                if (isTimesi)
                    _timesiPD = font;
            }
        }

        return font;
    }

    /**
     * Builds the shared IniFile on the first call, reading and parsing the ini content once for
     * all instances. Changes made to the ini files after that are not seen.
     */
    String getFontFileNameFromINI(String fontName, boolean isBold, boolean isItalic) throws Exception {
        if (_ini == null)
            _ini = new IniFile();
        return _ini.getFontFileNameFromINI(fontName, isBold, isItalic);
    }


    /**
     * Holds the clamped text-watermark settings. A negative font size becomes 1, opacity is
     * limited to 0..1 and each colour channel to 0..255. A NaN rotation becomes 0, and
     * augmentation is kept within 1..29.
     */
    private static class TextWatermark {
        private float opacity;
        private float rotation;
        private int augmentation;
        private String text;
        private String textFont;
        private int fontSize;
        private Color textColor;

        public TextWatermark(String text, String textFont, int fontSize,
                             double opacity, int colorR, int colorG, int colorB, double rotation, int augmentation) {
            this.text = text;
            this.textFont = textFont;

            if (fontSize < 0) {this.fontSize = 1;} else this.fontSize = fontSize;
            this.opacity = (float) opacity;
            if (opacity > 1.0) {
                this.opacity = 1.0f;
            }
            if (opacity < 0.0) {
                this.opacity = 0.0f;
            }

            if (colorR < 0) {colorR = 0;}
            if (colorR > 255) {colorR = 255;}
            if (colorG < 0) {colorG = 0;}
            if (colorG > 255) {colorG = 255;}
            if (colorB < 0) {colorB = 0;}
            if (colorB > 255) {colorB = 255;}
            this.textColor = new Color(colorR, colorG, colorB);

            if (Double.isNaN(rotation)) {
                this.rotation = 0f;
            } else {
                this.rotation = (float) rotation;
            }

            // Zero or negative augmentation becomes 1 and 40 becomes 29, giving at most 31 copies
            // per axis.
            if (augmentation <= 0) {
                this.augmentation = 1;
            } else {
                this.augmentation = Math.min(augmentation, 29);
            }
        }

        public float getOpacity() {
            return this.opacity;
        }

        public float getRotation() {
            return this.rotation;
        }

        public int getAugmentation() {
            return this.augmentation;
        }

        public String getText() {return text;}
        public String getTextFont() {return textFont;}
        public int getFontSize() {return fontSize;}
        public Color getTextColor() {return textColor;}
    }

    /**
     * Applies the same clamping as TextWatermark to opacity, rotation and augmentation. A NaN
     * scale becomes 1 and a negative scale 0. The binary image is kept as given and decoded only
     * when drawn.
     */
    private static class ImageWatermark {
        private float opacity;
        private float rotation;
        private int augmentation;
        private BinaryObject image;
        private float imageScale;

        public ImageWatermark(double opacity,
                              double rotation, int augmentation, double imageScale, BinaryObject image) {
            this.opacity = (float) opacity;
            if (opacity > 1.0) {
                this.opacity = 1.0f;
            }
            if (opacity < 0.0) {
                this.opacity = 0.0f;
            }

            if (Double.isNaN(rotation)) {
                this.rotation = 0f;
            } else {
                this.rotation = (float) rotation;
            }

            if (augmentation <= 0) {
                this.augmentation = 1;
            } else {
                this.augmentation = Math.min(augmentation, 29);
            }

            this.image = image;
            if (Double.isNaN(imageScale)) {
                this.imageScale = 1.0f;
            } else {
                this.imageScale = (float) Math.max(imageScale,0);
            }
        }

        public float getOpacity() {
            return this.opacity;
        }

        public float getRotation() {
            return this.rotation;
        }

        public int getAugmentation() {
            return this.augmentation;
        }

        public BinaryObject getImage() {
            return image;
        }

        public float getImageScale() {
            return imageScale;
        }
    }

    /**
     * One queued stamp text: font name, size, style bits, 0xBBGGRR colour, position in whole mm
     * and alignment. putStamp reads the fields directly.
     */
    private static class StampItem
    {
        public String text;
        public String fontName;
        public int fontSize;
        public int fontStyle;
        public int fontColor;
        public int posX;
        public int posY;
        public HorizontalAlign align;

        public StampItem(String text, String fontName, int fontSize, int fontStyle, int fontColor, int posX, int posY, HorizontalAlign hAlign)
        {
            this.text = text;
            this.fontName = fontName;
            this.fontSize = fontSize;
            this.fontStyle = fontStyle;
            this.fontColor = fontColor;
            this.posX = posX;
            this.posY = posY;
            this.align = hAlign;
        }
    }

    /**
     * Parses the fonts ini, where each section is named after a font file and carries name and
     * style keys. The content comes from fonts.ini in the fonts directory. When that file is
     * absent, every .ini file there is read, one after another, into a single buffer.
     */
    public static class IniFile
    {
        /**
         * A section line is a bracketed name, optionally surrounded by spaces. A key line splits
         * at its first equals sign into key and value, which are trimmed later.
         */
        final Pattern _section  = Pattern.compile("\\s*\\[([^]]*)\\]\\s*");
        final Pattern _keyValue = Pattern.compile("\\s*([^=]*)=(.*)");
        final Map <String, Map<String,String>> _entries     = new HashMap<>();
        final ByteArrayOutputStream _iniContent = new ByteArrayOutputStream();
        private static final String FONTS_INI_KEY = "fonts.ini";

        public IniFile() throws Exception
        {
            prepareIniContent();
            load();
        }

        /**
         * Finds the section whose name key matches fontName and whose style key matches the
         * requested style, both compared ignoring case. Styles are 0, bold, italic and
         * bold,italic. Example: a section arialbd.ttf with name=Arial and style=bold gives
         * HomePath/fonts/arialbd.ttf for Arial bold. With no match, tahomabd.ttf or tahoma.ttf is
         * chosen by the bold flag.
         */
        public String getFontFileNameFromINI (String fontName, boolean isBold, boolean isItalic)
        {
            String fontFileName = "";
            String styleComp = "0";

            if (isBold && !isItalic)
                styleComp = "bold";
            else if (!isBold && isItalic)
                styleComp = "italic";
            else if (isBold && isItalic)
                styleComp = "bold,italic";

            // Sections sit in a HashMap, so when several sections match, the first one met in its
            // iteration order wins.
            for (Map.Entry<String, Map<String, String>> pair : _entries.entrySet())
            {
                fontFileName = pair.getKey();
                if ((fontName.compareToIgnoreCase(getString(fontFileName, "name", "")) == 0) && (getString(fontFileName, "style", "0").compareToIgnoreCase(styleComp) == 0))
                    break;
                fontFileName = "";
            }
            if (fontFileName.isEmpty())
                if (isBold)
                    fontFileName = "tahomabd.ttf";
                else
                    fontFileName = "tahoma.ttf";

            return inform.agent.Ini.HomePath + File.separator + "fonts" + File.separator + fontFileName;
        }

        /**
         * Throws when the fonts directory is missing. A failed listing leaves the content empty,
         * which load then rejects.
         */
        private void prepareIniContent() throws Exception
        {
            String dirPath = inform.agent.Ini.HomePath + File.separator + "fonts";
            File dir = new File(dirPath);
            if (!dir.exists())
                throw new InformException("The directory 'Fonts' doesn't exist in the root path.");

            File fontFile = new File(dir, FONTS_INI_KEY);
            if (fontFile.exists())
                readFile(fontFile);
            else {
                String[] lst = (dir.list());
                if (lst == null)
                    return;

                for (String fileName : lst)
                    if (fileName.endsWith(".ini")) {
                        fontFile = new File(dir, fileName);
                        if (fontFile.exists())
                            readFile(fontFile);
                    }
            }
        }

        private void load() throws Exception
        {
            // Lines before the first section header are ignored. A repeated key keeps its last
            // value, and repeated sections merge into one map.
            if (_iniContent.size() == 0)
                throw new InformException("Ini-file content is empty!");

            try (BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(_iniContent.internalBuffer()))))
            {
                String section = null;
                String line;
                while( ( line = br.readLine() ) != null ){
                    Matcher m = _section.matcher(line);
                    if( m.matches() ){
                        section = m.group(1).trim();
                    } else if (section != null) {
                        m = _keyValue.matcher(line);
                        if( m.matches() ){
                            String key   = m.group(1).trim();
                            String value = m.group(2).trim();
                            Map<String, String> kv = _entries.get(section);
                            if( kv == null ){
                                _entries.put(section, kv = new HashMap<String,String>());
                            }
                            kv.put(key, value);
                        }
                    }
                }
                br.close();
            }
        }

        /**
         * Returns the default when either the section or the key is absent.
         */
        private String getString(String section, String key, String defaultvalue)
        {
            Map<String,String> kv = _entries.get(section);
            if (kv == null)
                return defaultvalue;

            String res = kv.get(key);
            if (res == null)
                return defaultvalue;

            return res;
        }

        /**
         * Appends the whole file to the shared content buffer in 4 KB chunks.
         */
        private void readFile(File fontFile) throws Exception
        {
            try (FileInputStream fin = new FileInputStream(fontFile)) {
                int n = 0;
                byte[] buf = new byte[4096];
                while ((n = fin.read(buf)) > -1) {
                    _iniContent.write(buf, 0, n);
                }
                fin.close();
            }
        }
    }

    /**
     * Text stripper that writes nothing and keeps the y position (measured from the top, adjusted
     * for text direction) and the height of the last text position it is handed. With sorting by
     * position, that is the final glyph in the sorted order.
     */
    public static class LastTextYAndHeightStripper extends PDFTextStripper
    {
        public float lastTextY = 0;
        public float lastTextHeight = 0;

        public LastTextYAndHeightStripper() throws IOException
        {
        }

        @Override
        protected void writeString(String string, List<TextPosition> textPositions) throws IOException
        {
            for (TextPosition text : textPositions) {
                lastTextY = text.getYDirAdj();
                lastTextHeight = text.getHeightDir();
            }
        }
    }

    /**
     * Stream engine that tracks only graphics state and records the transformation of image
     * XObjects as they are painted.
     */
    public static class LastImageYAndHeightStripper extends PDFStreamEngine
    {
        public float lastImageY = 0;
        public float lastImageHeight = 0;

        public LastImageYAndHeightStripper() throws IOException
        {
            // Registers only the operators for cm, Do, gs, q, Q and Tm, which keeps the current
            // transformation correct by the time an image is drawn.
            addOperator(new Concatenate(this));
            addOperator(new DrawObject(this));
            addOperator(new SetGraphicsStateParameters(this));
            addOperator(new Save(this));
            addOperator(new Restore(this));
            addOperator(new SetMatrix(this));
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException
        {
            String operation = operator.getName();
            // Do is handled here and never passed to the engine, so form XObjects are not entered.
            // For an unrotated image, the CTM's y translation is its lower edge from the page
            // bottom and its y scale is its height in points. Each later image overwrites both
            // values.
            if("Do".equals(operation))
            {
                COSName objectName = (COSName)operands.get( 0 );
                PDXObject xobject = getResources().getXObject( objectName );
                if( xobject instanceof PDImageXObject)
                {
                    Matrix ctmNew = getGraphicsState().getCurrentTransformationMatrix();
                    lastImageY = ctmNew.getTranslateY();
                    lastImageHeight = ctmNew.getScalingFactorY();
                }
            }
            else
            {
                super.processOperator( operator, operands);
            }
        }
    }
}
