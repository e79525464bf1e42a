/*
 * Converts a report Document into an OpenDocument text package and streams it as a zip archive.
 * generateHeaders sets the download content type and file name. generateBody walks the sections
 * and appends XML fragments to a set of StringBuilder buffers; only after the walk does it write
 * the zip entries mimetype, meta.xml, settings.xml, styles.xml, content.xml, the manifest and the
 * media files, in that order. Header and footer markup of the first section goes into two
 * master-page buffers that end up in styles.xml, while body markup goes into content.xml, and
 * appendContent picks the buffer from the current writing target and header/footer kind. Four hash
 * tables deduplicate cell, row, text and paragraph automatic styles, and the buffers and counters
 * are instance fields that are appended to and never cleared, so each instance is built for one
 * generateBody run.
 */
package inform.agent.web.reports.generators;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.collections.AbstractHash;
import inform.adt.collections.Hashing;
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
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.ImageInfo;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.TextOrientation;
import inform.agent.web.utils.VerticalAlign;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Holds the source Document and the encoded caption; every other piece of generation state lives
 * in the fields declared at the end of the class and is shared by the helper methods below.
 */
public class ODTGenerator implements WebReportGenerator
{

	/**
	 * Writing targets decide where appendContent sends markup: BODY goes to the content.xml body
	 * buffer, while HEADER and FOOTER go to the master-page buffers selected by _headerFooterKind.
	 */
	private static final int WRITING_TARGET_BODY = 0;
	private static final int WRITING_TARGET_HEADER = 1;
	private static final int WRITING_TARGET_FOOTER = 2;

	/**
	 * Header/footer kinds: FIRST writes only into the title-page master page MPF0, NEXT only into
	 * the per-section MP template, and ALL writes into both, which is how an all-pages header also
	 * shows on a title page.
	 */
	private static final int HEADERFOOTER_FIRST = 0;
	private static final int HEADERFOOTER_NEXT = 1;
	private static final int HEADERFOOTER_ALL = 2;

	/**
	 * Divisor used by strangePixelsToMM when an image has no explicit size; for example 100 pixels
	 * become 100 / 3.593, about 27.83 mm.
	 */
	private static final double K_MMP096 = 3.593; //очень странный коэффициент


	private final Document		doc;
	/**
	 * Caption already URL-encoded by the constructor, ready for the filename* parameter of the
	 * download header.
	 */
	private final String 		caption;

	public ODTGenerator(Document doc, String caption) throws Exception
	{
		this.doc = doc;
		// URLEncoder writes spaces as '+', so they are turned back into spaces while every other
		// reserved or non-ASCII character stays percent-encoded; for example "a b&c" becomes "a
		// b%26c".
		this.caption = URLEncoder.encode(caption,"UTF-8").replace('+',' ');
	}

	
	@Override
	public void generateHeaders( HttpServletResponse resp ) throws Exception
	{
		resp.setContentType("application/vnd.oasis.opendocument.text ");
		// The filename* form declares UTF-8 and the ru-ru language tag for the percent-encoded
		// caption; an empty caption yields noname.odt.
		resp.setHeader("Content-disposition", String.format("attachment; filename*=\"utf8'ru-ru'%s.odt\"",caption.isEmpty() ? "noname" : caption));
	}

	@Override
	public void generateBody( OutputStream out, String encoding ) throws Exception
	{
		// The zip wraps the caller's stream; finish() at the end completes the archive without
		// closing that stream.
		this._zipOutputStream = new ZipOutputStream(out);
		this._zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
		// Each buffer is opened with its XML prologue or start tag here, and the matching end tags
		// are appended after the section loop, so the zip entries can only be written once the
		// loop is over.
		this._manifestContent.append(getManifestTemplate());
		this._contentHeadContent.append(getContentTemplate());
		this._contentAutomaticStylesContent.append("<office:automatic-styles>");
		this._contentBodyContent.append("<office:body><office:text text:use-soft-page-breaks=\"true\">");
		this._stylesHeadContent.append(getStylesTemplate());
		this._stylesAutomaticStylesContent.append("<office:automatic-styles>");
		this._stylesMasterStylesContent.append("<office:master-styles>");
		// Background frames are added before any section is visited, while _writingTarget still
		// holds its initial body value, so they open the content.xml body.
		putBGImage();
		// Opens MPF0 and the MP%d template; everything the first section's headers and footers
		// produce lands between these start tags and the end tags added in
		// finishFooterHeaderBuilding.
		startFooterHeaderBuilding();
		for (DocSection s: doc.sections())
		{
			// A page layout PL<n> is emitted for every section, with n the current _sectionIndex
			// that endSection increments.
			beginSection(s);
			// Only the first section's headers and footers are generated; later sections get their
			// own MP<n> master pages as copies of the same template.
			if (_firstSection == null)
			{
				_firstSection = s;
				// The first section's zoom becomes the view zoom written to settings.xml.
				_zoom = _firstSection.getZoom();
				// A first-page header switches the document to the title-page master page MPF0 and
				// is written only into that buffer.
				if (_firstSection.getFirstPageHeader() != null)
				{
					_isTitlePage = true;
					_headerFooterKind = HEADERFOOTER_FIRST;
					beginSectionHeader();
					generateComponents(_firstSection.getFirstPageHeader().elements());
					endSectionHeader();
				}
				// An other-pages header takes precedence: when it exists the all-pages header is
				// not written at all, and the title page flag is set as well.
				if (_firstSection.getOtherPageHeader() != null)
				{
					_isTitlePage = true;
					_headerFooterKind = HEADERFOOTER_NEXT;
					beginSectionHeader();
					generateComponents(_firstSection.getOtherPageHeader().elements());
					endSectionHeader();
				}
				else
					if (_firstSection.getAllPagesHeader() != null)
					{
						_headerFooterKind = HEADERFOOTER_ALL;
						beginSectionHeader();
						generateComponents(_firstSection.getAllPagesHeader().elements());
						endSectionHeader();
					}

				// Footers follow the same rules as headers: first-page goes to MPF0, other-pages
				// to the MP template, and the all-pages footer is used only when no other-pages
				// footer exists.
				if (_firstSection.getFirstPageFooter() != null)
				{
					_isTitlePage = true;
					_headerFooterKind = HEADERFOOTER_FIRST;
					beginSectionFooter();
					generateComponents(_firstSection.getFirstPageFooter().elements());
					endSectionFooter();
				}
				if (_firstSection.getOtherPageFooter() != null)
				{
					_isTitlePage = true;
					_headerFooterKind = HEADERFOOTER_NEXT;
					beginSectionFooter();
					generateComponents(_firstSection.getOtherPageFooter().elements());
					endSectionFooter();
				}
				else if (_firstSection.getAllPagesFooter() != null)
				{
					_headerFooterKind = HEADERFOOTER_ALL;
					beginSectionFooter();
					generateComponents(_firstSection.getAllPagesFooter().elements());
					endSectionFooter();
				}
			}
			// Body components of every section, the first included, go to content.xml after that
			// section's headers and footers are done.
			beginSectionBody();
			generateComponents(s.elements());
			endSectionBody();
			endSection();
		}
		// Closes both master-page buffers and expands the MP template once per section; at this
		// point _sectionIndex equals the number of sections.
		finishFooterHeaderBuilding();

		this._stylesAutomaticStylesContent.append("</office:automatic-styles>");
		this._stylesMasterStylesContent.append("</office:master-styles></office:document-styles>");
		// The fr1 style for background frames is added unconditionally and reads its margins from
		// _firstSection, so this step expects the document to have at least one section.
		this._contentAutomaticStylesContent.append(getBGImageStyleTemplate());
		this._contentAutomaticStylesContent.append("</office:automatic-styles>");
		this._contentBodyContent.append("</office:text></office:body></office:document-content>");
		this._manifestContent.append("</manifest:manifest>");

		// Entries are written in a fixed order with mimetype first; every buffer must already be
		// closed here because each put method writes its buffers as they stand.
		putMimeType();
		putMeta();
		putSettings();
		putStyles();
		putContent();
		putManifest();
		putMedia();
		this._zipOutputStream.finish();
	}

	/**
	 * Walks the sections to place a page-anchored background frame. index starts at 1 and advances
	 * once per section, so the anchor page number equals the section's ordinal. section is
	 * assigned only on the first pass, so every iteration reads the first section's background
	 * settings. When the background is marked first-page-only, only the first section's frame is
	 * written.
	 */
	private void putBGImage() throws Exception
	{
		DocSection section = null;
		int index = 1;
		for (DocSection s : doc.sections())
		{
			if (section == null)
				section = s;
			if (section.getBGImageID() != 0)
			{
				if (index == 1)
					writeBGImage(section, index);
				else if (!section.getBGOnlyFirstPage())
					writeBGImage(section, index);
			}
			index++;
		}
	}

	/**
	 * Starts a section: its page layout goes to styles.xml, and _isLink is cleared so the
	 * section's first body paragraph or table carries the master-page-name that switches to this
	 * section's layout.
	 */
	private void beginSection(DocSection section) throws Exception
	{
		_isLink = false;
		_stylesAutomaticStylesContent.append(getStylePageLayout(section));
		_sectionBodyStarted = false;
	}

	/**
	 * Switches appendContent to the body buffer. Called explicitly for each section after its
	 * headers and footers, and lazily from beginParagraph or beginTable when nothing is open.
	 */
	private void beginSectionBody()
	{
		_writingTarget = WRITING_TARGET_BODY;
		_isEmptyBody = true;
		_sectionBodyStarted = true;
	}

	/**
	 * Emits one paragraph style and one text style plus a paragraph holding the page number. The
	 * number goes into the other-pages buffer unless a first-page header or footer is open, and
	 * also into the first-page buffer when getFromFirstPage is set and an other-pages one is not.
	 * This runs inside an open header or footer, and it writes straight to the buffers rather than
	 * through appendContent. Font
	 * style bits: 1 = bold, 2 = italic, 4 = underline, 8 = strike-through. For example, style 5
	 * gives bold and underlined text. Align 1 means center, 2 means right, and any other value
	 * means left.
	 */
	private void writePageNumber( PageNumbers pageNumber ) throws Exception
	{
		StringBuilder style = new StringBuilder();
		StringBuilder text = new StringBuilder();
		String buffer;
		Font font = pageNumber.getFont();
		// Each call consumes two indexes from the shared style counter, one for the P paragraph
		// style and one for the T text style.
		_styleIndex++;
		// A negative enumSection means page numbers run across the whole document; otherwise
		// _enumStart names the section index at which numbering restarts.
		_enumStart = (pageNumber.enumSection() >= 0) ? pageNumber.enumSection() : -1;
		style.append(String.format("<style:style style:name=\"P%d\"", _styleIndex));
		style.append(" style:family=\"paragraph\">");
		style.append(" <style:paragraph-properties");
		buffer = getInchStrFromMM(pageNumber.getMargin());
		style.append(String.format(" fo:margin-left=\"%sin\"", buffer));
		switch (pageNumber.getAlign())
		{
			case 1:
			{
				buffer = "center";
				break;
			}
			case 2:
			{
				buffer = "right";
				break;
			}
			default:
			{
				buffer = "left";
				break;
			}
		}
		style.append(String.format(" fo:text-align=\"%s\"", buffer));
		style.append("/></style:style>");
		// The style goes to styles.xml because the page number lives inside a header or footer
		// master page.
		_stylesAutomaticStylesContent.append(style.toString());
		text.append(String.format("<text:p text:style-name=\"P%d\">", _styleIndex));
		style = new StringBuilder();
		_styleIndex++;
		style.append(String.format("<style:style style:name=\"T%d\"", _styleIndex));
		style.append(" style:family=\"text\">");
		style.append("<style:text-properties");
		buffer = getColorString(font.getColor());
		if (!buffer.isEmpty())
			style.append(String.format(" " + "fo:color=\"%s\"", buffer));
		style.append(String.format(" fo:font-family=\"%s\"", font.getName()));
		style.append(String.format(" fo:font-size=\"%dpt\"", font.getSize()));
		buffer = "normal";
		if ((font.getStyle() & 2) != 0)
			buffer = "italic";
		style.append(String.format(" fo:font-style=\"%s\"", buffer));
		buffer = "normal";
		if ((font.getStyle() & 1) != 0)
			buffer = "bold";
		style.append(String.format(" fo:font-weight=\"%s\"", buffer));
		style.append(String.format(" style:font-name=\"%s\"", font.getName()));
		if ((font.getStyle() & 8) != 0)
			style.append(" style:text-line-through-type=\"single\" style:text-line-through-style=\"solid\"");
		buffer = "none";
		if ((font.getStyle() & 4) != 0)
			buffer = "solid";
		style.append(String.format(" style:text-underline-style=\"%s\"", buffer));
		// Underline color and continuous mode are added only together with a solid underline.
		if (buffer.equals("solid"))
		{
			style.append(" style:text-underline-color=\"font-color\"");
			style.append(" style:text-underline-mode=\"continuous\"");
		}
		style.append("/></style:style>");
		this._stylesAutomaticStylesContent.append(style.toString());
		text.append(String.format("<text:span text:style-name=\"T%d\">", _styleIndex));
		// with section-specific numbering the tag is filled in per master page later
		text.append((_enumStart >=0 ? "%s" : pageNumberTag));
		text.append("</text:span>");
		text.append("</text:p>");
		if (_headerFooterKind != HEADERFOOTER_FIRST)
			_nextPagesHeaderFooter.append(text.toString());
		// On the title page the placeholder is resolved at once: numbering that runs document-wide
		// or starts at section 0 keeps the page-number field, and a later start leaves it empty;
		// for example enumSection 2 gives no number on MPF0.
		if (pageNumber.getFromFirstPage() && _headerFooterKind != HEADERFOOTER_NEXT)
			_titlePageHeaderFooter.append(text.toString().replace("%s", _enumStart <= 0 ? pageNumberTag : ""));
	}

	/**
	 * Opens a footer in the buffer or buffers chosen by _headerFooterKind and, when page numbers
	 * are enabled with location 1, writes the number as the footer's first paragraph. The page
	 * number settings come from the first section.
	 */
	private void beginSectionFooter() throws Exception
	{
		// _footerStarted keeps beginParagraph and beginTable from switching to the body while
		// footer content is generated.
		_footerStarted = true;
		_writingTarget = WRITING_TARGET_FOOTER;
		if (_headerFooterKind == HEADERFOOTER_ALL)
		{
			_titlePageHeaderFooter.append("<style:footer>");
			_nextPagesHeaderFooter.append("<style:footer>");
		}
		else
			if (_headerFooterKind == HEADERFOOTER_FIRST)
				_titlePageHeaderFooter.append("<style:footer>");
			else
				_nextPagesHeaderFooter.append("<style:footer>");
		PageNumbers pageNumber = _firstSection.getPageNumbers();
		if (pageNumber.enabled)
		{
			if (pageNumber.location == 1)
				writePageNumber(pageNumber);
		}
	}

	/**
	 * Header counterpart of beginSectionFooter; page numbers with location 0 are placed at the top
	 * of the header.
	 */
	private void beginSectionHeader() throws Exception
	{
		_headerStarted = true;
		_writingTarget = WRITING_TARGET_HEADER;
		if (_headerFooterKind == HEADERFOOTER_ALL)
		{
			_titlePageHeaderFooter.append("<style:header>");
			_nextPagesHeaderFooter.append("<style:header>");
		}
		else
			if (_headerFooterKind == HEADERFOOTER_FIRST)
				_titlePageHeaderFooter.append("<style:header>");
			else
				_nextPagesHeaderFooter.append("<style:header>");
		PageNumbers pageNumber = _firstSection.getPageNumbers();
		if (pageNumber.enabled)
		{
			if (pageNumber.location == 0)
				writePageNumber(pageNumber);
		}
	}

	/**
	 * Closes a still-open body and advances _sectionIndex, so the next section's layout, master
	 * page and paragraph style keys use the next number.
	 */
	private void endSection()
	{
		if (_sectionBodyStarted)
			this.endSectionBody();
		this._sectionIndex++;
	}

	private void endSectionBody()
	{
		if (_isEmptyBody)
		{
		}
		// Clearing the flag keeps endSection from closing the body a second time.
		this._sectionBodyStarted = false;
	}

	/**
	 * Closes the footer in the same buffers beginSectionFooter opened it in, so _headerFooterKind
	 * must not change between the two calls.
	 */
	private void endSectionFooter() throws Exception
	{
		if (_headerFooterKind == HEADERFOOTER_ALL)
		{
			_titlePageHeaderFooter.append("</style:footer>");
			_nextPagesHeaderFooter.append("</style:footer>");
		}
		else
			if (_headerFooterKind == HEADERFOOTER_FIRST)
				_titlePageHeaderFooter.append("</style:footer>");
			else
				_nextPagesHeaderFooter.append("</style:footer>");
		this._footerStarted = false;
	}

	/**
	 * Header counterpart of endSectionFooter, with the same requirement that _headerFooterKind is
	 * unchanged since beginSectionHeader.
	 */
	private void endSectionHeader() throws Exception
	{
		if (_headerFooterKind == HEADERFOOTER_ALL)
		{
			_titlePageHeaderFooter.append("</style:header>");
			_nextPagesHeaderFooter.append("</style:header>");
		}
		else
			if (_headerFooterKind == HEADERFOOTER_FIRST)
				_titlePageHeaderFooter.append("</style:header>");
			else
				_nextPagesHeaderFooter.append("</style:header>");
		this._headerStarted = false;
	}

	/**
	 * The mimetype entry holds the bare media type with no trailing newline and is the first entry
	 * generateBody writes.
	 */
	private void putMimeType() throws Exception
	{
		_zipOutputStream.putNextEntry(new ZipEntry("mimetype"));
		_zipOutputStream.write("application/vnd.oasis.opendocument.text".getBytes("UTF-8"));
	}

	/**
	 * meta.xml records the creation date taken from DateTime at generation time and leaves the
	 * creator fields empty.
	 */
	private void putMeta() throws Exception
	{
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
		content.append(DateTime.toString(DateTime.currentDate()));
		content.append("        </meta:creation-date>");
		content.append("        <dc:date></dc:date>");
		content.append("        <meta:template xlink:href=\"Normal\" xlink:type=\"simple\"/>");
		content.append("    </office:meta>");
		content.append("</office:document-meta>");
		_zipOutputStream.write(content.toString().getBytes("UTF-8"));
	}

	/**
	 * settings.xml is fixed apart from ZoomFactor, which comes from _zoom: the first section's
	 * zoom, or 100 when no section was seen.
	 */
	private void putSettings() throws Exception
	{
		_zipOutputStream.putNextEntry(new ZipEntry("settings.xml"));
		StringBuilder content = new StringBuilder();
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		content.append("<office:document-settings");
		content.append("    office:version=\"1.1\"");
		content.append("    xmlns:anim=\"urn:oasis:names:tc:opendocument:xmlns:animation:1.0\"");
		content.append("    xmlns:chart=\"urn:oasis:names:tc:opendocument:xmlns:chart:1.0\"");
		content.append("    xmlns:config=\"urn:oasis:names:tc:opendocument:xmlns:config:1.0\"");
		content.append("    xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
		content.append("    xmlns:dr3d=\"urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0\"");
		content.append("    xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\"");
		content.append("    xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\"");
		content.append("    xmlns:form=\"urn:oasis:names:tc:opendocument:xmlns:form:1.0\"");
		content.append("    xmlns:math=\"http://www.w3.org/1998/Math/MathML\"");
		content.append("    xmlns:meta=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\"");
		content.append("    xmlns:number=\"urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0\"");
		content.append("    xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"");
		content.append("    xmlns:presentation=\"urn:oasis:names:tc:opendocument:xmlns:presentation:1.0\"");
		content.append("    xmlns:script=\"urn:oasis:names:tc:opendocument:xmlns:script:1.0\"");
		content.append("    xmlns:smil=\"urn:oasis:names:tc:opendocument:xmlns:smil-compatible:1.0\"");
		content.append("    xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\"");
		content.append("    xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\"");
		content.append("    xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\"");
		content.append("    xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"");
		content.append("    xmlns:xforms=\"http://www.w3.org/2002/xforms\"");
		content.append("    xmlns:xlink=\"http://www.w3.org/1999/xlink\">");
		content.append("    <office:settings>");
		content.append("        <config:config-item-set config:name=\"ooo:view-settings\">");
		content.append("            <config:config-item config:name=\"InBrowseMode\" config:type=\"boolean\">false</config:config-item>");
		content.append("            <config:config-item-map-indexed config:name=\"Views\">");
		content.append("                <config:config-item-map-entry>");
		content.append("                    <config:config-item config:name=\"ViewId\" config:type=\"string\">view2</config:config-item>");
		content.append("                    <config:config-item config:name=\"ZoomType\" config:type=\"short\">0</config:config-item>");
		content.append("                    <config:config-item config:name=\"ViewLayoutColumns\" config:type=\"short\">1</config:config-item>");
		content.append("                    <config:config-item config:name=\"ViewLayoutBookMode\" config:type=\"boolean\">false</config:config-item>");
		content.append(String.format("      <config:config-item config:name=\"ZoomFactor\" config:type=\"short\">%d</config:config-item>", _zoom));
		content.append("                    <config:config-item config:name=\"IsSelectedFrame\" config:type=\"boolean\">false</config:config-item>");
		content.append("                </config:config-item-map-entry>");
		content.append("            </config:config-item-map-indexed>");
		content.append("        </config:config-item-set>");
		content.append("    </office:settings>");
		content.append("</office:document-settings>");
		_zipOutputStream.write(content.toString().getBytes("UTF-8"));
	}

	/**
	 * Builds the fr1 graphic style used by every background frame. Top and left margins are
	 * divided by 10 and printed as whole centimetres with %.0f, which rounds half up: 25 becomes
	 * 3cm and 24 becomes 2cm.
	 */
	private String getBGImageStyleTemplate()
	{
		StringBuilder content = new StringBuilder();
		content.append("<style:style style:name=\"fr1\" style:parent-style-name=\"Graphics\"");
		content.append(" style:family=\"graphic\">");
		content.append("<style:graphic-properties");
		content.append(" draw:color-mode=\"standard\" draw:image-opacity=\"100%\"");
		content.append(" draw:color-inversion=\"false\" draw:gamma=\"100%\"");
		content.append(" draw:blue=\"0%\" draw:green=\"0%\" draw:red=\"0%\"");
		content.append(" draw:contrast=\"0%\" draw:luminance=\"0%\"");
		content.append(" fo:clip=\"rect(0cm, 0cm, 0cm, 0cm)\"");
		content.append(" style:mirror=\"none\" draw:shadow-opacity=\"100%\"");
		content.append(" style:shadow=\"none\" draw:fill-image-height=\"0cm\"");
		content.append(" draw:fill-image-width=\"0cm\" style:horizontal-rel=\"paragraph\"");
		content.append(" style:horizontal-pos=\"center\" style:vertical-rel=\"page\"");
		content.append(" style:vertical-pos=\"top\" style:number-wrapped-paragraphs=\"no-limit\"");
		content.append(" style:wrap=\"run-through\" style:run-through=\"background\"");
		content.append(String.format(" fo:margin-bottom=\"0cm\" fo:margin-top=\"%.0fcm\"", _firstSection.getBGTop() / 10.0));
		content.append(String.format(" fo:margin-right=\"0cm\" fo:margin-left=\"%.0fcm\"/>", _firstSection.getBGLeft() / 10.0));
		content.append("</style:style>");
		return content.toString();
	}

	/**
	 * Prologue of styles.xml with the shared styles: LineBreak forces a page break before its
	 * paragraph and is what generatePageBreak emits, and ImageInsertion is a graphic style. The
	 * document-styles root element is left open and closed in generateBody.
	 */
	private String getStylesTemplate()
	{
		StringBuilder content = new StringBuilder();
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		content.append("<office:document-styles");
		content.append("    xmlns:anim=\"urn:oasis:names:tc:opendocument:xmlns:animation:1.0\"");
		content.append("    xmlns:chart=\"urn:oasis:names:tc:opendocument:xmlns:chart:1.0\"");
		content.append("    xmlns:config=\"urn:oasis:names:tc:opendocument:xmlns:config:1.0\"");
		content.append("    xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
		content.append("    xmlns:dr3d=\"urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0\"");
		content.append("    xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\"");
		content.append("    xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\"");
		content.append("    xmlns:form=\"urn:oasis:names:tc:opendocument:xmlns:form:1.0\"");
		content.append("    xmlns:math=\"http://www.w3.org/1998/Math/MathML\"");
		content.append("    xmlns:meta=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\"");
		content.append("    xmlns:number=\"urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0\"");
		content.append("    xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"");
		content.append("    xmlns:presentation=\"urn:oasis:names:tc:opendocument:xmlns:presentation:1.0\"");
		content.append("    xmlns:script=\"urn:oasis:names:tc:opendocument:xmlns:script:1.0\"");
		content.append("    xmlns:smil=\"urn:oasis:names:tc:opendocument:xmlns:smil-compatible:1.0\"");
		content.append("    xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\"");
		content.append("    xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\"");
		content.append("    xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\"");
		content.append("    xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"");
		content.append("    xmlns:xforms=\"http://www.w3.org/2002/xforms\"");
		content.append("    xmlns:xlink=\"http://www.w3.org/1999/xlink\">");
		content.append("<office:styles>");
		content.append("<style:style");
		content.append("    style:name=\"LineBreak\"");
		content.append("    style:family=\"paragraph\"");
		content.append("    style:display-name=\"LineBreak\">");
		content.append("<style:paragraph-properties");
		content.append("    fo:break-before=\"page\"/>");
		content.append("</style:style>");
		content.append("<style:style");
		content.append("    style:name=\"ImageInsertion\"");
		content.append("    style:family=\"graphic\"");
		content.append("    style:parent-style-name=\"Graphics\">");
		content.append("<style:graphic-properties");
		content.append("    draw:color-mode=\"standard\"");
		content.append("    draw:image-opacity=\"100%\"");
		content.append("    draw:color-inversion=\"false\"");
		content.append("    draw:gamma=\"100%\"");
		content.append("    draw:blue=\"0%\"");
		content.append("    draw:green=\"0%\"");
		content.append("    draw:red=\"0%\"");
		content.append("    draw:contrast=\"0%\"");
		content.append("    draw:luminance=\"0%\"");
		content.append("    fo:clip=\"rect(0cm, 0cm, 0cm, 0cm)\"");
		content.append("    style:mirror=\"none\"");
		content.append("    style:horizontal-rel=\"paragraph\"");
		content.append("    style:horizontal-pos=\"from-left\"");
		content.append("    style:vertical-rel=\"paragraph\"");
		content.append("    style:vertical-pos=\"from-top\"/>");
		content.append("</style:style>");
		content.append("</office:styles>");
		return content.toString();
	}

	/**
	 * Manifest prologue listing the fixed entries; media entries are appended by writeBGImage and
	 * insertPicture, and the root is closed in generateBody.
	 */
	private String getManifestTemplate()
	{
		StringBuilder content = new StringBuilder();
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		content.append("<manifest:manifest");
		content.append("    xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">");
		content.append("    <manifest:file-entry");
		content.append("        manifest:full-path=\"/\"");
		content.append("        manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>");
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
	 * content.xml prologue with only the root start tag and its namespaces, closed after the body
	 * in generateBody.
	 */
	private String getContentTemplate()
	{
		StringBuilder content = new StringBuilder();
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		content.append("<office:document-content");
		content.append("    xmlns:anim=\"urn:oasis:names:tc:opendocument:xmlns:animation:1.0\"");
		content.append("    xmlns:chart=\"urn:oasis:names:tc:opendocument:xmlns:chart:1.0\"");
		content.append("    xmlns:config=\"urn:oasis:names:tc:opendocument:xmlns:config:1.0\"");
		content.append("    xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
		content.append("    xmlns:dr3d=\"urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0\"");
		content.append("    xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\"");
		content.append("    xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\"");
		content.append("    xmlns:form=\"urn:oasis:names:tc:opendocument:xmlns:form:1.0\"");
		content.append("    xmlns:math=\"http://www.w3.org/1998/Math/MathML\"");
		content.append("    xmlns:meta=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\"");
		content.append("    xmlns:number=\"urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0\"");
		content.append("    xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"");
		content.append("    xmlns:presentation=\"urn:oasis:names:tc:opendocument:xmlns:presentation:1.0\"");
		content.append("    xmlns:script=\"urn:oasis:names:tc:opendocument:xmlns:script:1.0\"");
		content.append("    xmlns:smil=\"urn:oasis:names:tc:opendocument:xmlns:smil-compatible:1.0\"");
		content.append("    xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\"");
		content.append("    xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\"");
		content.append("    xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\"");
		content.append("    xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"");
		content.append("    xmlns:xforms=\"http://www.w3.org/2002/xforms\"");
		content.append("    xmlns:xlink=\"http://www.w3.org/1999/xlink\">");
		return content.toString();
	}

	/**
	 * styles.xml is the concatenation of prologue, automatic styles and master styles, in the
	 * order the format requires.
	 */
	private void putStyles() throws Exception
	{
		this._zipOutputStream.putNextEntry(new ZipEntry("styles.xml"));
		this._zipOutputStream.write(this._stylesHeadContent.toString().getBytes("UTF-8"));
		this._zipOutputStream.write(this._stylesAutomaticStylesContent.toString().getBytes("UTF-8"));
		this._zipOutputStream.write(this._stylesMasterStylesContent.toString().getBytes("UTF-8"));
	}

	/**
	 * content.xml is written the same way: prologue, automatic styles, then body.
	 */
	private void putContent() throws Exception
	{
		this._zipOutputStream.putNextEntry(new ZipEntry("content.xml"));
		this._zipOutputStream.write(this._contentHeadContent.toString().getBytes("UTF-8"));
		this._zipOutputStream.write(this._contentAutomaticStylesContent.toString().getBytes("UTF-8"));
		this._zipOutputStream.write(this._contentBodyContent.toString().getBytes("UTF-8"));
	}

	/**
	 * An explicit directory entry precedes the manifest file itself.
	 */
	private void putManifest() throws Exception
	{
		this._zipOutputStream.putNextEntry(new ZipEntry("META-INF/"));
		this._zipOutputStream.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
		this._zipOutputStream.write(_manifestContent.toString().getBytes("UTF-8"));
	}

	/**
	 * Media entries are written only when images were registered. The i-th file name is paired
	 * with doc.getImageContent(i), which relies on every doc.addImage call in this class being
	 * matched by exactly one name added to _mediaFileNames, in the same order.
	 */
	private void putMedia() throws Exception
	{
		if (!_mediaFileNames.isEmpty())
		{
			this._zipOutputStream.putNextEntry(new ZipEntry("media/"));
			for (int i = 0; i < _mediaFileNames.size(); i++)
			{
				this._zipOutputStream.putNextEntry(new ZipEntry("media/" + _mediaFileNames.get(i)));
				this._zipOutputStream.write(doc.getImageContent(i));
			}
		}
	}

	/**
	 * MPF0 uses the first section's layout PL0 and names MP0 as its next master page, so after the
	 * title page the pages continue with section 0's master page.
	 */
	private void startFooterHeaderBuilding() throws Exception
	{
		_titlePageHeaderFooter.append("<style:master-page style:name=\"MPF0\" style:page-layout-name=\"PL0\" style:next-style-name=\"MP0\">");
		// format template, instantiated once per section in finishFooterHeaderBuilding
		_nextPagesHeaderFooter.append("<style:master-page style:name=\"MP%d\" style:page-layout-name=\"PL%d\">");
	}

	/**
	 * Closes both master-page buffers, adds MPF0 only when a title page was requested, then
	 * formats the MP template once per section with the section index as both master page number
	 * and layout number.
	 */
	private void finishFooterHeaderBuilding() throws Exception
	{
		_titlePageHeaderFooter.append("</style:master-page>");
		_nextPagesHeaderFooter.append("</style:master-page>");
		if (_isTitlePage)
			_stylesMasterStylesContent.append(_titlePageHeaderFooter);
		// Without section-specific numbering the template has only its two %d slots. With it, a
		// third %s slot from writePageNumber receives the page-number field for sections at or
		// after _enumStart and nothing before; for example with three sections and _enumStart 1,
		// MP0 gets no number while MP1 and MP2 do. The %% escapes from appendContent turn back
		// into single % here.
		for (int i = 0; i < _sectionIndex; i++)
			if (this._enumStart < 0)
				_stylesMasterStylesContent.append(String.format(_nextPagesHeaderFooter.toString(), i, i ));
			else
				_stylesMasterStylesContent.append(String.format(_nextPagesHeaderFooter.toString(), i, i, _enumStart <= i ? pageNumberTag : ""));
	}

	/**
	 * Page layout PL<n> for the current section: orientation, size and margins converted from
	 * millimetres to inches, arabic page numbers, and dynamic header and footer spacing. For
	 * example a 210 mm width becomes 8.267in.
	 */
	private String getStylePageLayout( DocSection section ) throws Exception
	{
		StringBuilder content = new StringBuilder();
		String buffer;
		content.append(String.format("<style:page-layout style:name=\"PL%d\">", _sectionIndex));
		content.append("<style:page-layout-properties");
		if (section.getOrientation() == ReportPageOrientation.PORTRAIT)
			buffer = "portrait";
		else
			buffer = "landscape";
		content.append(String.format(" style:print-orientation=\"%s\"", buffer));
		buffer = getInchStrFromMM(section.getPageWidth());
		content.append(String.format(" fo:page-width=\"%sin\"", buffer));
		buffer = getInchStrFromMM(section.getPageHeight());
		content.append(String.format(" fo:page-height=\"%sin\"", buffer));
		buffer = getInchStrFromMM(section.margins().getLeft());
		content.append(String.format(" fo:margin-left=\"%sin\"", buffer));
		buffer = getInchStrFromMM(section.margins().getRight());
		content.append(String.format(" fo:margin-right=\"%sin\"", buffer));
		buffer = getInchStrFromMM(section.margins().getTop());
		content.append(String.format(" fo:margin-top=\"%sin\"", buffer));
		buffer = getInchStrFromMM(section.margins().getBottom());
		content.append(String.format(" fo:margin-bottom=\"%sin\"", buffer));
		content.append(" style:num-format=\"1\"");
		content.append("></style:page-layout-properties>");
		content.append("<style:header-style>");
		content.append("<style:header-footer-properties");
		content.append(" style:dynamic-spacing=\"true\"/>");
		content.append("</style:header-style>");
		content.append("<style:footer-style>");
		content.append("<style:header-footer-properties");
		content.append(" style:dynamic-spacing=\"true\"/>");
		content.append("</style:footer-style>");
		content.append("</style:page-layout>");
		return content.toString();
	}

	/**
	 * Page breaks are empty paragraphs in the LineBreak style defined in styles.xml; the markup is
	 * appended straight to the body buffer.
	 */
	private void generatePageBreak() throws Exception
	{
		this._contentBodyContent.append("<text:p text:style-name=\"LineBreak\"/>");
	}

	/**
	 * Dispatches top-level components: paragraphs, page breaks and tables are generated, bare text
	 * raises an InformException, and any other type, images included, produces nothing.
	 */
	private void generateComponents( Iterable<? extends DocComponent> components ) throws Exception
	{
		for (DocComponent cm: components)
			switch (cm.getType())
			{
				case PARAGRAPH:
				{
					this.generateParagraph((DocParagraph) cm);
					break;
				}
				case PageBreak:
				{
					this.generatePageBreak();
					break;
				}
				case TABLE:
				{
					this.generateTable((DocTable) cm);
					break;
				}
				case TEXT:
				{
					throw new InformException("Попытка вставки текста вне параграфа");
				}
				default:
					break;
			}
	}

	private void beginParagraph( DocParagraph p ) throws Exception
	{
		// Content that arrives outside any header or footer before the body was started switches
		// the target to the body.
		if (!_headerStarted && !_footerStarted && !_sectionBodyStarted)
			beginSectionBody();
		_bodyParagStarted = true;
		// The style key includes the title page flag (set only for section 0), whether the section
		// link was already made, the placement and the section index, so the first body paragraph
		// of a section gets its own style carrying the master-page-name.
		ParagraphStyleEntry entry = _paragraphStyleTable.add(p, _isTitlePage && (_sectionIndex == 0), _isLink, _writingTarget == WRITING_TARGET_BODY, _sectionIndex);
		// After the first body paragraph the section counts as linked, and later paragraphs reuse
		// styles without a master-page-name.
		if (!_isLink && _writingTarget == WRITING_TARGET_BODY)
			_isLink = true;
		String buffer = String.format("<text:p text:style-name=\"%s\">", entry.getStyleName());
		// Body styles go to content.xml and header/footer styles to styles.xml, next to the master
		// pages that use them; an entry found in the table was already written and is skipped.
		if (_writingTarget == WRITING_TARGET_BODY)
		{
			if (!entry._isExists)
				_contentAutomaticStylesContent.append(entry.getStyleDef());
		}
		else if (!entry._isExists)
			_stylesAutomaticStylesContent.append(entry.getStyleDef());
		appendContent(buffer);
		// Remembers the paragraph alignment so insertPicture can centre images placed in it.
		_imageDef.horzAlign = p.align();
	}

	private void endParagraph() throws Exception
	{
		String buffer = "</text:p>";
		appendContent(buffer);
		_bodyParagStarted = false;
	}

	/**
	 * Escapes &, < and >, and turns a tab into text:tab and a newline into text:line-break; for
	 * example "a<b\tc" becomes "a&lt;b<text:tab/>c". Empty text returns an empty string.
	 */
	private String changeSpecSymb( String text ) throws Exception
	{
		if (text.isEmpty())
			return "";
		StringBuilder retval = new StringBuilder();
		int count = text.length();
		// Text starting with a space first gets a text:s element whose count is the length of the
		// leading run.
		boolean isSpace = text.charAt(0) == ' ';
		int spaceCount = 0;
		if (isSpace)
		{
			for (int i = 0; i < count; i++)
				if (!((text.charAt(i) == ' ') || (text.charAt(0) == '\t')))
					break;
				else
					spaceCount++;
			retval.append(String.format("<text:s text:c=\"%d\"/>", spaceCount));
		}
		char sym;
		for (int i = 0; i < count; i++)
		{
			sym = text.charAt(i);
			switch (sym)
			{
				case '&':
				{
					retval.append("&amp;");
					break;
				}
				case '<':
				{
					retval.append("&lt;");
					break;
				}
				case '>':
				{
					retval.append("&gt;");
					break;
				}
				case '\t':
				{
					retval.append("<text:tab/>");
					break;
				}
				case '\n':
				{
					retval.append("<text:line-break/>");
					break;
				}
				default:
					retval.append(sym);
			}
		}
		return retval.toString();
	}

	/**
	 * Writes one text run with a deduplicated T style for its font and fill color.
	 */
	private void writeText( DocText text ) throws Exception
	{
		// Placement is part of the key, so the same font used in the body and in a header yields
		// two entries, one defined in content.xml and one in styles.xml.
		TextStyleEntry entry = _textStyleTable.add(text.getFont(), text.getColor(), _writingTarget == WRITING_TARGET_BODY);
		if (!entry._isExists)
		{
			if (_writingTarget == WRITING_TARGET_BODY)
				 _contentAutomaticStylesContent.append(entry.getStyleDef());
			else
				_stylesAutomaticStylesContent.append(entry.getStyleDef());
		}
		String buffer;
		// Field kind 1 becomes a page-number field and 2 a page-count field, both styled but
		// without the run's text; any other kind writes the escaped text inside a span.
		switch (text.getDocumentWriterFiedKind())
		{
			case 1:
			{
				buffer = String.format("<text:page-number text:style-name=\"%s\"></text:page-number>", entry.getStyleName());
				break;
			}
			case 2:
			{
				buffer = String.format("<text:page-count text:style-name=\"%s\"></text:page-count>", entry.getStyleName());
				break;
			}
			default:
			{
				buffer = String.format("<text:span text:style-name=\"%s\">%s</text:span>", entry.getStyleName(), changeSpecSymb(text.getText()));
				break;
			}
		}
		appendContent(buffer);
	}

	/**
	 * Adds a page-anchored frame showing the background image. Missing data returns without
	 * output, and data ImageInfo cannot recognise throws.
	 */
	private void writeBGImage( DocSection section, int index) throws Exception
	{
		byte[] data = section.getBGImageContent();
		if (data == null)
			return;
		int pixelWidth, pixelHeight;
		ByteArrayInputStream bs = new ByteArrayInputStream(data);
		ImageInfo ii = new ImageInfo();
		ii.setInput(bs);
		if (!ii.check())
			throw new Exception("Unsupported image format");
		// The image is registered in doc, the manifest and the media list only on the first call;
		// later pages reuse the same media file name.
		if (bgImageFileName.isEmpty())
		{
			DocImage im = new DocImage(doc);
			im.setImageContent(data);
			doc.addImage(im);
		}
		pixelWidth = ii.getWidth();
		pixelHeight = ii.getHeight();
		double width = section.getBGWidth();
		double height = section.getBGHeight();
		// When either configured size is zero, both are derived from the pixel size; for example
		// 719 by 1000 pixels gives about 200 by 278 mm.
		if ((height == 0) || (width == 0))
		{
			width = strangePixelsToMM(pixelWidth);
			height = strangePixelsToMM(pixelHeight);
		}
		StringBuilder style = new StringBuilder();
		if (bgImageFileName.isEmpty())
		{
			// The file name combines the id doc assigned to the image just added with the detected
			// format name.
			bgImageFileName = String.format("image%d.%s", doc.getLastImageId(), ii.getFormatName());
			_mediaFileNames.add(bgImageFileName);
			style.append("<manifest:file-entry");
			style.append(String.format(" manifest:media-type=\"%s\"", ii.getMimeType()));
			style.append(String.format(" manifest:full-path=\"media/%s\"", bgImageFileName));
			style.append("/>");
			_manifestContent.append(style.toString());
		}
		style = new StringBuilder();
		style.append("<draw:frame text:anchor-type=\"page\"");
		style.append(String.format(" text:anchor-page-number=\"%d\"", index));
		style.append(" draw:style-name=\"fr1\"");
		// Sizes are printed as whole millimetres.
		style.append(String.format(" svg:width=\"%.0fmm\"", width));
		style.append(String.format(" svg:height=\"%.0fmm\">", height));
		style.append("<draw:image xlink:actuate=\"onLoad\"");
		style.append(" xlink:show=\"embed\" xlink:type=\"simple\"");
		style.append(String.format(" xlink:href=\"media/%s\"/>", bgImageFileName));
		style.append("</draw:frame>");
		appendContent(style.toString());
	}

	/**
	 * Embeds an image as a character-anchored frame and registers it as a new media file on every
	 * call, even when the same data was inserted before.
	 */
	private void insertPicture( DocImage im ) throws Exception
	{
		byte[] data = im.getImageContent();
		if (data == null)
			return;
		int pixelWidth, pixelHeight;
		ImageInfo ii = new ImageInfo();
		String mimeType = "";
		String fileExt = "";
		// types 3 (WMF) and 4 (EMF) are not inspected by ImageInfo
		if ((im.getImageType() == 4) || (im.getImageType() == 3))
			if (im.getImageType() == 3)
			{
				fileExt = "WMF";
				mimeType = "image/x-wmf";
			}
			else
			{
				fileExt = "EMF";
				mimeType = "image/x-emf";
			}
		else
		{
			ByteArrayInputStream bs = new ByteArrayInputStream(data);
			ii.setInput(bs);
			// Other types must be recognised by ImageInfo, which also supplies the extension,
			// media type and pixel size.
			if (!ii.check())
				throw new Exception("Unsupported image format");
			fileExt = ii.getFormatName();
			mimeType = ii.getMimeType();
		}
		doc.addImage(im);
		double width = im.getWidth();
		double height = im.getHeight();
		// Only probed formats can fall back to the pixel size; for types 3 and 4 a zero width or
		// height is written as given.
		if ((im.getImageType() != 4) && (im.getImageType() != 3))
		{
			pixelWidth = ii.getWidth();
			pixelHeight = ii.getHeight();
			if ((height == 0) || (width == 0))
			{
				width = strangePixelsToMM(pixelWidth);
				height = strangePixelsToMM(pixelHeight);
			}
		}
		StringBuilder style = new StringBuilder();
		String fileName = String.format("image%d.%s", doc.getLastImageId(), fileExt);
		_mediaFileNames.add(fileName);
		style.append("<manifest:file-entry");
		style.append(String.format(" manifest:media-type=\"%s\"", mimeType));
		style.append(String.format(" manifest:full-path=\"media/%s\"", fileName));
		style.append("/>");
		_manifestContent.append(style.toString());
		style = new StringBuilder();
		style.append("<draw:frame text:anchor-type=\"as-char\"");
		// Multi-cell images are pinned at the origin of their anchor.
		if (im.getUseMultiCell())
		{
			style.append(String.format(" svg:y=\"%.0fmm\"", 0.0));
			style.append(String.format(" svg:x=\"%.0fmm\"", 0.0));
		}
		else
		{
			// Inside a cell, or whenever a row height has been recorded, the frame is offset
			// within the cell using the geometry beginRow and beginCell stored in _imageDef.
			if (_tableCellStarted || (_imageDef.cellHeight != 0))
			{
				double y, x;
				double cellHeight = _imageDef.cellHeight;
				double cellWidth = _imageDef.cellWidth;
				HorizontalAlign horAlign = _imageDef.horzAlign;
				VerticalAlign verAlign = _imageDef.vertAlign;
				// LEFT and WIDTH keep the image at the left margin and any other alignment centres
				// it; for example cell width 50, image width 20 and left margin 2 give x = 2 + 15
				// = 17 mm.
				switch (horAlign)
				{
					case LEFT:
					case WIDTH:
					{
						x = _imageDef.marginLeft;
						break;
					}
					default:
					{
						x = _imageDef.marginLeft + (cellWidth - width) / 2.0;
						break;
					}
				}
				// TOP uses the top margin, BOTTOM keeps the bottom margin below the image, and
				// anything else centres it; for example cell height 30, margins 1 and 1 and image
				// height 10 give y = 9. beginCell sets DEFAULT, so cell images take the centred
				// case.
				switch (verAlign)
				{
					case TOP:
					{
						y = _imageDef.marginTop;
						break;
					}
					case BOTTOM:
					{
						y = cellHeight - height - _imageDef.marginBottom;
						break;
					}
					default:
					{
						y = (cellHeight - _imageDef.marginTop - _imageDef.marginBottom - height) / 2.0;
						break;
					}
				}
				style.append(String.format(" svg:y=\"%.0fmm\"", y));
				style.append(String.format(" svg:x=\"%.0fmm\"", x));
			}
		}
		style.append(String.format(" svg:width=\"%.0fmm\"", width));
		style.append(String.format(" svg:height=\"%.0fmm\">", height));
		style.append("<draw:image xlink:actuate=\"onLoad\"");
		style.append(" xlink:show=\"embed\" xlink:type=\"simple\"");
		style.append(String.format(" xlink:href=\"media/%s\"/>", fileName));
		style.append("</draw:frame>");
		appendContent(style.toString());
	}

	/**
	 * Writes a paragraph and its inline content: images and text runs are allowed, nested
	 * paragraphs or tables throw an InformException, and other types are ignored.
	 */
	private void generateParagraph( DocParagraph p ) throws Exception
	{
		beginParagraph(p);
		for (DocComponent cm: p.components())
			switch (cm.getType())
			{
				case IMAGE:
				{
					insertPicture((DocImage) cm);
					break;
				}
				case PARAGRAPH:
				{
					throw new InformException("Попытка вставки параграфа в параграф");
				}
				case TABLE:
				{
					throw new InformException("Попытка вставки таблицы в параграф");
				}
				case TEXT:
				{
					writeText((DocText) cm);
					break;
				}
				default:
					break;
			}
		endParagraph();
	}

	/**
	 * Writes a table row by row. Cells with column index -1 produce no output, and the gaps they
	 * leave are filled with covered cells by beginCell and endRow. Each cell's content sits in the
	 * paragraph beginCell opens and endCell closes, and cells accept the same inline content as
	 * paragraphs.
	 */
	private void generateTable( DocTable table ) throws Exception
	{
		beginTable(table);
		for (DocRow row: table.rows())
		{
			beginRow(row);
			for (DocCell cell: row.getCells())
			{
				if (cell.getColIdx() == -1)
					continue;
				beginCell(cell);
				for (DocComponent cm: cell.components())
					switch (cm.getType())
					{
						case IMAGE:
						{
							insertPicture((DocImage) cm);
							break;
						}
						case PARAGRAPH:
						{
							throw new InformException("Попытка вставки параграфа в ячейку");
						}
						case TABLE:
						{
							throw new InformException("Попытка вставки таблицы в ячейку");
						}
						case TEXT:
						{
							writeText((DocText) cm);
							break;
						}
						default:
							break;
					}
				endCell();
			}
			endRow();
		}
		endTable();
	}

	/**
	 * Opens a table with its style, its column styles and, for repeating header rows, the
	 * header-rows group.
	 */
	private void beginTable( DocTable table ) throws Exception
	{
		if (!_headerStarted && !_footerStarted && !_sectionBodyStarted)
			beginSectionBody();
		// Repeated header rows are accepted only in the body, which is why beginRow and endTable
		// can append the closing header tag straight to the body buffer.
		if (table.transport_header && (_writingTarget != WRITING_TARGET_BODY))
			throw new InformException("Попытка вставки заголовка таблицы в колонтитулах");
		_transportHeader = table.transport_header;
		if (_transportHeader)
			_tableHeaderOpen = true;
		_styleIndex++;
		StringBuilder style = new StringBuilder();
		StringBuilder text = new StringBuilder();
		String buffer;
		style.append("<style:style");
		style.append(String.format(" style:name=\"Table%d\"", _styleIndex));
		boolean specificEnum = false;
		// As with paragraphs, the first body element of a section carries the master-page-name:
		// MPF0 for the title page of section 0, otherwise MP<section>, plus page-number 1 when
		// numbering restarts at that section.
		if (!_isLink && (_writingTarget == WRITING_TARGET_BODY))
		{
			if (_isTitlePage && (_sectionIndex == 0))
				style.append(" style:master-page-name=\"MPF0\"");
			else
			{
				style.append(String.format(" style:master-page-name=\"MP%d\"", _sectionIndex));
				specificEnum = _enumStart == _sectionIndex;
			}
			_isLink = true;
		}
		style.append(" style:family=\"table\">");
		style.append("<style:table-properties");
		style.append(" table:border-model=\"collapsing\"");
		if (specificEnum)
			style.append(" style:page-number=\"1\" ");
		buffer = getColorString(table.getColor());
		if (!buffer.isEmpty())
			style.append(String.format(" fo:background-color=\"%s\"", buffer));
		buffer = getInchStrFromMM(table.bottomMargin());
		style.append(String.format(" fo:margin-bottom=\"%sin\"", buffer));
		switch (table.align())
		{
			case WIDTH:
			{
				buffer = "justify";
				break;
			}
			case CENTER:
			{
				buffer = "center";
				break;
			}
			case RIGHT:
			{
				buffer = "right";
				break;
			}
			default:
			{
				buffer = "left";
				break;
			}
		}
		style.append(String.format(" table:align=\"%s\"", buffer));
		// Table and column widths go through getInchStrFromMM like every other length in this
		// class.
		buffer = getInchStrFromMM(table.getTableWidth());
		style.append(String.format(" style:width=\"%sin\"", buffer));
		style.append("/></style:style>");
		buffer = String.format("<table:table table:style-name=\"Table%d\">", _styleIndex);
		if (_writingTarget == WRITING_TARGET_BODY)
			_contentAutomaticStylesContent.append(style.toString());
		else
			_stylesAutomaticStylesContent.append(style.toString());
		appendContent(buffer);
		style = new StringBuilder();
		text.append("<table:table-columns>");
		// Each column gets its own style with a fresh index, even when widths repeat.
		_tableColCount = table.getColumns().size();
		for (int i = 0; i < _tableColCount; i++)
		{
			this._styleIndex++;
			text.append(String.format("<table:table-column table:style-name=\"TableColumn%d\"/>", this._styleIndex));
			style.append("<style:style");
			style.append(String.format(" style:name=\"TableColumn%d\" style:family=\"table-column\">", this._styleIndex));
			style.append("<style:table-column-properties");
			style.append(String.format(" style:column-width=\"%sin\"/>", getInchStrFromMM(table.getColumns().get(i).getWidth())));
			style.append("</style:style>");
		}
		text.append("</table:table-columns>");
		// Rows from here on belong to the header group until beginRow meets a row whose rowType is
		// not 1.
		if (_transportHeader)
			text.append("<table:table-header-rows>");
		if (_writingTarget == WRITING_TARGET_BODY)
			_contentAutomaticStylesContent.append(style.toString());
		else
			_stylesAutomaticStylesContent.append(style.toString());
		appendContent(text.toString());
	}

	/**
	 * Closes a header-rows group that is still open, as when every row was a header row, and then
	 * the table.
	 */
	private void endTable() throws Exception
	{
		if (_transportHeader)
			if (_tableHeaderOpen)
			{
				_tableHeaderOpen = false;
				_contentBodyContent.append("</table:table-header-rows>");
			}
		this._transportHeader = false;
		this._tableHeaderOpen = false;
		String buffer = "</table:table>";
		appendContent(buffer);
		_transportHeader = false;
	}

	/**
	 * Opens a row, first closing the header group at the first non-header row.
	 */
	private void beginRow( DocRow row ) throws Exception
	{
		if (_transportHeader)
			if (_tableHeaderOpen)
				if (row.rowType != 1)
				{
					_tableHeaderOpen = false;
					_contentBodyContent.append("</table:table-header-rows>");
				}
		// Resetting to -1 lets a first cell at column 0 start without covered cells.
		_prevColIndex = -1;
		RowStyleEntry entry = _rowStyleTable.add(row, _writingTarget == WRITING_TARGET_BODY);
		String buffer = String.format("<table:table-row table:style-name=\"%s\">", entry.getStyleName());
		if (_writingTarget == WRITING_TARGET_BODY)
		{
			if (!entry._isExists)
				_contentAutomaticStylesContent.append(entry.getStyleDef());
		}
		else
			if (!entry._isExists)
				_stylesAutomaticStylesContent.append(entry.getStyleDef());
		appendContent(buffer);
		// The row height is kept for vertical placement of images in this row's cells.
		_imageDef.cellHeight = row.getHeight();
	}

	/**
	 * Pads the row with covered cells after the last written cell: with 4 columns and a last cell
	 * at index 1, 4 - 1 = 3 gives two covered cells for columns 2 and 3. A row with no cells gets
	 * one covered cell per column.
	 */
	private void endRow() throws Exception
	{
		int prevSpan = _tableColCount - _prevColIndex;
		String buffer = "";
		for (int i = 1; i < prevSpan; i++)
		{
			buffer = buffer.concat("<table:covered-table-cell/>");
		}
		if (!buffer.isEmpty())
			appendContent(buffer);
		buffer = "</table:table-row>";
		appendContent(buffer);
	}

	/**
	 * Emits covered cells for columns skipped since the previous cell, then the cell with its
	 * deduplicated style and spans, then opens a paragraph for its content.
	 */
	private void beginCell( DocCell cell ) throws Exception
	{
		// For example a previous cell at 0 and this cell at 3 give 3 - 0 = 3, so the loop adds two
		// covered cells, for columns 1 and 2.
		int prevSpan = cell.getColIdx() - _prevColIndex;
		String buffer = "";
		for (int i = 1; i < prevSpan; i++)
			buffer = buffer.concat("<table:covered-table-cell/>");
		if (!buffer.isEmpty())
			appendContent(buffer);
		_prevColIndex = cell.getColIdx();
		CellStyleEntry entry = _cellStyleTable.add(cell, _writingTarget == WRITING_TARGET_BODY);
		StringBuilder content = new StringBuilder();
		content.append(String.format("<table:table-cell table:style-name=\"%s\"", entry.getStyleName()));
		// Span attributes are written only for spans above 1.
		if (cell.colSpan() > 1)
			content.append(String.format(" table:number-columns-spanned=\"%d\"", cell.colSpan()));
		if (cell.rowSpan() > 1)
			content.append(String.format(" table:number-rows-spanned=\"%d\"", cell.rowSpan()));
		content.append(">");
		if (_writingTarget == WRITING_TARGET_BODY)
		{
			if (!entry._isExists)
				_contentAutomaticStylesContent.append(entry.getStyleDef());
		}
		else if (!entry._isExists)
			_stylesAutomaticStylesContent.append(entry.getStyleDef());
		appendContent(content.toString());
		// The cell's margins and horizontal alignment become a synthetic paragraph, so cell
		// content is styled like paragraph text.
		DocParagraph parag = new DocParagraph(_firstSection);
		TableMargins margins = cell.getCellMargins();
		parag.marginLeft(margins.getLeft());
		parag.marginRight(margins.getRight());
		parag.marginTop(margins.getTop());
		parag.marginBottom(margins.getBottom());
		parag.align(cell.horizontalAlign());
		beginParagraph(parag);
		// Image geometry is read back from the paragraph after beginParagraph, so insertPicture
		// can place images inside this cell.
		_imageDef.marginBottom = parag.marginBottom();
		_imageDef.marginLeft = parag.marginLeft();
		_imageDef.marginRight = parag.marginRight();
		_imageDef.marginTop = parag.marginTop();
		_imageDef.cellWidth = parag.getWidth();
		_imageDef.vertAlign = VerticalAlign.DEFAULT;
		_tableCellStarted = true;
	}

	/**
	 * Closes the synthetic paragraph before the cell and clears the cell flag that insertPicture
	 * checks.
	 */
	private void endCell() throws Exception
	{
		endParagraph();
		String buffer = "</table:table-cell>";
		appendContent(buffer);
		_tableCellStarted = false;
	}

	/**
	 * Routes markup by writing target: body to content.xml; headers and footers to the title-page
	 * buffer, the next-pages buffer, or both for ALL.
	 */
	private void appendContent( String buffer ) throws Exception
	{
		// _nextPagesHeaderFooter is later used as a format string, so literal '%' is escaped
		if (_writingTarget == WRITING_TARGET_BODY)
			_contentBodyContent.append(buffer);
		else
			if (_headerFooterKind == HEADERFOOTER_ALL)
			{
				_titlePageHeaderFooter.append(buffer);
				_nextPagesHeaderFooter.append(buffer.replace("%", "%%"));
			}
			else if (_headerFooterKind == HEADERFOOTER_FIRST)
				_titlePageHeaderFooter.append(buffer);
			else
				_nextPagesHeaderFooter.append(buffer.replace("%", "%%"));
	}

	/**
	 * Converts millimetres to inches and truncates the decimal text to at most three digits
	 * without rounding: 25 mm gives 0.98425... and becomes "0.984", while 25.4 mm gives "1.0".
	 */
	private static String getInchStrFromMM( double value ) throws Exception
	{
		int idx;
		String res = Double.toString(value / 25.4);
		idx = res.indexOf('.');
		if (idx >= 0)
		{
			int len = Math.min(idx + 4, res.length());
			res = res.substring(0, len);
		}
		return res;
	}

	// colors are stored as 0xBBGGRR; 536870911 marks "no color"
	private static String getColorString( int c ) throws Exception
	{
		// Negative values are treated the same way and give an empty string.
		if ((c == 536870911) || (c < 0))
			return "";
		// The low byte becomes red: 255 yields #FF0000 and 0xFF0000 yields #0000FF.
		return String.format("#%02X%02X%02X", c & 0xFF, (c >> 8) & 0xFF, (c >> 16) & 0xFF);
	}

	/**
	 * Used when an image has no explicit width or height.
	 */
	private static double strangePixelsToMM( int pixels )
	{
		return pixels / K_MMP096;
	}

	/**
	 * Folds the cell style attributes into one int by shifting 3 bits and XOR-ing each in;
	 * collisions are settled by CellStyleEntry.isEquals during lookup.
	 */
	private static int getCellStyleHash( DocCell cell )
	{
		int hash = cell.borders();
		hash = (hash << 3) ^ cell.getColor();
		hash = (hash << 3) ^ (cell.isCellWordWrap() ? 1 : 0);
		hash = (hash << 3) ^ cell.getVertAlign();
		hash = (hash << 3) ^ cell.getTextOrientation();
		return hash;
	}

	/**
	 * Builds the four fo:border attributes from a packed borders value through DocBorders. Style
	 * codes map as 1 dotted 0.25pt, 2 solid 0.25pt, 3 solid 1.00pt, 4 solid 1.75pt and 5 double
	 * 1.75pt, each followed by the side's color; any other code gives none.
	 */
	private String getBorderAttributes( int borders ) throws Exception
	{
		StringBuilder content = new StringBuilder();
		String buffer = getColorString(DocBorders.leftColor(doc, borders));
		content.append(" fo:border-left=\"");
		switch (DocBorders.leftStyle(borders))
		{
			case 2:
			{
				content.append("0.25pt solid ");
				content.append(buffer);
				break;
			}
			case 3:
			{
				content.append("1.00pt solid ");
				content.append(buffer);
				break;
			}
			case 4:
			{
				content.append("1.75pt solid ");
				content.append(buffer);
				break;
			}
			case 5:
			{
				content.append("1.75pt double ");
				content.append(buffer);
				break;
			}
			case 1:
			{
				content.append("0.25pt dotted ");
				content.append(buffer);
				break;
			}
			default:
			{
				content.append("none");
				break;
			}
		}
		content.append('"');
		buffer = getColorString(DocBorders.rightColor(doc, borders));
		content.append(" fo:border-right=\"");
		switch (DocBorders.rightStyle(borders))
		{
			case 2:
			{
				content.append("0.25pt solid ");
				content.append(buffer);
				break;
			}
			case 3:
			{
				content.append("1.00pt solid ");
				content.append(buffer);
				break;
			}
			case 4:
			{
				content.append("1.75pt solid ");
				content.append(buffer);
				break;
			}
			case 5:
			{
				content.append("1.75pt double ");
				content.append(buffer);
				break;
			}
			case 1:
			{
				content.append("0.25pt dotted ");
				content.append(buffer);
				break;
			}
			default:
			{
				content.append("none");
				break;
			}
		}
		content.append('"');
		buffer = getColorString(DocBorders.topColor(doc, borders));
		content.append(" fo:border-top=\"");
		switch (DocBorders.topStyle(borders))
		{
			case 2:
			{
				content.append("0.25pt solid ");
				content.append(buffer);
				break;
			}
			case 3:
			{
				content.append("1.00pt solid ");
				content.append(buffer);
				break;
			}
			case 4:
			{
				content.append("1.75pt solid ");
				content.append(buffer);
				break;
			}
			case 5:
			{
				content.append("1.75pt double ");
				content.append(buffer);
				break;
			}
			case 1:
			{
				content.append("0.25pt dotted ");
				content.append(buffer);
				break;
			}
			default:
			{
				content.append("none");
				break;
			}
		}
		content.append('"');
		buffer = getColorString(DocBorders.bottomColor(doc, borders));
		content.append(" fo:border-bottom=\"");
		switch (DocBorders.bottomStyle(borders))
		{
			case 2:
			{
				content.append("0.25pt solid ");
				content.append(buffer);
				break;
			}
			case 3:
			{
				content.append("1.00pt solid ");
				content.append(buffer);
				break;
			}
			case 4:
			{
				content.append("1.75pt solid ");
				content.append(buffer);
				break;
			}
			case 5:
			{
				content.append("1.75pt double ");
				content.append(buffer);
				break;
			}
			case 1:
			{
				content.append("0.25pt dotted ");
				content.append(buffer);
				break;
			}
			default:
			{
				content.append("none");
				break;
			}
		}
		content.append('"');
		return content.toString();
	}

	/**
	 * Geometry of the current cell plus paragraph alignment, filled by beginRow, beginCell and
	 * beginParagraph and read by insertPicture to position images.
	 */
	private static class ImageDef
	{
		HorizontalAlign	horzAlign	= HorizontalAlign.DEFAULT;
		VerticalAlign	vertAlign	= VerticalAlign.DEFAULT;
		double			cellHeight	= 0.0;
		double			cellWidth	= 0.0;
		double			marginTop	= 0.0;
		double			marginBottom	= 0.0;
		double			marginLeft	= 0.0;
		double			marginRight	= 0.0;
	}

	/**
	 * Cell style lookup table on top of AbstractHash; it is non-static because its entries are
	 * inner-class instances that need the enclosing generator.
	 */
	private class CellStyleTable extends AbstractHash<CellStyleEntry>
	{
		/**
		 * Probes from slot (hash & mask) << 1 and steps one slot at a time, wrapping with
		 * data.length - 1, until it finds an equal entry or an empty slot. A hit marks the entry
		 * as existing so the caller does not write its definition again; a miss returns null.
		 */
		public CellStyleEntry get( DocCell cell, boolean isBodyPlacement )
		{
			int m = data.length - 1;
			int i = (getCellStyleHash(cell) & mask) << 1;
			CellStyleEntry e = null;
			while ((e = data[i]) != null)
			{
				if (e.isEquals(cell, isBodyPlacement))
				{
					e._isExists = true;
					break;
				}
				i = (i + 1) & m;
			}
			return e;
		}

		/**
		 * Returns the existing entry or inserts a new one whose index is the table size before
		 * insertion, giving TableCell0, TableCell1 and so on. The same attributes with another
		 * placement form a separate entry.
		 */
		public CellStyleEntry add( DocCell cell, boolean isBodyPlacement )
		{
			CellStyleEntry s = get(cell, isBodyPlacement);
			if (s != null)
				return s;
			s = new CellStyleEntry(cell, isBodyPlacement);
			s._index = size();
			super.add(s);
			return s;
		}

		/**
		 * The hash and equality callbacks for AbstractHash reuse the stored hash and the
		 * field-by-field comparison.
		 */
		@Override
		protected int hash( CellStyleEntry s )
		{
			assert s != null;
			return s._hashCode;
		}

		@Override
		protected boolean equals( CellStyleEntry a, CellStyleEntry b )
		{
			assert (a != null) && (b != null);
			return a.isEquals(b);
		}

		@Override
		protected CellStyleEntry[] allocate( int count )
		{
			return new CellStyleEntry[count];
		}
	}

	/**
	 * Snapshot of the attributes that define a cell style plus its placement; _isExists starts
	 * false and is set by each later lookup hit.
	 */
	private class CellStyleEntry
	{
		private final int	_color;
		private final int	_borders;
		private final boolean	_wordWrap;
		private final int	_vertAlign;
		private final int	_orientation;
		private final int	_hashCode;
		private int			_index;
		private final boolean	_isBodyPlacement;
		private boolean		_isExists;

		public CellStyleEntry( DocCell cell, boolean isBodyPlacement )
		{
			_color = cell.getColor();
			_borders = cell.borders();
			_wordWrap = cell.isCellWordWrap();
			_vertAlign = cell.getVertAlign();
			_orientation = cell.getTextOrientation();
			_index = 0;
			_isExists = false;
			_isBodyPlacement = isBodyPlacement;
			_hashCode = getCellStyleHash(cell);
		}

		public boolean isEquals( CellStyleEntry cellStyleEntry )
		{
			return (_borders == cellStyleEntry._borders) && (_isBodyPlacement == cellStyleEntry._isBodyPlacement)
					&& (_color == cellStyleEntry._color) && (_wordWrap == cellStyleEntry._wordWrap)
					&& (_vertAlign == cellStyleEntry._vertAlign) && (_orientation == cellStyleEntry._orientation);
		}

		public boolean isEquals( DocCell cell, boolean isBodyPlacement )
		{
			return (_borders == cell.borders()) && (_isBodyPlacement == isBodyPlacement) && (_color == cell.getColor())
					&& (_wordWrap == cell.isCellWordWrap()) && (_vertAlign == cell.getVertAlign())
					&& (_orientation == cell.getTextOrientation());
		}

		/**
		 * Builds the table-cell style: background color when set, the four borders, the wrap
		 * option, top-to-bottom writing mode for any orientation other than LEFT_RIGHT, and
		 * vertical alignment with automatic as the fallback.
		 */
		public String getStyleDef() throws Exception
		{
			StringBuilder content = new StringBuilder();
			String buffer;
			content.append(String.format("<style:style style:name=\"TableCell%d\"", _index));
			content.append(" style:family=\"table-cell\">");
			content.append("<style:table-cell-properties");
			buffer = getColorString(_color);
			if (!buffer.isEmpty())
				content.append(String.format(" fo:background-color=\"%s\"", buffer));
			content.append(getBorderAttributes(_borders));
			if (_wordWrap)
				buffer = "wrap";
			else
				buffer = "no-wrap";
			content.append(String.format(" fo:wrap-option=\"%s\"", buffer));
			if (_orientation != TextOrientation.LEFT_RIGHT.value())
				content.append(" style:writing-mode=\"tb-rl\"");
			switch (VerticalAlign.create(_vertAlign))
			{
				case TOP:
				{
					buffer = "top";
					break;
				}
				case BOTTOM:
				{
					buffer = "bottom";
					break;
				}
				case MIDDLE:
				{
					buffer = "middle";
					break;
				}
				default:
				{
					buffer = "automatic";
					break;
				}
			}
			content.append(String.format(" style:vertical-align=\"%s\"", buffer));
			content.append("/></style:style>");
			return content.toString();
		}

		public String getStyleName()
		{
			return String.format("TableCell%d", _index);
		}
	}

	/**
	 * Row hash from color and height; equal rows are confirmed by RowStyleEntry.isEquals.
	 */
	private static int getRowStyleHash( DocRow row )
	{
		int hash = row.getColor();
		hash = (hash << 3) ^ Hashing.hash(row.getHeight());
		return hash;
	}

	/**
	 * Same probing scheme as CellStyleTable, keyed on row color, height and placement; static
	 * because RowStyleEntry needs no enclosing instance.
	 */
	private static class RowStyleTable extends AbstractHash<RowStyleEntry>
	{
		public RowStyleEntry get( DocRow row, boolean isBodyPlacement )
		{
			int m = data.length - 1;
			int i = (getRowStyleHash(row) & mask) << 1;
			RowStyleEntry e = null;
			while ((e = data[i]) != null)
			{
				if (e.isEquals(row, isBodyPlacement))
				{
					e._isExists = true;
					break;
				}
				i = (i + 1) & m;
			}
			return e;
		}

		public RowStyleEntry add( DocRow row, boolean isBodyPlacement )
		{
			RowStyleEntry s = get(row, isBodyPlacement);
			if (s != null)
				return s;
			s = new RowStyleEntry(row, isBodyPlacement);
			s._index = size();
			super.add(s);
			return s;
		}

		@Override
		protected int hash( RowStyleEntry s )
		{
			assert s != null;
			return s._hashCode;
		}

		@Override
		protected boolean equals( RowStyleEntry a, RowStyleEntry b )
		{
			assert (a != null) && (b != null);
			return a.isEquals(b);
		}

		@Override
		protected RowStyleEntry[] allocate( int count )
		{
			return new RowStyleEntry[count];
		}
	}

	private static class RowStyleEntry
	{
		private int		_color;
		private double	_height;
		private int		_hashCode;
		private int		_index;
		private boolean	_isBodyPlacement;
		private boolean	_isExists;

		public RowStyleEntry( DocRow row, boolean isBodyPlacement )
		{
			_color = row.getColor();
			_height = row.getHeight();
			_index = 0;
			_isExists = false;
			_isBodyPlacement = isBodyPlacement;
			_hashCode = getRowStyleHash(row);
		}

		/**
		 * The height is written both as row height and as minimum row height.
		 */
		public String getStyleDef() throws Exception
		{
			StringBuilder content = new StringBuilder();
			String buffer;
			content.append(String.format("<style:style style:name=\"TableRow%d\"", _index));
			content.append(" style:family=\"table-row\">");
			content.append("<style:table-row-properties");
			buffer = getColorString(_color);
			if (!buffer.isEmpty())
				content.append(String.format(" fo:background-color=\"%s\"", buffer));
			buffer = getInchStrFromMM(_height);
			content.append(String.format(" style:row-height=\"%sin\"", buffer));
			buffer = getInchStrFromMM(_height);
			content.append(String.format(" style:min-row-height=\"%sin\"", buffer));
			content.append("/></style:style>");
			return content.toString();
		}

		public String getStyleName()
		{
			return String.format("TableRow%d", _index);
		}

		public boolean isEquals( RowStyleEntry rowStyleEntry )
		{
			return (_color == rowStyleEntry._color) && (_isBodyPlacement == rowStyleEntry._isBodyPlacement)
					&& (_height == rowStyleEntry._height);
		}

		public boolean isEquals( DocRow row, boolean isBodyPlacement )
		{
			return (_color == row.getColor()) && (_isBodyPlacement == isBodyPlacement) && (_height == row.getHeight());
		}
	}

	/**
	 * Text style hash from the fill color and the font's style hash.
	 */
	private static int getTextStyleHash( Font font, int fillColor )
	{
		int hash = fillColor;
		hash = (hash << 3) ^ Font.styleHashCodeByFontIndex(font);
		return hash;
	}

	/**
	 * Text style table with the same probing scheme, keyed on font style, fill color and
	 * placement.
	 */
	private static class TextStyleTable extends AbstractHash<TextStyleEntry>
	{
		public TextStyleEntry get( Font font, int fillColor, boolean isBodyPlacement )
		{
			int m = data.length - 1;
			int i = (getTextStyleHash(font, fillColor) & mask) << 1;
			TextStyleEntry e = null;
			while ((e = data[i]) != null)
			{
				if (e.isEquals(font, fillColor, isBodyPlacement))
				{
					e._isExists = true;
					break;
				}
				i = (i + 1) & m;
			}
			return e;
		}

		public TextStyleEntry add( Font font, int fillColor, boolean isBodyPlacement )
		{
			TextStyleEntry s = get(font, fillColor, isBodyPlacement);
			if (s != null)
				return s;
			s = new TextStyleEntry(font, fillColor, isBodyPlacement);
			s._index = size();
			super.add(s);
			return s;
		}

		@Override
		protected int hash( TextStyleEntry s )
		{
			assert s != null;
			return s._hashCode;
		}

		@Override
		protected boolean equals( TextStyleEntry a, TextStyleEntry b )
		{
			assert (a != null) && (b != null);
			return a.isEquals(b);
		}

		@Override
		protected TextStyleEntry[] allocate( int count )
		{
			return new TextStyleEntry[count];
		}
	}

	private static class TextStyleEntry
	{
		/**
		 * The entry keeps its own Font instance, filled through assign when a font is given and
		 * left default-constructed for a null font.
		 */
		private final Font		_font = new Font();
		private final int		_fillColor;
		private final int		_hashCode;
		private int			_index;
		private final boolean	_isBodyPlacement;
		private boolean		_isExists;

		public TextStyleEntry( Font font, int fillColor, boolean isBodyPlacement )
		{
			if (font != null)
				_font.assign(font);
			_fillColor = fillColor;
			_index = 0;
			_isExists = false;
			_isBodyPlacement = isBodyPlacement;
			_hashCode = getTextStyleHash(_font, fillColor);
		}

		/**
		 * The fill color maps to background-color and the font color to fo:color, each omitted
		 * when getColorString returns empty; style bits are read as in writePageNumber.
		 */
		public String getStyleDef() throws Exception
		{
			StringBuilder content = new StringBuilder();
			String buffer;
			content.append(String.format("<style:style style:name=\"T%d\"", _index));
			content.append(" style:family=\"text\">");
			content.append("<style:text-properties");
			buffer = getColorString(_fillColor);
			if (!buffer.isEmpty())
				content.append(String.format(" fo:background-color=\"%s\"", buffer));
			buffer = getColorString(_font.getColor());
			if (!buffer.isEmpty())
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
			if (buffer.equals("solid"))
			{
				content.append(" style:text-underline-color=\"font-color\"");
				content.append(" style:text-underline-mode=\"continuous\"");
			}
			content.append("/></style:style>");
			return content.toString();
		}

		public String getStyleName()
		{
			return String.format("T%d", _index);
		}

		public boolean isEquals( TextStyleEntry textStyleEntry )
		{
			return (_fillColor == textStyleEntry._fillColor) && Font.styleEqualsByFontIndex(_font, textStyleEntry._font)
					&& (_isBodyPlacement == textStyleEntry._isBodyPlacement);
		}

		public boolean isEquals( Font font, int fillColor, boolean isBodyPlacement )
		{
			return (_fillColor == fillColor) && Font.styleEqualsByFontIndex(_font, font)
					&& (_isBodyPlacement == isBodyPlacement);
		}
	}

	/**
	 * Paragraph hash mixing color, alignment, the four margins and the assigned borders value with
	 * the same shift-and-XOR scheme.
	 */
	private static int getParagraphStyleHash( Document doc, DocParagraph parag )
	{
		int hash = parag.getColor();
		hash = (hash << 3) ^ parag.align().value();
		hash = (hash << 3) ^ Hashing.hash(parag.marginTop());
		hash = (hash << 3) ^ Hashing.hash(parag.marginBottom());
		hash = (hash << 3) ^ Hashing.hash(parag.marginLeft());
		hash = (hash << 3) ^ Hashing.hash(parag.marginRight());
		hash = (hash << 3) ^ DocBorders.assign(doc, parag.getBorders());
		return hash;
	}

	/**
	 * Paragraph style table; non-static because hashing and comparing borders use the enclosing
	 * doc. Unlike the other tables, its key also carries the title page flag, the link flag and
	 * the section index.
	 */
	private class ParagraphStyleTable extends AbstractHash<ParagraphStyleEntry>
	{
		public ParagraphStyleEntry get( DocParagraph parag, boolean isTitlePage, boolean isLink,
			boolean isBodyPlacement, int sectionIndex )
		{
			int m = data.length - 1;
			int i = (getParagraphStyleHash(doc, parag) & mask) << 1;
			ParagraphStyleEntry e = null;
			while ((e = data[i]) != null)
			{
				if (e.isEquals(parag, isTitlePage, isLink, isBodyPlacement, sectionIndex))
				{
					e._isExists = true;
					break;
				}
				i = (i + 1) & m;
			}
			return e;
		}

		public ParagraphStyleEntry add( DocParagraph parag, boolean isTitlePage, boolean isLink,
			boolean isBodyPlacement, int sectionIndex )
		{
			ParagraphStyleEntry s = get(parag, isTitlePage, isLink, isBodyPlacement, sectionIndex);
			if (s != null)
				return s;
			s = new ParagraphStyleEntry(parag, isTitlePage, isLink, isBodyPlacement, sectionIndex);
			s._index = size();
			super.add(s);
			return s;
		}

		@Override
		protected int hash( ParagraphStyleEntry s )
		{
			assert s != null;
			return s._hashCode;
		}

		@Override
		protected boolean equals( ParagraphStyleEntry a, ParagraphStyleEntry b )
		{
			assert (a != null) && (b != null);
			return a.isEquals(b);
		}

		@Override
		protected ParagraphStyleEntry[] allocate( int count )
		{
			return new ParagraphStyleEntry[count];
		}
	}

	private class ParagraphStyleEntry
	{
		public ParagraphStyleEntry( DocParagraph parag, boolean isTitlePage, boolean isLink, boolean isBodyPlacement,
			int sectionIndex )
		{
			_sectionIndex = sectionIndex;
			_isBodyPlacement = isBodyPlacement;
			_isTitlePage = isTitlePage;
			_isLink = isLink;
			_align = parag.align().value();
			_borders = DocBorders.assign(doc, parag.getBorders());
			_color = parag.getColor();
			_leftMargin = parag.marginLeft();
			_topMargin = parag.marginTop();
			_bottomMargin = parag.marginBottom();
			_rightMargin = parag.marginRight();
			_hashCode = getParagraphStyleHash(doc, parag);
		}

		public boolean isEquals( ParagraphStyleEntry paragraphStyleEntry )
		{
			return (_borders == paragraphStyleEntry._borders) && (_isTitlePage == paragraphStyleEntry._isTitlePage)
					&& (_isLink == paragraphStyleEntry._isLink) && (_sectionIndex == paragraphStyleEntry._sectionIndex)
					&& (_isBodyPlacement == paragraphStyleEntry._isBodyPlacement)
					&& (_topMargin == paragraphStyleEntry._topMargin)
					&& (_bottomMargin == paragraphStyleEntry._bottomMargin)
					&& (_leftMargin == paragraphStyleEntry._leftMargin)
					&& (_rightMargin == paragraphStyleEntry._rightMargin) && (_align == paragraphStyleEntry._align)
					&& (_color == paragraphStyleEntry._color);
		}

		public boolean isEquals( DocParagraph parag, boolean isTitlePage, boolean isLink, boolean isBodyPlacement,
			int sectionIndex )
		{
			return (_borders == DocBorders.assign(doc, parag.getBorders())) && (_isTitlePage == isTitlePage)
					&& (_isLink == isLink) && (_sectionIndex == sectionIndex)
					&& (_isBodyPlacement == isBodyPlacement) && (_topMargin == parag.marginTop())
					&& (_bottomMargin == parag.marginBottom()) && (_leftMargin == parag.marginLeft())
					&& (_rightMargin == parag.marginRight()) && (_align == parag.align().value())
					&& (_color == parag.getColor());
		}

		/**
		 * Only an unlinked body entry gets a master-page-name: MPF0 for the title page, otherwise
		 * MP<section>, plus page-number 1 when numbering restarts at that section. Every paragraph
		 * style takes its font family and size from the first section.
		 */
		public String getStyleDef() throws Exception
		{
			StringBuilder content = new StringBuilder();
			String buffer;
			content.append(String.format("<style:style style:name=\"P%d\"", _index));
			boolean specificEnum = false;
			if (!_isLink && _isBodyPlacement)
			{
				if (!_isTitlePage)
				{
					content.append(String.format(" style:master-page-name=\"MP%d\"", _sectionIndex));
					specificEnum = _enumStart == _sectionIndex;
				}
				else
					content.append(" style:master-page-name=\"MPF0\"");
			}
			content.append(" style:family=\"paragraph\">");
			content.append(" <style:paragraph-properties");
			if (specificEnum)
				content.append(" style:page-number=\"1\" ");
			buffer = getColorString(_color);
			if (!buffer.isEmpty())
				content.append(String.format(" fo:background-color=\"%s\"", buffer));
			content.append(getBorderAttributes(_borders));
			buffer = getInchStrFromMM(_bottomMargin);
			content.append(String.format(" fo:margin-bottom=\"%sin\"", buffer));
			buffer = getInchStrFromMM(_leftMargin);
			content.append(String.format(" fo:margin-left=\"%sin\"", buffer));
			buffer = getInchStrFromMM(_rightMargin);
			content.append(String.format(" fo:margin-right=\"%sin\"", buffer));
			buffer = getInchStrFromMM(_topMargin);
			content.append(String.format(" fo:margin-top=\"%sin\"", buffer));
			switch (HorizontalAlign.create(_align))
			{
				case WIDTH:
				{
					buffer = "justify";
					break;
				}
				case CENTER:
				{
					buffer = "center";
					break;
				}
				case RIGHT:
				{
					buffer = "right";
					break;
				}
				default:
				{
					buffer = "left";
					break;
				}
			}
			content.append(String.format(" fo:text-align=\"%s\"", buffer));
			content.append("/>");
			content.append("<style:text-properties");
			content.append(String.format(" fo:font-family=\"%s\"", _firstSection.getFont().getName()));
			content.append(String.format(" fo:font-size=\"%dpt\"", _firstSection.getFont().getSize()));
			content.append("/>");
			content.append("</style:style>");
			return content.toString();
		}

		public String getStyleName() throws Exception
		{
			return String.format("P%d", _index);
		}

		private int			_align			= 0;
		private int			_borders		= 0;
		private int			_color			= 536870911;
		private double		_leftMargin		= 0.0;
		private double		_topMargin		= 0.0;
		private double		_bottomMargin	= 0.0;
		private double		_rightMargin	= 0.0;
		private final boolean	_isTitlePage;
		private final boolean	_isLink;
		private final int		_hashCode;
		private int				_index			= 0;
		private final boolean	_isBodyPlacement;
		private boolean			_isExists		= false;
		private final int		_sectionIndex;
	}

	/**
	 * Kind of header or footer being written; ALL until the first section sets another kind.
	 */
	private int			_headerFooterKind		= HEADERFOOTER_ALL;
	/**
	 * Counter shared by writePageNumber and beginTable for the P, T, Table and TableColumn names
	 * they create.
	 */
	private int			_styleIndex				= 0;
	/**
	 * Index of the current section; after the section loop it equals the section count.
	 */
	private int			_sectionIndex			= 0;
	/**
	 * Section at which page numbering restarts, or -1 for document-wide numbering; set only by
	 * writePageNumber.
	 */
	private int			_enumStart				= -1;
	private int			_writingTarget			= 0;
	private boolean		_transportHeader		= false;
	private boolean		_tableHeaderOpen		= false;
	private boolean		_isTitlePage			= false;
	/**
	 * True once the current section's first body paragraph or table has carried its
	 * master-page-name.
	 */
	private boolean		_isLink					= false;
	private boolean		_sectionBodyStarted		= false;
	private boolean		_headerStarted			= false;
	private boolean		_footerStarted			= false;
	private boolean		_isEmptyBody			= false;
	/**
	 * View zoom for settings.xml, taken from the first section.
	 */
	private int			_zoom					= 100;
	/**
	 * Column index of the last written cell in the current row, -1 before the first cell.
	 */
	private int			_prevColIndex			= 0;
	/**
	 * Column count of the table being written, used by endRow to pad the row.
	 */
	private int			_tableColCount			= 1;
	private boolean		_bodyParagStarted		= false;
	private boolean		_tableCellStarted		= false;
	/**
	 * First section of the document; it supplies headers, footers, page numbers, zoom, background
	 * margins and the paragraph font.
	 */
	private DocSection	_firstSection			= null;
	private final CellStyleTable	_cellStyleTable	= new CellStyleTable();
	private final RowStyleTable	_rowStyleTable	= new RowStyleTable();
	private final TextStyleTable	_textStyleTable	= new TextStyleTable();
	private final ParagraphStyleTable	_paragraphStyleTable	= new ParagraphStyleTable();
	private final ImageDef	_imageDef				= new ImageDef();
	private ZipOutputStream	_zipOutputStream		= null;
	private final StringBuilder	_manifestContent		= new StringBuilder();
	private final StringBuilder	_contentHeadContent	= new StringBuilder();
	private final StringBuilder	_contentAutomaticStylesContent = new StringBuilder();
	private final StringBuilder	_contentBodyContent	= new StringBuilder();
	private final StringBuilder	_stylesHeadContent	= new StringBuilder();
	private final StringBuilder	_stylesAutomaticStylesContent = new StringBuilder();
	private final StringBuilder	_stylesMasterStylesContent = new StringBuilder();
	/**
	 * Title-page master page MPF0, emitted only when _isTitlePage is set.
	 */
	private final StringBuilder	_titlePageHeaderFooter = new StringBuilder();
	/**
	 * Master page template with MP%d and PL%d slots, formatted once per section, which is why
	 * literal % is escaped when content is appended to it.
	 */
	private final StringBuilder	_nextPagesHeaderFooter = new StringBuilder();
	/**
	 * Media file names in the order their images were added to doc, matched by index in putMedia.
	 */
	private final ArrayList<String>	_mediaFileNames		= new ArrayList<>();
	/**
	 * Empty until the first background frame registers its media file.
	 */
	private String 	bgImageFileName		= "";
	/**
	 * Page-number field markup placed into headers and footers.
	 */
	private String 	pageNumberTag = "<text:page-number/>";

}
