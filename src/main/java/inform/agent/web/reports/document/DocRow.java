/*
 * Models one row of a document table: a list of cells, one per table column, tied to an optional
 * report row control that supplies borders, group keys and the row index. Rows are built from the
 * table's columns, then filled by calculate, which resets unfilled slots to empty cells, or by
 * readTag during loading, which replaces slots with cells read from the stream. store writes the
 * row as a begin tag followed by one raw tag per visible cell. A row with attached rows inserts
 * them into the table and keeps its own group map, which getGroupRow checks before deferring to
 * the table.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.reports.controls.ReportRow;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.KeyValues;
import inform.agent.web.utils.RowKeyValues;
import inform.agent.web.utils.TableMargins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.Scriptable;

public class DocRow extends DocComponent {

    /**
     * Stays true until setGenerated runs or a begin tag (39) is read, so isGenerated reports false
     * for a row that neither produced nor loaded content.
     */
    private boolean isEmpty = true;

    private final ReportRow control;    // connected row

    final DocTable table;               // parent table
    final ArrayList<DocCell> cells = new ArrayList<>();
    private final Borders borders = new Borders(null);
    final Borders calculatedBorders = new Borders(null);

    boolean isBottom = false;

    private RowKeyValues groupKey = null;

    int docRowIndex = -1;

    private boolean suppress = false;

    /**
     * Stays null until setAttachedRows gets a non-empty list, and getAttachedRow returns null
     * while it is unset.
     */
    HashMap<ReportRow, DocRow> attachedRowMap = null;

    /**
     * Holds null in the same cases as attachedRowMap, and getGroupRow uses that null to defer
     * group lookups to the table.
     */
    HashMap<RowKeyValues, DocRow> gropedRows = null;

    /**
     * A reused lookup key that getGroupRow overwrites on each call, so it never serves as a stored
     * map key.
     */
    private final RowKeyValues rowKeyValues = new RowKeyValues();

    public int rowType = 0;
    public boolean autoFilter = false;
    public int level = 0;
    public int hide_kind = 0;

    public boolean unbreakable = false;

    public int unbreakableRowCount = 0;


    // ============================================================================================
    public DocRow(DocTable table, ReportRow control, int rowType, boolean autoFilter) {
        super(table.document);

        this.control = control;
        this.table = table;
        this.rowType = rowType;
        this.autoFilter = autoFilter;
        constructCells();
    }

    public DocRow(DocTable table) {
        this(table, null, 0, false);
    }

    public DocRow(DocTable table, boolean useConstructCells) {
        super(table.document);

        control = null;
        this.table = table;
        rowType = 0;
        autoFilter = false;
        if (useConstructCells) {
            constructCells();
        }
    }

    public DocTable getTable() {
        return table;
    }

    public ArrayList<DocCell> getCells() {
        return cells;
    }

    // ============================================================================================
    @Override
    public Type getType() {
        return Type.ROW;
    }

    @Override
    public DocElement getParent() {
        return table;
    }

    // ============================================================================================
    public Borders effectiveBorders() {
        // The row's own borders apply unless they are marked inherited and a control exists to
        // supply them.
        return borders.isInherited() && control != null ? control.getBorders() : borders;
    }

    // ============================================================================================
    public void setGroupKey(KeyValues groupKey, ReportRow unionRow) {
        // Registers a key once only, and only for rows with a control, so repeated calls keep the
        // first key.
        if (control == null || this.groupKey != null) {
            return;
        }
        this.groupKey = new RowKeyValues(control, groupKey);
        // Without a union row that already has a document row, the key goes into the table-wide
        // map; otherwise it goes into the union row's map, where that row's getGroupRow will find
        // it.
        if (unionRow == null || unionRow.getDocRow() == null) {
            table.gropedRows.put(this.groupKey, this);
        } else {
            unionRow.getDocRow().gropedRows.put(this.groupKey, this);
        }
    }


    public DocRow getGroupRow(ReportRow row, KeyValues groupKey) {
        if (gropedRows == null) {
            return table.getGroupRow(row, groupKey);
        }
        rowKeyValues.set(row, groupKey);
        return gropedRows.get(rowKeyValues);
    }


    // ============================================================================================
    public void beginCalculation(int rowIndex) {

    }

    /**
     * In a generated row, a slot that no cell filled and no span covers becomes an empty cell of
     * its column, as the generators take every slot that no span covers; a loaded row stays as
     * it was read.
     */
    boolean calculateIsCellGenerated(int colIndex) {
        DocCell cell = cells.get(colIndex);
        if (control == null || cell.generated || cell.effectiveCell != cell)
            return cell.control != null && cell.isGenerated();
        cell.setControl(null);
        cell.setSpan(1, 1);
        TableMargins margins = new TableMargins();
        margins.update();
        cell.setMargins(margins);
        return true;
    }


    /**
     * Places the generated cells of the row at their columns, a slot that no cell filled as an
     * empty cell; a cell that a span covers is not generated and stays unplaced.
     */
    public void calculate(int rowIndex) {
        for (int i = 0; i < cells.size(); i++) {
            DocCell cell = cells.get(i);
            if (calculateIsCellGenerated(i)) {
                // The widths come from the table's group widths: the range starting at 0 with i
                // columns, and the range starting at i covering the cell's colSpan.
                cell.calculate(i, table.getColGroupWidth(0, i), table.getColGroupWidth(i, cell.colSpan()));
            }
        }
    }


    public void endCalculation(int rowIndex) {
    }


    // ============================================================================================
    @Override
    public void prepareStore() {
        super.prepareStore();
        for (DocCell cell : cells) {
            cell.prepareStore();
        }
    }


    @Override
    public void finalizeDocument() {

    }


    // ============================================================================================
    @Override
    public void store(TaggedWriter out) throws InformException, IOException {
        if (!isVisible()) {
            return;
        }
        super.store(out);

        // Tag 39 opens the cell list; readTag accepts cell tags (40) only after seeing it.
        out.putEmpty(39);

        for (DocCell cell : cells) {
            if (!cell.isVisible()) {
                continue;
            }
            // Each cell is serialized into its own buffer so an empty result can be dropped and
            // the rest written as one raw tag.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            TaggedWriter tw = new TaggedWriter(baos);
            cell.store(tw);
            tw.flush();
            if (baos.size() != 0) {
                out.putRaw(40, baos);
            }
        }
    }


    @Override
    public void beforeLoad() throws InformException, IOException {
        super.beforeLoad();
        // Resetting here makes any cell tag that arrives before tag 39 in the stream get ignored.
        isBegin = false;
    }


    @Override
    public void readTag(int tagId, TaggedReader in) throws IOException, InformException {
        switch (tagId) {
            case 39:
                isBegin = true;
                // A row that was loaded with a begin tag counts as generated, the same as after
                // setGenerated.
                isEmpty = false;
                break;
            case 40:
                if (!isBegin) {
                    break;
                }
                DocCell cell = new DocCell(null, this);
                cell.load(in.getStreamReader());

                // The loaded cell replaces the placeholder at its stored column index, so cells
                // must already hold that many slots from constructCells.
                cells.set(cell.getColIdx(), cell);
                break;
            case 41:
                height = in.getDouble();
                break;
            case 42:
                // Tags 42, 44 and 45 carry no value; their presence alone sets the flag.
                rowType = 1;
                break;
            case 43:
                hide_kind = in.getInt();
                break;
            case 44:
                autoFilter = true;
                break;
            case 45:
                unbreakable = true;
                break;
            case 46:
                level = in.getInt();
                break;
            case 47:
                unbreakableRowCount = in.getInt();
                break;
            default:
                super.readTag(tagId, in);
        }
    }


    // ============================================================================================
    public String getClassName() {
        // Reports the class name ReportRow rather than DocRow.
        return "ReportRow";
    }


    public int size() {
        return cells.size();
    }


    /**
     * The start argument is ignored; the index goes straight to the cell list.
     */
    public Object get(int index, Scriptable start) {
        return cells.get(index);
    }


    // ============================================================================================
    public final void constructCells() {
        // Keeps the call idempotent, so calling it from several constructors never duplicates
        // cells.
        if (!cells.isEmpty()) {
            return;
        }
        // One cell per table column, in the iteration order of the table's column map.
        for (DocColumn column : table.columns.values()) {
            cells.add(new DocCell(column, this));
        }
    }


    void appendColumn(DocColumn column) {
        DocCell cell = new DocCell(column, this);
        cells.add(cell);
    }

    void insertColumn(DocColumn column, DocColumn beforeColumn) {
        int index = 0;
        for (DocCell cell : cells) {
            if (cell.column == beforeColumn) {
                break;
            }
            index++;
        }
        // The new cell goes right after the cell whose column is beforeColumn, and is appended
        // when that cell is the last one.
        index++;
        if (index == cells.size()) {
            appendColumn(column);
        } else {
            DocCell cell = new DocCell(column, this);
            cells.add(index, cell);
        }
    }

    // ============================================================================================
    public void setGenerated() {
        isEmpty = false;
    }

    public boolean isGenerated() {
        return !isEmpty;
    }

    public boolean isSuppress() {
        return suppress;
    }

    public void setSuppress(boolean suppress) {
        this.suppress = suppress;
    }

    public boolean isSuppressed() {
        return true;
    }

    // ============================================================================================
    public void setAttachedRows(ArrayList<ReportRow> attachedRows, int rowType, boolean autoFilter) {
        if (attachedRows == null || attachedRows.isEmpty()) {
            return;
        }
        attachedRowMap = new HashMap<>();
        gropedRows = new HashMap<>();

        // A row with no control uses -1 as its index, so the attached row indices are compared
        // against -1.
        int thisRowIndex = -1;
        if (control != null) {
            thisRowIndex = control.getRowIndex();
        }

        DocRow beforeRow = this;
        int beforeRowIndex = thisRowIndex;

        for (ReportRow row : attachedRows) {
            int rowIndex = row.getRowIndex();
            // Once the attached rows pass this row's index, insertion anchors back on this row;
            // for this row at index 5 and attached rows 3, 4, 7, row 3 goes in at this row with
            // false, row 4 after row 3 with true, and row 7 at this row with true.
            if (beforeRowIndex < thisRowIndex && thisRowIndex < rowIndex) {
                beforeRow = this;
                beforeRowIndex = thisRowIndex;
            }
            // The flag passed to insertRow tells whether the previous anchor's index is below the
            // new row's index.
            DocRow docRow = table.insertRow(beforeRow, row, beforeRowIndex < rowIndex, rowType, autoFilter);
            attachedRowMap.put(row, docRow);
            beforeRow = docRow;
            beforeRowIndex = rowIndex;
        }
    }

    public DocRow getAttachedRow(ReportRow row) {
        if (attachedRowMap != null) {
            return attachedRowMap.get(row);
        }
        return null;
    }


    public void updateAttachedRow(ReportRow row, DocRow docRow) {
        // Only replaces an entry that already exists, so a row that was never attached is not
        // added.
        if (attachedRowMap != null && attachedRowMap.containsKey(row)) {
            attachedRowMap.put(row, docRow);
        }
    }

    // ============================================================================================
    public int getDocRowIndex() {
        return docRowIndex;
    }

    public double height() {
        return height;
    }

    public void height(double h) {
        this.height = h;
    }

    public ReportRow getControl() {
        return control;
    }

    // ============================================================================================
    @Override
    public int getEffectiveColor() {
        int color = getColor();
        // When the row's color equals this constant, the row takes the table's effective color.
        return (color == 536870911) ?
                table.getEffectiveColor() : color;
    }


    @Override
    public void setColor(int color) {
        super.setColor(color);
    }

    /**
     * Set only by tag 39 while loading and cleared in beforeLoad.
     */
    private boolean isBegin;
}
