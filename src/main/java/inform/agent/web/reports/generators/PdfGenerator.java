/*
 * Renders a report Document into a PDF with PDFBox for a servlet response. generateBody makes two
 * passes: the first walks every section's all-pages header and footer, gathering their text into
 * shared buffers and keeping one image each; the second lays out each section body, turning
 * paragraphs and table cells into measured Items, breaking them into ItemsLines and per-page
 * LinesGroups in makeLinesGroups and makeTable, then painting them through printLinesGroup. Layout
 * runs in millimetres on a vertical axis that keeps growing across pages, page n covering
 * (n-1)*_pageHeight to n*_pageHeight, and is flipped into PDF points only when drawing. The
 * begin/end methods share state flags and must nest correctly, or they throw InformException.
 */
package inform.agent.web.reports.generators;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Ini;
import inform.agent.web.reports.controls.PageNumbers;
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
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.TextOrientation;
import inform.agent.web.utils.VerticalAlign;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.util.Matrix;

/**
 * Holds all layout state in fields: page counters, the open content stream, header and footer
 * buffers, cached fonts and the table grid. The methods below read and write those fields in a
 * fixed call order rather than passing values around.
 */
public class PdfGenerator implements WebReportGenerator { 
	private final Document _doc;
	/**
	 * _pdf is created at the start of generateBody; every font and image loaded later is bound to
	 * it. _page is the page that drawing and link annotations currently go to.
	 */
	private PDDocument _pdf;
	private PDPage _page;
	/**
	 * The open content stream of _page. addPage closes it before opening the next page's stream,
	 * and endSection closes it at the end of a section, so all drawing must happen between those
	 * calls.
	 */
	PDPageContentStream _contentStream = null;
	private final String _caption;
	/**
	 * Per-family, per-style font cache filled lazily by getPDFont after a font file is loaded.
	 * _defaultFont holds the Liberation Sans font bundled in PDFBox, which is used when no font
	 * file can be found.
	 */
	private PDFont _arial = null,
		_arialbd = null,
		_arialbi = null,
		_ariali = null,
		_cour = null,
		_courbd = null,
		_courbi = null,
		_couri = null,
		_tahoma = null,
		_tahomabd = null,
		_times = null,
		_timesbd = null,
		_timesbi = null,
		_timesi = null,
		_defaultFont = null;

	/**
	 * True when the fonts directory is missing, or when it lists no .ini file. In that case
	 * getPDFont never builds an IniFile and goes straight to the bundled default font.
	 */
	private boolean _iniNotFound=false;
	/**
	 * Built on the first font lookup, which reads and parses the ini content once for this
	 * generator.
	 */
	private IniFile _ini = null;

	public PdfGenerator(Document doc, String caption) throws Exception {
		_doc = doc; 
		// The caption is percent-encoded as UTF-8 for the filename* parameter; URLEncoder writes
		// spaces as '+', which is turned back into a space, so "a b" stays "a b".
		_caption = URLEncoder.encode(caption, "UTF-8").replace('+', ' ');
		checkFontIniExists();
	}
	
	/**
	 * Decides _iniNotFound by looking under Ini.HomePath/fonts: it starts as true and becomes
	 * false as soon as fonts.ini is present or any listed file ends with ".ini".
	 */
	private void checkFontIniExists(){
		_iniNotFound = true;
		
		String dirPath = Ini.HomePath + File.separator + "fonts";
	    File dir = new File(dirPath);
	    if(!dir.exists()){
	    	return;
	    }
	    
        File fontFile = new File(dir, IniFile.FONTS_INI_KEY);
        if(fontFile.exists()){
        	_iniNotFound = false;
        }else{   
    		String[] lst = dir.list();
            // A null listing also counts as found, so getPDFont will try to build an IniFile.
            if(lst == null) _iniNotFound = false;
            else{
		        for (String fileName : lst) {
					if(fileName==null){
						continue;
					}
					if (!fileName.endsWith(".ini")){
						continue;
					}
					fontFile = new File(dir, fileName);
					if(fontFile.exists()){
						_iniNotFound = false;
					}
		        }
            }
        }	
	}

	
	@Override
	public void generateHeaders(HttpServletResponse resp) throws Exception {
		resp.setContentType("application/pdf");
		// The filename* value names utf8 as the charset and ru-ru as the language; an empty
		// caption gives "noname.pdf".
		resp.setHeader("Content-disposition", String.format("attachment; filename*=\"utf8'ru-ru'%s.pdf\"", _caption.isEmpty() ? "noname" : _caption));
	}
	
	/**
	 * Creates the IniFile lazily, so the fonts directory is read only if some font is not already
	 * cached.
	 */
	String getFontFileNameFromINI(String fontName, boolean isBold, boolean isItalic) throws Exception{
		if (_ini==null) _ini = new IniFile();
		return _ini.getFontFileNameFromINI(fontName, isBold, isItalic);
	}
	
	/**
	 * Picks one of fourteen cache slots from the family name and the style bits. Arial, Courier
	 * New and any unrecognised family (which uses the Times slots) have four styles each; Tahoma
	 * has only bold and regular, so italic is ignored. On a cache miss the font file is found
	 * through the ini content and loaded into _pdf. Because every unrecognised family shares the
	 * Times slots, the first such font loaded for a style is returned for all of them afterwards.
	 */
	private PDFont getPDFont(Font f) throws Exception{
		String fontName = f.getName();
		int fontStyle = f.getStyle();

		// Bit 1 of the style selects bold and bit 2 selects italic; so style 3 is bold italic. Bit
		// 4 is read in TextItem.paint for a line through the text.
		boolean isBold = (fontStyle & 1) != 0;
		boolean isItalic = (fontStyle & 2) != 0;
		
		// Records which slot was chosen, so that a font loaded on a cache miss can be stored back
		// into that same slot.
		boolean isArial = false,
			isArialbd = false,
			isArialbi = false,
			isAriali = false,
			isCour = false,
			isCourbd = false,
			isCourbi = false,
			isCouri = false,
			isTahoma = false,
			isTahomabd = false,
			isTimes = false,
			isTimesbd = false,
			isTimesbi = false,
			isTimesi = false;
		
		PDFont font;
		
		if(fontName.equalsIgnoreCase("Arial")){
			if(isBold && isItalic){
				font = _arialbi;
				isArialbi = true;
			}
			else{
				if(isBold && !isItalic){
					font = _arialbd;
					isArialbd = true;
				}
				else{
					if(!isBold && isItalic){
						font = _ariali;
						isAriali = true;
					}
					else{
						font = _arial;
						isArial = true;
					}
				}
			}
		}
		else{
			if(fontName.equalsIgnoreCase("Tahoma")){
				if(isBold){
					font = _tahomabd;
					isTahomabd = true;
				}
				else{
					font = _tahoma;
					isTahoma = true;
				}
			}
			else{
				if(fontName.equalsIgnoreCase("Courier New")){
					if(isBold && isItalic){
						font = _courbi;
						isCourbi = true;
					}
					else{
						if(isBold && !isItalic){
							font = _courbd;
							isCourbd = true;
						}
						else{
							if(!isBold && isItalic){
								font = _couri;
								isCouri = true;
							}
							else{
								font = _cour;
								isCour = true;
							}
						}
					}
				}
				else{
					if(isBold && isItalic){
						font = _timesbi;
						isTimesbi = true;
					}
					else{
						if(isBold && !isItalic){
							font = _timesbd;
							isTimesbd = true;
						}
						else{
							if(!isBold && isItalic){
								font = _timesi;
								isTimesi = true;
							}
							else{
								font = _times;
								isTimes = true;
							}
						}
					}
				}
			}
		}
		
		// A null slot means this family and style have not been loaded yet.
		if (font==null){
			
			if(_iniNotFound){
				if(_defaultFont!=null) return _defaultFont;
				// Loads the TrueType font bundled inside the PDFBox jar as a classpath resource.
				// It is loaded once and then reused through _defaultFont; the fallback is never
				// stored in a family slot, so later misses return here each time.
				try(InputStream in = _pdf.getClass().getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")){
					_defaultFont = PDType0Font.load(_pdf, in);
				}
				return _defaultFont;
			}
			
			
			// The ini lookup never returns an empty name: when no section matches, it falls back
			// to a Tahoma file in the same directory.
			String fileName = getFontFileNameFromINI(fontName, isBold, isItalic);
			File file = new File(fileName);
			if (!file.exists()){
				if(_defaultFont!=null) return _defaultFont;
				try(InputStream in = _pdf.getClass().getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")){
					_defaultFont = PDType0Font.load(_pdf, in);
				}
				return _defaultFont;
			}
			try (FileInputStream fin = new FileInputStream(file)){
				// Loads the TrueType file and embeds it in _pdf, then caches it in the slot chosen
				// above.
				font = PDType0Font.load(_pdf, fin);
				
				if (isArial) _arial = font;
				if (isArialbd) _arialbd = font;
				if (isArialbi) _arialbi = font;
				if (isAriali) _ariali = font;
				if (isCour) _cour = font;
				if (isCourbd) _courbd = font;
				if (isCourbi) _courbi = font;
				if (isCouri) _couri = font;
				if (isTahoma) _tahoma = font;
				if (isTahomabd) _tahomabd = font;
				if (isTimes) _times = font;
				if (isTimesbd) _timesbd = font;
				if (isTimesbi) _timesbi = font;
				if (isTimesi) _timesi = font;
			}
		}
		return font;
	}
	
	@Override
	public void generateBody(OutputStream out, String encoding) throws Exception {
		// First pass: all header and footer content of every section goes into the shared header
		// and footer buffers before any body page exists. That is why _currentSection is set by
		// hand here, since insertPicture reads the page size from it.
		_pdf = new PDDocument();
		for (DocSection s : _doc.sections()) {
			_currentSection = s;
			
			// While _headerStarted or _footerStarted is set, paragraphs only record their
			// parameters, text is appended to _headerText or _footerText, only the first image is
			// kept, and tables are skipped. Text from every section's header ends up in one buffer
			// that is printed on every page.
			beginSectionHeader();
			if (s.getAllPagesHeader()!=null) generateComponents(s.getAllPagesHeader().elements());
			endSectionHeader();
			
			beginSectionFooter();
			if (s.getAllPagesFooter()!=null) generateComponents(s.getAllPagesFooter().elements());
			endSectionFooter();
		}

		
		// Second pass: each section body opens a fresh page through beginSection and is closed by
		// endSection, which closes the page's content stream.
		for (DocSection s : _doc.sections()) {
			beginSection(s);
			beginSectionBody();
			generateComponents(s.elements());
			endSectionBody();
			endSection();
		}

		// The document is saved before it is closed, because closing releases the resources that
		// save needs.
		_pdf.save(out);
		_pdf.close();
	}

	/**
	 * Starts a new physical page: closes the previous stream, creates the page at the section's
	 * size, opens a new stream, resets _x, bumps both page counters and paints the header, footer
	 * and page number first.
	 */
	private void addPage() throws Exception{
		if(_contentStream!=null){
			_contentStream.close();
			_contentStream = null;
		}
		
		// Section sizes are in millimetres and are converted to points, then truncated to int. For
		// example, 210 by 297 mm becomes 595 by 841 points.
		_page = new PDPage(new PDRectangle((int)mmTo1_72inch(_currentSection.getPageWidth()), (int)mmTo1_72inch(_currentSection.getPageHeight())));
		_pdf.addPage(_page);
		// Sets the rectangle returned by getMediaBox to the margin-inset area; its lower Y takes
		// the top margin, and its upper Y takes the page height minus the bottom margin.
		PDRectangle vRect = _page.getMediaBox();
		vRect.setLowerLeftX((float)mmTo1_72inch(_currentSection.margins().getLeft()));
		vRect.setUpperRightX((float)mmTo1_72inch(_currentSection.getPageWidth() - _currentSection.margins().getRight()));
		vRect.setLowerLeftY((float)mmTo1_72inch(_currentSection.margins().getTop()));
		vRect.setUpperRightY((float)mmTo1_72inch(_currentSection.getPageHeight() - _currentSection.margins().getBottom()));
		_contentStream = new PDPageContentStream(_pdf, _page);
		
		_x = _currentSection.margins().getLeft();

		// _pageNum counts pages within the section (beginSection resets it) and is the index used
		// by the layout math; _absolutePageNum counts across the whole document and drives the
		// printed page number.
		_pageNum++;
		_absolutePageNum++;
		
		printHeaderFooter();
		printPageNumber();
		// beginSection draws the background of a section's first page; later pages draw it here.
		if (_sectionStarted)
			writeBGImage(_currentSection);
	}
	
	/**
	 * Uses the first section's PageNumbers settings and font for every page. A non-negative
	 * enumSection makes numbering start at that absolute page: with enumSection 3, pages 1 and 2
	 * get no number and page 5 shows 5-3+1 = 3.
	 */
	private void printPageNumber() throws Exception{
		PageNumbers pn = _firstSection.getPageNumbers();
		
		if(!pn.enabled || (_absolutePageNum == 1 && !pn.fromFirstPage))
			return;
			
		boolean specialEnum = (pn.enumSection() >= 0);
		
		if(specialEnum && pn.enumSection() > _absolutePageNum)
			return;
		
		Font font = _firstSection.getFont();
		
		_contentStream.beginText();
		_contentStream.setFont(getPDFont(font), font.getSize());
		String text = String.valueOf(specialEnum ? (_absolutePageNum - pn.enumSection() + 1) : _absolutePageNum);

		// getStringWidth returns 1/1000-em units; dividing by 1000 and multiplying by the point
		// size gives points, and *25.4/72 gives millimetres. A string 2000 units wide at 10 pt is
		// 20 pt, about 7.06 mm.
		double w = (getPDFont(font).getStringWidth(text) / 1000f) * font.getSize() * 25.4 / 72;
		double h = ((double)font.getSize()) * 25.4d / 72;
		
		// постфиксы - это поправки
		double y;
		// Location 0 puts the number in the top margin, 2 mm below its middle. Any other location
		// centres it in the bottom margin; with no bottom margin it sits half a text height plus 1
		// mm above the page edge. With a 297 mm page, a 20 mm bottom margin and a 3.53 mm text
		// height, y = 297 - (10 - 1.76) - 1 = 287.76.
		if(pn.location == 0)
			y = _currentSection.margins().getTop() / 2d + 2d;
		else 
			y = (_currentSection.margins().getBottom() > 0 ? (_currentSection.getPageHeight() - (_currentSection.margins().getBottom()/2f - h/2f) - 1) : (_currentSection.getPageHeight() - h/2 - 1));
			
		double x;
		// Align 1 centres on the whole page width, align 2 ends 7 mm inside the right margin, and
		// anything else starts at the left margin.
		switch(pn.align){
		case 1:
			x = _currentSection.getPageWidth()/2f - w/2f;
			break;
		case 2:
			x = _currentSection.getPageWidth() - _currentSection.margins().getRight() - w - 7;
			break;
		default:
			x = _currentSection.margins().getLeft();
		}		
		Point2D vPoint = getTranslatedCoord(x, y, _currentSection.getPageHeight());
		_contentStream.newLineAtOffset((float)vPoint.getX(), (float)vPoint.getY());
		
		_contentStream.showText(text);
		_contentStream.endText();
	}
	
	/**
	 * Header and footer images are placed against the page edges, not the margins: align 2 centres
	 * them, align 3 right-aligns them, and anything else puts them at x = 0. The header image's y
	 * is its own height, so its top meets the page top; the footer image's y is the page height,
	 * so it rests on the bottom edge.
	 */
	private void printHeaderFooter() throws Exception{
		if(_headerImage != null){
			double x; 
			switch(_headerImage.headerFooterAlign){
			case 2:
				x = _currentSection.getPageWidth()/2f - _headerImage.w/2f;
				break;
			case 3:
				x = _currentSection.getPageWidth() - _headerImage.w;
				break;
			default:
				x = 0;
			}
			double y = _headerImage.h;
			_headerImage.x = x;
			_headerImage.y = y;
			_headerImage.paint();
		}
		
		if(_footerImage != null){
			double x; 
			switch(_footerImage.headerFooterAlign){
			case 2:
				x = _currentSection.getPageWidth()/2f - _footerImage.w/2f;
				break;
			case 3:
				x = _currentSection.getPageWidth() - _footerImage.w;
				break;
			default:
				x = 0;
			}
			double y = _currentSection.getPageHeight();
			_footerImage.x = x;
			_footerImage.y = y;
			_footerImage.paint();
		}
		
		// Header text is centred on the full page width with its baseline 2 mm below the middle of
		// the top margin. The footer text below uses the same vertical rule as a bottom page
		// number.
		if(_headerText.length() > 0){
			Font font = _firstSection.getFont();
			String text = _headerText.toString();
			double w = (getPDFont(font).getStringWidth(text) / 1000f) * font.getSize() * 25.4 / 72;
			double x = _currentSection.getPageWidth()/2f - w/2f;
			double y = _currentSection.margins().getTop() / 2d + 2d;
			
			_contentStream.beginText();
			_contentStream.setFont(getPDFont(font), font.getSize());
			Point2D vPoint = getTranslatedCoord(x, y, _currentSection.getPageHeight());
			_contentStream.newLineAtOffset((float)vPoint.getX(), (float)vPoint.getY());
			_contentStream.showText(text);
			_contentStream.endText();
		}
		
		if(_footerText.length() > 0){
			Font font = _firstSection.getFont();
			String text = _footerText.toString();
			double w = (getPDFont(font).getStringWidth(text) / 1000f) * font.getSize() * 25.4 / 72;
			double h = ((double)font.getSize()) * 25.4d / 72;
			double x = _currentSection.getPageWidth()/2f - w/2f;
			double y = (_currentSection.margins().getBottom() > 0 ? (_currentSection.getPageHeight() - (_currentSection.margins().getBottom()/2f - h/2f) - 1) : (_currentSection.getPageHeight() - h/2 - 1));
			
			_contentStream.beginText();
			_contentStream.setFont(getPDFont(font), font.getSize());
			Point2D vPoint = getTranslatedCoord(x, y, _currentSection.getPageHeight());
			_contentStream.newLineAtOffset((float)vPoint.getX(), (float)vPoint.getY());
			_contentStream.showText(text);
			_contentStream.endText();
		}
	}
	
	
	/**
	 * Refuses to nest sections. It resets the per-section page counter and the vertical position,
	 * derives the printable area in millimetres, then opens the first page.
	 */
	private void beginSection(DocSection section) throws Exception {
		if (_sectionStarted) throw new InformException("Попытка открытия раздела без завершения предыдущего");
		_currentSection = section;
		
		// The first body section also supplies page-number settings and the header/footer font for
		// the rest of the document.
		if(_firstSection == null)
			_firstSection = section;
		_y = 0;
		_pageNum = 0;
		// _pageHeight and _pageWidth are the printable area in mm. Every page-break test compares
		// positions against multiples of _pageHeight.
		_pageHeight = section.getPageHeight() - section.margins().getTop() - section.margins().getBottom();
		_pageWidth = section.getPageWidth() - section.margins().getLeft() - section.margins().getRight();
		addPage();
		// _sectionStarted is set after addPage, so addPage does not draw the background for this
		// first page; writeBGImage below draws it.
		_sectionStarted = true;
		writeBGImage(section);
	}

	private void beginSectionBody() {
	}

	/**
	 * These two flags route paragraphs, text and images into the header or footer buffers instead
	 * of the body until the matching end call clears them.
	 */
	private void beginSectionFooter() throws Exception {
		_footerStarted = true;
	}

	private void beginSectionHeader() throws Exception {
		_headerStarted = true;
	}
	
	
	/**
	 * Closes the stream of the section's last page. The next section's beginSection always starts
	 * on a new page.
	 */
	private void endSection() throws Exception {
		if (!_sectionStarted) throw new InformException("Попытка закрытия раздела при отсутствии открытых разделов");
		if (_contentStream != null) {
			_contentStream.close();
			_contentStream = null;
		}
		_sectionStarted = false;
	}

	private void endSectionBody() {
	}
	
	private void endSectionFooter() throws Exception {
		_footerStarted = false;
	}

	private void endSectionHeader() throws Exception {
		_headerStarted = false;
	}
	
	
	/**
	 * Top-level components may be paragraphs or tables. Bare text outside a paragraph throws, and
	 * any other type, such as a bare image, is skipped.
	 */
	private void generateComponents(Iterable<? extends DocComponent> components) throws Exception {
		for (DocComponent cm : components) {
			switch (cm.getType()) {
				case PARAGRAPH: 	generateParagraph((DocParagraph) cm); break;
				case TEXT:	throw new InformException("Попытка вставки текста вне параграфа");
				case TABLE: 	generateTable((DocTable) cm); break;
			}
		}
		
	}
	
	/**
	 * Paints one LinesGroup, which is a paragraph's or cell's rectangle on one page: link
	 * annotation, background fill, clipped content and borders, in that order. vDeltaY turns the
	 * growing layout y into a page-relative y that includes the top margin. With a 257 mm body, a
	 * 20 mm top margin and page 2, vDeltaY = 237, so a group top at 300 is drawn 63 mm below the
	 * sheet's top edge.
	 */
	private void printLinesGroup(LinesGroup linesGroup) throws Exception{
		double vX = 0;
		double vY = 0;
		
		double sT = _currentSection.margins().getTop();
		double sY = _currentSection.getPageHeight();
		
		double vDeltaY = (linesGroup.pageNum - 1)*_pageHeight - sT;
		
		// пихаем гиперссылку
		if(!Strings.isVoid(linesGroup.urlLink)) {
			PDAnnotationLink link = new PDAnnotationLink();
		  
			PDActionURI actionURI = new PDActionURI();
			actionURI.setURI(linesGroup.urlLink);
			link.setAction(actionURI);
		  
			PDRectangle pdRectangle = new PDRectangle();
			
			Point2D vPoint = getTranslatedCoord(linesGroup.left, linesGroup.top - vDeltaY, sY);
			pdRectangle.setLowerLeftX((float)vPoint.getX());
			pdRectangle.setLowerLeftY((float)vPoint.getY());
			
			vPoint = getTranslatedCoord(linesGroup.right, linesGroup.bottom - vDeltaY, sY);
			pdRectangle.setUpperRightX((float)vPoint.getX());
			pdRectangle.setUpperRightY((float)vPoint.getY());
			
			link.setRectangle(pdRectangle);
			_page.getAnnotations().add(link);
		}
		
		// The fill is skipped when the color is 536870911. Color ints are unpacked with the low
		// byte as red, then green, then blue, here and in every other drawing call.
		if(linesGroup.color != 536870911){
			int c = linesGroup.color;
			_contentStream.setNonStrokingColor(new Color(c & 0xff, (c >> 8) & 0xff, (c >> 16) & 0xff));

			Point2D vPoint = getTranslatedCoord(linesGroup.left, linesGroup.top - vDeltaY, sY);
			_contentStream.moveTo((float)vPoint.getX(), (float)vPoint.getY());
			vPoint = getTranslatedCoord(linesGroup.left, linesGroup.bottom - vDeltaY, sY);
			_contentStream.lineTo((float)vPoint.getX(), (float)vPoint.getY());
			
			vPoint = getTranslatedCoord(linesGroup.right, linesGroup.bottom - vDeltaY, sY);
			_contentStream.lineTo((float)vPoint.getX(), (float)vPoint.getY());
			vPoint = getTranslatedCoord(linesGroup.right, linesGroup.top - vDeltaY, sY);
			_contentStream.lineTo((float)vPoint.getX(), (float)vPoint.getY());
			
			_contentStream.closePath();
			_contentStream.fill();
		}
		
		// The clip path is the group rectangle, narrowed by the top and bottom margins, so text
		// that is too long is cut off vertically. restoreGraphicsState further down removes the
		// clip again before the borders are drawn.
		_contentStream.saveGraphicsState();
		Point2D vPoint = getTranslatedCoord(linesGroup.left, linesGroup.top - vDeltaY + linesGroup.margins.getTop(), sY);
		_contentStream.moveTo((float)vPoint.getX(), (float)vPoint.getY());
		vPoint = getTranslatedCoord(linesGroup.left, linesGroup.bottom - vDeltaY - linesGroup.margins.getBottom(), sY);
		_contentStream.lineTo((float)vPoint.getX(), (float)vPoint.getY());
		
		vPoint = getTranslatedCoord(linesGroup.right, linesGroup.bottom - vDeltaY - linesGroup.margins.getBottom(), sY);
		_contentStream.lineTo((float)vPoint.getX(), (float)vPoint.getY());
		vPoint = getTranslatedCoord(linesGroup.right, linesGroup.top - vDeltaY + linesGroup.margins.getTop(), sY);
		_contentStream.lineTo((float)vPoint.getX(), (float)vPoint.getY());
		
		_contentStream.closePath();
		_contentStream.clip();

		double ml = ((linesGroup.margins != null) ? linesGroup.margins.getLeft() : 0f);
		double mr = ((linesGroup.margins != null) ? linesGroup.margins.getRight() : 0f);
		double mb = ((linesGroup.margins != null) ? linesGroup.margins.getBottom() : 0f);
		double mt = ((linesGroup.margins != null) ? linesGroup.margins.getTop() : 0f);
		
		// Horizontal text: lines go downward from the top margin, and each line's items go left to
		// right.
		if(linesGroup.orientation == TextOrientation.LEFT_RIGHT.value()){
			vY = linesGroup.top + linesGroup.margins.getTop(); // прибавляем верхний отступ

			// сколько не хватает на вертикальное выравнивание по нижней или средней линии?
			double xEffectiveHeight = linesGroup.bottom - linesGroup.top - mt - mb;
			// xRest is the vertical space that the lines leave free, and it is never below zero.
			// For example, height 30 with 1 mm margins gives 28; two lines of 3.53 + 0.67 use 8.4,
			// so 19.6 remains and middle alignment moves the lines down by 9.8.
			double xRest = xEffectiveHeight;
			
	        int iCount = linesGroup.itemsLines.size();
			for(int i = 0; i < iCount; i++) {
				xRest -= linesGroup.itemsLines.get(i).height + linesGroup.itemsLines.get(i).textLeading;
			}
			if (xRest < 0) xRest = 0;
			
	        int iCount1 = linesGroup.itemsLines.size();
			for(int i = 0; i < iCount1; i++) {
				ItemsLine ili = linesGroup.itemsLines.get(i);
				double xEffectiveWidth = 0.0d;
				switch(HorizontalAlign.create(linesGroup.align)){
				case CENTER:
					vX = linesGroup.left + ml + (linesGroup.right - mr - linesGroup.left - ml - ili.width)/2;
					break;
				case RIGHT:
					vX = linesGroup.right - ili.width - mr;
					break;
					
				// The justify width is kept in points because it is compared below with font
				// widths, which are also in points.
				case WIDTH:
					vX = linesGroup.left + ml;
					
					// для всех линий, кроме последней, содержащих не более одного элемента,
					// рассчитываем ширину, необходимую для выравнивания
					xEffectiveWidth = mmTo1_72inch(linesGroup.right - mr - linesGroup.left - ml);
					if(i == linesGroup.itemsLines.size()-1 || ili.items.size() > 1) 
						xEffectiveWidth = 0d;
					
					break;
				default:
					vX = linesGroup.left + ml;
				}
				
		        int jCount = ili.items.size();
				for(int j = 0; j < jCount; j++) {
					Item it = ili.items.get(j);
					it.x = vX;
					// Converts the item to page-relative millimetres, measured from the top edge
					// of the sheet. Adding the item height then moves y to the item's bottom,
					// since text is drawn from its baseline and images from their lower-left
					// corner.
					it.y = vY + sT - ((double)linesGroup.pageNum-1)*_pageHeight;
					switch(VerticalAlign.create(linesGroup.vertAlign)){
					// MIDDLE and DEFAULT share the half-of-rest offset; BOTTOM takes all of the
					// rest minus the bottom margin; any other value (top) adds only the item
					// height.
					case MIDDLE:
					case DEFAULT:
						it.y += xRest*0.5f+it.getHeight();
						break;
					case BOTTOM:
						it.y += xRest+it.getHeight()-mb;
						break;
					default:
						it.y += it.getHeight();
					}
					
					// Justification pads the text with spaces until it fills the line. free and
					// nullWidth are in points: a 500 pt line holding 440 pt of text, with a 2.78
					// pt space, asks remakeText for 21 extra spaces.
					if(it.isTextItem && xEffectiveWidth > 0){
						TextItem tit = (TextItem) it;
						
						PDFont font = getPDFont(tit.font);
						
						float free = (float)xEffectiveWidth - ((font.getStringWidth(tit.text)/1000f)* tit.font.getSize());
						if(free > 0f){
							float nullWidth = (font.getStringWidth(" ")/1000f) * tit.font.getSize(); 
							if(nullWidth!=0)
								tit.remakeText((int)(free/nullWidth));
						}
					}
					
					// Each item is painted at the current pen position, then the pen moves right
					// by the item's width.
					it.paint();
					vX += it.getWidth();
				}
				vY += ili.height + ili.textLeading;
			}
		}
		else{	
			// Bottom-to-top text: each ItemsLine is a column, columns advance to the right, and
			// items stack upward from the bottom margin. Text rotated by a quarter turn has its
			// ascent pointing left, so the first text item moves the column right by its
			// thickness.
			if (linesGroup.orientation == TextOrientation.BOTTOM_TOP.value()){
				vX = linesGroup.left + ml;
		        int iCount = linesGroup.itemsLines.size();
				for(int i = 0; i < iCount; i++) {
					vY = linesGroup.bottom - mb - vDeltaY;
					
					ItemsLine ili = linesGroup.itemsLines.get(i);
			        int jCount = ili.items.size();
					for(int j = 0; j < jCount; j++) {
						Item it = ili.items.get(j);
						if(i == 0 && j == 0 && it.isTextItem)
							vX += it.getWidth();
						
						it.x = vX;
						it.y = vY;
						it.paint();
						vY -= it.getHeight();
					}
					vX += ili.width + ili.textLeading; //интерлиньяж
				}
			}
			// Top-to-bottom text is the mirror case: columns advance leftward from the right
			// margin and items stack downward. The three-quarter turn points the ascent right, so
			// the first text item moves the column left.
			if (linesGroup.orientation == TextOrientation.TOP_BOTTOM.value()){
				vX = linesGroup.right - mr;
		        int iCount = linesGroup.itemsLines.size();
				for(int i = 0; i < iCount; i++) {
					vY = linesGroup.top + mt - vDeltaY;
							
					ItemsLine ili = linesGroup.itemsLines.get(i);
			        int jCount = ili.items.size();
					for(int j = 0; j < jCount; j++) {
						Item it = ili.items.get(j);
						if(i == 0 && j == 0 && it.isTextItem)
							vX -= it.getWidth();
						
						it.x = vX;
						it.y = vY;
						it.paint();
						vY += it.getHeight();
					}
					vX -= ili.width + ili.textLeading;
				}
			}
		}

		_contentStream.restoreGraphicsState();
		
		// Borders are drawn after the clip is removed, so they are never cut off. Each side is
		// drawn only when its DocBorders width is non-zero, with its own style and color.
		if (DocBorders.top(linesGroup.borders) != 0){
			paintLine(
					linesGroup.left,
					linesGroup.top - vDeltaY,
					linesGroup.right,
					linesGroup.top - vDeltaY,
					DocBorders.topStyle(linesGroup.borders),
					DocBorders.topColor(_doc, linesGroup.borders)
			);
		}
		if(DocBorders.bottom(linesGroup.borders) != 0){
			paintLine(
					linesGroup.left,
					linesGroup.bottom - vDeltaY,
					linesGroup.right,
					linesGroup.bottom - vDeltaY,
					DocBorders.bottomStyle(linesGroup.borders),
					DocBorders.bottomColor(_doc, linesGroup.borders)
			);
		}
		if(DocBorders.left(linesGroup.borders) != 0){
			paintLine(
					linesGroup.left,
					linesGroup.top - vDeltaY,
					linesGroup.left,
					linesGroup.bottom - vDeltaY,
					DocBorders.leftStyle(linesGroup.borders),
					DocBorders.leftColor(_doc, linesGroup.borders)
			);
		}
		if(DocBorders.right(linesGroup.borders) != 0){
			paintLine(
					linesGroup.right,
					linesGroup.top - vDeltaY,
					linesGroup.right,
					linesGroup.bottom - vDeltaY,
					DocBorders.rightStyle(linesGroup.borders),
					DocBorders.rightColor(_doc, linesGroup.borders)
			);
		}
	}
	
	/**
	 * Draws one border segment in page millimetres. Style 0 draws nothing; 1 draws a 0.15 pt
	 * dotted line (2 on, 2 off); 2 draws 0.15 pt solid; 3 draws 1 pt; 4 draws 2 pt; 5 draws three
	 * thin strokes. Any other value keeps the current width and dash and draws a solid line in the
	 * color.
	 */
	private void paintLine(double x1, double y1, double x2, double y2, int style, int color) throws Exception{
		int vDeltaX = 0;
		int vDeltaY = 0;
		
		switch(style){
			case 0:
				return;
			
			case 1:
				_contentStream.setLineWidth(0.15f);
				_contentStream.setLineDashPattern(new float[]{2f, 2f}, 0.f);
				break;
			case 2:
				_contentStream.setLineWidth(0.15f);
				_contentStream.setLineDashPattern(new float[]{}, 0.f);
				break;
			case 3:
				_contentStream.setLineWidth(1f);
				_contentStream.setLineDashPattern(new float[]{}, 0.f);
				break;
			case 4:
				_contentStream.setLineWidth(2f);
				_contentStream.setLineDashPattern(new float[]{}, 0.f);
				break;

			case 5:
				// три линии подряд, средняя - белая
				_contentStream.setLineWidth(0.15f);
				_contentStream.setLineDashPattern(new float[]{}, 0.f);
				
				// For style 5 the three strokes are offset across the line, at -1, 0 and +1 pt: in
				// X for a vertical line and in Y for a horizontal one. The middle stroke uses
				// 536870911 as its color.
				if ( x1==x2) vDeltaX=-1;
				if ( y1==y2) vDeltaY=-1;
				
				for (int i=1; i<=3; ++i){
				    
				    int c;
				    if (i==2) c = 536870911; else c = color;
				    _contentStream.setStrokingColor(new Color(c & 0xff, (c >> 8) & 0xff, (c >> 16) & 0xff)); 

				    Point2D vPoint = getTranslatedCoord(x1, y1, _currentSection.getPageHeight());
					_contentStream.moveTo((float)(vPoint.getX()+vDeltaX), (float)(vPoint.getY()+vDeltaY));

					vPoint = getTranslatedCoord(x2, y2, _currentSection.getPageHeight());
					_contentStream.lineTo((float)(vPoint.getX()+vDeltaX), (float)(vPoint.getY()+vDeltaY));
					
					_contentStream.closeAndStroke();
				    if ( x1==x2) vDeltaX=vDeltaX+1;
				    if ( y1==y2) vDeltaY=vDeltaY+1;
				}

				return;
			default:
		}
		
		int c = color;
		_contentStream.setStrokingColor(new Color(c & 0xff, (c >> 8) & 0xff, (c >> 16) & 0xff)); 

	    Point2D vPoint = getTranslatedCoord(x1, y1, _currentSection.getPageHeight());
		_contentStream.moveTo((float)vPoint.getX(), (float)vPoint.getY());
		
		vPoint = getTranslatedCoord(x2, y2, _currentSection.getPageHeight());
		_contentStream.lineTo((float)vPoint.getX(), (float)vPoint.getY());
		_contentStream.closeAndStroke();
	}
	
	// begin paragraph inside cell or section - сохраняем параметры
	private void beginParagraph(DocParagraph p) throws Exception{
		// In the body, only one paragraph may be open at a time. If _y has already passed the
		// bottom of the current page, a new page is started before the paragraph collects its
		// items.
		if (!_headerStarted && !_footerStarted){
			if (_bodyParagStarted) throw new InformException("Попытка открытия параграфа без завершения предыдущего");
			
		    if(_y > _pageNum*_pageHeight) {
		    	addPage();
		    }

			_x = _currentSection.margins().getLeft();
			_paragraphItems = new ArrayList<Item>();
			_paragraphParams = new ParagraphParams(p);
			_bodyParagStarted = true;
		}
		else{
			// In header or footer mode only the parameters are kept, so that insertPicture can
			// read the paragraph's alignment for the header or footer image.
			_paragraphParams = new ParagraphParams(p);
		}
	}
	
	// end body paragraph - рисуем
	private void endParagraph() throws Exception{
		// Lays out and paints the items collected since beginParagraph. Nothing is drawn for
		// header or footer paragraphs.
		if(!_headerStarted && !_footerStarted){
			if (!_bodyParagStarted) throw new InformException("Попытка закрытия параграфа при отсутствии открытых параграфов");
			
			double vParMarginsLeft = _paragraphParams.leftMargin;
			double vParMarginsRight = _paragraphParams.rightMargin;
			double vParMarginsTop = _paragraphParams.topMargin;
			double vParMarginsBottom = _paragraphParams.bottomMargin;
			
			double vParHeaderHeight = 0;
			
			// Clears the per-page header-repeat flags, so makeLinesGroups starts a fresh list;
			// paragraphs pass a header height of 0.
			_curPrintPageHeader = null;
			
			//Вычисляем необходимость переноса на новую страницу
			if(isNeedStartNewPage(_paragraphItems, _x, _x + _pageWidth, _y, vParMarginsLeft, vParMarginsRight, vParMarginsTop, vParMarginsBottom, _pageNum, 0d)) {
				_y = _pageNum*_pageHeight;
				addPage();
			}
			
			// makeLinesGroups returns one group per page the paragraph spans. Each gets the
			// paragraph's formatting, and a page is added between groups, so printing stays in
			// step with the pages the layout assumed.
			ArrayList<LinesGroup> vLinesGroups = makeLinesGroups(_paragraphItems, _x, _x + _pageWidth, _y, vParMarginsLeft, vParMarginsRight, vParMarginsTop, vParMarginsBottom, vParHeaderHeight, _pageNum, 0, 0);
			for(int i=0; i<vLinesGroups.size(); ++i){
				LinesGroup buff = vLinesGroups.get(i);
				buff.borders = _paragraphParams.borders;
				buff.align = _paragraphParams.align;
				buff.vertAlign = _paragraphParams.vAlign;
				buff.color = _paragraphParams.color;
				
				printLinesGroup(buff);
				if(i != vLinesGroups.size() - 1)
					addPage();
			}

		    // _y is clamped to the bottom of the current page, so the next paragraph's page test
		    // starts from a valid position.
		    if(_y > _pageNum*_pageHeight) {
		    	_y = _pageNum*_pageHeight;
		    }
			_bodyParagStarted = false;
		}
	}
	
	/**
	 * Measures how tall the items would be when wrapped to the given width and reports whether
	 * they overflow the current page from y. The total (rows plus LEADING leading per text row,
	 * but never less than startHeight) is left in _rowHeight for callers. Text items that overflow
	 * are split, and their remainders are inserted into the list.
	 */
	private boolean isNeedStartNewPage(ArrayList<Item> items, double xMin, double xMax, double y, double leftMargin, double rightMargin, double topMargin, double bottomMargin, int pageNum, double startHeight) throws Exception{
		double vCurWidth = 0;
		double vAriaWidth = xMax - xMin - leftMargin - rightMargin;
		double vMaxHeight = 0;
		double vTextMargin = 0;
		
		double xRowHeight = 0; 
		double xTextMargin = 0; 
		
		for(int i=0; items!=null && i<items.size(); ) {
			Item item = items.get(i);
			if(vCurWidth + item.getWidth() <= vAriaWidth) {
				vCurWidth += item.getWidth();
				if(vMaxHeight < item.getHeight()) 
					vMaxHeight = item.getHeight();
				if(item.isTextItem && (vTextMargin < item.getHeight()*LEADING))
					vTextMargin = item.getHeight()*LEADING;
				
				++i;
				// A row ends only at the last item or at a text item flagged lastInLine; images
				// never end a row on their own.
				if(i != items.size() && (!item.isTextItem || !item.lastInLine)) 
					continue;
				
				// строка закончилась - учитываем её высоту
				xRowHeight += vMaxHeight;
				xTextMargin += vTextMargin;
				
				if (item.isTextItem && item.lastInLine) 
					vCurWidth = 0;
				continue;
			} else {
				vCurWidth = 0;
				if(item.isTextItem) {
					String xText = ((TextItem)item).split(vAriaWidth - vCurWidth, vAriaWidth);
					if(!xText.isEmpty()) {
						TextItem vTmpItem = new TextItem();
						
						vTmpItem.assign((TextItem) item);
						vTmpItem.text = xText;

						item.lastInLine = true;
						items.add(i+1, vTmpItem);
						
						if(item.getHeight() > vMaxHeight)
							vMaxHeight = item.getHeight();
						if(vTextMargin < item.getHeight()*LEADING)
							vTextMargin = item.getHeight()*LEADING;
						
						// add to current row and check next
						xRowHeight += vMaxHeight;
						xTextMargin += vTextMargin;
					}
				}
				else{
					// An image wider than the area at the start of the list decides the height on
					// its own, and measuring stops there.
					if(i == 0) {
						vMaxHeight = item.getHeight();
						xRowHeight = vMaxHeight;
						xTextMargin = 0.0d;
						
						break;
					}
				}
			}
			++i;
		}
		
		_rowHeight = xRowHeight+xTextMargin;
		if (_rowHeight<startHeight) _rowHeight = startHeight;
		
		// Content taller than a page only needs to start at a page top. y + _pageHeight >
		// pageNum*_pageHeight holds exactly when y is below the top of page pageNum. Example: with
		// a 257 mm body and y = 200 on page 1, a 60 mm block plus 2 mm of margins needs 262 > 257,
		// so a new page is needed.
		if(_rowHeight + topMargin + bottomMargin >= _pageHeight) {
			// содержимое выше страницы: достаточно, чтобы оно начиналось с начала страницы
			return (y + _pageHeight > pageNum*_pageHeight);
		}
		else { 
			return (y + _rowHeight + topMargin + bottomMargin > pageNum*_pageHeight);
		}
	}
	
	/**
	 * Breaks items into ItemsLines and groups them into one LinesGroup per page, starting at y on
	 * page pageNum. Horizontal text wraps by width against the area between the margins; rotated
	 * text wraps by height against rowHeight. _curPrintPageHeader holds one flag per page, counted
	 * from _pageNum, that says whether a repeated table header of headerHeight is reserved at that
	 * page's top. The method sets _y to the last group's bottom.
	 */
	private ArrayList<LinesGroup> makeLinesGroups(ArrayList<Item> items, double xMin, double xMax, double y, double leftMargin, double rightMargin, double topMargin,
			double bottomMargin, double headerHeight, int pageNum, double rowHeight, int textOrient) throws Exception{
		double xAriaWidth = xMax - xMin - leftMargin - rightMargin;
		double xY = y;
		int xPageNum = pageNum;
		
		ArrayList<LinesGroup> xLinesGroups = new ArrayList<LinesGroup>(); 
		xLinesGroups.add(new LinesGroup());
		
		if(_curPrintPageHeader == null || _curPrintPageHeader.isEmpty()) {
			_curPrintPageHeader = new ArrayList<Boolean>();
			_curPrintPageHeader.add(headerHeight != 0);
		}
		// The header space is reserved only when the content starts exactly at a page top. If the
		// content would still not fit under the header, the flag is cleared for that page, so the
		// header is left out there.
		if(_curPrintPageHeader.get(0) && xY == ((double)xPageNum-1)*_pageHeight) {
			if(textOrient == TextOrientation.LEFT_RIGHT.value()) {
				if(isNeedStartNewPage(items, xMin, xMax, xY + headerHeight, leftMargin, rightMargin, topMargin, bottomMargin, xPageNum, 0.0d))
					_curPrintPageHeader.set(0, false);
				else
					xY += headerHeight;
			} else {
				if(rowHeight >= _pageHeight) 
					if(xY + headerHeight + _pageHeight > pageNum*_pageHeight)
						_curPrintPageHeader.set(0, false);
					else
						xY += headerHeight;
				else
					if(xY + headerHeight + rowHeight > pageNum*_pageHeight)
						_curPrintPageHeader.set(0, false);
					else
						xY += headerHeight;
			}
		}
		
		// The first group runs from xY to the page bottom until its real height is known. Its
		// height starts as the sum of the top and bottom margins, and xY is moved past both.
		LinesGroup lgrh = xLinesGroups.get(0);
		lgrh.top = xY; 
		lgrh.bottom = xPageNum*_pageHeight; 
		lgrh.height = topMargin + bottomMargin;
		lgrh.left = xMin;
		lgrh.right = xMax;
		lgrh.itemsLines.clear();
		
		lgrh.margins.setLeft(leftMargin);
		lgrh.margins.setRight(rightMargin);
		lgrh.margins.setTop(topMargin);
		lgrh.margins.setBottom(bottomMargin);
		lgrh.pageNum = xPageNum;
		xY += lgrh.height;
		
		boolean isHeight = false;
		int i = 0, j = i;
		
		// Each outer pass builds one ItemsLine from items j to i-1; i moves forward as items are
		// taken.
		while(i < items.size()) {
			j = i;
			
			double xCurHeight = 0.f; 
			double xCurWidth = 0.f;
			double xFakeCurWidth = 0.f;
			double xTextMargin = 0.f;
			
			// xFakeCurWidth drives the fit test and can be inflated to force a line end; xCurWidth
			// is the real width of the items taken.
			if(textOrient==TextOrientation.LEFT_RIGHT.value()){
				while(i < items.size() && xFakeCurWidth <= xAriaWidth) {
					Item item  = items.get(i);
					
					// When the next item begins a new source line, the fake width is set so that
					// this item exactly fills the area: with a 170 mm area and a 40 mm item it
					// becomes 130, so no further item fits on this line.
					if(i < items.size() - 1 && items.get(i + 1).isLineBreakElement)
						xFakeCurWidth = xAriaWidth - item.getWidth();
					
					// When text overflows, its fitting part stays in the item and the rest goes
					// into a new item right after it. If nothing fit, the remainder is put back
					// into the item and the line ends without it, so the item starts the next
					// line.
					if(xFakeCurWidth + item.getWidth() > xAriaWidth) {
				 		if (item.isTextItem) {
				 			// не помещается: остаток текста переносим в новый элемент
				 			TextItem textItem =  (TextItem)item;
				 			
				 			String xTmpText = textItem.split(xAriaWidth - xFakeCurWidth, xAriaWidth);
				 			if(!xTmpText.isEmpty()) {

					 			if(textItem.text.isEmpty()) { 
				 					textItem.text = xTmpText;
				 					break;
				 				}
				 				
				 				textItem.lastInLine = true;
				 				
				 				TextItem xTmpTextItem = new TextItem();
								xTmpTextItem.assign(textItem);
								xTmpTextItem.text = xTmpText;
								
								items.add(i + 1, xTmpTextItem);
				 			}
							xFakeCurWidth += item.getWidth();
							
							if(xCurHeight < item.getHeight())
								xCurHeight = item.getHeight();
							
							if(xTextMargin < LEADING*item.getHeight())
								xTextMargin = LEADING*item.getHeight();
							
							++i;
							break;
						}
						// A non-text item that overflows ends the current line, unless the line is
						// still empty; in that case the image is placed anyway, even though it is
						// wider than the area.
						if(xFakeCurWidth != 0)
							break;
				 	}
					
					xFakeCurWidth += item.getWidth();
					xCurWidth += item.getWidth();
					
					if(xCurHeight < item.getHeight())
						xCurHeight = item.getHeight();
					
					if(item.isTextItem && (xTextMargin < item.getHeight()*LEADING))
						xTextMargin = item.getHeight()*LEADING;
					
					i++;
				 	// The forced line end is consumed here, and the flag is cleared.
				 	if (item.lastInLine) {
				 		item.lastInLine = false;
				 		break;
				 	}
				}
			}
			else{
				// Rotated text stacks items along the cell height. Line height adds up the item
				// heights against rowHeight, and line width is the widest item.
				while(i < items.size() && xCurHeight <= rowHeight) {
					Item item  = items.get(i);
					if(xCurHeight + item.getHeight() > rowHeight) {
				 		if (item.isTextItem) {
				 			TextItem textItem =  (TextItem)item;
				 			
				 			String xTmpText = textItem.split(rowHeight - xCurHeight, rowHeight);
				 			if(!xTmpText.isEmpty()) {
				 				if(textItem.text.isEmpty()) {
				 					textItem.text = xTmpText;
				 					break;
				 				}
				 				
				 				textItem.lastInLine = true;
				 				
				 				TextItem xTmpTextItem = new TextItem();
								xTmpTextItem.assign(textItem);
								xTmpTextItem.text = xTmpText;
								
								items.add(i + 1, xTmpTextItem);
				 			}

							xCurHeight += item.getHeight();
							
							if(xFakeCurWidth < item.getWidth())
								xFakeCurWidth = item.getWidth();
							
							xCurWidth = xFakeCurWidth;
							
							++i;
				 			break;
				 		}
				 		if(xCurHeight != 0)
				 			break;
				 	}
					
					xCurHeight += item.getHeight();
					
					if(xFakeCurWidth < item.getWidth()) 
						xFakeCurWidth = item.getWidth();
					
					xCurWidth = xFakeCurWidth;
					
					++i;
					
				 	if (item.lastInLine) {
				 		item.lastInLine = false;
				 		break;
				 	}
				}
			}


			// A single line is never taller than the page body minus the margins and leading, and
			// never wider than the area.
			if(xCurHeight + topMargin + bottomMargin + xTextMargin > _pageHeight)
				xCurHeight = _pageHeight - topMargin - bottomMargin - xTextMargin;
			
			if(xFakeCurWidth > xAriaWidth)
				xFakeCurWidth = xAriaWidth;
			
			if(xCurWidth > xAriaWidth) 
				xCurWidth = xAriaWidth;
			
			lgrh = xLinesGroups.get(xLinesGroups.size()-1); 
			

			// y+curr must be <= this group's bottom
			if(xY + xCurHeight + xTextMargin > lgrh.bottom) {
				// A position already below the group bottom means the content cannot be moved to a
				// new page, so layout stops with an error.
				if(xY > lgrh.bottom) 
					throw new InformException("Ячейка не перенеслась на новую страницу");

				xY = xPageNum*_pageHeight;
				
				xLinesGroups.add(new LinesGroup());
				lgrh = xLinesGroups.get(xLinesGroups.size()-1);
				xPageNum++;
				// The flag list grows as pages are reached, with header repeat on by default
				// whenever a header height exists.
				while(_curPrintPageHeader.size()-1 < xPageNum-_pageNum) 
					_curPrintPageHeader.add(headerHeight != 0);
				
				if(_curPrintPageHeader.get(xPageNum - _pageNum)){
					if(textOrient == TextOrientation.LEFT_RIGHT.value()) {
						if(isNeedStartNewPage(items, xMin, xMax, xY+headerHeight, leftMargin, rightMargin, topMargin, bottomMargin, xPageNum, 0d))
							_curPrintPageHeader.set(xPageNum - _pageNum, false);
						else
							xY += headerHeight;
					} else{
						if(rowHeight >= _pageHeight) {
							if(xY + headerHeight + _pageHeight > pageNum*_pageHeight)
								_curPrintPageHeader.set(xPageNum - _pageNum, false);
							else
								xY += headerHeight;
						}
						else{
							if(xY + headerHeight + rowHeight > pageNum*_pageHeight)
								_curPrintPageHeader.set(xPageNum - _pageNum, false);
							else
								xY += headerHeight;
						}
					}
				}
				
				lgrh.top = xY;
				lgrh.bottom = xPageNum*_pageHeight;
				lgrh.height = topMargin + bottomMargin;
				lgrh.left = xMin;
				lgrh.right = xMax;
				
				lgrh.margins.setLeft(leftMargin);
				lgrh.margins.setRight(rightMargin);
				lgrh.margins.setTop(topMargin);
				lgrh.margins.setBottom(bottomMargin);

				lgrh.itemsLines.clear();
				lgrh.pageNum = xPageNum;
				xY += lgrh.height;
			}

			xY += xCurHeight + xTextMargin;
			
			lgrh.height += xCurHeight + xTextMargin;
			
			lgrh.itemsLines.add(new ItemsLine());
			ItemsLine itl = lgrh.itemsLines.get(lgrh.itemsLines.size()-1);
			itl.height = xCurHeight;
			itl.textLeading = xTextMargin;
			// The line width is the smaller of the real width and the fit width, so a width forced
			// by a line break does not widen the line.
			itl.width = Math.min(xFakeCurWidth, xCurWidth);
			
			itl.items.clear();
			
			for(int k = j; k <= i-1; k++)
				itl.items.add(items.get(k));
			
			// When the line took no width, one more item is skipped so the outer loop keeps moving
			// forward.
			if(xFakeCurWidth <= 0){
				i++;
			}
			
			isHeight = true;
		}
		
		// Inside a table, a fixed row height is a minimum for the last group, and it also counts
		// as content.
		if(_tableStarted){
			if(rowHeight != 0){
				if(lgrh.height < rowHeight)
					lgrh.height = rowHeight;
				
				isHeight = true;
			}
		}
		
		// A group with no lines at all still gets DEFAULT_ROW_HEIGHT, 4 mm.
		if(!isHeight) 
			lgrh.height = DEFAULT_ROW_HEIGHT;
		
		lgrh.orientation = textOrient;
		
		lgrh.bottom = lgrh.top + lgrh.height;
		
		// Callers in makeTable save and restore _y around this call, because the method always
		// overwrites it.
		_y = lgrh.bottom;
		
		return xLinesGroups;
	}
	
	/**
	 * In the body, URLs found by the pattern become separate link runs, and the text between them
	 * is written as plain runs. Text without any URL is written whole, with the element's own
	 * link. In header or footer mode, the text goes to the matching buffer with one trailing
	 * space.
	 */
	private void writeTextEx(DocText text) throws Exception {
	    if(!_headerStarted && !_footerStarted) {
	    	Pattern pattern = Pattern.compile("(?:(?:https?|ftp):\\/\\/)[\\w\\/\\-?=%.]+\\.[\\w\\/\\-&?=%.]+", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	    	Matcher matcher = pattern.matcher(text.getText());
	    	int prev = 0;
	    	boolean isMatch = false;
	    	
	    	String source = text.getText();
	
	    	while (matcher.find()){
	    		int idx = matcher.start();
	    		int len = matcher.end() - matcher.start();
	
	    		String buff = source.substring(prev, idx);
	    		prev = idx + len;
	
	    		if(buff.length() > 0)
	    			writeText(text, buff, "");
	
	    		buff = source.substring(matcher.start(), matcher.end());
	    		writeText(text, buff, buff);
	
	    		isMatch = true;
	    	}
	
	    	if(isMatch){
	    		// Text after the last URL is written as a plain run.
	    		if(prev < source.length()) 
	    			writeText(text, source.substring(prev), "");
	
	    		return;
	    	}
		    writeText(text, text.getText(), text.getUrlLink());
		} else {
	        if(_headerStarted)     	
	        	_headerText.append(text.getText()).append(" ");
	
	        if(_footerStarted)
	        	_footerText.append(text.getText()).append(" ");
	    }
	}

	/**
	 * Turns one run into TextItems, one per source line. Clearing lastInLine on the previous text
	 * item lets consecutive runs share a line. Carriage returns and tabs are dropped, then the run
	 * is split on newlines: "a\nb" becomes "a" and "b", and only the second is flagged as a
	 * line-break element.
	 */
	private void writeText(DocText text, String textSource, String textUrl) throws Exception {
		if(!_paragraphItems.isEmpty()) {
			Item item = _paragraphItems.get(_paragraphItems.size()-1);
			if (item.isTextItem) 
				((TextItem)item).lastInLine = false;
		}
		
		if(!_headerStarted && !_footerStarted) {
			String[] words;
			boolean xLineBreak = false;
			String source = textSource.replaceAll("\\r|\\t", "");
			
		    words = source.split("\\n|\\r\\n");
		    for(String word: words){
		    	TextItem item = new TextItem();
		    	if(_tableCellStarted)
		    		item.textOrient = _cellTextOrient;
		    	item.urlLink = textUrl;
	    		item.font.assign(text.getFont());
		    	item.bgColor = text.getColor();
		    	item.text = word;
		    	
		    	if(_tableStarted) 
		    		item.wordWrap = _table.get(_row).get(_col - 1).cellParams.wordWrap;
	
		    	item.lastInLine = true;
		    	item.isLineBreakElement = xLineBreak;
		    	xLineBreak = true;
	
		    	_paragraphItems.add(item);
		    }
		}
	}

	/**
	 * Пишем фоновые изображения - если они есть
	 * @throws Exception 
	 */
	private int _bgImageCount = 0;
	/**
	 * Draws the section background when it has an id and content. _bgImageCount is never reset, so
	 * with getBGOnlyFirstPage set, only the first background drawn in the whole document appears.
	 * A zero width skips drawing; a zero height keeps the image's aspect ratio, so 800 by 600
	 * pixels at 100 mm wide becomes 75 mm tall.
	 */
	private void writeBGImage(DocSection section) throws Exception{
		// пихаем фоновую картинку, если она задана
		if (section.getBGImageID() == 0 || section.getBGImageContent().length == 0)	   
			return;

		_bgImageCount++;
		if (_bgImageCount > 1 && section.getBGOnlyFirstPage()) return;
		
		double x = section.getBGLeft();
		double y = section.getBGTop();
		double h = section.getBGHeight();
		double w = section.getBGWidth();
		
		if(w==0) return;
		
		PDImageXObject pdImage = PDImageXObject.createFromByteArray(_pdf, section.getBGImageContent(), "img" + _imageIndex++);
		if(h==0){
			double imgH = pdImage.getHeight();
			double imgW = pdImage.getWidth();
			
			if (imgH==0 || imgW==0) return;
			
		    h = (imgH/imgW)*w;
		}
		
		// drawImage anchors the lower-left corner, so the flip uses y + h to put the image's top
		// edge at getBGTop.
		Point2D point = getTranslatedCoord(x, y + h, section.getPageHeight());

		_contentStream.drawImage(pdImage, (float)point.getX(), (float)point.getY(), (float)mmTo1_72inch(w), (float)mmTo1_72inch(h));
	}
	
	private int _imageIndex = 1;
	/**
	 * A header or footer keeps only its first image, and later ones are ignored. Images with no
	 * content or a zero size are dropped. The image is scaled to fit: on a portrait area by width,
	 * otherwise by height. A 200 by 100 mm image on a 170 mm wide portrait body becomes 170 by 85.
	 */
	private void insertPicture(DocImage im) throws Exception {
		if (_headerStarted && _headerImage != null) return;
		if (_footerStarted && _footerImage != null) return;

		if (im == null) return;
		
		byte[] imageContent = im.getImageContent();
		
		if (imageContent == null) return;
		
		if (imageContent.length == 0) return;
		if (im.getHeight() == 0 || im.getWidth() == 0) return;

		ImageItem item = new ImageItem();
		item.h = im.getHeight();
		item.w = im.getWidth();
		item.urlLink = im.getUrlLink();
		
		// Header and footer images are limited by the whole sheet; body images only by the
		// printable area.
		double pageHeight = (_headerStarted || _footerStarted) ? _currentSection.getPageHeight() : _pageHeight;
		double pageWidth = (_headerStarted || _footerStarted) ? _currentSection.getPageWidth() : _pageWidth;
		
		if (pageHeight > pageWidth) {
			if (item.w>pageWidth) {
				item.h *= pageWidth/item.w;
				item.w = pageWidth;
			}
		} else {
			if (item.h>pageHeight) {
				item.w *= pageHeight/item.h;
				item.h = pageHeight;
			}
		}
		
		// _imageIndex is shared with backgrounds, so each created image gets its own name.
		item.pdImage = PDImageXObject.createFromByteArray(_pdf, imageContent, "img" + _imageIndex++);
		
		if (_headerStarted || _footerStarted) {
			item.headerFooterAlign = _paragraphParams.align;
			if(_headerStarted) _headerImage = item; 
			if(_footerStarted) _footerImage = item;
		}
		else {
			_paragraphItems.add(item);
		}
	}
	
	
	/**
	 * Paragraphs may hold text and images; nested tables or paragraphs throw.
	 */
	private void generateParagraph(DocParagraph p) throws Exception{
		beginParagraph(p); 
		for (DocComponent cm : p.components()) {
			switch (cm.getType()) {
				case TEXT: 	writeTextEx((DocText) cm); break;
				case IMAGE: 	insertPicture((DocImage) cm); break;
				case TABLE: 	throw new InformException("Попытка вставки таблицы в параграф");
				case PARAGRAPH: throw new InformException("Попытка вставки параграфа в параграф");			
			}
		}
		endParagraph();
	}
	
	
	/**
	 * Cells with column index -1 are skipped entirely. Cell content follows the same text and
	 * image rules as a paragraph.
	 */
	private void generateTable(DocTable table) throws Exception{
		if(_headerStarted || _footerStarted) return;
		
		beginTable(table);
		for (DocRow row : table.rows()) {
			beginRow(row);
			for (DocCell cell : row.getCells()) {
				if(cell.getColIdx() == -1) continue; 
				
				beginCell(cell);
				for (DocComponent cm : cell.components()) {
					switch (cm.getType()) {
						case TEXT: 	writeTextEx((DocText) cm); break;
						case IMAGE: 	insertPicture((DocImage) cm); break;
						case TABLE: 	throw new InformException("Попытка вставки таблицы в ячейку");
						case PARAGRAPH: throw new InformException("Попытка вставки параграфа в ячейку");
					}
				}
				
				endCell();
			}
			endRow();
		}
		endTable();
	}
	
	/**
	 * Aligns the table horizontally; centring uses the whole page width, not the printable area. A
	 * new page is opened when _y is at or past the page bottom. Row 0 of _table and _header is a
	 * placeholder row that makeTable uses for the start position and page.
	 */
	private void beginTable(DocTable table) throws Exception {
		if(_headerStarted || _footerStarted) return;
		
		if (!_sectionStarted) throw new InformException("Попытка вставки таблицы при отсутствии открытых разделов");
		if (_bodyParagStarted) throw new InformException("Попытка вставки таблицы без закрытия предыдущего параграфа");
		if (_tableStarted) throw new InformException("Попытка вставки таблицы без закрытия предыдущей таблицы");

		_row = 0;
		_maxCol = 0;

		double w = table.getTableWidth();
		switch (table.align()) {
		case CENTER: _x = (_currentSection.getPageWidth() - w) / 2d; break;
		case RIGHT: _x = _currentSection.getPageWidth() - _currentSection.margins().getRight() - w; break;
		default: _x = _currentSection.margins().getLeft();
		}
		
		if(_y >= _pageNum*_pageHeight){
			addPage(); 
		}
		_table.add(new ArrayList<Cell>());
		_header.add(new ArrayList<Cell>());
		_headerRowsCount = 0;

		_maxCol = 0;
		_currentTable = table;
		_tableStarted = true;
		
		_tablePlaceCompletely = table.place_completely;
	}

	/**
	 * Lays out the whole table only after all rows are known: header rows first, to get their
	 * height, then the full grid. The groups are sorted into pages, the header groups are copied
	 * onto pages where a repeat was agreed, and every page is painted with a page added between
	 * pages.
	 */
	private void endTable() throws Exception{
		if(_headerStarted || _footerStarted) return;
		
		if (_tableRowStarted) throw new InformException("Попытка закрытия таблицы без закрытия последней строки таблицы");
		if (_tableCellStarted) throw new InformException("Попытка закрытия таблицы без закрытия последней ячейки таблицы");
		if (!_tableStarted) throw new InformException("Попытка закрытия таблицы при отсутствии открытых таблиц");
		
		_outputArray = new ArrayList<ArrayList<LinesGroup>>();
		
		int vPageNum = _pageNum;
		
		_printPageHeader = new ArrayList<Boolean>();
		_printPageHeader.clear();
		
		// Laying out the header rows alone from y = 0 on page 1 gives their total height. A header
		// at least as tall as a page is not repeated.
		double vHeaderHeight = makeTable(_header, 0d, 1, _headerRowsCount, 0d);
		
		if(vHeaderHeight >= _pageHeight)
			vHeaderHeight = 0d;
		
		_printPageHeader.clear();
		_y = makeTable(_table, _y, vPageNum, _headerRowsCount, vHeaderHeight);
		
		makeOutputArray();
	    int hoa = _outputArray.size() - 1;	
		if(vHeaderHeight != 0) { 
			// _header is cut down to the placeholder row plus the header rows before their groups
			// are copied.
			int m = _headerRowsCount + 1;
			while(m < _header.size()) 
				_header.remove(m);
			
		    int rc = _header.size();
			for(int i = rc; i < m; i++) 
				_header.add(new ArrayList<Cell>());
			
			// add headers into result
		    int lc = hoa;
			for(int l = 1; l <= lc; l++) {
				if(l < _printPageHeader.size()) {
					if(_printPageHeader.get(l)) {
						for(int i = 1; i <= _headerRowsCount; i++) {
						    int cc = _header.get(i).size();
							for(int j = 0; j < cc; j++) {
								Cell c = _header.get(i).get(j);
								if((c.cellProperties & IS_TOP_CELL) != 0) {
								    int lgc = c.linesGroups.size();
									for(int k = 0; k < lgc; k++) {
										LinesGroup vLinesGroup = c.linesGroups.get(k).clone();
										// Header groups laid out for page 1 are moved down by
										// (l-1) page heights and tagged with page l.
										vLinesGroup.bottom +=  (l - 1)*_pageHeight;
										vLinesGroup.top +=  (l - 1)*_pageHeight;
										vLinesGroup.pageNum = l;
										_outputArray.get(l).add(vLinesGroup);
									}
								}
							}
						}
					}
				}
			}
		}
		
		// _outputArray is indexed by page number, so printing starts at the current page and adds
		// a page after each page except the last.
		int i = _pageNum;
	    int iCount = hoa + 1;
		for(; i < iCount; i++) {
		    int jCount = _outputArray.get(i).size();
			for(int j = 0; j < jCount; j++) {
				if(_outputArray.get(i) != null && _outputArray.get(i).get(j) != null){
					printLinesGroup(_outputArray.get(i).get(j));
				}
			}
					
			if(i != hoa){
				addPage();
			}
		}
		
		// The section page counter follows the last page the table used.
		_pageNum = Math.max(hoa, vPageNum);

		// The table's bottom margin is added to _y, but _y never goes past the current page
		// bottom.
		_y += _currentTable.bottomMargin();
		
		if(_y > _pageNum*_pageHeight){
			_y = _pageNum*_pageHeight;
		}
		
		_table.clear();
		_header.clear();
		_tableStarted = false;
		_tablePlaceCompletely = false;
	}

	/**
	 * Places each row below the previous one, tracking the running bottom in vCurTableHeight and
	 * the page of each column through the cells of the row above. It returns the lowest cell
	 * bottom. When a cell on some page cannot keep the repeated header that earlier cells assumed,
	 * the flag is turned off and layout restarts from the earliest row that reaches that page.
	 */
	private double makeTable(ArrayList<ArrayList<Cell>> table, double y, int pageNum, int headerLinesCount, double headerRowsHeight) throws Exception{
		boolean vNewLoop = false;
		double result = y;
		
		int j = 0;
		boolean vNewPage = false;
		int vMaxPageNum = 0;
		double vCurRowTop = y;
		double vHeaderRowsHeight = 0;
		
		// The placeholder row carries the start position and page, so row 1 can read them like any
		// other row above it.
		for(j = 0; j < table.get(0).size(); j++) {
			Cell buffCell = table.get(0).get(j);
			buffCell.bottom = vCurRowTop;
			buffCell.pageNum = pageNum;
		}

		double[] vCurTableHeight = new double[table.size()]; 
		vCurTableHeight[0] = vCurRowTop;

		int i = 1;
		// For a table that must be placed as a whole, rows are measured until one would overflow.
		// In that case the whole table moves to the top of the next page.
		if (_tablePlaceCompletely){
			vCurRowTop = vCurTableHeight[0];
			double xSumRowHeight = 0;
			double xMaxRowHeight = 0;
			int xMaxRowCount = table.size() - 1;
			boolean xIsBreak = false;
			for(int r = 1; r <= xMaxRowCount; ++r) {
				xMaxRowHeight = 0;
				
				for(j = 0; j < table.get(r).size(); j++) {
					Cell cell = table.get(r).get(j);
					cell.pageNum = table.get(r - 1).get(j).pageNum;
					
					if(cell.cellParams != null) {
						_rowHeight = 0;
						
						vNewPage = isNeedStartNewPage(cell.items, cell.left, cell.right, vCurRowTop + xSumRowHeight, cell.cellParams.margins.getLeft(), cell.cellParams.margins.getRight(), cell.cellParams.margins.getTop(), cell.cellParams.margins.getBottom(), cell.pageNum, cell.height);
						if(vNewPage == true) {
							vCurRowTop = cell.pageNum*_pageHeight;
							vCurTableHeight[0] = vCurRowTop;
							for(j = 0; j < table.get(0).size(); j++)
								table.get(0).get(j).pageNum++;
							
							xIsBreak = true;
							break;
						}
						
						if(xMaxRowHeight < _rowHeight) 
							xMaxRowHeight = _rowHeight;
					}
				}
				
				xSumRowHeight += xMaxRowHeight;
				
				if(xIsBreak) break;
			}
		}
			
		while(i < table.size()){
			vHeaderRowsHeight = (i <= headerLinesCount) ? 0.0d : headerRowsHeight;
			
			vCurTableHeight[i] = vCurTableHeight[i - 1];
			vCurRowTop = vCurTableHeight[i - 1];
			vMaxPageNum = 0;
			
			// A row that is unbreakable, or starts a run of unbreakable rows, is measured together
			// with the rows it spans. It moves to the next page if any of them would overflow.
			boolean xIsUnbreakable = false;
			
			for(j = 0; j < table.get(i).size(); j++) {
				if(table.get(i).get(j).isUnbreakable || table.get(i).get(j).unbreakableRowCount > 0){
					xIsUnbreakable = true;
					break;
				}
			}
			
			if(xIsUnbreakable){
				double xSumRowHeight = 0;
				double xMaxRowHeight = 0;
				int xMaxRowCount = 1;
				boolean xIsBreak = false;
				
				for(j = 0; j < table.get(i).size(); j++) {
					Cell cell = table.get(i).get(j);
					if(cell.cellParams != null){
						if(xMaxRowCount < cell.cellParams.rowSpan) 
							xMaxRowCount = cell.cellParams.rowSpan;
						
						if(xMaxRowCount < cell.unbreakableRowCount) 
							xMaxRowCount = cell.unbreakableRowCount;
					}
				}

				for(int r = i; r < i + xMaxRowCount; ++r) {
					xMaxRowHeight = 0;
					
					for(j = 0; j < table.get(r).size(); j++) {
						Cell cell = table.get(r).get(j);
						cell.pageNum = table.get(r - 1).get(j).pageNum;
						
						if(cell.cellParams != null) {
							_rowHeight = 0;
							
							vNewPage = isNeedStartNewPage(cell.items, cell.left, cell.right, vCurRowTop + xSumRowHeight, cell.cellParams.margins.getLeft(), cell.cellParams.margins.getRight(), cell.cellParams.margins.getTop(), cell.cellParams.margins.getBottom(), cell.pageNum, cell.height);
							if(vNewPage == true) {
								vCurRowTop = cell.pageNum*_pageHeight;
								xIsBreak = true;
								break;
							}
							if(xMaxRowHeight < _rowHeight)
								xMaxRowHeight = _rowHeight;
						}
					}
					
					xSumRowHeight += xMaxRowHeight;
					
					if(xIsBreak) break;
				}
			}

			vNewPage = false;
			for(j = 0; j < table.get(i).size(); j++){
				Cell c = table.get(i).get(j);
				if((c.cellProperties & IS_TOP_CELL) != 0){
					c.pageNum = table.get(i - 1).get(j).pageNum;

					// Horizontal cells are measured by wrapping; rotated cells compare their fixed
					// height with the room left on the page. Any overflowing cell moves the whole
					// row to the next page.
					if(c.cellParams.textOrientation == TextOrientation.LEFT_RIGHT.value())
						vNewPage = isNeedStartNewPage(c.items, c.left, c.right, vCurRowTop, c.cellParams.margins.getLeft(), c.cellParams.margins.getRight(), c.cellParams.margins.getTop(), c.cellParams.margins.getBottom(), c.pageNum, c.height);
					else{
						if(c.height >= _pageHeight)
							vNewPage = vCurRowTop + _pageHeight > c.pageNum*_pageHeight;
						else
							vNewPage = vCurRowTop + c.height > c.pageNum*_pageHeight;
					}
					
					if(vNewPage)
						vCurRowTop = c.pageNum*_pageHeight;
				}
			}
			
			int k = table.get(i - 1).size();
			if(vNewPage && i > 1){ //Это коррекция высоты и номера страницы нижней для колонок, многостраничность которых определяется и без учета многостраничности текущего ряда
				ArrayList<Cell> tim1 = table.get(i - 1);
			    int count = tim1.size();
				for(j = 0; j < count; j++) {
					Cell c = tim1.get(j);
					if((c.cellProperties & IS_BOTTOM_CELL) != 0) 
						k -= table.get(c.topRowNum).get(j).cellParams.colSpan;
				}
			}
			// When a break leaves only some columns of the previous row ending there, the spanning
			// cells that end in that row get their last group stretched to the bottom of its page.
			if(k > 0 && k < table.get(i - 1).size()) {
				ArrayList<Cell> tim1 = table.get(i - 1);
			    int count = tim1.size();
				for(j = 0; j < count; j++){
					Cell c = tim1.get(j);
					if((c.cellProperties & IS_BOTTOM_CELL) != 0){
						Cell c2 = table.get(c.topRowNum).get(j);
						LinesGroup lg = c2.linesGroups.get(c2.linesGroups.size() - 1);
						lg.bottom = _pageHeight*lg.pageNum;
						c2.bottom = lg.bottom;
					}			
				}
			}
			
		    int jCount = table.get(i).size();
			for(j = 0; j < jCount; j++) {
				Cell cij = table.get(i).get(j);
				if((cij.cellProperties & IS_TOP_CELL) != 0) {
					cij.top = vCurRowTop;
					if(vNewPage) cij.pageNum++;
					
					// Each top cell starts from a copy of the table's header flags from its own
					// page onward, so makeLinesGroups can switch them off.
					_curPrintPageHeader = new ArrayList<Boolean>();
					
					
				    int p = cij.pageNum;
					int pc = _printPageHeader.size();
					for(; p < pc; p++)
						_curPrintPageHeader.add(_printPageHeader.get(p));
					
					int vOldHigh = _curPrintPageHeader.size() - 1;
					
					// makeLinesGroups overwrites _y; the table keeps its own running bottom, so _y
					// is restored.
					double by=_y;
					cij.linesGroups = makeLinesGroups(cij.items, cij.left, cij.right, cij.top, cij.cellParams.margins.getLeft(), cij.cellParams.margins.getRight(), cij.cellParams.margins.getTop(), cij.cellParams.margins.getBottom(), vHeaderRowsHeight, cij.pageNum, cij.height, cij.cellParams.textOrientation);
					cij.bottom = _y;	
					_y=by;
					
					
					if(result < cij.bottom)
						result = cij.bottom;

					// The top is taken from the first group, which may have moved down to leave
					// room for a repeated header.
					cij.top = cij.linesGroups.get(0).top; 
					
				    int p1 = cij.pageNum;
					int pCount = _printPageHeader.size();
					for(; p1 < pCount; p1++) {
						// A disagreement means this cell turned off the header on page p1. The
						// flag is cleared, the flag list is cut back to that page, and i jumps
						// back to the first earlier row whose cell reached p1, so those rows are
						// laid out again.
						if(!_printPageHeader.get(p1).equals(_curPrintPageHeader.get(p1 - cij.pageNum))) {
							_printPageHeader.set(p1, false);
							
							for(int l = 1; l <= i; l++) {
								int vMaxM;
								if(l < i) vMaxM = table.get(l).size() - 1; 
								else vMaxM = j - 1;
								
								for(int m = 0; m <= vMaxM; m++) {
									Cell clm = table.get(l).get(m);
									if((clm.cellProperties & IS_TOP_CELL) != 0) {
										if(clm.linesGroups.get(clm.linesGroups.size() - 1).pageNum >= p1) {
											while(_printPageHeader.size() > p1 + 1)
												_printPageHeader.remove(_printPageHeader.size() - 1);
											
											while(_printPageHeader.size() < p1 + 1) 
												_printPageHeader.add(false);
											
											i = l;
											
											result = y;
											vNewLoop = true;
											break;
										}
									}
								}
								
								if(vNewLoop) break;
							}
						}
						
						if(vNewLoop) break;
					}

				    int pCount1 = _curPrintPageHeader == null ? -1 : _curPrintPageHeader.size() - 1;
					for(int p2 = vOldHigh + 1; p2 <= pCount1; p2++){
						_printPageHeader.add(_curPrintPageHeader.get(p2));
					}
					
					int pCount2 = cij.linesGroups.size();
					for(int p2 = 0; p2 < pCount2; p2++) {
						LinesGroup lg = cij.linesGroups.get(p2);
						
						// The cell's formatting is copied onto every group, because groups are
						// painted on their own.
						lg.borders = cij.cellParams.borders;
						lg.align = cij.cellParams.align;
						lg.vertAlign = cij.cellParams.vertAlign;
						lg.color = cij.cellParams.color;
						
						if(lg.urlLink.isEmpty()) 
							lg.urlLink = cij.cellParams.urlLink;
					}
				}
				
				if(vNewLoop) break;
				
				// A cell that ends a row span raises the row bottom to its top cell's bottom, and
				// tracks the furthest page any column reached.
				if((cij.cellProperties & IS_BOTTOM_CELL) != 0) {
					Cell ctj = table.get(cij.topRowNum).get(j);
					if(ctj.bottom > vCurTableHeight[i])
						vCurTableHeight[i] = ctj.bottom;
					
					LinesGroup lgh = ctj.linesGroups.get(ctj.linesGroups.size() - 1);
					if(vMaxPageNum < lgh.pageNum) vMaxPageNum = lgh.pageNum;
				}
			}
		
			if(vNewLoop) vNewLoop = false;
			else{
			    int jCount1 = table.get(i).size();
				for(j = 0; j < jCount1; j++) {
					Cell cij = table.get(i).get(j);
					// After all cells of a row are placed, every cell ending there is stretched to
					// the common row bottom. Cells that finished on an earlier page get empty
					// continuation groups, one per later page, starting below the repeated header
					// where it is printed. This keeps backgrounds and borders running down the
					// whole row.
					if((cij.cellProperties & IS_BOTTOM_CELL) != 0) {
						Cell ctj = table.get(cij.topRowNum).get(j);
						ctj.bottom = vCurTableHeight[i];
						
						int vOldHigh = ctj.linesGroups.size() - 1;
						LinesGroup lgoh = ctj.linesGroups.get(vOldHigh);
						int vCurPageNum = lgoh.pageNum;
						lgoh.bottom = vCurTableHeight[i];
	
						if(vCurPageNum < vMaxPageNum)
						{
							lgoh.bottom = vCurPageNum*_pageHeight;

							LinesGroup plg = lgoh; // previous line group
							
							int pCount = ctj.linesGroups.size() + vMaxPageNum - vCurPageNum;
							for(int p = vOldHigh + 1; p < pCount; p++) {
								LinesGroup clg = new LinesGroup(); // current line group
								ctj.linesGroups.add(clg);
								vCurPageNum++;
								
								clg.assign(plg); 
								clg.itemsLines.clear();
								
								if(_printPageHeader.get(vCurPageNum))
									clg.top = (vCurPageNum - 1)*_pageHeight + headerRowsHeight;
								else
									clg.top = (vCurPageNum - 1)*_pageHeight;
									
								if(p < pCount - 1) clg.bottom = vCurPageNum*_pageHeight;
								else clg.bottom = vCurTableHeight[i];
								
								clg.pageNum = vCurPageNum;
								
								plg = clg; // previous line group
							}
						}
						
	
					    // Every column that the cell spans records the row bottom and the final
					    // page.
					    int pCount1 = ctj.cellParams.colSpan;
						for(int p = j; p < j + pCount1; p++) {
							if(i < table.size() && p < table.get(i).size()) {
								Cell cip = table.get(i).get(p);
								cip.bottom = vCurTableHeight[i];
							
								cip.pageNum = ctj.linesGroups.get(ctj.linesGroups.size() - 1).pageNum;
							}
						}
					}
				}
				
				i++;
			}
		}
		return result;
	}
	
	/**
	 * Sorts every top cell's groups into per-page lists, growing the list so that its index equals
	 * the page number.
	 */
	private void makeOutputArray() throws Exception {
		for(int i = 1; i < _table.size(); i++) {
		    int jCount = _table.get(i).size();
			for(int j = 0; j < jCount; j++) {
				Cell buffCell = _table.get(i).get(j);
				if(buffCell == null || buffCell.linesGroups == null) 
					continue;
				
				if((IS_TOP_CELL & buffCell.cellProperties) != 0){
					for(int k = 0; k < buffCell.linesGroups.size(); k++){
						int vOldHigh = _outputArray.size()-1;
						LinesGroup lgrk = buffCell.linesGroups.get(k);
						if(lgrk.pageNum > vOldHigh){
							for(int m = vOldHigh + 1; m < lgrk.pageNum + 1; m++) 
								_outputArray.add(new ArrayList<LinesGroup>());
						}
						
						_outputArray.get(lgrk.pageNum).add(lgrk);
					}
				}
			}
		}
	}
	
	/**
	 * Header rows are counted while the rows are built. _row is 1-based because row 0 is the
	 * placeholder.
	 */
	private void beginRow(DocRow row) throws Exception{
		if (!_tableStarted) throw new InformException("Попытка вставить строку таблицы при отсутствии открытых таблиц");
		if (_tableRowStarted) throw new InformException("Попытка вставить строку таблицы без закрытия последней строки таблицы");
		
		_rowParams = new RowParams(row);
		if (_rowParams.header) { 
			_headerRowsCount++;
		}
		_col = 0;
		_maxCol = 0;
		_row++;
				
		_tableRowStarted = true;
	}

	private void endRow() throws Exception{
		if (!_tableRowStarted) throw new InformException("Попытка завершить строку таблицы при отсутствии открытых строк");
		if (!_tableStarted) throw new InformException("Попытка завершить строку таблицы при отсутствии открытых таблиц");
		
		_tableRowStarted = false;
	}

	/**
	 * Grows the grid to cover the cell's row span and pads every row to the columns used so far.
	 * It then skips columns already marked by earlier spans and claims the span: all covered cells
	 * get IS_MIDDLE_CELL, the first gets IS_TOP_CELL, and the last row of the span gets
	 * IS_BOTTOM_CELL. So a one-row cell ends with properties 2 | 1 = 3.
	 */
	private void beginCell(DocCell cell) throws Exception{
		if (!_tableStarted) throw new InformException("Попытка вставить ячейку таблицы при отсутствии открытых таблиц");
		if (!_tableRowStarted) throw new InformException("Попытка вставить ячейку таблицы при отсутствии открытых строк");
		if (_tableCellStarted) throw new InformException("Попытка вставить ячейку таблицы без закрытия предыдущей ячейки");
		
		_paragraphItems = new ArrayList<Item>();
		
		int oldTableLength = _table.size();
		if(oldTableLength<_row + cell.rowSpan()) {
			for (int i = oldTableLength; i < _row + cell.rowSpan(); i++) {
				_table.add(new ArrayList<Cell>());
			}
		}
			
		_maxCol += cell.colSpan();
		int count = Math.max(cell.rowSpan(), _table.size()-1);
		for(int i = 0; i <= count; i++) {
			ArrayList<Cell> tbli = _table.get(i);
			for(int j = tbli.size(); j < _maxCol; j++)
				tbli.add(new Cell());
		}

		// Header rows keep a mirror grid of the same shape, so they can be laid out alone in
		// endTable.
		if(_rowParams.header){ // для header-а дублируем
			for(int i = _header.size(); i < _table.size(); ++i)
				_header.add(new ArrayList<Cell>());
			
		    int rc = _table.size();
			for(int i = 0; i < rc; i++) {
				for(int j = _header.get(i).size(); j < _table.get(0).size(); j++) {
					ArrayList<Cell> ti = _header.get(i);
					ti.add(new Cell());
				}
			}
		}
		
		_col++;
		while(_table.get(_row).get(_col-1).cellProperties != 0) // skip cells already occupied by spans
			_col++;
		
		Cell buffCell = _table.get(_row).get(_col-1);
		buffCell.cellParams = new CellParams(cell);
		buffCell.isUnbreakable = _rowParams.unbreakable;
		buffCell.unbreakableRowCount = _rowParams.unbreakableRowCount;
		
		// An unset cell color (536870911) falls back first to the row color, then to the table
		// color.
		if(buffCell.cellParams.color == 536870911 && _rowParams.color != 536870911)
			buffCell.cellParams.color = _rowParams.color;
		
		if(buffCell.cellParams.color == 536870911)
			buffCell.cellParams.color = _currentTable.getColor();
		
		buffCell.height = _rowParams.height;
		
		for(int i = _row; i < _row + cell.rowSpan() && i < _table.size(); i++) {
			for(int j = _col - 1; j < _col + cell.colSpan() - 1; j++) {
				if(j < _table.get(i).size ()) {
					_table.get(i).get(j).cellProperties = IS_MIDDLE_CELL;
					if(_rowParams.header)
						_header.get(i).get(j).cellProperties = IS_MIDDLE_CELL;
				}
			}
		}

		buffCell.cellProperties = IS_TOP_CELL;
		// cell.left() is relative to the table, so the table's x offset turns it into an absolute
		// position.
		buffCell.left = cell.left()+_x;
		buffCell.right = buffCell.left + buffCell.cellParams.width;
		
		Cell buffCell2 = _table.get(_row + cell.rowSpan() - 1).get(_col - 1);
		buffCell2.cellProperties |= IS_BOTTOM_CELL;
		buffCell2.topRowNum = _row;
		
		if (_rowParams.header){
			_header.get(_row).set(_col-1, _table.get(_row).get(_col-1).clone());
			_header.get(_row + cell.rowSpan() - 1).set(_col-1, _table.get(_row + cell.rowSpan() - 1).get(_col-1).clone());
		}
		
		_tableCellStarted = true;
		_cellTextOrient = cell.getTextOrientation();
	}

	/**
	 * Hands the collected items to the cell and moves _col past the cell's column span, so the
	 * next beginCell searches after it.
	 */
	private void endCell() throws Exception{
		if (!_tableStarted) throw new InformException("Попытка завершить ячейку таблицы при отсутствии открытых таблиц");
		if (!_tableRowStarted) throw new InformException("Попытка завершить ячейку таблицы при отсутствии открытых строк");
		if (!_tableCellStarted) throw new InformException("Попытка вставить ячейку таблицы при отсутствии открытых ячеек");
		
		_table.get(_row).get(_col-1).items = _paragraphItems;
		if(_rowParams.header)
			_header.get(_row).get(_col-1).items = _paragraphItems;
		
		_col += _table.get(_row).get(_col-1).cellParams.colSpan - 1;

		_tableCellStarted = false;
	}


	/**
	 * A snapshot of a paragraph's formatting, taken at beginParagraph. Its alignment values are
	 * read by endParagraph and by insertPicture for header and footer images.
	 */
	private class ParagraphParams {
		int 	align,
				vAlign,
				borders,
				color;
		double leftMargin,
				topMargin,
				bottomMargin, 
				rightMargin;
		Font font;
		
		public ParagraphParams(DocParagraph p){
			align = p.align().value();
			vAlign = p.vAlign().value();
			borders = DocBorders.assign(_doc, p.getBorders());
			color = p.getColor();
			leftMargin = p.marginLeft();
			topMargin = p.marginTop();
			bottomMargin = p.marginBottom();
			rightMargin = p.marginRight();
			font = new Font();
			if (p.getFont()!=null) font.assign(p.getFont());
		}

		public void clear(){
			align = 0;
			vAlign = 0;
			borders = 0;
			color = 536870911;
			leftMargin = 0;
			topMargin = 0;
			bottomMargin = 0;
			rightMargin = 0;
			font = new Font();
		}
	}
	
	/**
	 * A snapshot of a cell's formatting, plus its width in mm, which is the sum of the widths of
	 * the columns it spans. Columns of 30 and 40 with colSpan 2 give 70.
	 */
	private class CellParams implements Cloneable{
		private static final double DEFAULT_CELL_MARGIN_TOP_BOTTOM = 0.1d; // in mm
		
		TableMargins margins = new TableMargins();
		int 	borders,
				color;
		boolean wordWrap;
		int	vertAlign,
			align,
			textOrientation;
		Font font;
		int	colSpan,
		rowSpan,
		colIndex;
		double width;
		String urlLink;
		
		public CellParams(DocCell cell) {
			margins.assign(cell.getSimpleCellMargins());
			// A zero top or bottom margin becomes 0.1 mm.
			if (margins.getTop()==0) margins.setTop(DEFAULT_CELL_MARGIN_TOP_BOTTOM);
			if (margins.getBottom()==0) margins.setBottom(DEFAULT_CELL_MARGIN_TOP_BOTTOM);
			borders = cell.borders();
			color = cell.getColor();
			urlLink = cell.getUrlLink();
			wordWrap = cell.isCellWordWrap();
			vertAlign = cell.getVertAlign();
			align = cell.getAlign();
			textOrientation = cell.getTextOrientation();
			font = new Font();
			if (cell.getFont()!=null) font.assign(cell.getFont());
			colSpan = cell.colSpan();
			rowSpan = cell.rowSpan();
			colIndex = cell.getColIdx();
			
			width = 0;
			for (int i = colIndex; i < colIndex + colSpan; ++i) {
				width += cell.getTable().getColumns().get(i).getWidth();
			}
		}

		public CellParams() {
			borders = 0;
			color = 0;
			urlLink = "";
			wordWrap = false;
			vertAlign = 0;
			align = 0;
			textOrientation = 0;
			font = new Font();
			colSpan = 0;
			rowSpan = 0;
			colIndex = 0;
			width = 0f;
		}

		@Override
		public CellParams clone() throws CloneNotSupportedException {
			// The margins and font are copied, so a header-grid clone does not share them with the
			// body grid.
			CellParams clone = (CellParams) super.clone();
			clone.margins = new TableMargins();
			clone.margins.assign(margins);
			clone.font = new Font();
			clone.font.assign(font);
			return clone;
		}
		
		
	}
	
	
	/**
	 * A snapshot of a row's settings. rowType 1 marks a header row, which is repeated on later
	 * pages.
	 */
	private class RowParams {
		Font font;
		boolean header;
		double height;
		int color;
		boolean unbreakable;
		int unbreakableRowCount;
		
		public RowParams(DocRow row) {
			clear();
			if (row.getFont()!=null) font.assign(row.getFont());
			header = (row.rowType == 1);
			height = row.getHeight();
			color = row.getColor();
			unbreakable = row.unbreakable;
			unbreakableRowCount = row.unbreakableRowCount;
		}

		public void clear(){
			font = new Font();
			header = false;
			height = 0d; // in mm
			color = 536870911;
			unbreakable = false;
			unbreakableRowCount = 0;
		}
	}

	
	/**
	 * A unit placed on a line. Sizes are in mm. x and y are set by printLinesGroup just before
	 * paint, y being the page-relative bottom or baseline. lastInLine marks where a line must end.
	 */
	private abstract class Item {
		public Item() {
		}
		
	    abstract double getHeight() throws Exception;
	    abstract double getWidth() throws Exception;
		abstract void paint() throws Exception;
		
		boolean 	lastInLine,	
			isLineBreakElement = false;
		double 	x,
			y;
	    String 	urlLink = "";
	    boolean 	isTextItem = false;
	}
	
	/**
	 * One run of text in a single font. For rotated orientation, height and width are swapped: the
	 * text length becomes the height and the font size becomes the width.
	 */
	private class TextItem extends Item {
		String text;
		public TextItem(){
		    isTextItem = true;
		}
	    Font font = new Font();
	    int bgColor = 536870911;
	    int	textOrient = TextOrientation.LEFT_RIGHT.value();
	    boolean wordWrap = true;
	    
		@Override
		double getHeight() throws Exception{
		    // The font size in points converted to mm gives the height: 10 pt gives 3.53 mm.
		    return (textOrient==TextOrientation.LEFT_RIGHT.value() ? ((double)font.getSize())*25.4d/72d : (getPDFont(font).getStringWidth(text)/1000f)* font.getSize()*25.4/72);
		}
	
		@Override
		double getWidth() throws Exception{
		    return (textOrient==TextOrientation.LEFT_RIGHT.value() ? (getPDFont(font).getStringWidth(text)/1000f)* font.getSize()*25.4/72 : ((double)font.getSize())*25.4d/72d);
		}

		/**
		 * Copies everything except the line flags, which the split code sets itself.
		 */
		void assign(TextItem source){
			if (source==null) return;
			
			text = source.text;
			font.assign(source.font);
			bgColor = source.bgColor;
		    x = source.x;
		    y = source.y;
		    textOrient = source.textOrient;
		    urlLink = source.urlLink;
		    wordWrap = source.wordWrap;
		}
	    
		@Override void paint() throws Exception{
			Point2D point = getTranslatedCoord(x, y, _currentSection.getPageHeight());

			if(!Strings.isVoid(urlLink)) {
				PDAnnotationLink link = new PDAnnotationLink();

				PDBorderStyleDictionary linkBorder = new PDBorderStyleDictionary();
				linkBorder.setStyle(PDBorderStyleDictionary.STYLE_UNDERLINE);
				// A zero border width keeps the annotation from drawing its own underline; the
				// line is painted below.
				linkBorder.setWidth(0);
				link.setBorderStyle(linkBorder);

				PDActionURI actionURI = new PDActionURI();
				actionURI.setURI(urlLink);
				link.setAction(actionURI);

				PDRectangle pdRectangle = new PDRectangle();
				pdRectangle.setLowerLeftX((float)point.getX());
				pdRectangle.setLowerLeftY((float)point.getY());
				pdRectangle.setUpperRightX((float)(point.getX() + mmTo1_72inch(getWidth())));
				pdRectangle.setUpperRightY((float)(point.getY() + mmTo1_72inch(getHeight())));

				link.setRectangle(pdRectangle);
				_page.getAnnotations().add(link);
			}

			if(bgColor != 536870911){
				_contentStream.setStrokingColor(new Color(bgColor & 0xff, (bgColor >> 8) & 0xff, (bgColor >> 16) & 0xff));
				_contentStream.setNonStrokingColor(new Color(bgColor & 0xff, (bgColor >> 8) & 0xff, (bgColor >> 16) & 0xff));
				_contentStream.addRect((float)point.getX(), (float)point.getY(), (float)mmTo1_72inch(getWidth()), (float)mmTo1_72inch(getHeight()));
				_contentStream.fillAndStroke();
			}

			_contentStream.beginText();
			_contentStream.setFont(getPDFont(font), font.getSize());
			// Link text always uses 0xFF0000, unpacked with the same low-byte-first order as other
			// colors; other text uses the font color.
			int c = !Strings.isVoid(urlLink) ?  0xFF0000 : font.getColor();
			_contentStream.setNonStrokingColor(new Color(c & 0xff, (c >> 8) & 0xff, (c >> 16) & 0xff));
			_contentStream.newLineAtOffset((float)point.getX(), (float)point.getY());

			if(textOrient == TextOrientation.BOTTOM_TOP.value())
				_contentStream.setTextMatrix(Matrix.getRotateInstance(Math.PI/2, (float)point.getX(), (float)point.getY()));
			if(textOrient == TextOrientation.TOP_BOTTOM.value())
				_contentStream.setTextMatrix(Matrix.getRotateInstance(Math.PI+(Math.PI/2), (float)point.getX(), (float)point.getY()));

			_contentStream.showText(text);
			_contentStream.endText();

			// STRIKE TROUGH, URL
			if (textOrient == TextOrientation.LEFT_RIGHT.value() && (((font.getStyle() & 4) != 0) || !Strings.isVoid(urlLink))) { 
				_contentStream.setLineWidth(1);
				_contentStream.setLineDashPattern(new float[]{15.f, 0.f}, 0.f);
				_contentStream.setStrokingColor(new Color(c & 0xff, (c >> 8) & 0xff, (c >> 16) & 0xff));
				_contentStream.moveTo((float)point.getX(), (float)(point.getY() - 2));
				_contentStream.lineTo((float)(point.getX() + mmTo1_72inch(getWidth())), (float)(point.getY() - 2));
				_contentStream.stroke();
			}
		}

		/**
		 * Pads the text with extra spaces. Each pass adds one space to each gap that follows the
		 * second and later words, until nullCount is used up or a pass changes nothing. Example:
		 * "a b c" with 1 becomes "a b  c". A one-gap text such as "a b" is left as is.
		 */
		void remakeText(int nullCount){
			if(nullCount==0 || text.length()==0) return;
			
			String buffStr = text;
			StringBuilder buff = new StringBuilder();
		
			String word = "";
			
		    if(nullCount > 0) {
		    	boolean isFirst = true;

		    	int i = 0;
		    	while(nullCount > 0) {
		    		if(!isFirst){
		    			String prevStr = buffStr;
		    			buffStr = buff.toString();
		    			if(prevStr.equals(buffStr)) return;
		    			
		    			buff = new StringBuilder();
		    			i = 0;
		    		}
		    		
		    		word = getWord(i, buffStr);
		    		buff.append(word);
		    		i += word.length();
		    		word = "";
		    		
		    		boolean notSkipWS = false;
		    		while(i < buffStr.length()) {
		    			if(nullCount > 0 && notSkipWS && word.trim().equals("")){
		    				buff.append(" ");
		    				nullCount--;
		    			}

		    			buff.append(word);
		    			i += word.length();

		    			// проверка на пробел.
		    			word = getWord(i, buffStr);
		    			if(!word.equals(" "))
		    		    	notSkipWS = true;
		    		}

		    		isFirst = false;
				}
		    }
		    else{
		    	int i = 0;
		    	while(i < buffStr.length()) {
		    		buff.append(word);
		    		i += word.length();
		    		word = getWord(i, buffStr);
		    	}
		    }

		    text = buff.toString();
		}
		
		/**
		 * Returns the run of word characters (listed Latin, Cyrillic, digits and some punctuation)
		 * that starts at pos, or the single character there. When the link text starts at pos, the
		 * whole link is returned as one word.
		 */
		String getWord(int pos, String value) {
			// Positions past the end give an empty word, which ends the callers' loops.
			if(pos >= value.length()) 
				return "";
	
			// A link's full text is returned as one word, so justification and wrapping never cut
			// through a URL.
			if(!urlLink.isEmpty() && value.startsWith(urlLink, pos)) 
				return urlLink;
			
			String res;
			String letters = "abcdefghijklmnopqrstuvwxyzабвгдеёжзийклмнопрстуфхцчшщъыьэюя0123456789,.?!:()'«»-";
			
			int i = pos;
			String lowerValue = value.toLowerCase();
			
			// The scan stops before the last character and takes it in only when the run reaches
			// it. For "ab" from 0 this gives "ab"; for "a b" it gives "a".
			while(i < value.length() - 1 && letters.indexOf(lowerValue.charAt(i)) != -1)
				i++;
	
		    if(i == pos) 
		    	res = value.substring(i, i+1);
		    else
		    	if (i == value.length() - 1) 
		    		res = value.substring(pos, i+1);
		    	else
		    		res = value.substring(pos, i);
	
			return res;
		}

		/**
		 * Keeps in text the part that fits allowedWidth and returns the rest; both widths are
		 * converted to points first. Whole words are taken while the running width stays below
		 * allowedWidth. If the next word alone is wider than a full line, the cut falls back to
		 * single characters. Without word wrap, or with maxWidth 0, text is left whole and "" is
		 * returned.
		 */
		String split(double allowedWidth, double maxWidth) throws Exception{
			if(!wordWrap || maxWidth == 0) 
				return "";
					
			allowedWidth = mmTo1_72inch(allowedWidth);
			maxWidth = mmTo1_72inch(maxWidth);
			
			PDFont f = getPDFont(font);
					
			StringBuilder vTempStr = new StringBuilder();
			String res;
			String word = "";
			
			int i = 0;
			for(; i < text.length()-1 && (f.getStringWidth(vTempStr.toString() + word)/1000f)*font.getSize() < allowedWidth; i += word.length(), word = getWord(i, text)) {
				vTempStr.append(word);
			}
			
			
			if((f.getStringWidth(word)/1000f)*font.getSize() > maxWidth){
				for(; i < text.length(); i++) {
					if((f.getStringWidth(vTempStr.append(text.charAt(i)).toString())/1000f)*font.getSize() > allowedWidth) {
						if(i == 0 && allowedWidth == maxWidth) 
							// если очередной итем не помещается в оставшуюся часть строки для нецелой строки а на всю ширину страницы!!!, то выкидываем его, чтобы он перешел на след. строку
							i++;
						
						break;
					}
				}
			}
			
			res = text.substring(i);
			
			if (i > 0)
				text = text.substring(0, i);
			else 
				text = "";
				
			return res;
		}
	}
	
	/**
	 * An image placed on a line, with its size fixed in mm when it is inserted.
	 */
	private class ImageItem extends Item {
		public ImageItem(){
		    isTextItem = false;
		}
		
		double h = 0,
			   w = 0;

		PDImageXObject pdImage = null;

	    int headerFooterAlign = 0;
		
	    @Override
		double getHeight() throws Exception{
	    	return h;
		}
	
		@Override
		double getWidth() throws Exception{
		    return w;
		}
	
		void assign(ImageItem source)
		{
			if (source==null) return;
			
		    x = source.x;
		    y = source.y;
		    h = source.h;
		    w = source.w;
		    urlLink = source.urlLink;
		    pdImage = source.pdImage;
		    headerFooterAlign = source.headerFooterAlign;
		}
	    
		/**
		 * x and y give the image's lower-left corner after the flip; the link annotation covers
		 * the same area.
		 */
		@Override
		void paint() throws Exception{
			Point2D point = getTranslatedCoord(x, y, _currentSection.getPageHeight());
			if (pdImage!=null) {
				if(!Strings.isVoid(urlLink)) {
					PDAnnotationLink link = new PDAnnotationLink();
				  
					PDActionURI actionURI = new PDActionURI();
					actionURI.setURI(urlLink);
					link.setAction(actionURI);
				  
					PDRectangle pdRectangle = new PDRectangle();
					pdRectangle.setLowerLeftX((float)point.getX());
					pdRectangle.setLowerLeftY((float)point.getY());
					pdRectangle.setUpperRightX((float)(point.getX() + mmTo1_72inch(w)));
					pdRectangle.setUpperRightY((float)(point.getY() + mmTo1_72inch(h)));
					
					link.setRectangle(pdRectangle);
					_page.getAnnotations().add(link);
				}
				_contentStream.drawImage(pdImage, (float)point.getX(), (float)point.getY(), (float)mmTo1_72inch(w), (float)mmTo1_72inch(h));
			}
		}
	}

	/**
	 * One laid-out line. height is its tallest item. textLeading is LEADING times the tallest text
	 * height, so 10 pt text adds 0.67 mm. width is the width used for alignment.
	 */
	private class ItemsLine {
		double width;
		double height;
		double textLeading; // межстрочный отступ
		ArrayList<Item> items = new ArrayList<PdfGenerator.Item>();
	}
	
	/**
	 * The rectangle of one paragraph or cell on one page, with the lines it holds. top, bottom,
	 * left and right are in layout mm, and top and bottom are on the growing page axis.
	 */
	private class LinesGroup implements Cloneable{
		double height, left, right, top, bottom;
		int borders, align, vertAlign, orientation  = 0, pageNum = 0;
		int color = 536870911;//цвет ячейки
		String urlLink = "";
		TableMargins margins = new TableMargins();
		ArrayList<ItemsLine> itemsLines = new ArrayList<PdfGenerator.ItemsLine>();

		/**
		 * Copies the geometry and formatting but empties the lines. makeTable uses this for
		 * continuation groups that only carry borders and background.
		 */
		void assign(LinesGroup source)
		{
			if (source==null) return;
			
		    height = source.height;
		    left = source.left;
		    right = source.right; 
		    top = source.top; 
		    bottom = source.bottom;
		    borders = source.borders;
		    align = source.align;
		    vertAlign = source.vertAlign;
			orientation = source.orientation;
			pageNum = source.pageNum;
			color = source.color;
			urlLink = source.urlLink;

			margins.setLeft(source.margins.getLeft());
			margins.setRight(source.margins.getRight());
			margins.setTop(source.margins.getTop());
			margins.setBottom(source.margins.getBottom());
			
			itemsLines.clear();
		}

		@Override
		public LinesGroup clone() throws CloneNotSupportedException{
			// super.clone is shallow, so the clone shares itemsLines with the source; only the
			// margins are copied.
			LinesGroup clone = (LinesGroup) super.clone();
			clone.margins = new TableMargins();
			clone.margins.setLeft(margins.getLeft());
			clone.margins.setRight(margins.getRight());
			clone.margins.setTop(margins.getTop());
			clone.margins.setBottom(margins.getBottom());
			return clone;
		}
	}
	
	/**
	 * One slot of the table grid. cellProperties holds the IS_ flags. topRowNum links a bottom
	 * cell to the row where its span starts. linesGroups is filled only for top cells.
	 */
	private class Cell implements Cloneable {
		double height = 0,
			left = 0,
			right = 0,
			top = 0,
			bottom = 0;
		int topRowNum = 0,
			pageNum = 0;
		CellParams cellParams = new CellParams();
		int cellProperties = 0;
		ArrayList<LinesGroup> linesGroups;
		ArrayList<Item> items;
		boolean 	isUnbreakable = false;
		int 	unbreakableRowCount = 0;
		
		@Override
		public Cell clone() throws CloneNotSupportedException {
			// The item and group lists stay shared with the source; only cellParams is copied.
			Cell clone = (Cell) super.clone();
			clone.height = height;
			clone.topRowNum = topRowNum;
			clone.left = left;
			clone.right = right;
			clone.top = top;
			clone.bottom = bottom;
			clone.pageNum = pageNum;
			clone.cellProperties = cellProperties;
			clone.linesGroups = linesGroups;
			clone.items = items;
			clone.isUnbreakable = isUnbreakable;
			clone.unbreakableRowCount = unbreakableRowCount;
			if(this.cellParams != null)
				clone.cellParams = cellParams.clone();
			return clone;
		}
	}

	/**
	 * Millimetres to PDF points, 72 per inch: 210 mm gives 595.28 points.
	 */
	private static double mmTo1_72inch(double mm) {
		return ((mm / 25.4d) * 72d);
	}
	
	/**
	 * Flips y so it is measured from the bottom, using deltaY as the page height: on a 297 mm
	 * page, y = 20 gives 277 mm, or 785.2 points.
	 */
	private Point2D getTranslatedCoord(double x, double y, double deltaY){ // мм -> пункты, ось Y направлена снизу вверх
		return new Point2D.Double(mmTo1_72inch(x), mmTo1_72inch(deltaY-y));
	}

	private DocSection _currentSection = null;
	private DocSection _firstSection = null;
	private DocTable _currentTable = null;
	private boolean _sectionStarted = false;
	private boolean _bodyParagStarted = false;
	private boolean _tableStarted = false;
	private boolean _tablePlaceCompletely = false;
	private boolean _tableRowStarted = false;
	private boolean _tableCellStarted = false;
	private int  _cellTextOrient = TextOrientation.LEFT_RIGHT.value();
	private boolean _headerStarted = false;
	private boolean _footerStarted = false;
	/**
	 * Header and footer text from all sections, each piece followed by a space. It is printed on
	 * every page by printHeaderFooter.
	 */
	private StringBuilder   _headerText = new StringBuilder();
	private StringBuilder   _footerText = new StringBuilder();
	private ImageItem       _headerImage = null;
	private ImageItem       _footerImage = null;
	
	private RowParams    _rowParams;
	private ParagraphParams _paragraphParams;

	int _pageNum = 0;
	int _absolutePageNum = 0;
	
	double _pageHeight = 0;
	double _pageWidth = 0;
	int _col=0, _row=0;
	double _x = 0, _y = 0;
	int _maxCol = 0;
	int _headerRowsCount = 0;
	double _rowHeight = 0;
	ArrayList<Item> _paragraphItems;
	
	/**
	 * Rows of cells for the open table. Index 0 is the placeholder row; _header mirrors the shape
	 * for header rows.
	 */
	ArrayList<ArrayList<Cell>>   _table = new ArrayList<ArrayList<Cell>>();
	ArrayList<ArrayList<Cell>>   _header = new ArrayList<ArrayList<Cell>>();

	/**
	 * Per-page flags saying whether the repeated table header is printed. _curPrintPageHeader is
	 * the working copy for one paragraph or cell, indexed from its start page; _printPageHeader is
	 * the table-wide list, indexed by page.
	 */
	ArrayList<Boolean> _curPrintPageHeader = null;
	ArrayList<Boolean> _printPageHeader = null;
	ArrayList<ArrayList<LinesGroup>> _outputArray = null; // номер страницы -> группы строк
	
	private static final double
            DEFAULT_ROW_HEIGHT = 4d,	   	//Минимальная высота строки таблицы в миллиметрах
            LEADING = 0.19d;
	private static final int
            IS_BOTTOM_CELL = 1,
            IS_TOP_CELL = 2,
            IS_MIDDLE_CELL = 4;
	
	
	/**
	 * Reads font ini content as [section] blocks of key=value lines, where each section name is a
	 * font file name with name and style keys. It resolves a family and style to a file under
	 * Ini.HomePath/fonts.
	 */
	public static class IniFile {
	    final Pattern _section  = Pattern.compile( "\\s*\\[([^]]*)\\]\\s*" );
	    final Pattern _keyValue = Pattern.compile( "\\s*([^=]*)=(.*)" );
	    final Map<String, Map<String,String>> _entries  = new HashMap<String, Map<String,String>>();
	    final ByteArrayOutputStream _iniContent = new ByteArrayOutputStream();
	    private static final String FONTS_INI_KEY = "fonts.ini"; 

	    public IniFile() throws Exception {
			prepareIniContent();
			load();
	    }
	    
		/**
		 * Style must match exactly "0", "bold", "italic" or "bold,italic", ignoring case. If
		 * several sections match, HashMap iteration order decides. Without a match, a Tahoma file
		 * is chosen, the bold one when bold is asked.
		 */
		public String getFontFileNameFromINI(String fontName, boolean isBold, boolean isItalic){
			String fontFileName="";
			String styleComp="0";
			
			if (isBold && !isItalic) { 
				styleComp="bold"; 
			}else 
				if (!isBold && isItalic) { 
					styleComp = "italic";
				}else
					if (isBold && isItalic) { 
						styleComp = "bold,italic";
					}
					
		    for ( Map.Entry<String, Map<String,String>> pair : _entries.entrySet() ) {
		    	fontFileName = pair.getKey();
		    	String name = getString(fontFileName, "name", "");
		    	String style = getString(fontFileName, "style", "0");
		    	
				if (fontName.compareToIgnoreCase(name)==0 && style.compareToIgnoreCase(styleComp)==0){
					break;
				}
				fontFileName = "";
			}
		    
		    if (fontFileName.isEmpty()) 
		    	if (isBold) 
		    		fontFileName = "tahomabd.ttf";
		    	else 
		    		fontFileName = "tahoma.ttf";
			
			return Ini.HomePath + File.separator + "fonts" + File.separator + fontFileName;
		}
		
		/**
		 * Reads fonts.ini when it exists; otherwise it reads every .ini file in the directory into
		 * one buffer, one after another. A missing directory throws.
		 */
		private void prepareIniContent() throws Exception{
			String dirPath = Ini.HomePath + File.separator + "fonts";
		    File dir = new File(dirPath);
		    
		    if(!dir.exists())
		    	throw new InformException("The directory 'Fonts' doesn't exist in the root path.");
		    
	        File fontFile = new File(dir, FONTS_INI_KEY);
	        if(fontFile.exists()){
	            readFile(fontFile);
	        }else{   
        		String[] lst = dir.list();
	            if(lst == null) return;
		
		        for (String fileName : lst) {
					if (!fileName.endsWith(".ini")){
						continue;
					}
					
					fontFile = new File(dir, fileName);
					if(fontFile.exists()) readFile(fontFile);
		        }
	        }
		}
		
		
		/**
		 * An empty buffer throws. Lines before the first section header are ignored, and a
		 * repeated key keeps its last value. The bytes are decoded with the platform default
		 * charset.
		 */
		private void load() throws Exception{
			if (_iniContent.size()==0) throw new InformException("Ini-file content is empty!");
			
	        try(BufferedReader br = new BufferedReader(new InputStreamReader( new ByteArrayInputStream(_iniContent.internalBuffer())))) {
		        String section = null;
		        String line;
		        Matcher m;
		        
		        while( ( line = br.readLine()) != null) {
	               m = _section.matcher( line );
	               if(m.matches()) {
	                  section = m.group( 1 ).trim();
	               }else
	            	   if(section != null) {
	                      m = _keyValue.matcher( line );
	                      if( m.matches() ){
	                         String key   = m.group( 1 ).trim();
	                         String value = m.group( 2 ).trim();
	                         Map<String, String> kv = _entries.get(section);
	                         if( kv == null ) 
	                        	 _entries.put( section, kv = new HashMap<String, String>() );
	                         kv.put(  key, value );
	                      }
	               }
		        }
		        br.close();
	        }
		}
		
		private String getString( String section, String key, String defaultvalue ) {
	        Map<String, String> kv = _entries.get( section );
	        if(kv == null)
	        	return defaultvalue;
	        
	        String res = kv.get( key );
	        if(res == null)
	        	return defaultvalue;
	        
	        return res;
		}
		
	    /**
	     * Appends the file to the shared buffer in 4096-byte chunks until read returns -1.
	     */
	    private void readFile(File fontFile) throws Exception{
			int n;

	    	try(FileInputStream fin = new FileInputStream(fontFile)){
	    		byte[] buf=new byte[4096];
				while( (n=fin.read(buf)) > -1 ) {
					_iniContent.write(buf, 0, n);
				}
				fin.close();
	    	}
	    }
	}	

}
