/*
 * Renders an in-memory report model into a Word .docx file with Apache POI and streams it to a
 * servlet response. generateHeaders sets the download headers. generateBody builds a fresh
 * CustomXWPFDocument: each section's components go through generateComponents to the paragraph,
 * table and page-break builders, then section properties, page size, margins, header and footer
 * parts and page-number fields are attached before the file is written. Sizes arrive in
 * millimetres and become twips through docXunit and docXunitStr, and colours arrive as packed ints
 * that become hex strings. The header, footer and cell-template fields are instance state set
 * during generateBody and read by the helpers it calls, so those helpers assume generateBody has
 * already created docx.
 */
package inform.agent.web.reports.generators;

import inform.adt.InformException;
import inform.agent.web.reports.controls.PageNumbers;
import inform.agent.web.reports.controls.ReportPageOrientation;
import inform.agent.web.reports.document.DocBorders;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocComponent;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.document.Type;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.CellPositions;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.ImageInfo;
import inform.agent.web.utils.VerticalAlign;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlToken;
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHeight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblCellMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPrEx;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHeightRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHexColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;

/**
 * One instance serves one report: the constructor stores the model and an encoded caption, and
 * each generateBody call replaces docx with a new document.
 */
@SuppressWarnings("deprecation")
public class DocxGenerator implements WebReportGenerator
{
    /**
     * A twip is a twentieth of a point; for example 10 mm gives 566.94, which docXunit truncates
     * to 566.
     */
    private static final double TWIPS = 56.694; // twips per millimetre

    private final Document doc;
    private final String caption;
    /**
     * Built anew at the start of generateBody, and every generate helper writes into it;
     * generateParagraph, generateTable and generatePageBreak assert that it is set.
     */
    private CustomXWPFDocument docx;
    /**
     * Set while generateBody scans the sections. When true, the first section gets a titlePg flag,
     * FIRST header and footer parts may be created, and the page number is not written into the
     * first-page part.
     */
    private boolean _useTitlePage = false;
    /**
     * Parts shared by all sections. They are created in generateBody after the section loop and
     * then filled by setPageNumberText and putHeaderFooterText; each stays null when no section
     * needs it.
     */
    private XWPFHeader defaultHeader = null;
    private XWPFHeader firstHeader   = null;
    private XWPFFooter defaultFooter = null;
    private XWPFFooter firstFooter   = null;
    /**
     * Template run properties (Arial, sz 10 half-points, that is 5 pt) are parsed once at the
     * start of generateBody. setCellParaPr copies them into every simple cell paragraph, so they
     * must be parsed before any table is generated.
     */
    private XmlToken xmlCellParaPrToken = null;

    /**
     * URLEncoder turns the caption into percent-escaped UTF-8 and encodes spaces as '+'; the
     * replace turns those back into spaces. A literal '+' was already escaped as %2B and is not
     * affected, so "a b+c" becomes "a b%2Bc".
     */
    public DocxGenerator(Document doc, String caption) throws Exception
    {
        this.doc = doc;
        this.caption = URLEncoder.encode(caption, "UTF-8").replace('+', ' ');
        _useTitlePage = false;
    }

    @Override
    public void generateHeaders(HttpServletResponse res) throws Exception
    {
        res.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        // The caption is already percent-encoded, which matches the UTF-8 form of filename*; an
        // empty caption gives the name noname.docx.
        res.setHeader("Content-disposition", String.format("attachment; filename*=\"utf8'ru-ru'%s.docx\"", caption.isEmpty() ? "noname" : caption));
    }

    /**
     * WIDTH means justified text and maps to BOTH; any value not listed falls back to LEFT.
     */
    private ParagraphAlignment convertToXWPFHAlignment(HorizontalAlign val)
    {
        switch (val)
        {
        case  LEFT: return ParagraphAlignment.LEFT;
        case  CENTER: return ParagraphAlignment.CENTER;
        case  RIGHT: return ParagraphAlignment.RIGHT;
        case  WIDTH: return ParagraphAlignment.BOTH;
        }
        return ParagraphAlignment.LEFT;
    }

    /**
     * Writes the low byte first: c = 0x123456 gives "563412", so the int keeps the first hex pair
     * in its lowest byte. Bits above the low 24 are ignored.
     */
    private String getColorString(int c) throws InformException
    {
        return String.format("%02X%02X%02X", c & 255, (c >> 8) & 255, (c >> 16) & 255);
    }

    /**
     * Styles an XWPFRun from a report font through the high-level run API; it is used for
     * cell-value runs and page-number runs. The font name is set for the ascii, hAnsi and
     * complex-script slots so that all scripts use the same face, and setFontSize takes whole
     * points.
     */
    private void fillFontProps(Font f, XWPFRun run) throws InformException
    {
        run.setColor(getColorString(f.getColor()));

        // style bits: 1 bold, 2 italic, 4 underline, 8 strikeout
        run.setBold((f.getStyle() & 1) != 0);
        run.setItalic((f.getStyle() & 2) != 0);
        run.setStrikeThrough((f.getStyle() & 8) != 0);
        if ((f.getStyle() & 4) != 0)
            run.setUnderline(UnderlinePatterns.SINGLE);

        String fontName = f.getName();
        int fontSize = f.getSize();
        CTFonts fonts = run.getCTR().getRPr().addNewRFonts();
        fonts.setAscii(fontName);
        fonts.setHAnsi(fontName);
        fonts.setCs(fontName);
        run.setFontSize(fontSize);
    }

    /**
     * Writes run properties straight onto the CTR of a DocText run. It mirrors fillFontProps but
     * also treats bit 0x10 as superscript and adds per-text background shading. A null ctr, which
     * convertTextToRun passes for unknown field kinds, is a no-op. sz is in half-points, so a 12
     * pt font is written as 24.
     */
    private void fillTextProps(CTR ctr, DocText text) throws InformException
    {
        if (ctr == null) return;

        Font        f = text.getFont();
        CTRPr rPr = ctr.addNewRPr();
        rPr.addNewColor().xsetVal(createHEXColor(f.getColor()));
        if ((f.getStyle() & 1) != 0)
            rPr.addNewB();
        if ((f.getStyle() & 2) != 0)
            rPr.addNewI();
        if ((f.getStyle() & 8) != 0)
            rPr.addNewStrike();
        if ((f.getStyle() & 4) != 0)
            rPr.addNewU().setVal(STUnderline.SINGLE);
        if ((f.getStyle() & 0x10) != 0)
            rPr.addNewVertAlign().setVal(STVerticalAlignRun.SUPERSCRIPT);

        CTFonts fonts = rPr.addNewRFonts();
        fonts.setAscii(f.getName());
        fonts.setHAnsi(f.getName());
        fonts.setCs(f.getName());
        rPr.addNewSz().setVal(BigInteger.valueOf(2L * f.getSize()));
        // 536870911 marks the default (no) background colour
        if (text.getEffectiveColor() != 536870911)
            rPr.addNewShd().xsetFill(createHEXColor(text.getEffectiveColor()));
    }

    /**
     * Appends one DocText to the paragraph XML. Kind 0 becomes a text run, and kinds 1 and 2
     * become simple fields that Word evaluates to the current page number and the page total. Any
     * other kind leaves ctr null, so nothing is added. Formatting is applied after the switch, so
     * it covers both the plain run and the run inside a field.
     */
    private void convertTextToRun(DocText t, XWPFParagraph paragraph) throws InformException
    {
        CTP ctp = paragraph.getCTP();
        CTR ctr = null;
        CTSimpleField field = null;

        switch(t.getDocumentWriterFiedKind())
        {
            case 0: // plain text
                ctr = ctp.addNewR();
                // A text that is exactly one tab character is written as a tab element rather than
                // as literal text.
                if (t.getText().equalsIgnoreCase("\t"))
                {
                    ctr.addNewTab();
                    break;
                }

                // Carriage returns are dropped so that CRLF and LF both split on \n. Each line
                // becomes a text element with space preserved, so leading and trailing blanks
                // survive, and a br goes between lines. split discards trailing empty strings:
                // "a\n" gives one line and no break, while "a\n\nb" gives a, an empty line and b,
                // with two breaks.
                String  allText = t.getText().replaceAll("\\r","");
                String  Lines[] = allText.split("\n");
                for (int i=0; i<Lines.length; i++)
                {
                    CTText text = ctr.addNewT();
                    text.setSpace(SpaceAttribute.Space.PRESERVE);
                    text.setStringValue(Lines[i]);
                    if (i < Lines.length-1)
                        ctr.addNewBr();
                }
                break;
            case 1: // current page number field
                field = ctp.addNewFldSimple();
                ctr = field.addNewR();
                field.setInstr("PAGE");
                // Placeholder text shown until Word updates the field.
                ctr.addNewT().setStringValue("[№ стр]");
                break;
            case 2: // page count field
                field = ctp.addNewFldSimple();
                ctr = field.addNewR();
                field.setInstr("NUMPAGES");
                ctr.addNewT().setStringValue("[Кол-во стр]");
                break;
            default:
                break;
        }

        fillTextProps(ctr, t);

    }

    /**
     * Places a section's background picture in the given paragraph. Nothing happens when any
     * argument is null, when the section's background ID is 0, or when its content is null. The
     * bytes are sniffed with ImageInfo, registered in the main document part, and drawn at the
     * section's stored size and offset.
     */
    private void writeBackgroundImage(CustomXWPFDocument docx, DocSection s, XWPFParagraph paragraph) throws Exception
    {
        if ((docx == null) || (s==null) || (paragraph == null))
            return;

        if (s.getBGImageID() == 0)
            return;

        byte[] data = s.getBGImageContent();
        String blipId = "";

        if (data != null)
        {
            ByteArrayInputStream bs = new ByteArrayInputStream(data);
            ImageInfo   ii = new ImageInfo();
            ii.setInput(bs);
            // An undetectable format aborts the whole report with an exception instead of skipping
            // the image.
            if (!ii.check())
            {
                throw new Exception("Unsupported image format");
            }

            int pictureType = -1;

            // ImageInfo formats: 0 JPEG, 1 GIF, 2 PNG, 3 BMP
            switch(ii.getFormat())
            {
            case 0: pictureType = org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_JPEG;
                blipId = docx.addPictureData(data, pictureType);
                break;
            case 1: pictureType = org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_GIF;
                blipId = docx.addPictureData(data, pictureType);
                break;
            case 2: pictureType = org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_PNG;
                blipId = docx.addPictureData(data, pictureType);
                break;
            case 3: pictureType = org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_BMP;
                blipId = docx.addPictureData(data, pictureType);
                break;
            }

            docx.createPicture(paragraph, blipId, s.getBGWidth(), s.getBGHeight(), s.getBGLeft(), s.getBGTop(), true);
        }
    }

    /**
     * Embeds a DocImage in a paragraph. The picture bytes are registered with the header or footer
     * part when one is given, and with the main document otherwise, because a relationship ID
     * resolves within the part that owns the paragraph. The returned ID is then used to draw the
     * picture at the image's width and height.
     */
    private void insertPicture(XWPFParagraph paragraph, DocImage im, XWPFHeaderFooter header) throws Exception
    {
        byte[] data = im.getImageContent();
        String blipId = "";
        if (data != null)
        {
            int         pictureType = -1;
            int         imageType = im.getImageType();

            // image types: 0 unknown, 1 BMP, 3 WMF, 4 EMF, 5 GIF, 6 JPEG, 7 PNG
            if (imageType == 0)
            {
                // The sniffed ImageInfo format is mapped onto the same type codes: JPEG to 6, GIF
                // to 5, PNG to 7, BMP to 1.
                ByteArrayInputStream bs = new ByteArrayInputStream(data);
                ImageInfo   ii = new ImageInfo();
                ii.setInput(bs);
                if (!ii.check())
                {
                    throw new Exception("Unsupported image format");
                }
                switch(ii.getFormat())
                {
                case 0: imageType = 6;break;
                case 1: imageType = 5;break;
                case 2: imageType = 7;break;
                case 3: imageType = 1;
                }
            }

            // WMF and EMF can arrive only through an explicit image type, because the sniffing
            // branch never yields 3 or 4.
            switch (imageType)
            {
            case 1: pictureType = org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_BMP;
                                     if (header == null)
                                         blipId = docx.addPictureData(data, pictureType);
                                     else
                                         blipId = header.addPictureData(data, pictureType);
                                     break;
            case 5: pictureType = org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_GIF;
                                     if (header == null)
                                         blipId = docx.addPictureData(data, pictureType);
                                     else
                                         blipId = header.addPictureData(data, pictureType);
                                     break;
            case 4: pictureType = org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_EMF;
                                     if (header == null)
                                         blipId = docx.addPictureData(data, pictureType);
                                     else
                                         blipId = header.addPictureData(data, pictureType);
                                     break;
            case 6: pictureType = org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_JPEG;
                                     if (header == null)
                                         blipId = docx.addPictureData(data, pictureType);
                                     else
                                         blipId = header.addPictureData(data, pictureType);
                                     break;
            case 7: pictureType = org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_PNG;
                                     if (header == null)
                                         blipId = docx.addPictureData(data, pictureType);
                                     else
                                         blipId = header.addPictureData(data, pictureType);
                                     break;
            case 3: pictureType = org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_WMF;
                                     if (header == null)
                                         blipId = docx.addPictureData(data, pictureType);
                                     else
                                         blipId = header.addPictureData(data, pictureType);
            default:
                break;
            }

            docx.createPicture(paragraph, blipId, im.getWidth(), im.getHeight());
            doc.addImage(im);
        }
    }

    /**
     * Adds a body paragraph whose only run carries a page break, so the following content starts
     * on a new page.
     */
    private void generatePageBreak() throws Exception
    {
        assert(docx != null);

        XWPFParagraph paragraph = docx.createParagraph();
        XWPFRun run = paragraph.createRun();
        run.addBreak(BreakType.PAGE);
    }

    /**
     * Builds one DocParagraph in one of three places: a header or footer part when header is set,
     * otherwise a table cell when cell is set, otherwise the document body. Margins become a left
     * indent and spacing in twips, borders and shading go into pPr, and TEXT and IMAGE children
     * become runs; a nested paragraph or table aborts generation.
     */
    private void generateParagraph(DocParagraph p, XWPFHeaderFooter header, XWPFTableCell cell, int parIndex) throws Exception
    {
        assert(docx != null);

        XWPFParagraph paragraph = null;
        if (header == null)
            if (cell == null)
                paragraph = docx.createParagraph();
            else
            {
                if (parIndex == 0)// the cell already has a default paragraph
                    paragraph =  cell.getParagraphs().get(0);
                else
                    paragraph = cell.addParagraph();
            }
        else
            paragraph = header.createParagraph();

        paragraph.setIndentFromLeft(docXunit(p.marginLeft()));

        CTPPr pPr = paragraph.getCTP().getPPr() == null ? paragraph.getCTP().addNewPPr() : paragraph.getCTP().getPPr();
        // Turns off right-indent adjustment, automatic spacing between East Asian and Latin text
        // and between East Asian text and numbers, and widow control. The same four settings are
        // applied to simple cell paragraphs and to the table spacer paragraph.
        pPr.addNewAdjustRightInd().setVal("0");
        pPr.addNewAutoSpaceDE().setVal("0");
        pPr.addNewAutoSpaceDN().setVal("0");
        pPr.addNewWidowControl().setVal("0");
        if (p.getEffectiveColor() != 536870911)
            pPr.addNewShd().xsetFill(createHEXColor(p.getEffectiveColor()));

        // Spacing is in twips: a marginTop of 2 mm gives before = 113 (2 × 56.694 = 113.39). A
        // line of 240 with the AUTO rule is single spacing, measured in 240ths of a line.
        CTSpacing spacing = pPr.addNewSpacing();
        spacing.setBefore(new BigInteger(docXunitStr(p.marginTop())));
        spacing.setAfter(new BigInteger(docXunitStr(p.marginBottom())));
        spacing.setLine(BigInteger.valueOf(240));
        spacing.setLineRule(STLineSpacingRule.AUTO);

        CTPBdr   bord = pPr.addNewPBdr();

        Borders  borders = p.getBorders();

        // Each side gets a border element even when its style is 0, which processBorder writes as
        // NIL so that no inherited border shows.
        processBorder(borders.getBottomColor(), borders.getBottom(), bord.addNewBottom());
        processBorder(borders.getTopColor(), borders.getTop(), bord.addNewTop());
        processBorder(borders.getLeftColor(), borders.getLeft(), bord.addNewLeft());
        processBorder(borders.getRightColor(), borders.getRight(), bord.addNewRight());

        for (DocComponent cm : p.components())
        {
            switch (cm.getType())
            {
                case TEXT :
                    convertTextToRun((DocText)cm, paragraph);
                    break;
                case IMAGE :
                    DocImage im = (DocImage)cm;
                    insertPicture(paragraph, im, header);
                    break;
                case PARAGRAPH : throw new InformException("Попытка вставки параграфа в параграф");
                case TABLE : throw new InformException("Попытка вставки таблицы в параграф");
            }
        }

        // LEFT is the paragraph default, so alignment is written only for other values.
        if (p.align() != HorizontalAlign.LEFT)
            paragraph.setAlignment(convertToXWPFHAlignment(p.align()));
    }

    /**
     * Table alignment has no justified value, so WIDTH maps to LEFT, as does anything unmatched.
     */
    private STJcTable.Enum convertToJcAlign(HorizontalAlign val)
    {
        switch (val)
        {
        case  LEFT: return STJcTable.LEFT;
        case  CENTER: return STJcTable.CENTER;
        case  RIGHT: return STJcTable.RIGHT;
        case  WIDTH: return STJcTable.LEFT;
        }
        return STJcTable.LEFT;
    }

    /**
     * Wraps getColorString for the typed XML setters xsetVal, xsetFill and xsetColor.
     */
    private STHexColor createHEXColor(int color) throws InformException
    {
         STHexColor c = STHexColor.Factory.newInstance();
         c.setStringValue(getColorString(color));
         return c;
    }

    /**
     * Translates a report border style code into an OOXML border. Codes 2 to 4 are thick lines of
     * 8, 16 and 24 eighths of a point, that is 1, 2 and 3 pt; 0 is NIL, 1 is dotted, 5 is double,
     * and any other code is NONE. The colour is written in every case, even when no line is drawn.
     */
    private void processBorder(int s_borderColor, int s_borderStyle, CTBorder d_border) throws InformException
    {
        d_border.xsetColor(createHEXColor(s_borderColor));
        switch (s_borderStyle)
        {
           case 0:
               d_border.setVal(STBorder.NIL);
               break;
           case 1:
               d_border.setVal(STBorder.DOTTED);
               break;
           case 2:
               d_border.setSz(new BigInteger("8"));  // eighths of a point
               d_border.setVal(STBorder.THICK);
               break;
           case 3:
               d_border.setSz(new BigInteger("16"));
               d_border.setVal(STBorder.THICK);
               break;
           case 4:
               d_border.setSz(new BigInteger("24"));
               d_border.setVal(STBorder.THICK);
               break;
           case 5:
               d_border.setVal(STBorder.DOUBLE);
               break;

           default: d_border.setVal(STBorder.NONE);
        }
    }

    /**
     * BASELINE has no cell equivalent and maps to BOTTOM; a value outside the switch yields
     * CENTER.
     */
    private XWPFTableCell.XWPFVertAlign convertToXWPFVertAlign(VerticalAlign val)
    {
        switch (val)
        {
        case  TOP: return XWPFTableCell.XWPFVertAlign.TOP;
        case  BOTTOM: return XWPFTableCell.XWPFVertAlign.BOTTOM;
        case  MIDDLE: return XWPFTableCell.XWPFVertAlign.CENTER;
        case  BASELINE: return XWPFTableCell.XWPFVertAlign.BOTTOM;
        }
        return XWPFTableCell.XWPFVertAlign.CENTER;
    }

    /**
     * Rotates a cell's text: orientation 1 is written as btLr (bottom to top) and any other
     * non-zero value as tbRl (top to bottom). A small XML fragment is parsed and copied into tcPr
     * with set, which replaces that element's existing content, so generateCell calls this before
     * it adds shading, borders and width. A parse failure is only printed.
     */
    private static void setCellTextDirection(int textOrientationValue, XWPFTableCell cell) throws Exception
    {
        // 0 means ordinary horizontal text
        if(textOrientationValue == 0 || cell == null)
            return;

        CTTcPr cPr = cell.getCTTc().getTcPr();
        if (cPr == null)
            cPr = cell.getCTTc().addNewTcPr();
        String xmlStr = "";
        if(textOrientationValue == 1)
            xmlStr = "<w:textDirection xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" w:val=\"btLr\" />";
        else
            xmlStr = "<w:textDirection xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" w:val=\"tbRl\" />";

        XmlToken xmlToken = null;
        try
        {
          xmlToken = XmlToken.Factory.parse(xmlStr);
        } catch (XmlException xe)
        {
           xe.printStackTrace();
        }

        cPr.set(xmlToken);
    }

    /**
     * Gives a simple cell's paragraph mark its run properties. The template token is copied in
     * first and replaces the pPr content. The font values then go into the template's rFonts, sz
     * and szCs elements, which are read at index 0 and so must exist in the template. Sizes are in
     * half-points, so a 9 pt font gives 18. A null cell or font leaves only the template.
     */
    private void setCellParaPr(CTPPr ppr, DocCell cell) throws Exception
    {
        if(ppr == null)
            return;

        ppr.set(xmlCellParaPrToken);

        if(cell == null)
            return;

        Font f = cell.getFont();
        if (f == null)
            return;

        CTParaRPr  rPr = ppr.getRPr();
        rPr.addNewColor().xsetVal(createHEXColor(f.getColor()));
        if ((f.getStyle() & 1) != 0)
            rPr.addNewB();
        if ((f.getStyle() & 2) != 0)
            rPr.addNewI();
        if ((f.getStyle() & 8) != 0)
            rPr.addNewStrike();
        if ((f.getStyle() & 4) != 0)
            rPr.addNewU().setVal(STUnderline.SINGLE);

        CTFonts fonts = rPr.getRFontsArray(0);
        fonts.setAscii(f.getName());
        fonts.setHAnsi(f.getName());
        fonts.setCs(f.getName());

        rPr.getSzArray(0).setVal(BigInteger.valueOf(2L * f.getSize()));

        rPr.getSzCsArray(0).setVal(BigInteger.valueOf(2L * f.getSize()));

        if (cell.getEffectiveColor() != 536870911)
            rPr.addNewShd().xsetFill(createHEXColor(cell.getEffectiveColor()));
    }

    /**
     * Fills one table cell from a DocCell. Shading, borders and vertical alignment are always
     * applied. With onlyStyle set, which is used for cells continuing a vertical merge, the method
     * stops there, so the merged region keeps its look without repeating width or content.
     * Otherwise it writes the width, the no-wrap flag and the content: paragraph components go
     * through generateParagraph, while a cell without any puts its value and its TEXT and IMAGE
     * components into the default paragraph.
     */
    private void generateCell(DocCell s_cell, XWPFTableCell d_cell, double width, boolean onlyStyle, XWPFHeaderFooter header) throws Exception
    {
        CTTcPr  cPr = d_cell.getCTTc().getTcPr();
        if (cPr == null)
            cPr = d_cell.getCTTc().addNewTcPr();

        setCellTextDirection(s_cell.getTextOrientation(), d_cell);

        if (s_cell.getEffectiveColor() != 536870911)
            cPr.addNewShd().xsetFill(createHEXColor(s_cell.getEffectiveColor()));

        int        borders = s_cell.borders();

        CTTcBorders d_borders = cPr.getTcBorders() == null ? cPr.addNewTcBorders() : cPr.getTcBorders();

        // Existing border elements are reused rather than added again, so a repeated call on the
        // same cell overwrites the borders instead of stacking them.
        processBorder(DocBorders.bottomColor(doc, borders), DocBorders.bottomStyle(borders),  d_borders.getBottom() == null ? d_borders.addNewBottom() : d_borders.getBottom());
        processBorder(DocBorders.topColor(doc, borders),    DocBorders.topStyle(borders),     d_borders.getTop() == null ? d_borders.addNewTop() : d_borders.getTop() );
        processBorder(DocBorders.leftColor(doc, borders),   DocBorders.leftStyle(borders),    d_borders.getLeft() == null ? d_borders.addNewLeft() : d_borders.getLeft());
        processBorder(DocBorders.rightColor(doc, borders),  DocBorders.rightStyle(borders),   d_borders.getRight() == null ? d_borders.addNewRight() : d_borders.getRight());

        d_cell.setVerticalAlignment(convertToXWPFVertAlign(s_cell.verticalAlign()));

        if (onlyStyle)
            return;

        // The width is the sum of the spanned column widths computed by generateTable; for example
        // 50 mm becomes 2834 twips of type DXA.
        CTTblWidth ctTblWidth = cPr.getTcW() == null ? cPr.addNewTcW() : cPr.getTcW();
        ctTblWidth.setW(new BigInteger(docXunitStr(width)));
        ctTblWidth.setType(STTblWidth.DXA);


        if (!s_cell.isCellWordWrap())
        {
            if (cPr.getNoWrap() == null)
                cPr.addNewNoWrap();
            else
                cPr.getNoWrap();
        }

        XWPFParagraph paragraph;
        boolean   isCellSimple = true;
        int       parIndex = 0;
        // parIndex counts only paragraph components, so the first DocParagraph reuses the cell's
        // existing paragraph and each later one appends a new paragraph.
        for (DocComponent cm : s_cell.components())
            if (cm.getType() == Type.PARAGRAPH)
            {
                isCellSimple = false;
                generateParagraph((DocParagraph)cm, null, d_cell, parIndex++);
            }

        // A cell with any paragraph component ignores its cell value and its loose TEXT and IMAGE
        // components.
        if (!isCellSimple)
            return;

        paragraph = d_cell.getParagraphs().get(0);

        CTP ctp = paragraph.getCTP();
        CTPPr      ppr = ctp.getPPr() == null ? ctp.addNewPPr() : ctp.getPPr();
        // setCellParaPr must run before the four flags below, because it replaces the whole pPr
        // content with the template.
        setCellParaPr(ppr, s_cell);

        ppr.addNewAdjustRightInd().setVal("0");
        ppr.addNewAutoSpaceDE().setVal("0");
        ppr.addNewAutoSpaceDN().setVal("0");
        ppr.addNewWidowControl().setVal("0");

        // Cell margins are expressed as paragraph indents and spacing, since the table sets every
        // cell margin to zero.
        paragraph.setIndentFromLeft(docXunit(s_cell.getCellMargins().getLeft()));

        paragraph.setIndentFromRight(docXunit(s_cell.getCellMargins().getRight()));
        paragraph.setSpacingBefore(docXunit(s_cell.getCellMargins().getTop()));
        paragraph.setSpacingAfter(docXunit(s_cell.getCellMargins().getBottom()));

        CTSpacing spacing = ppr.getSpacing() == null ?  ppr.addNewSpacing() : ppr.getSpacing();
        spacing.setLineRule(STLineSpacingRule.AUTO);
        spacing.setLine(BigInteger.valueOf(240));

        if(s_cell.horizontalAlign() != HorizontalAlign.LEFT)
            paragraph.setAlignment(convertToXWPFHAlignment(s_cell.horizontalAlign()));

        // Each line of the value becomes its own run, with a break after every line but the last;
        // unlike plain DocText, carriage returns are not stripped first.
        if (!s_cell.isCellValueEmpty())
        {
            String  allText = s_cell.getCellValue().asText();
            String  Lines[] = allText.split("\n");
            for (int i=0; i<Lines.length; i++)
            {
                XWPFRun run = paragraph.createRun();
                run.setText(Lines[i]);
                fillFontProps(s_cell.getFont(), run);
                if (i < Lines.length-1) //on multiline
                    run.addBreak();
            }
        }
        // TEXT and IMAGE components follow the value in the same paragraph. PARAGRAPH components
        // cannot reach this point because of the early return, and TABLE aborts generation.
        for (DocComponent cm : s_cell.components())
            switch (cm.getType())
            {
                case TEXT :
                    convertTextToRun((DocText)cm, paragraph);
                    break;
                case IMAGE :
                    DocImage im = (DocImage)cm;
                    insertPicture(paragraph, im, header);
                    break;
                case TABLE : throw new InformException("Попытка вставки таблицы в ячейку");
                case PARAGRAPH : break;
            }
    }

    /**
     * Builds a DocTable in the body, or in a header or footer part when header is given. Table
     * properties come from a parsed fragment (automatic width, fixed layout, zero cell margins, no
     * style look); indent, alignment and shading are added after it because set replaces the
     * existing content. The grid gets one column per model column in twips. Rows are created first
     * and then filled cell by cell with vertical and horizontal spans. A positive bottomMargin
     * adds a tiny spacer paragraph below the table.
     */
    private void generateTable(DocTable t, XWPFHeaderFooter header) throws Exception
    {
        assert(docx != null);

        XWPFTable table = null;

        if (header == null)
            table = docx.createTable();
        else
        {
            // A header table is built on the part's own XML and then registered at the end of that
            // part's table list.
            table  = new XWPFTable(header._getHdrFtr().addNewTbl(), header);
            header.insertTable(header.getTables().size(), table);
        }

        int nColumns = t.getColumns().size();

        StringBuilder   tblPrStr = new StringBuilder();

        tblPrStr.append("<xml-fragment xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
        tblPrStr.append("<w:tblW w:w=\"0\" w:type=\"auto\"/>");
        tblPrStr.append("<w:tblLayout w:type=\"fixed\" />");
        tblPrStr.append("<w:tblCellMar>");
        tblPrStr.append("<w:left w:w=\"0\" w:type=\"dxa\" />");
        tblPrStr.append("<w:right w:w=\"0\" w:type=\"dxa\" />");
        tblPrStr.append("<w:top w:w=\"0\" w:type=\"dxa\"/>");
        tblPrStr.append("<w:bottom w:w=\"0\" w:type=\"dxa\"/>");
        tblPrStr.append("</w:tblCellMar>");
        tblPrStr.append("<w:tblLook w:val=\"0000\" />");
        tblPrStr.append("</xml-fragment>");

        CTTbl  tblCT = table.getCTTbl();
        CTTblPr         tblPr = tblCT.getTblPr();
        try
        {
          XmlToken tblToken = XmlToken.Factory.parse(tblPrStr.toString());
          tblPr.set(tblToken);
        } catch (XmlException xe)
        {
           xe.printStackTrace();
        }
        
        StringBuilder   tblGridStr = new StringBuilder();

        tblGridStr.append("<xml-fragment xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
        // Example: columns of 20 and 30 mm give gridCol widths of 1133 and 1700.
        for(int col = 0; col<nColumns; col++)
        {
          tblGridStr.append("<w:gridCol w:w=\"");
          tblGridStr.append(docXunit(t.getColumns().get(col).getWidth()));
          tblGridStr.append("\" />");
        }
        tblGridStr.append("</xml-fragment>");

        CTTblGrid       gridPr = tblCT.addNewTblGrid();
        try
        {
          XmlToken tblToken = XmlToken.Factory.parse(tblGridStr.toString());
          gridPr.set(tblToken);
        } catch (XmlException xe)
        {
           xe.printStackTrace();
        }

        // A zero indent keeps the table's left edge on the text margin.
        CTTblWidth ind = tblPr.addNewTblInd();
        ind.setW(BigInteger.ZERO);
        ind.setType(STTblWidth.DXA);
        
        if (t.align() != HorizontalAlign.LEFT)
            tblPr.addNewJc().setVal(convertToJcAlign(t.align()));

        if(t.getEffectiveColor() != 536870911)
          tblPr.addNewShd().xsetFill(createHEXColor(t.getEffectiveColor()));

        // cr is the output row index. rs[c] holds how many rows of column c's current vertical
        // merge remain, counting the current one.
        int   cr = 0;
        int[] rs = new int[nColumns];
        // Makes sure the XWPF table has rowCount rows before the fill loop, which fetches rows by
        // index through getRow(cr).
        for (int r = 0; r<t.rowCount(); r++)
        {
           XWPFTableRow row = table.getRow(r);
           if (row == null)
               row = table.createRow();
        }

        for (DocRow r : t.rows())
        {

            XWPFTableRow row = table.getRow(cr);

            // Row-level exception properties set the cell margins to zero again for each row,
            // matching the table-level margins.
            CTTblPrEx prEx = row.getCtRow().getTblPrEx() == null ? row.getCtRow().addNewTblPrEx() : row.getCtRow().getTblPrEx();
            CTTblCellMar    cellMar = prEx.addNewTblCellMar();
            cellMar.addNewLeft().setW("0");
            cellMar.addNewTop().setW("0");
            cellMar.addNewRight().setW("0");
            cellMar.addNewBottom().setW("0");

            // A height of 0 lets the row size itself; any other value is a minimum, so content can
            // still make the row taller.
            if (r.getHeight() != 0)
            {
                CTTrPr trPr = row.getCtRow().getTrPr() == null ? row.getCtRow().addNewTrPr() :  row.getCtRow().getTrPr();
                CTHeight ctHeight = trPr.addNewTrHeight();
                ctHeight.setVal(new BigInteger(docXunitStr(r.getHeight())));
                ctHeight.setHRule(STHeightRule.AT_LEAST);
            }

            // row type 1 is a table header row, repeated on each page
            if(r.rowType == 1)
                row.setRepeatHeader(true);

            // ci is the grid column of the current cell. When cs > 1 at the loop top, an earlier
            // cell's column span still covers this model cell, so the cell is skipped while ci
            // advances.
            int       ci = 0;
            int       cs = 1; // column-span
            for (DocCell c : r.getCells())
            {
                if (cs > 1)
                {
                    cs--;
                    ci++;
                    continue;
                }

                // effectiveCell differs from c when c lies inside another cell's span, and the
                // span sizes are then taken from that owning cell.
                DocCell effC = c.effectiveCell();

                cs = effC.colSpan();

                XWPFTableCell cell = row.getCell(ci);
                if (cell == null)
                    cell = row.createCell();

                boolean needRestart = false;
                CTTcPr tcPr = cell.getCTTc().addNewTcPr();

                // Trace for a cell at column 0 with rowSpan 3: row 0 sets rs[0] = 3 and marks
                // RESTART. In rows 1 and 2 the covered cell takes the next branch: rs[0] drops to
                // 2 and then to 1, and each of those cells gets CONTINUE with styling only.
                if (effC == c) //not in span
                {
                    rs[ci] = effC.rowSpan();
                    if (rs[ci] > 1)
                        needRestart = true;
                }
                else if (rs[ci] > 1)
                {
                    // ci is advanced before the styling call; when the span is also wider than one
                    // column, the remaining covered cells in this row are skipped by the cs check
                    // at the loop top.
                    rs[ci]--;
                    ci++;
                    generateCell(effC, cell, 0, true, header);
                    tcPr.addNewVMerge().setVal(STMerge.CONTINUE);
                    if (cs > 1)//column-span > 1
                        tcPr.addNewGridSpan().setVal(BigInteger.valueOf(cs));
                    continue;
                }

                // Example: cs = 2 at ci = 1 with column widths of 30 and 40 mm gives a cell width
                // of 70 mm.
                double          cWidth = 0; // cell width
                for (int i = ci; i < ci + cs; i++)
                    cWidth += t.getColumns().get(i).getWidth();

                generateCell(c, cell, cWidth, false, header);

                if (needRestart)
                    tcPr.addNewVMerge().setVal(STMerge.RESTART);

                if (cs > 1)//column-span > 1
                    tcPr.addNewGridSpan().setVal(BigInteger.valueOf(cs));
                ci++;
            }
            cr++;
        }

        StringBuilder   botXmlStr = new StringBuilder();
        // The spacer uses 1 pt Times New Roman (sz 2 half-points), so it adds little height beyond
        // its spacing after. For example, a bottomMargin of 5 mm gives after = 283 twips.
        if (t.bottomMargin() > 0.0)
        {
          botXmlStr.append("<w:pPr xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
          botXmlStr.append("<w:widowControl w:val=\"0\" />");
          botXmlStr.append("<w:autoSpaceDE w:val=\"0\" />");
          botXmlStr.append("<w:autoSpaceDN w:val=\"0\" />");
          botXmlStr.append("<w:adjustRightInd w:val=\"0\" />");
          botXmlStr.append("<w:spacing w:before=\"0\" w:after=\"");
          botXmlStr.append(docXunit(t.bottomMargin()));
          botXmlStr.append("\" w:line=\"240\" w:lineRule=\"auto\" />");
          botXmlStr.append("<w:ind w:left=\"0\" w:right=\"0\" />");
          botXmlStr.append("<w:rPr>");
          botXmlStr.append("<w:rFonts w:cs=\"Times New Roman\" w:hAnsi=\"Times New Roman\" w:ascii=\"Times New Roman\"/>");
          botXmlStr.append("<w:sz w:val=\"2\"/><w:szCs w:val=\"2\"/>");
          botXmlStr.append("</w:rPr>");
          botXmlStr.append("</w:pPr>");
          XWPFParagraph bottomPar = null;
          if (header == null)
            bottomPar = docx.createParagraph();
          else
            bottomPar = header.createParagraph();

          CTP bCTP = bottomPar.getCTP();
          try
          {
             XmlToken bottomXMLToken = XmlToken.Factory.parse(botXmlStr.toString());
             // set gives the empty new paragraph the parsed pPr as its content.
             bCTP.set(bottomXMLToken);
          } catch (XmlException xe)
          {
             xe.printStackTrace();
          }
        }

    }

    /**
     * Sends top-level components either to the body, when header is null, or into a header or
     * footer part. Paragraphs are built with no cell and index 0, and loose TEXT is rejected
     * because runs need a paragraph. Component types without a case are passed over.
     */
    private void generateComponents(Iterable<? extends DocComponent> components, XWPFHeaderFooter header) throws Exception
    {
        for (DocComponent cm : components)
            switch(cm.getType())
            {
                case PARAGRAPH: this.generateParagraph((DocParagraph)cm, header, null, 0);
                                break;
                case TABLE:     this.generateTable((DocTable)cm, header);
                                break;
                case TEXT: throw new InformException("Попытка вставки текста вне параграфа");
                case PageBreak: this.generatePageBreak();
                                break;
            }
    }

    /**
     * Maps the report orientation to the OOXML orientation, with anything unmatched treated as
     * portrait. The page size written next to it is taken from the section as given and is not
     * swapped.
     */
    private STPageOrientation.Enum convertToSTPageOrient(ReportPageOrientation val)
    {
        switch(val)
        {
        case PORTRAIT: return STPageOrientation.PORTRAIT;
        case LANDSCAPE: return STPageOrientation.LANDSCAPE;
        }
         return STPageOrientation.PORTRAIT;
    }

    /**
     * Appends a section's header and footer components to the shared parts. All-pages and
     * other-pages content both go to the default part; first-page content is written only when its
     * part exists. Every section writes to the same parts, so with several sections their contents
     * pile up in section order. Returns false only when the section or the document is null.
     */
    private boolean putHeaderFooterText(DocSection section) throws Exception
    {
        if (section == null || docx == null)
            return false;

        if (section.getAllPagesHeader() != null)
            generateComponents(section.getAllPagesHeader().elements(), defaultHeader);

        if (section.getFirstPageHeader() != null && firstHeader != null)
            generateComponents(section.getFirstPageHeader().elements(), firstHeader);

        if (section.getOtherPageHeader() != null)
            generateComponents(section.getOtherPageHeader().elements(), defaultHeader);

        if (section.getAllPagesFooter() != null)
            generateComponents(section.getAllPagesFooter().elements(), defaultFooter);

        if (section.getFirstPageFooter() != null && firstFooter != null)
            generateComponents(section.getFirstPageFooter().elements(), firstFooter);

        if (section.getOtherPageFooter() != null)
            generateComponents(section.getOtherPageFooter().elements(), defaultFooter);

       return true;
    }


    /**
     * Writes the page-number line into the first run of the part's first paragraph, creating
     * either one when missing, so it must run before putHeaderFooterText adds other content. The
     * caption is followed in the same run by a PAGE complex field made of begin, instruction,
     * separate, a cached value of 1 and end, which Word replaces with the real number. Returns
     * false when either argument is null, for example a FIRST part that was never created.
     */
    private boolean setPageNumberText(PageNumbers pageNumbers,  XWPFHeaderFooter header)
    {
       if (pageNumbers == null || header == null)
           return false;
       if (header.getParagraphs().isEmpty())
         header.createParagraph();
       XWPFParagraph parag = header.getParagraphs().get(0);
       if (parag.getRuns().isEmpty())
          parag.createRun();
       XWPFRun run = parag.getRuns().get(0);

       // alignment: 0 left, 1 center, 2 right
       switch(pageNumbers.getAlign())
       {
       // The margin is a left indent for left and centred numbers and a right indent for
       // right-aligned ones; other codes leave alignment and indent unchanged.
       case 0: parag.setAlignment(ParagraphAlignment.LEFT);
                              parag.setIndentFromLeft(docXunit(pageNumbers.getMargin()));
                              break;
       case 1: parag.setAlignment(ParagraphAlignment.CENTER);
                                parag.setIndentFromLeft(docXunit(pageNumbers.getMargin()));
                                break;
       case 2: parag.setAlignment(ParagraphAlignment.RIGHT);
                               parag.setIndentFromRight(docXunit(pageNumbers.getMargin()));
                               break;
       }

       fillFontProps(pageNumbers.getFont(), run);
       run.setText(pageNumbers.getCaption());

       CTR ctr = run.getCTR();
       if (!ctr.isSetRPr()) ctr.addNewRPr();
       CTFldChar fch = ctr.addNewFldChar();
       fch.setFldCharType(STFldCharType.BEGIN);
       ctr.addNewInstrText().setStringValue(" PAGE ");
       ctr.addNewFldChar().setFldCharType(STFldCharType.SEPARATE);
       ctr.addNewT().setStringValue("1");
       ctr.addNewFldChar().setFldCharType(STFldCharType.END);

        return true;
    }
    /**
     * Builds the document in three phases. First, each section's components go into the body,
     * followed by its section properties: the last section uses the body-level sectPr, and every
     * other section uses a paragraph that holds a page break and a sectPr, which in OOXML ends
     * that section. While scanning, flags record which header and footer parts are needed, whether
     * a title page is used and where numbering restarts. Then the parts are created, referenced
     * from the first section when there are several, filled with page numbers and content, and the
     * file is written and closed.
     */
    @Override
    public void generateBody(OutputStream out, String encoding) throws Exception
    {
        try
        {
            docx = new CustomXWPFDocument();
            doc.prepareStore();
            String xmlStr = "<w:rPr xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:rFonts w:cs=\"Arial\" w:hAnsi=\"Arial\" w:ascii=\"Arial\"/><w:sz w:val=\"10\"/><w:szCs w:val=\"10\"/></w:rPr>";
            try
            {
               xmlCellParaPrToken = XmlToken.Factory.parse(xmlStr);
            } catch (XmlException xe)
            {
               xe.printStackTrace();
            }

            CellPositions positions = new CellPositions();
            int idx = 0;
            int count = doc.sectionCount();


            // firstSectPr is set only while it is still null, so it ends up as the first section's
            // properties, where header and footer references and the title-page flag go.
            CTSectPr firstSectPr  = null;

            DocSection firstSect = null;
            PageNumbers pageNumbers = null;
            boolean isFirstPageEnumbered = false;

            boolean useDefaultHeader = false;
            boolean useDefaultFooter = false;
            boolean useFirstHeader = false;
            boolean useFirstFooter = false;

            // specEnumStart becomes true when any section asks numbering to start at a given
            // section. spesEnumStartSectPr then holds the properties of the section whose index
            // equals that value.
            boolean specEnumStart = false;
            CTSectPr spesEnumStartSectPr = null;



            for (DocSection s : doc.sections())
            {
                if (firstSect == null)
                    firstSect = s;

                s.calculate(positions);
                // Contents are generated before the sectPr is attached, so the paragraph carrying
                // the sectPr comes after the section's content.
                generateComponents(s.elements(), null);

                CTBody body = docx.getDocument().getBody();
                CTSectPr sectPr;

                // Example with three sections: idx 0 and 1 get closing paragraphs that carry their
                // own sectPr, and idx 2 uses the body sectPr.
                if (idx == count - 1)
                {
                    sectPr = body.isSetSectPr() ?  body.getSectPr() : body.addNewSectPr();
                    if (s.getPageNumbers() != null && idx == s.getPageNumbers().enumSection())
                        spesEnumStartSectPr = sectPr;
                    if (firstSectPr == null)
                        firstSectPr = sectPr;

                    // The last section has no closing paragraph, so a paragraph is created just
                    // for the background image, and only when there is an image.
                    if (s.getBGImageID() != 0)
                    {
                      XWPFParagraph paragraph = docx.createParagraph();
                      writeBackgroundImage(docx, s, paragraph);
                    }
                }
                else
                {
                    // Sections other than the last put the page break, the section properties and
                    // any background image into this same closing paragraph.
                    XWPFParagraph paragraph = docx.createParagraph();// paragraph for page break

                    if (paragraph.getRuns().isEmpty())
                       paragraph.createRun();
                    XWPFRun run = paragraph.getRuns().get(paragraph.getRuns().size() - 1);
                    run.addBreak(BreakType.PAGE);

                    CTPPr pPr = paragraph.getCTP().isSetPPr() ? paragraph.getCTP().getPPr() : paragraph.getCTP().addNewPPr();
                    sectPr = pPr.isSetSectPr() ? pPr.getSectPr() : pPr.addNewSectPr();

                    // Remembers the sectPr of the section where numbering restarts, for later use
                    // with page numbers. Sections without numbering settings are skipped.
                    if (s.getPageNumbers() != null && idx == s.getPageNumbers().enumSection())
                        spesEnumStartSectPr = sectPr;

                    if (firstSectPr == null)
                        firstSectPr = sectPr;

                    writeBackgroundImage(docx, s, paragraph);
                }

                idx++;

                // Page size and margins are converted from millimetres; an A4 width of 210 mm
                // becomes 11905 twips.
                CTPageSz pageSz = sectPr.addNewPgSz();
                pageSz.setW(new BigInteger(docXunitStr(s.getPageWidth())));
                pageSz.setH(new BigInteger(docXunitStr(s.getPageHeight())));
                pageSz.setOrient(convertToSTPageOrient(s.getOrientation()));


                CTPageMar           pageMar = sectPr.addNewPgMar();

                pageMar.setLeft(new BigInteger(docXunitStr(s.margins().getLeft())));
                pageMar.setRight(new BigInteger(docXunitStr(s.margins().getRight())));
                pageMar.setBottom(new BigInteger(docXunitStr(s.margins().getBottom())));
                pageMar.setTop(new BigInteger(docXunitStr(s.margins().getTop())));

                pageMar.setHeader(new BigInteger(docXunitStr(s.getHeaderMargin())));
                pageMar.setFooter(new BigInteger(docXunitStr(s.getFooterMargin())));

                // pageNumbers is overwritten for every section, so after the loop it holds the
                // last section's settings, and those decide numbering for the whole document.
                pageNumbers = s.getPageNumbers();

                // Numbering modes in order of precedence: a given start section; numbering that
                // skips the first page, which needs a title page; or numbering from the first
                // page.
                if (pageNumbers != null && pageNumbers.enabled)
                {
                    if (pageNumbers.enumSection() >= 0) // numbering starts at a given section
                        specEnumStart = true;
                    else if (!pageNumbers.fromFirstPage)
                      _useTitlePage = true;
                    else
                      isFirstPageEnumbered = true;
                }

                // All-pages content needs only the default parts. First-page and other-page
                // content is considered only when the section has neither an all-pages header nor
                // an all-pages footer.
                if (s.getAllPagesHeader() != null)
                    useDefaultHeader = true;

                if (s.getAllPagesFooter() != null)
                    useDefaultFooter = true;

                if (s.getAllPagesHeader() == null && s.getAllPagesFooter() == null)
                {
                    if (s.getFirstPageHeader() != null)
                        useFirstHeader = true;

                    if (s.getFirstPageFooter() != null)
                        useFirstFooter = true;

                    if (s.getOtherPageHeader() != null)
                        useDefaultHeader = true;

                    if (s.getOtherPageFooter() != null)
                        useDefaultFooter = true;

                    // A title page is turned on for first-page and other-page content except in
                    // one case: a single section, numbered from the first page, that lacks at
                    // least one of the four first-page and other-page parts. Example: one section
                    // numbered from page 1 with only a first-page header has a null other-page
                    // header, so no title page is set and the first page shows the default parts.
                    if (!(count == 1 && isFirstPageEnumbered && (s.getFirstPageHeader() == null || s.getOtherPageHeader() == null || s.getFirstPageFooter() == null || s.getOtherPageFooter() == null)))
                        _useTitlePage = true;
                }
            }

            // Page numbers need the default part at their location even when no section fills it.
            if (pageNumbers != null && pageNumbers.enabled)
            {
                if (pageNumbers.location == 0)
                    useDefaultHeader = true;
                else
                    useDefaultFooter = true;
            }

            if (firstSect != null)
            {
                // The zoom comes from the first section only.
                docx.setZoomPercent(firstSect.getZoom());
            }


            // titlePg goes on the first section only, so separate first-page parts apply to the
            // document's first page.
            if (_useTitlePage && firstSectPr != null)
                firstSectPr.addNewTitlePg();

            if (count > 1)
            {
                  // Relation parts are appended as header and footer parts are created, so the
                  // count taken before creation is the index of the first new part. The index then
                  // advances once per reference, in creation order; reordering these blocks would
                  // pair references with the wrong parts.
                  int     relHdrFtrIdx = docx.getRelationParts().size();

                  if(useDefaultHeader)
                  {
                      defaultHeader = docx.createHeader(HeaderFooterType.DEFAULT);
                      // With a start section, no reference is added to the first section; the
                      // start section gets its reference in the page-number step below.
                      if (!specEnumStart)
                      {
                        if (firstSectPr != null)
                        {
                          CTHdrFtrRef refDefHdr = firstSectPr.addNewHeaderReference();
                          refDefHdr.setType(STHdrFtr.DEFAULT);
                          refDefHdr.setId(docx.getRelationParts().get(relHdrFtrIdx++).getRelationship().getId());
                        }
                      }
                  }

                  if(useDefaultFooter)
                  {
                      defaultFooter = docx.createFooter(HeaderFooterType.DEFAULT);
                      if (!specEnumStart)
                      {
                       if (firstSectPr != null)
                       {
                         CTHdrFtrRef refDefFtr = firstSectPr.addNewFooterReference();
                         refDefFtr.setType(STHdrFtr.DEFAULT);
                         refDefFtr.setId(docx.getRelationParts().get(relHdrFtrIdx++).getRelationship().getId());
                       }
                      }
                  }

                  // FIRST parts are created only when a title page is used. When a part stays
                  // null, putHeaderFooterText skips that first-page content.
                  if (_useTitlePage)
                  {
                      if (useFirstHeader)
                      {
                          if (firstSectPr != null)
                          {
                            firstHeader = docx.createHeader(HeaderFooterType.FIRST);
                            if (!specEnumStart)
                            {
                              CTHdrFtrRef refFHdr = firstSectPr.addNewHeaderReference(); 
                              refFHdr.setType(STHdrFtr.FIRST);
                              refFHdr.setId(docx.getRelationParts().get(relHdrFtrIdx++).getRelationship().getId());
                            }
                          }
                      }

                      if (useFirstFooter)
                      {
                          if (firstSectPr != null)
                          {
                            firstFooter = docx.createFooter(HeaderFooterType.FIRST);
                            if (!specEnumStart)
                            {
                              CTHdrFtrRef refFFtr = firstSectPr.addNewFooterReference();
                              refFFtr.setType(STHdrFtr.FIRST);
                              refFFtr.setId(docx.getRelationParts().get(relHdrFtrIdx++).getRelationship().getId());
                            }
                          }
                      }
                  }

                  CTSectPr  lastSectPr = docx.getDocument().getBody().getSectPr();

                  if (lastSectPr != firstSectPr)
                    if (lastSectPr.isSetTitlePg())
                        lastSectPr.getTitlePg().unsetVal();

            } else
            {
                // With a single section the parts are created here and no references are added
                // explicitly.
                if(useDefaultHeader)
                    defaultHeader = docx.createHeader(HeaderFooterType.DEFAULT);

                if(useDefaultFooter)
                    defaultFooter = docx.createFooter(HeaderFooterType.DEFAULT);

                if (_useTitlePage)
                {
                    if (useFirstHeader)
                        firstHeader = docx.createHeader(HeaderFooterType.FIRST);

                    if (useFirstFooter)
                        firstFooter = docx.createFooter(HeaderFooterType.FIRST);
                }

            }

            // Numbers go into the default part at their location, and into the first-page part
            // only when no title page is used, so with a title page the first page gets no number
            // from this step.
            if (pageNumbers != null && pageNumbers.enabled)
            {
                CTHdrFtrRef  refDefFtr = null;
                XWPFHeaderFooter hfDefault;
                XWPFHeaderFooter hfFirst;

                // location 0 puts the numbers in the header, otherwise in the footer
                if (pageNumbers.location == 0)
                {
                    hfDefault = defaultHeader;
                    hfFirst = firstHeader;
                    // When numbering starts at a given section, that section gets a DEFAULT
                    // reference to the chosen default part, and its numbering restarts at
                    // 1.
                    if (specEnumStart)
                        refDefFtr = spesEnumStartSectPr.addNewHeaderReference();
                } else
                {
                    hfDefault = defaultFooter;
                    hfFirst = firstFooter;
                    if (specEnumStart)
                        refDefFtr = spesEnumStartSectPr.addNewFooterReference();
                }

                if (refDefFtr != null)
                {
                    refDefFtr.setType(STHdrFtr.DEFAULT);
                    refDefFtr.setId(docx.getRelationId(hfDefault));

                    CTPageNumber ctPageNumber = spesEnumStartSectPr.addNewPgNumType();
                    ctPageNumber.setStart(BigInteger.valueOf(1));
                }

                setPageNumberText(pageNumbers, hfDefault);

                if (!_useTitlePage)
                    setPageNumberText(pageNumbers, hfFirst);
            }

            // Section content is appended after the page-number line, section by section, into the
            // shared parts.
            for (DocSection s : doc.sections())
                putHeaderFooterText(s);

            XWPFStyles styles = docx.getStyles();
            if (styles == null)
                styles = docx.createStyles();

            // Sets the document-wide proofing language, creating the styles part first when the
            // new document has none.
            styles.setSpellingLanguage("ru-RU");

            docx.write(out);
            docx.close();
        } catch (InvocationTargetException e)
        {
              // An InvocationTargetException from any step is rethrown as an InformException, with
              // a message about installing the Freetype and Fontconfig libraries in the JDK.
              throw InformException.wrap(e, "В JDK необходимо дополнительно установить библиотеки Freetype и Fontconfig!");
        }
   }

   /**
    * String form of docXunit for BigInteger constructors and XML attributes. Negative millimetres
    * clamp to 0 and fractions are truncated: 12.5 mm gives 12.5 × 56.694 = 708.675, written as
    * "708".
    */
   private String docXunitStr(double mm)
   {
        return "" + (int)(mm < 0 ? 0 : mm*TWIPS);
   }

   /**
    * Integer twips for POI setters that take an int, with the same clamping and truncation, so -3
    * mm gives 0.
    */
   private int docXunit(double mm)
   {
        return (int)(mm < 0 ? 0 : mm*TWIPS);
   }


   
}
