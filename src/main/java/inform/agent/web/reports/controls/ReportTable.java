/*
 * Models a report table as a container of rows, each row holding cells keyed by a column index,
 * together with a column collection, borders, cell margins, an alignment and an output region that
 * are read from tagged streams. Loading runs through readTag and loadColumns and then afterLoad.
 * Scripts can grow the table through insertColumn and insertRow, which keep cell column indexes
 * and row and column spans consistent by using shiftCellIndex and findCell. Generation first
 * expands columns that carry a veer key into one copy per key value. It then runs every generated
 * row through begin, generate and end phases against a shared docTable, and finally strips the
 * cells and columns of invisible columns.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.VeerKey;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Tabulka v dokumentu.
 */
public class ReportTable
        extends WebControlContainer<ReportRow>
        implements BandItem {

    /**
     * Both constructors create the final margin and column holders with a null argument, so
     * readTag and createClone can fill them later.
     */
    public ReportTable(Task task, Scriptable parentScope, ComponentHeader header) {
        super(task, parentScope, header);
        this.cellMargins = new TableMargins(null);
        this.columns = new ReportColumns(null);
    }

    public ReportTable(Task task, Scriptable parentScope, int id, String name) {
        super(task, parentScope, id, name);
        this.cellMargins = new TableMargins(null);
        this.columns = new ReportColumns(null);
    }

    @Override
    public WebControl createClone(Task task, Scriptable scope) throws InformException {
        // The scope must be the band that will own the clone; if assertions are off, the cast
        // below throws ClassCastException for any other scope.
        assert (scope instanceof ReportBand);
        return createClone(task, (ReportBand)scope);
    }

    /**
     * Vytvori klon tabulky.
     *
     * @param task Definitionni task.
     * @param band Kontejner, ktery vlastni kody sloupcu a radek budouci
     * tabulky.
     * @return Klon tabulky.
     * @throws InformException
     */
    public ReportTable createClone(Task task, ReportBand band)
            throws InformException {
        // The clone gets a fresh id from the task. It keeps the source name only when the band
        // holds no control of that name; otherwise its name is null.
        ReportTable table = new ReportTable(task,
                null,
                task.generateId(),
                cloneName(band, getName()));
        table.assignProps(this);
        table.borders.assignCopy(this.borders);
        table.cellMargins.assign(this.cellMargins);
        table.columns.assignColumns(task, this.columns);

        // Each row is cloned with the new table as its owner and true as the last argument,
        // whereas createRow passes false.
        for (ReportRow row : this.controls) {
            ReportRow r = row.createRowClone(task, table, true);
            table.controls.add(r);
        }
        return table;
    }

    /**
     * Vraci list sloupcu.
     *
     * @return Kolekce sloupcu tabulky.
     */
    public Collection<ReportColumn> getColumnList() {
        // Returns the column values directly from the table's own column holder.
        return columns.values();
    }

    /**
     * Aktualizuje minimalni vysku/sirku okraju pro tabulku.
     *
     * @param margins Okraje kam budou minimalni zpet ulozeny aktualizovane
     * minimalni hodnoty.
     */
    public void updateCellMargins(TableMargins margins) {
        // Passes each side of this table's cell margins to the matching update method of the
        // caller's margins, so one object can be fed by several tables; this table's margins are
        // not changed.
        margins.updateLeft(cellMargins.getLeft());
        margins.updateRight(cellMargins.getRight());
        margins.updateTop(cellMargins.getTop());
        margins.updateBottom(cellMargins.getBottom());
    }

    /**
     * Nacita cast dokumentu obsahujici tabulky.
     *
     * @param tag Cislo tagu.
     * @param in Stream reader obsahujici parametr tagu.
     * @throws IOException
     * @throws InformException
     */
    @Override
    public void readTag(int tag, TaggedReader in)
            throws IOException, InformException {
        // Columns, borders and margins each arrive as a nested sub-stream; any tag not handled
        // here goes to the parent class's readTag.
        switch (tag) {
            case TAG_WEB_HORZ_ALIGN:
                align = HorizontalAlign.create(in.getInt());
                break;

            case TAG_WEB_TABLE_COLUMNS:
                loadColumns(in.getSubStreamReader());
                break;

            case TAG_WEB_BORDERS:
                borders.load(in.getSubStreamReader());
                break;

            case TAG_WEB_TABLE_DEF_MARGINS:
                cellMargins.load(in.getSubStreamReader());
                break;

            case TAG_WR_TABLE_OUTPUT_REGION: {
                TaggedReader reader = in.getSubStreamReader();
                // In the nested output region stream, sub-tag 1 is the region and sub-tag 2 its
                // page count; any other sub-tag is passed over.
                while (reader.next()) {
                    switch (reader.getCurrentTag()) {
                        case 1:
                            outputRegion = reader.getInt();
                            break;
                        case 2:
                            outputRegionPages = reader.getInt();
                            break;
                    }
                }
                reader = null;
                break;
            }
            default:
                super.readTag(tag, in);
        }
    }

    @Override
    public void afterLoad() throws InformException {
        super.afterLoad();
        // Columns are kept apart from the row list in controls, so each one gets its own afterLoad
        // here after the parent's pass.
        for (ReportColumn column : columns.values()) {
            column.afterLoad();
        }
    }

    /**
     * Vraci handler pro jednu radku.
     *
     * @param header Identifikator pro radek.
     * @return Handler radku.
     * @throws IOException
     * @throws InformException
     */
    @Override
    protected ReportRow createElementControl(ComponentHeader header)
            throws IOException, InformException {
        // Each row read from the stream is created with this table as its parent scope.
        return new ReportRow(task, this, header);
    }

    /**
     * DEBUG: Tisk obsahu objektu.
     *
     * @param out Vystupni stream.
     * @throws IOException
     */
    @Override
    public void print(Writer out) throws IOException {
        // Writes a rough HTML-like view made of the table tag wrapped around each row's own print
        // output.
        out.append("<table>");
        for (ReportRow c : controls) {
            c.print(out);
        }
        out.append("</table>");
    }

    @Override
    public String getClassName() {
        return "Table";
    }

    private void loadColumns(TaggedReader in) throws IOException, InformException {
        // Only sub-tag 1 defines a column; its header takes getInt() and getInt(3) from the
        // stream, and its body is a nested stream. The column is added to columns before its body
        // loads and is registered as a control afterwards.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    ComponentHeader header = new ComponentHeader(in.getInt(), in.getInt(3), 0);
                    ReportColumn column = new ReportColumn(task, this, header);
                    columns.add(column);
                    column.load(in.getSubStreamReader());
                    registerControl(column);
                    break;
            }
        }
    }

    /**
     * Zvysuje index sloupce u bunek, ktere jsou za indexem.
     * @param colIndex Index sloupce pro operaci.
     */
    void shiftCellIndex(int colIndex) {
        // Every cell at or right of colIndex, in every row, moves one step right to free that
        // index for a new column. Example: inserting at 2 turns cells at 0, 2 and 3 into 0, 3 and
        // 4.
        for (ReportRow row : controls) {
            for (ReportCell cell : row.controls) {
                if (cell.columnIndex >= colIndex) {
                    cell.columnIndex++;
                }
            }
        }
    }

    /**
     * Vraci bunku jsou-li zadane souradnice.
     * @param colIndex Index sloupce.
     * @param rowIndex Index radku.
     * @return null pokud neexistuje nebo bunka.
     */
    ReportCell getCell(int colIndex, int rowIndex) {
        // Returns only a cell whose own starting index equals colIndex; a merged cell that only
        // spans across colIndex is not found. The scan stops at the first cell past colIndex,
        // which relies on cells in a row being ordered by columnIndex. A row index outside the row
        // list gives null.
        if (rowIndex >= 0 && rowIndex < controls.size()) {
            ReportRow row = controls.get(rowIndex);
            for (ReportCell cell : row.controls) {
                if (cell.columnIndex == colIndex) {
                    return cell;
                }
                if (cell.columnIndex >= colIndex) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Zjistuje umisteni bunky podle indexu radku a sloupce.
     *
     * @param colIndex Index sloupce.
     * @param rowIndex Index radku.
     * @return Zjistena bunka. Null pokud jeste neexistuje.
     */
    ReportCell findCell(int colIndex, int rowIndex) {
        // Unlike getCell, this looks for the cell that covers a position, counting both colSpan
        // and rowSpan; r is the index of the row being scanned. Example: a cell starting at row 1,
        // column 2 with colSpan 2 and rowSpan 3 covers columns 2 to 3 and rows 1 to 3, so
        // findCell(3, 2) returns it.
        int r = 0;

        for (ReportRow row : controls) {
            for (ReportCell cell : row.controls) {
                if (cell.columnIndex > colIndex) {
                    break;
                }
                int endIndex = cell.columnIndex + cell.getColSpan() - 1;
                if (cell.columnIndex <= colIndex && colIndex <= endIndex) {
                    int endRowIndex = r + cell.getRowSpan() - 1;
                    if (r <= rowIndex && rowIndex <= endRowIndex) {
                        return cell;
                    }
                }
            }
            // A row after rowIndex cannot start a cell that covers rowIndex, so the scan ends
            // there.
            if (++r > rowIndex) {
                break;
            }
        }
        return null;
    }

    /**
     * Vraci bunky ve sloupci.
     *
     * @param columnIndex Index sloupce pro operaci.
     */
    ReportCell[] getColumnCells(int columnIndex) {
        // Has one slot per row. A slot stays null where no cell in that row starts at columnIndex,
        // including positions covered by a merged cell that starts elsewhere.
        ReportCell[] cells = new ReportCell[controls.size()];
        for (int rowIndex = 0; rowIndex < controls.size(); rowIndex++) {
            cells[rowIndex] = getCell(columnIndex, rowIndex);
        }
        return cells;
    }

    /**
     * Vraci nastaveni okraju bunek.
     *
     * @return Nastaveni okraju bunek.
     */
    public TableMargins getCellMargins() {
        return cellMargins;
    }

    /**
     * Holds the document table only while generate runs; it is reset to null in the finally block
     * and stays null throughout when the table is hidden or there is no section.
     */
    DocTable docTable = null;
    final ReportColumns columns;
    final Borders borders = new Borders(null);
    final TableMargins cellMargins;
    HorizontalAlign align = HorizontalAlign.LEFT;
    /**
     * Region and page count come from tag 42 and stay 0 when that tag is absent.
     */
    int outputRegion = 0;
    int outputRegionPages = 0;

    /**
     * Table-specific tag numbers follow the range WebControl uses, which is 2 to 13.
     */
    private static final int TAG_WEB_TABLE_COLUMNS = 40;
    private static final int TAG_WEB_TABLE_DEF_MARGINS = 41;
    private static final int TAG_WR_TABLE_OUTPUT_REGION = 42;

    /**
     * Vraci okraje tabulky.
     *
     * @return Okraje tabulky.
     */
    public TableMargins getMargins() {
        // Returns the same object as getCellMargins.
        return cellMargins;
    }

    /**
     * Vraci kolekci okraju tabulky.
     *
     * @return Okraje tabulky.
     */
    public Borders getBorders() {
        return borders;
    }

    /**
     * Vraci kolekci sloupcu tabulky.
     *
     * @return Kolekce sloupacu tabulky.
     */
    public ReportColumns getColumns() {
        return columns;
    }

    /**
     * Vraci horizontalni zarovnani.
     *
     * @return Horizontální zarovnání bunky v tabulce.
     */
    public int getAlign() {
        // Scripts see the numeric value of the alignment rather than the HorizontalAlign object.
        return align.value();
    }

    /**
     * Nastavuje horizontalni zarovnani bunky.
     *
     * @param value Horizontalni zarovnani.
     */
    public void setAlign(int value) {
        align = HorizontalAlign.create(value, align);
    }

    /**
     * Clones a template column into this table; without a template, a blank column with a fresh id
     * and no name is made. afterLoad is run on the result, as it is for loaded columns.
     */
    private ReportColumn createColumn(ReportColumn templateColumn)
            throws InformException {
        ReportColumn column;
        if (templateColumn != null) {
            column = templateColumn.createClone(task, this);
        } else {
            column = new ReportColumn(task, this, task.generateId(), null);
        }
        if (column != null) {
            column.afterLoad();
        }
        return column;
    }

    /**
     * Inserts the column, shifts existing cells right and then ensures each row has a cell at
     * columnIndex. A column carrying sourceCells supplies one template cell per row; rows beyond
     * that array get blank cells.
     */
    private void internalInsertColumn(int columnIndex, ReportColumn column)
            throws InformException {
        columns.insert(columnIndex, column);
        shiftCellIndex(columnIndex);

        ReportCell sourceCell = null;
        for (int rowIndex = 0; rowIndex < controls.size(); rowIndex++) {
            // sourceCell is reassigned only when sourceCells exists, so without it sourceCell
            // stays null for every row.
            if (column.sourceCells != null) {
                if (rowIndex < column.sourceCells.length) {
                    sourceCell = column.sourceCells[rowIndex];
                } else {
                    sourceCell = null;
                }
            }

            ReportRow row = controls.get(rowIndex);
            // findCell runs after the shift, so any cell it finds here starts left of columnIndex
            // and spans across it, possibly from a row above.
            ReportCell cell = findCell(columnIndex, rowIndex);

            // The new cell goes before the first cell at or after columnIndex, or at the end if
            // there is none, which keeps the row ordered by columnIndex.
            if ((cell == null) || (cell.getColSpan() == 1)) {
                // najde pozici pro novou bunku v radku
                int insertIndex = -1;
                int i = 0;
                for (ReportCell c : row.controls) {
                    if (c.columnIndex >= columnIndex) {
                        insertIndex = i;
                        break;
                    }
                    i++;
                }

                if (insertIndex < 0) {
                    // dame ho nakonec
                    insertIndex = row.controls.size();
                }

                if (sourceCell != null) {
                    // cell z vlozeneho
                    cell = sourceCell.createClone(task, row);
                } else {
                    // vytvori prazdnou bunku
                    cell = new ReportCell(task, row, task.generateId(), null);
                }

                // columnIndex is set before the cell enters the row, and afterLoad runs only once
                // it is in place.
                cell.columnIndex = columnIndex;
                row.controls.add(insertIndex, cell);
                cell.afterLoad();
            } else if (cell.row == row) {
                if (sourceCell != null) {
                    // sloucena bunka se rozsiri o novy sloupec
                    cell.colSpan += 1;
                }
            }
        }
    }

    /**
     * Script entry point. The first argument is clamped to the range 0 to the column count, and a
     * value that cannot be converted appends at the end; a second argument that is a ReportColumn
     * serves as the template. Example: with 4 columns, -2 becomes 0 and 9 becomes 4.
     */
    public static Object insertColumn(Context cx,
            Scriptable thisObj,
            Object[] args,
            Function funObj)
            throws InformException {
        ReportTable self = (ReportTable) thisObj;

        int columnIndex = self.columns.size();
        if (args.length > 0) {
            try {
                columnIndex = ValueCaster.toInt(args[0]);
                if (columnIndex < 0) {
                    columnIndex = 0;
                }
                if (columnIndex > self.columns.size()) {
                    columnIndex = self.columns.size();
                }
            } catch (Exception ex) {
                columnIndex = self.columns.size();
            }
        }

        ReportColumn templateColumn = null;
        if (args.length > 1) {
            Object control = args[1];
            if (control != null && (control instanceof ReportColumn)) {
                templateColumn = (ReportColumn) control;
            }
        }

        ReportColumn column = self.createColumn(templateColumn);
        self.internalInsertColumn(columnIndex, column);

        return column;
    }

    @Override
    public Object get(int index, Scriptable start) {
        // Indexed access from scripts returns the row at that position, or NOT_FOUND when the
        // index is out of range.
        if (validIndex(index)) {
            return this.controls.get(index);
        }
        return NOT_FOUND;
    }

    /**
     * Mirrors createColumn. A template row is cloned with false as its last argument; otherwise a
     * blank row with a fresh id is made, and afterLoad then runs on the result.
     */
    ReportRow createRow(ReportRow rowTemplate)
            throws InformException {
        ReportRow row;
        if (rowTemplate != null) {
            row = rowTemplate.createRowClone(task, this, false);
        } else {
            row = new ReportRow(task, this, task.generateId(), null);
        }
        if (row != null) {
            row.afterLoad();
        }
        return row;
    }

    /**
     * Script entry point. Unlike insertColumn, the row index is not clamped here, and an argument
     * that cannot be converted appends at the end; a ReportRow given as the second argument is the
     * template.
     */
    public static Object insertRow(Context cx,
            Scriptable thisObj,
            Object[] args,
            Function funObj) throws InformException {

        ReportTable self = (ReportTable) thisObj;

        int rowIndex = self.controls.size();
        if (args.length > 0) {
            try {
                rowIndex = ValueCaster.toInt(args[0]);
            } catch (Exception ex) {
                rowIndex = self.controls.size();
            }
        }

        ReportRow templateRow = null;
        if (args.length > 1) {
            Object control = args[1];
            if (control != null && (control instanceof ReportRow)) {
                templateRow = (ReportRow) control;
            }
        }

        ReportRow row = self.createRow(templateRow);

        // rozdeli bunky, ktere se nacházejí pres tuto radku.
        for (int colIndex = 0; colIndex < self.columns.size(); colIndex++) {
            // A cell covering rowIndex with rowSpan above 1 is split: the upper part keeps the
            // rows from its start through rowIndex, and a new blank cell takes the rest. Example:
            // a cell starting at row 1 with rowSpan 4, inserting at row 2, gives beforeRowSpan 2
            // and afterRowSpan 2.
            ReportCell cell = self.findCell(colIndex, rowIndex);
            if ((cell != null) && (cell.rowSpan > 1)) {
                int r = self.controls.indexOf(cell.row);
                int beforeRowSpan = rowIndex - r + 1;
                int afterRowSpan = cell.rowSpan - beforeRowSpan;
                cell.rowSpan = beforeRowSpan;

                // The lower part goes into the row now at rowIndex + 1, placed before that row's
                // first cell at or past colIndex.
                ReportRow nextRow = self.controls.get(rowIndex + 1);

                //   podle sloupce vlozi rozsah prave pred existujici bunku.
                int nextColIndex = 0;
                for (int i = 0; i < nextRow.controls.size(); i++) {
                    ReportCell c = nextRow.controls.get(i);
                    if (c.columnIndex >= colIndex) {
                        break;
                    }
                    nextColIndex = i + 1;
                }

                if (nextColIndex >= 0) {
                    // vytvori nove bunku za puvodni bunkou.
                    ReportCell nextCell = new ReportCell(self.task,
                            nextRow,
                            self.task.generateId(),
                            null);
                    nextCell.rowSpan = afterRowSpan;
                    nextCell.columnIndex = colIndex;
                    nextRow.controls.add(nextColIndex, nextCell);
                }
            }

            // Each column gets a cell in the new row, appended in column order. It is either a
            // clone of the template row's cell for that column, limited to one row and trimmed so
            // its colSpan stays inside the table, or a blank cell. Example: with 5 columns,
            // colIndex 3 and a template colSpan of 4, the colSpan becomes 2.
            if (row.sourceCells != null
                    && colIndex < row.sourceCells.length
                    && row.sourceCells[colIndex] != null) {
                // vytvori novou bunku podle sablony
                ReportCell newCell = row.sourceCells[colIndex].createClone(self.task, row);
                newCell.rowSpan = 1;
                if (colIndex + newCell.colSpan > self.columns.size()) {
                    newCell.colSpan = self.columns.size() - colIndex;
                }
                row.controls.add(newCell);
                newCell.afterLoad();
            } else {
                // vytvori novou bunku prazdny
                ReportCell newCell = new ReportCell(self.task,
                        row,
                        self.task.generateId(),
                        null);
                newCell.columnIndex = colIndex;
                row.controls.add(newCell);
                newCell.afterLoad();
            }
        }

        // The row joins the table only after the loop, so the findCell calls above still see the
        // old row layout.
        self.controls.add(rowIndex, row);
        return row;
    }

    /**
     * For each generated, visible column with a non-empty veer key, groups it with the following
     * columns flagged extraVeer and repeats the group once per veer value. The first value reuses
     * the existing columns; each further value inserts clones after the group through
     * internalInsertColumn, so rows get matching cells. Within each copy, the first column becomes
     * mainColumn for the others, and every column records the value in veerKey.
     */
    private void expandVeerColumns() throws Exception {
        for (int index = 0; index < columns.size(); index ++) {
            ReportColumn column = columns.get(index);
            if (column.isGenerated() && column.getVisible() && column.veer != null && !column.veer.isEmpty()) {
                int veerSize = 1;
                int veerCount = 1;
                // veerCount counts all extraVeer followers, while veerSize counts only the
                // generated and visible ones, so hidden followers stay in place but are not
                // copied. Example: a veer column with followers that are visible, hidden and
                // visible gives veerCount 4 and veerSize 3.
                for (int v = index+1; v < columns.size(); v++) {
                    ReportColumn c = columns.get(v);
                    if (!c.extraVeer) {
                        break;
                    }

                    if (c.isGenerated() && c.getVisible()) {
                        veerSize++;
                    }

                    veerCount++;
                }

                ReportColumn[] clonedColumns = new ReportColumn[veerSize];
                int veerIndex = 0;
                for (int i = 0; i < veerCount; i++) {
                    ReportColumn c = columns.get(index+i);
                    if (c.isGenerated() && c.getVisible()) {
                        clonedColumns[veerIndex++] = c;
                    }
                }

                VeerKey veer = column.veer;
                // The key moves from veer to veerData, so these columns fail the veer check when
                // this loop or a later generate call reaches them again.
                for (ReportColumn c : clonedColumns) {
                    c.veerData = veer;
                    c.veer = null;
                }

                // The veer key is selected before the loop below walks its values with next.
                veer.selectVeer();

                boolean firstColumn = true;
                // Copies go after the whole group, hidden followers included, and inserionIndex
                // grows with each insert, so the copies stay in value order.
                int inserionIndex = index + veerCount;
                while (veer.next()) {
                    ReportColumn mainColumn = null;
                    Object veerKey = veer.getVeerValue();
                    if (firstColumn) {
                        firstColumn = false;
                        for (ReportColumn c : clonedColumns) {
                            if (mainColumn == null) {
                                mainColumn = c;
                            } else {
                                c.mainColumn = mainColumn;
                            }
                            c.veerKey = veerKey;
                        }
                    } else {
                        for (ReportColumn c : clonedColumns) {
                            ReportColumn newColumn = c.createClone(getTask(), this);
                            if (mainColumn == null) {
                                mainColumn = newColumn;
                            } else {
                                newColumn.mainColumn = mainColumn;
                            }
                            newColumn.veerKey = veerKey;
                            internalInsertColumn(inserionIndex++, newColumn);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeGenerate() {
        // Numbers only generated rows, starting at 0, so a skipped row does not use up an index;
        // each counted row then gets its own beforeGenerate.
        int rowIndex = -1;
        for (ReportRow row : controls) {
            if (row.isGenerated()) {
                rowIndex++;
                row.rowIndex = rowIndex;
                row.beforeGenerate();
            }
        }
    }

    @Override
    public DocSection generate(Document document, DocSection section) throws Exception {

        // Veer columns are expanded first, so the row passes below see every copy and its cells.
        this.expandVeerColumns();

        this.docTable = null;
        // With no section or a hidden table, no DocTable is made, and rows still run all three
        // phases with a null docTable.
        if (section != null && getVisible()) {
            int color = getColor();
            Font font = getFont();

            // Black-and-white output resets the color to the value WebControl starts with and sets
            // the font color to 0.
            if (document.getUseBlackAndWhite()) {
                color = 0x1FFFFFFF;
                font.setColor(0);
            }

            // vytvori novou tabulku
            this.docTable = section.addTable(this);
            this.docTable.setVisible(isVisible());
            this.docTable.setFont(font);
            this.docTable.setColor(color);
            this.docTable.setAlign(this.align);
            this.docTable.bottomMargin(marginBottom);
            this.cellMargins.update();  // spolehlivy dopocet maxim.
            this.docTable.setCellMargins(this.cellMargins);
            this.docTable.setWidth(width);
        }

        // The finally block clears docTable even if a row throws.
        try {
            // inicializace
            for (ReportRow row : controls) {
                if (row.isGenerated()) {
                    row.beginGenerate(document, this.docTable);
                }
            }

            // nektere bunky mohou reagovat na data jine bunky
            for (ReportRow row : controls) {
                // Dependent rows are left out of this pass; every other generated row is generated
                // with 0 as its last argument.
                if (row.isGenerated() && !row.isDependent()) {
                    row.doGenerate(document, this.docTable, 0);
                }
            }

            for (ReportRow row : controls) {
                if (row.isGenerated()) {
                    row.endGenerate(document, this.docTable);
                }
            }

            if (this.docTable != null) {
                // nakonec odstrani bunky a sloupce neviditelnych sloupcu
                for (DocRow row : this.docTable.rows()) {
                    ArrayList<DocCell> cells = row.getCells();
                    for (int i = 0, j = 0; j < this.getColumns().size(); j++) {
                        if (this.getColumns().get(j).getVisible()) {
                            i++;
                        } else {
                            cells.remove(i);
                        }
                    }
                }

                // Filters the document's own column list by each column's visibility; i advances
                // only when a column is kept.
                for (int i = 0; i < this.docTable.getColumns().size(); ) {
                    if (this.docTable.getColumns().get(i).getVisible()) {
                        i++;
                    } else {
                        this.docTable.getColumns().remove(i);
                    }
                }
            }
        } finally {
            this.docTable = null;
        }
        return section;
    }

    @Override
    public int getOutputRegion() {
        return outputRegion;
    }

    public void setOutputRegion(int outputRegion) {
        this.outputRegion = outputRegion;
    }

    @Override
    public int getOutputRegionPages() {
        return outputRegionPages;
    }

    public void setOutputRegionPages(int outputRegionPages) {
        this.outputRegionPages = outputRegionPages;
    }

}
