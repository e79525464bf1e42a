package inform.agent.scripts.spreadsheets.excel;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.mozilla.javascript.Undefined;

public class ExcelWorkbookSheetCells extends SmartScriptableObject {
	
	// localization block /////////////////////////////////////////////////////
	
	private static final String MESSAGE_MISSINGSHEET =
		"Не удалось найти лист Excel с именем '%s'";
	
	private static final String MESSAGE_BADCOLUMN =
		"Некорректное имя колонки листа Excel: '%s'";
	
	private static final String MESSAGE_BADROW =
		"Некорректный номер строки листа Excel: '%s'";
	
	private static final String MESSAGE_CREATESHEET_ERROR =
		"Не удалось найти лист Excel с именем '%s'";
	
	private static final String MESSAGE_BADROWCOUNT =
		"Неправильно задано количество строк : '%s'.";

	private static final String MESSAGE_BADCOLUMNCOUNT =
		"Неправильно задано количество колонок : '%s'.";
	
	// instance ///////////////////////////////////////////////////////////////
	
	private final ExcelWorkbook book;
	private Sheet sheet;
	
	private int firstUsedColumn;
	private int lastUsedColumn;
	private boolean detectedUsedColumns;
	
	// ctor ///////////////////////////////////////////////////////////////////
	
	private ExcelWorkbookSheetCells(final ExcelWorkbook book) {
		this.setParentScope(book);
		this.book = book;
	}
	
	// public methods /////////////////////////////////////////////////////////

	@Override
	public String getClassName() {
		return "ExcelWorkbookSheetCells";
	}
	
	// constructors
	
	/**
	 * Создает новый лист в книге Excel.
	 * @param book книга Excel.
	 * @param name имя листа.
	 * @return объект листа Excel.
	 */
	public static ExcelWorkbookSheetCells createSheet(
			final ExcelWorkbook book, final String name) {
		final ExcelWorkbookSheetCells s = new ExcelWorkbookSheetCells(book);
		s.sheet = book.workbook.createSheet(name);
		if (s.sheet == null)
			throw new InformException(String.format(MESSAGE_CREATESHEET_ERROR, name));
		
		return s;
	}
	
	/**
	 * Создает объект листа Excel, предназначенный для работы с существующими
	 * строками и ячейками.
	 * @param book книга Excel.
	 * @param key идентификатор листа: номер или имя.
	 * @return объект листа Excel.
	 */
	public static ExcelWorkbookSheetCells readSheet(
			final ExcelWorkbook book, final Object key) {
		final ExcelWorkbookSheetCells s = new ExcelWorkbookSheetCells(book);
		if (key instanceof Number)
			s.sheet = book.workbook.getSheetAt(((Number)key).intValue());
		else
			s.sheet = book.workbook.getSheet(key.toString());
		if (s.sheet == null)
			throw new InformException(String.format(MESSAGE_MISSINGSHEET, key));
		
		return s;
	}
	
	// properties
	
	/**
	 * Номер первой непустой колонки. Нумерация с единицы!
	 */
	@PropertyTag
	public int getFirstUsedColumn() {
		if (!detectedUsedColumns)
			detectUsedColumns();
		return firstUsedColumn;
	}
	
	/**
	 * Номер первой непустой строки. Нумерация с единицы.
	 */
	@PropertyTag
	public int getFirstUsedRow() {
		return sheet.getFirstRowNum() + 1;
	}
	
	/**
	 * Число последней непустой колонки. Нумерация с единицы!
	 */
	@PropertyTag
	public int getLastUsedColumn() {
		if (!detectedUsedColumns)
			detectUsedColumns();
		return lastUsedColumn;
	}
	
	/**
	 * Номер последней непустой строки. Нумерация с единицы.
	 */
	@PropertyTag
	public int getLastUsedRow() {
		return sheet.getLastRowNum() + 1;
	}
	
	

	// methods: getting of values
	/**
	 * Функция возвращает значение ячейки заданного невыделенного листа Excel (API Apache POI: Sheet/Row/Cell).
	 * Номера строк и колонок нумеруются, как и в Excel, с единицы.
	 * @param rowIndex номер строки.
	 * @param columnIndex номер колонки.  
	 * @return Возвращает значение ячейки, которое может принадлежать типам: 
	 * Boolean, Number, String.
	 */
	@FunctionTag
	public Object cells(final int rowIndex, final Object columnIndex) {
		final int rn = this.parseRowIndex(rowIndex);
		final int cn = this.parseColumnIndex(columnIndex);
		
		final Row row = sheet.getRow(rn);
		if (row != null) {
			final Cell cell = row.getCell(cn);
			if (cell != null)
				switch (cell.getCellType()) {
				case BOOLEAN:
					return cell.getBooleanCellValue();
				case NUMERIC:
					return cell.getNumericCellValue();
				case FORMULA:
					FormulaEvaluator evaluator =
						book.workbook.getCreationHelper().createFormulaEvaluator();
					CellValue val = evaluator.evaluate(cell);
					
					continueSwitch: switch (val.getCellType()) {
					case BOOLEAN:
						return val.getBooleanValue();
					case NUMERIC:
						return val.getNumberValue();
					default:
						break continueSwitch;
					}
					return val.getStringValue();
				case ERROR:
					return null;
				case STRING:
				default:
					return cell.getStringCellValue();
				}
		}
		
		return null;
	}
	

	// methods: setting of values

	/**
	 * Устанавливает значение заданной ячейки заданного листа Excel. 
	 * Если такой ячейки еще нет в документе, то она создается.
	 * Нумерация строк и колонок в Excel начинается с единицы.
	 * @param rowIndex номер строки.
	 * @param columnIndex номер колонки.
	 * @param value устанавливаемое значение.
	 * @param cellStyle cтиль ячейки.
	 */
	@FunctionTag
	public void setCell(final int rowIndex, final Object columnIndex,
			final Object value, final Object cellStyle) {
		
		final int rn = this.parseRowIndex(rowIndex);
		final int cn = this.parseColumnIndex(columnIndex);
		
		CellStyle style = parseCellStyle(cellStyle);
		if (style == null)
			style = this.getCellStyle(rn, cn);
		
		Row row = sheet.getRow(rn);
		if (row == null)
			row = sheet.createRow(rn);
		
		Cell cell = row.getCell(cn);
		if (cell == null)
			cell = row.createCell(cn);
		
		if (style != null)
			cell.setCellStyle(style);
		
		// A numeric cell keeps taking numbers, but text that is not a number is set as text
		if (cell.getCellType() == CellType.NUMERIC && !(value instanceof String &&
				!Strings.isVoid((String)value) && !value.equals("0") &&
				ValueCaster.toDouble(value) == 0.0d))
			cell.setCellValue(ValueCaster.toDouble(value));
		
		else if (value instanceof Number &&
				(cell.getCellType() == CellType.NUMERIC ||
				 cell.getCellType() == CellType.BLANK ||
				 cell.getCellType() == CellType.STRING))
			cell.setCellValue(((Number)value).doubleValue());
		
		else if (value instanceof Boolean)
			cell.setCellValue(((Boolean)value).booleanValue());

		else if (value instanceof String) {
			String str = (String)value;
			boolean isNum = false;
			
			if (style != null && style.getDataFormat() > 0) {
				isNum = true;

				if (!Strings.isVoid(str) && !str.equals("0") &&
						ValueCaster.toDouble(value) == 0.0d)
					isNum = false;
			}
			
			if (!isNum)
				if (Strings.isVoid(str))
					cell.setBlank();
				else
					cell.setCellValue(str);
			else
				cell.setCellValue(ValueCaster.toDouble(value));
		}
		
		detectedUsedColumns = false;
	}
	
	/**
	 * Устанавливает формулу заданной ячейки заданного листа Excel. 
	 * Если такой ячейки еще нет в документе, то она создается.
	 * Нумерация строк и колонок в Excel начинается с единицы.
	 * @param rowIndex номер строки.
	 * @param columnIndex номер колонки.
	 * @param formula устанавливаемая формула.
	 * @param cellStyle cтиль ячейки.
	 */
	@FunctionTag
	public void setCellFormula(final int rowIndex, final Object columnIndex,
			final String formula, final Object cellStyle) {
		final int rn = this.parseRowIndex(rowIndex);
		final int cn = this.parseColumnIndex(columnIndex);
		
		CellStyle style = parseCellStyle(cellStyle);
		if (style == null)
			style = this.getCellStyle(rn, cn);
		Row row = sheet.getRow(rn);
		if (row == null)
			row = sheet.createRow(rn);
		
		Cell cell = row.createCell(cn, CellType.FORMULA);
		cell.setCellFormula(formula);
		
		if (style != null)
			cell.setCellStyle(style);

		detectedUsedColumns = false;
	}
	
	/**
	 * Обновляет значения формулы заданной ячейки заданного листа Excel.
	 * @param rowIndex номер строки.
	 * @param columnIndex номер колонки.
	 */
	
	@FunctionTag
	public void evaluateCell(final int rowIndex, final Object columnIndex) {
		try {
			final int rn = this.parseRowIndex(rowIndex);
			final int cn = this.parseColumnIndex(columnIndex);
			
			final Row row = sheet.getRow(rn);
			if (row == null) return;
			
			final Cell cell = row.getCell(cn);
			if (cell == null) return;

			book.workbook.getCreationHelper().createFormulaEvaluator().evaluateInCell(cell);
		
		} catch (Exception e) {
			throw InformException.detail(e,
					"Ошибка обновления значений формул документа Excel"
					);
		}
	}

	
	// Извлекает стиль POI из переданного скриптом аргумента.
	private CellStyle parseCellStyle(final Object cellStyle) {
		if (cellStyle == null || cellStyle instanceof Undefined)
			return null;
		if (cellStyle instanceof ExcelCellStyle)
			return ((ExcelCellStyle)cellStyle).style;
		
		throw new InformException(String.format(
				"Некорректное задание стиля ячейки: '%s'", cellStyle));
	}
	
	// Действующий стиль ячейки: собственный, иначе стиль строки или колонки.
	private CellStyle getCellStyle(final int poiRowIndex, final int poiColumnIndex) {
		CellStyle style;
		Row row = sheet.getRow(poiRowIndex);
		if (row != null) {
			final Cell cell = row.getCell(poiColumnIndex);
			if (cell != null)
				return cell.getCellStyle();
			
			CellStyle cs = sheet.getColumnStyle(poiColumnIndex);
			CellStyle rs = row.getRowStyle();
			if (cs == null)
				style = rs;
			else if (rs == null)
				style = cs;
			else if (cs.getIndex() < rs.getIndex())
				style = rs;
			else style = cs;
		} else
			style = sheet.getColumnStyle(poiColumnIndex);

		return style;
	}
	

	// methods: deleting of specified cells
	
	/**
	 * Удаляет ячейку заданного листа Excel.
	 * @param rowIndex номер строки.
	 * @param columnIndex номер колонки.
	 */
	
	@FunctionTag
	public void clearCell(final int rowIndex, final Object columnIndex) {
		
		final int rn = this.parseRowIndex(rowIndex);
		final int cn = this.parseColumnIndex(columnIndex);
		
		final Row row = sheet.getRow(rn);
		if (row == null) return;
		
		final Cell cell = row.getCell(cn);
		if (cell == null) return;
		
		row.removeCell(cell);
		if (row.getLastCellNum() < 0)
			sheet.removeRow(row);
		
		detectedUsedColumns = false;
	}

	/**
	 * Задает стиль ячейки заданного листа Excel.
	 */	
	@FunctionTag
	public void setCellStyle(final int rowIndex, final Object columnIndex,
			final ExcelCellStyle value) {
		
		final int rn = this.parseRowIndex(rowIndex);
		final int cn = this.parseColumnIndex(columnIndex);

		Row row = sheet.getRow(rn);
		if (row == null)
			if (value == null)
				return;
			else
				row = sheet.createRow(rn);
		
		Cell cell = row.getCell(cn);
		if (cell == null)
			if (value == null)
				return;
			else
				cell = row.createCell(cn);
		
		if (value == null) {
			Object cellValue = this.cells(rowIndex, columnIndex);
			row.removeCell(cell);
			this.setCell(rowIndex, columnIndex, cellValue, null);
		} else
			cell.setCellStyle(value.style);

		detectedUsedColumns = false;
	}
	
	/**
	 * Определяет стиль ячейки заданного листа Excel.
	 */
	
	@FunctionTag
	public ExcelCellStyle getCellStyle(final int rowIndex, final Object columnIndex) {
		
		final int rn = this.parseRowIndex(rowIndex);
		final int cn = this.parseColumnIndex(columnIndex);
		
		final CellStyle style = getCellStyle(rn, cn);
		if(style != null)
			return book.createCellStyle(style);
		
		Row row = sheet.getRow(rn);
		if (row == null)
			row = sheet.createRow(rn);

		Cell cell = row.getCell(cn);
		if (cell == null)
			cell = row.createCell(cn);

		return book.createCellStyle(cell.getCellStyle());
	}
	
	/**
	 * Определяет тип ячейки заданного невыделенного листа Excel.
	 * @param rowIndex номер строки.
	 * @param columnIndex номер колонки.
	 * @return Возвращает:
	 * 0 - тип ячейки не определен,
	 * 1 - пустая ячейка/BLANK,
	 * 2 - числовая ячейка/NUMERIC,
	 * 3 - строковая ячейка/STRING ,
	 * 4 - логическая ячейка/BOOLEAN,
	 * 5 - ячейка с датой 
	 * 6 - ошибка в ячейке formula, например в числовой ячейке хранится строка символов, или формула спсылается на несуществующие данные;
	 */
	
	@FunctionTag
	public int getCellType(final int rowIndex, final Object columnIndex) {

		final int rn = this.parseRowIndex(rowIndex);
		final int cn = this.parseColumnIndex(columnIndex);
		
		final Row row = sheet.getRow(rn);
		if (row == null) return 0;

		final Cell cell = row.getCell(cn);
		if (cell == null) return 0;
		
		final CellType cellType = cell.getCellType();
		
		switch (cellType) {
		case BLANK:
			return 1;
		case NUMERIC:
			return DateUtil.isCellDateFormatted(cell) ? 5 : 2;
		case STRING:
			return 3;
		case BOOLEAN:
			return 4;
		case FORMULA:
			CellType cellType2 = cell.getCachedFormulaResultType();
			
			switch (cellType2) {
			case BLANK:
				return 1;
			case NUMERIC:
				return DateUtil.isCellDateFormatted(cell) ? 5 : 2;
			case STRING:
				return 3;
			case BOOLEAN:
				return 4;
			case ERROR:
				return 6;
			default:
				return 0;
			}
		case ERROR:
			return 6;
		default:
			return 0;
		}
	}

	/**
	 * Проверяет, содержит ли заданная ячейка заданного листа формулу Excel.
	 */
	@FunctionTag
	public boolean isCellFormula(final int rowIndex, final Object columnIndex) {
		final int rn = this.parseRowIndex(rowIndex);
		final int cn = this.parseColumnIndex(columnIndex);

		final Row row = sheet.getRow(rn);
		if (row == null) return false;

		final Cell cell = row.getCell(cn);
		if (cell == null) return false;
		return cell.getCellType() == CellType.FORMULA;
	}

	// methods: insertion of new rows and columns

	/**
	 * Вставляет заданное число строк в заданную позицию.
	 * Сами строки сдвигаются вниз, как в Excel.
	 */	
	
	@FunctionTag
	public void insertRow(final int rowIndex, final Object rowCount) {
		
		final int rn = this.parseRowIndex(rowIndex);
		final int cnt = this.parseRowCount(rowCount);

		if (rn <= sheet.getLastRowNum())
			sheet.shiftRows(rn, sheet.getLastRowNum(), cnt, true, true);
	}

	
	// methods: deleting of existing rows and columns

	/**
	 * Удаляет заданное число строк, начиная с заданной позиции.	
	 */
	@FunctionTag
	public void removeRow(final int rowIndex, final Object rowCount) {
		
		final int rn = this.parseRowIndex(rowIndex);
		final int cnt = this.parseRowCount(rowCount);
		final int rn2 = rn + cnt;
		
		for (int i = rn; i < rn2; i++) {
			Row row = sheet.getRow(i);
			if (row != null)
				sheet.removeRow(row);
		}
		
		if (rn2 <= sheet.getLastRowNum())
			sheet.shiftRows(rn2, sheet.getLastRowNum(), -cnt, true, true);
		
		detectedUsedColumns = false;
	}
	
	
	// methods: clearing of rows 

	/**
	 * Очищает заданное число строк, начиная с заданной позиции.	
	 */
	@FunctionTag
	public void clearRow(final int rowIndex, final Object rowCount) {
		final int rn = this.parseRowIndex(rowIndex);
		final int cnt = this.parseRowCount(rowCount);
		final int rn2 = rn + cnt;
		
		for (int i = rn; i < rn2; i++) {
			Row row = sheet.getRow(i);
			if (row != null)
				sheet.removeRow(row);
		}
		
		detectedUsedColumns = false;
	}
	

	/**
	 * Копирует заданное число строк, начиная с заданной позиции.
	 */
	
	@FunctionTag
	public void copyRow(final int srcRow, final int destRow, final Object rowCount) {
		
		final int srcRowNum = this.parseRowIndex(srcRow);
		final int destRowNum = this.parseRowIndex(destRow);
		final int cnt = this.parseRowCount(rowCount);
		
		for(int i = 0; i < cnt; i++) {
			final Row src = sheet.getRow(srcRowNum + i);
			if(src != null) {
				boolean isNeedCellCreate = false;
				Row dest = sheet.getRow(destRowNum + i);
				if(dest == null) {
					dest = sheet.createRow(destRowNum + i);
					final CellStyle rowStyle = src.getRowStyle();
					if(rowStyle != null)
						dest.setRowStyle(rowStyle);
					dest.setHeight(src.getHeight());
					isNeedCellCreate = true;
				}
				
				final int lastCellNum = src.getLastCellNum();
				for(int j = 0; j < lastCellNum; j++) {
					final Cell srcCell = src.getCell(j);
					if(srcCell != null) {
						Cell destCell = isNeedCellCreate ?
								dest.createCell(j, srcCell.getCellType()) : dest.getCell(j);
						
						if(destCell != null) {
							switch(srcCell.getCellType()) {
								case BOOLEAN:
									boolean boolValue = srcCell.getBooleanCellValue();
									destCell.setCellValue(boolValue);
									break;
								case NUMERIC:
									double numericValue = srcCell.getNumericCellValue();
									destCell.setCellValue(numericValue);
									break;
								case FORMULA:
									String formulaString = srcCell.getCellFormula();
									destCell.setCellFormula(formulaString);
									break;
								case ERROR:
									destCell.setCellErrorValue(srcCell.getErrorCellValue());
									break;
								default:
									destCell.setCellValue(srcCell.getStringCellValue());
									break;
							}
							
							CellStyle cellStyle = srcCell.getCellStyle();
							destCell.setCellStyle(cellStyle);
						}
					}
				}
			}
		}
	} 
	
	
	/**
	 * Вставляет заданное число колонок в заданную позицию.
	 * Сами колонки сдвигаются вправо, как в Excel. 
	 * Работает только для строк существующего листа.
	 */
	@FunctionTag
	public void insertColumn(final Object columnIndex, final Object columnCount) {
		final int cn = this.parseColumnIndex(columnIndex);
		final int cnt = this.parseColumnCount(columnCount);

		Iterator<Row> ri = sheet.rowIterator();
		while (ri.hasNext()) {
			Row row = ri.next();
			insertColumnsInOneRow(row, cn, cnt);
		}
		
		detectedUsedColumns = false;
	}

	/**
	 * Удаляет заданное число колонок, начиная с заданной позиции.	
	 * Работает только с существующими строками. 
	 */
	@FunctionTag
	public void removeColumn(final Object columnIndex, final Object columnCount) {
		final int cn = this.parseColumnIndex(columnIndex);
		final int cnt = this.parseColumnCount(columnCount);

		Iterator<Row> ri = sheet.rowIterator();
		while (ri.hasNext()) {
			Row row = ri.next();
			removeColumnsInOneRow(row, cn, cnt);
		}
	}
	
	/**
	 * Очищает заданное число колонок, начиная с заданной позиции.
	 * Работает только с существующими строками. 
	 */
	@FunctionTag
	public void clearColumn(final Object columnIndex, final Object columnCount) {
		
		final int cn = this.parseColumnIndex(columnIndex);
		final int cnt = this.parseColumnCount(columnCount);
		
		Iterator<Row> ri = sheet.rowIterator();
		while (ri.hasNext()) {
			Row row = ri.next();
			for (int i = cn; i < cn +cnt; i++) {
				Cell cell = row.getCell(i);
				if (cell != null)
					row.removeCell(cell);
			}
		}
	}
		
	// methods: modifying of existing columns

	@FunctionTag
	public void autosizeColumn(final Object columnIndex) {
		final int cn = this.parseColumnIndex(columnIndex);
		sheet.autoSizeColumn(cn, true);
	}

	// methods: modifying of existing rows and columns grouping

	/**
	 * группировка колонок на этом листе.
	 */
	@FunctionTag
	public void groupColumns(final Object fromIndex, final Object toIndex) {
		final int from = this.parseColumnIndex(fromIndex);
		final int to = this.parseColumnIndex(toIndex);

		sheet.groupColumn(from, to);
	}

	/**
	 * разгруппировка колонок на этом листе.
	 */
	@FunctionTag
	public void ungroupColumns(final Object fromIndex, final Object toIndex) {
		final int from = this.parseColumnIndex(fromIndex);
		final int to = this.parseColumnIndex(toIndex);

		sheet.ungroupColumn(from, to);
	}

	/**
	 * группировка строк на этом листе.
	 */
	@FunctionTag
	public void groupRows(final int fromIndex, final int toIndex) {
		final int from = this.parseRowIndex(fromIndex);
		final int to = this.parseRowIndex(toIndex);

		sheet.groupRow(from, to);
	}

	/**
	 * разгруппировка строк на этом листе
	 */
	@FunctionTag
	public void ungroupRows(final int fromIndex, final int toIndex) {
		final int from = this.parseRowIndex(fromIndex);
		final int to = this.parseRowIndex(toIndex);

		sheet.ungroupRow(from, to);
	}
	
	
	// methods: modifying of existing columns
	 /**
	  * Сворачивание колонки на листе.
	  * @param columnIndex номер или имя колонки.
	  * @param value true - скрыть колонку, false - показать.
	  */
	@FunctionTag
	public void setColumnHidden(final Object columnIndex, boolean value) {
		final int cn = this.parseColumnIndex(columnIndex);
		sheet.setColumnHidden(cn, value);
	}

	 /**
	  * Сворачивание строки на листе.
	  * @param rowIndex номер строки.
	  * @param value true - скрыть строку, false - показать.
	  */
	@FunctionTag
	public void setRowHidden(final int rowIndex, final boolean value) {
		final int rn = this.parseRowIndex(rowIndex);
		Row row = sheet.getRow(rn);
		if (row == null)
			row = sheet.createRow(rn);
		row.setZeroHeight(value);
	}

	
	// methods: merging of specified cells
	
	/**
	 * Функция сливает заданное число строк x числа колонок этих же строк в 
	 * одну ячейку Excel.
	 * Нумерация строк и колонок начинается с единицы, как и в Excel.
	 * 
	 * @param rowIndex - позиция строки для супер ячейки
	 * @param columnIndex - позиция колонки для супер ячейки
	 * @param rowsCount - количество строк для объединения
	 * @param columnsCount - количество колонок для объединения
	 */
	@FunctionTag
	public void mergeCells(final int rowIndex, final Object columnIndex,
			final Object rowsCount, final Object columnsCount) {
		
		final int rn = this.parseRowIndex(rowIndex);
		final int cn = this.parseColumnIndex(columnIndex);
		final int cntRows = this.parseRowCount(rowsCount);
		final int cntColumns = this.parseColumnCount(columnsCount);

		sheet.addMergedRegion(new CellRangeAddress(
				rn, rn + cntRows - 1, cn, cn + cntColumns - 1));
    }
	
	/**
	 * Разъединяет все слитые области, которые содержат указанную ячейку.
	 * Нумерация начинается с 1, как в Excel.
	 * @param rowIndex - позиция строки для разъединения
	 * @param columnIndex - позиция колонки для разъединения
	 */
	@FunctionTag
	public void unmergeCells(final int rowIndex, final Object columnIndex) {
		final int rn = this.parseRowIndex(rowIndex);
		final int cn = this.parseColumnIndex(columnIndex);

		List<CellRangeAddress> regions = sheet.getMergedRegions();
		for (int i = 0; i < regions.size(); i++) {
			CellRangeAddress region = regions.get(i);
			if (region.containsColumn(cn) && region.containsRow(rn))
				sheet.removeMergedRegion(i);
			}
	}
	
	/**
	 * Проверяет ячейку на факт слитности.
	 * @param rowIndex - позиция строки ячейки, для проверки
	 * @param columnIndex - позиция колонки ячейки, для проверки
	 * @return Признак слитности (true - ячейка находится в слитой области.
	 */
	@FunctionTag
	public boolean isMergedCell(final int rowIndex, final Object columnIndex) {
		final int rn = this.parseRowIndex(rowIndex);
		final int cn = this.parseColumnIndex(columnIndex);

		for (CellRangeAddress region : sheet.getMergedRegions())
			if (region.containsColumn(cn) && region.containsRow(rn))
				return true;

		return false;
	}

	// private methods ////////////////////////////////////////////////////////
	
	// Обнаруживает первую и последнюю непустую колонку.
	private void detectUsedColumns() {
		
		final int firstUsedRow = sheet.getFirstRowNum();
		
		final Row r0 = sheet.getRow(firstUsedRow);
		if (r0 != null) {
			firstUsedColumn = r0.getFirstCellNum();
			lastUsedColumn = r0.getLastCellNum();
		
			Iterator<Row> rowIterator = sheet.rowIterator();
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				
				short firstCellNum = row.getFirstCellNum();
				if (firstCellNum >= 0 && firstCellNum < firstUsedColumn)
					firstUsedColumn = firstCellNum;
				
				short lastCellNum = row.getLastCellNum();
				if (lastCellNum > lastUsedColumn)
					lastUsedColumn = lastCellNum;
			}
			
			if (lastUsedColumn == 0)
				lastUsedColumn = 1;
		} else {
			firstUsedColumn = 0;
			lastUsedColumn = 1;
		}
		
		firstUsedColumn++;
		detectedUsedColumns = true;
	}
	
	// Переводит номер строки, заданный с единицы, в индекс строки для
	// API Apache POI: Sheet/Row/Cell.
	private int parseRowIndex(final int rowIndex) {
		if (rowIndex <= 0) {
			throw new InformException(String.format(MESSAGE_BADROW, rowIndex));
		}
		
		// The row obtained is 0-based there!
		return rowIndex - 1;
	}
		
	// Индекс колонки для API Apache POI по номеру (с единицы) или буквенному имени.
	private int parseColumnIndex(final Object columnIndex) {
		if (columnIndex instanceof Number) {
			return ((Number)columnIndex).intValue() - 1;
		}
		else if (columnIndex instanceof String) {
			return columnNameToIndex((String)columnIndex);
		}
		else {
			throw new InformException(String.format(MESSAGE_BADCOLUMN, columnIndex == null ?
					"null" : columnIndex.toString()));
		}
	}
	
	// Строит машинный индекс колонки таблицы по его человекочитаемому имени:
	// на экране колонки нумеруются буквами A..Z, AA..AZ... Строка берется как
	// число по основанию 26, где буквы A..Z значат 1..26; результат
	// отсчитывается от нуля.
	public static int columnNameToIndex(final String columnName) {
		int index = 0;
		final int n = 26;
		for (char c : columnName.toCharArray()) {
			index *= n;
			if ('A' <= c && c <= 'Z')
				index += c - 'A' + 1;

			else if ('a' <= c && c <= 'z')
				index += c - 'a' + 1;

			else throw new InformException(String.format(MESSAGE_BADCOLUMN, columnName));
		}

		return index - 1;
	}
	
	private void insertColumnsInOneRow(Row row, int startingIndex, int shiftCount) {
		int endI = startingIndex + shiftCount;
		
		for (int i = row.getLastCellNum(); i >= startingIndex; i--) {
			Cell oldCell = row.getCell(i);
			
			if (oldCell != null) {
				Cell newCell = row.createCell(i + shiftCount, oldCell.getCellType());
				cloneCellValue(oldCell, newCell);
				newCell.setCellStyle(oldCell.getCellStyle());
				
				if (i < endI)
					row.removeCell(oldCell);

			} else {
				Cell cell = row.getCell(i + shiftCount);
				
				if (cell != null)
					row.removeCell(cell);
			}
		}
	}
	
	
	private void removeColumnsInOneRow(Row row, int startingIndex, int shiftCount) {
		int endI = row.getLastCellNum() - shiftCount;
		
		for (int i = startingIndex; i <= row.getLastCellNum(); i++) {
			Cell oldCell = row.getCell(i + shiftCount);

			if (oldCell != null) {
				Cell newCell = row.createCell(i, oldCell.getCellType());
				cloneCellValue(oldCell, newCell);
				newCell.setCellStyle(oldCell.getCellStyle());
				
				if (i > endI)
					row.removeCell(oldCell);

			} else {
				Cell cell = row.getCell(i);
				if (cell != null)
					row.removeCell(cell);
			}
		}
	}
	
	
	private void cloneCellValue(Cell oldCell, Cell newCell) {
		switch(oldCell.getCellType()) {
		case BOOLEAN:
			newCell.setCellValue(oldCell.getBooleanCellValue());
			break;
		case NUMERIC:
			newCell.setCellValue(oldCell.getNumericCellValue());
			break;
		case STRING:
			newCell.setCellValue(oldCell.getStringCellValue());
			break;
		case FORMULA:
			newCell.setCellFormula(oldCell.getCellFormula());
			break;
		case ERROR: 
			newCell.setCellErrorValue(oldCell.getErrorCellValue()); 
			break;
		default:
			break;
		}
	}
	
	
	private int parseRowCount(final Object value) {
		if (value == null || value instanceof Undefined)
			return 1;
		
		final int cnt = ((Number)value).intValue();
		if (cnt < 1)
			throw new InformException(String.format(MESSAGE_BADROWCOUNT, value));
		
		return cnt;
	}
	
	private int parseColumnCount(final Object value) {
		if (value == null || value instanceof Undefined)
			return 1;
		
		final int cnt = ((Number)value).intValue();
		if (cnt < 1)
			throw new InformException(String.format(MESSAGE_BADCOLUMNCOUNT, value));
		
		return cnt;
	}
	
	private static final String MESSAGE_BADROWHEIGHT =
		"Неправильно задана высота строки : '%s'.";
	
	private int parseRowHeight(final Object value) {
		final int cnt = ((Number)value).intValue();
		if (cnt < 0)
			throw new InformException(String.format(MESSAGE_BADROWHEIGHT, value));
		
		return cnt;
	}
	
	private static final String MESSAGE_BADCOLUMNWIDTH =
		"Неправильно задана ширина колонки : '%s'.";

	private int parseColumnWidth(final Object value) {
		final int cnt = ((Number)value).intValue();
		if (cnt < 0)
			throw new InformException(String.format(MESSAGE_BADCOLUMNWIDTH, value));
		
		return cnt;
	}
	
	@FunctionTag
	public int getColumnWidth(final Object columnIndex) {
		final int cn = this.parseColumnIndex(columnIndex);
		return sheet.getColumnWidth(cn);
	}

	@FunctionTag
	public void setColumnWidth(
			final Object columnIndex,
			final Object columnWidth) {
		
		final int cn = this.parseColumnIndex(columnIndex);
		final int size = this.parseColumnWidth(columnWidth);
		sheet.setColumnWidth(cn, size);
	}

	@PropertyTag
	public int getDefaultColumnWidth() {
		return sheet.getDefaultColumnWidth();
	}

	@FunctionTag
	public void setDefaultColumnWidth(final Object columnWidth) {
		final int size = this.parseColumnWidth(columnWidth);
		sheet.setDefaultColumnWidth(size);
	}

	@FunctionTag
	public int getRowHeight(final int rowIndex) {
		final int rn = this.parseRowIndex(rowIndex);
		final XSSFRow row = (XSSFRow) sheet.getRow(rn);
		return row == null ? (int)sheet.getDefaultRowHeight() : (int)row.getHeight();
	}

	@FunctionTag
	public void setRowHeight(
			final int rowIndex, 
			final Object rowHeight) {
		
		final int rn = this.parseRowIndex(rowIndex);
		final int size = this.parseRowHeight(rowHeight);
		XSSFRow row = (XSSFRow) sheet.getRow(rn);
		if (row == null)
			row = (XSSFRow) sheet.createRow(rn);
		row.setHeight((short)size);
	}
	
	@PropertyTag
	public int getDefaultRowHeight() {
		return sheet.getDefaultRowHeight();
	}

	@FunctionTag
	public void setDefaultRowHeight(final Object rowHeight) {
		final int size = this.parseRowHeight(rowHeight);
		sheet.setDefaultRowHeight((short)size);
	}
}
