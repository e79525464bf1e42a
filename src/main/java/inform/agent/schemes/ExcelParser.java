/*
 * Turns an Excel workbook (.xls through the HSSF classes, .xlsx through the XSSF classes) into two
 * kinds of structure: a styled Table of TableCell objects, and a DiagramTable of typed columns.
 * convertToTable detects the format, opens the workbook and takes its active sheet. It finds the
 * cell range from the workbook's OLE size or from the cells in use, then builds one TableCell per
 * position, carrying fonts, margins, rotation, fill colours and rich-text runs.
 * convertToDiagramTable reads the first sheet instead: the first row gives column names and each
 * later row gives one value per column. The engine given at construction is copied onto every
 * Table, TableCell and line list produced.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.DatasourceField;
import inform.agent.scripts.spreadsheets.excel.ExcelWorkbookSheetCells;
import inform.agent.scripts.textutils.TextExtractor;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.ToIntFunction;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTOleSize;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;

public class ExcelParser {
	/**
	 * Inclusive bounds of the block of cells to convert; -1 means unset, but both detectors set
	 * all four fields before returning a range.
	 */
	private static class RangeCells {
		int firstRow = -1, lastRow = -1;
		int firctColumn = -1, lastColumn = -1;
	}

	/**
	 * Copied into every produced object; stays null when the no-argument constructor is used.
	 */
	private final SchemeEngine engine;

	/**
	 * Multiplies POI font heights into TableCell.lfHeight and into each rich-text part's height;
	 * for example a height of 220 becomes about 3.904.
	 */
	private final double MAGIG_FONT_KOEF = 0.017746913580246913;
	/**
	 * Multiplies indent levels and the fixed 0.2 padding into margins, after scaling by the
	 * horizontal table scale.
	 */
	private final double MAGIG_INDENT_KOEF = 333.3333333333333;

	public ExcelParser(SchemeEngine engine) {
		this.engine = engine;
	}

	public ExcelParser() {
		engine = null;
	}

	/**
	 * Returns null for null or empty content, for an unrecognised format, and for any format other
	 * than XLS or XLSX; otherwise returns the table built from the active sheet.
	 */
	public Table convertToTable(byte[] content, double sizeX, double sizeY) throws Exception {
		if (content == null || content.length == 0)
			return null;

		TextExtractor.DOCUMENT_FORMAT format = determineFormat(content);
		if (format == null)
			return null;

		switch (format) {
		case DOCUMENT_XLS:
			try (final InputStream is = new ByteArrayInputStream(content)) {
				return constructTable(new HSSFWorkbook(is), sizeX, sizeY);
			}
		case DOCUMENT_XLSX:
			try (final InputStream is = new ByteArrayInputStream(content)) {
				return constructTable(new XSSFWorkbook(is), sizeX, sizeY);
			}
		default:
			break;
		}

		return null;
	}

	// *.xls, *.xlsx
	private Table constructTable(Workbook book, double sizeX, double sizeY) throws Exception {
		if (book == null)
			return null;

		// A workbook whose active index falls outside its sheet list yields null rather than an
		// exception.
		final int activeSheetIndex = book.getActiveSheetIndex();
		if (activeSheetIndex < 0 || activeSheetIndex >= book.getNumberOfSheets())
			return null;

		final Sheet sheet = book.getSheetAt(activeSheetIndex);
		return constructTable(book, sheet, sizeX, sizeY);
	}

	private Table constructTable(Workbook book, Sheet sheet, double sizeX, double sizeY) {
		if (sheet == null)
			return null;

		final Table table = new Table();
		table.Engine = engine;

		// An OLE size range is only found for XLSX workbooks; otherwise the range comes from the
		// rows and cells actually present.
		RangeCells usedCells = detectOleCells(book);
		if (usedCells == null)
			usedCells = detectUsedCells(sheet);
		if (usedCells == null)
			return null;

		double size = 0.0;
		// Raw column widths are summed so they can be stretched to the requested total width.
		for (int j = usedCells.firctColumn; j <= usedCells.lastColumn; j++) {
			final double v = sheet.getColumnWidth(j);
			table.widths.add(v);
			size += v;
		}

		double scaleX = 1.0;
		// Scales widths so they add up to sizeX; for example raw widths 2048 and 4096 with sizeX
		// 300 give a scale of about 0.0488 and widths 100 and 200. If the total or sizeX is zero,
		// scaleX stays 1.0 and widths are left raw.
		if (size > 0.0 && sizeX > 0.0) {
			scaleX = sizeX / size;
			for (int cnt = table.widths.size(), i = 0; i < cnt; i++)
				table.widths.set(i, scaleX * table.widths.get(i));
		}

		for (int i = usedCells.firstRow; i <= usedCells.lastRow; i++) {
			final ArrayList<TableCell> cells = new ArrayList<>();
			table.rows.add(cells);

			final Row row = sheet.getRow(i);

			for (int j = usedCells.firctColumn; j <= usedCells.lastColumn; j++) {
				// The same scaleX is passed on so cell margins shrink or grow with the columns.
				final TableCell cell = constructTableCell(book, sheet, i, j, scaleX);
				assert cell != null;

				cells.add(cell);
			}

			// Rows missing from the sheet still occupy a table row, using the sheet's default
			// height.
			table.heights.add(row == null ? (double) sheet.getDefaultRowHeight() : row.getHeight());
		}

		size = 0.0;
		for (int cnt = table.heights.size(), i = 0; i < cnt; i++)
			size += table.heights.get(i);

		// Heights are scaled to sum to sizeY in the same way as widths, but only after all rows
		// exist, because the total height is needed first.
		if (size > 0.0 && sizeY > 0.0) {
			double scaleY = sizeY / size;
			for (int cnt = table.heights.size(), i = 0; i < cnt; i++)
				table.heights.set(i, scaleY * table.heights.get(i));
		}

		return table;
	}

	/**
	 * Builds the cell at one sheet position, even where the sheet has no row or cell there, so
	 * every table row has one entry per column.
	 */
	private TableCell constructTableCell(Workbook book, Sheet sheet, int rowIndex, int colIndex, double scaleX) {
		assert sheet != null;

		final Row row = sheet.getRow(rowIndex);

		String text = null;
		RichTextString rich = null;

		CellStyle style;
		if (row != null) {
			Cell cell = row.getCell(colIndex);
			if (cell != null) {
				style = cell.getCellStyle();

				final CellType type = cell.getCellType();
				// An ERROR cell leaves text null, so the cell keeps only its style; only the
				// default branch, which covers string and blank cells, keeps rich text.
				switch (type) {
				case BOOLEAN:
					text = String.valueOf(cell.getBooleanCellValue());
					break;
				case NUMERIC:
					text = String.valueOf(cell.getNumericCellValue());
					break;
				case ERROR:
					break;
				case FORMULA:
					// Formula cells are shown by their evaluated result; a new evaluator is
					// created for each such cell.
					final FormulaEvaluator evaluator = book.getCreationHelper().createFormulaEvaluator();
					final CellValue value = evaluator.evaluate(cell);
					final CellType type2 = value.getCellType();
					switch (type2) {
					case BOOLEAN:
						text = String.valueOf(value.getBooleanValue());
						break;
					case NUMERIC:
						text = String.valueOf(value.getNumberValue());
						break;
					default:
						text = value.getStringValue();
						break;
					}
					break;
				default:
					text = cell.getStringCellValue();
					rich = cell.getRichStringCellValue();
					break;
				}
			} else {
				// For a missing cell in an existing row, the row or column style is used; when
				// both exist, the one with the higher style index wins.
				final CellStyle columnStyle = sheet.getColumnStyle(colIndex), rowStyle = row.getRowStyle();
				if (columnStyle == null)
					style = rowStyle;
				else if (rowStyle == null)
					style = columnStyle;
				else
					style = (columnStyle.getIndex() < rowStyle.getIndex()) ? (rowStyle) : (columnStyle);
			}
		} else {
			style = sheet.getColumnStyle(colIndex);
		}

		final TableCell result = constructTableCell(book, style, text, rich, scaleX);

		List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();

		if (mergedRegions != null && !mergedRegions.isEmpty()) {
			// Spans go only on the cell at the top-left corner of a merged region; the other
			// covered cells are still built with the TableCell's default spans. Every region is
			// scanned for every cell.
			for (CellRangeAddress r : mergedRegions)
				if (r.getFirstRow() == rowIndex && (r.getFirstColumn() == colIndex)) {
					result.rowSpan = r.getLastRow() - rowIndex + 1;
					result.colSpan = r.getLastColumn() - colIndex + 1;
				}
		}

		return result;
	}

	/**
	 * Turns a style and optional text into a TableCell; with a null style only the text is applied
	 * and BrushPattern stays 0.
	 */
	private TableCell constructTableCell(Workbook book, CellStyle style, String text, RichTextString rich,
			double scaleX) {
		final TableCell result = new TableCell();
		result.Engine = engine;

		result.Lines = new Paragraph.Lines();
		result.Lines.Engine = engine;
		result.BrushPattern = 0;

		if (style != null) {
			Font font = book.getFontAt(style.getFontIndex());

			if (font != null) {
				result.Lines.FontName = font.getFontName();
				result.lfHeight = font.getFontHeight() * MAGIG_FONT_KOEF;

				result.Lines.FontStyle = getFontStyle(font);
			}

			// An indent counts only on the side the text is aligned to; centred and other
			// alignments get no indent margin.
			final HorizontalAlignment align = style.getAlignment();
			if (align == HorizontalAlignment.LEFT)
				result.LeftMargin = scaleX * style.getIndention() * MAGIG_INDENT_KOEF;
			else if (align == HorizontalAlignment.RIGHT)
				result.RightMargin = scaleX * style.getIndention() * MAGIG_INDENT_KOEF;

			result.Align = convertHorizontalAlignment(align);

			// After the indent, a padding of 0.2 indent units is added on the aligned side;
			// justified text has both margins replaced by this padding. For example, a left indent
			// of 2 with scaleX 1 gives 666.67 plus 66.67, that is 733.33.
			switch (result.Align) {
			case 3 /* TTextAlign.taJustify */:
				result.LeftMargin = result.RightMargin = scaleX * 0.2 * MAGIG_INDENT_KOEF;
				break;
			case 1 /* TTextAlign.taRightJustify */:
				result.RightMargin += scaleX * 0.2 * MAGIG_INDENT_KOEF;
				break;
			case 0 /* TTextAlign.taLeftJustify */:
				result.LeftMargin += scaleX * 0.2 * MAGIG_INDENT_KOEF;
				break;
			default:
				break;
			}
			result.LeftMargin = SchemeUtils.roundWithTol(result.LeftMargin, /* _NormalTolerance */0.01, false);
			result.RightMargin = SchemeUtils.roundWithTol(result.RightMargin, /* _NormalTolerance */0.01, false);

			result.VertAlign = convertVerticalAlignment(style.getVerticalAlignment());

			final short angle = style.getRotation();
			if (angle != 0) {
				if (result.TransProps == null)
					result.TransProps = new TransformProps();

				// Rotation is mapped into 0 to 360: 45 becomes -45 and then 315, while 135 becomes
				// 45.
				if (angle > 90)
					result.TransProps.Angle = angle - 90;
				else
					result.TransProps.Angle = -angle;

				if (result.TransProps.Angle < 0.0)
					result.TransProps.Angle += 360.0;
			}

			Color fgColor = null;
			Color bgColor = null;
			Color fontColor = null;
			// Stays -1 when the style is neither an XSSF nor an HSSF style, and the colours then
			// stay null.
			int fillPattern = -1;
			if (style instanceof XSSFCellStyle) {
				final XSSFCellStyle xssfStyle = (XSSFCellStyle) style;
				assert font instanceof XSSFFont;
				final XSSFFont xssfFont = (XSSFFont) font;

				fontColor = convertColor(xssfFont.getXSSFColor());
				fgColor = convertColor(xssfStyle.getFillForegroundColorColor());
				bgColor = convertColor(xssfStyle.getFillBackgroundColorColor());

				fillPattern = convertFillPattern(xssfStyle.getFillPattern());
			} else if (style instanceof HSSFCellStyle) {
				final HSSFCellStyle hssfStyle = (HSSFCellStyle) style;
				assert font instanceof HSSFFont;
				final HSSFFont hssfFont = ((HSSFFont) font);
				assert book instanceof HSSFWorkbook;

				fontColor = convertColor(hssfFont.getHSSFColor((HSSFWorkbook) book));
				fgColor = convertColor(hssfStyle.getFillForegroundColorColor());
				bgColor = convertColor(hssfStyle.getFillBackgroundColorColor());
				// An HSSF background index of 64 or above combined with a black colour counts as
				// no background colour.
				if (hssfStyle.getFillBackgroundColor() >= 64 // use default
						&& Color.BLACK.equals(bgColor))
					bgColor = null;

				fillPattern = convertFillPattern(hssfStyle.getFillPattern());
			}

			result.Lines.FontColor = fontColor;
			result.BrushPattern = fillPattern;
			// After conversion, codes above 1 are patterns other than solid (0) and clear (1). A
			// patterned fill with no foreground colour draws the pattern in the background colour,
			// or black, over white.
			if (fgColor == null && fillPattern > 1) {
				result.bColor = (bgColor == null) /* auto == black */ ? Color.BLACK
						: bgColor;
				result.BkColor = Color.WHITE;
			} else {
				result.bColor = fgColor;
				result.BkColor = (bgColor == null) /* auto == white */ ? Color.WHITE
						: bgColor;
			}
		}

		if (text != null) {
			int richCount = 0;
			String richText = null;
			if (rich != null) {
				richCount = rich.numFormattingRuns();
				richText = rich.getString();
			}

			// Rich text is used only when the string has at least one formatting run; otherwise
			// the plain-text branch below applies.
			if (richCount > 0 && richText != null) {
				RectTextLine curLine = new RectTextLine();
				curLine.Text = "";
				result.Lines.clear();
				result.Lines.add(curLine);

				if (rich instanceof XSSFRichTextString) {
					final XSSFRichTextString xssfRich = (XSSFRichTextString) rich;
					for (int i = 0; i < richCount; i++) {
						final int idxRun = rich.getIndexOfFormattingRun(i);
						final int lenRun = xssfRich.getLengthOfFormattingRun(i);

						// Each XSSF run is cut out by its start index and length, and its font is
						// looked up at that start index.
						final String textRun = richText.substring(idxRun, idxRun + lenRun);
						if (textRun == null)
							continue;

						final XSSFFont font = xssfRich.getFontAtIndex(idxRun);

						final String fontName = font.getFontName();
						final double fontHeight = font.getFontHeight() * MAGIG_FONT_KOEF;
						final byte fontStyle = getFontStyle(font);
						final Color fontColor = convertColor(font.getXSSFColor());

						// The limit of -1 keeps trailing empty pieces, so a run ending in a line
						// break still opens a new, empty line. The first piece continues the
						// current line, and each later piece starts a new RectTextLine.
						String[] strArr = textRun.split("\r\n|\r|\n", -1);
						for (int j = 0; j < strArr.length; j++) {
							if (j > 0) {
								curLine = new RectTextLine();
								curLine.Text = "";
								result.Lines.add(curLine);
							}

							final RectTextLine.PartTextLine partLine = new RectTextLine.PartTextLine();

							assert curLine != null;
							assert curLine.Parts != null;
							curLine.Parts.add(partLine);

							// Only XSSF parts take the cell's foreground colour as their text
							// background; HSSF parts below leave it unset.
							partLine.fontBgColor = result.bColor;
							partLine.fontColor = fontColor;
							partLine.fontName = fontName;
							partLine.fontStyle = fontStyle;
							partLine.fontHeight = fontHeight;
							partLine.text = strArr[j];

							curLine.Text += partLine.text;
						}
					}
				} else if (rich instanceof HSSFRichTextString) {
					final HSSFRichTextString hssfRich = (HSSFRichTextString) rich;

					// The HSSF runs are handled by start index only, so any text before the first
					// run needs its own pass before the main loop.
					if (rich.getIndexOfFormattingRun(0) > 0) {
						// Есть начальный текст без форматирования
						final int idxRun = 0;

						// Определяем конец идущего за вставленным в эту ячейку текстом Run'а
						final int idxNextRun = rich.getIndexOfFormattingRun(0);

						final String textRun = richText.substring(idxRun, idxNextRun);
						if (textRun != null) {
							assert book instanceof HSSFWorkbook;
							final HSSFWorkbook hssfBook = (HSSFWorkbook) book;
							final HSSFFont font = hssfBook.getFontAt(hssfRich.getFontAtIndex(idxRun - 1));

							final String fontName = font.getFontName();
							final double fontHeight = font.getFontHeight() * MAGIG_FONT_KOEF;
							final byte fontStyle = getFontStyle(font);
							final Color fontColor = convertColor(font.getHSSFColor(hssfBook));

							String[] strArr = textRun.split("\r\n|\r|\n", -1);
							for (int j = 0; j < strArr.length; j++) {
								if (j > 0) {
									curLine = new RectTextLine();
									curLine.Text = "";
									result.Lines.add(curLine);
								}

								final RectTextLine.PartTextLine partLine = new RectTextLine.PartTextLine();

								assert curLine != null;
								assert curLine.Parts != null;
								curLine.Parts.add(partLine);

								partLine.fontColor = fontColor;
								partLine.fontName = fontName;
								partLine.fontStyle = fontStyle;
								partLine.fontHeight = fontHeight;
								partLine.text = strArr[j];

								curLine.Text += partLine.text;
							}
						}
					}

					for (int i = 0; i < richCount; i++) {
						final int idxRun = rich.getIndexOfFormattingRun(i);
						// An HSSF run ends where the next run starts; the last run ends at the
						// length of the cell text.
						final int idxNextRun = ((i + 1) < richCount) ? rich.getIndexOfFormattingRun(i + 1)
								: text.length();

						final String textRun = richText.substring(idxRun, idxNextRun);
						if (textRun == null)
							continue;

						assert book instanceof HSSFWorkbook;
						final HSSFWorkbook hssfBook = (HSSFWorkbook) book;
						final HSSFFont font = hssfBook.getFontAt(hssfRich.getFontAtIndex(idxRun));

						final String fontName = font.getFontName();
						final double fontHeight = font.getFontHeight() * MAGIG_FONT_KOEF;
						final byte fontStyle = getFontStyle(font);
						final Color fontColor = convertColor(font.getHSSFColor(hssfBook));

						String[] strArr = textRun.split("\r\n|\r|\n", -1);
						for (int j = 0; j < strArr.length; j++) {
							if (j > 0) {
								curLine = new RectTextLine();
								curLine.Text = "";
								result.Lines.add(curLine);
							}

							final RectTextLine.PartTextLine partLine = new RectTextLine.PartTextLine();

							assert curLine != null;
							assert curLine.Parts != null;
							curLine.Parts.add(partLine);

							partLine.fontColor = fontColor;
							partLine.fontName = fontName;
							partLine.fontStyle = fontStyle;
							partLine.fontHeight = fontHeight;
							partLine.text = strArr[j];

							curLine.Text += partLine.text;
						}
					}
				}
			} else {
				// String.lines drops a trailing empty line, so "a\n" counts as one line and goes
				// to setText unchanged. Only text with two or more lines is split into plain
				// RectTextLines that have no parts.
				final String[] strArr = text.lines().toArray(String[]::new);
				if (strArr.length > 1) {
					result.Lines.clear();

					for (String s : strArr) {
						final RectTextLine curLine = new RectTextLine();
						result.Lines.add(curLine);

						curLine.Text = s;
					}
				} else
					result.setText(text);
			}
		}

		return result;
	}

	/**
	 * Bit flags: 1 bold, 2 italic, 4 any underline, 8 strikeout; for example bold italic gives 3,
	 * and a null font gives 0.
	 */
	private byte getFontStyle(Font font) {
		byte style = 0;
		if (font != null) {
			if (font.getBold())
				style |= 1; // bold
			if (font.getItalic())
				style |= 2; // italic
			if (font.getUnderline() > 0)
				style |= 4; // underline
			if (font.getStrikeout())
				style |= 8; // strikeout
		}
		return style;
	}

	/**
	 * GENERAL and LEFT map to 0, RIGHT to 1 and JUSTIFY to 3; centre, fill, distributed and null
	 * all map to 2.
	 */
	byte convertHorizontalAlignment(HorizontalAlignment value) {
		byte res = 2;

		if (value != null)
			switch (value) {
			case GENERAL:
			case LEFT:
				res = 0;
				break;
			case RIGHT:
				res = 1;
				break;
			case JUSTIFY:
				res = 3;
				break;
			default:
				break;
			}

		return res;
	}

	/**
	 * TOP maps to 0 and BOTTOM to 1; centre, justify, distributed and null map to 2.
	 */
	int convertVerticalAlignment(VerticalAlignment value) {
		int res = 2;

		if (value != null)
			switch (value) {
			case TOP:
				res = 0;
				break;
			case BOTTOM:
				res = 1;
				break;
			default:
				break;
			}

		return res;
	}

	private TextExtractor.DOCUMENT_FORMAT determineFormat(byte[] content) throws Exception {
		final TextExtractor textExtractor = new TextExtractor(content);
		return textExtractor.getFormat();
	}

	/**
	 * Reads the workbook's OLE size reference, such as "B3:E12", and returns it as 0-based row
	 * numbers with the columns converted by columnNameToIndex. Any missing part or unexpected
	 * shape returns null, so the caller falls back to the cells in use.
	 */
	private RangeCells detectOleCells(Workbook book) {
		if (book instanceof XSSFWorkbook) {
			final CTWorkbook ctWorkbook = ((XSSFWorkbook) book).getCTWorkbook();
			if (ctWorkbook == null)
				return null;

			final CTOleSize oleSize = ctWorkbook.getOleSize();
			if (oleSize == null)
				return null;

			final String oleRef = oleSize.getRef();
			if (oleRef == null)
				return null;

			final String[] refs = oleRef.split(":");
			if (refs == null || refs.length != 2)
				return null;

			// Returns the index of the first digit, which is where the column letters end; for
			// "B3" this is 1.
			final ToIntFunction<String> FindStartNumber = (s) -> {
				if (s == null)
					return 0;

				int idx = 0;
				for (char ch : s.toCharArray()) {
					if (ch >= '0' && ch <= '9')
						break;

					/* else */ ++idx;
				}
				return idx;
			};

			int idx0 = FindStartNumber.applyAsInt(refs[0]);
			// An index of 0 means the part has no column letters, and an index at the end means it
			// has no row digits; either one rejects the whole reference.
			if (idx0 == 0 || refs[0] == null || idx0 >= refs[0].length())
				return null;

			int idx1 = FindStartNumber.applyAsInt(refs[1]);
			if (idx1 == 0 || refs[1] == null || idx1 >= refs[1].length())
				return null;

			RangeCells result = new RangeCells();

			result.firctColumn = ExcelWorkbookSheetCells.columnNameToIndex(refs[0].substring(0, idx0));
			// Row numbers in the reference start at 1, so 1 is subtracted; "B3" gives firstRow 2.
			result.firstRow = Integer.parseInt(refs[0].substring(idx0)) - 1;
			result.lastColumn = ExcelWorkbookSheetCells.columnNameToIndex(refs[1].substring(0, idx1));
			result.lastRow = Integer.parseInt(refs[1].substring(idx1)) - 1;

			return result;
		}

		return null;
	}

	/**
	 * The column range starts from the first row's cells and is widened by every row. A sheet
	 * whose first row is missing gets the single column 0.
	 */
	private RangeCells detectUsedCells(Sheet sheet) {
		RangeCells result = new RangeCells();

		result.firstRow = sheet.getFirstRowNum();
		result.lastRow = sheet.getLastRowNum();

		final Row r0 = sheet.getRow(result.firstRow);
		if (r0 != null) {
			result.firctColumn = r0.getFirstCellNum();
			result.lastColumn = r0.getLastCellNum();

			Iterator<Row> rowIterator = sheet.rowIterator();
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();

				final short firstCellNum = row.getFirstCellNum();
				// getFirstCellNum is -1 for a row without cells, so those rows cannot lower the
				// minimum.
				if (firstCellNum >= 0 && firstCellNum < result.firctColumn)
					result.firctColumn = firstCellNum;

				final short lastCellNum = row.getLastCellNum();
				if (lastCellNum > result.lastColumn)
					result.lastColumn = lastCellNum;
			}

			// getLastCellNum is one past the last cell, so the bound is made inclusive; rows
			// spanning 1..4 and 0..3 give columns 0 to 3.
			--result.lastColumn;
		} else {
			result.firctColumn = 0;
			result.lastColumn = 0;
		}

		return result;
	}

	private Color convertColor(XSSFColor color) {
		if (color == null)
			return null;

		// Only a three-byte RGB value is accepted; anything else gives null, which callers treat
		// as an automatic colour.
		final byte[] rgb = color.getRGB();
		if (rgb == null || rgb.length != 3)
			return null;

		// Masking turns signed bytes into 0 to 255; for example the byte -64 becomes 192.
		return new Color(
				/* red */ rgb[0] & 0xFF,
				/* green */ rgb[1] & 0xFF,
				/* blue */ rgb[2] & 0xFF);
	}

	private Color convertColor(HSSFColor color) {
		if (color == null)
			return null;

		final short[] rgb = color.getTriplet();
		if (rgb == null || rgb.length != 3)
			return null;

		return new Color(
				/* red */ rgb[0],
				/* green */ rgb[1],
				/* blue */ rgb[2]);
	}

	/**
	 * Maps each POI fill type to a code and subtracts 1, so NO_FILL ends as 1, SOLID_FOREGROUND as
	 * 0, ALT_BARS as 9, and null or unlisted types as -1.
	 */
	private int convertFillPattern(FillPatternType type) {
		int res = 0;

		if (type != null)
			switch (type) {
			case NO_FILL:
				res = 2;
				break;
			case SOLID_FOREGROUND:
				res = 1;
				break;
			case ALT_BARS:
				res = 10;
				break;
			case FINE_DOTS:
				res = 12;
				break;
			case SPARSE_DOTS:
				res = 13;
				break;
			case LESS_DOTS:
				res = 14;
				break;
			case LEAST_DOTS:
				res = 15;
				break;
			case THICK_HORZ_BANDS:
				res = 19;
				break;

			case THICK_VERT_BANDS:
				res = 24;
				break;

			case THICK_BACKWARD_DIAG:
				res = 34;
				break;

			case THICK_FORWARD_DIAG:
				res = 29;
				break;

			case BIG_SPOTS:
				res = 43;
				break;

			case BRICKS:
				res = 42;
				break;

			case THIN_HORZ_BANDS:
				res = 20;
				break;

			case THIN_VERT_BANDS:
				res = 25;
				break;

			case THIN_BACKWARD_DIAG:
				res = 35;
				break;

			case THIN_FORWARD_DIAG:
				res = 30;
				break;

			case SQUARES:
				res = 38;
				break;

			case DIAMONDS:
				res = 44;
				break;

			default:
				break;
			}

		--res;
		// 0 == bsSolid, 1 == bsClear
		int result = res;

		// Codes 2 to 7 are reversed (2 becomes 7, and 7 becomes 2); codes 68 to 85 move into two
		// ranges starting at 10001 and 10011.
		if ((res >= 2) && (res <= 7))
			// bsHorizontal, bsVertical, bsFDiagonal, bsBDiagonal, bsCross, bsDiagCross
			result = 9 - res;

		if ((res >= 68) && (res < 76)) // resources
			result = 10000 + res - 67;

		if ((res >= 76) && (res <= 85)) // resources
			result = 10010 + res - 75;

		return result;
	}

	/**
	 * The first row of the first sheet must hold a string name for each column, and each later row
	 * adds one value to every column. A column takes its value type from its first numeric or
	 * string value; a later value of the other type throws.
	 */
	public DiagramTable convertToDiagramTable(byte[] content) throws Exception {
		Workbook book = createWorkBook(content);

		final Sheet sheet = book.getSheetAt(0); // Первая страница
		final int FUsedRow = sheet.getFirstRowNum();
		final int LUsedRow = sheet.getLastRowNum();

		int[] arr = detectUsedColumns(sheet);
		if (arr.length < 2)
			return null;

		// detectUsedColumns returns the first column plus one and the exclusive end, so both are
		// stepped back by one; cells in columns 1..3 give arr {2, 4} and then columns 1 to 3.
		final int FUsedCol = (arr[0] == 0) ? arr[0] : arr[0] - 1;
		final int LUsedCol = (arr[1] == 0) ? arr[1] : arr[1] - 1;

		final DiagramTable table = new DiagramTable();
		table.ID = 1.0;
		table.Name = "";

		for (int col = FUsedCol; col <= LUsedCol; col++) {
			final DiagramTable.DiagramColumn dCol = new DiagramTable.DiagramColumn();

			for (int row = FUsedRow; row <= LUsedRow; row++) {
				final DiagramTable.DiagramValue v = new DiagramTable.DiagramValue();

				Object value = getCellValue(row, col, sheet, book);
				// An empty header cell ends that column at once, and the column is still added,
				// with no name and no values.
				if (value == null && row == FUsedRow)
					break;

				CellType type = getCellType(row, col, sheet);
				if (row == FUsedRow) {
					// The header must be a STRING cell; a formula header throws even when it
					// evaluates to text.
					if (type != CellType.STRING)
						throw new InformException("Column: " + col + " name isn't a string");

					dCol.Name = (String) value;
					continue;
				}

				// value types: 0 - not set yet, 3 - numeric, 5 - string
				switch (type) {
				case BOOLEAN:
				case ERROR:
					throw new InformException("Неизвестный тип данных. Column: " + col + " Row: " + row);

				case NUMERIC:
					if (!(dCol.ValueType == 3 || dCol.ValueType == 0))
						throw new InformException(
								"Column: " + col + " Row: " + row + " - значение не соответствует типу данных");

					v.ValueType = 3;
					// A NUMERIC cell always yields a Double from getCellValue.
					if (value == null)
						v.NumValue = 0;
					else
						v.NumValue = (Double) value;

					if (dCol.ValueType == 0)
						dCol.ValueType = 3;

					break;

				case STRING:
				case _NONE:
				case BLANK:
					if (!(dCol.ValueType == 0 || dCol.ValueType == 5))
						throw new InformException(
								"Column: " + col + " Row: " + row + " - значение не соответствует типу данных");

					// Blank and missing cells count as strings; a missing cell has a null value
					// and is stored as "".
					v.ValueType = 5;

					if (value == null)
						v.StrValue = "";
					else
						v.StrValue = (String) value;

					if (dCol.ValueType == 0)
						dCol.ValueType = 5;

					break;

				// Formula cells add a value whose type and content are left unset, and they do not
				// set the column's type.
				case FORMULA:
				default:
					break;
				}

				dCol.Values.add(v);
			}

			table.Columns.add(dCol);
		}

		return table;
	}

	/**
	 * Throws InformException for empty content, IOException when no format is recognised, and
	 * InformException with an empty message for any format other than XLS or XLSX.
	 */
	public Workbook createWorkBook(byte[] content) throws Exception {
		final BinaryObject binary = new BinaryObject(content);
		if (binary.getSize() == 0)
			throw new InformException("Пустой файл");

		final TextExtractor.DOCUMENT_FORMAT document = getFileFormat(binary);

		if (document == null)
			throw new IOException("Неизвестный тип файла");

		assert binary != null;

		try (final InputStream is = (binary != null) ? new ByteArrayInputStream(binary.toByteArray()) : null) {
			assert is != null;

			switch (document) {
			case DOCUMENT_XLS:
				return new HSSFWorkbook(is);
			case DOCUMENT_XLSX:
				return new XSSFWorkbook(is);

			default:
				throw new InformException("");
			}
		}
	}

	private TextExtractor.DOCUMENT_FORMAT getFileFormat(BinaryObject content) throws Exception {
		final TextExtractor textExtractor = createTextExtractor(content);
		if (textExtractor == null)
			return null;

		return textExtractor.getFormat();
	}

	/**
	 * Accepts a BinaryObject or a FILE or BLOB DatasourceField. Null input, or a field with no
	 * binary value, gives null; any other source throws.
	 */
	private TextExtractor createTextExtractor(Object source) throws Exception {
		if (source == null)
			return null;

		if (source instanceof BinaryObject)
			return new TextExtractor(((BinaryObject) source).toByteArray());

		if (source instanceof DatasourceField) {
			final DatasourceField field = (DatasourceField) source;
			switch (field.getDataType()) {
			case FILE:
			case BLOB:
				final BinaryObject binary = field.getAsBinary();
				return (binary == null) ? null : new TextExtractor(binary.toByteArray());
			default:
				break;
			}
		}

		throw new IOException("Неизвестный тип файла");
	}

	/**
	 * Returns {first used column + 1, exclusive end column}; a sheet whose first row is missing,
	 * or whose rows have no cells, gets an end of 1.
	 */
	public int[] detectUsedColumns(Sheet sheet) {
		final int firstUsedRow = sheet.getFirstRowNum();
		final Row r0 = sheet.getRow(firstUsedRow);

		int firstUsedColumn = 0;
		int lastUsedColumn = 0;
		if (r0 != null) {
			firstUsedColumn = r0.getFirstCellNum();
			lastUsedColumn = r0.getLastCellNum();

			Iterator<Row> rowIterator = sheet.rowIterator();
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();

				final short firstCellNum = row.getFirstCellNum();
				if (firstCellNum >= 0 && firstCellNum < firstUsedColumn)
					firstUsedColumn = firstCellNum;

				final short lastCellNum = row.getLastCellNum();
				if (lastCellNum > lastUsedColumn)
					lastUsedColumn = lastCellNum;
			}

			if (lastUsedColumn == 0)
				lastUsedColumn = 1;
		} else {
			firstUsedColumn = 0;
			lastUsedColumn = 1;
		}

		// This offset is undone by convertToDiagramTable, which subtracts 1 again.
		firstUsedColumn += 1;

		return new int[] { firstUsedColumn, lastUsedColumn };
	}

	/**
	 * Returns a Boolean, Double or String; formulas are evaluated, and a missing row or cell gives
	 * null.
	 */
	public Object getCellValue(int rowIndex, int columnIndex, Sheet sheet, Workbook book) {
		final Row row = sheet.getRow(rowIndex);

		if (row != null) {
			final Cell cell = row.getCell(columnIndex);
			if (cell != null) {
				final CellType type = cell.getCellType();
				switch (type) {
				case BOOLEAN:
					return cell.getBooleanCellValue();
				case NUMERIC:
					return cell.getNumericCellValue();
				case FORMULA:
					final FormulaEvaluator evaluator = book.getCreationHelper().createFormulaEvaluator();
					final CellValue value = evaluator.evaluate(cell);
					final CellType type2 = value.getCellType();
					switch (type2) {
					case BOOLEAN:
						return value.getBooleanValue();
					case NUMERIC:
						return value.getNumberValue();
					default:
						return value.getStringValue();
					}
				default:
					return cell.getStringCellValue();
				}
			}
		}

		return null;
	}

	/**
	 * A missing row or cell reports _NONE, which convertToDiagramTable treats as an empty string.
	 */
	public CellType getCellType(int rowIndex, int columnIndex, Sheet sheet) {
		final Row row = sheet.getRow(rowIndex);
		if (row == null)
			return CellType._NONE;

		final Cell cell = row.getCell(columnIndex);
		if (cell == null)
			return CellType._NONE;

		return cell.getCellType();
	}
}
