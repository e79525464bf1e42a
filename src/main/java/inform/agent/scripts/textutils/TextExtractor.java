package inform.agent.scripts.textutils;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.parsers.SAXParserFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.jsoup.Jsoup;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Recognizes the format of a document and extracts its plain text: office documents through POI
 * (the Word 97 and PowerPoint 97 formats need poi-scratchpad at run time), PDF through PDFBox,
 * HTML through jsoup, RTF through the JDK, OpenDocument through ODFParserHandler, and text files
 * in their detected encoding (ANSI when undetected).
 *
 * When made with an ExtractionDataInfo (text for the extraction fields of a stored value), a
 * failed extraction is logged with that info and gives null; otherwise it is thrown.
 */
public class TextExtractor {

    /**
     * getTypeId gives these numbers, not the declaration order. Reordering constants keeps each
     * id; changing a number changes what callers get.
     */
    public enum DOCUMENT_FORMAT {
        DOCUMENT_TEXT(1),
        DOCUMENT_HTML(2),
        DOCUMENT_RTF(8),
        DOCUMENT_PDF(4),
        DOCUMENT_DOC(5),
        DOCUMENT_DOCX(7),
        /** ExcelWorkbook.openExcelWorkbook takes 3 and 6 from Text.determineFormat as xlsx and xls. */
        DOCUMENT_XLS(6),
        DOCUMENT_XLSX(3),
        DOCUMENT_PPT(9),
        DOCUMENT_PPTX(10),
        DOCUMENT_ODT(11),
        DOCUMENT_ODS(12),
        DOCUMENT_ODP(13),
        /** Recognized as holding no extractable text. */
        DOCUMENT_BINARY(14);

        private final int typeId;

        DOCUMENT_FORMAT(int typeId) {
            this.typeId = typeId;
        }

        public int getTypeId() {
            return typeId;
        }
    }

    /** Bytes looked at for a NUL when telling text from binary data. */
    private static final int TEXT_PROBE = 8192;

    private final byte[] data;
    private final ExtractionDataInfo info;
    private DOCUMENT_FORMAT format;
    /**
     * A separate flag is needed because null is a valid cached result for empty data.
     */
    private boolean formatKnown = false;

    public TextExtractor(byte[] data) {
        this(data, null);
    }

    public TextExtractor(byte[] data, ExtractionDataInfo info) {
        this.data = data;
        this.info = info;
    }

    /**
     * Reads the whole stream; the caller closes it.
     */
    public TextExtractor(InputStream in, ExtractionDataInfo info) throws IOException {
        // The whole stream is held in memory.
        this(in.readAllBytes(), info);
    }

    /**
     * Longest text an extraction field can hold: the size of a string field, 0 (no limit) for
     * any other type.
     */
    public static int maxTextLength(FieldDescriptor fd) {
        switch (fd.getType()) {
            case STRING:
            case UNICODE:
                return fd.getSize();
            default:
                return 0;
        }
    }

    /**
     * Null for empty data.
     */
    public DOCUMENT_FORMAT getFormat() throws IOException {
        if (!formatKnown) {
            format = detectFormat();
            formatKnown = true;
        }
        return format;
    }

    private DOCUMENT_FORMAT detectFormat() throws IOException {
        if (data == null || data.length == 0)
            return null;
        // FileMagic looks only at the leading bytes of the array.
        switch (FileMagic.valueOf(data)) {
            case OLE2:
                try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(data))) {
                    DirectoryNode root = fs.getRoot();
                    // Any of the three workbook stream names counts as a spreadsheet. It is
                    // checked before the Word and PowerPoint streams.
                    if (root.hasEntry("Workbook") || root.hasEntry("WORKBOOK") || root.hasEntry("Book"))
                        return DOCUMENT_FORMAT.DOCUMENT_XLS;
                    if (root.hasEntry("WordDocument"))
                        return DOCUMENT_FORMAT.DOCUMENT_DOC;
                    if (root.hasEntry("PowerPoint Document"))
                        return DOCUMENT_FORMAT.DOCUMENT_PPT;
                }
                // An OLE2 container with none of the known streams is treated as binary, not as
                // text.
                return DOCUMENT_FORMAT.DOCUMENT_BINARY;
            case OOXML:
                return zipFormat();
            case PDF:
                return DOCUMENT_FORMAT.DOCUMENT_PDF;
            case RTF:
                return DOCUMENT_FORMAT.DOCUMENT_RTF;
            case HTML:
                return DOCUMENT_FORMAT.DOCUMENT_HTML;
            default:
                // Only the first 8192 bytes are probed, so a NUL further on still gives text.
                // UTF-16 with a byte order mark is exempt because ASCII characters there carry NUL
                // bytes.
                for (int i = 0, n = Math.min(data.length, TEXT_PROBE); i < n; i++)
                    if (data[i] == 0 && !isUtf16())
                        return DOCUMENT_FORMAT.DOCUMENT_BINARY;
                return DOCUMENT_FORMAT.DOCUMENT_TEXT;
        }
    }

    private boolean isUtf16() {
        // FF FE is little-endian, FE FF is big-endian.
        return data.length >= 2 && ((data[0] == (byte) 0xFF && data[1] == (byte) 0xFE) || (data[0] == (byte) 0xFE && data[1] == (byte) 0xFF));
    }

    /**
     * OpenDocument archives start with a "mimetype" entry; OOXML ones keep their parts under a
     * folder named after the application.
     */
    private DOCUMENT_FORMAT zipFormat() throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            // The first entry that matches decides, so the entry order in the archive matters. An
            // unknown mimetype keeps scanning; no match gives binary.
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.equals("mimetype")) {
                    // trim drops a trailing newline in the mimetype entry.
                    String mime = new String(zip.readAllBytes(), StandardCharsets.US_ASCII).trim();
                    if (mime.equals("application/vnd.oasis.opendocument.text"))
                        return DOCUMENT_FORMAT.DOCUMENT_ODT;
                    if (mime.equals("application/vnd.oasis.opendocument.spreadsheet"))
                        return DOCUMENT_FORMAT.DOCUMENT_ODS;
                    if (mime.equals("application/vnd.oasis.opendocument.presentation"))
                        return DOCUMENT_FORMAT.DOCUMENT_ODP;
                } else if (name.startsWith("xl/")) {
                    return DOCUMENT_FORMAT.DOCUMENT_XLSX;
                } else if (name.startsWith("word/")) {
                    return DOCUMENT_FORMAT.DOCUMENT_DOCX;
                } else if (name.startsWith("ppt/")) {
                    return DOCUMENT_FORMAT.DOCUMENT_PPTX;
                }
            }
        }
        return DOCUMENT_FORMAT.DOCUMENT_BINARY;
    }

    /**
     * Plain text of the document; null for empty data or a binary format.
     */
    public String extractText() throws Exception {
        try {
            DOCUMENT_FORMAT f = getFormat();
            if (f == null)
                return null;
            switch (f) {
                case DOCUMENT_TEXT:
                    return new String(data, textCharset());
                case DOCUMENT_HTML:
                    // A null charset lets jsoup take the encoding from a byte order mark or meta
                    // tag. The base URI is empty.
                    return Jsoup.parse(new ByteArrayInputStream(data), null, "").text();
                case DOCUMENT_RTF:
                    RTFEditorKit kit = new RTFEditorKit();
                    DefaultStyledDocument doc = new DefaultStyledDocument();
                    // ISO-8859-1 maps each byte to exactly one char, so the RTF bytes reach the
                    // kit's Reader unchanged.
                    kit.read(new StringReader(new String(data, StandardCharsets.ISO_8859_1)), doc, 0);
                    return doc.getText(0, doc.getLength());
                case DOCUMENT_PDF:
                    try (PDDocument pdf = Loader.loadPDF(data)) {
                        return new PDFTextStripper().getText(pdf);
                    }
                case DOCUMENT_ODT:
                case DOCUMENT_ODS:
                case DOCUMENT_ODP:
                    // Only spreadsheets get their sheet names in the text.
                    return odfText(f == DOCUMENT_FORMAT.DOCUMENT_ODS);
                case DOCUMENT_BINARY:
                    return null;
                // This covers DOC, DOCX, XLS, XLSX, PPT and PPTX, all read by POI.
                default:
                    try (POITextExtractor extractor = ExtractorFactory.createExtractor(new ByteArrayInputStream(data))) {
                        return extractor.getText();
                    }
            }
        } catch (Exception e) {
            // Detection errors land here too, because getFormat runs inside the try. With info
            // set, any failure gives null, just like binary data.
            if (info == null)
                throw e;
            Core.logger.warn("Ошибка извлечения текста" + info, e);
            return null;
        }
    }

    /**
     * Text of content.xml; spreadsheets get their sheet names too.
     */
    private String odfText(boolean withTableName) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals("content.xml")) {
                    // External entities and external DTDs are not loaded, so content.xml is parsed
                    // from its own bytes only.
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    // readAllBytes reads only the current entry.
                    factory.newSAXParser().parse(new ByteArrayInputStream(zip.readAllBytes()), new ODFParserHandler(sb, withTableName));
                    // Only the first content.xml is parsed. An archive without one gives an empty
                    // string, not null.
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Byte order mark first, then the detector; ANSI when neither decides.
     */
    private Charset textCharset() {
        // EF BB BF is the UTF-8 byte order mark.
        if (data.length >= 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF)
            return StandardCharsets.UTF_8;
        if (isUtf16())
            return StandardCharsets.UTF_16;
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(data, 0, data.length);
        detector.dataEnd();
        String name = detector.getDetectedCharset();
        // The detector may name a charset this JVM lacks; ANSI is used then, too.
        return name != null && Charset.isSupported(name) ? Charset.forName(name) : TaggedWriter.ANSI;
    }
}
