/*
 * Exposes one sheet of an ODS workbook, an odfdom OdfTable inside the workbook's document, to
 * Rhino scripts as a WorkbookSheetCells object whose script members carry PropertyTag and
 * FunctionTag. Instances come only from createSheet, which builds and registers a new table, or
 * from readSheet, which finds an existing one by position or name; both set the table before any
 * other member can run. Almost every cell, row and column member first turns the script's 1-based
 * row number and its 1-based column number or letter name into 0-based indices through the parse
 * helpers. It then reads or edits the odfdom row and cell wrappers or their XML elements directly.
 * The first and last used columns are computed lazily and cached behind a flag that setCellStyle
 * clears.
 */
package inform.agent.scripts.spreadsheets.ods;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;
import org.odftoolkit.odfdom.doc.table.OdfTable;
import org.odftoolkit.odfdom.doc.table.OdfTableCell;
import org.odftoolkit.odfdom.doc.table.OdfTableColumn;
import org.odftoolkit.odfdom.doc.table.OdfTableRow;
import org.odftoolkit.odfdom.dom.attribute.table.TableVisibilityAttribute;
import org.odftoolkit.odfdom.dom.element.style.StyleTableCellPropertiesElement;
import org.odftoolkit.odfdom.dom.element.style.StyleTextPropertiesElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableCellElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableCellElementBase;
import org.odftoolkit.odfdom.dom.element.table.TableTableColumnElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableRowElement;
import org.w3c.dom.Node;

/**
 * Script-visible cell view of a single sheet; the constructor is private, so table is only ever
 * assigned by the two static factories.
 */
public class OdsWorkbookSheetCells extends SmartScriptableObject {

    /**
     * User-facing error texts; each %s receives the sheet name, column argument, row number or
     * count that was rejected.
     */
    private static final String MESSAGE_MISSINGSHEET = //
            "Не удалось найти лист Ods с именем '%s'";
    private static final String MESSAGE_BADCOLUMN = //
            "Некорректное имя колонки листа Ods: '%s'";
    private static final String MESSAGE_BADROW = //
            "Некорректный номер строки листа Ods: '%s'";
    private static final String MESSAGE_CREATESHEET_ERROR = //
            "Не удалось найти лист Ods с именем '%s'";
    private static final String MESSAGE_BADROWCOUNT = //
            "Неправильно задано количество строк : '%s'.";
    private static final String MESSAGE_BADCOLUMNCOUNT = //
            "Неправильно задано количество колонок : '%s'.";

    /**
     * Owning workbook; supplies the odfdom document, the DOM used to create new elements, and the
     * cell-style factory.
     */
    private final OdsWorkbook book;
    /**
     * The sheet all members operate on; set once by createSheet or readSheet.
     */
    private OdfTable table;
    /**
     * Cached 1-based first used column, valid only while detectedUsedColumns is true.
     */
    private int firstUsedColumn;
    /**
     * Cached last used column, taken as the widest row's cell count, which also serves as its
     * 1-based number.
     */
    private int lastUsedColumn;
    /**
     * Starts false so the first column query runs detectUsedColumns; setCellStyle sets it back to
     * false to force a recount.
     */
    private boolean detectedUsedColumns;

    /**
     * Making the workbook the parent scope ties this object into the workbook's Rhino scope chain;
     * table stays null until a factory fills it.
     */
    private OdsWorkbookSheetCells(OdsWorkbook book) {
        super();
        setParentScope(book);
        this.book = book;
    }

    @Override
    public String getClassName() {
        // Name Rhino reports as the class of these script objects.
        return "WorkbookSheetCells";
    }

    /**
     * Creates a new table in the workbook's document, names it, and adds it to the document's
     * table list; a null table is reported with the missing-sheet message.
     */
    public static OdsWorkbookSheetCells createSheet(OdsWorkbook odsWorkbook, String sheetName) {
        OdsWorkbookSheetCells workbookSheetCells = new OdsWorkbookSheetCells(odsWorkbook);
        workbookSheetCells.table = OdfTable.newTable(workbookSheetCells.book.document);
        if (workbookSheetCells.table == null) {
            throw new InformException(String.format(MESSAGE_MISSINGSHEET, sheetName));
        }
        workbookSheetCells.table.setTableName(sheetName);
        odsWorkbook.document.getTableList().add(workbookSheetCells.table);
        return workbookSheetCells;
    }

    /**
     * A Number picks a table by 0-based position in the document's list after truncation (1.0
     * gives the second sheet); any other value is converted with toString and looked up by name,
     * and a name that is not found gives null and the missing-sheet error.
     */
    public static OdsWorkbookSheetCells readSheet(OdsWorkbook odsWorkbook, Object sheetName) {
        OdsWorkbookSheetCells workbookSheetCells = new OdsWorkbookSheetCells(odsWorkbook);
        if (sheetName instanceof Number) {
            workbookSheetCells.table = odsWorkbook.document.getTableList().get(((Number)sheetName).intValue());
        } else {
            workbookSheetCells.table = odsWorkbook.document.getTableByName(sheetName.toString());
        }
        if (workbookSheetCells.table == null) {
            throw new InformException(String.format(MESSAGE_MISSINGSHEET, sheetName));
        }
        return workbookSheetCells;
    }

    @PropertyTag
    public int getFirstUsedColumn() {
        if (!this.detectedUsedColumns) {
            detectUsedColumns();
        }
        return this.firstUsedColumn;
    }

    /**
     * Converts the 0-based index of the first row in the row list to a 1-based number, so index 0
     * gives 1.
     */
    @PropertyTag
    public int getFirstUsedRow() {
        int firstRowIndex = this.table.getRowList().get(0).getRowIndex();
        return firstRowIndex + 1;
    }

    @PropertyTag
    public int getLastUsedColumn() {
        if (!this.detectedUsedColumns) {
            detectUsedColumns();
        }
        return this.lastUsedColumn;
    }

    @PropertyTag
    public int getLastUsedRow() {
        // The row count is returned as the 1-based number of the last row: a table with 10 rows
        // reports 10.
        return this.table.getRowCount();
    }

    @FunctionTag
    public Object cells(int rowIndex, Object columnIndex) {
        int _rowIndex = parseRowIndex(rowIndex);
        int _columnIndex = parseColumnIndex(columnIndex);

        OdfTableRow row = this.table.getRowByIndex(_rowIndex);
        if (row != null) {
            OdfTableCell cell = row.getCellByIndex(_columnIndex);
            if (cell != null) {
                // A typed cell uses the matching odfdom getter; "string" and any unknown type both
                // fall through to the string value.
                if (cell.getValueType() != null){
                    String type = cell.getValueType();
                    switch (type) {
                        case "float":
                            return cell.getDoubleValue();
                        case "date":
                            return cell.getDateValue();
                        case "boolean":
                            return cell.getBooleanValue();
                        case "string":
                        default:
                            return cell.getStringValue();
                    }
                } else {
                    // An untyped cell with a formula is read from its office value-type attribute,
                    // returning the matching stored office attribute; when even that attribute is
                    // absent, the formula text itself is returned.
                    if (cell.getFormula()!= null){
                        TableTableCellElementBase elementBase = cell.getOdfElement();
                        String type = elementBase.getOfficeValueTypeAttribute();
                        if(type!=null) {
                            switch (type) {
                                case "float":
                                    return elementBase.getOfficeValueAttribute();
                                case "date":
                                    return elementBase.getOfficeDateValueAttribute();
                                case "boolean":
                                    return elementBase.getOfficeBooleanValueAttribute();
                                case "string":
                                default:
                                    return elementBase.getOfficeStringValueAttribute();
                            }
                        }
                        return cell.getFormula();
                    }
                }
            }
        }
        return null;
    }


    @FunctionTag
    public void setCell(int rowIndex, Object columnIndex, Object value, Object cellStyle) throws Exception {
        int _rowIndex = parseRowIndex(rowIndex);
        int _columnIndex = parseColumnIndex(columnIndex);
        OdfTableRow row = this.table.getRowByIndex(_rowIndex);
        if(row==null){
            row = (OdfTableRow) this.table.appendRows (_rowIndex);
        }
        OdfTableCell cell = row.getCellByIndex(_columnIndex);

        // Number is checked first, so any numeric script value, integer or not, is stored as a
        // double (5 becomes 5.0); Calendar becomes a date, Boolean a boolean, and everything else
        // is converted with Rhino's Context.toString, while null stores a null string value.
        if (value instanceof Number) {
            cell.setDoubleValue(((Number) value).doubleValue());
        }
        else if (value instanceof Calendar) {
            cell.setDateValue((Calendar) value);
        }
        else if (value instanceof Boolean) {
            cell.setBooleanValue((Boolean) value);
        }
        else {
            cell.setStringValue(value == null ? null : Context.toString(value));
        }
    }

    @FunctionTag
    public void setCellFormula(int rowIndex, Object columnIndex, String formula, Object cellStyle) {
        int _rowIndex = parseRowIndex(rowIndex);
        int _columnIndex = parseColumnIndex(columnIndex);
        OdfTableRow row = this.table.getRowByIndex(_rowIndex);
        if(row==null){
            row = this.table.appendRow ();
        }
        OdfTableCell cell = row.getCellByIndex(_columnIndex);
        cell.setFormula(formula);
    }

    @FunctionTag
    public void evaluateCell(int rowIndex, Object columnIndex) {
        int _rowIndex = parseRowIndex(rowIndex);
        int _columnIndex = parseColumnIndex(columnIndex);

        OdfTableRow row = this.table.getRowByIndex(_rowIndex);

        if(row==null) return;

        OdfTableCell cell = row.getCellByIndex(_columnIndex);

        if(cell==null) return;

        cell.setFormula(cell.getFormula());
    }

    @FunctionTag
    public void clearCell(int rowIndex, Object columnIndex) {
        int _rowIndex = parseRowIndex(rowIndex);
        int _columnIndex = parseColumnIndex(columnIndex);

        OdfTableRow row = this.table.getRowByIndex(_rowIndex);

        if(row==null) return;

        OdfTableCell cell = row.getCellByIndex(_columnIndex);

        if(cell==null) return;

        // Attribute names are collected before any removal because the DOM attribute map is live,
        // and removing while indexing it would shift later attributes past the loop counter.
        List<String> template = new ArrayList<>();
        for(int i = 0; i < cell.getOdfElement().getAttributes().getLength(); i++){
            Node node = cell.getOdfElement().getAttributes().item(i);
            // Each name is rebuilt as prefix:localName so removeAttribute can match the qualified
            // name; afterwards the cell has no value, type, formula or style attributes, and its
            // text is dropped too.
            template.add (node.getPrefix () + ":" + node.getLocalName ());
        }
        for(String t: template){
            cell.getOdfElement().removeAttribute(t);
        }
        cell.removeTextContent();
    }

    @FunctionTag
    public void setCellStyle(int rowIndex, Object columnIndex, OdsCellStyle style) {
        int _rowIndex = parseRowIndex(rowIndex);
        int _columnIndex = parseColumnIndex(columnIndex);
        OdfTableRow row = this.table.getRowByIndex(_rowIndex);
        if(row==null){
            // A null style returns before appending a row, so a call with no style never grows the
            // table.
            if(style==null) return;
            row = this.table.appendRow ();
        }
        OdfTableCell cell = row.getCellByIndex(_columnIndex);

        if(cell==null || style==null) return;

        //добавление стилей
        StyleTableCellPropertiesElement propStyleTableCellPropertiesElement = new StyleTableCellPropertiesElement(book.getDom());
        Map.Entry<String, String> tmp;
        for(Iterator<Map.Entry<String, String>> it = style.getPropertiesCellStyle().entrySet().iterator(); it.hasNext();)
        {
            tmp = it.next();
            String key = tmp.getKey();
            String value =  tmp.getValue();
            propStyleTableCellPropertiesElement.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:table:1.0", key, value);
        }

        //добавление стилей начертания шрифта
        StyleTextPropertiesElement propStyleCellFontPropertiesElement = new StyleTextPropertiesElement(book.getDom());
        for(Iterator<Map.Entry<String, String>> it = style.getFont().getPropertiesFont().entrySet().iterator(); it.hasNext();) {
            tmp = it.next();
            String key = tmp.getKey();
            String value =  tmp.getValue();
            propStyleCellFontPropertiesElement.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:table:1.0", key, value);
        }
        assert cell != null;
        // Both property elements are appended to the cell's own automatic style, so the styling
        // applies to this cell only.
        cell.getOdfElement().getOrCreateUnqiueAutomaticStyle().appendChild(propStyleTableCellPropertiesElement);
        cell.getOdfElement().getOrCreateUnqiueAutomaticStyle().appendChild(propStyleCellFontPropertiesElement);

        // Clears the cache so the next first or last used column query recomputes.
        this.detectedUsedColumns=false;
    }

    @FunctionTag
    public OdsCellStyle getCellStyle(int rowIndex, Object columnIndex){
        int _rowIndex = parseRowIndex(rowIndex);
        int _columnIndex = parseColumnIndex(columnIndex);
        OdfTableRow row = this.table.getRowByIndex(_rowIndex);
        if(row==null){
            row = this.table.appendRow();
        }
        OdfTableCell cell = row.getCellByIndex(_columnIndex);
        String nodeName;
        String  nodeValue;
        Map<String, String> map = new HashMap<>();
        // Only attributes of children whose local name is table-cell-properties are kept, keyed by
        // their full node name; text-property children are read but ignored.
        for(int  i = 0; i < cell.getOdfElement().getOrCreateUnqiueAutomaticStyle().getLength(); i++ ) {
            Node node = cell.getOdfElement().getOrCreateUnqiueAutomaticStyle().item(i);
            for (int j = 0; j < node.getAttributes().getLength(); j++) {

                nodeName = node.getAttributes().item(j).getNodeName();
                nodeValue = node.getAttributes().item(j).getNodeValue();
                if (node.getLocalName().equals("table-cell-properties"))
                    map.put(nodeName,nodeValue);
            }
        }
        return book.createCellStyle(map);
    }

    @FunctionTag
    public int getCellType(int rowIndex, Object columnIndex) {
        int _rowIndex = parseRowIndex(rowIndex);
        int _columnIndex = parseColumnIndex(columnIndex);

        OdfTableRow row = this.table.getRowByIndex(_rowIndex);

        if(row==null) return 0;

        OdfTableCell cell = row.getCellByIndex(_columnIndex);

        if(cell==null) return 0;

        String cellType = cell.getValueType();
        if(cellType != null) {
            switch(cellType) {
                case "float":
                    return 2;
                case "string":
                    return 3;
                case "boolean":
                    return 4;
                case "date":
                    return 5;
                default:
                    return 0;
            }
        }

        return 0;
    }

    @FunctionTag
    public boolean isCellFormula(int rowIndex, Object columnIndex) {
        int _rowIndex = parseRowIndex(rowIndex);
        int _columnIndex = parseColumnIndex(columnIndex);

        OdfTableRow row = this.table.getRowByIndex(_rowIndex);

        if(row==null) return false;

        OdfTableCell cell = row.getCellByIndex(_columnIndex);
        if(cell==null) return false;
        return cell.getFormula()!=null;
    }


    @FunctionTag
    public void insertRow(int rowIndex, Object rowCount) {
        int _rowIndex = parseRowIndex(rowIndex);
        int _rowCount = parseRowCount(rowCount);
        this.table.insertRowsBefore(_rowIndex, _rowCount);
    }

    @FunctionTag
    public void removeRow(int rowIndex, Object rowCount) {
        int _rowIndex = parseRowIndex(rowIndex);
        int _rowCount = parseRowCount(rowCount);
        this.table.removeRowsByIndex(_rowIndex, _rowCount);
    }


    /**
     * Works over the half-open range from the 0-based start to start plus count; rows that do not
     * exist are skipped.
     */
    @FunctionTag
    public void clearRow(int rowIndex, Object rowCount) {
        int _rowIndex = parseRowIndex(rowIndex);
        int _rowCount = parseRowCount(rowCount);
        int endRow = _rowIndex + _rowCount;
        for (int i = _rowIndex; i < endRow; i++){
            OdfTableRow row = this.table.getRowByIndex(i);
            if(row != null){
                TableTableRowElement rowElement = row.getOdfElement();

                Node emptyElement;
                // The child count is read once, so each pass removes the current first child and
                // appends a fresh empty cell: cells [A,B,C] become [B,C,E1], then [C,E1,E2], then
                // [E1,E2,E3].
                int count = rowElement.getChildElementCount();
                // replace every cell of the row with an empty one
                for(int j = 0; j < count; j++){
                    Node firstChild = rowElement.getFirstChild();
                    if(firstChild != null){
                        emptyElement = new TableTableCellElement(book.getDom());
                        rowElement.removeChild(firstChild);
                        rowElement.appendChild(emptyElement);
                    }
                }
            }
        }
    }

    @FunctionTag
    public void copyRow(int srcRow, int destRow, Object rowCount) {
        int _srcRow = parseRowIndex(srcRow);
        int _destRow = parseRowIndex(destRow);
        int _rowCount = parseRowCount(rowCount);

        for(int i = 0; i < _rowCount; i++){
            OdfTableRow odfSrcRow = this.table.getRowByIndex(_srcRow + i);
            OdfTableRow odfDestRow = this.table.getRowByIndex(_destRow + i);


            TableTableRowElement srcRowElement = odfSrcRow.getOdfElement();
            TableTableRowElement dectRowElement = odfDestRow.getOdfElement();

            Node srcElement;
            Node destElement;
            Node cloneElement;
            // Traced for source [A,B] and destination [X,Y]: pass one gives destination [Y,A] and
            // source [B,A'], pass two gives destination [A,B] and source [A',B'], since
            // appendChild moves a node that is already in the tree.
            int count = srcRowElement.getChildElementCount();
            // move each source cell into the destination row and put a clone back into the source row
            for(int j = 0; j < count; j++){
                srcElement = srcRowElement.getFirstChild();
                if(srcElement != null) {
                    destElement = dectRowElement.getFirstChild();
                    // A source cell moves only while the destination still has a first child to
                    // remove, so a destination row with fewer cells receives only that many.
                    if(destElement != null) {
                        dectRowElement.removeChild(destElement);
                        dectRowElement.appendChild(srcElement);
                        cloneElement = srcElement.cloneNode(true);
                        srcRowElement.appendChild(cloneElement);
                    }
                }
            }
        }
    }

    @FunctionTag
    public void insertColumn(Object columnIndex, Object columnCount) {
        int _columnIndex = parseColumnIndex(columnIndex);
        int _columnCount = parseColumnCount(columnCount);
        this.table.insertColumnsBefore(_columnIndex, _columnCount);
    }

    @FunctionTag
    public void removeColumn(Object columnIndex, Object columnCount) {
        int _columnIndex = parseColumnIndex(columnIndex);
        int _columnCount = parseColumnCount(columnCount);
        this.table.removeColumnsByIndex(_columnIndex, _columnCount);
    }

    @FunctionTag
    public void clearColumn(Object columnIndex, Object columnCount) {
        int _columnIndex = parseColumnIndex(columnIndex);
        int _columnCount = parseColumnCount(columnCount);
        int endColumn = _columnIndex + _columnCount;
        // Each existing column in the range is cleared cell by cell the same way as clearCell, and
        // columns that do not exist are skipped.
        for (int i = _columnIndex; i < endColumn; i++){
            OdfTableColumn column = this.table.getColumnByIndex(i);
            if(column != null){
                int count = column.getCellCount();
                List<String> template = new ArrayList<>();
                for(int j = 0; j < count; j++){
                    OdfTableCell cell = column.getCellByIndex(j);
                    if(cell != null){
                        for(int k = 0; k < cell.getOdfElement().getAttributes().getLength(); k++){
                            Node node = cell.getOdfElement().getAttributes().item(k);
                            template.add (node.getPrefix () + ":" + node.getLocalName ());
                        }
                        for(String t: template){
                            cell.getOdfElement().removeAttribute(t);
                        }
                        cell.removeTextContent();
                        // Emptying the list after each cell keeps one cell's attribute names from
                        // being removed again on the next cell.
                        template.clear();
                    }
                }
            }
        }
    }



    @FunctionTag
    public void setColumnHidden(Object columnHidden, boolean value) {
        // Before the target is looked up, the column elements at indices 0 to 4 get their
        // number-columns-repeated attribute set to 1.
        for(int i = 0; i < 5; i++){
            OdfTableColumn expColumn = this.table.getColumnByIndex(i);
            TableTableColumnElement expElement = expColumn.getOdfElement();
            expElement.setTableNumberColumnsRepeatedAttribute(1);
        }

        int columnNumber =  parseColumnIndex(columnHidden);
        OdfTableColumn column = this.table.getColumnByIndex(columnNumber);
        TableTableColumnElement element = column.getOdfElement();
        // true writes the collapse visibility value; false removes the table:visibility attribute
        // altogether.
        if(value){
           element.setTableVisibilityAttribute(TableVisibilityAttribute.Value.COLLAPSE.toString());
        }
        else{
           element.removeAttribute("table:visibility");
        }
    }

    @FunctionTag
    public void setRowHidden(int rowIndex, boolean value) {
        // Row elements at indices 0 to 4 get number-rows-repeated set to 1 before the row number
        // is checked, so this runs even when the row argument is rejected.
        for(int i = 0; i < 5; i++){
            OdfTableRow expRow = this.table.getRowByIndex(i);
            TableTableRowElement expElement = expRow.getOdfElement();
            expElement.setTableNumberRowsRepeatedAttribute(1);
        }
        int numberRow =  parseRowIndex(rowIndex);
        OdfTableRow row = this.table.getRowByIndex(numberRow);
        TableTableRowElement element = row.getOdfElement();
        // true writes the collapse visibility value; false removes the table:visibility attribute.
        if(value){
             element.setTableVisibilityAttribute(TableVisibilityAttribute.Value.COLLAPSE.toString());
        }
        else{
             element.removeAttribute("table:visibility");
        }
    }

    @FunctionTag
    public void mergeCells(int rowIndex, Object columnIndex, Object rowsCount, Object columnsCount) {
        int _rowIndex = parseRowIndex(rowIndex);
        int _columnIndex = parseColumnIndex(columnIndex);

        // getCellByPosition takes the column first, then the row.
        OdfTableCell cell = this.table.getCellByPosition(_columnIndex, _rowIndex);
        TableTableCellElementBase elementBase = cell.getOdfElement();
        TableTableCellElement element = ( TableTableCellElement ) elementBase;

        // Both counts may arrive as any Number; a non-Number value results in a ClassCastException.
        // Both are used as raw spans without conversion to 0-based indices.
        Integer columnsCountInt = ((Number)columnsCount).intValue();
        Integer rowsCountInt = ((Number) rowsCount).intValue();
        // The spans go on the top-left cell only: mergeCells(2, "B", 2, 3) makes B2 span three
        // columns and two rows.
        element.setTableNumberColumnsSpannedAttribute(columnsCountInt);
        element.setTableNumberRowsSpannedAttribute(rowsCountInt);
    }

    @FunctionTag
    public boolean isMergedCell(int rowIndex, Object columnIndex) {
        int _rowIndex = parseRowIndex(rowIndex);
        int _columnIndex = parseColumnIndex(columnIndex);

        OdfTableCell cell = this.table.getCellByPosition(_columnIndex, _rowIndex);
        TableTableCellElementBase elementBase = cell.getOdfElement();
        TableTableCellElement element = ( TableTableCellElement ) elementBase;
        // A cell counts as merged when either span attribute reads as anything other than 1.
        return (element.getTableNumberColumnsSpannedAttribute() != 1 || element.getTableNumberRowsSpannedAttribute() != 1);
    }

    @FunctionTag
    public void unmergeCells(int rowIndex, Object columnIndex) {
        int _rowIndex = parseRowIndex(rowIndex);
        int _columnIndex = parseColumnIndex(columnIndex);

        OdfTableCell cell = this.table.getCellByPosition(_columnIndex, _rowIndex);
        TableTableCellElementBase elementBase = cell.getOdfElement();
        TableTableCellElement element = ( TableTableCellElement ) elementBase;

        // Only the spans on this cell are removed, by qualified name; the cells it covered are
        // left as they are.
        element.removeAttribute("table:number-columns-spanned");
        element.removeAttribute("table:number-rows-spanned");
    }


    private void detectUsedColumns() {
        int firstUsedRow = getFirstUsedRow();

        // getFirstUsedRow is 1-based but getRowByIndex takes a 0-based index, so it is shifted
        // back by one.
        OdfTableRow firstRow = this.table.getRowByIndex(firstUsedRow - 1);

        // The loop compares 0 with a value that starts at 0, so firstUsedColumn stays 0 and the
        // increment below always makes it 1.
        this.firstUsedColumn = 0;
        if (firstRow != null) {
            // The first used row's cell count is the starting maximum, and each row's count then
            // raises it, narrowed to short before comparing; a row with 4 cells as the widest
            // gives 4.
            lastUsedColumn = firstRow.getCellCount();

            for(OdfTableRow row: this.table.getRowList()) {
                short firstCellNum = 0;
                if (firstCellNum < firstUsedColumn) {
                    firstUsedColumn = firstCellNum;
                }
                short lastCellNum = (short) row.getCellCount();
                if (lastCellNum > lastUsedColumn) {
                    lastUsedColumn = lastCellNum;
                }
            }

            // Both an empty widest row and a missing first row yield 1, so the last used column is
            // never below 1.
            if (lastUsedColumn == 0) {
                lastUsedColumn = 1;
            }
        }
        else {
            lastUsedColumn=1;
        }

        firstUsedColumn++;
        this.detectedUsedColumns = true;
    }

    private int parseRowIndex(int rowIndex) {
        // Rejects 0 and negatives, then converts 1-based to 0-based: row 1 becomes index 0.
        if (rowIndex <= 0) {
            throw new InformException(String.format(MESSAGE_BADROW, rowIndex));
        }
        return rowIndex - 1;
    }

    private int parseColumnIndex(Object columnIndex) {
        // Numbers are truncated and shifted to 0-based with no lower bound (3.9 gives 2, 0 gives
        // -1); strings go through letter decoding, and anything else, including null, is rejected
        // with the bad-column message.
        if (columnIndex instanceof Number) {
            return ((Number)columnIndex).intValue() - 1;
        }
        else if (columnIndex instanceof String) {
            return columnNameToIndex((String)columnIndex);
        }
        else {
            throw new InformException(String.format(MESSAGE_BADCOLUMN, columnIndex == null ? "null" : columnIndex.toString()));
        }
    }
    private int parseRowCount(Object value) {
        // An omitted count (null or Rhino Undefined) means 1; values are truncated, so 2.7 gives
        // 2, and anything below 1 after truncation is rejected.
        if (value == null || value instanceof Undefined) {
            return 1;
        }
        int count = ((Number)value).intValue();
        if (count < 1) {
            throw new InformException(String.format(MESSAGE_BADROWCOUNT, value));
        }
        return count;
    }

    private int parseColumnCount(Object value) {
        // Same rules as parseRowCount, with the column-count message on rejection.
        if (value == null || value instanceof Undefined) {
            return 1;
        }
        int count = ((Number)value).intValue();
        if (count < 1) {
            throw new InformException(String.format(MESSAGE_BADCOLUMNCOUNT, value));
        }
        return count;
    }

    /**
     * Reads letter names as bijective base 26, case-insensitive: "A" gives 0, "Z" 25, "AA"
     * 1*26+1-1 = 26, "AB" 27; any other character is rejected, and an empty name gives -1.
     */
    private int columnNameToIndex(String name) {
        int result = 0;
        int base = 'Z' - 'A' + 1;
        for(char ch: name.toCharArray()) {
            result *= base;
            if ('A' <= ch && ch  <= 'Z') {
                result += ch - 'A' + 1;
            }
            else if ('a' <= ch && ch <= 'z') {
                result += ch - 'a' + 1;
            }
            else {
                throw new InformException(String.format(MESSAGE_BADCOLUMN, name));
            }
        }
        return result - 1;
    }

    private Map<String, String> parseCellStyle(Object cellStyle) {
        // Returns null for an omitted style and the property map for an OdsCellStyle; any other
        // value is rejected with an error naming it.
        if (cellStyle == null || cellStyle instanceof Undefined) {
            return null;
        }
        if (cellStyle instanceof OdsCellStyle) {
            return  ((OdsCellStyle)cellStyle).getPropertiesCellStyle();
        }
        else {
            throw new InformException(String.format("Некорректное задание стиля ячейки: '%s'", cellStyle));
        }
    }




}
