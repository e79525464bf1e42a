package inform.agent.scripts.textdocuments.word;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import java.util.List;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

public class WordTable extends SmartScriptableObject {

    static final String MESSAGE_ROW_NOTFOUND = "Строка с индеком '%s' не найдена";
    static final String MESSAGE_CELL_NOTFOUND = "Ячейка с индеком '%s' не найдена";
    private static final String MESSAGE_BADPARAMETRS = "Введены неверные параметры";
    private static final String MESSAGE_BADINDEX = "Введен некорректный индекс '%s'";
    private static final String MESSAGE_BADCOUNT_ROWS = "Введено неверное количество строк '%s'";
    private static final String MESSAGE_BADCOUNT_COLUMNS = "Введено неверное количество колонок '%s'";
    private final WordDocument wordDocument;
    private XWPFTable table;

    /**
     * Создаёт объект без привязанной таблицы
     *
     * @param wordDocument - параметр документ
     */
    public WordTable(WordDocument wordDocument) {
        // With this constructor the table field stays null until it is assigned, and the table
        // methods dereference it.
        this.setParentScope(wordDocument);
        this.wordDocument = wordDocument;
    }

    /**
     * Для создания {@link WordTable}
     *
     * @param wordDocument - параметр документ
     * @param table        - параметр таблица
     */
    public WordTable(WordDocument wordDocument, XWPFTable table) {
        this.setParentScope(wordDocument);
        this.wordDocument = wordDocument;
        this.table = table;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassName() {
        return "WordTable";
    }

    /**
     * Свойство <b>"Тип"</b>
     *
     * @return Таблица
     */
    @SmartScriptableObject.PropertyTag
    public int getType() {
        // This is a fixed type code returned for every table object.
        return 2;
    }

    /**
     * Функция Очистить ячейку
     *
     * @param rowIndex Номер строки
     * @param colIndex Номер столбца
     */

    @SmartScriptableObject.FunctionTag
    public void clearCell(Object rowIndex, Object colIndex) {
        int rowPos = ParseIndex(rowIndex);
        int colPos = ParseIndex(colIndex);

        XWPFTableRow rowObj = table.getRow(rowPos);
        if (rowObj == null) {
            throw new InformException(String.format(MESSAGE_ROW_NOTFOUND, rowPos));
        }
        XWPFTableCell cellObj = rowObj.getCell(colPos);
        if (cellObj == null) {
            throw new InformException(String.format(MESSAGE_CELL_NOTFOUND, colPos));
        }
        List<XWPFParagraph> cellParagraphs = cellObj.getParagraphs();
        for (XWPFParagraph paragraph : cellParagraphs) {
            for (XWPFRun run : paragraph.getRuns()) {
                // Setting the text at position 0 to empty keeps each run and its formatting but
                // leaves no visible text in the cell.
                run.setText("", 0);
            }
        }
    }


    /**
     * Функция Заменить текст во всех параграфах ячейки
     *
     * @param searchString Искомый Текст
     * @param replacement  Текст на что заменить
     * @param rowIndex     Позиция строки
     * @param colIndex     Позиция столбца
     * @return True | False статус замены
     */
    @SmartScriptableObject.FunctionTag
    public boolean replaceTextAllInCell(Object searchString, Object replacement, Object rowIndex, Object colIndex) {
        int rowPos = ParseIndex(rowIndex);
        int colPos = ParseIndex(colIndex);

        XWPFTableRow rowObj = table.getRow(rowPos);
        if (rowObj == null) {
            throw new InformException(String.format(MESSAGE_ROW_NOTFOUND, rowPos));
        }
        XWPFTableCell cellObj = rowObj.getCell(colPos);
        if (cellObj == null) {
            throw new InformException(String.format(MESSAGE_CELL_NOTFOUND, colPos));
        }
        List<XWPFParagraph> cellParagraphs = cellObj.getParagraphs();
        boolean result = false;
        boolean mainResult = false;
        if (searchString instanceof String && replacement instanceof String) {
            for (XWPFParagraph paragraph : cellParagraphs) {
                // Every paragraph is processed, and the result is true if at least one of them had
                // a replacement.
                result = WordParagraph.replaceTextInParagraph(searchString.toString(), replacement.toString(), paragraph, true);
                if (result) mainResult = true;
            }
        } else
            throw new InformException(MESSAGE_BADPARAMETRS);
        return mainResult;
    }

    /**
     * Функция замены текста в ячейке таблицы.
     * Замена выполняется в первом параграфе ячейки, где найдена искомая строка.
     *
     * @param searchString - значение, которое подлежит поиску
     * @param replacement  - значение, на которое необходимо выполнить замену
     * @param rowIndex     - номер строки
     * @param colIndex     - номер колонки
     * @return - возвращается значение, указывающее на результат выполнения
     */
    @SmartScriptableObject.FunctionTag
    public boolean replaceTextInCell(Object searchString, Object replacement, Object rowIndex, Object colIndex) {
        boolean result = false;

        if (searchString instanceof String && replacement instanceof String) {
            int rowPos = ParseIndex(rowIndex);
            int colPos = ParseIndex(colIndex);
            // Unlike clearCell, the row and cell are range-checked here before lookup, so an
            // out-of-range index gives the not-found message.
            if (rowPos >= 0 && rowPos < table.getRows().size()) {
                XWPFTableRow rowObj = table.getRow(rowPos);
                if (colPos >= 0 && colPos < rowObj.getTableICells().size()) {
                    XWPFTableCell cellObj = rowObj.getCell(colPos);
                    List<XWPFParagraph> cellParagraphs = cellObj.getParagraphs();
                    for (XWPFParagraph paragraph : cellParagraphs) {
                        // Processing stops at the first paragraph where a replacement happened, so
                        // later paragraphs keep their text.
                        result = WordParagraph.replaceTextInParagraph(searchString.toString(), replacement.toString(), paragraph, false);
                        if (result) return true;
                    }

                } else
                    throw new InformException(String.format(MESSAGE_CELL_NOTFOUND, colPos));
            } else
                throw new InformException(String.format(MESSAGE_ROW_NOTFOUND, rowPos));
        } else
            throw new InformException(MESSAGE_BADPARAMETRS);
        return result;
    }

    /**
     * Функция вставки строк
     *
     * @param rowIndex    Позиция строки
     * @param rowsCount Колличество строк
     */
    @SmartScriptableObject.FunctionTag
    public void insertRow(Object rowIndex, Object rowsCount) throws Exception {
        int rowPos = ParseIndex(rowIndex);

        boolean fromEnd = false;
        if (rowPos < 0) {
            throw new InformException(String.format(MESSAGE_BADINDEX, rowPos));
        }
        // An index past the end is clamped to the last row, and the rows are then inserted after
        // it. For example, with 3 rows and rowIndex 7, rowPos becomes 2 and the rows go in at
        // positions 3, 4 and so on.
        if (rowPos >= this.table.getRows().size()) {
            rowPos = (this.table.getRows().size() - 1);
            fromEnd = true;
        }

        if (rowsCount instanceof Number && ((Number) rowsCount).intValue() > 0) {
            int count = ((Number) rowsCount).intValue();
            XWPFTableRow oldRow = this.table.getRow(rowPos);
            // Parsing the XML stream of the existing row gives a separate CTRow copy, so clearing
            // its cells below leaves the source row's text untouched. The new row keeps the source
            // row's cell layout and formatting.
            CTRow ctrow = CTRow.Factory.parse(oldRow.getCtRow().newInputStream());
            XWPFTableRow addRow = new XWPFTableRow(ctrow, this.table);
            for (XWPFTableCell tc : addRow.getTableCells()) {
                setCellText(tc, "");
            }
            if (fromEnd) {
                for (int i = 0; i < count; i++) {
                    insertRowCopy(ctrow, rowPos + 1 + i);
                }
            } else {
                // Inserting at the same rowPos each time pushes the existing row down, so all new
                // rows end up above the original row at that index.
                for (int i = 0; i < count; i++) {
                    insertRowCopy(ctrow, rowPos);
                }
            }
        } else
            throw new InformException(String.format(MESSAGE_BADPARAMETRS));
    }

    /**
     * Функция вставки колонок
     *
     * @param rowIndex Позиция колонки
     * @param rowsCount Количество колонок
     */
    @SmartScriptableObject.FunctionTag
    public void insertColumn(Object rowIndex, Object rowsCount) {
        int rowPos = ParseIndex(rowIndex);
        if (rowPos < 0) {
            throw new InformException(String.format(MESSAGE_BADINDEX, rowPos));
        }
        // An index past the end is clamped to the cell count of row 0, which appends the new
        // column after the last one. Only row 0 sets this bound; every other row is shifted using
        // the same position.
        if (rowPos >= this.table.getRow(0).getTableCells().size()) {
            rowPos = this.table.getRow(0).getTableCells().size();
        }
        if (rowsCount instanceof Number && ((Number) rowsCount).intValue() > 0) {
            int count = ((Number) rowsCount).intValue();
            for (int i = 0; i < count; i++) {
                for (XWPFTableRow row : this.table.getRows()) {
                    // The new cell is appended at the end of the row. Text is then moved one cell
                    // to the right from the end back to rowPos, which frees the cell at rowPos.
                    // Only plain text is moved, not formatting. For example, with cells A,B,C and
                    // rowPos 1, the result is A,"",B,C.
                    row.addNewTableCell();
                    for (int j = row.getTableCells().size() - 1; j > rowPos; j--) {
                        XWPFTableCell prevCell = row.getCell(j - 1);
                        XWPFTableCell curCell = row.getCell(j);
                        setCellText(curCell, prevCell.getText());
                    }
                    XWPFTableCell curCell1 = row.getCell(rowPos);
                    setCellText(curCell1, "");
                }
            }
        } else
            throw new InformException(String.format(MESSAGE_BADPARAMETRS));
    }

    /**
     * Функция объединения ячеек таблицы
     *
     * @param startRowIndex - индекс первой строки
     * @param startColumnIndex - индекс первого столбца
     * @param rowsCount - количество строк
     * @param columnCount - количество столбцов
     */
    @SmartScriptableObject.FunctionTag
    public void mergeCells(Object startRowIndex, Object startColumnIndex, Object rowsCount, Object columnCount) throws Exception {
        int startRowIndexPos = ParseIndex(startRowIndex);
        int startColumnIndexPos = ParseIndex(startColumnIndex);
        // ParseCount returns the number of extra cells beyond the first one, so the covered ranges
        // below are inclusive. For example, start 1 and rowsCount 3 give rows 1..3, which requires
        // at least 4 rows.
        int rowsCountPos = ParseCount(rowsCount);
        int columnCountPos = ParseCount(columnCount);

        if (startRowIndexPos < 0 || startRowIndexPos >= this.table.getRows().size()) {
            throw new InformException(String.format(MESSAGE_BADINDEX, startRowIndexPos));
        }
        if (startColumnIndexPos < 0 || startColumnIndexPos >= this.table.getRow(0).getTableCells().size()) {
            throw new InformException(String.format(MESSAGE_BADINDEX, startColumnIndexPos));
        }
        if (rowsCountPos < 0 || startRowIndexPos + rowsCountPos >= this.table.getRows().size()) {
            // The message adds one back so that it shows the count the caller passed in, not the
            // internal extra-cell count.
            throw new InformException(String.format(MESSAGE_BADCOUNT_ROWS, rowsCountPos + 1));
        }
        if (columnCountPos < 0 || startColumnIndexPos + columnCountPos >= this.table.getRow(0).getTableCells().size()) {
            throw new InformException(String.format(MESSAGE_BADCOUNT_COLUMNS, columnCountPos + 1));
        }

        // проходим все ячейки начального столбца в пределах области
        for (int i = startRowIndexPos; i <= rowsCountPos + startRowIndexPos; i++) {
            XWPFTableCell cell = this.table.getRow(i).getCell(startColumnIndexPos);

            // если ячейка первая в текущей области, задается командой RESTART,
            CTVMerge vMerge = CTVMerge.Factory.newInstance();
            if (i == startRowIndexPos) {
                vMerge.setVal(STMerge.RESTART);
            }
            // если ячейка не первая в текущей области, командой CONTINUE.
            else {
                vMerge.setVal(STMerge.CONTINUE);
                // очистка всех параграфов в ячейке
                for (int j = cell.getParagraphs().size(); j > 0; j--) {
                    cell.removeParagraph(0);
                }
                // добавляем пустой параграф
                cell.addParagraph();
            }

            // устанавливаем настройки
            CTTcPr tcPr = cell.getCTTc().getTcPr();
            if (tcPr == null) {
                tcPr = cell.getCTTc().addNewTcPr();
            }
            tcPr.setVMerge(vMerge);
        }

        // проходим все строки области
        for (int i = startRowIndexPos; i <= rowsCountPos + startRowIndexPos; i++) {
            // проходим все ячейки по конкретной строке
            for (int j = startColumnIndexPos; j <= columnCountPos + startColumnIndexPos; j++) {
                XWPFTableCell cell = this.table.getRow(i).getCell(j);

                // если ячейка первая в текущей области, задается командой RESTART,
                CTHMerge hMerge = CTHMerge.Factory.newInstance();
                if (j == startColumnIndexPos) {
                    hMerge.setVal(STMerge.RESTART);
                }
                // если ячейка не первая в текущей области, командой CONTINUE.
                else {
                    hMerge.setVal(STMerge.CONTINUE);
                    // очистка всех параграфов в ячейке
                    for (int k = cell.getParagraphs().size(); k > 0; k--) {
                        cell.removeParagraph(0);
                    }
                    // добавляем пустой параграф
                    cell.addParagraph();
                }

                // устанавливаем настройки
                CTTcPr tcPr = cell.getCTTc().getTcPr();
                if (tcPr == null) {
                    tcPr = cell.getCTTc().addNewTcPr();
                }
                tcPr.setHMerge(hMerge);
            }
        }
    }

    /**
     * Опеределяет порядковый номер таблицы в документе. Начинается с нуля.
     *
     * @return порядковый номер таблицы
     */
    @SmartScriptableObject.PropertyTag
    public int getIndex() {
        // The position counts every body element, including paragraphs, not only tables. The
        // method returns -1 when this table is not among the body elements.
        List<IBodyElement> bodyElements = wordDocument.document.getBodyElements();
        int index = 0;
        for (IBodyElement element : bodyElements) {
            if ((element instanceof XWPFTable) && element.equals(this.table)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Функция конвертации позиции в число.
     *
     * @param index Позиция
     */
    private int ParseIndex(Object index) {
        // Any Number is accepted and truncated by intValue, so 1.9 becomes 1. Range checks are
        // left to each caller.
        if (index instanceof Number)
            return ((Number) index).intValue();
        throw new InformException(String.format(MESSAGE_BADINDEX, (index == null) ? "null" : index.toString()));
    }

    /**
     * Функция конвертации позиции в число для объединения ячеек таблицы.
     *
     * @param index Позиция
     * @return число, указывающее количество строк, столбцов, на которое ячейка распространяется(rowCount|columnCount)
     */
    private int ParseCount(Object index) {
        if (index instanceof Number) {
            // The count is reduced by one to get the number of extra cells. For example, 3 gives
            // 2. Both 1 and 0 give 0, meaning a single cell, and negative input is rejected.
            int count = ((Number) index).intValue() - 1;
            if (count == -1) {
                return 0;
            } else if (count < -1) {
                throw new InformException(String.format(MESSAGE_BADINDEX, index.toString()));
            }
            return count;
        }
        throw new InformException(String.format(MESSAGE_BADINDEX, (index == null) ? "null" : index.toString()));
    }

    /**
     * Заменяет текст ячейки: текст всех run очищается, новый текст пишется в первый run.
     */
    private static void setCellText(XWPFTableCell cell, String text) {
        XWPFRun first = null;
        for (XWPFParagraph paragraph : cell.getParagraphs()) {
            for (XWPFRun run : paragraph.getRuns()) {
                run.setText("", 0);
                if (first == null) first = run;
            }
        }
        if (first != null) {
            first.setText(text, 0);
        } else if (!text.isEmpty()) {
            cell.setText(text);
        }
    }

    /**
     * Вставляет копию строки в позицию pos. addRow хранит копию XML, поэтому строка сначала
     * помещается в XML таблицы, а лишняя копия, созданная addRow, удаляется.
     */
    private void insertRowCopy(CTRow ctrow, int pos) {
        CTRow inserted = table.getCTTbl().insertNewTr(pos);
        inserted.set(ctrow);
        table.addRow(new XWPFTableRow(inserted, table), pos);
        table.getCTTbl().removeTr(pos);
    }


}
