/*
 * Wraps one ODF table for scripts, checking and converting script arguments before handing the
 * work to the odfdom table API. Index arguments must be Numbers and are truncated with intValue,
 * while ParseCount turns a cell count into an inclusive offset for merging. Cell methods check
 * indexes against the current row and column counts and then edit the cell's paragraphs through
 * the DOM; insertion and merging change the table in place. getIndex walks the owning document's
 * content root to find this table's position. The table field is set only by the two-argument
 * constructor, so every method that reads it needs that constructor to have been used.
 */
package inform.agent.scripts.textdocuments.odt;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import org.odftoolkit.odfdom.doc.table.OdfTable;
import org.odftoolkit.odfdom.doc.table.OdfTableCell;
import org.odftoolkit.odfdom.doc.table.OdfTableCellRange;
import org.odftoolkit.odfdom.doc.table.OdfTableRow;
import org.odftoolkit.odfdom.dom.element.table.TableTableElement;
import org.odftoolkit.odfdom.dom.element.text.TextPElement;
import org.odftoolkit.odfdom.pkg.OdfElement;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class representing a table
 */
public class OdtTable extends SmartScriptableObject {

    private static final String MESSAGE_BADINDEX = "Введен некорректный индекс '%s'";
    private static final String MESSAGE_ROW_NOTFOUND = "Строка с индеком '%s' не найдена";
    private static final String MESSAGE_CELL_NOTFOUND = "Ячейка с индеком '%s' не найдена";
    private static final String MESSAGE_BADPARAMETRS = "Введены неверные параметры";
    private static final String MESSAGE_BADCOUNT_ROWS = "Введено неверное количество строк '%s'";
    private static final String MESSAGE_BADCOUNT_COLUMNS = "Введено неверное количество колонок '%s'";

    private final OdtDocument odtDocument;
    private OdfTable table;


    /**
     * Create table
     * @param odtDocument text document
     */
    public OdtTable(OdtDocument odtDocument) {
        setParentScope(odtDocument);
        this.odtDocument = odtDocument;
    }

    public OdtTable(OdtDocument odtDocument, OdfTable table) {
        setParentScope(odtDocument);
        this.odtDocument = odtDocument;
        this.table = table;
    }

    @Override
    public String getClassName() {
        return "OdtTable";
    }

    @PropertyTag
    public int getType()
    {
        return 2;
    }

    /**
     * Clear content in cell
     * @param index_row row index
     * @param index_column column index
     */
    @FunctionTag
    public void clearCell(Object index_row, Object index_column) {
        int rowIndex = ParseIndex(index_row);
        int colIndex = ParseIndex(index_column);

        int rowCount = table.getRowCount();
        if (rowIndex >= rowCount)
            throw new InformException(String.format(MESSAGE_ROW_NOTFOUND, rowIndex));

        int columnCount = table.getColumnCount();
        if (colIndex >= columnCount)
            throw new InformException(String.format(MESSAGE_CELL_NOTFOUND, colIndex));

        // getCellByPosition takes the column first and then the row, the reverse of this method's
        // parameter order.
        OdfTableCell cell = table.getCellByPosition(colIndex, rowIndex);
        cell.setStringValue("");
    }


    /**
     * Replace text in the first cell paragraph that contains it
     * @param sourceText old text value in cell
     * @param newText new text value in cell
     * @param index_row row index
     * @param index_column column index
     */
    @FunctionTag
    public boolean replaceTextInCell(Object sourceText, Object newText, Object index_row, Object index_column ) {

        int rowIndex = ParseIndex(index_row);
        int colIndex = ParseIndex(index_column);

        int rowCount = table.getRowCount();
        if (rowIndex >= rowCount)
            throw new InformException(String.format(MESSAGE_ROW_NOTFOUND, rowIndex));

        int columnCount = table.getColumnCount();
        if (colIndex >= columnCount)
            throw new InformException(String.format(MESSAGE_CELL_NOTFOUND, colIndex));

        // Index errors are checked before argument types, so a call with a bad row and non-string
        // texts reports the row error.
        if (!(sourceText instanceof String && newText instanceof String)) {
            throw new InformException(MESSAGE_BADPARAMETRS);
        }

        OdfTableCell cell = table.getCellByPosition(colIndex, rowIndex);
        // getElementsByTagName returns every text:p descendant of the cell in document order,
        // including nested ones, not just its direct children.
        NodeList paragraphs = cell.getOdfElement().getElementsByTagName("text:p");
        for (int i = 0; i < paragraphs.getLength(); i++) {
            TextPElement paragraph = (TextPElement) paragraphs.item(i);
            String oldValue = paragraph.getTextContent();
            // Both texts are taken literally, and every occurrence in the paragraph is replaced.
            String newValue = oldValue.replace(sourceText.toString(), newText.toString());
            // Only the first paragraph whose text actually changes is rewritten. A paragraph where
            // the text is found but the result is identical does not count.
            if (!newValue.equals(oldValue)) {
                // setTextContent replaces all child nodes of the paragraph with a single text
                // node, so spans and other inline markup inside it are lost.
                paragraph.setTextContent(newValue);
                return true;
            }
        }
        return false;
    }


    /**
     * Replace text in all cell paragraphs
     * @param sourceText old text value in cell
     * @param newText new text value in cell
     * @param index_row row index
     * @param index_column column index
     */
    @FunctionTag
    public boolean replaceTextAllInCell(Object sourceText, Object newText, Object index_row, Object index_column ) {

        int rowIndex = ParseIndex(index_row);
        int colIndex = ParseIndex(index_column);

        int rowCount = table.getRowCount();
        if (rowIndex >= rowCount)
            throw new InformException(String.format(MESSAGE_ROW_NOTFOUND, rowIndex));

        int columnCount = table.getColumnCount();
        if (colIndex >= columnCount)
            throw new InformException(String.format(MESSAGE_CELL_NOTFOUND, colIndex));

        if (!(sourceText instanceof String && newText instanceof String))
            throw new InformException(MESSAGE_BADPARAMETRS);


        OdfTableCell cell = table.getCellByPosition(colIndex, rowIndex);
        NodeList paragraphs = cell.getOdfElement().getElementsByTagName("text:p");
        boolean success = false;
        // Unlike replaceTextInCell, every paragraph is processed; success becomes true if at least
        // one paragraph changed, and an empty cell or no match returns false.
        for (int i = 0; i < paragraphs.getLength(); i++) {
            TextPElement paragraph = (TextPElement) paragraphs.item(i);
            String oldValue = paragraph.getTextContent();
            String newValue = oldValue.replace(sourceText.toString(), newText.toString());
            // The braced block below is a plain block, not the body of a condition; the continue
            // is what skips paragraphs that did not change.
            if (newValue.equals(oldValue)) continue;
            {
                paragraph.setTextContent(newValue);
                success = true;
            }
        }
        return success;
    }


    /**
     * Insert rows in table
     *
     * @param pos   index row
     * @param count count of rows
     */
    @FunctionTag
    public void insertRow(Object pos, Object count) {
        int index = ParseIndex(pos);
        // Computed before the negative check; any index at or past the row count, e.g. 10 for a
        // 3-row table, appends rows at the end instead of failing.
        boolean isLastIndex = index >= table.getRowCount();

        if (index < 0)
            throw new InformException(String.format(MESSAGE_BADINDEX, index));

        if (count instanceof Number) {
            // A fractional count is truncated by intValue, and a count of zero or less inserts
            // nothing.
            int cnt = ((Number) count).intValue();
            if (isLastIndex) {
                for (int i = 0; i < cnt; i++) {
                    table.appendRow();
                }
            } else {
                for (int i = 0; i < cnt; i++) {
                    // Each pass inserts one row before the same index, so with index 1 and count 3
                    // the old row 1 ends up at index 4, after the three new rows.
                    table.insertRowsBefore(index, 1);
                }
            }
        } else throw new InformException(String.format(MESSAGE_BADPARAMETRS));
    }


    /**
     * Insert columns in table
     *
     * @param pos   index column
     * @param count count of columns
     */
    @FunctionTag
    public void insertColumn(Object pos, Object count) {
        int index = ParseIndex(pos);
        // The choice between appending and inserting uses the cell count of the first row rather
        // than getColumnCount, so it follows that row's cells.
        OdfTableRow tblRow = table.getRowByIndex(0);
        int cell_count = tblRow.getCellCount();
        boolean isLastIndex = index >= cell_count;

        if (index < 0)
            throw new InformException(String.format(MESSAGE_BADINDEX, index));

        if (count instanceof Number) {
            int cnt = ((Number) count).intValue();
            if (isLastIndex) {
                for (int i = 0; i < cnt; i++) {
                    table.appendColumn();
                }
            } else {
                for (int i = 0; i < cnt; i++) {
                    table.insertColumnsBefore(index, 1);
                }
            }
        } else throw new InformException(String.format(MESSAGE_BADPARAMETRS));

    }


    /**
     * Merge cells in table
     *
     * @param index_row     index row
     * @param index_column  index column
     * @param count_rows    count rows
     * @param count_columns count columns
     */
    @FunctionTag
    public void mergeCells(Object index_row, Object index_column, Object count_rows, Object count_columns) {
        int rowIndex = ParseIndex(index_row);
        int colIndex = ParseIndex(index_column);
        int countRows = ParseCount(count_rows);
        int countColumns = ParseCount(count_columns);
        // End indexes are inclusive: row 1 with count_rows 3 gives countRows 2 and endRowIndex 3,
        // covering rows 1 to 3, which needs at least 4 rows in the table.
        int endRowIndex = rowIndex + countRows;
        int endColumnIndex = colIndex + countColumns;

        if (rowIndex < 0 || rowIndex >= table.getRowCount())
            throw new InformException(String.format(MESSAGE_BADINDEX, rowIndex));
        else if (colIndex < 0 || colIndex >= table.getColumnCount())
            throw new InformException(String.format(MESSAGE_BADINDEX, colIndex));
        else if (countRows < 0 || endRowIndex >= table.getRowCount())
            throw new InformException(String.format(MESSAGE_BADCOUNT_ROWS, countRows + 1));
        else if (countColumns < 0 || endColumnIndex >= table.getColumnCount())
            throw new InformException(String.format(MESSAGE_BADCOUNT_COLUMNS, countColumns + 1));

        // Called with the column before the row for each corner, using the inclusive end indexes
        // computed above.
        OdfTableCellRange range = this.table.getCellRangeByPosition(colIndex, rowIndex, endColumnIndex, endRowIndex);
        range.merge();
    }


    @PropertyTag
    public int getIndex() throws Exception {

        int parIndex = 0;
        // Walks only the direct children of the document's content root, counting every node,
        // table or not, until one wraps a table equal to this one; that count minus one is
        // returned, and -1 if no child matches, so tables nested deeper are not found.
        for (Node node = odtDocument.textDocument.getContentRoot().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof OdfElement) {
                if (node instanceof TableTableElement) {
                    OdfTable currentTable = OdfTable.getInstance((TableTableElement) node);
                    if (table.equals(currentTable)) {
                        return (parIndex - 1);
                    }
                }
            }
            parIndex++;
        }

        return -1;
    }


    private int ParseIndex(Object originIndex) {
        // Null, strings and any other non-Number are rejected with the bad-index message; a Double
        // such as 1.9 is truncated to 1, and negative values are returned as they are.
        if (!(originIndex instanceof Number))
            throw new InformException(String.format(MESSAGE_BADINDEX,
                    originIndex == null ? "null" : originIndex.toString()));
        return ((Number) originIndex).intValue();
    }

    /**
     * Converts a count of cells into an offset from the start index
     * @param originIndex count of cells
     * @return count minus one, or 0 for a zero count
     */
    private int ParseCount(Object originIndex) {
        if (!(originIndex instanceof Number))
            throw new InformException(String.format(MESSAGE_BADINDEX,
                    originIndex == null ? "null" : originIndex.toString()));

        // Counts 1 and 0 both give offset 0, so a zero count merges like a count of 1; a count
        // below zero, e.g. -2, becomes -3 and is rejected.
        int count = ((Number) originIndex).intValue()-1;
        if (count==-1) {
            return 0;
        }
        else if (count<-1) {
            throw new InformException(String.format(MESSAGE_BADINDEX, originIndex.toString()));
        }
        return count;
    }

}
