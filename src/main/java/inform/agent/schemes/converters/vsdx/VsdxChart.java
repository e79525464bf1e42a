/*
 * Reads charts out of a legacy binary Excel workbook held in memory and turns each one into a
 * plain VsdxChart holding its type, size and series. parseChartsFromXLS first checks the leading
 * bytes, then opens the workbook with Apache POI HSSF. It takes the charts from the first sheet
 * and reads the cells that their series ranges point to from the second sheet. Each series yields
 * a list of VsdxChartCell values and a list of category label strings, both read row by row and
 * then column by column across their ranges. Any mismatch with the expected layout gives null
 * rather than an exception.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.Core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFChart;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.util.CellRangeAddressBase;

public class VsdxChart {

	public enum VsdxChartType {
		BAR, LINE, PIE, AREA
	}

	public enum VsdxCellType {
		NUMERIC, STRING
	}

	/**
	 * One value from a series range. The type stays null for blank cells, boolean formula results
	 * and other cell kinds, so callers should check it before choosing numValue or strValue.
	 */
	public static class VsdxChartCell {
		VsdxCellType type;
		String strValue;
		double numValue;

		public VsdxCellType getType() {
			return type;
		}

		public String getStrValue() {
			return strValue;
		}

		public double getNumValue() {
			return numValue;
		}
	}

	public static class VsdxChartSeries {
		String title;
		List<VsdxChartCell> cells;
		List<String> categoryLabels;

		public String getTitle() {
			return title;
		}

		public List<VsdxChartCell> getCells() {
			return cells;
		}

		public List<String> getCategoryLabels() {
			return categoryLabels;
		}
	}

	/**
	 * Filled only by parseChartsFromXLS. chartType stays null when the POI chart type is not one
	 * of the four mapped ones.
	 */
	VsdxChartType chartType;
	int chartHeight;
	int chartWidth;
	List<VsdxChartSeries> chartSeries;

	public VsdxChartType getChartType() {
		return chartType;
	}

	public int getChartHeight() {
		return chartHeight;
	}

	public int getChartWidth() {
		return chartWidth;
	}

	public List<VsdxChartSeries> getChartSeries() {
		return chartSeries;
	}

	private static final byte[] MSOFFICE_HEADER = new byte[] { (byte) 0xd0,
			(byte) 0xcf, 0x11, (byte) 0xe0, (byte) 0xa1, (byte) 0xb1, 0x1a,
			(byte) 0xe1 };

	/**
	 * Returns one VsdxChart per chart on the workbook's first sheet. It returns null when content
	 * is null, too short or lacks the header; when the workbook does not have exactly two sheets
	 * with the first one active; when the first sheet has no charts; or when reading throws
	 * IOException.
	 */
	public static List<VsdxChart> parseChartsFromXLS(byte[] content) {
		List<VsdxChart> result;
		if (content == null || content.length < MSOFFICE_HEADER.length)
			return null;
		// Compares the leading bytes with MSOFFICE_HEADER before POI is asked to parse the stream.
		for (int i = 0; i < MSOFFICE_HEADER.length; i++)
			if (MSOFFICE_HEADER[i] != content[i])
				return null;
		try (InputStream is = new ByteArrayInputStream(content)) {
			HSSFWorkbook wb = new HSSFWorkbook(is);
			int activeSheetIndex = wb.getActiveSheetIndex();
			// Layout rule: sheet 0 holds the charts and sheet 1 holds the data their ranges refer
			// to, so both indexes are fixed below.
			if (activeSheetIndex != 0 || wb.getNumberOfSheets() != 2)
				return null;
			HSSFSheet sheet = wb.getSheetAt(activeSheetIndex);
			if (sheet == null)
				return null;
			HSSFSheet sheetData = wb.getSheetAt(1);
			if (sheetData == null)
				return null;
			HSSFChart[] charts = HSSFChart.getSheetCharts(sheet);
			if (charts == null || charts.length == 0)
				return null;

			result = new ArrayList<>();
			for (HSSFChart chart : charts) {
				VsdxChart vsdxChart = new VsdxChart();
				result.add(vsdxChart);

				vsdxChart.chartHeight = chart.getChartHeight();
				vsdxChart.chartWidth = chart.getChartWidth();

				switch (chart.getType()) {
				case Bar:
					vsdxChart.chartType = VsdxChartType.BAR;
					break;
				case Line:
					vsdxChart.chartType = VsdxChartType.LINE;
					break;
				case Pie:
					vsdxChart.chartType = VsdxChartType.PIE;
					break;
				case Area:
					vsdxChart.chartType = VsdxChartType.AREA;
					break;
				default:
					break;
				}

				HSSFChart.HSSFSeries[] series = chart.getSeries();
				vsdxChart.chartSeries = new ArrayList<>();

				for (HSSFChart.HSSFSeries s : series) {
					VsdxChartSeries vsdxSeries = new VsdxChartSeries();
					vsdxSeries.title = s.getSeriesTitle();
					vsdxSeries.cells = new ArrayList<>();

					CellRangeAddressBase valuesCellRange = s.getValuesCellRange();
					// Example: a range B2:C3 with row 3 absent yields two cells, B2 then C2. A
					// missing row adds nothing, while a missing cell inside an existing row still
					// adds an empty VsdxChartCell, so positions shift only when whole rows are
					// missing.
					int r = valuesCellRange.getFirstRow();
					int rend = valuesCellRange.getLastRow();
					for (; r <= rend; r++) {
						HSSFRow row = sheetData.getRow(r);
						if (row == null)
							continue;

						int c = valuesCellRange.getFirstColumn();
						int cend = valuesCellRange.getLastColumn();

						for (; c <= cend; c++) {
							HSSFCell cell = row.getCell(c);
							VsdxChartCell vsdxCell = new VsdxChartCell();

							if (cell != null)
								switch (cell.getCellType()) {
								case NUMERIC:
									vsdxCell.type = VsdxCellType.NUMERIC;
									vsdxCell.numValue = cell
											.getNumericCellValue();
									break;
								case STRING:
									vsdxCell.type = VsdxCellType.STRING;
									vsdxCell.strValue = cell
											.getStringCellValue();
									break;
								// For a blank cell the type is left null and only the value fields
								// are filled.
								case BLANK:
									vsdxCell.numValue = cell
											.getNumericCellValue();
									vsdxCell.strValue = cell
											.getStringCellValue();
									break;
								// Formulas are evaluated against the whole workbook. A numeric
								// result is stored as NUMERIC, a boolean result leaves the cell
								// untyped, and any other result is read as a string.
								case FORMULA:
									FormulaEvaluator evaluator = wb
											.getCreationHelper()
											.createFormulaEvaluator();
									CellValue value = evaluator.evaluate(cell);
									CellType valueType = value.getCellType();
									switch (valueType) {
									case BOOLEAN:
										break;
									case NUMERIC:
										vsdxCell.numValue = value
												.getNumberValue();
										vsdxCell.type = VsdxCellType.NUMERIC;
										break;
									default:
										vsdxCell.type = VsdxCellType.STRING;
										vsdxCell.strValue = value
												.getStringValue();
										break;
									}
									break;
								default:
									break;
								}
							vsdxSeries.cells.add(vsdxCell);
						}
					}

					vsdxSeries.categoryLabels = new ArrayList<>();
					CellRangeAddressBase categoryLabelsCellRange = s.getCategoryLabelsCellRange();
					int labelRow = categoryLabelsCellRange.getFirstRow();
					int labelRowEnd = categoryLabelsCellRange.getLastRow();

					// Labels skip missing rows and missing cells entirely, and a present cell that
					// is not a string adds an empty string. The label count can therefore differ
					// from the cell count.
					for (; labelRow <= labelRowEnd; labelRow++) {
						HSSFRow row = sheetData.getRow(labelRow);
						if (row != null) {
							int c = categoryLabelsCellRange.getFirstColumn();
							int cend = categoryLabelsCellRange.getLastColumn();

							for (; c <= cend; c++) {
								HSSFCell cell = row.getCell(c);
								if (cell != null)
									vsdxSeries.categoryLabels
											.add(cell.getCellType() == CellType.STRING ?
													cell.getStringCellValue() : "");
							}
						}
					}

					vsdxChart.chartSeries.add(vsdxSeries);
				}
			}

			if (result.isEmpty())
				result = null;

		} catch (IOException ex) {
			// Read failures are logged at info level and reported to the caller as null, not
			// rethrown.
			Core.logger.info(ex.getMessage());
			return null;
		}

		return result;
	}

}
