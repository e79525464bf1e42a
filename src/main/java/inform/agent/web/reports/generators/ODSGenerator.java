/*
 * Renders a report Document as an OpenDocument spreadsheet package and streams it as a zip to the
 * servlet output. generateBody walks the sections in order and turns each one into a sheet.
 * Top-level paragraphs become single rows spanning every grid column, and tables become rows of
 * cells, with row spans, column spans and images tracked per column through _mergedRows and
 * _imageDefs. During the walk, XML is appended to separate builders for content.xml, styles.xml,
 * settings.xml and the manifest, and the zip entries are written only after the last section. Cell
 * and row formats are deduplicated through two hash tables, so each distinct style is defined once
 * and shared by name. The begin/end methods share cursor fields such as _rowIndex, _cellIndex and
 * _YPos, so they must run in matched pairs and in document order.
 */
package inform.agent.web.reports.generators;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.collections.AbstractHash;
import inform.adt.collections.Hashing;
import inform.agent.db.types.DataType;
import inform.agent.web.reports.controls.PageNumbers;
import inform.agent.web.reports.controls.ReportPageOrientation;
import inform.agent.web.reports.controls.SheetProtection;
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
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.ImageInfo;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.TextOrientation;
import inform.agent.web.utils.VerticalAlign;
import inform.common.Base64BinString;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Holds all per-run state in instance fields. Most fields are cursors that are valid only while
 * generateBody runs. The final XML builders are only ever appended to, never cleared.
 */
public class ODSGenerator implements WebReportGenerator {

    private final Document doc;
    /**
     * Kept percent-encoded, because it is used only inside the filename* parameter of the
     * Content-disposition header.
     */
    private final String caption;

    /**
     * Divisor used by strangePixelsToMM to turn an image's pixel size into millimetres when the
     * document gives no size: 359.3 pixels / 3.593 gives 100 mm.
     */
    private static final double K_MMP096 = 3.593;
    /**
     * Region codes for header and footer text. -1 means no paragraph has set the alignment yet. 0,
     * 1 and 2 are compared in getHeaderText with the page number alignment, which uses the same
     * codes.
     */
    private static final int ALIGN_REGION_DEFAULT = -1;
    private static final int ALIGN_REGION_LEFT = 0;
    private static final int ALIGN_REGION_CENTER = 1;
    private static final int ALIGN_REGION_RIGHT = 2;
    /**
     * Number of grid columns in the current section. It is at least 1, so arrays sized by it are
     * never empty.
     */
    private int _clientSpan;
    /**
     * Printable width of the current page in millimetres: page width minus the left and right
     * margins.
     */
    private double _clientWidth;
    /**
     * Style counters behind the co%d and ta%d names. They are reset only in generateBody, so names
     * keep increasing across sheets and stay unique inside content.xml.
     */
    private int _colStyleIndex;
    private int _tableStyleIndex;
    /**
     * Running vertical offset in millimetres from the top of the current sheet. It is the sum of
     * the row heights emitted so far and is used as the y coordinate when images are placed.
     */
    private double _YPos;
    /**
     * One-based index of the current section. It names the page layout PL%d and the master page
     * MP%d, and is the number in a default sheet name.
     */
    private int _sectionIndex;
    /**
     * One-based column of the cell being written, which applyMerge and addMerge move past spanned
     * or covered columns. _prevCellIndex holds the column where the last cell began, and the gap
     * between the two is the number of covered cells to emit.
     */
    private int _cellIndex;
    private int _prevCellIndex;
    /**
     * One-based row counter for the current sheet. It counts paragraph rows as well as table rows,
     * so autofilter references and frozen-row counts include rows produced by paragraphs.
     */
    private int _rowIndex;
    /**
     * Counts tables across the whole document rather than per sheet, so every database range name
     * built from it is distinct.
     */
    private int _tableIndex; 
    private String _sectionCaption;
    /**
     * Passed into the row style key. When it is true, the row style gets fo:break-before="page".
     */
    private boolean _pageBreakStarted;
    private double _rowHeight;
    /**
     * _activeListName is the name of the first sheet written and ends up as ActiveTable in
     * settings.xml. _currentListName is the sheet now being written and is used as the sheet part
     * of autofilter range addresses.
     */
    private String _activeListName;
    private String _currentListName;
    /**
     * Frozen rows and columns of the current sheet, written as split settings when the sheet
     * closes. Both are reset at the start and end of every sheet body.
     */
    private int _frozenRowCount;
    private int _frozenColCount;
        
    /**
     * A null caption makes URLEncoder.encode throw a NullPointerException. UTF-8 is always
     * available, so the declared exception does not occur for the charset.
     */
    public ODSGenerator(Document doc, 
                        String caption) throws Exception {

        this.doc = doc;
        // URLEncoder turns spaces into '+', and this puts them back as spaces while leaving other
        // percent escapes alone: "Q1 a&b" becomes "Q1 a%26b".
        this.caption = URLEncoder.encode(caption, "UTF-8").replace('+', ' ');

    }
   
    /**
     * Sets the download headers only and writes no body. The file name uses the extended filename*
     * form with a utf8 charset and a language tag.
     */
    @Override
    public void generateHeaders(HttpServletResponse resp) throws Exception {
        resp.setContentType("application/vnd.oasis.opendocument.text ");        
        // An empty caption gives "noname.ods"; otherwise the encoded caption plus ".ods" is used.
        resp.setHeader("Content-disposition", 
                String.format("attachment; filename*=\"utf8'ru-ru'%s.ods\"", 
                             caption.isEmpty() ? "noname" : caption)
                      );
        
    }
    
    @Override
    public void generateBody(OutputStream out, String encoding) throws Exception {
             
        // Resets the cursors of a previous run. _firstSection, the style tables and the final
        // builders are not reset here.
        _colStyleIndex = 0;
        _tableStyleIndex = 0;
        _YPos = 0;
        _sectionIndex = 0;
        _cellIndex = 0;
        _prevCellIndex = 0;
        _rowIndex = 0;
        _sectionCaption = "";
        _pageBreakStarted = false;
        _rowHeight = 0;
        _activeListName = "";
        _currentListName = "";
        _tableIndex = 0;
        
        // Each builder is seeded with its XML prologue or opening element, and the matching
        // closing tags are appended after the section loop.
        _settingsContent.append(getSettingsTemplate());
        _manifestContent.append(getManifestTemplate());
        _contentHeadContent.append(getContentTemplate());
        _contentAutomaticStylesContent.append("<office:automatic-styles>");
        // The spreadsheet start tag is left without its closing '>' on purpose. beginSection
        // closes it for the first section, adding protection attributes when that section has a
        // password.
        _contentBodyContent.append("<office:body><office:spreadsheet");
        _stylesHeadContent.append(getStylesTemplate());
        _stylesAutomaticStylesContent.append("<office:automatic-styles>");
        _stylesMasterStylesContent.append("<office:master-styles>");
        
        // Database ranges come after all sheets inside office:spreadsheet. endTable therefore
        // collects them here, and they are appended to the body after the loop.
        _rangeBuffer.append("<table:database-ranges>");
        
        for (DocSection s: doc.sections()) {
            
            // The first section alone supplies the zoom and the header and footer settings for the
            // whole document. Its first-page, other-page and all-pages headers are appended into
            // one header string in that order, and the same is done for footers.
            if (_firstSection == null) {
                
                _firstSection = s;
                _zoom = _firstSection.getZoom();
                
                fillHeaderFooterText(_firstSection.getFirstPageHeader(), true);
                fillHeaderFooterText(_firstSection.getOtherPageHeader(), true);
                fillHeaderFooterText(_firstSection.getAllPagesHeader(), true);
                
                fillHeaderFooterText(_firstSection.getFirstPageFooter(), false);
                fillHeaderFooterText(_firstSection.getOtherPageFooter(), false);
                fillHeaderFooterText(_firstSection.getAllPagesFooter(), false);
                
                // Must run after the fillHeaderFooterText calls, because those calls set
                // _headerFont and _footerFont from the first paragraph found.
                putHeaderFooterStyle();
                
                // These flags must be set before beginSection, which reads them to decide whether
                // the page layout gets header and footer styles.
                _useHeaderText = !_headerText.toString().isEmpty();
                _useFooterText = !_footerText.toString().isEmpty();
                
            }
            
            // Set before beginSection because beginSectionBody calls getTableProtectString, which
            // reads the protection settings of _currSection.
            _currSection = s;
            beginSection(s);
            beginSectionBody();
            generateComponents(s.elements());
            // endSectionBody clears _sectionBodyStarted, so the endSection call that follows does
            // not close the table a second time.
            endSectionBody();
            endSection();
            
        }
        // Closing order matters: database ranges come after the last table, and each builder is
        // closed in reverse of how it was opened.
        _rangeBuffer.append("</table:database-ranges>");
        _contentBodyContent.append(_rangeBuffer.toString());
        _stylesAutomaticStylesContent.append("</office:automatic-styles>");
        _stylesMasterStylesContent.append("</office:master-styles></office:document-styles>");
        _contentAutomaticStylesContent.append("</office:automatic-styles>");
        _contentBodyContent.append("</office:spreadsheet></office:body></office:document-content>");
        _manifestContent.append("</manifest:manifest>");
        
        // Closes the Tables map opened by getSettingsTemplate. The per-sheet entries written by
        // endSectionBody sit between the two.
        _settingsContent.append("</config:config-item-map-named>");
        // ActiveTable is the first sheet's name. It is empty if the document has no sections.
        _settingsContent.append("<config:config-item config:name=\"ActiveTable\" config:type=\"string\">");
        _settingsContent.append(_activeListName);
        _settingsContent.append("</config:config-item>");
        _settingsContent.append(getSettingsEndTemplate());
        
        // finish() is used at the end rather than close(), so the zip trailer is written but the
        // caller's stream stays open.
        _zipOutputStream = new ZipOutputStream(out);                
        _zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
            
        // The mimetype entry is written first so that it is the first entry in the package. The
        // other parts follow from builders that are complete by now.
        putMimeType();
        putMeta();
        putStyles();
        putContent();
        
        putSettings();
        putManifest();
        putMedia();
        
        _zipOutputStream.finish();
    }
    
    /**
     * Hashes the password as UTF-16LE bytes with SHA-1 and returns the Base64 form of the digest,
     * which is written as table:protection-key. The callers shown skip this when the password is
     * empty.
     */
    private static String getODSHash(String value) throws NoSuchAlgorithmException {
        
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] hashInBytes = md.digest(value.getBytes(StandardCharsets.UTF_16LE));
        return Base64BinString.Encode(hashInBytes);
        
    }
    
    /**
     * Prepares the column grid for a section and emits its page layout PL<n>. It then opens master
     * page MP<n>, which endSection closes.
     */
    private void beginSection(DocSection section) throws Exception {
                        
        _sectionIndex++;
        _sectionCaption = escapeXml(section.getPageCaption());
        
        // Runs once, to close the office:spreadsheet start tag left open in generateBody. The
        // first section's password is what sets structure protection for the spreadsheet.
        if (_sectionIndex == 1) { //Первый лист страниц
            if (section.getPassword().isEmpty()) {
                _contentBodyContent.append(">");
            } else {
                _contentBodyContent.append(" table:protection-key=\"");
                _contentBodyContent.append(getODSHash(section.getPassword()));
                _contentBodyContent.append("\" table:structure-protected=\"true\">");
            }
            
        }
                
        // A section with no column widths is treated as one column spanning the printable width.
        _clientSpan = section.widths.size();
        if (_clientSpan == 0)
            _clientSpan = 1;

        // Example: a 210 mm page with 20 mm left and 10 mm right margins gives 180 mm.
        _clientWidth = section.getPageWidth() - section.margins().getLeft() - section.margins().getRight();
        // With exactly one column, the printable width is used even if section.widths holds a
        // single entry.
        if (_clientSpan == 1) {

            _widths = new double[1];
            _widths[0] = _clientWidth;

        } else {

            _widths = new double[_clientSpan];

            for (int i = 0; i < _clientSpan; i++)
                _widths[i] = section.widths.get(i);

        }

        // For each column, holds the row number at which a row span covering that column ends,
        // exclusive. addMerge writes these values and applyMerge reads them. Zero means the column
        // is free.
        _mergedRows = new int[_clientSpan];
        for (int i = 0; i < _mergedRows.length; i++)
            _mergedRows[i] = 0;
        
        // Row numbers and vertical positions start again on every sheet.
        _rowIndex = 0;
        _YPos = 0;
        
        StringBuilder style = new StringBuilder();
        style.append(String.format(
                "<style:page-layout style:name=\"PL%d\">", _sectionIndex));

        style.append("<style:page-layout-properties");
        String buffer;
        if (section.getOrientation() == ReportPageOrientation.PORTRAIT) {
            buffer = "portrait";
        }else {
            buffer = "landscape";
        }
        
        style.append(String.format(" style:print-orientation=\"%s\"", buffer));

        // Page sizes and margins are stored in millimetres and written in inches, truncated to
        // three decimals: 210 mm becomes "8.267".
        buffer = getInchStrFromMM(section.getPageWidth());
        style.append(String.format(" fo:page-width=\"%sin\"", buffer));

        buffer = getInchStrFromMM(section.getPageHeight());
        style.append(String.format(" fo:page-height=\"%sin\"", buffer));

        buffer = getInchStrFromMM(section.margins().getLeft());
        style.append(String.format(" fo:margin-left=\"%sin\"", buffer));

        buffer = getInchStrFromMM(section.margins().getRight());
        style.append(String.format(" fo:margin-right=\"%sin\"", buffer));

        buffer = getInchStrFromMM(section.margins().getTop());
        style.append(String.format(" fo:margin-top=\"%sin\"", buffer));

        buffer = getInchStrFromMM(section.margins().getBottom());
        style.append(String.format(" fo:margin-bottom=\"%sin\"", buffer));

        // Arabic page numbering, per the OpenDocument num-format value "1".
        style.append(" style:num-format=\"1\"");
        style.append("></style:page-layout-properties>");
        
        // Page number settings come from the first section for every sheet. Location 0 puts the
        // number in the header, and 1 puts it in the footer.
        PageNumbers pageNumber = _firstSection.getPageNumbers();
        // A header style is declared when a page number goes in the header or when there is any
        // header text. The footer branch below mirrors this for location 1.
        if ((pageNumber.enabled && pageNumber.location == 0)
                 || _useHeaderText) {
            
            style.append("<style:header-style>");
            style.append("<style:header-footer-properties");
            style.append(" fo:margin-bottom=\"0.25cm\"");
            style.append(" fo:margin-right=\"0cm\"");
            style.append(" fo:margin-left=\"0cm\"");
            style.append(" fo:min-height=\"0.75cm\"/>");
            style.append("</style:header-style>");
            
        }

        if ((pageNumber.enabled && pageNumber.location == 1)
                 || _useFooterText) {
            
            style.append("<style:footer-style>");
            style.append("<style:header-footer-properties");
            style.append(" fo:margin-top=\"0.25cm\"");
            style.append(" fo:margin-right=\"0cm\"");
            style.append(" fo:margin-left=\"0cm\"");
            style.append(" fo:min-height=\"0.75cm\"/>");
            style.append("</style:footer-style>");
        }
        
        style.append("</style:page-layout>");
        _stylesAutomaticStylesContent.append(style.toString());
        
        // The master page is left open so that header and footer content can follow. endSection
        // appends its closing tag.
        style = new StringBuilder();
        style.append(String.format(
                "<style:master-page style:name=\"MP%d\" style:page-layout-name=\"PL%d\">", 
                _sectionIndex, _sectionIndex));
        
        _stylesMasterStylesContent.append(style.toString());
        
        // Only the first master page gets header and footer content. Master pages of later
        // sections contain none.
        if (_sectionIndex == 1) {
            putSectionHeader(); //Основной header первого элемента
            putSectionFooter(); //Основной footer первого элемента
        }
        
    }
    
    /**
     * Opens the table:table element of the current sheet and declares its columns and table style.
     * beginParagraph, beginTable and beginRow call it lazily when no body is open.
     */
    private void beginSectionBody() throws Exception {
        
        _frozenRowCount = 0;
        _frozenColCount = 0;
        
        // A non-empty result starts with attributes and closes the start tag itself, followed by
        // the protection child element. That is why the protected branches below format without a
        // trailing '>'.
        String protectStr = getTableProtectString();
        
        // Style ta<n> links the sheet to master page MP<n>, so each sheet prints with its own
        // section's page layout.
        _tableStyleIndex++;
        StringBuilder style = new StringBuilder(); 
        StringBuilder content = new StringBuilder();
        
        style.append("<style:style");
        style.append(String.format(" style:name=\"ta%d\"", _tableStyleIndex));
        style.append(String.format(" style:master-page-name=\"MP%d\"", _sectionIndex));
        style.append(" style:family=\"table\">");
        style.append("<style:table-properties");
        style.append(" table:border-model=\"collapsing\"");
        style.append(" style:writing-mode=\"lr-tb\" table:display=\"true\"");
        style.append("/></style:style>");
        
        // Without a caption the sheet is named "Лист" plus the section index, e.g. "Лист3" for the
        // third section. The same name opens the sheet's entry in the settings map, which
        // endSectionBody closes.
        if (_sectionCaption.isEmpty()) {            
            if (protectStr.isEmpty()) {
                content.append(String.format(
                    "<table:table table:name=\"Лист%d\" table:style-name=\"ta%d\">",
                     _sectionIndex, _tableStyleIndex));
            } else {
                content.append(String.format(
                    "<table:table table:name=\"Лист%d\" table:style-name=\"ta%d\"%s",
                     _sectionIndex, _tableStyleIndex, protectStr));
            }
                               
            _settingsBuffer.append(String.format("<config:config-item-map-entry config:name=\"Лист%d\">", _sectionIndex));
            _currentListName = String.format("Лист%d", _sectionIndex);
            // Whichever sheet is written first becomes the active one; later sheets leave the name
            // unchanged.
            if (_activeListName.isEmpty())
                _activeListName = _currentListName;
        } else {
            if (protectStr.isEmpty()) {
                content.append(String.format(
                    "<table:table table:name=\"%s\" table:style-name=\"ta%d\">",
                     _sectionCaption, _tableStyleIndex));
            } else {
                content.append(String.format(
                    "<table:table table:name=\"%s\" table:style-name=\"ta%d\"%s",
                     _sectionCaption, _tableStyleIndex, protectStr));
            }
            _settingsBuffer.append(String.format("<config:config-item-map-entry config:name=\"%s\">", _sectionCaption));
            _currentListName = _sectionCaption;
            if (_activeListName.isEmpty())
                _activeListName = _sectionCaption;
        }
        
        // One image slot per grid column, rebuilt for every sheet because the column count can
        // change between sections.
        _imageDefs.clear();
                
        for (int i = 0; i < _clientSpan; i++) 
            _imageDefs.add(new ImageDef());

        // Each column gets its own co<n> style holding its width, converted from millimetres to
        // centimetres: 25.4 mm becomes "2.54".
        if (_clientSpan > 1) {
            
            for (int i = 0; i < _clientSpan; i++) {
            
                _imageDefs.get(i).clear();
                _colStyleIndex++;
                
                content.append("<table:table-column table:default-cell-style-name=\"Default\"");
                content.append(String.format(
                        " table:style-name=\"co%d\"/>", _colStyleIndex));
            
                style.append("<style:style");
                style.append(String.format(
                        " style:name=\"co%d\" style:family=\"table-column\">", 
                                _colStyleIndex));
        
                style.append("<style:table-column-properties fo:break-before=\"auto\"");
                style.append(String.format(
                        " style:column-width=\"%scm\"/>", getCmStrFromMM(_widths[i])));
        
                style.append("</style:style>");
            
            }

        } else {
            
            _imageDefs.get(0).clear();
            _colStyleIndex++;
                
            content.append("<table:table-column table:default-cell-style-name=\"Default\"");
            content.append(String.format(" table:style-name=\"co%d\"/>", _colStyleIndex));
            
            style.append("<style:style");
            style.append(String.format(" style:name=\"co%d\" style:family=\"table-column\">", 
                    _colStyleIndex));
        
            style.append("<style:table-column-properties fo:break-before=\"auto\"");
            style.append(String.format(" style:column-width=\"%scm\"/>", 
                    getCmStrFromMM(_clientWidth)));
        
            style.append("</style:style>");
        }
                
        // Image frames of this sheet are collected here and written just before the table closes
        // in endSectionBody.
        _shapesBuffer = new StringBuilder();
        _shapesBuffer.append("<table:shapes>");
        
        _contentBodyContent.append(content.toString());
        _contentAutomaticStylesContent.append(style.toString());        
        
        // Stops beginSectionBody from opening a second table, and tells endSection whether a body
        // still needs closing.
        _sectionBodyStarted = true;
    }
    
    /**
     * Builds the text style used by the header or footer spans. The font style is a bit mask: 1 is
     * bold, 2 italic, 4 underline and 8 strike-through, so a style of 3 is bold italic.
     */
    private String getHeaderFooterFontStyleDef(Font font, String name) throws Exception {
        
        StringBuilder content = new StringBuilder();
        content.append(String.format(
                "<style:style style:name=\"%s\" style:family=\"text\">", name));
        content.append("<style:text-properties");
        
        // An excluded colour gives an empty string, and the fo:color attribute is then left out.
        String buffer = getColorString(font.getColor()); 
        if (!buffer.isEmpty())
            content.append(String.format(" fo:color=\"%s\"", buffer));
        
        content.append(String.format(" fo:font-family=\"%s\"", font.getName()));
        content.append(String.format(" fo:font-size=\"%dpt\"", font.getSize()));
        
        buffer = "normal";
        if ((font.getStyle() & 2) != 0)
            buffer = "italic";
        content.append(String.format(" fo:font-style=\"%s\"", buffer));
                
        buffer = "normal";
        if ((font.getStyle() & 1) != 0)
            buffer = "bold";
        
        content.append(String.format(" fo:font-weight=\"%s\"", buffer));
        content.append(String.format(" style:font-name=\"%s\"", font.getName()));
        
        if ((font.getStyle() & 8) != 0)
            content.append(" style:text-line-through-type=\"single\" " + 
                           "style:text-line-through-style=\"solid\"");
        
        buffer = "none";
        if ((font.getStyle() & 4) != 0)
            buffer = "solid";
                
        content.append(String.format(" style:text-underline-style=\"%s\"", buffer));
        
        if (buffer.equals("solid")) {
            content.append(" style:text-underline-color=\"font-color\"");
            content.append(" style:text-underline-mode=\"continuous\"");
        }
        
        content.append("/></style:style>");
        
        return content.toString();
    }
    
    /**
     * The style names "headerTextStyle" and "footerTextStyle" are what getHeaderText refers to
     * when it builds prefix + "TextStyle". When no header or footer paragraph supplied a font, the
     * first section's font is used.
     */
    private void putHeaderFooterStyle() throws Exception {
        
        Font headerFont = _headerFont;
        if (headerFont == null)
            headerFont = _firstSection.getFont(); //Шрифт первой секции
        
        Font footerFont = _footerFont;
        if (footerFont == null)
            footerFont = _firstSection.getFont(); //Шрифт первой секции
        
        _stylesAutomaticStylesContent.append(
                getHeaderFooterFontStyleDef(headerFont, "headerTextStyle"));
        
        _stylesAutomaticStylesContent.append(
                getHeaderFooterFontStyleDef(footerFont, "footerTextStyle"));
        
    }

    /**
     * beginSection appends the header first and the footer second, so they follow that order
     * inside the master page.
     */
    private void putSectionFooter() throws Exception {
        _stylesMasterStylesContent.append(getHeaderText(false));
    }

    private void putSectionHeader() throws Exception {
        _stylesMasterStylesContent.append(getHeaderText(true));
    }
    
    /**
     * Closes the master page opened in beginSection, closing the sheet body first if it is still
     * open.
     */
    private void endSection() {
        
        if (_sectionBodyStarted)
            endSectionBody();
        
        _stylesMasterStylesContent.append("</style:master-page>");
        
    }

    /**
     * Closes the sheet's shapes and table. It then writes the sheet's view settings, including the
     * freeze split, cursor, zoom and grid, as one entry of the Tables settings map.
     */
    private void endSectionBody() {
        _shapesBuffer.append("</table:shapes>");
        _contentBodyContent.append(_shapesBuffer.toString());
        _contentBodyContent.append("</table:table>");
        
        _settingsBuffer.append("<config:config-item config:name=\"CursorPositionX\" config:type=\"int\">0</config:config-item>");
        _settingsBuffer.append("<config:config-item config:name=\"CursorPositionY\" config:type=\"int\">0</config:config-item>");
        
        _settingsBuffer.append("<config:config-item");
        _settingsBuffer.append(" config:name=\"HorizontalSplitMode\"");
        _settingsBuffer.append(" config:type=\"short\">");
        
        // Split mode 2 is written only when something is frozen. With 3 frozen rows,
        // VerticalSplitMode is 2 and VerticalSplitPosition is 3. Horizontal settings use the
        // column count.
        if (_frozenColCount > 0)
            _settingsBuffer.append(2);
        else
            _settingsBuffer.append(0);
        
        _settingsBuffer.append("</config:config-item>");
              
        _settingsBuffer.append("<config:config-item");
        _settingsBuffer.append(" config:name=\"VerticalSplitMode\"");
        _settingsBuffer.append(" config:type=\"short\">");
        
        if (_frozenRowCount > 0)
            _settingsBuffer.append(2);
        else
            _settingsBuffer.append(0);
        
        _settingsBuffer.append("</config:config-item>");
        
        _settingsBuffer.append("<config:config-item");
        _settingsBuffer.append(" config:name=\"HorizontalSplitPosition\"");
        _settingsBuffer.append(" config:type=\"int\">");
        
        _settingsBuffer.append(String.format("%d", _frozenColCount));
        
        _settingsBuffer.append("</config:config-item>");
               
        _settingsBuffer.append("<config:config-item");
        _settingsBuffer.append(" config:name=\"VerticalSplitPosition\"");
        _settingsBuffer.append(" config:type=\"int\">");
        
        _settingsBuffer.append(String.format("%d", _frozenRowCount));
        
        _settingsBuffer.append("</config:config-item>");
        
        _settingsBuffer.append("<config:config-item");
        _settingsBuffer.append(" config:name=\"ActiveSplitRange\"");
        _settingsBuffer.append(" config:type=\"short\">");
        
        // ActiveSplitRange is 0 when rows or columns are frozen and 2 otherwise.
        if (_frozenRowCount > 0 || _frozenColCount > 0) {
            _settingsBuffer.append(0);
        } else {
            _settingsBuffer.append(2);
        }
        
        _settingsBuffer.append("</config:config-item>");
        
        _settingsBuffer.append("<config:config-item config:name=\"PositionLeft\" config:type=\"int\">0</config:config-item>");
        // PositionRight and PositionBottom repeat the frozen column and row counts.
        _settingsBuffer.append(String.format("<config:config-item config:name=\"PositionRight\" config:type=\"int\">%d</config:config-item>",_frozenColCount));
        _settingsBuffer.append("<config:config-item config:name=\"PositionTop\" config:type=\"int\">0</config:config-item>");
        _settingsBuffer.append(String.format("<config:config-item config:name=\"PositionBottom\" config:type=\"int\">%d</config:config-item>",_frozenRowCount));
        _settingsBuffer.append("<config:config-item config:name=\"ZoomType\" config:type=\"short\">0</config:config-item>");
        // Every sheet uses the zoom taken from the first section.
        _settingsBuffer.append(String.format("<config:config-item config:name=\"ZoomValue\" config:type=\"int\">%d</config:config-item>", _zoom));
        _settingsBuffer.append("<config:config-item config:name=\"PageViewZoomValue\" config:type=\"int\">60</config:config-item>");
        
        // Grid visibility also comes from the first section for every sheet.
        if (!_firstSection.getGridNotShow())
            _settingsBuffer.append("<config:config-item config:name=\"ShowGrid\" config:type=\"boolean\">true</config:config-item>");
        else
            _settingsBuffer.append("<config:config-item config:name=\"ShowGrid\" config:type=\"boolean\">false</config:config-item>");
        
        _settingsBuffer.append("</config:config-item-map-entry>");
        // The finished entry is moved into the settings document, and a fresh builder is started
        // for the next sheet.
        _settingsContent.append(_settingsBuffer.toString());
        _settingsBuffer = new StringBuilder();
        _frozenRowCount = 0;
        _frozenColCount = 0;
        _sectionBodyStarted  = false;
    }

    
    /**
     * This entry holds the spreadsheet media type as bare bytes, with no XML.
     */
    private void putMimeType() throws Exception {
        
        _zipOutputStream.putNextEntry(new ZipEntry("mimetype"));
        _zipOutputStream.write(
                "application/vnd.oasis.opendocument.spreadsheet".getBytes("UTF-8"));
        
    }
    
    /**
     * Writes meta.xml with the current date as creation date and empty creator elements.
     */
    private void putMeta() throws Exception {
        
        _zipOutputStream.putNextEntry(new ZipEntry("meta.xml"));
        StringBuilder content = new StringBuilder();
        
        content.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        content.append("<office:document-meta");
        content.append("    xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"");
        content.append("    xmlns:meta=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\"");
        content.append("    xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
        content.append("    xmlns:xlink=\"http://www.w3.org/1999/xlink\"");
        content.append("    office:version=\"1.1\">");
        content.append("    <office:meta>");
        content.append("        <meta:generator>ASMO</meta:generator>");
        content.append("        <meta:initial-creator>");
        content.append("        </meta:initial-creator>");
        content.append("        <dc:creator>");
        content.append("        </dc:creator>");
        content.append("        <meta:creation-date>");       
        content.append( DateTime.toString(DateTime.currentDate()) );
        content.append("        </meta:creation-date>");
        content.append("        <dc:date></dc:date>");
        content.append("        <meta:template xlink:href=\"Normal\" xlink:type=\"simple\"/>");
        content.append("    </office:meta>");
        content.append("</office:document-meta>");
        _zipOutputStream.write(content.toString().getBytes("UTF-8"));
  
    }
    
    /**
     * The settings builder is complete by now because generateBody closed it before opening the
     * zip.
     */
    private void putSettings() throws Exception {
        
        _zipOutputStream.putNextEntry(new ZipEntry("settings.xml"));
        _zipOutputStream.write(_settingsContent.toString().getBytes("UTF-8"));
        
    }
    
    /**
     * Opens the settings document down to the named Tables map and leaves everything open.
     * Per-sheet entries and getSettingsEndTemplate complete it.
     */
    private String getSettingsTemplate() {
        StringBuilder content = new StringBuilder();
        content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        content.append("<office:document-settings xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:config=\"urn:oasis:names:tc:opendocument:xmlns:config:1.0\" xmlns:ooo=\"http://openoffice.org/2004/office\" office:version=\"1.2\">");
        content.append("  <office:settings>");
        content.append("    <config:config-item-set config:name=\"ooo:view-settings\">");
        content.append("      <config:config-item config:name=\"VisibleAreaTop\" config:type=\"int\">0</config:config-item>");
        content.append("      <config:config-item config:name=\"VisibleAreaLeft\" config:type=\"int\">0</config:config-item>");
        content.append("      <config:config-item config:name=\"VisibleAreaWidth\" config:type=\"int\">2257</config:config-item>");
        content.append("      <config:config-item config:name=\"VisibleAreaHeight\" config:type=\"int\">451</config:config-item>");
        content.append("      <config:config-item-map-indexed config:name=\"Views\">");
        content.append("        <config:config-item-map-entry>");
        content.append("          <config:config-item config:name=\"ViewId\" config:type=\"string\">view1</config:config-item>");
        content.append("          <config:config-item-map-named config:name=\"Tables\">");
        
        return content.toString();
    }
    
    /**
     * Closes the view entry, the Views map and the view settings set, then writes a whole
     * configuration settings set and closes the document. These values apply to the document,
     * while the per-sheet values sit in the Tables map entries.
     */
    private String getSettingsEndTemplate() {
        
        StringBuilder content = new StringBuilder();
        
        content.append("          <config:config-item config:name=\"HorizontalScrollbarWidth\" config:type=\"int\">1255</config:config-item>");
        content.append("          <config:config-item config:name=\"ZoomType\" config:type=\"short\">0</config:config-item>");
        content.append("          <config:config-item config:name=\"ZoomValue\" config:type=\"int\">100</config:config-item>");
        content.append("          <config:config-item config:name=\"PageViewZoomValue\" config:type=\"int\">60</config:config-item>");
       
        
        content.append("          <config:config-item config:name=\"ShowPageBreakPreview\" config:type=\"boolean\">false</config:config-item>");
        content.append("          <config:config-item config:name=\"ShowZeroValues\" config:type=\"boolean\">true</config:config-item>");
        content.append("          <config:config-item config:name=\"ShowNotes\" config:type=\"boolean\">true</config:config-item>");
        content.append("          <config:config-item config:name=\"ShowGrid\" config:type=\"boolean\">true</config:config-item>");
        content.append("          <config:config-item config:name=\"GridColor\" config:type=\"long\">12632256</config:config-item>");
        content.append("          <config:config-item config:name=\"ShowPageBreaks\" config:type=\"boolean\">true</config:config-item>");
        content.append("          <config:config-item config:name=\"HasColumnRowHeaders\" config:type=\"boolean\">true</config:config-item>");
        content.append("          <config:config-item config:name=\"HasSheetTabs\" config:type=\"boolean\">true</config:config-item>");
        content.append("          <config:config-item config:name=\"IsOutlineSymbolsSet\" config:type=\"boolean\">true</config:config-item>");
        content.append("          <config:config-item config:name=\"IsValueHighlightingEnabled\" config:type=\"boolean\">false</config:config-item>");
        content.append("          <config:config-item config:name=\"IsSnapToRaster\" config:type=\"boolean\">false</config:config-item>");
        content.append("          <config:config-item config:name=\"RasterIsVisible\" config:type=\"boolean\">false</config:config-item>");
        content.append("          <config:config-item config:name=\"RasterResolutionX\" config:type=\"int\">1000</config:config-item>");
        content.append("          <config:config-item config:name=\"RasterResolutionY\" config:type=\"int\">1000</config:config-item>");
        content.append("          <config:config-item config:name=\"RasterSubdivisionX\" config:type=\"int\">1</config:config-item>");
        content.append("          <config:config-item config:name=\"RasterSubdivisionY\" config:type=\"int\">1</config:config-item>");
        content.append("          <config:config-item config:name=\"IsRasterAxisSynchronized\" config:type=\"boolean\">true</config:config-item>");
        content.append("        </config:config-item-map-entry>");
        content.append("      </config:config-item-map-indexed>");
        content.append("    </config:config-item-set>");
        content.append("    <config:config-item-set config:name=\"ooo:configuration-settings\">");
        content.append("      <config:config-item config:name=\"HasSheetTabs\" config:type=\"boolean\">true</config:config-item>");
        content.append("      <config:config-item config:name=\"ShowNotes\" config:type=\"boolean\">true</config:config-item>");
        content.append("      <config:config-item config:name=\"ShowZeroValues\" config:type=\"boolean\">true</config:config-item>");
        content.append("      <config:config-item config:name=\"ShowGrid\" config:type=\"boolean\">true</config:config-item>");
        content.append("      <config:config-item config:name=\"GridColor\" config:type=\"long\">12632256</config:config-item>");
        content.append("      <config:config-item config:name=\"ShowPageBreaks\" config:type=\"boolean\">true</config:config-item>");
        content.append("      <config:config-item config:name=\"IsKernAsianPunctuation\" config:type=\"boolean\">false</config:config-item>");
        content.append("      <config:config-item config:name=\"IsOutlineSymbolsSet\" config:type=\"boolean\">true</config:config-item>");
        content.append("      <config:config-item config:name=\"LinkUpdateMode\" config:type=\"short\">3</config:config-item>");
        content.append("      <config:config-item config:name=\"HasColumnRowHeaders\" config:type=\"boolean\">true</config:config-item>");
        content.append("      <config:config-item config:name=\"IsSnapToRaster\" config:type=\"boolean\">false</config:config-item>");
        content.append("      <config:config-item config:name=\"RasterIsVisible\" config:type=\"boolean\">false</config:config-item>");
        content.append("      <config:config-item config:name=\"RasterResolutionX\" config:type=\"int\">1000</config:config-item>");
        content.append("      <config:config-item config:name=\"RasterResolutionY\" config:type=\"int\">1000</config:config-item>");
        content.append("      <config:config-item config:name=\"RasterSubdivisionX\" config:type=\"int\">1</config:config-item>");
        content.append("      <config:config-item config:name=\"RasterSubdivisionY\" config:type=\"int\">1</config:config-item>");
        content.append("      <config:config-item config:name=\"IsRasterAxisSynchronized\" config:type=\"boolean\">true</config:config-item>");
        content.append("      <config:config-item config:name=\"AutoCalculate\" config:type=\"boolean\">true</config:config-item>");
        content.append("      <config:config-item config:name=\"ApplyUserData\" config:type=\"boolean\">true</config:config-item>");
        content.append("      <config:config-item config:name=\"PrinterName\" config:type=\"string\"/>");
        content.append("      <config:config-item config:name=\"PrinterSetup\" config:type=\"base64Binary\"/>");
        content.append("      <config:config-item config:name=\"CharacterCompressionType\" config:type=\"short\">0</config:config-item>");
        content.append("      <config:config-item config:name=\"SaveVersionOnClose\" config:type=\"boolean\">false</config:config-item>");
        content.append("      <config:config-item config:name=\"UpdateFromTemplate\" config:type=\"boolean\">true</config:config-item>");
        content.append("      <config:config-item config:name=\"AllowPrintJobCancel\" config:type=\"boolean\">true</config:config-item>");
        content.append("      <config:config-item config:name=\"LoadReadonly\" config:type=\"boolean\">false</config:config-item>");
        content.append("      <config:config-item config:name=\"IsDocumentShared\" config:type=\"boolean\">false</config:config-item>");
        content.append("      <config:config-item config:name=\"EmbedFonts\" config:type=\"boolean\">false</config:config-item>");
        content.append("    </config:config-item-set>");
        content.append("  </office:settings>");
        content.append("</office:document-settings>");
        return content.toString();
    }
    
    /**
     * Builds the shared office:styles block and leaves office:document-styles open. Automatic and
     * master styles are appended after it, and generateBody closes the document.
     */
    private String getStylesTemplate() {
        
        StringBuilder content = new StringBuilder();
        content.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        content.append("<office:document-styles");
        content.append("    xmlns:msoxl=\"http://schemas.microsoft.com/office/excel/formula\"");
        content.append("    xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\"");
        content.append("    xmlns:number=\"urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0\"");
        content.append("    xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
        content.append("    xmlns:xlink=\"http://www.w3.org/1999/xlink\"");
        content.append("    xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\"");
        content.append("    xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\"");
        content.append("    xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\"");
        content.append("    xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"");
        content.append("    xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"");
        content.append("    xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\">");
        content.append("    <office:styles>");
        // N0 is the data style of the Default cell style below.
        content.append("        <number:number-style");
        content.append("            style:name=\"N0\">");
        content.append("            <number:number");
        content.append("                number:min-integer-digits=\"1\"/>");
        content.append("        </number:number-style>");
        // These date style names are returned by getDateTimeStyleName and referenced from cell
        // styles through style:data-style-name. Renaming one here requires the same change there.
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleDDpMMpYYYY\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:day");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>.</number:text>");
        content.append("            <number:month");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>.</number:text>");
        content.append("            <number:year");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleMMpYYYY\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:month");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>.</number:text>");
        content.append("            <number:year");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleYYYY\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:year");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleDD\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:day");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleDDpMM\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:day");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>.</number:text>");
        content.append("            <number:month");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleDDspMMMMspYYYY\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:day");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text> </number:text>");
        content.append("            <number:month");
        content.append("                number:style=\"long\"");
        content.append("                number:textual=\"true\"");
        content.append("                number:possessive-gorm=\"true\"/>");
        content.append("            <number:text> </number:text>");
        content.append("            <number:year");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleMMMMspYYYY\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:month");
        content.append("                number:style=\"long\"");
        content.append("                number:textual=\"true\"/>");
        content.append("            <number:text> </number:text>");
        content.append("            <number:year");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleDDspMMMM\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:day");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text> </number:text>");
        content.append("            <number:month");
        content.append("                number:style=\"long\"");
        content.append("                number:textual=\"true\"");
        content.append("                number:possessive-gorm=\"true\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleMMMM\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:month");
        content.append("                number:style=\"long\"");
        content.append("                number:textual=\"true\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleQpYYYY\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:quarter");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>.</number:text>");
        content.append("            <number:year");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleQ\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:quarter");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleDDpMMpYYYYspHHсMMсSS\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:day");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>.</number:text>");
        content.append("            <number:month");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>.</number:text>");
        content.append("            <number:year");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text> </number:text>");
        content.append("            <number:hours");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>:</number:text>");
        content.append("            <number:minutes");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>:</number:text>");
        content.append("            <number:seconds");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleDDpMMpYYYYspHHсMM\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:day");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>.</number:text>");
        content.append("            <number:month");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>.</number:text>");
        content.append("            <number:year");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text> </number:text>");
        content.append("            <number:hours");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>:</number:text>");
        content.append("            <number:minutes");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleHHсMM\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:hours");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>:</number:text>");
        content.append("            <number:minutes");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleHHсMMсSS\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:hours");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>:</number:text>");
        content.append("            <number:minutes");
        content.append("                number:style=\"long\"/>");
        content.append("            <number:text>:</number:text>");
        content.append("            <number:seconds");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        content.append("        <number:date-style");
        content.append("            style:name=\"dataStyleHH\"");
        content.append("            number:automatic-order=\"true\">");
        content.append("            <number:hours");
        content.append("                number:style=\"long\"/>");
        content.append("        </number:date-style>");
        // Default is the parent style of every ce<n> cell style and the default cell style of
        // every column.
        content.append("        <style:style");
        content.append("            style:name=\"Default\"");
        content.append("            style:data-style-name=\"N0\"");
        content.append("            style:family=\"table-cell\">");
        content.append("            <style:table-cell-properties");
        content.append("                fo:background-color=\"transparent\"");
        content.append("                style:vertical-align=\"automatic\"/>");
        content.append("            <style:text-properties");
        content.append("                style:font-size-complex=\"11pt\"");
        content.append("                style:font-size-asian=\"11pt\"");
        content.append("                fo:font-size=\"11pt\"");
        content.append("                style:font-name-complex=\"Calibri\"");
        content.append("                style:font-name-asian=\"Calibri\"");
        content.append("                style:font-name=\"Calibri\"");
        content.append("                fo:color=\"#000000\"/>");
        content.append("        </style:style>");
        content.append("        <style:default-style");
        content.append("            style:family=\"graphic\">");
        content.append("            <style:graphic-properties");
        content.append("                svg:stroke-opacity=\"100%\"");
        content.append("                svg:stroke-color=\"#385d8a\"");
        content.append("                svg:stroke-width=\"0.02778in\"");
        content.append("                draw:stroke=\"solid\"");
        content.append("                draw:opacity=\"100%\"");
        content.append("                draw:fill-color=\"#4f81bd\"");
        content.append("                draw:fill=\"solid\"/>");
        content.append("        </style:default-style>");
        content.append("    </office:styles>");
        
        return content.toString();
    }
    
    /**
     * Lists the fixed package parts. insertPicture appends picture entries, and generateBody
     * closes the manifest element.
     */
    private String getManifestTemplate() {
        
        StringBuilder content = new StringBuilder();
        content.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        content.append("<manifest:manifest");
        content.append("    xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">");
        content.append("    <manifest:file-entry");
        content.append("        manifest:full-path=\"/\"");
        content.append("        manifest:media-type=\"application/vnd.oasis.opendocument.spreadsheet\"/>");
        content.append("    <manifest:file-entry");
        content.append("        manifest:full-path=\"META-INF/manifest.xml\"");
        content.append("        manifest:media-type=\"text/xml\"/>");
        content.append("    <manifest:file-entry");
        content.append("        manifest:full-path=\"content.xml\"");
        content.append("        manifest:media-type=\"text/xml\"/>");
        content.append("    <manifest:file-entry");
        content.append("        manifest:full-path=\"meta.xml\"");
        content.append("        manifest:media-type=\"text/xml\"/>");
        content.append("    <manifest:file-entry");
        content.append("        manifest:full-path=\"settings.xml\"");
        content.append("        manifest:media-type=\"text/xml\"/>");
        content.append("    <manifest:file-entry");
        content.append("        manifest:full-path=\"mimetype\"");
        content.append("        manifest:media-type=\"text/plain\"/>");
        content.append("    <manifest:file-entry");
        content.append("        manifest:full-path=\"styles.xml\"");
        content.append("        manifest:media-type=\"text/xml\"/>");

        return content.toString();
    }
    
    /**
     * Opens office:document-content. The loext namespace is declared because getTableProtectString
     * emits a loext:table-protection element.
     */
    private String getContentTemplate() {
        
        StringBuilder content = new StringBuilder();
        content.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        content.append("<office:document-content");
        content.append("    xmlns:msoxl=\"http://schemas.microsoft.com/office/excel/formula\"");
        content.append("    xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\"");
        content.append("    xmlns:number=\"urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0\"");
        content.append("    xmlns:loext=\"urn:org:documentfoundation:names:experimental:office:xmlns:loext:1.0\"");
        content.append("    xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
        content.append("    xmlns:xlink=\"http://www.w3.org/1999/xlink\"");
        content.append("    xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\"");
        content.append("    xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\"");
        content.append("    xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\"");
        content.append("    xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"");
        content.append("    xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"");
        content.append("    xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\">");

        return content.toString();
    }
    
    /**
     * The concatenation order matches the element order of styles.xml: office:styles, then
     * automatic styles, then master styles, which end with the closing document tag.
     */
    private void putStyles() throws Exception {
        
        _zipOutputStream.putNextEntry(new ZipEntry("styles.xml"));
        StringBuilder content = new StringBuilder();
        content.append(_stylesHeadContent.toString());
        content.append(_stylesAutomaticStylesContent.toString());
        content.append(_stylesMasterStylesContent.toString());
        _zipOutputStream.write(content.toString().getBytes("UTF-8"));
        
    }
    
    /**
     * content.xml is assembled the same way: root element, automatic styles with the cell and row
     * styles found during the walk, then the body.
     */
    private void putContent() throws Exception {
        
        _zipOutputStream.putNextEntry(new ZipEntry("content.xml"));
        StringBuilder content = new StringBuilder();
        content.append(_contentHeadContent.toString());
        content.append(_contentAutomaticStylesContent.toString());
        content.append(_contentBodyContent.toString());
        _zipOutputStream.write(content.toString().getBytes("UTF-8"));
        
    }

    /**
     * A directory entry for META-INF/ is added before the manifest file itself.
     */
    private void putManifest() throws Exception {
        
        _zipOutputStream.putNextEntry(new ZipEntry("META-INF/"));
        _zipOutputStream.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
        _zipOutputStream.write(_manifestContent.toString().getBytes("UTF-8"));

    }
    
    /**
     * Picture i's bytes come from doc.getImageContent(i). This relies on insertPicture calling
     * doc.addImage in the same order in which it adds file names. Nothing is written when there
     * are no images.
     */
    private void putMedia() throws Exception {
        
        if (!_mediaFileNames.isEmpty()) {
            _zipOutputStream.putNextEntry(new ZipEntry("pictures/"));
            for (int i = 0; i < _mediaFileNames.size(); i++) {
                _zipOutputStream.putNextEntry(new ZipEntry("pictures/" + _mediaFileNames.get(i)));
                _zipOutputStream.write(doc.getImageContent(i));
            }
        }
    }
    
    /**
     * Paragraphs become full-width rows and tables become rows of cells. Text directly in a
     * section throws, and component types without a case here, such as IMAGE, are skipped.
     */
    private void generateComponents(Iterable<? extends DocComponent> components) throws Exception {        
        for (DocComponent cm : components) {            
            switch (cm.getType()) {                
                case PARAGRAPH:
                    generateParagraph((DocParagraph) cm);
                    break;                    
                case TABLE:
                    generateTable((DocTable) cm);
                    break;                    
                case TEXT:                  
                    throw new InformException("Попытка вставки текста вне параграфа");                    
            }
        }      
    }

    /**
     * Sets up the shared cell parameters for one cell spanning every column. It uses the
     * paragraph's borders, alignment, colour and word wrap, middle vertical alignment and the
     * string type, and it resets image slot 0.
     */
    private void beginParagraph(DocParagraph p) throws Exception {
        
        if (!_sectionBodyStarted)
            beginSectionBody();
        
        if (!_tableHeaderStarted)
            _tableHeaderStarted = true;
        
        // Resets the current CellParams to defaults, including 1.9 mm left and right margins,
        // before the paragraph's values are applied.
        _cellParams.clear();
        _cellParams.colSpan = _clientSpan;
        _cellParams.width = _clientWidth;
        _cellParams.rowSpan = 1;
        // DocBorders.assign resolves the paragraph's border setting against the document.
        _cellParams.borders = DocBorders.assign(doc, p.getBorders());
        _cellParams.align = p.align().value();
        _cellParams.vertAlign = VerticalAlign.MIDDLE.value();
        _cellParams.color = p.getColor();
        _cellParams.dataType = DataType.STRING.getTypeId();
        _cellParams.wordWrap = p.getWordWrap();
        _cellText = "";
        _rowHeight = p.getHeight();
        // Paragraph images always use slot 0, because _cellIndex is 1 here and insertPicture picks
        // slot _cellIndex - 1.
        ImageDef def = _imageDefs.get(0);
        def.x = 0;
        def.y = _YPos;
        def.cellWidth = _cellParams.width;
        _imageDefs.get(0).margins.assign(_cellParams.margins);
        def.horzAlign = _cellParams.align;
        def.vertAlign = _cellParams.vertAlign;
        _cellIndex = 1;
        // Paragraph rows advance the row counter, so later cell references and frozen-row counts
        // include them.
        _rowIndex++;
        
    }
    
    /**
     * Writes the paragraph as one table row holding a single cell that spans the grid. It then
     * registers the cell and row styles and places any image by the paragraph's alignment across
     * the printable width.
     */
    private void endParagraph() throws Exception {

        _rowBuffer = new StringBuilder();
        
        String startRowDef = "<table:table-row table:style-name=\"%s\">";
        
        // add returns the existing entry, with _isExists set, when an equal style is already
        // known. Only a new entry has its definition appended further down.
        CellStyleEntry cellStyleEntry = _cellStyleTable.add(_cellParams);
        _rowBuffer.append(
                 String.format("<table:table-cell table:style-name=\"%s\"",
                               cellStyleEntry.getStyleName())
                         );
        
        if (_clientSpan > 1)
            _rowBuffer.append(String.format(
                    " table:number-columns-spanned=\"%d\"", _clientSpan));

        _rowBuffer.append(" office:value-type=\"string\"");      
        _rowBuffer.append(">");

        ImageDef def = _imageDefs.get(0); 
        // When an image was inserted, the cell gets no text:p and any paragraph text is dropped;
        // only the frame is written, into the shapes buffer.
        if (!def.imageStarted) {
            _rowBuffer.append(String.format("<text:p>%s</text:p>", _cellText));
        } else {

            def.x = 0;
            def.y = _YPos;        
            // The row grows to at least the image height.
            _rowHeight = Math.max(_rowHeight, def.height);
            
            HorizontalAlign horzAlignment = HorizontalAlign.create(def.horzAlign);            
            switch (horzAlignment) {
                case LEFT:
                case WIDTH:
                case DEFAULT:
                    // Example with a 180 mm printable width, a 60 mm image and 1.9 mm side
                    // margins: left gives x = 1.9, centre gives 60, and right gives 180 - 60 - 1.9
                    // - 1.9 = 116.2.
                    def.x = def.margins.getLeft();
                    break;
                case CENTER:
                    def.x = (_clientWidth - def.width) / 2;
                    break;
                case RIGHT:
                    def.x = _clientWidth - def.width - def.margins.getRight() - def.margins.getLeft();
                    break;
             }
                    
            // Both placeholders take inches, converted from millimetres.
            _shapesBuffer.append(String.format(
                        def.definition, getInchStrFromMM(def.x), getInchStrFromMM(def.y)));          
        }
        
        _rowBuffer.append("</table:table-cell>");
        
        //Вставить covered-table-cells
        String buffer = "";
        // A span of N columns needs N - 1 covered cells after the real one. A 4-column grid
        // appends three.
        for (int i = 2; i <= _clientSpan; i++) 
            buffer = buffer.concat("<table:covered-table-cell/>");
               
        if (!buffer.isEmpty())                    
            _rowBuffer.append(buffer);
                        
        if (!cellStyleEntry._isExists)
            _contentAutomaticStylesContent.append(cellStyleEntry.getStyleDef());
                
        // Only the height of the shared _rowParams is set here. Its other fields keep whatever the
        // last table row or the initial defaults left in them.
        _rowParams.height = _rowHeight;
        RowStyleEntry rowStyleEntry = _rowStyleTable.add(_rowParams,
                                                         _pageBreakStarted);
        
        if (!rowStyleEntry._isExists)
            _contentAutomaticStylesContent.append(rowStyleEntry.getStyleDef());
        
        _cellText = ""; 

        // Every slot is cleared after a paragraph, whether or not it held an image.
        for (int i = 0; i < _imageDefs.size(); i++) {
            _imageDefs.get(i).clear();
        }
        
        _rowBuffer.append("</table:table-row>");
        // The row start tag is written after the cells are built, because the row style name is
        // known only once the height is final.
        _contentBodyContent.append(String.format(startRowDef, rowStyleEntry.getStyleName()));
        _contentBodyContent.append(_rowBuffer.toString());
        _rowBuffer = new StringBuilder();
        _YPos += _rowHeight;
    }
    
    /**
     * Appends a text run to the current cell. Each run's font replaces the cell font, so a cell
     * with several runs gets the font of the last one.
     */
    private void writeText(DocText text) throws Exception {

        // changeSpecSymb escapes markup characters and turns newlines into line-break elements
        // before the run is appended.
        _cellText = _cellText.concat(changeSpecSymb(text.getText()));
        _cellParams.font.assign(text.getFont());

        // A run colour other than 536870911 replaces the cell colour, which getStyleDef writes as
        // the cell's background colour.
        if (text.getColor() != 536870911)
            _cellParams.color = text.getColor();

    }
    
    /**
     * Registers an image in the package and builds its draw:frame template with the x and y still
     * open. The template is stored in the slot of the current column, and the frame is positioned
     * later in endParagraph, endCell or endRow.
     */
    private void insertPicture(DocImage im) throws Exception {
    
        byte[] data = im.getImageContent();
        // An image with no content is skipped without error, leaving the slot untouched.
        if (data == null) return;
        
        ImageInfo imageInfo = new ImageInfo();
        String mimeType = "";
        String fileExt = "";
        // Types 3 and 4 get fixed extensions and media types without probing the bytes. Every
        // other type is probed by ImageInfo, and an unrecognised format throws.
        if (im.getImageType() == 3 || im.getImageType() == 4) {
            if (im.getImageType() == 3){
                fileExt = "WMF";
                mimeType = "image/x-wmf";
            }else {
                fileExt = "EMF";
                mimeType = "image/x-emf";
            }
        }else {
            
            ByteArrayInputStream imageStream = new ByteArrayInputStream(data);            
            imageInfo.setInput(imageStream);
            if (!imageInfo.check())
                throw new Exception("Unsupported image format");
		
            fileExt = imageInfo.getFormatName();
            mimeType = imageInfo.getMimeType();
        }            
        
       // addImage must come before getLastImageId, which supplies the number in the file name. The
       // same order gives putMedia's index for the bytes.
       doc.addImage(im);
        
        double width = im.getWidth();
        double height = im.getHeight();

        //Преобразование пикселей
        if (im.getImageType() != 3 && im.getImageType() != 4) {
            
            int pixelWidth = imageInfo.getWidth();
            int pixelHeight = imageInfo.getHeight();
            // The pixel size is used only when either given dimension is zero: 359 × 180 pixels
            // becomes about 99.9 × 50.1 mm. Types 3 and 4 with a zero size keep zero.
            if (height == 0 || width == 0) {
                width = strangePixelsToMM(pixelWidth);
                height = strangePixelsToMM(pixelHeight);
            }
                       
        }
        
        StringBuilder style = new StringBuilder();
        String fileName;
        // For example, id 3 with extension WMF gives "image3.WMF", stored under pictures/.
        fileName = String.format("image%d.%s", doc.getLastImageId(), fileExt);
        _mediaFileNames.add(fileName);
        
        style.append("<manifest:file-entry");
        style.append(String.format(" manifest:media-type=\"%s\"", mimeType));
	style.append(String.format(" manifest:full-path=\"pictures/%s\"", fileName));                     
	style.append("/>");
        _manifestContent.append(style.toString());
                  
        style = new StringBuilder(); 
        // The two %s placeholders for svg:x and svg:y stay in the template, and String.format
        // fills them once the position is known. Width and height are already substituted.
        style.append("<draw:frame ");
        style.append(" svg:x=\"%sin\"");
        style.append(" svg:y=\"%sin\"");
        
        double imageWidth;
        // A multi-cell image is as wide as all columns from the current one to the last: widths
        // 30, 40 and 50 mm at column 2 give 90 mm.
        if (im.getUseMultiCell()) {
            imageWidth = 0;
            for (int i = _cellIndex - 1; i < _widths.length; i++) {
                imageWidth += _widths[i];
            }
            width = imageWidth;
        }
        
        style.append(String.format(" svg:width=\"%sin\"", getInchStrFromMM(width)));
	style.append(String.format(" svg:height=\"%sin\">", getInchStrFromMM(height)));
	style.append("<draw:image xlink:actuate=\"onLoad\"");
	style.append(" xlink:show=\"embed\" xlink:type=\"simple\"");
        style.append(String.format(" xlink:href=\"pictures/%s\"/>", fileName));
	style.append("</draw:frame>");

	// In a paragraph the slot is 0. In a table the slot is the 0-based column where the cell
	// began, because beginCell has already advanced _cellIndex to that column.
	ImageDef def = _imageDefs.get(_cellIndex - 1);
        def.imageStarted = true;
        def.height = height;
        def.width = width;
	def.definition = style.toString();
        // restOfHeight starts at the full image height. endCell subtracts the rows that pass while
        // a row span continues, and endRow adds cell margins.
        def.restOfHeight = height;
        def.useMultiCell = im.getUseMultiCell();
    }
    
    /**
     * Images and text runs are allowed inside a paragraph; a nested paragraph or table throws.
     */
    private void generateParagraph(DocParagraph p) throws Exception {
        beginParagraph(p);
        for (DocComponent cm : p.components()) {            
            switch (cm.getType()) {                
                case PARAGRAPH:               
                    throw new InformException("Попытка вставки параграфа в параграф");
                    
                case TABLE:
                    throw new InformException("Попытка вставки таблицы в параграф");
                    
                case TEXT:
                    writeText((DocText) cm);
                    break;                   
                    
                case IMAGE:
                    insertPicture((DocImage) cm);
                    break;
            }
        }       
        endParagraph();
    }
    
    /**
     * Marks each column of the cell as covered until row _rowIndex + rowSpan, exclusive. A cell at
     * row 5 with rowSpan 2 stores 7, so row 6 is still covered and row 7 is free.
     */
    private void addMerge() throws Exception {
    
        // The index converts the 1-based column to the 0-based array slot. A span running past the
        // last grid column goes beyond the array and throws.
        for (int i = 0; i < _cellParams.colSpan; i++)
            _mergedRows[_cellIndex + i - 1] = _rowIndex + _cellParams.rowSpan;

        // For a multi-column cell this moves _cellIndex over the columns it spans, so the next
        // beginCell counts them as covered cells.
        if (_cellParams.colSpan > 1)
            applyMerge();               
            
    }

    /**
     * _cellIndex is the 1-based last-used column, so _mergedRows[_cellIndex] is the next column.
     * The loop advances while that column is still covered by a span from above or by the current
     * cell. With columns 2 and 3 covered until row 7, at row 6 and _cellIndex 1 it stops at 3.
     */
    private void applyMerge() throws Exception {
        
        while (_cellIndex < _mergedRows.length && _rowIndex < _mergedRows[_cellIndex])
            _cellIndex++;
   
    }
    
    private void generateTable(DocTable table) throws Exception {
        beginTable(table);
        for (DocRow row : table.rows()) {
            beginRow(row);
            for (DocCell cell : row.getCells()) {
                // A cell whose column index is -1 gets no begin/end calls at all, so it adds
                // neither a cell nor a covered cell.
                if (cell.getColIdx() == -1) continue;
                beginCell(cell);
                for (DocComponent cm : cell.components()) {
                    switch (cm.getType()) {
                        case PARAGRAPH:                
                            throw new InformException("Попытка вставки параграфа в ячейку");
                            
                        case TABLE:
                            throw new InformException("Попытка вставки таблицы в ячейку");
                            
                        case TEXT:
                            writeText((DocText) cm);
                            break;
                            
                        case IMAGE:
                            insertPicture((DocImage) cm);
                            break;
                    }
                }        
                endCell();
            }
            endRow();
        } 
        endTable();
    }
    
    /**
     * With epsilon 0 the tolerance becomes 1e-13 times the smaller magnitude, but never below
     * 1e-13. calcCellSpan passes an absolute 0.01 mm.
     */
    private static boolean sameValue(double first, double second, double epsilon) {
        if (epsilon == 0.0)
            epsilon = Math.max(Math.min(Math.abs(first), Math.abs(second)) * 1.0e-13, 1.0e-13);
        if (first > second)
            return first - second <= epsilon;
        else
            return second - first <= epsilon;
    }
    
    /**
     * Counts grid columns from cellIndex until their summed width matches cellWidth. When the sum
     * overshoots, the nearer boundary is chosen. Widths 30, 40 and 50 with width 65 give 2 (70 is
     * 5 mm off, 30 is 35 mm off). Width 40 gives 1. A width beyond the total gives all remaining
     * columns, and a start past the grid gives 1.
     */
    private int calcCellSpan(int cellIndex, double cellWidth) {
                
        double width = 0.0;
        double prevWidth = 0;
        int res = 0;
        
        for (int i = cellIndex - 1; i < _widths.length; i++) {
            
            res++;
            prevWidth = width;
            width += _widths[i];
            
            if (sameValue(width, cellWidth, 0.01))
                return res;
            else if (width > cellWidth) {
                if ((cellWidth - prevWidth) < (width - cellWidth))
                    res--;
                break;
            }
            
        }
        
        if (res == 0)
            res = 1;
        
        return res;
        
    }
    
    /**
     * Lazily opens the sheet body, then resets the per-table header, grouping and autofilter
     * state. The frozen column count is the largest fixed_cols of any table on the sheet.
     */
    private void beginTable(DocTable table) throws Exception {
        
        if (!_sectionBodyStarted)
            beginSectionBody();
        
        _currTable = table;
         _tableIndex++;
                
        if (_frozenColCount < table.fixed_cols)
            _frozenColCount = table.fixed_cols;
        
        // Header rows, row groups and autofilter detection never carry over from one table to the
        // next.
        _tableHeaderStarted = false;
        _rowParams.level = 0;
        _hasAutoFilter = false;
        _isAutoFilter = false;
        
    }
    
    private void endTable() throws Exception {
        
        if (_tableHeaderStarted) {
            _tableHeaderStarted = false;
            _contentBodyContent.append("</table:table-header-rows>");
        }
        
        // Row groups still open at the last row are closed, so the table's rows leave no open
        // group elements behind.
        while (_rowParams.level > 0) {
            _contentBodyContent.append("</table:table-row-group>");
            _rowParams.level--;
        }
        
        // A database range with filter buttons is written at most once per table, only when the
        // tracked range covers more than one row. Its columns run from A to the span of the table
        // width. The sheet name is in single quotes, an inner one doubled, as the attribute itself
        // is in double quotes. Example: 'Лист1'.A2:'Лист1'.D9.
        if (!_hasAutoFilter && _isAutoFilter && _autoFilterBeginRowIndex < _autoFilterEndRowIndex) {
            
            // Marks the range as written for this table, since _hasAutoFilter is reset only in the
            // next beginTable.
            _hasAutoFilter = true;  
            _autoFilterBeginCellIndex = 1;
            // The last column comes from the table width: with grid widths 30, 40 and 50 and a
            // table width of 120, calcCellSpan returns 3, i.e. column C.
            _autoFilterEndCellIndex = calcCellSpan(1, _currTable.getTableWidth());
            
            // getCellRef turns column and row numbers into A1-style references, which are prefixed
            // with the quoted sheet name.
            String startRange =  "'" + _currentListName.replace("'", "''") + "'." + getCellRef(_autoFilterBeginCellIndex,
                    _autoFilterBeginRowIndex);
            
            String finishRange = "'" + _currentListName.replace("'", "''") + "'." + getCellRef(_autoFilterEndCellIndex,
                    _autoFilterEndRowIndex);
            
            _rangeBuffer.append("<table:database-range");
            // The table counter keeps range names unique across the whole document.
            _rangeBuffer.append(String.format(" table:name=\"db_range_%d\"", _tableIndex));
            _rangeBuffer.append(" table:display-filter-buttons=\"true\"");
            _rangeBuffer.append(String.format(" table:target-range-address=\"%s:%s\"/>",
                    startRange, finishRange));
            
            
        }
        
    }
 
    /**
     * Row start-tag format with one %s for the row style name. beginRow chooses it and endRow uses
     * it.
     */
    private String _startRowDef;
    
    /**
     * Starts a table row. It resets the per-row cell cursors, aligns open row groups with the
     * row's level, tracks autofilter and header rows, and records frozen rows.
     */
    private void beginRow(DocRow row) throws Exception {
        
        if (!_sectionBodyStarted)
            beginSectionBody();

        _rowBuffer = new StringBuilder();
        _prevCellIndex = 0;
        _cellIndex = 0;
        _rowIndex++;
        // With _cellIndex at 0 this skips leading columns still covered by row spans from earlier
        // rows.
        applyMerge();
              
        // A row at a shallower level closes the groups that are deeper than it.
        while (_rowParams.level > row.level) {
            _contentBodyContent.append("</table:table-row-group>");
            _rowParams.level--;
        }
        
        // Opens one group per missing level. Going from level 0 to level 2 opens two groups, and
        // with hide_kind 2 they are all written as hidden.
        for (int i = row.level; i > 0 && i > _rowParams.level; i--) {
            
            if (row.hide_kind == 2) {
                _contentBodyContent.append("<table:table-row-group table:display=\"false\">");
            } else {
                _contentBodyContent.append("<table:table-row-group table:display=\"true\">");
            }
            
        }
        
        // _rowParams now holds this row's level, which the next row compares against.
        _rowParams = new RowParams(row);
        _rowHeight = row.getHeight();
        
        // An autofilter row starts the range, and a later autofilter row in the same table
        // restarts it. Each following row moves the end: a filter row at 3 followed by rows up to
        // 10 gives rows 3 to 10.
        if (row.autoFilter) {
            _isAutoFilter = true;
            _autoFilterBeginRowIndex = _rowIndex;
        }
        
        if (_isAutoFilter)
            _autoFilterEndRowIndex = _rowIndex;
        
        // Rows of type 1 are grouped inside table-header-rows, and the first row of another type
        // closes the group.
        if (row.rowType == 1 && !_tableHeaderStarted) {
            _tableHeaderStarted = true;
            _contentBodyContent.append("<table:table-header-rows>");
        }
        
        if (row.rowType != 1 && _tableHeaderStarted) {
            _tableHeaderStarted = false;
            _contentBodyContent.append("</table:table-header-rows>");
        }
                
        // hide_kind 2 writes the row with collapsed visibility.
        if (row.hide_kind == 2)
            _startRowDef = "<table:table-row table:style-name=\"%s\" table:visibility=\"collapse\">";
        else
            _startRowDef = "<table:table-row table:style-name=\"%s\">";
        
        _pageBreakStarted = false;
        
        // The frozen row count is the row number of the last header row on the sheet. Two
        // paragraphs followed by one header row freeze 3 rows.
        if (row.rowType == 1)
            _frozenRowCount = _rowIndex;
        
    }
 
    /**
     * Finishes a table row. It settles the height, registers the row style, adds trailing covered
     * cells and writes the row, then places images whose row span ends on this row.
     */
    private void endRow() throws Exception {
    
        _rowHeight = Math.max(_rowHeight, _rowParams.height);
        ImageDef def;
        // For each column with a pending image, the current cell's top and bottom margins are
        // added to the remaining height. On the last row of the image's span, the row grows to fit
        // what remains. A single-row cell at row 4 stores 5, so 4 == 5 - 1 matches.
        for (int i = 0; i < _imageDefs.size(); i++) {     

            def  = _imageDefs.get(i);  
            if (def.imageStarted)
                def.restOfHeight += _cellParams.margins.getTop() + _cellParams.margins.getBottom();
            
            if (def.imageStarted && _rowIndex == _mergedRows[i] - 1)    
                _rowHeight = Math.max(_rowHeight, def.restOfHeight);
                     
        }
        
        _rowParams.height = _rowHeight;
        RowStyleEntry rowStyleEntry = _rowStyleTable.add(_rowParams,
                                                         _pageBreakStarted);
        
        if (!rowStyleEntry._isExists)
            _contentAutomaticStylesContent.append(rowStyleEntry.getStyleDef());
        
        //Вставить covered-table-cells
        String buffer = "";
        // Covers the columns spanned by the last cell after its first column. A last cell starting
        // at column 3 with span 2 leaves _cellIndex at 4 and _prevCellIndex at 3, giving one
        // covered cell.
        for (int i = 1; i <= (_cellIndex - _prevCellIndex); i++) 
            buffer = buffer.concat("<table:covered-table-cell/>");
               
        if (!buffer.isEmpty())                    
            _rowBuffer.append(buffer);
       
        _rowBuffer.append("</table:table-row>");
        _contentBodyContent.append(String.format(_startRowDef, rowStyleEntry.getStyleName()));
        _contentBodyContent.append(_rowBuffer.toString());
        
        for (int i = 0; i < _imageDefs.size(); i++) {     

            def  = _imageDefs.get(i);  
            // Multi-cell images were already written inside their cell by endCell. Here only the
            // others are placed, once their span has ended.
            if (def.imageStarted && _rowIndex == _mergedRows[i] - 1 && !def.useMultiCell) {
                double imageXCoord = def.x;
                double imageYCoord = def.y;
                // Cell height runs from the image's top y to the bottom of this row, plus the
                // vertical margins.
                def.cellHeight = _YPos + _rowHeight - def.y + def.margins.getTop() + def.margins.getBottom();
                
                HorizontalAlign horzAlignment = HorizontalAlign.create(def.horzAlign);
            
                // The offset is relative to the cell's left edge: centring a 30 mm image in a 50
                // mm cell adds 10 mm.
                switch (horzAlignment) {
                
                    case LEFT:
                    case WIDTH:
                    case DEFAULT:
                        imageXCoord +=  def.margins.getLeft();
                        break;
                    case CENTER:
                        imageXCoord += (def.cellWidth - def.width) / 2;
                        break;
                    case RIGHT:
                        imageXCoord += def.cellWidth - def.width - def.margins.getRight() - def.margins.getLeft();
                        break;
            
                }
            
                //Корректировка по вертикали
                VerticalAlign vertAlignment = VerticalAlign.create(def.vertAlign);
            
                // Middle centres the image inside the margins: a 40 mm cell height, no margins and
                // a 20 mm image add 10 mm. Top adds the top margin, and bottom puts the image at
                // the cell bottom.
                switch (vertAlignment) {
            
                    case DEFAULT:
                    case BASELINE:
                    case MIDDLE:
                        imageYCoord += (def.cellHeight - def.margins.getTop() -
                                def.margins.getBottom() - def.height) / 2;
                        break;
                    case TOP:
                        imageYCoord += def.margins.getTop();
                        break;
                    case BOTTOM:
                        imageYCoord += def.cellHeight - def.height + def.margins.getBottom();
                        break;
            
                }
                // Frames go into the sheet's shapes block, positioned in inches from the sheet
                // origin.
                _shapesBuffer.append(String.format(def.definition, 
                            getInchStrFromMM(imageXCoord), getInchStrFromMM(imageYCoord)));
                def.imageStarted = false; 
            }            
        }
        // Later rows and images use this offset as their top position.
        _YPos += _rowHeight;
    }
    
    /**
     * Skips columns covered by row spans from above, then emits covered cells for the gap since
     * the last cell began. The gap includes columns spanned by the previous cell. If the previous
     * cell began and ended at column 2 and column 3 is covered from above, one covered cell is
     * written and the new cell starts at column 4.
     */
    private void beginCell(DocCell cell) throws Exception {

        applyMerge();     
        String buffer = "";    
        for (int i = 1; i <= _cellIndex - _prevCellIndex; i++) 
            buffer = buffer.concat("<table:covered-table-cell/>");
               
        if (!buffer.isEmpty())                    
            _rowBuffer.append(buffer);
        
        _cellIndex++;
        _prevCellIndex = _cellIndex;
        // A fresh CellParams replaces the shared object, so nothing from the previous cell or
        // paragraph carries over.
        _cellParams = new CellParams(cell);
        _cellText = "";        
        
    }    

    /**
     * Closes the current cell. It records its spans, registers its style, converts its text to a
     * typed value where possible, and then writes either the text or an image.
     */
    private void endCell() throws Exception {
        
        addMerge();
        StringBuilder strings = new StringBuilder();     
        CellStyleEntry cellStyleEntry = _cellStyleTable.add(_cellParams);
        
        strings.append(String.format("<table:table-cell table:style-name=\"%s\"",
                                        cellStyleEntry.getStyleName()));
        
        // Both span attributes are written even when they are 1.
        strings.append(String.format(" table:number-rows-spanned=\"%d\"",
                                        _cellParams.rowSpan));
        
        strings.append(String.format(" table:number-columns-spanned=\"%d\"",
                                        _cellParams.colSpan));
               
        //Установить тип данных
        String cellText = _cellText;
        DataType type = DataType.getDataTypeById(_cellParams.dataType);
               
        switch(type) {

            case INTEGER:
            case FLOAT:
                
                // Spaces are removed and the first comma becomes a dot: "1 234,5" becomes
                // "1234.5", which is written as the value and the shown text. Anything
                // Double.parseDouble accepts, such as "1e3", is kept as is.
                String cellValue = cellText.replace(" ", "").replaceFirst(",", ".");
                
                // Empty or unparsable numeric text falls back to a string cell.
                if (cellValue.isEmpty()) {
                    
                    strings.append(" office:value-type=\"string\"");
                    _cellParams.dataType = DataType.STRING.getTypeId();
                    
                }else {
                
                    try {                    
                        Double.parseDouble(cellValue);
                        strings.append(" office:value-type=\"float\"");
                        strings.append(String.format(" office:value=\"%s\"", cellValue));
                        cellText = cellValue;                    
                     } catch(NumberFormatException e) {
                    
                        strings.append(" office:value-type=\"string\"");
                        _cellParams.dataType = DataType.STRING.getTypeId();
                     }
                }
        
            break;
            
            case DATE_TIME:
                                
                cellValue = cellText.trim();
              
                // Text is kept as a string when it is empty or the format id is above 412. Id 411
                // reaches the default branch below and is kept as a string too.
                if (cellValue.isEmpty() || _cellParams.cellFormatId > 412) {
                
                    strings.append(" office:value-type=\"string\"");
                    _cellParams.dataType = DataType.STRING.getTypeId();
                    
                }else {
                
                    try {

                        switch(_cellParams.cellFormatId) {

                            case 401: case 402: case 403: case 406: case 408:
                            case 409: case 410: case 412:

                                DateFormat dateFormat = null;

                                // Each id picks the pattern its input text is parsed with. Id 412
                                // expects year, month and day in that order.
                                if (_cellParams.cellFormatId == 401)
                                    dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                                else if (_cellParams.cellFormatId == 402)
                                    dateFormat = new SimpleDateFormat("MM.yyyy");
                                else if (_cellParams.cellFormatId == 403)
                                    dateFormat = new SimpleDateFormat("yyyy");
                                else if (_cellParams.cellFormatId == 406)
                                    dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                                else if (_cellParams.cellFormatId == 408)
                                    dateFormat = new SimpleDateFormat("dd");
                                else if (_cellParams.cellFormatId == 409)
                                    dateFormat = new SimpleDateFormat("dd.MM");
                                else if (_cellParams.cellFormatId == 410)
                                    dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                                else
                                    dateFormat = new SimpleDateFormat("yyyy.MM.dd");

                                // SimpleDateFormat parses from the start of the text, ignores
                                // trailing characters and is lenient by default. The result is
                                // written as an ISO date-time in the same default time zone, with
                                // the time set to midnight for date-only formats.
                                Date date = dateFormat.parse(cellValue);
                                DateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                cellValue = outFormat.format(date);

                                strings.append(" office:value-type=\"date\"");
                                strings.append(String.format(" office:date-value=\"%s\"", cellValue));

                                break;

                            // Time-only ids are written as durations: id 404 with "14:30" gives
                            // "PT14H30M00S".
                            case 404: case 405: case 407:

                                dateFormat = null;
                                if (_cellParams.cellFormatId == 404)
                                    dateFormat = new SimpleDateFormat("HH:mm");
                                else if (_cellParams.cellFormatId == 405)
                                    dateFormat = new SimpleDateFormat("HH:mm:ss");
                                else
                                    dateFormat = new SimpleDateFormat("HH");

                                date = dateFormat.parse(cellValue);
                                outFormat = new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'");
                                cellValue = outFormat.format(date);

                                strings.append(" office:value-type=\"time\"");
                                strings.append(String.format(" office:time-value=\"%s\"", cellValue));

                                break;
                            default:
                                strings.append(" office:value-type=\"string\"");
                                _cellParams.dataType = DataType.STRING.getTypeId();
                                break;
                        }

                    } catch(ParseException e) {
                        strings.append(" office:value-type=\"string\"");
                        _cellParams.dataType = DataType.STRING.getTypeId();
                    }
                }

                break;
            default:
            
                strings.append(" office:value-type=\"string\"");
        }
             
        strings.append(">");
        
        // Finds the slot where the cell began after applyMerge moved _cellIndex across the span. A
        // cell starting at column 2 with span 3 leaves _cellIndex at 4, so idx = 4 - 3 = 1.
        int idx = _cellIndex - _cellParams.colSpan;
        ImageDef def = _imageDefs.get(idx);
        if (!def.imageStarted) {            
            strings.append(String.format("<text:p>%s</text:p>", cellText));
        } else {
            
            // The image's left edge is the sum of the column widths before its slot: widths 30, 40
            // and 50 with idx 2 give 70 mm.
            double leftOffset = 0;
            for (int i = 0; i < idx; i++)
                leftOffset += _widths[i];
            
            _cellParams.width = 0.0;
            for (int i = idx; i < _cellIndex; i++)
                _cellParams.width += _widths[i];

            // While the row span continues past this row, the row's height is subtracted from the
            // height still to fit.
            if (_rowIndex < _mergedRows[idx] - 1)
                def.restOfHeight -= _rowHeight;
            
            // A multi-cell image is written inside the cell itself at offset 0,0 and finished at
            // once. Other images keep their position for endRow.
            if (def.useMultiCell) {
                def.x = 0;
                def.y = 0;
                strings.append(String.format(
                    def.definition, getInchStrFromMM(def.x), getInchStrFromMM(def.y)
                ));
                def.imageStarted = false;               
            } else {
                def.x = leftOffset;
                def.y = _YPos;
            }
            
            def.cellWidth = _cellParams.width;
            def.margins.assign(_cellParams.margins);
            def.horzAlign = _cellParams.align;
            def.vertAlign = _cellParams.vertAlign;
                        
        }
        strings.append("</table:table-cell>");
        _rowBuffer.append(strings.toString());
        if (!cellStyleEntry._isExists)
            _contentAutomaticStylesContent.append(cellStyleEntry.getStyleDef());
               
        _cellText = "";  
    }
    
    /**
     * Per-column slot for an image between insertPicture and its placement. It holds the frame
     * template, the image size, the host cell's size, margins and alignment, and the remaining
     * height across a row span.
     */
    private static class ImageDef {

        double width;
        double height;
        /**
         * draw:frame markup with two %s placeholders, for x and then y in inches.
         */
        String definition;
        int horzAlign;
        int vertAlign;
        double cellHeight;
        double cellWidth;
        TableMargins margins = new TableMargins();
        boolean imageStarted;
        double x;
        double y;
        /**
         * Height still to be covered by rows of the span; endRow compares it with the row height
         * on the span's last row.
         */
        double restOfHeight;
        boolean useMultiCell;

        public ImageDef() {
            clear();
        }

        /**
         * Defaults match CellParams.clear: 1.9 mm side margins and no vertical margins.
         */
        public void clear() {
            
            margins.setLeft(1.9);
            margins.setRight(1.9);
            margins.setTop(0.0);
            margins.setBottom(0.0);
            width = 0;
            height = 0;
            definition = "";
            horzAlign = 0;
            vertAlign = 0;
            cellHeight = 0;
            cellWidth = 0;
            imageStarted = false;
            x = 0;
            y = 0;
            restOfHeight = 0;
            useMultiCell = false;
        }          
        
    }    
    
    /**
     * Justified and default alignments map to the centre region, as do any values other than left
     * and right.
     */
    private static int horzAlignToHeaderFooterAlign(int align) {
        
        HorizontalAlign horzAlignment = HorizontalAlign.create(align);
        switch (horzAlignment) {
            case LEFT:    
                return ALIGN_REGION_LEFT;
            case CENTER:
                return ALIGN_REGION_CENTER;
            case RIGHT:
                return ALIGN_REGION_RIGHT;
            default:
                return ALIGN_REGION_CENTER;
        }
    }

    /**
     * Appends the header or footer text of one section to the shared builder. Alignment and font
     * are taken from the first paragraph seen across all calls for that side, since they are set
     * only while still unset. Only paragraphs and their text runs are read.
     */
    private void fillHeaderFooterText(DocSection section, boolean isHeader) throws Exception {
        
        if (section == null)
            return;
        
        String docTextString = "";
        
        StringBuilder text;
        if (isHeader)
            text = _headerText;
        else
            text = _footerText;
                
        for (DocComponent cm : section.elements()) {
            
            if (cm.getType() == Type.PARAGRAPH) {
                
                DocParagraph p = (DocParagraph) cm;
                
                if (isHeader && _headerAlign == ALIGN_REGION_DEFAULT)
                    _headerAlign = horzAlignToHeaderFooterAlign(p.align().value());
                
                if ((!isHeader) && (_footerAlign == ALIGN_REGION_DEFAULT))
                    _footerAlign = horzAlignToHeaderFooterAlign(p.align().value());
            
                if (isHeader && _headerFont == null)
                    _headerFont = p.getFont();
                
                if ((!isHeader) && _footerFont == null)
                    _footerFont = p.getFont();
                
                for (DocComponent pc : p.components()) {
                    
                    if (pc.getType() == Type.TEXT) {
                        
                        DocText dt = (DocText) pc;
                        
                        // Kind 0 is literal text, escaped for XML. Kinds 1 and 2 insert
                        // page-number and page-count fields.
                        switch(dt.getDocumentWriterFiedKind()) {
                            
                            case 0:                                
                                docTextString = escapeXml(dt.getText());
                            break;
                                
                            case 1:                                                      
                                docTextString = "<text:page-number>1</text:page-number>";
                            break;
                                
                            case 2:                                
                                docTextString = "<text:page-count>99</text:page-count>";
                            break;
                        }
                        text.append(docTextString);
                    }
                }
            }
        }
    }

    /**
     * Builds the style:header or style:footer element of the first master page. It has left,
     * centre and right regions, one per code used by the page number or the text, followed by
     * hidden elements for the unused codes.
     */
    private String getHeaderText(boolean isHeader) throws Exception {
        
        StringBuilder master_style = new StringBuilder();
                
        String prefix;
        String text;
        int align;
        if (isHeader) {
            //Часть заголовка
            prefix = "header";
            text = _headerText.toString();
            align = _headerAlign;
        } else {
            //Часть нижнего колонтитула
            prefix = "footer";
            text = _footerText.toString();
            align = _footerAlign;
        }       
        
        PageNumbers pageNumber = _firstSection.getPageNumbers();
        
        boolean usePageNumber = pageNumber.enabled;
        int pageNumberAlign = pageNumber.align;
        // Page number alignments above 2 fall back to the left region.
        if (pageNumberAlign > 2)
            pageNumberAlign = 0;
        
        // The page number goes only in the part chosen by its location: 0 for the header, 1 for
        // the footer.
        if (usePageNumber) {
            if (isHeader) {
                usePageNumber = pageNumber.location == 0;
            } else {
                usePageNumber = pageNumber.location == 1;
            }
        }
        
      
        boolean useHeaderText = !text.isEmpty();
                               
        boolean isEmpty = !usePageNumber && !useHeaderText;
        
        // With no number and no text, the part is written as an empty element followed by a hidden
        // left variant.
        if (isEmpty) {
            
            return String.format("<style:%s/><style:%s-left style:display=\"false\"/>", 
                                  prefix, prefix);
            
        }
      
        master_style.append(String.format("<style:%s>", prefix));
        // A region is written when the number or the text is aligned to it. Both can share a span,
        // with the number first. A number aligned right with text aligned left gives a left region
        // with the text and a right region with the number.
        if (pageNumberAlign == 0 || align == 0) {
            //Левая ячейка
            master_style.append("<style:region-left><text:p>");
            master_style.append(String.format(
                                "<text:span text:style-name=\"%sTextStyle\">", prefix));
            if (usePageNumber && pageNumberAlign == 0)
                master_style.append("<text:page-number>1</text:page-number>");
            if (useHeaderText && (align == 0))
                master_style.append(text);
            master_style.append("</text:span>");
            master_style.append("</text:p></style:region-left>");
        }
        
        if (pageNumberAlign == 1 || align == 1) {
            //Центральная ячейка
            master_style.append("<style:region-center><text:p>");
            master_style.append(String.format(
                                "<text:span text:style-name=\"%sTextStyle\">", prefix));
            if (usePageNumber && pageNumberAlign == 1)
                master_style.append("<text:page-number>1</text:page-number>");
            if (useHeaderText && (align == 1))
                master_style.append(text);
            master_style.append("</text:span>");    
            master_style.append("</text:p></style:region-center>");
        }
        
        if (pageNumberAlign == 2 || align == 2) {
            //Правая ячейка
            master_style.append("<style:region-right><text:p>");
            master_style.append(String.format(
                                "<text:span text:style-name=\"%sTextStyle\">", prefix));
            if (usePageNumber && pageNumberAlign == 2)
                master_style.append("<text:page-number>1</text:page-number>");
            if (useHeaderText && (align == 2))
                master_style.append(text);
            master_style.append("</text:span>");
            master_style.append("</text:p></style:region-right>");
        }
        
        master_style.append(String.format("</style:%s>", prefix));
        
        // For each code used by neither the number nor the text, a hidden element named after that
        // region is appended.
        if (pageNumberAlign != 0 && align != 0)
            master_style.append(String.format(
                                "<style:%s-left style:display=\"false\"/>", prefix));
        
        if (pageNumberAlign != 1 && align != 1)
            master_style.append(String.format(
                                "<style:%s-center style:display=\"false\"/>", prefix));
                                    
        if (pageNumberAlign != 2 && align != 2)
            master_style.append(String.format(
                                "<style:%s-right style:display=\"false\"/>", prefix));
                                          
       return master_style.toString();
       
     }
    
    /**
     * Converts millimetres to inches and truncates, not rounds, to three decimals: 210 mm gives
     * 8.26771... and is written as "8.267".
     */
    private static String getInchStrFromMM(double value) throws Exception {

        String res = Double.toString(value / 25.4);

        int idx = res.indexOf('.');
        
        if (idx >= 0){
            
            int len = Math.min(idx + 4, res.length());            
            res = res.substring(0, len);
        }
        
        return res;
        
    }

    /**
     * Same truncation in centimetres: 33.333 mm gives "3.333", and 25.4 mm gives "2.54".
     */
    private static String getCmStrFromMM(double value) throws Exception {

        String res = Double.toString(value / 10.0);

        int idx = res.indexOf('.');
        
        if (idx >= 0){
            
            int len = Math.min(idx + 4, res.length());            
            res = res.substring(0, len);
        }
        
        return res;
    }
    
    /**
     * The low byte of c is written first in the #RRGGBB string: 0x00336699 gives "#996633".
     * Negative values and 536870911 give an empty string, and callers then omit the attribute.
     */
    private static String getColorString(int c) throws Exception {

        if (c == 536870911 || c < 0)
            return "";

	return String.format("#%02X%02X%02X",
                            (c) & 0xff,
                            (c >> 8) & 0xff,
                            (c >> 16) & 0xff);
    }
    
    /**
     * Used only when an image has no size of its own.
     */
    private static double strangePixelsToMM(int pixels) {
        return pixels / K_MMP096;
    }
    
    /**
     * Builds an A1-style reference with base-26 letters that have no zero digit. Column 1 is A, 26
     * is Z, 27 is AA and 28 is AB, and the row number is appended, so (3, 9) gives "C9".
     */
    private static String getCellRef(int col, int row) {
        String res = "";        
        int i = col;        
        do {
            int rem = --i % 26;
            res = "" + (char)(65 + rem) + res;
            i /= 26;
        } while (i != 0);       
        res += row;
        return res;
    }
    
    /**
     * Builds the four fo:border attributes from one packed border value. Style codes 1 to 5 map to
     * dotted or solid widths and a double line. Any other code gives "none", and the side colour
     * is added after the width and style.
     */
    private String getBorderAttributes(int borders) throws Exception {

        StringBuilder content = new StringBuilder();
        String buffer = getColorString(DocBorders.leftColor(doc, borders));
        content.append(" fo:border-left=\"");

        switch (DocBorders.leftStyle(borders)) {

            case 1:
                content.append("0.25pt dotted ");
                content.append(buffer);
                break;

            case 2:
                content.append("0.25pt solid ");
                content.append(buffer);
                break;

            case 3:
                content.append("1.00pt solid ");
                content.append(buffer);
                break;

            case 4:
                content.append("1.75pt solid ");
                content.append(buffer);
                break;

            case 5:
                content.append("1.75pt double ");
                content.append(buffer);
                break;

            default:
                content.append("none");
        }

        content.append('"');

        buffer = getColorString(DocBorders.rightColor(doc, borders));
        content.append(" fo:border-right=\"");

        switch (DocBorders.rightStyle(borders)) {

            case 1:
                content.append("0.25pt dotted ");
                content.append(buffer);
                break;

            case 2:
                content.append("0.25pt solid ");
                content.append(buffer);
                break;

            case 3:
                content.append("1.00pt solid ");
                content.append(buffer);
                break;

            case 4:
                content.append("1.75pt solid ");
                content.append(buffer);
                break;

            case 5:
                content.append("1.75pt double ");
                content.append(buffer);
                break;

            default:
                content.append("none");
        }

        content.append('"');

        buffer = getColorString(DocBorders.topColor(doc, borders));
        content.append(" fo:border-top=\"");

        switch (DocBorders.topStyle(borders)) {

            case 1:
                content.append("0.25pt dotted ");
                content.append(buffer);
                break;

            case 2:
                content.append("0.25pt solid ");
                content.append(buffer);
                break;

            case 3:
                content.append("1.00pt solid ");
                content.append(buffer);
                break;

            case 4:
                content.append("1.75pt solid ");
                content.append(buffer);
                break;

            case 5:
                content.append("1.75pt double ");
                content.append(buffer);
                break;

            default:
                content.append("none");
        }

        content.append('"');

        buffer = getColorString(DocBorders.bottomColor(doc, borders));
        content.append(" fo:border-bottom=\"");

        switch (DocBorders.bottomStyle(borders)) {

            case 1:
                content.append("0.25pt dotted ");
                content.append(buffer);
                break;

            case 2:
                content.append("0.25pt solid ");
                content.append(buffer);
                break;

            case 3:
                content.append("1.00pt solid ");
                content.append(buffer);
                break;

            case 4:
                content.append("1.75pt solid ");
                content.append(buffer);
                break;

            case 5:
                content.append("1.75pt double ");
                content.append(buffer);
                break;

            default:
                content.append("none");

        }

        content.append('"');

        return content.toString();
    }

    /**
     * Maps a cell format id to one of the date styles declared in getStylesTemplate. Ids 401 and
     * 412 share a style, and unknown ids use day.month.year.
     */
    private static String getDateTimeStyleName(int formatID) {
        
        switch(formatID) {

            case 401: 
            case 412:
                return "dataStyleDDpMMpYYYY";
                
            case 402: 
                return "dataStyleMMpYYYY";
                
            case 403: 
                return "dataStyleYYYY";
                
            case 404: 
                return "dataStyleHHсMM";
                
            case 405: 
                return "dataStyleHHсMMсSS";
                
            case 406: 
                return "dataStyleDDpMMpYYYYspHHсMM";
                
            case 407: 
                return "dataStyleHH";
                
            case 408: 
                return "dataStyleDD";
                
            case 409: 
                return "dataStyleDDpMM";
                
            case 410: 
                return "dataStyleDDpMMpYYYYspHHсMMсSS";
                
            case 411: 
                return "dataStyleQpYYYY";
                
            case 451: 
                return "dataStyleDDspMMMMspYYYY";
                
            case 452: 
                return "dataStyleMMMMspYYYY";
                
            case 453: 
                return "dataStyleDDspMMMM";
                
            case 454: 
                return "dataStyleMMMM";
                
            case 458: 
                return "dataStyleQ";
                
            default:
                return "dataStyleDDpMMpYYYY";
        }
    }
    
    /**
     * The first-page settings are used when their password is set, and the all-pages settings
     * otherwise. An empty password returns an empty string, which leaves the sheet unprotected.
     */
    private String getTableProtectString() throws NoSuchAlgorithmException {
        
        String res = "";
        
        SheetProtection firstProt = _currSection.getFirstPageProtection();
        SheetProtection globProt = _currSection.getAllPageProtection();
        
        String password = globProt.getPassword();
        int options = globProt.getOptions();
        
        //Защита первой страницы имеет приоритет над общей
        if (!firstProt.getPassword().isEmpty()) {
            password = firstProt.getPassword();
            options = firstProt.getOptions();
        }
        
        if (password.isEmpty())
            return res;
        
        String selUnlockedCells = "false";
        String selLockedCells = "false";
        
        // Option bit 0x4000 allows selecting unprotected cells and bit 0x400 allows selecting
        // protected cells.
        if ((options & 0x4000) != 0)
            selUnlockedCells = "true";
        
        if ((options & 0x400) != 0)
            selLockedCells = "true";
        
        StringBuilder protStr = new StringBuilder();
        // The returned text ends the table start tag with '>' and then adds the protection child
        // element, so callers must not close the tag themselves.
        protStr.append(String.format(" table:protection-key=\"%s\"", getODSHash(password)));
        protStr.append(" table:protected=\"true\">");
        protStr.append(String.format(
                "<loext:table-protection loext:select-unprotected-cells=\"%s\" loext:select-protected-cells=\"%s\"/>",
                selUnlockedCells, selLockedCells));
        
        res = protStr.toString();
        return res;
    }
    
    /**
     * Converts a text run to content.xml markup. Empty text returns an empty string.
     */
    private String changeSpecSymb(String text) throws Exception {
        
        if (text.isEmpty())
            return "";
        
        StringBuilder result = new StringBuilder();
        int count = text.length();
        
        //Ведущие пробелы передаются отдельным элементом text:s
        boolean isSpace = text.charAt(0) == ' ';
        int spaceCount = 0;
        if (isSpace) {
            for (int i = 0; i < count && text.charAt(i) == ' '; i++)
                spaceCount++;
            result.append(String.format("<text:s text:c=\"%d\"/>", spaceCount));
        }
        
        // Escapes <, > and &, and turns each newline into a text:line-break element. Quotes pass
        // through unchanged because the result is element content, not an attribute.
        for (int i = 0; i < count; i++) {
            char symbol = text.charAt(i);
            if (symbol == '<')
                result.append("&lt;");
            else if (symbol == '>')
                result.append("&gt;");
            else if (symbol == '&')
                result.append("&amp;");
            else if (symbol == '\n')
                result.append("<text:line-break/>");
            else
                result.append(symbol);
        }
        
        return result.toString();
    }
    
    /**
     * Escapes ampersands, angle brackets and double quotes for XML text or attribute values.
     */
    private static String escapeXml(String text) {
        // Ampersands are replaced first so that the entities added by the later replacements are
        // not escaped again. Single quotes are left as they are.
        return text.replace("&", "&amp;").replace("<", "&lt;")
                   .replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    /**
     * Formatting of the cell being written. Every field except colSpan, rowSpan and width is part
     * of the style key compared by CellStyleEntry and hashed by getCellStyleHash.
     */
    private class CellParams {

        TableMargins margins = new TableMargins();
        int borders;
        int color;
        boolean wordWrap;
        int vertAlign;
        int align;
        int textOrientation;
        int dataType;
        int cellFormatScale;
        boolean isCellFormatSeparateThausand;
        int cellFormatId;
        Font font;
        int colSpan;
        int rowSpan;
        double width;

        public CellParams(DocCell cell) {
            
            margins.assign(cell.getCellMargins());
            borders = cell.borders();
            color = cell.getColor();
            wordWrap = cell.isCellWordWrap();
            vertAlign = cell.getVertAlign();
            align = cell.getAlign();
            textOrientation = cell.getTextOrientation();
            dataType = cell.getDataType().getTypeId();
            isCellFormatSeparateThausand = cell.isCellFormatSeparateThausand();
            cellFormatScale = cell.getCellFormatScale();
            cellFormatId = cell.getCellFormatId();
            font = new Font();
            
            if (cell.getFont() != null)
                font.assign(cell.getFont());
            
            colSpan = cell.colSpan();
            rowSpan = cell.rowSpan();
            width = cell.getWidth();
            
        }

        public CellParams() {
            clear();
        }

        /**
         * Color 536870911 makes getColorString return an empty string, so a cleared cell gets no
         * background colour.
         */
        public void clear() {
            margins.setLeft(1.9);
            margins.setRight(1.9);
            margins.setTop(0.0);
            margins.setBottom(0.0);
            borders = 0;
            color = 536870911;
            wordWrap = false;
            vertAlign = 0;
            align = 0;
            textOrientation = 0;
            dataType = 0;
            cellFormatScale = 0;
            isCellFormatSeparateThausand = false;
            cellFormatId = 0;
            font = new Font();
            colSpan = 1;
            rowSpan = 1;
            width = 0;
        }

    }
    
    /**
     * Row formatting used for the row style key, plus the nesting level that drives row groups.
     */
    private static class RowParams {

        Font font;
        double height;
        int color;
        int level;

        /**
         * level drives how many row groups beginRow opens or closes for the next row.
         */
        public RowParams(DocRow row) {

            clear();

            if (row.getFont() != null)
                font.assign(row.getFont());

            height = row.getHeight();
            color = row.getColor();
            level = row.level;

        }

        public RowParams() {
            clear();
        }

        public void clear() {
            font = new Font();
            height = 0;
            color = 536870911;
            level = 0;
        }

    }
    
    /**
     * A deduplicated cell style. The key fields are fixed at construction, while _index gives the
     * ce<n> name. _isExists turns true when a later lookup finds this entry, telling the caller
     * its definition is already in content.xml.
     */
    private class CellStyleEntry {

        private final int _color;
        private final int _borders;
        private final boolean _wordWrap;
        private final double _leftMargin;
        private final double _rightMargin;
        private final double _topMargin;
        private final double _bottomMargin;
        private final int _vertAlign;
        private final int _align;
        private final int _orientation;
        private final int _hashCode;
        private int _index;
        private boolean _isExists;
        private final int _dataType;
        private final boolean _isFormatSeparateThausand;
        private final int _formatScale;
        private final int _formatId;
        private final Font _font;

        public CellStyleEntry(CellParams cellParams) {

            TableMargins margins = cellParams.margins;
            
            _leftMargin = margins.getLeft();
            _rightMargin = margins.getRight();
            _topMargin = margins.getTop();
            _bottomMargin = margins.getBottom();
            _color = cellParams.color;
            _borders = cellParams.borders;
            _wordWrap = cellParams.wordWrap;
            _vertAlign = cellParams.vertAlign;
            _align = cellParams.align;
            _orientation = cellParams.textOrientation;
            _index = 0;
            _isExists = false;
            // The hash is computed from the same parameters the table probes with, so a later
            // lookup with equal parameters starts at the same slot.
            _hashCode = getCellStyleHash(cellParams);
            _dataType = cellParams.dataType;
            _isFormatSeparateThausand = cellParams.isCellFormatSeparateThausand;
            _formatScale = cellParams.cellFormatScale;
            _formatId = cellParams.cellFormatId;
            _font = new Font();
            _font.assign(cellParams.font);

        }

        /**
         * Both isEquals overloads must compare exactly the fields getCellStyleHash combines.
         * Adding a formatting field means changing all three places.
         */
        public boolean isEquals(CellStyleEntry cellStyleEntry) {
            return (_borders == cellStyleEntry._borders)
                    && (_leftMargin == cellStyleEntry._leftMargin)
                    && (_rightMargin == cellStyleEntry._rightMargin)
                    && (_topMargin == cellStyleEntry._topMargin)
                    && (_bottomMargin == cellStyleEntry._bottomMargin)
                    && (_color == cellStyleEntry._color)
                    && (_wordWrap == cellStyleEntry._wordWrap)
                    && (_vertAlign == cellStyleEntry._vertAlign)
                    && (_align == cellStyleEntry._align)
                    && (_orientation == cellStyleEntry._orientation)
                    && (_dataType == cellStyleEntry._dataType)
                    && (_isFormatSeparateThausand == cellStyleEntry._isFormatSeparateThausand)
                    && (_formatScale == cellStyleEntry._formatScale)
                    && (_formatId == cellStyleEntry._formatId)
                    && Font.styleEqualsByFontIndex(_font, cellStyleEntry._font);
        }

        public boolean isEquals(CellParams cellParams) {
            
            TableMargins margins = cellParams.margins;
            
            return (_borders == cellParams.borders)
                    && (_leftMargin == margins.getLeft())
                    && (_rightMargin == margins.getRight())
                    && (_topMargin == margins.getTop())
                    && (_bottomMargin == margins.getBottom())
                    && (_color == cellParams.color)
                    && (_wordWrap == cellParams.wordWrap)
                    && (_vertAlign == cellParams.vertAlign)
                    && (_align == cellParams.align)
                    && (_orientation == cellParams.textOrientation)
                    && (_dataType == cellParams.dataType)
                    && (_isFormatSeparateThausand == cellParams.isCellFormatSeparateThausand)
                    && (_formatScale == cellParams.cellFormatScale)
                    && (_formatId == cellParams.cellFormatId)
                    && Font.styleEqualsByFontIndex(_font, cellParams.font);
        }

        /**
         * Builds the automatic style for this entry. Numeric types first get their own number
         * style dataStyleNumber<n>, with grouping when thousands separation is on. FLOAT gets
         * decimal places when the scale is zero or more and not 11: a scale of 2 gives two places.
         */
        public String getStyleDef() throws Exception {
            
            StringBuilder content = new StringBuilder();
            //Number-Style    
            if (DataType.getDataTypeById(_dataType) == DataType.INTEGER || 
                DataType.getDataTypeById(_dataType) == DataType.FLOAT) {
        
                content.append("<number:number-style");
                content.append(String.format(" style:name=\"dataStyleNumber%d\">", _index));
                content.append("<number:number");
                content.append(" number:min-integer-digits=\"1\"");
        
                if (_isFormatSeparateThausand)
                    content.append(" number:grouping=\"true\"");
            
                if ((DataType.getDataTypeById(_dataType) == DataType.FLOAT) && 
                    (_formatScale > -1) && (_formatScale != 11))
                    content.append(String.format(" number:decimal-places=\"%d\"", _formatScale));
        
                content.append("/>");
                content.append("</number:number-style>");
        
            }
                        
            content.append(String.format("<style:style style:name=\"ce%d\"", _index));

        //Number-Style
            if (DataType.getDataTypeById(_dataType) == DataType.INTEGER || 
                DataType.getDataTypeById(_dataType) == DataType.FLOAT)
                content.append(String.format(" style:data-style-name=\"dataStyleNumber%d\"", _index));
        
        //Date-Time-Style
            if (DataType.getDataTypeById(_dataType) == DataType.DATE_TIME)
                content.append(String.format(" style:data-style-name=\"%s\"", 
                                getDateTimeStyleName(_formatId)));
        
            content.append(" style:family=\"table-cell\" style:parent-style-name=\"Default\">");
            content.append("<style:table-cell-properties");

            // The cell colour becomes the background colour; no attribute is written when it is
            // excluded.
            String buffer = getColorString(_color);
            if (buffer.length() > 0)
                content.append(String.format(" fo:background-color=\"%s\"", buffer));

            content.append(getBorderAttributes(_borders));

            if (_wordWrap)
                buffer = "wrap";
            else
                buffer = "no-wrap";

            content.append(String.format(" fo:wrap-option=\"%s\"", buffer));

            // Bottom-to-top text rotates by 90 degrees and top-to-bottom by 270.
            if (_orientation == TextOrientation.BOTTOM_TOP.value())
                content.append(" style:rotation-angle=\"90\"");

            if (_orientation == TextOrientation.TOP_BOTTOM.value())
                content.append(" style:rotation-angle=\"270\"");

            switch (VerticalAlign.create(_vertAlign)) {

                case MIDDLE:                    
                    buffer = "middle";
                    break;
                case TOP:
                    buffer = "top";
                    break;
                case BOTTOM:
                    buffer = "bottom";
                    break;
                default:
                    buffer = "automatic";
                    break;
            }

            content.append(String.format(" style:vertical-align=\"%s\"", buffer));
            content.append("/>");

            // Right alignment maps to "end" and anything unmatched maps to "start".
            switch (HorizontalAlign.create(_align)) {

                case WIDTH:
                    buffer = "justify";
                    break;
                case CENTER: 
                    buffer = "center"; 
                    break;
                case RIGHT:
                    buffer = "end"; 
                    break;
                default:
                    buffer = "start";
                    break;
            }

            content.append(String.format(
                    "<style:paragraph-properties fo:text-align=\"%s\"", buffer));

            // Cell margins are written as paragraph margins in inches.
            buffer = getInchStrFromMM(_bottomMargin);
            content.append(String.format(" fo:margin-bottom=\"%sin\"", buffer));

            buffer = getInchStrFromMM(_leftMargin);
            content.append(String.format(" fo:margin-left=\"%sin\"", buffer));

            buffer = getInchStrFromMM(_rightMargin);
            content.append(String.format(" fo:margin-right=\"%sin\"", buffer));

            buffer = getInchStrFromMM(_topMargin);
            content.append(String.format(" fo:margin-top=\"%sin\"", buffer));
            content.append("/>");

            // Text properties use the same bit mask as the header and footer font style: 1 bold, 2
            // italic, 4 underline and 8 strike-through.
            content.append("<style:text-properties");

            buffer = getColorString(_font.getColor());
            if (buffer.length() > 0)
                content.append(String.format(" fo:color=\"%s\"", buffer));

            content.append(String.format(" fo:font-family=\"%s\"", _font.getName()));
            content.append(String.format(" fo:font-size=\"%dpt\"", _font.getSize()));

            buffer = "normal";
            if ((_font.getStyle() & 2) != 0)
                buffer = "italic";

            content.append(String.format(" fo:font-style=\"%s\"", buffer));

            buffer = "normal";
            if ((_font.getStyle() & 1) != 0)
                buffer = "bold";

            content.append(String.format(" fo:font-weight=\"%s\"", buffer));
            content.append(String.format(" style:font-name=\"%s\"", _font.getName()));

            if ((_font.getStyle() & 8) != 0)
                content.append(" style:text-line-through-type=\"single\" style:text-line-through-style=\"solid\"");

            buffer = "none";
            if ((_font.getStyle() & 4) != 0)
                buffer = "solid";

            content.append(String.format(" style:text-underline-style=\"%s\"", buffer));

            if (buffer.equals("solid")) {
                content.append(" style:text-underline-color=\"font-color\"");
                content.append(" style:text-underline-mode=\"continuous\"");
            }
            content.append("/></style:style>");

            return content.toString();
        }

        public String getStyleName() {
            return String.format("ce%d", _index);
        }

    }

    /**
     * Open-addressing table of cell styles built on AbstractHash's data array and mask. A lookup
     * starts at slot (hash & mask) << 1 and steps forward one slot at a time, masked by
     * data.length - 1, until it finds an equal entry or an empty slot.
     */
    private class CellStyleTable extends AbstractHash<CellStyleEntry> {

        public CellStyleTable() {
        }

        public CellStyleEntry get(CellParams cellParams) {
            int lastIndex = data.length - 1;
            int i = (getCellStyleHash(cellParams) & mask) << 1;
            CellStyleEntry entry = null;
            while ((entry = data[i]) != null) {
                if (entry.isEquals(cellParams)) {
                    // Finding an entry also flags it as existing. This is how callers learn not to
                    // append its definition again.
                    entry._isExists = true;
                    return entry;
                }
                i = (i + 1) & lastIndex;
            }
            return null;
        }

        public CellStyleEntry add(CellParams cellParams) {
            CellStyleEntry entry = get(cellParams);
            if (entry != null) {
                return entry;
            }
            entry = new CellStyleEntry(cellParams);
            // The index is the size before insertion, so styles are named ce0, ce1 and so on in
            // order of first use.
            entry._index = size();
            super.add(entry);
            return entry;
        }

        @Override
        protected int hash(CellStyleEntry s) {
            assert s != null;
            return s._hashCode;
        }

        @Override
        protected boolean equals(CellStyleEntry first, CellStyleEntry second) {
            assert (first != null) && (second != null);
            return first.isEquals(second);
        }

        @Override
        protected CellStyleEntry[] allocate(int count) {
            return new CellStyleEntry[count];
        }

    }

    /**
     * Folds every style-key field with a 3-bit shift and XOR. Collisions are expected, and
     * isEquals decides equality.
     */
    private static int getCellStyleHash(CellParams cellParams) {
        int hash;
        
        TableMargins margins = cellParams.margins;
        hash = Hashing.hash(margins.getLeft());
        hash = (hash << 3) ^ Hashing.hash(margins.getRight());
        hash = (hash << 3) ^ Hashing.hash(margins.getTop());
        hash = (hash << 3) ^ Hashing.hash(margins.getBottom());
        hash = (hash << 3) ^ cellParams.borders;
        hash = (hash << 3) ^ cellParams.color;
        hash = (hash << 3) ^ (cellParams.wordWrap ? 1 : 0);
        hash = (hash << 3) ^ cellParams.vertAlign;
        hash = (hash << 3) ^ cellParams.align;
        hash = (hash << 3) ^ cellParams.textOrientation;
        hash = (hash << 3) ^ cellParams.dataType;
        hash = (hash << 3) ^ cellParams.cellFormatScale;
        hash = (hash << 3) ^ (cellParams.isCellFormatSeparateThausand ? 1 : 0);
        hash = (hash << 3) ^ cellParams.cellFormatId;
        hash = (hash << 3) ^ Font.styleHashCodeByFontIndex(cellParams.font);
        return hash;
    }
    
    /**
     * Row styles are keyed on colour, height and the page-break flag only.
     */
    private static int getRowStyleHash(RowParams params, boolean pageBreakStarted) {
        int hash;

        hash = params.color;
        hash = (hash << 3) ^ Hashing.hash(params.height);
        hash = (hash << 3) ^ (pageBreakStarted ? 1 : 0);
        return hash;
    }
    
    /**
     * A deduplicated row style, named ro<n> by insertion order. _isExists works as in
     * CellStyleEntry.
     */
    private static class RowStyleEntry {

        private final int _color;
        private final double _height;
        private final int _hashCode;
        private int _index;
        private final boolean _pageBreakStarted;
        private boolean _isExists;

        public RowStyleEntry(RowParams params, boolean pageBreakStarted) {
            _color = params.color;
            _height = params.height;
            _index = 0;
            _isExists = false;
            _pageBreakStarted = pageBreakStarted;
            _hashCode = getRowStyleHash(params, _pageBreakStarted);
        }

        public String getStyleDef() throws Exception {
                    
            StringBuilder content = new StringBuilder();
            content.append(String.format("<style:style style:name=\"ro%d\"", _index));
            content.append(" style:family=\"table-row\">");
            content.append("<style:table-row-properties");

            // Rows created while _pageBreakStarted is true start a new printed page.
            if (_pageBreakStarted)
                content.append(" fo:break-before=\"page\"");

            String buffer = getColorString(_color);
            if (buffer.length() > 0)
                content.append(String.format(" fo:background-color=\"%s\"", buffer));

            // The row height is written in inches, with optimal height enabled, so the application
            // may resize the row.
            buffer = getInchStrFromMM(_height);
            content.append(String.format(" style:row-height=\"%sin\"", buffer));
            content.append(" style:use-optimal-row-height=\"true\"");
            content.append("/></style:style>");

            return content.toString();
        }

        public String getStyleName() {
            return String.format("ro%d", _index);
        }

        public boolean isEquals(RowStyleEntry rowStyleEntry) {                
                return (_color == rowStyleEntry._color)
                       && (_pageBreakStarted == rowStyleEntry._pageBreakStarted)
                       && (_height == rowStyleEntry._height);
        }

        public boolean isEquals(RowParams params, boolean pageBreakStarted) {
            return (_color == params.color)
                       && (_pageBreakStarted == pageBreakStarted)
                       && (_height == params.height);
        }

    }

    /**
     * Same probing scheme as CellStyleTable, keyed by RowParams and the page-break flag.
     */
    private static class RowStyleTable extends AbstractHash<RowStyleEntry> {

        public RowStyleTable() {

        }

        public RowStyleEntry get(RowParams params, boolean pageBreakStarted) {
            int lastIndex = data.length - 1;
            int i = (getRowStyleHash(params, pageBreakStarted) & mask) << 1;
            RowStyleEntry entry = null;
            while ((entry = data[i]) != null) {
                if (entry.isEquals(params, pageBreakStarted)) {
                    entry._isExists = true;
                    return entry;
                }
                i = (i + 1) & lastIndex;
            }
            return null;
        }

        public RowStyleEntry add(RowParams params, boolean pageBreakStarted) {
            RowStyleEntry entry = get(params, pageBreakStarted);
            if (entry != null) {
                return entry;
            }
            entry = new RowStyleEntry(params, pageBreakStarted);
            entry._index = size();
            super.add(entry);
            return entry;
        }

        @Override
        protected int hash(RowStyleEntry s) {
            assert s != null;
            return s._hashCode;
        }

        @Override
        protected boolean equals(RowStyleEntry first, RowStyleEntry second) {
            assert (first != null) && (second != null);
            return first.isEquals(second);
        }

        @Override
        protected RowStyleEntry[] allocate(int count) {
            return new RowStyleEntry[count];
        }

    }

    /**
     * Replaced by the first section's zoom and written into every sheet's settings entry.
     */
    private int _zoom = 100;
    /**
     * Set by the first pass through the section loop. generateBody does not reset it.
     */
    private DocSection _firstSection = null;
    /**
     * The section now being written; getTableProtectString reads its protection settings.
     */
    private DocSection _currSection = null;
    private boolean _sectionBodyStarted;
    
    /**
     * True while a table-header-rows element is open in the body.
     */
    private boolean _tableHeaderStarted;
    /**
     * _hasAutoFilter records that the current table's range is written. _isAutoFilter records that
     * an autofilter row was seen. The row and cell indices bound the range.
     */
    private boolean _hasAutoFilter;
    private boolean _isAutoFilter;
    private int _autoFilterBeginRowIndex;
    private int _autoFilterEndRowIndex;
    private int _autoFilterBeginCellIndex;
    private int _autoFilterEndCellIndex;
    
    /**
     * The cell being built. beginCell replaces it, and beginParagraph clears it in place.
     */
    CellParams _cellParams = new CellParams();
    RowParams _rowParams = new RowParams();
    
    String _cellText = "";
    DocTable _currTable = null;
    
    /**
     * Header and footer markup gathered from the first section, already escaped or turned into
     * field elements.
     */
    StringBuilder _headerText = new StringBuilder();
    StringBuilder _footerText = new StringBuilder();
    
    int _headerAlign = ALIGN_REGION_DEFAULT;
    int _footerAlign = ALIGN_REGION_DEFAULT;
    
    private boolean _useHeaderText = false;
    private boolean _useFooterText = false;
    
    private Font _headerFont = null;
    private Font _footerFont = null;
    
    /**
     * Both style tables live for the whole document, so identical formats on different sheets
     * share one style name.
     */
    private final CellStyleTable _cellStyleTable = new CellStyleTable();
    private final RowStyleTable _rowStyleTable = new RowStyleTable();
        
    private ZipOutputStream _zipOutputStream = null;
    /**
     * One builder per output part or XML block, joined by putStyles and putContent in element
     * order.
     */
    private final StringBuilder _manifestContent = new StringBuilder();
    private final StringBuilder _settingsContent = new StringBuilder();
    private final StringBuilder _contentHeadContent = new StringBuilder();
    private final StringBuilder _contentAutomaticStylesContent = new StringBuilder();
    private final StringBuilder _contentBodyContent = new StringBuilder();
    private final StringBuilder _stylesHeadContent = new StringBuilder();
    private final StringBuilder _stylesAutomaticStylesContent = new StringBuilder();
    private final StringBuilder _stylesMasterStylesContent = new StringBuilder();
    /**
     * Settings entry of the current sheet, moved into _settingsContent and replaced when the sheet
     * closes.
     */
    private StringBuilder _settingsBuffer = new StringBuilder();
    /**
     * Frames of the current sheet, recreated for each sheet in beginSectionBody.
     */
    private StringBuilder _shapesBuffer = new StringBuilder();
    private StringBuilder _rowBuffer = new StringBuilder();
    /**
     * Database-range elements for all tables, appended to the body after the last sheet.
     */
    private final StringBuilder _rangeBuffer = new StringBuilder();
    
    /**
     * Position i matches image i of doc.getImageContent, because both are filled in the same
     * insertPicture call.
     */
    private final ArrayList<String> _mediaFileNames = new ArrayList<>();
    /**
     * One image slot per grid column of the current sheet.
     */
    private final ArrayList<ImageDef> _imageDefs = new ArrayList<>();
    /**
     * Column widths of the current sheet in millimetres, indexed from 0.
     */
    private double[] _widths = null;
    /**
     * Per column, the row at which its current row span ends, exclusive.
     */
    private int[] _mergedRows = null;
    
}
