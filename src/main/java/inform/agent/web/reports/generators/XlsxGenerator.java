/*
 * Renders a report Document as an .xlsx workbook written to an OutputStream, and sets the HTTP
 * headers for the download. generateBody makes one sheet per DocSection, applying protection, page
 * setup, headers and footers. generateComponents then walks the section's tables, paragraphs and
 * page breaks in order, writing rows and cells straight into the backing sheet XML through
 * addNewRow, getRow and addNewCell. Per-sheet progress lives in SheetInfo (row and column counts,
 * paragraph rows waiting to be merged), and fonts and cell styles are reused through two
 * hash-keyed caches. Paragraph rows are merged across the columns by correctParagraphs once tables
 * have set the column count; freeze, outline and auto-filter state gathered from tables is applied
 * when each sheet ends.
 */
package inform.agent.web.reports.generators;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.Cursor;
import inform.adt.collections.IntHashMap;
import inform.adt.collections.IntegerList;
import inform.agent.db.types.DataType;
import inform.agent.scripts.PageFormatLibrary;
import inform.agent.web.reports.controls.PageNumbers;
import inform.agent.web.reports.controls.ReportPageOrientation;
import inform.agent.web.reports.document.DocBorders;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocColumn;
import inform.agent.web.reports.document.DocColumns;
import inform.agent.web.reports.document.DocComponent;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.DocPageBreak;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.document.Type;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.VerticalAlign;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.PaperSize;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.ss.util.SheetUtil;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPrintSetup;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlDouble;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlToken;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCell;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCellFormula;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRow;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetData;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetView;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbookProtection;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCellType;

public class XlsxGenerator implements WebReportGenerator
{
	/**
	 * Per-sheet progress shared by the generate methods while one section is written; generateBody
	 * makes a new instance for each section.
	 */
	private static class SheetInfo
	{
		/**
		 * Rows appended so far; addNewRow pre-increments it to give the 1-based row number, so it
		 * also equals the 0-based index of the next row.
		 */
		int rowCount = 0;
		/**
		 * Widest column count seen, grown by addNewCell; used for paragraph merges, bottom-margin
		 * rows, repeating rows and the dimension reference.
		 */
		int colCount = 0;
		/**
		 * Number of preset column widths, at least 1; paragraph images are anchored from column 0
		 * to column widthsCount - 1.
		 */
		int widthsCount = 0;
		/**
		 * Set before any component is written when the section holds a table; generateParagraph
		 * then leaves column 0's width alone.
		 */
		boolean hasTables = false;
		boolean repeatHeader = false;
		SXSSFSheet sheet = null;
		/**
		 * 0-based indexes of paragraph rows still to be merged across colCount columns;
		 * correctParagraphs empties it after merging.
		 */
		IntegerList paraRowIndexes = new IntegerList(16);
		IntegerList paraRowLineAlignes = new IntegerList(16);
		/**
		 * Section page width, used as a paragraph's width when its line alignment is 0.
		 */
		double sheetWidth = 0.0;
		double sheetColWidths = 0.0;
	}


	/**
	 * Shared format table, created in generateBody before any cell is written, since generateCell
	 * looks up a format id for every cell.
	 */
	private DataFormat dataFormat = null;

	/**
	 * When a table's 0-based row index reaches this value, pending paragraph rows are merged early
	 * through correctParagraphs.
	 */
	private final static int CRITICAL_ROW_INDEX = 50;
	private final static int MAX_UNFLUSHED_ROW_COUNT = 15000;
	/**
	 * Upper bound on every column width set by this class, in POI column width units.
	 */
	private final static int MAX_COLUMN_WIDTH = 65200;

	private final Document doc;
	private final String caption;

	private SXSSFWorkbook wb; // книга отчета
	private SXSSFSheet sheet; // текущий лист отчета
	/**
	 * Set in generateBody to the largest column count of any table in any section.
	 */
	private int NC; // максимальное количество колонок в таблицах

	/**
	 * Freeze columns: the largest fixed_cols among the tables processed so far.
	 */
	private int _frozenCols = 0;
	/**
	 * Freeze rows: one past the last header row (rowType 1) of the first table that has one;
	 * _isFrozenRows locks the value once that table ends, and both are reset per sheet.
	 */
	private int _frozenRows = 0;
	private boolean _isFrozenRows = false;

	public XlsxGenerator(Document doc, String caption) throws Exception
	{
		this.doc = doc;
		// The caption is URL-encoded as UTF-8 for the filename* header parameter; the '+' produced
		// for spaces is turned back into a space.
		this.caption = URLEncoder.encode(caption, "UTF-8").replace('+', ' ');
	}

	private XSSFColor convertToXSSFColor(int c) throws InformException
	{
		// Builds an ARGB colour with alpha 0: the low byte becomes red, bits 8–15 green and bits
		// 16–23 blue. For example, 0x0000FF gives pure red.
		XSSFColor result = new XSSFColor(new byte[]{0, (byte) (c & 0xff), (byte) ((c >> 8) & 0xff), (byte) ((c >> 16) & 0xff)});
		if (c == 0)
			result.setRGB(new byte[]{0, 0, 0}); // ensure black = rgb(0,0,0)
		return result;
	}

	private XSSFFont convertToXSSFFont(Font font) throws InformException
	{
		// Fonts belong to the workbook, so this works only after generateBody has created wb.
		if (wb == null)
			throw new InformException("Попытка получения шрифта у несозданного Workbook объекта");

		// Reuses a workbook font whose name, size, style and colour hash to the same key.
		int idx = getFontIndex(font);
		if (idx != -1)
			return (XSSFFont) wb.getFontAt((short) idx);

		XSSFFont newFont = (XSSFFont) wb.createFont();

		newFont.setColor(convertToXSSFColor(font.getColor()));
		// Style is a bit mask: 1 bold, 2 italic, 4 underline, 8 strikeout, 0x10 superscript. For
		// example, 5 gives bold, underlined text.
		newFont.setBold((font.getStyle() & 1) != 0);
		newFont.setFontHeightInPoints((short) font.getSize());
		// An empty name keeps the workbook's default font name.
		if (!font.getName().isEmpty())
			newFont.setFontName(font.getName());
		newFont.setItalic((font.getStyle() & 2) != 0);
		newFont.setStrikeout((font.getStyle() & 8) != 0);
		newFont.setUnderline((font.getStyle() & 4) != 0 ? XSSFFont.U_SINGLE : XSSFFont.U_NONE);
		newFont.setTypeOffset((font.getStyle() & 0x10) != 0 ? XSSFFont.SS_SUPER : XSSFFont.SS_NONE);

		// The new font's index is cached under the same hash, so later equal fonts reuse it.
		addFontToFontTable(font, newFont.getIndex());
		return newFont;
	}

	/**
	 * Maps report alignment to POI alignment; WIDTH becomes JUSTIFY and any other value falls back
	 * to LEFT.
	 */
	private HorizontalAlignment convertToXSSFHorAlign(HorizontalAlign val)
	{
		switch (val)
		{
			case LEFT:
				return HorizontalAlignment.LEFT;
			case CENTER:
				return HorizontalAlignment.CENTER;
			case RIGHT:
				return HorizontalAlignment.RIGHT;
			case WIDTH:
				return HorizontalAlignment.JUSTIFY;
			default:
				return HorizontalAlignment.LEFT;
		}
	}

	/**
	 * BASELINE maps to JUSTIFY; any unlisted value falls back to TOP.
	 */
	private VerticalAlignment convertToXSSVertFAlign(VerticalAlign val)
	{
		switch (val)
		{
			case TOP:
				return VerticalAlignment.TOP;
			case BOTTOM:
				return VerticalAlignment.BOTTOM;
			case MIDDLE:
				return VerticalAlignment.CENTER;
			case BASELINE:
				return VerticalAlignment.JUSTIFY;
			default:
				return VerticalAlignment.TOP;
		}
	}

	/**
	 * Border codes 0–5 run from none through dotted, thin, medium and thick to double; any other
	 * code gives no border.
	 */
	private BorderStyle convertToXSSFBorderStyle(int val)
	{
		// @formatter:off
		switch (val)
		{
			case 0: return BorderStyle.NONE;
			case 1: return BorderStyle.DOTTED;
			case 2: return BorderStyle.THIN;
			case 3: return BorderStyle.MEDIUM;
			case 4: return BorderStyle.THICK;
			case 5: return BorderStyle.DOUBLE;
		}
		return BorderStyle.NONE;
	}

	/**
	 * Tells whether a new cell can simply be appended: true for an empty row, or when the first
	 * cell sits in column 0 and the last in column count-1 (for example cells A, B, C, where the
	 * third cell is in column 2). Otherwise addNewCell inserts the cell by position.
	 */
	private boolean verifyCellSequence(CTRow row)
	{	
		switch (row.sizeOfCArray())
		{
		case 0:
			return true;
		case 1:
			int index = 0;
			CTCell cell = row.getCArray(index);
			CellAddress cellAddress = new CellAddress(cell.getR());
			return cellAddress.getColumn() == index;
		default:
			int beginIndex = 0;
			int endIndex = row.sizeOfCArray() - 1;
			CTCell firstCell = row.getCArray(beginIndex);
			CellAddress fCellAddress = new CellAddress(firstCell.getR());
			CTCell lastCell = row.getCArray(endIndex);
			CellAddress lCellAddress = new CellAddress(lastCell.getR());
			return fCellAddress.getColumn() == beginIndex && lCellAddress.getColumn() == endIndex;
		}
	}

	/**
	 * 
	 * @param idx - column index
	 * @param row - current row
	 * @param info - structure contains sheet index
	 */
	private CTCell addNewCell(int idx, CTRow row, SheetInfo info)
	{
		// colCount grows by one whenever a column at or past the current count is touched.
		if (idx > info.colCount - 1)
			info.colCount++;

		// The address combines column letters with the row's 1-based number; for example, idx 2 in
		// row 5 gives C5.
		String cellAddress = CellReference.convertNumToColString(idx) + row.getR();

		CTCell cell;
		// In rows filled left to right from column 0, the cell is appended at the end.
		if (verifyCellSequence(row)) 
		{
			cell = row.addNewC();
			cell.setR(cellAddress);
		}
		else 
		{
			cell = CTCell.Factory.newInstance();
			cell.setR(cellAddress);
			CTCell[] array = row.getCArray();
			List<CTCell> list = row.getCList();
			// For an absent column, binarySearch returns -(insertionPoint) - 1, so negating and
			// then decrementing gives the insertion point. For example, with cells A and C, adding
			// B returns -2, and i becomes 1.
			int i = -Collections.binarySearch(list, cell, (c1, c2) -> 
			{
				int idx1 = CellReference.convertColStringToIndex(c1.getR());
				int idx2 = CellReference.convertColStringToIndex(c2.getR());
				return idx1 - idx2;
			});
			// Only an absent column gives i >= 0 here; a column that already exists leaves i
			// negative.
			if (--i >= 0)
			{
				list.add(i, cell);
				// The whole cell array is replaced, and the cell returned is read back from the
				// row rather than the standalone instance built above.
				row.setCArray(list.toArray(array));
				cell = row.getCArray(i);
			}
			else 
			{
				// An existing column reuses the cell at array position idx.
				if (idx < array.length)
					cell = row.getCArray(idx);
				else
				{
					list.add(cell);
					row.setCArray(list.toArray(array));
					cell = row.getCArray(i);
				}
			}
		}

		return cell;
	}

	/**
	 * 
	 * @param info - structure contains sheet index
	 */
	private CTRow addNewRow(SheetInfo info)
	{
		// Rows go into the backing XSSF sheet's XML directly, not through the SXSSF row API; the
		// sheet index is looked up on each call.
		int sheetIndex = wb.getSheetIndex(info.sheet); // TODO: make it faster
		CTWorksheet worksheet = wb.getXSSFWorkbook().getSheetAt(sheetIndex).getCTWorksheet();
		CTSheetData sheetData = worksheet.getSheetData();
		if (sheetData == null)
			sheetData = worksheet.addNewSheetData();
		CTRow row = sheetData.addNewRow();
		row.setR(++info.rowCount);

		return row;
	}

	/**
	 * Получение нужной строки листа через API xmlbeans.
	 * 
	 * @param info - structure contains sheet index
	 * @param idx - row index
	 */
	private CTRow getRow(SheetInfo info, int idx)
	{
		// idx is an array position; it equals the 0-based row index because addNewRow appends rows
		// in order. Out-of-range indexes or missing sheet data return null, and callers then
		// create the row.
		int sheetIndex = wb.getSheetIndex(info.sheet); // TODO: make it faster
		CTWorksheet worksheet = wb.getXSSFWorkbook().getSheetAt(sheetIndex).getCTWorksheet();
		CTSheetData sheetData = worksheet.getSheetData();

		CTRow row = null;

		if (sheetData != null && idx >= 0 && sheetData.sizeOfRowArray() > idx)
			row = sheetData.getRowArray(idx);

		return row;
	}
	
	/**
	 * Ids 401–413 are supported except 411; for example, 406 is accepted, while 400 and 411 are
	 * not.
	 */
	public static boolean isSupportDateFormat(int formatId)
	{
		if (formatId < 401 || formatId > 413 || formatId == 411)
			return false;
		return true;
	}
	
	/**
	 * Java date patterns for the supported ids; generateCell uses the same string both to parse
	 * the value and as the cell's number format.
	 */
	public static String getMaskByFormatId(int formatId)
	{
		switch (formatId)
		{
			case 401:
				return "dd.MM.yyyy";
			case 402:
				return "MM.yyyy";
			case 403:
				return "yyyy";
			case 404:
				return "HH:mm";
			case 405:
				return "HH:mm:ss";
			case 406:
				return "dd.MM.yyyy HH:mm";
			case 407:
				return "HH";
			case 408:
				return "dd";
			case 409:
				return "dd.MM";
			case 410:
				return "dd.MM.yyyy HH:mm:ss";
			case 412:
				return "yyyy.MM.dd";
			case 413:
				return "MM";
			default: // TODO: 411
				return "M/d/yy";
		}
	}	

	/**
	 * Writes one table cell at cellIdx of row and returns its style, which callers copy onto
	 * merged placeholder cells. The value is stored as a number, a date value, a formula or an
	 * inline rich string, and an identical cached style is reused when one exists.
	 */
	private XSSFCellStyle generateCell(DocCell c, DocRow r, CTRow row, int rowIdx, int cellIdx, SheetInfo info) throws InformException
	{
		DataType dataType = c.getDataType();
		boolean isFormatSeparateThausand = c.isCellFormatSeparateThausand();
		boolean isKeepTailZero = c.isCellFormatKeepTailZero();
		int formatScale = c.getCellFormatScale();

		// text holds the last text seen and chooses the storage path below; content keeps the rich
		// string for the text fallback.
		String text = "";
		XSSFRichTextString content = new XSSFRichTextString();
		if (!c.isCellValueEmpty())
		{
			text = c.getCellValue().asText();
			content.setString(text);
		}

		for (DocComponent cm : c.components())
		{
			switch (cm.getType())
			{
				case TABLE:
					throw new InformException("Попытка вставки таблицы в ячейку");

				case PARAGRAPH:
					// A paragraph takes over the whole cell: the method returns its style at once,
					// so later components and all value handling below are skipped.
					return generateSimpleParagraph((DocParagraph) cm, c, info, row, rowIdx, cellIdx);

				case TEXT:
					DocText t = (DocText) cm;
					// Each text component replaces text and is appended to content; formatting is
					// cleared when something came before. For example, value 5 plus text "kg"
					// stores "5kg" without formatting and leaves text as "kg".
					boolean isFirst = text.isEmpty();
					text = t.getText();
					content.append(text);
					if (isFirst == false)
						content.clearFormatting();
					break;

				case IMAGE:

					DocImage im = (DocImage) cm;
					byte[] data = im.getImageContent();
					if (data != null)
					{
						int pictureIdx = 0;
						// Type 3 is stored as WMF, type 4 as EMF, and anything else as DIB.
						if (im.getImageType() == 4 || im.getImageType() == 3)
						{
							if (im.getImageType() == 3)
								pictureIdx = wb.addPicture(data, Workbook.PICTURE_TYPE_WMF);
							else // EMF
								pictureIdx = wb.addPicture(data, Workbook.PICTURE_TYPE_EMF);
						}
						else
							pictureIdx = wb.addPicture(data, Workbook.PICTURE_TYPE_DIB);

						CreationHelper helper = wb.getCreationHelper();
						ClientAnchor anchor = helper.createClientAnchor();
						DocTable table = c.getTable();

						anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);
						double imWidth = im.getWidth();
						int colSpan = c.colSpan();
						// A multi-cell image spans from this column to the table's last column.
						if (im.getUseMultiCell())
							colSpan = table.getColumns().size() - cellIdx;
						else
						{
							// shrink the span until the image fits into the column group
							while (imWidth < table.getColGroupWidth(cellIdx, colSpan))
								colSpan--;
							// For example, span 3 with group widths 60, 40 and 20 and an image 45
							// wide: 45 < 60 shrinks the span to 2, then 45 < 40 fails, so the
							// image spans 2 columns. The floor keeps at least one column.
							if (colSpan < 1)
								colSpan = 1;
						}
						// Anchor cells are inclusive; Dx2 and Dy2 are offsets inside the end cell,
						// here the image size in points converted to EMU.
						anchor.setCol1(cellIdx);
						anchor.setCol2(cellIdx + colSpan - 1);
						anchor.setRow1(rowIdx);
						anchor.setRow2(rowIdx + c.rowSpan() - 1);
						anchor.setDx1(Units.toEMU(0));
						anchor.setDy1(Units.toEMU(0));
						anchor.setDx2(Units.toEMU(mm2pt(im.getWidth())));
						anchor.setDy2(Units.toEMU(mm2pt(im.getHeight())));

						Drawing drawingPatriarch = sheet.getDrawingPatriarch();
						if (drawingPatriarch == null)
							drawingPatriarch = sheet.createDrawingPatriarch();
						drawingPatriarch.createPicture(anchor, pictureIdx);
						// Only an auto-height row whose cell spans a single row grows to fit the
						// picture.
						if (r.getHeight() == 0 && c.rowSpan() == 1)
						{
							float picHeight = mm2pt(im.getHeight());
							if (picHeight > row.getHt())
								row.setHt(picHeight);
						}

						doc.addImage(im);
					}
			}
		}

		// The cell is created only after the components are handled, so the paragraph path never
		// reaches this point.
		CTCell cell = addNewCell(cellIdx, row, info);

		boolean isNum = !text.isEmpty() && (dataType == DataType.FLOAT || dataType == DataType.INTEGER);

		boolean isDate = !text.isEmpty() && dataType == DataType.DATE_TIME && isSupportDateFormat(c.getCellFormatId());

		// Formula text may carry a cached result after "{[". For example, "A1+B1{[7" writes
		// formula A1+B1 with value 7; without the marker only the formula is written.
		if (!text.isEmpty() && c.isCellFormula())
		{
			int formulaValueIndex = text.indexOf("{[");
			String formulaBody = (formulaValueIndex == -1) ? text : text.substring(0, formulaValueIndex);
			String formulaValue = (formulaValueIndex == -1) ? "" : text.substring(formulaValueIndex + 2);

			CTCellFormula formula = cell.addNewF();
			formula.setStringValue(formulaBody);
			if (formulaValueIndex != -1)
				cell.setV(formulaValue);
		}
		else
		{
			if (isNum)
			{
				int intVal = 0;
				double dblVal = 0;
				try
				{
					// With thousand separators on, spaces are removed first, so "1 234" parses as
					// 1234.
					if (isFormatSeparateThausand)
					{
						text = text.replace(" ", "");
					}
					if (dataType == DataType.INTEGER)
						intVal = Integer.parseInt(text);
					else
						// float
						dblVal = Double.parseDouble(text);
				}
				catch (NumberFormatException nfe)
				{
					// An unparseable number falls through to the inline-string path below.
					isNum = false;
				}

				if (isNum)
				{
					cell.setT(STCellType.N);

					String value;
					if (dataType == DataType.INTEGER)
						value = String.valueOf(intVal);
					else
						value = NumberToTextConverter.toText(dblVal);

					cell.setV(value);
				}
			}

			if (isDate)
			{
				SimpleDateFormat dateFormatter = new SimpleDateFormat(getMaskByFormatId(c.getCellFormatId()));
				try
				{
					Date date = dateFormatter.parse(text);
					// Stores the value DateTime.fromUnixTime returns for the parsed epoch
					// milliseconds; a parse failure turns the cell into text.
					cell.setV(String.valueOf(DateTime.fromUnixTime(date.getTime())));
				}
				catch (ParseException e)
				{
					isDate = false;
				}
			}
			if (!isNum && !isDate && !text.isEmpty())
			{
				cell.setT(STCellType.INLINE_STR);
				cell.setIs(content.getCTRst());
			}
		}

		// The format string also forms part of the style cache key; an empty string means no
		// explicit format.
		StringBuilder fmtStr = new StringBuilder();
		if (isNum)
		{
			if (isFormatSeparateThausand)
				fmtStr.append("#,##");

			if (dataType == DataType.INTEGER)
				fmtStr.append("0");
			else
			{
				// Float scale counts the digits after '.', so "3.14159" gives 0.00000. With
				// keep-tail-zero and scale 2 it gives 0.00, and the separator flag turns that into
				// #,##0.00. Scale is capped at 9.
				int p = text.indexOf('.');

				int realScale = 0;
				if (p != -1)
					realScale = text.length() - p - 1;

				if ((formatScale >= 0) && (isKeepTailZero == true))
					realScale = formatScale;

				fmtStr.append("0");

				if (realScale > 0)
					fmtStr.append(".");

				if (realScale > 9) // TODO: refactor and get more correct constant for xls
					realScale = 9;

				fmtStr.append("0".repeat(realScale));
			}
		}
		else if (dataType == DataType.STRING && text.length() < 255)
			fmtStr.append("@");
		else if(isDate)
			fmtStr.append(getMaskByFormatId(c.getCellFormatId()));
		
		// Strings under 255 characters get the text format "@", and dates reuse their mask. The
		// cache key joins the cell's look with the format id, so cells that look alike but use
		// different formats get separate styles.
		int idx = getStyleIndex(c, dataFormat.getFormat(fmtStr.toString()));
		if (idx != -1)
		{
			XSSFCellStyle stl = (XSSFCellStyle) wb.getCellStyleAt(idx);
			cell.setS(stl.getIndex());
			return stl;
		}

		// A new style is built only on a cache miss and is recorded under the same key below.
		XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();

		if (!Strings.isVoid(fmtStr.toString()))
		{
			style.setDataFormat(dataFormat.getFormat(fmtStr.toString()));
		}

		if (c.getTextOrientation() != 0)
		{
			int buff;

			// Orientation 1 rotates the text 90 degrees; any other non-zero value rotates it 180.
			if (c.getTextOrientation() == 1)
				buff = 90;
			else
				buff = 180;

			style.setRotation((short) buff);
		}

		style.setAlignment(convertToXSSFHorAlign(c.horizontalAlign()));
		style.setVerticalAlignment(convertToXSSVertFAlign(c.verticalAlign()));

		if (c.getCellMargins().getLeft() > 0)
			style.setIndention((short) (c.getCellMargins().getLeft() / 2));

		style.setWrapText(c.isCellWordWrap());

		int bgColor = c.getEffectiveColor();

		// Two specific colour values leave the cell without a fill.
		if (bgColor != 536870911 && bgColor != 16777215)
		{
			style.setFillForegroundColor(convertToXSSFColor(bgColor));
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND); // solid fill
		}

		style.setFont(convertToXSSFFont(c.getFont()));

		applyBorders(style, c.borders());

		addStyleToStyleTable(c, dataFormat.getFormat(fmtStr.toString()), style.getIndex());

		cell.setS(style.getIndex());
		return style;
	}

	/**
	 * An open outline level: the row where it started and the hide_kind of the row just before it.
	 */
	private static class Level
	{
		public int beginRow;
		public int hide_kind;

		public Level(int beginRow, int hide_kind)
		{
			this.beginRow = beginRow;
			this.hide_kind = hide_kind;
		}
	}

	/**
	 * A closed outline range of rows, collapsed when its level was opened after a row with
	 * hide_kind 2.
	 */
	private static class Group
	{
		public int beginRow;
		public int endRow;
		public boolean collapsed;

		public Group(int beginRow, int endRow, boolean collapsed)
		{
			this.beginRow = beginRow;
			this.endRow = endRow;
			this.collapsed = collapsed;
		}
	}

	/**
	 * Pops every level deeper than level, turning each into a group that ends at lastRow. For
	 * example, with levels 0, 1 and 2 open and level 0 requested, level 2 and then level 1 become
	 * groups.
	 */
	private void closeLevels(ArrayList<Level> Levels, ArrayList<Group> Groups, int level, int lastRow, SheetInfo info)
	{
		for (int i = Levels.size() - 1; i > level; i--)
		{
			Level L = Levels.get(i);

			Groups.add(new Group(L.beginRow, lastRow, L.hide_kind == 2));

			Levels.remove(i);
		}
	}

	/**
	 * Writes a table starting at the sheet's current row. Each DocRow becomes a sheet row, spans
	 * become merged regions whose placeholder cells carry the same style, and row levels become
	 * outline groups. Header rows, auto-filter rows and fixed columns feed the freeze and filter
	 * settings.
	 */
	private void generateTable(DocTable t, SheetInfo info) throws InformException
	{
		if (_frozenCols < t.fixed_cols)
			_frozenCols = t.fixed_cols;

		// 0-based index of the table's first row. Later rows may already exist when an earlier
		// cell's row span created them.
		int curRowIndex = info.rowCount;
		int lastAutoFilterRowIndex = -1;
		int colsInFilter = 0;

		// rs holds, per column, how many rows a vertical span still covers, counting the current
		// row.
		int[] rs = new int[t.getColumns().size()];
		ArrayList<Level> Levels = new ArrayList<Level>();

		ArrayList<Group> Groups = new ArrayList<Group>(100);
		int prev_hide_kind = 0;

		boolean isAutoFilter = false;

		Levels.add(new Level(curRowIndex, 0));

		for (DocRow r : t.rows())
		{
			// The task host's idle hook runs once per row.
			if (doc != null)
				doc.getTask().getHost().idle();

			CTRow row = getRow(info, curRowIndex);
			if (row == null)
				row = addNewRow(info);

			if (r.getHeight() != 0)
			{
				setRowHeight(row, mm2pt(r.getHeight()));
			}

			// Each header row moves the freeze line below itself until the table ends and
			// _isFrozenRows is set, so later tables on the sheet don't move it.
			if (r.rowType == 1 && !_isFrozenRows)
				_frozenRows = curRowIndex + 1;
			
			// The filter's width comes from the first auto-filter row, and the filter row itself
			// is the last such row.
			if (r.autoFilter && !isAutoFilter)
			{
				colsInFilter = r.size();
				isAutoFilter = true;
			}
			
			if (r.autoFilter && isAutoFilter)
			{
				lastAutoFilterRowIndex = curRowIndex;
			}

			int cellIdx = 0;
			// cs counts the DocCells still covered by the last horizontal span. Those placeholders
			// are skipped without advancing cellIdx, which has already jumped past the span.
			int cs = 1;

			for (DocCell c : r.getCells())
			{
				if (cs > 1) // step over horizontally merged columns
				{
					cs--;
					continue;
				}

				if (rs[cellIdx] > 1) // step over vertically merged cells
				{
					rs[cellIdx]--;
					cellIdx++;
					continue;
				}

				// A zero span marks a position with no cell of its own, and it is left empty.
				if (c.colSpan() == 0 || c.rowSpan() == 0)
				{
					cellIdx++;
					continue;
				}

				cs = c.colSpan();
				rs[cellIdx] = c.rowSpan();

				XSSFCellStyle cellStyle = generateCell(c, r, row, curRowIndex, cellIdx, info);

				// Rows below get placeholder cells with the same style, created if missing. A
				// purely vertical span is merged here; a span in both directions is merged in the
				// next block.
				if (c.rowSpan() > 1)
				{
					for (int i = 1; i < c.rowSpan(); i++)
					{
						CTRow tmp = getRow(info, curRowIndex + i);
						if (tmp == null)
							tmp = addNewRow(info);
						CTCell cell = addNewCell(cellIdx, tmp, info);
						cell.setS(cellStyle.getIndex());
					}

					if (c.colSpan() == 1)
						info.sheet.addMergedRegionUnsafe(new CellRangeAddress(curRowIndex, curRowIndex + c.rowSpan() - 1, cellIdx, cellIdx));
				}

				// For example, a cell at column 1 with colSpan 3 and rowSpan 2 adds columns 2–3 in
				// both rows, merges those two rows across columns 1–3, and moves cellIdx to 3
				// before the final increment.
				if (c.colSpan() > 1)
				{
					for (int i = 0; i < c.rowSpan(); i++)
					{
						CTRow tmp = getRow(info, curRowIndex + i);
						for (int j = 1; j < c.colSpan(); j++)
						{
							CTCell cell = addNewCell(cellIdx + j, tmp, info);
							cell.setS(cellStyle.getIndex());
						}
					}

					int rwsn = c.rowSpan() - 1;

					info.sheet.addMergedRegionUnsafe(new CellRangeAddress(curRowIndex, curRowIndex + rwsn, cellIdx, cellIdx + c.colSpan() - 1));

					cellIdx += c.colSpan() - 1;
				}
				cellIdx++;
			}

			if (r.level > 0)
			{
				row.setOutlineLevel((short) r.level);
			}

			// A deeper level opens one new outline level at this row; a shallower one closes the
			// deeper levels at this row.
			if (r.level > (Levels.size() - 1))
			{
				Levels.add(new Level(curRowIndex, prev_hide_kind));
			}
			else
			{
				if (r.level < (Levels.size() - 1))
					closeLevels(Levels, Groups, r.level, curRowIndex, info);
			}
			prev_hide_kind = r.hide_kind;

			curRowIndex++;

			// Pending paragraph rows are merged early when the table reaches the critical row
			// index.
			if (curRowIndex == CRITICAL_ROW_INDEX)
				correctParagraphs(info);
		}

		if (_frozenRows > 0)
			_isFrozenRows = true;

		// The levels still open close at the table's last row.
		closeLevels(Levels, Groups, 0, curRowIndex - 1, info);

		// Groups are applied in reverse order of closing.
		for (int i = Groups.size() - 1; i >= 0; i--)
		{
			Group g = Groups.get(i);
			info.sheet.groupRow(g.beginRow, g.endRow);
			if (g.collapsed)
			{
				// A group is collapsed only when the sheet has rows past its start.
				if (info.sheet.getLastRowNum() > g.beginRow)
					info.sheet.setRowGroupCollapsed(g.beginRow, true);
			}
		}
		
		// The filter covers only the last auto-filter row, from column 0 across the first filter
		// row's cell count.
		if (lastAutoFilterRowIndex >= 0)
			info.sheet.setAutoFilter(new CellRangeAddress(lastAutoFilterRowIndex, lastAutoFilterRowIndex, 0, colsInFilter - 1));

		// A bottom margin adds a spacer row of empty inline cells across colCount, styled with the
		// table font; this style bypasses the cache.
		if (t.bottomMargin() != 0)
		{
			CTRow row = addNewRow(info);
			setRowHeight(row, mm2pt(t.bottomMargin()));

			XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();
			style.setFont(convertToXSSFFont(t.getFont()));

			for (int i = 0; i < info.colCount; i++)
			{
				CTCell cell = addNewCell(i, row, info);
				cell.setT(STCellType.INLINE_STR);
				cell.setS(style.getIndex());
			}
		}
	}

	/**
	 * Marks the row as having a custom height, then sets ht from the decimal text of the float.
	 */
	private void setRowHeight(CTRow ctR, float height)
	{

		if (ctR.getCustomHeight() == false)
			ctR.setCustomHeight(true);

		String string = String.valueOf(height);
		XmlDouble xmlDouble = XmlDouble.Factory.newInstance();
		xmlDouble.setStringValue(string);
		ctR.xsetHt(xmlDouble);
	}

	/**
	 * Sets the dimension reference from A1 to the last column and row; for example, column index 4
	 * with 120 rows gives A1:E120. A negative column, meaning no cells, leaves it untouched.
	 */
	private void updateDimensionRef(Sheet sheet, int columnIndex, int rowNumber)
	{

		if (columnIndex < 0)
			return;

		XSSFSheet xSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()); // TODO: make it faster
		CTWorksheet ctSheet = xSheet.getCTWorksheet();
		ctSheet.getDimension().setRef("A1:" + CellReference.convertNumToColString(columnIndex) + rowNumber);
	}

	/**
	 * Places a paragraph image on the sheet's last generated row, anchored from column 0 to column
	 * widthsCount - 1, and grows that row to the picture height.
	 */
	private void generateImage(DocImage im, SheetInfo sheetInfo, CTRow row)
	{
		byte[] data = im.getImageContent();
		if (data != null)
		{
			int pictureIdx = 0;
			if (im.getImageType() == 4 || im.getImageType() == 3)
			{
				if (im.getImageType() == 3)
					pictureIdx = wb.addPicture(data, Workbook.PICTURE_TYPE_WMF);
				else // EMF
					pictureIdx = wb.addPicture(data, Workbook.PICTURE_TYPE_EMF);
			}
			else
				pictureIdx = wb.addPicture(data, Workbook.PICTURE_TYPE_DIB);

			CreationHelper helper = wb.getCreationHelper();
			ClientAnchor anchor = helper.createClientAnchor();
			anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);
			anchor.setCol1(0);
			anchor.setCol2(sheetInfo.widthsCount - 1);
			anchor.setRow1(sheetInfo.rowCount - 1);
			anchor.setRow2(sheetInfo.rowCount - 1);
			anchor.setDx1(Units.toEMU(0));
			anchor.setDy1(Units.toEMU(0));
			anchor.setDx2(Units.toEMU(mm2pt(im.getWidth()) / 20));
			anchor.setDy2(Units.toEMU(mm2pt(im.getHeight())));

			Drawing drawingPatriarch = sheetInfo.sheet.getDrawingPatriarch();
			if (drawingPatriarch == null)
				drawingPatriarch = sheetInfo.sheet.createDrawingPatriarch();
			drawingPatriarch.createPicture(anchor, pictureIdx);

			float picHeight = mm2pt(im.getHeight());
			if (picHeight > row.getHt())
				setRowHeight(row, picHeight);

			doc.addImage(im);
		}
	}

	/**
	 * DocBorders decodes each side's style and colour from the packed borders value; the colours
	 * are resolved through the document.
	 */
	private void applyBorders(XSSFCellStyle style, int borders)
	{
		style.setBorderBottom(convertToXSSFBorderStyle(DocBorders.bottomStyle(borders)));
		style.setBottomBorderColor(convertToXSSFColor(DocBorders.bottomColor(doc, borders)));
		style.setBorderLeft(convertToXSSFBorderStyle(DocBorders.leftStyle(borders)));
		style.setLeftBorderColor(convertToXSSFColor(DocBorders.leftColor(doc, borders)));
		style.setBorderRight(convertToXSSFBorderStyle(DocBorders.rightStyle(borders)));
		style.setRightBorderColor(convertToXSSFColor(DocBorders.rightColor(doc, borders)));
		style.setBorderTop(convertToXSSFBorderStyle(DocBorders.topStyle(borders)));
		style.setTopBorderColor(convertToXSSFColor(DocBorders.topColor(doc, borders)));
	}

	/**
	 * Fills one table cell from a paragraph. Rich text is built from its text runs with each run's
	 * font, images go on the sheet's last row, and column 0 may widen. The style is always created
	 * anew and not taken from the cache.
	 */
	private XSSFCellStyle generateSimpleParagraph(DocParagraph p, DocCell c, SheetInfo sheetInfo, CTRow row, int rowIdx, int cellIdx) throws InformException
	{

		CTCell cell = addNewCell(cellIdx, row, sheetInfo);
		cell.setT(STCellType.INLINE_STR);

		int tw = 0;
		XSSFRichTextString content = new XSSFRichTextString();

		for (DocComponent cm : p.components())
		{
			switch (cm.getType())
			{
				case TABLE:
					throw new InformException("Попытка вставки таблицы в параграф");

				case PARAGRAPH:
					throw new InformException("Попытка вставки параграфа в параграф");

				case TEXT:
					DocText text = (DocText) cm;
					content.append(text.getText(), convertToXSSFFont(text.getFont()));
					tw += (int) text.getWidth();
					break;

				case IMAGE:
					generateImage((DocImage) cm, sheetInfo, row);
			}
		}

		cell.setIs(content.getCTRst());

		// Width comes from the cell width, or from the page width when line alignment is 0. Column
		// 0 only ever grows here and is capped at MAX_COLUMN_WIDTH.
		int w = (int) Math.round(c.getWidth() * 131.29058);

		if (p.getLineAlign() == 0)
			w = (int) Math.round(sheetInfo.sheetWidth * 131.29058);

		if (w > 0 && sheetInfo.sheet.getColumnWidth(0) < w)
			sheetInfo.sheet.setColumnWidth(0, Math.min(w, MAX_COLUMN_WIDTH));

		XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();
		style.setAlignment(convertToXSSFHorAlign(p.align()));

		int bgColor = p.getEffectiveColor();

		if (bgColor != 536870911 && bgColor != 16777215)
		{
			style.setFillForegroundColor(convertToXSSFColor(bgColor));
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND); // solid fill
		}

		applyBorders(style, c.borders());

		style.setWrapText(c.isCellWordWrap());
		style.setFont(convertToXSSFFont(p.getFont()));

		cell.setS(style.getIndex());
		return style;
	}

	/**
	 * Writes a standalone paragraph as a new row with one cell in column 0, and records the row so
	 * correctParagraphs can later merge it across the table columns.
	 */
	private void generateParagraph(DocParagraph p, SheetInfo sheet) throws InformException
	{

		CTRow ctRow = addNewRow(sheet);

		if (p.getHeight() != 0)
			setRowHeight(ctRow, mm2pt(p.getHeight()));

		// rowCount - 1 is the 0-based index of the row just added.
		sheet.paraRowIndexes.add(sheet.rowCount - 1);
		sheet.paraRowLineAlignes.add(p.getLineAlign());

		CTCell cell = addNewCell(0, ctRow, sheet);
		cell.setT(STCellType.INLINE_STR);

		int tw = 0;
		XSSFRichTextString content = new XSSFRichTextString();

		for (DocComponent cm : p.components())
		{
			switch (cm.getType())
			{
				case TABLE:
					throw new InformException("Попытка вставки таблицы в параграф");

				case PARAGRAPH:
					throw new InformException("Попытка вставки параграфа в параграф");

				case TEXT:
					DocText text = (DocText) cm;
					content.append(text.getText(), convertToXSSFFont(text.getFont()));
					tw += (int) text.getWidth();
					break;

				case IMAGE:
					generateImage((DocImage) cm, sheet, ctRow);
			}
		}

		cell.setIs(content.getCTRst());

		// Width comes from the summed text widths, or from the page width when line alignment is
		// 0. For example, a text width of 10 gives round(1312.9058) = 1313 units.
		int w = (int) Math.round(tw * 131.29058);
		if (p.getLineAlign() == 0)
			w = (int) Math.round(sheet.sheetWidth * 131.29058);

		// Only sheets without tables widen column 0, so paragraphs never stretch a table's first
		// column.
		if (sheet.hasTables == false && w > 0 && sheet.sheet.getColumnWidth(0) < w)
			sheet.sheet.setColumnWidth(0, Math.min(w, MAX_COLUMN_WIDTH));

		XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();
		style.setAlignment(convertToXSSFHorAlign(p.align()));

		int bgColor = p.getEffectiveColor();

		if (bgColor != 536870911 && bgColor != 16777215)
		{
			style.setFillForegroundColor(convertToXSSFColor(bgColor));
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND); // solid fill
		}

		// Unlike table cells, these borders come from the paragraph's own border objects.
		style.setBorderBottom(convertToXSSFBorderStyle(p.getBorders().bottomBorder.getType()));
		style.setBottomBorderColor(convertToXSSFColor(p.getBorders().bottomBorder.getColor()));
		style.setBorderLeft(convertToXSSFBorderStyle(p.getBorders().leftBorder.getType()));
		style.setLeftBorderColor(convertToXSSFColor(p.getBorders().leftBorder.getColor()));
		style.setBorderRight(convertToXSSFBorderStyle(p.getBorders().rightBorder.getType()));
		style.setRightBorderColor(convertToXSSFColor(p.getBorders().rightBorder.getColor()));
		style.setBorderTop(convertToXSSFBorderStyle(p.getBorders().topBorder.getType()));
		style.setTopBorderColor(convertToXSSFColor(p.getBorders().topBorder.getColor()));

		style.setWrapText(p.getWordWrap());
		style.setFont(convertToXSSFFont(p.getFont()));

		cell.setS(style.getIndex());
	}

	/**
	 * Sets a manual row break after the last generated row of the sheet
	 * 
	 * @param pageBreak
	 * @param sheet
	 * @throws InformException
	 */
	private void generatePageBreak(DocPageBreak pageBreak, SheetInfo sheet) throws InformException
	{

		sheet.sheet.setAutobreaks(false);
		sheet.sheet.setFitToPage(false);

		// With no rows yet, the break goes after row 0.
		int splitRow = sheet.rowCount - 1;
		if (splitRow < 0)
			splitRow = 0;
		sheet.sheet.setRowBreak(splitRow);
	}

	/**
	 * Функция упаковки компонентов секции в sheets. Сторого последовательно заполняет каждый sheet с top-left 0 строки, 0 колонки.
	 * К порядку следования сожержимого следует относиться как внутри section отчета
	 * 
	 * @throws InformException
	 */
	private void generateComponents(Iterable<? extends DocComponent> components, SheetInfo sheet) throws InformException
	{
		// Scans for tables before writing anything, since generateParagraph reads hasTables even
		// for paragraphs that come before the first table.
		for (DocComponent cm : components)
		{
			if (cm.getType() == Type.TABLE)
			{
				sheet.hasTables = true;
				break;
			}
		}

		// Components are written in document order; text outside a paragraph is an error, and
		// unlisted types are skipped.
		for (DocComponent cm : components)
			switch (cm.getType())
			{
				case TABLE:
					DocTable t = (DocTable) cm;
					// A single table asking for a transported header makes the sheet repeat its
					// frozen rows when printed.
					if (t.transport_header)
						sheet.repeatHeader = true;
					generateTable(t, sheet);
					break;

				case PARAGRAPH:
					DocParagraph p = (DocParagraph) cm;
					generateParagraph(p, sheet);
					break;

				case TEXT:
					throw new InformException("Попытка вставки текста вне параграфа");

				case PageBreak:
					generatePageBreak((DocPageBreak) cm, sheet);
					break;

			}
	}

	/**
	 * Merges each pending paragraph row across columns 0 to colCount - 1 and fills the merged
	 * columns with placeholder cells that share the first cell's style. With colCount 0 or 1 it
	 * does nothing, and the rows stay pending for a later call.
	 */
	private void correctParagraphs(SheetInfo sheet)
	{
		if (sheet.colCount <= 1)
			return;

		for (Cursor.Integer i : sheet.paraRowIndexes)
		{
			CTRow ctr = getRow(sheet, i.value);
			if (ctr == null)
				continue;

			if (ctr.sizeOfCArray() == 0)
				continue;

			int colCount = sheet.colCount;
			sheet.sheet.addMergedRegionUnsafe(new CellRangeAddress(i.value, i.value, 0, colCount - 1));
			long styleIndex = ctr.getCArray(0).getS();

			for (int cellIdx = 1; cellIdx < colCount; cellIdx++)
			{
				CTCell cell = addNewCell(cellIdx, ctr, sheet);
				cell.setS(styleIndex);
			}

		}

		// Clearing the list means a row is merged only once, although this method runs at the
		// critical row and again at sheet end.
		sheet.paraRowIndexes.clear();
	}

	/**
	 * Switches sheet sheetIdx to page break preview by replacing its first sheet view, created if
	 * absent, with one that selects workbook view 0 and the tab. A null workbook or an
	 * out-of-range index is ignored.
	 */
	private static void setPageBreakPreview(SXSSFWorkbook wb, int sheetIdx) throws Exception
	{
		if (wb == null)
			return;
		if ((sheetIdx < 0) || (sheetIdx >= wb.getXSSFWorkbook().getNumberOfSheets()))
			return;
		CTWorksheet worksheet = wb.getXSSFWorkbook().getSheetAt(sheetIdx).getCTWorksheet();

		CTSheetView view;

		if (worksheet.getSheetViews() == null)
		{
			worksheet.addNewSheetViews().addNewSheetView();
			view = worksheet.getSheetViews().getSheetViewArray(0);
			view.setWorkbookViewId(0);
		}
		else
			view = worksheet.getSheetViews().getSheetViewArray(0);

		XmlToken xmlToken = null;
		try
		{
			xmlToken = XmlToken.Factory.parse("<xml-fragment " + "workbookViewId=\"0\" " + "tabSelected=\"true\" " + "view=\"pageBreakPreview\"" + "/>");
		}
		catch (XmlException xe)
		{
			xe.printStackTrace();
		}
		view.set(xmlToken);
	}

	/**
	 * createSafeSheetName replaces characters Excel forbids in sheet names and limits length to
	 * 31. The result is then cut to maxLength, for example 25 to leave room for a " (n)" suffix.
	 */
	private String truncSheetCaption(String sheetCaption, int maxLength) throws Exception
	{
		
		if (Strings.isVoid(sheetCaption))
			return "";
		
		sheetCaption = WorkbookUtil.createSafeSheetName(sheetCaption);
		
		if (sheetCaption.length() <= maxLength)
			return sheetCaption;
		
		return sheetCaption.substring(0, maxLength);
	}
	
	/**
	 * Builds the workbook and writes it to out. Sections are scanned first for protection,
	 * password, final mark and active sheet, then for per-section column counts and grouped
	 * columns; finally each section becomes a sheet.
	 */
	@Override
	public void generateBody(OutputStream out, String encoding) throws Exception
	{
		wb = new SXSSFWorkbook(MAX_UNFLUSHED_ROW_COUNT); // keep 15000 rows in memory, exceeding rows will be flushed to disk
		
		String msg = "Возможно отсутствуют библиотеки Freetype и Fontconfig";
		try
		{
			// Column widths need font metrics, so generation stops with an error when POI cannot
			// measure the default font.
			if (!SheetUtil.canComputeColumnWidth(wb.getFontAt((short) 0)))
				throw new InformException(msg);
		}
		catch (Exception e)
		{
			throw InformException.wrap(e, msg);
		}

		dataFormat = wb.createDataFormat(); // shared data format
		// Forces Excel to recalculate formulas when the file is opened.
		wb.setForceFormulaRecalculation(true);

		doc.prepareStore();

		boolean useGlobalProtect = false;
		boolean useFirstSheetProtect = false;

		String globalPassword = "";
		String firstSheetPassword = "";
		String password = "";

		boolean markAsFinal = false;

		int fspo = 0;
		int gspo = 0;

		int activeSheet = -1;

		int ns = 0;
		int idx = 0;

		for (DocSection s : doc.sections())
		{
			ns++;

			// Protection comes from the first section that enables it; until one does, each
			// section overwrites the password and options.
			if (useFirstSheetProtect == false)
			{
				useFirstSheetProtect = s.getFirstPageProtection().getEnabled();
				firstSheetPassword = s.getFirstPageProtection().getPassword();
				fspo = s.getFirstPageProtection().getOptions();
			}

			if (useGlobalProtect == false)
			{
				useGlobalProtect = s.getAllPageProtection().getEnabled();
				globalPassword = s.getAllPageProtection().getPassword();
				gspo = s.getAllPageProtection().getOptions();
			}

			// The workbook password is the last non-empty section password.
			if (!s.getPassword().isEmpty())
			{
				password = s.getPassword();
			}

			if (s.getMarkAsFinal())
				markAsFinal = true;

			// The active sheet ends up as the last section's 1-based value minus one.
			int activeSheetIndex = s.getActiveSheet() - 1;

			if (activeSheet != activeSheetIndex)
				activeSheet = activeSheetIndex;
		}

		NC = 0;
		int[] nc = new int[ns];

		int ci = 0;
		// nc holds each section's widest table column count, and NC the maximum over all sections.
		for (DocSection s : doc.sections())
		{
			for (DocComponent cm : s.elements())
			{
				if (cm.getType() == Type.TABLE)
				{
					DocTable tbl = (DocTable) cm;
					DocColumns cs = tbl.getColumns();
					if (nc[ci] < cs.size())
						nc[ci] = cs.size();
					if (NC < nc[ci])
						NC = nc[ci];
				}
			}
			ci++;
		}

		// grouped[section][column] is set when that column is grouped in any table of the section.
		boolean[][] grouped = new boolean[ns][NC];

		ci = 0;
		for (DocSection s : doc.sections())
		{
			for (DocComponent cm : s.elements())
			{
				if (cm.getType() == Type.TABLE)
				{
					DocTable tbl = (DocTable) cm;
					DocColumns cs = tbl.getColumns();
					for (int i = 0; i < cs.size(); i++)
					{
						DocColumn c = cs.get(i);
						if (c.getGrouped())
							grouped[ci][i] = true;
					}
				}
			}
			ci++;
		}

		for (DocSection s : doc.sections())
		{
			idx++;

			String sheetCaption = s.getPageCaption();

			// An empty caption gets a default name with the 1-based section number; other captions
			// are made sheet-safe and cut to 31 characters.
			if (sheetCaption.isEmpty())
				sheetCaption = "Лист " + idx;
			else
			{
				int sidx = wb.getNumberOfSheets() + 1;
				String sheetName = truncSheetCaption(sheetCaption, 31);
				// On a name clash the caption is cut to 25 characters and numbered from the sheet
				// count plus one. For example, a third sheet named like an earlier one becomes
				// "Name (3)", then "Name (4)" if that also exists.
				while (wb.getSheet(sheetName) != null)
				{
					sheetName = truncSheetCaption(sheetCaption, 25) + " (" + sidx + ")";
					sidx++;
				}
				sheetCaption = sheetName;
			}

			// Sheets are created in section order, so idx - 1 is this sheet's index.
			sheet = wb.createSheet(sheetCaption);
			if (s.getPageBreakPreview())
				setPageBreakPreview(wb, idx - 1);
			if (s.getHideSheet())
				wb.setSheetHidden(idx - 1, true);

			sheet.setDisplayGridlines(!s.getGridNotShow());

			// Global protection with a non-empty password covers every sheet; otherwise
			// first-sheet protection covers only sheet 1. Each option bit locks one feature; for
			// example, 0x05 locks objects and cell formatting.
			if (useGlobalProtect && !"".equals(globalPassword))
			{
				sheet.protectSheet(globalPassword);
				sheet.lockObjects((gspo & 0x01) != 0);
				sheet.lockScenarios((gspo & 0x02) != 0);
				sheet.lockFormatCells((gspo & 0x4) != 0);
				sheet.lockFormatColumns((gspo & 0x8) != 0);
				sheet.lockFormatRows((gspo & 0x10) != 0);
				sheet.lockInsertColumns((gspo & 0x20) != 0);
				sheet.lockInsertRows((gspo & 0x40) != 0);
				sheet.lockInsertHyperlinks((gspo & 0x80) != 0);
				sheet.lockDeleteColumns((gspo & 0x100) != 0);
				sheet.lockDeleteRows((gspo & 0x200) != 0);
				sheet.lockSelectLockedCells((gspo & 0x400) != 0);
				sheet.lockSort((gspo & 0x800) != 0);
				sheet.lockAutoFilter((gspo & 0x1000) != 0);
				sheet.lockPivotTables((gspo & 0x2000) != 0);
				sheet.lockSelectUnlockedCells((gspo & 0x4000) != 0);
				sheet.enableLocking();
			}
			else if (useFirstSheetProtect && !"".equals(firstSheetPassword) && idx == 1)
			{
				sheet.protectSheet(firstSheetPassword);
				sheet.lockObjects((fspo & 0x01) != 0);
				sheet.lockScenarios((fspo & 0x02) != 0);
				sheet.lockFormatCells((fspo & 0x4) != 0);
				sheet.lockFormatColumns((fspo & 0x8) != 0);
				sheet.lockFormatRows((fspo & 0x10) != 0);
				sheet.lockInsertColumns((fspo & 0x20) != 0);
				sheet.lockInsertRows((fspo & 0x40) != 0);
				sheet.lockInsertHyperlinks((fspo & 0x80) != 0);
				sheet.lockDeleteColumns((fspo & 0x100) != 0);
				sheet.lockDeleteRows((fspo & 0x200) != 0);
				sheet.lockSelectLockedCells((fspo & 0x400) != 0);
				sheet.lockSort((fspo & 0x800) != 0);
				sheet.lockAutoFilter((fspo & 0x1000) != 0);
				sheet.lockPivotTables((fspo & 0x2000) != 0);
				sheet.lockSelectUnlockedCells((fspo & 0x4000) != 0);
				sheet.enableLocking();
			}

			// Outline summary rows sit above their detail rows, and summary columns sit to the
			// left.
			sheet.setRowSumsBelow(false);
			sheet.setRowSumsRight(false);

			// only portrait or landscape
			double h = s.getPageHeight();
			double w = s.getPageWidth();
			ReportPageOrientation po = ReportPageOrientation.PORTRAIT; // TODO: use h > w setting
			
			PaperSize ps;
			// Known portrait sizes keep portrait. Anything else is treated as landscape, with
			// unknown sizes falling back to A4; for example, 297 by 210 gives landscape A4.
			if ((w == 210) && (h == 297))
				ps = PaperSize.A4_PAPER;
			else if ((w == 297) && (h == 420))
				ps = PaperSize.A3_PAPER;
			else if ((w == 148) && (h == 210))
				ps = PaperSize.A5_PAPER;
			else
			{
				po = ReportPageOrientation.LANDSCAPE;
				if ((w == 297) && (h == 210))
					ps = PaperSize.A4_PAPER;
				else if ((w == 420) && (h == 297))
					ps = PaperSize.A3_PAPER;
				else if ((w == 210) && (h == 148))
					ps = PaperSize.A5_PAPER;
				else
					ps = PaperSize.A4_PAPER;
			}  

			// if not these format uses custom page format
			if (PageFormatLibrary.pageFormat(s.getPageWidth(), s.getPageHeight(), s.getOrientation() == ReportPageOrientation.LANDSCAPE).id == PageFormatLibrary.PageFormat.CustomPageFormat.id)
				po = s.getOrientation();

			// Sizes the library calls custom take their orientation from the section instead; for
			// example, 200 by 300 ends up A4 with the section's orientation.
			sheet.getPrintSetup().setLandscape(po == ReportPageOrientation.LANDSCAPE);
			sheet.getPrintSetup().setNoColor(s.getBlackAndWhite());

			((XSSFPrintSetup) sheet.getPrintSetup()).setPaperSize(ps);
			
			// A positive page limit in either direction turns on fit-to-page; a height of 0 then
			// means no height limit, and width is set only when positive. Without limits, the
			// height limit is cleared and the section's scale applies if requested.
			if (s.getMaxPagesPerHeight() > 0 || s.getMaxPagesPerWidth() > 0)
			{
				sheet.setFitToPage(true);

				if (s.getMaxPagesPerHeight() >= 0)
					sheet.getPrintSetup().setFitHeight((short) s.getMaxPagesPerHeight());
				if (s.getMaxPagesPerWidth() > 0) // don't use fitwidth for 0
					sheet.getPrintSetup().setFitWidth((short) s.getMaxPagesPerWidth());
			}
			else
			{
				if (s.getMaxPagesPerHeight() <= 0)
					sheet.getPrintSetup().setFitHeight((short) 0); // no limit on pages in height
				
				if (s.isUseXlsScale())
					sheet.getPrintSetup().setScale(s.getScale()); // set scaling
			}

			// POI's setMargin takes inches; section margins are divided by 25, so 20 gives 0.8.
			sheet.setMargin(Sheet.LeftMargin, s.margins().getLeft() / 25.0);
			sheet.setMargin(Sheet.RightMargin, s.margins().getRight() / 25.0);
			sheet.setMargin(Sheet.TopMargin, s.margins().getTop() / 25.0);
			sheet.setMargin(Sheet.BottomMargin, s.margins().getBottom() / 25.0);
			sheet.setZoom(s.getZoom());

			putHeaderFooterText(sheet, s);

			if (s.getDimension().length() != 0)
				wb.setPrintArea(idx - 1, s.getDimension());

			SheetInfo i = new SheetInfo();
			i.sheet = sheet;
			i.sheetWidth = s.getPageWidth();
			i.sheetColWidths = 0;
			i.widthsCount = Math.max(s.widths.size(), 1);

			// Preset widths are taken as absolute values; for example, 10 gives round(10 *
			// 131.29058) = 1313 units, capped at MAX_COLUMN_WIDTH.
			for (int k = 0; k < s.widths.size(); k++)
			{
				double wk = Math.abs(s.widths.get(k).doubleValue());
				int p = (int) Math.round(wk * 131.29058);
				i.sheetColWidths += wk;
				sheet.setColumnWidth(k, Math.min(p, MAX_COLUMN_WIDTH));
			}

			generateComponents(s.elements(), i);

			// Paragraph rows still pending are merged now that every table has set colCount.
			correctParagraphs(i);

			// Runs of grouped columns become column groups; for example, flags F, T, T, F, T group
			// columns 1–2 and column 4 alone.
			int r = 0;
			while (r < nc[idx - 1])
			{
				if (!grouped[idx - 1][r])
				{
					r++;
					continue;
				}

				int j = r;
				while (r < nc[idx - 1] && grouped[idx - 1][r])
					r++;

				i.sheet.groupColumn(j, r - 1);
			}

			if (_frozenCols > 0 || _frozenRows > 0)
			{
				// At least one row is frozen once a freeze applies. Repeated print rows cover the
				// frozen rows across colCount when a table asked for a transported header.
				int fr = _frozenRows > 0 ? _frozenRows : 1;
				sheet.createFreezePane(_frozenCols, fr);

				if (i.repeatHeader)
					sheet.setRepeatingRows(new CellRangeAddress(0, fr - 1, 0, i.colCount - 1));
				else
					sheet.setRepeatingRows(null);
			}

			// Row-freeze state is reset for the next sheet.
			_frozenRows = 0;
			_isFrozenRows = false;

			updateDimensionRef(sheet, i.colCount - 1, i.rowCount);
		}

		// Workbook-level settings are written only when some password exists, so the final mark
		// also needs one.
		if (!password.isEmpty() || !globalPassword.isEmpty() || !firstSheetPassword.isEmpty())
		{
			XSSFWorkbook workbook = wb.getXSSFWorkbook();
			CTWorkbook ctWorkbook = workbook.getCTWorkbook();

			if (!password.isEmpty())
			{
				// A section password locks the workbook structure.
				CTWorkbookProtection protection = ctWorkbook.addNewWorkbookProtection();
				workbook.setWorkbookPassword(password, null);
				protection.setLockStructure(true);
			}

			if (markAsFinal)
			{
				POIXMLProperties.CustomProperties custProp = workbook.getProperties().getCustomProperties();
				custProp.addProperty("_MarkAsFinal", true);
			}

		}

		wb.setActiveSheet(activeSheet);

		// The workbook is closed after writing, so wb cannot be used again.
		wb.write(out);
		wb.close();
	}

	@Override
	public void generateHeaders(HttpServletResponse resp) throws Exception
	{
		// filename* carries the URL-encoded caption with a UTF-8 charset; an empty caption becomes
		// "noname".
		resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		resp.setHeader("Content-disposition", String.format("attachment; filename*=\"utf8'ru-ru'%s.xlsx\"", caption.isEmpty() ? "noname" : caption));
	}

	/**
	 * Генерация строки с цветом (обычной строкой с шестнадцатеричным значением формата RRGGBB)
	 */
	private String getColorString(int c) throws InformException
	{
		// Uses the same byte order as convertToXSSFColor, printing the low byte first, so 0x0000FF
		// gives FF0000.
		return String.format("%02X%02X%02X", (c & 0xff), ((c >> 8) & 0xff), ((c >> 16) & 0xff));
	}

	/**
	 * Формирование строкового представления атрибутов шрифта
	 * @param font - шрифт
	 * @return строка с описанием шрифта
	 */
	private String getHeaderFontAsText(Font font)
	{
		if (font == null)
			return "";

		String fontName = font.getName();
		int fontSize = font.getSize();
		int fontStyle = font.getStyle();
		int color = font.getColor();

		StringBuilder hfText = new StringBuilder();

		// Builds Excel header codes: &"name" for the font, &size, &K with the colour, then &B, &I,
		// &U and &S for bold, italic, underline and strikeout. For example, bold 10-point Arial in
		// 0x0000FF gives &"Arial"&10&KFF0000&B.
		hfText.append("&\"").append(fontName).append("\"").append("&").append(fontSize).append("&K").append(getColorString(color));

		if ((fontStyle & 1) == 1)
			hfText.append("&B");
		if ((fontStyle & 2) == 2)
			hfText.append("&I");
		if ((fontStyle & 4) == 4)
			hfText.append("&U");
		if ((fontStyle & 8) == 8)
			hfText.append("&S");

		return hfText.toString();
	}

	/**
	 * Appends the text runs of a section's paragraphs to the left, centre or right buffer
	 * according to paragraph alignment, each run prefixed with its font codes. Returns false only
	 * when an argument is null.
	 */
	private boolean fillHeaderFooterText(DocSection section, StringBuilder left, StringBuilder center, StringBuilder right)
	{
		if (section == null || left == null || center == null || right == null)
			return false;

		String docTextString = "";
		// итерация по всем параграфам
		for (DocComponent cm : section.elements())
		{
			if (cm.getType() == Type.PARAGRAPH)
			{
				DocParagraph p = (DocParagraph) cm;
				// итерация по всем компонентам параграфа
				for (DocComponent pc : p.components())
				{
					if (pc.getType() == Type.TEXT)
					{
						DocText dt = (DocText) pc;
						// Field kind 1 becomes the page-number code &P and kind 2 the page-count
						// code &N; any other kind reuses the previous run's string.
						switch (dt.getDocumentWriterFiedKind())
						{
							case 0:
								docTextString = dt.getText();
								break;
							case 1:
								docTextString = "&P";
								break;
							case 2:
								docTextString = "&N";
								break;
						}

						// Justified and any other alignment go to the left buffer.
						switch (p.align())
						{
							case LEFT:
								left.append(getHeaderFontAsText(dt.getFont())).append(docTextString);
								break;
							case CENTER:
								center.append(getHeaderFontAsText(dt.getFont())).append(docTextString);
								break;
							case RIGHT:
								right.append(getHeaderFontAsText(dt.getFont())).append(docTextString);
								break;
							default:
								left.append(getHeaderFontAsText(dt.getFont())).append(docTextString);
								break;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Builds the header from the first-page, other-page and all-pages header sections in that
	 * order, all into the same three buffers, and does the same for the footer. It then adds the
	 * page-number caption followed by &P: location 0 puts it in the header, any other location in
	 * the footer, and align 0, 1 or 2 picks left, centre or right.
	 */
	private boolean putHeaderFooterText(SXSSFSheet sheet, DocSection section)
	{
		if (sheet == null || section == null)
			return false;

		StringBuilder lhText = new StringBuilder();
		StringBuilder chText = new StringBuilder();
		StringBuilder rhText = new StringBuilder();

		StringBuilder lfText = new StringBuilder();
		StringBuilder cfText = new StringBuilder();
		StringBuilder rfText = new StringBuilder();

		if (section.getFirstPageHeader() != null)
			fillHeaderFooterText(section.getFirstPageHeader(), lhText, chText, rhText);

		if (section.getOtherPageHeader() != null)
			fillHeaderFooterText(section.getOtherPageHeader(), lhText, chText, rhText);

		if (section.getAllPagesHeader() != null)
			fillHeaderFooterText(section.getAllPagesHeader(), lhText, chText, rhText);

		if (section.getFirstPageFooter() != null)
			fillHeaderFooterText(section.getFirstPageFooter(), lfText, cfText, rfText);

		if (section.getOtherPageFooter() != null)
			fillHeaderFooterText(section.getOtherPageFooter(), lfText, cfText, rfText);

		if (section.getAllPagesFooter() != null)
			fillHeaderFooterText(section.getAllPagesFooter(), lfText, cfText, rfText);

		PageNumbers pn = section.getPageNumbers();
		if (pn != null && pn.enabled)
		{
			if (pn.location == 0)
			{
				switch (pn.align)
				{
					case 0:
						lhText.append(getHeaderFontAsText(pn.getFont())).append(pn.getCaption()).append("&P");
						break;
					case 1:
						chText.append(getHeaderFontAsText(pn.getFont())).append(pn.getCaption()).append("&P");
						break;
					case 2:
						rhText.append(getHeaderFontAsText(pn.getFont())).append(pn.getCaption()).append("&P");
						break;
				}
			}
			else
			{
				switch (pn.align)
				{
					case 0:
						lfText.append(getHeaderFontAsText(pn.getFont())).append(pn.getCaption()).append("&P");
						break;
					case 1:
						cfText.append(getHeaderFontAsText(pn.getFont())).append(pn.getCaption()).append("&P");
						break;
					case 2:
						rfText.append(getHeaderFontAsText(pn.getFont())).append(pn.getCaption()).append("&P");
						break;
				}
			}
		}

		sheet.getHeader().setLeft(lhText.toString());
		sheet.getHeader().setCenter(chText.toString());
		sheet.getHeader().setRight(rhText.toString());

		sheet.getFooter().setLeft(lfText.toString());
		sheet.getFooter().setCenter(cfText.toString());
		sheet.getFooter().setRight(rfText.toString());

		return true;
	}
	
	/**
	 * For example, 10 mm gives about 28.35.
	 */
	private float mm2pt(double val)
	{
		return (float) (val / 0.35277777777777775);
	}

	/**
	 * Only the first index stored under a hash is kept; later fonts with an equal hash share it.
	 */
	private void addFontToFontTable(Font font, int index)
	{
		int fontTableItemHash = getFontTableItemHash(font);
		if (fontTable.get(fontTableItemHash) == null)
			fontTable.put(fontTableItemHash, new FontTableItem(index));
	}

	private void addStyleToStyleTable(DocCell cell, short cellFormat, int index)
	{
		int styleTableItemHash = getStyleTableItemHash(cell, cellFormat);
		if (styleTable.get(styleTableItemHash) == null)
			styleTable.put(styleTableItemHash, new StyleTableItem(index));
	}

	/**
	 * Returns -1 on a miss, which tells the caller to create the font.
	 */
	private int getFontIndex(Font font)
	{
		int index = -1;
		FontTableItem item = fontTable.get(getFontTableItemHash(font));
		if (item != null)
			index = item.getIndex();
		return index;
	}

	private int getStyleIndex(DocCell cell, short cellFormat)
	{
		int index = -1;
		StyleTableItem item = styleTable.get(getStyleTableItemHash(cell, cellFormat));
		if (item != null)
			index = item.getIndex();
		return index;
	}

	private static class FontTableItem
	{
		private final int _index;

		public FontTableItem(int index)
		{
			_index = index;
		}

		public int getIndex()
		{
			return _index;
		}
	}

	private static class StyleTableItem
	{
		private final int _index;

		public StyleTableItem(int index)
		{
			_index = index;
		}

		public int getIndex()
		{
			return _index;
		}
	}

	/**
	 * Caches from attribute hashes to workbook font and style indexes, filled as convertToXSSFFont
	 * and generateCell create fonts and styles.
	 */
	private final IntHashMap<FontTableItem> fontTable = new IntHashMap<>();
	private final IntHashMap<StyleTableItem> styleTable = new IntHashMap<>();

	/**
	 * Combines name, size, style and colour with the usual multiply-by-31 scheme; a null name
	 * contributes 0.
	 */
	private int getFontTableItemHash(Font font)
	{
		int result = font.getName() != null ? font.getName().hashCode() : 0;
		result = 31 * result + font.getSize();
		result = 31 * result + font.getStyle();
		result = 31 * result + font.getColor();

		return result;
	}

	/**
	 * The key covers alignment, orientation, the integer left margin, wrap, fill colour, font
	 * hash, packed borders and the format id, which are the attributes generateCell puts into a
	 * new style.
	 */
	private int getStyleTableItemHash(DocCell cell, short cellFormat)
	{
		int result = 0;
		result = 31 * result + cell.horizontalAlign().value();
		result = 31 * result + cell.verticalAlign().value();
		result = 31 * result + cell.getTextOrientation();

		result = 31 * result + (int) cell.getCellMargins().getLeft();

		result = 31 * result + (cell.isCellWordWrap() ? 1 : 0);

		result = 31 * result + cell.getEffectiveColor();

		result = 31 * result + getFontTableItemHash(cell.getFont());

		int borders = cell.borders();
		result = 31 * result + borders;

		result = 31 * result + cellFormat;

		return result;
	}
}
