/*
 * Models one section of a report document, which also serves as a running header or footer and as
 * a spreadsheet worksheet. It holds an ordered list of paragraphs, tables and page breaks, plus
 * page, print and sheet settings. Content is added through the append and add methods.
 * prepareStore then trims the six running-title slots, finalizeDocument lays out elements and
 * titles, and store writes everything as tagged fields. Loading goes the other way: beforeLoad
 * resets the element-list flag, and readTag rebuilds elements only after the tag-39 marker, while
 * other tags set properties.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.MtdEngine;
import inform.agent.web.reports.controls.PageNumbers;
import inform.agent.web.reports.controls.PageSettings;
import inform.agent.web.reports.controls.ReportPageOrientation;
import inform.agent.web.reports.controls.ReportTable;
import inform.agent.web.reports.controls.SheetProtection;
import inform.agent.web.reports.style.CellStyle;
import inform.agent.web.utils.CellPositions;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.TableMargins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

//Section class also used for:
//running title pages and excel current worksheet
//=> need to setup some properties and features

public class DocSection extends DocComponent {

	/**
	 * Margins, page numbers and both protections are created once here and kept for the section's
	 * life; their setters copy into them with assign rather than replacing the objects.
	 */
	public DocSection(Document document)
	{
		super(document);
		margins = new TableMargins(null);
		pageNumbers = new PageNumbers(null);
		firstPageProtection = new SheetProtection(null);
		allPageProtection = new SheetProtection(null);
	}

	/**
	 * Appends a table built from a report control without the duplicate check that add performs;
	 * list order is the order elements are finalized and saved.
	 */
	public DocTable addTable(ReportTable control)
	{
		DocTable table = new DocTable(this, control);
		lines.add(table);
		return table;
	}

	// *****************************************************
	// Calculation of document elements
	// *****************************************************

	public void calculate(CellPositions positions) throws InformException
	{
		// The parameter shadows the field, so this.positions is the source and the argument is the
		// target that receives every stored position value.
		for (Cursor.Double c : this.positions.values())
		{
			positions.setPosition(c.value);
		}
	}

	public CellPositions getPositions()
	{ return positions; }

	public TableMargins margins()
	{ return margins; }

	public PageNumbers pageNumbers()
	{ return pageNumbers; }

	// ---------------------------------------------------------------
	// Preparing document for saving
	// ---------------------------------------------------------------

	DocSection prepareRunningTitle(DocSection rt)
	{
		// A null title stays null. An empty title is dropped only when this section's page numbers
		// are off; with page numbers on it is returned as is, without being prepared. A title with
		// elements is prepared and returned.
		if (rt != null)
		{
			if (rt.isEmpty())
			{
				if ((pageNumbers == null)|| (!pageNumbers.enabled)) return null;
			}
			// don't need to remove 'rt' from this.document components as no add
			// operation has invoked for it;
			// it is stored just as property of this section
			else
				rt.prepareStore();
		}
		return rt;
	}

	@Override
	public void prepareStore()
	{
		// Base preparation runs first, then each element, then page numbers with the owning
		// document; running titles are handled last.
		super.prepareStore();
		for (SectionElement line : lines)
		{
			line.prepareStore();
		}
		pageNumbers.prepareStore(document);

		// An all-pages header that survives preparation wins, and the first-page and other-pages
		// headers are discarded without being prepared. Only when it comes back null (absent, or
		// empty with page numbers off) are the two specific headers prepared.
		allPagesHeader = prepareRunningTitle(allPagesHeader);
		if (allPagesHeader != null)
		{
			firstPageHeader = null;
			otherPagesHeader = null;
		}
		else
		{
			firstPageHeader = prepareRunningTitle(firstPageHeader);
			otherPagesHeader = prepareRunningTitle(otherPagesHeader);
		}

		// Footers follow the same rule as headers: a surviving all-pages footer clears the
		// first-page and other-pages footers.
		allPagesFooter = prepareRunningTitle(allPagesFooter);
		if (allPagesFooter != null)
		{
			firstPageFooter = null;
			otherPagesFooter = null;
		}
		else
		{
			firstPageFooter = prepareRunningTitle(firstPageFooter);
			otherPagesFooter = prepareRunningTitle(otherPagesFooter);
		}
	}

	// ---------------------------------------------------------------
	// Finalise doc elements for exporting:
	// calculating their sizes, positions
	// ---------------------------------------------------------------

	@Override
	public void finalizeDocument()
	{
		// Elements are sized against this section's positions before the base class finalizes, and
		// each is finalized only afterwards; every non-null running title then runs the same
		// sequence on its own elements.
		for (SectionElement line : lines)
			line.calculate(positions);
		super.finalizeDocument();
		for (SectionElement line : lines)
			line.finalizeDocument();
		if (allPagesHeader != null) allPagesHeader.finalizeDocument();
		if (firstPageHeader != null) firstPageHeader.finalizeDocument();
		if (otherPagesHeader != null) otherPagesHeader.finalizeDocument();
		if (allPagesFooter != null) allPagesFooter.finalizeDocument();
		if (firstPageFooter != null) firstPageFooter.finalizeDocument();
		if (otherPagesFooter != null) otherPagesFooter.finalizeDocument();
	}

	// ----------------------------------------------------------------
	// Reading and writing from and to file
	// ----------------------------------------------------------------

	@Override
	public void store(TaggedWriter out) throws InformException, IOException
	{
		// Property tags come before the tag-39 marker and element records after it; readTag
		// depends on this order because it ignores tag 1 until tag 39 has been read.
		super.store(out);
		positions.storeAs(6, out);
		margins.storeAs(40, out);
		pageNumbers.stroreAs(41, out);
		out.putString(42, pageCaption);
		out.putDouble(43, pageWidth);
		out.putDouble(44, pageHeight);
		out.putInt32(45, orientation.value());
		// Protections, black-and-white and the hidden grid are written only when set, so on load a
		// missing tag leaves the field at its default.
		if (firstPageProtection.getEnabled())
			firstPageProtection.storeAs(47, out);
		if (allPageProtection.getEnabled())
			allPageProtection.storeAs(48, out);
		if (blackNwhite) 
			out.putEmpty(46);
		if (gridNotShow)
			out.putEmpty(49);
		out.putDouble(50, headerMargin);
		out.putDouble(51, footerMargin);
		out.putEmpty(39);
		for (SectionElement line : lines)
		{
			// Hidden elements are left out entirely. Each visible one is serialized into its own
			// buffer first, then written as its type under tag 1 followed by the buffered bytes
			// under tag 202.
			if (!line.isVisible()) continue;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			TaggedWriter writer = new TaggedWriter(stream);
			line.store(writer);
			writer.flush();
			out.putInt32(1, line.getType().value());
			out.putRaw(202, stream);
		}
	}

	@Override
	public void beforeLoad() throws InformException, IOException
	{ 
		// Resetting isBegin on each load makes any tag-1 record that arrives before the tag-39
		// marker be ignored.
		super.beforeLoad();
		isBegin = false;
	}

	@Override
	public void readTag(int tag, TaggedReader in) throws IOException, InformException
	{
		switch (tag)
		{
		case 1:
			// Before the marker, tag 1 creates nothing. After it, the type read here decides which
			// element is appended; a page break is added directly and leaves element null, so no
			// further data is loaded for it.
			if (isBegin)
			{
				SectionElement element = null;
				Type type = Type.create(in.getInt());
				switch (type)
				{
				case PARAGRAPH:
					element = appendParagraph();
					break;
				case TABLE:
					element = appendTable();
					break;
				case PageBreak:
					addPageBreak();
					break;
				}
				if (element != null) element.load(in.getStreamReader());
			}

			break;

		case 6:
			break;

		case 39:
			isBegin = true;
			break;

		case 40:
			margins.load(in.getStreamReader());
			break;

		case 41:
			// The section font is handed to the page numbers before loading, so it is the value
			// they keep unless the loaded data sets another.
			pageNumbers.setFont(getFont());
			pageNumbers.load(in.getStreamReader());
			break;

		case 42:
			pageCaption = in.getAnsi();
			break;
		case 43:
			pageWidth = in.getDouble();
			break;
		case 44:
			pageHeight = in.getDouble();
			break;
		case 45:
			int value = in.getInt();
			orientation = ReportPageOrientation.create(value);
			break;

		case 46:
			// Black-and-white mode is also pushed to the whole document, and the section's font
			// colour is set to 0 and its colour to a fixed constant.
			blackNwhite = true;
			document.setUseBlackAndWhite(blackNwhite);
			final int color = 536870911;
			Font font = getFont();
			font.setColor(0);
			setFont(font);
			setColor(color);
			break;

		case 47:
			in.skip();
			firstPageProtection.load(in.getSubStreamReader());
			break;

		case 48:
			in.skip();
			allPageProtection.load(in.getSubStreamReader());
			break;

		case 49:
			gridNotShow = true;
			break;

		case 50:
			headerMargin = in.getDouble();
			break;
		case 51:
			footerMargin = in.getDouble();
			break;

		// Tags 53 onward are only read in this class; store does not write them.
		case 53:
			useXlsScale = true;
			break;

		case 54:
			byte[] bytes = in.getRaw();
			// Only the first two bytes of the raw block are used, read as a little-endian short:
			// for example, bytes 0x64, 0x00 give 100.
			scale = LittleEndian.getShort(bytes, 0);
			break;

		case 55:
			maxPagesPerWidth = in.getInt();
			break;

		case 56:
			maxPagesPerHeight = in.getInt();
			break;

		case 57:
			dimension = in.getAnsi();
			break;

		case 58:
			bytes = in.getRaw();
			zoom = LittleEndian.getShort(bytes, 0);
			break;

		case 59:
			loadBGImageParams(in.getStreamReader());
			break;

		case 60: 
			pageBreakPreview = true; 
			break;

		case 61: 
			password = in.getAnsi();
			break;

		case 62:
			// Column widths come from a nested stream in which each tag 1 is one width and other
			// tags are ignored. Widths are appended, so a second tag 62 adds to the list instead
			// of replacing it.
			TaggedReader reader = in.getStreamReader();
			while (reader.next())
			{
				switch (reader.getCurrentTag())
				{
				case 1:
					double width = reader.getDouble();
					widths.add(width);
					break;
				}
			}
			break;

		case 63: 
			markAsFinal = true;
			break;

		case 64: 
			hideSheet = in.getBooleanDef(false);
			break;

		case 65: 
			activeSheet = in.getInt();
			break;

		case 66:
			reader = in.getStreamReader();
			// load styles of excel elements
			CellStyle.load(document, reader);
			break;

		default:
			super.readTag(tag, in);
			break;
		}
	}

	private void loadBGImageParams(TaggedReader in) throws InformException, IOException
	{
		// Reads background-image fields until the nested stream ends; unknown tags are ignored.
		while (in.next())
			switch (in.getCurrentTag())
			{
			case 1:
				bgLeft = in.getDouble();
				break;

			case 2:
				bgTop = in.getDouble();
				break;

			case 3:
				bgWidth = in.getDouble();
				break;

			case 4:
				bgHeight = in.getDouble();
				break;

			case 5:
				bgImageID = in.getDouble();
				// Image bytes are fetched only for a positive id; for 0 or less, bgImageContent
				// keeps its previous value, which is null by default.
				if (bgImageID > 0) bgImageContent = MtdEngine.getNodeContent(bgImageID);
				break;

			case 6:
				bgOnlyFirstPage = in.getBoolean();
				break;
			}
	}

	@Override
	public Type getType()
	{ return Type.SECTION; }

	@Override
	public DocElement getParent()
	{ return document; }

	// ----------------------------------------------------------------
	// Adding content to section
	// ----------------------------------------------------------------

	public DocParagraph appendParagraph()
	{
		DocParagraph paragraph = new DocParagraph(this);
		lines.add(paragraph);
		return paragraph;
	}

	public DocTable appendTable()
	{
		DocTable table = new DocTable(this);
		lines.add(table);
		return table;
	}

	/**
	 * Unlike appendParagraph and appendTable, these create elements bound to this section without
	 * listing them; pass one to add to include it in the output.
	 */
	public DocParagraph createParagraph()
	{ return new DocParagraph(this); }
	public DocTable createTable()
	{ return new DocTable(this); }

	public void add(SectionElement line)
	{
		// contains compares with equals, so an element already in the list is not added a second
		// time.
		if (!lines.contains(line)) lines.add(line);
	}

	public void addPageBreak()
	{
		DocPageBreak pageBreak = new DocPageBreak(this);
		lines.add(pageBreak);
	}

	// ---------------------------------------------------------------
	// Properties
	// ---------------------------------------------------------------

	public boolean getBlackAndWhite()
	{ return blackNwhite; }

	public void setBlackAndWhite(boolean blackNwhite)
	{ this.blackNwhite = blackNwhite; }

	public String getClassName()
	{ return "Section"; }

	public void setMargins(TableMargins margins)
	{ this.margins.assign(margins); }

	public void setPageNumbers(PageNumbers pn)
	{ pageNumbers.assign(pn); }

	public PageNumbers getPageNumbers()
	{ return pageNumbers; }

	/**
	 * The view is read-only but live: elements added to the section later show through it.
	 */
	public Iterable<SectionElement> elements()
	{ return Collections.unmodifiableCollection(lines); }

	public int getMaxPagesPerHeight()
	{ return maxPagesPerHeight; }

	public void setMaxPagesPerHeight(int maxPagesPerHeight)
	{ this.maxPagesPerHeight = maxPagesPerHeight; }

	public int getMaxPagesPerWidth()
	{ return maxPagesPerWidth; }

	public void setMaxPagesPerWidth(int maxPagesPerWidth)
	{ this.maxPagesPerWidth = maxPagesPerWidth; }

	public ReportPageOrientation getOrientation()
	{ return orientation; }

	public String getDimension()
	{ return dimension;    }

	public void setOrientation(ReportPageOrientation orientation)
	{ this.orientation = orientation; }

	public void setDimension(String dimension)
	{ this.dimension = dimension; }

	public double getPageHeight()
	{ return pageHeight; }

	public void setPageHeight(double pageHeight)
	{ this.pageHeight = pageHeight; }

	public double getPageWidth()
	{ return pageWidth; }

	public void setPageWidth(double pageWidth)
	{ this.pageWidth = pageWidth; }

	public short getZoom()
	{ return zoom; }

	public void setZoom(short zoom)
	{ this.zoom = zoom; }

	public short getScale()
	{ return scale; }

	public void setScale(short scale)
	{ this.scale = scale; }

	public boolean isUseXlsScale()
	{ return useXlsScale; }

	public void setUseXlsScale(boolean useXlsScale)
	{ this.useXlsScale = useXlsScale; }

	// ---------------------------------------------------------------
	// Running title specific properties

	public void setPageSettings(PageSettings p)
	{
		// Font and colour go through the section setters and margins are copied with assign; the
		// remaining values are assigned directly.
		setFont(p.font);
		setColor(p.color);
		margins.assign(p.pageMargins);
		pageWidth = p.pageWidth;
		pageHeight = p.pageHeight;
		orientation = p.orientation;
		headerMargin = p.headerMargin;
		footerMargin = p.footerMargin;
	}

	public void setGridNotShow(boolean gridNotShow)
	{ this.gridNotShow = gridNotShow; }

	public boolean getGridNotShow()
	{ return gridNotShow; }

	public void setHeaderMargin(double headerMargin)
	{ this.headerMargin = headerMargin; }

	public double getHeaderMargin()
	{ return headerMargin; }

	public void setFooterMargin(double footerMargin)
	{ this.footerMargin = footerMargin; }

	public double getFooterMargin()
	{ return footerMargin; }

	public void setFirstPageProtection(SheetProtection sp)
	{ firstPageProtection.assign(sp); }

	public SheetProtection getFirstPageProtection()
	{ return firstPageProtection; }

	public void setAllPageProtection(SheetProtection sp)
	{ allPageProtection.assign(sp); }

	public SheetProtection getAllPageProtection()
	{ return allPageProtection; }

	public String getPassword()
	{ return password;  }

	public boolean getMarkAsFinal()
	{ return markAsFinal; }

	public String getPageCaption()
	{ return pageCaption; }

	public void setPageCaption(String pageCaption)
	{ this.pageCaption = pageCaption; }

	// ---------------------------------------------------------------
	// running titles
	public boolean isEmpty()
	{
		// Only elements count here: a section with settings but no elements is empty, which is the
		// test prepareRunningTitle applies.
		return lines.isEmpty();
	}

	public DocSection getAllPagesHeader()
	{ return allPagesHeader; }

	public DocSection getAllPagesFooter()
	{ return allPagesFooter; }

	public DocSection getFirstPageHeader()
	{ return firstPageHeader; }

	public DocSection getFirstPageFooter()
	{ return firstPageFooter; }

	public DocSection getOtherPageHeader()
	{ return otherPagesHeader; }

	public DocSection getOtherPageFooter()
	{ return otherPagesFooter; }

	public DocSection createHeader(int pages)
	{
		DocSection sp = null;
		switch (pages)
		{
		case 1:
			if (firstPageHeader == null) firstPageHeader = new DocSection(document);
			sp = firstPageHeader;
			break;
		case 2:
			if (otherPagesHeader == null) otherPagesHeader = new DocSection(document);
			sp = otherPagesHeader;
			break;
		default:
			if (allPagesHeader == null) allPagesHeader = new DocSection(document);
			sp = allPagesHeader;
			break;
		}
		return sp;
	}

	public DocSection createFooter(int pages)
	{
		DocSection sp = null;
		switch (pages)
		{
		case 1:
			if (firstPageFooter == null) firstPageFooter = new DocSection(document);
			sp = firstPageFooter;
			break;
		case 2:
			if (otherPagesFooter == null) otherPagesFooter = new DocSection(document);
			sp = otherPagesFooter;
			break;
		default:
			if (allPagesFooter == null) allPagesFooter = new DocSection(document);
			sp = allPagesFooter;
			break;
		}
		return sp;
	}

	// ---------------------------------------------------------------
	// excel worksheet specific properties
	// ---------------------------------------------------------------

	public double getBGImageID()
	{ return bgImageID; }

	public double getBGLeft()
	{ return bgLeft; }

	public double getBGTop()
	{ return bgTop; }

	public double getBGWidth()
	{ return bgWidth; }

	public double getBGHeight()
	{ return bgHeight; }

	public boolean getBGOnlyFirstPage()
	{ return bgOnlyFirstPage; }

	public byte[] getBGImageContent()
	{ return bgImageContent; }

	public boolean getPageBreakPreview()
	{ return pageBreakPreview; }

	public boolean getHideSheet()
	{ return hideSheet; }

	public int getActiveSheet()
	{ return activeSheet; }

	// ***************************************************
	// Private data
	// ***************************************************

	private final ArrayList<SectionElement> lines = new ArrayList<SectionElement>();
	/**
	 * Positions that every element is calculated against in finalizeDocument;
	 * calculate(CellPositions) copies them out.
	 */
	private final CellPositions positions = new CellPositions();
	private final TableMargins margins;
	private final PageNumbers pageNumbers;
	private final SheetProtection firstPageProtection;
	private final SheetProtection allPageProtection;

	//Excel specific:
	private boolean markAsFinal = false;
	private String password = "";
	//Excel specific for XLS:
	private ReportPageOrientation orientation = ReportPageOrientation.PORTRAIT;
	private String dimension = ""; 
	private double pageWidth = 210;
	private double pageHeight = 297;
	private boolean useXlsScale = false;
	private short scale = 100;
	private short zoom = 100;
	private int maxPagesPerWidth = 0;
	private int maxPagesPerHeight = 0;
	private String pageCaption = "";

	private boolean blackNwhite = false;     // to print
	private boolean gridNotShow = false;     // to display
	private boolean hideSheet = false;
	private int activeSheet = 1;

	//per page related
	private double headerMargin = 12.5;
	private double footerMargin = 12.5;

	/**
	 * Running titles are separate sections reachable only through these fields; they are not added
	 * to the document's components.
	 */
	private DocSection allPagesHeader = null;
	private DocSection allPagesFooter = null;
	private DocSection firstPageHeader = null;
	private DocSection firstPageFooter = null;
	private DocSection otherPagesHeader = null;
	private DocSection otherPagesFooter = null;

	private boolean pageBreakPreview = false;

	/**
	 * Set by tag 39 during load and reset by beforeLoad; gates element creation in readTag.
	 */
	private boolean isBegin;

	//excel current worksheet specific properties
	private boolean bgOnlyFirstPage = false;
	private double bgImageID = 0;
	private double bgLeft = 0;
	private double bgTop = 0;
	private double bgWidth = 0;
	private double bgHeight = 0;
	private byte[] bgImageContent = null;
	/**
	 * Public, filled only by tag 62 while loading, and never cleared here.
	 */
	public final ArrayList<Double> widths = new ArrayList<Double>();
}
