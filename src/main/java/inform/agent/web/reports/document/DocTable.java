package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.collections.Cursor;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.reports.controls.ReportTable;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.CellPositions;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.KeyValues;
import inform.agent.web.utils.RowKeyValues;
import inform.agent.web.utils.TableMargins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A table element holds an ordered list of rows and a column set. Each row keeps its own cell
 * list, which is expected to line up with the columns by index.
 */
public class DocTable extends SectionElement
{
    public DocTable(DocSection section, ReportTable control)		
    { 
        super(section);
        this.borders = new Borders(null);
        this.control = control;
        if (this.control != null)
            for (inform.agent.web.reports.controls.ReportColumn column : control.getColumnList())
            {
                this.columns.add(new DocColumn(this, column, column.getGrouped(), column.getVisible(), column.getColor(), column.getSuppressBlank()));
            }
    }

    public DocTable(DocSection section)		
    { 
        this(section, null);
    }

    /**
     * With afterRow given, the new row goes right after it. Otherwise it is appended and its
     * docRowIndex is its position in the list. control must not be null, because its height is
     * read.
     */
    public DocRow addRow(inform.agent.web.reports.controls.ReportRow control, DocRow afterRow, int RowType, boolean AutoFilter)
    {
        if( afterRow != null )return insertRow(afterRow, control, true, RowType, AutoFilter );
        DocRow row = new DocRow(this, control, RowType, AutoFilter);
        row.docRowIndex = rows.size();
        row.height(control.getHeight());
        rows.add(row);
        return row;
    }

    public DocRow insertRow(DocRow atRow, inform.agent.web.reports.controls.ReportRow control, boolean after, int RowType, boolean AutoFilter)
    {        
        DocRow row = new DocRow(this, control, RowType, AutoFilter);
        row.height(control.getHeight());
        // docRowIndex must equal the list position. Inserting shifts every later row, so the loop
        // renumbers from the insert point to the end. For example, inserting after row 2 of 5 puts
        // the new row at 3 and renumbers rows 3 to 5.
        int index = atRow.docRowIndex;
        if (after)
        	++index ;        
        rows.add(index, row);
        for (; index < rows.size();++index)
            rows.get(index).docRowIndex = index;
        return row;
    }

    public DocColumns getColumns()
    {
        return columns;
    }

    /**
     * Sums the widths of colSpan columns starting at colIdx. If the range runs off either end, it
     * returns 0 rather than a partial sum. For example, colIdx 1 and colSpan 2 sum columns 1 and
     * 2.
     */
    public double getColGroupWidth(int colIdx, int colSpan)
    {
        double buff = 0;
        double maxColIndex = colIdx + colSpan - 1;
        double colIndex;
        if (colIdx < 0 || maxColIndex >= this.columns.size())
            return buff;
        else
            for (colIndex = colIdx; colIndex <= maxColIndex; ++colIndex)
                buff += this.columns.get((int)colIndex).getWidth();

        return buff;
    }

    public void setColumns(DocColumns columns)
    {
        this.columns = columns;
    }

    public Borders effectiveBorders()
    {
        // An inherited border setting defers to the report control's borders. A table built
        // without a control always uses its own borders.
        if (borders.isInherited() && control != null)
            return control.getBorders();
        else	
            return borders;
    }

    public DocRow getGroupRow(inform.agent.web.reports.controls.ReportRow row, KeyValues groupKey)
    {
        // rowKeyValues is a single reused lookup key, so this method is not reentrant. The key is
        // overwritten on every call.
        rowKeyValues.set(row, groupKey);
        return gropedRows.get(rowKeyValues);
    }

    /**
     * A suppress-blank column whose generated cells are all blank is hidden. Only the HTML
     * generator skips the cells of a hidden column, so, as ReportTable.generate does with the
     * invisible columns, the column is taken out of the table with its cells.
     */
    private void hideColumn(int colIndex)
    {
        if (!columns.get(colIndex).getSuppressBlank()) return;
        for (DocRow row : rows)
        {
            DocCell cell = row.cells.get(colIndex);
            if (cell.isGenerated() && (!cell.isCellValueEmpty() || cell.components().iterator().hasNext())) return;
        }
        for (DocRow row : rows)
            row.cells.remove(colIndex);
        columns.remove(colIndex);
    }

    /**
     * The span of a generated cell is cut to the table, and the cells it covers take it as their
     * effective cell, so they count as not generated.
     */
    private void calculateCellSpan(int colIndex, int rowIndex)
    {
        DocCell cell = rows.get(rowIndex).cells.get(colIndex);
        if (cell.control == null || !cell.isGenerated()) return;
        int colSpan = Math.min(cell.colSpan(), columns.size() - colIndex);
        int rowSpan = Math.min(cell.rowSpan(), rows.size() - rowIndex);
        cell.setSpan(colSpan, rowSpan);
        for (int i = rowIndex; i < rowIndex + rowSpan; i++)
            for (int j = colIndex; j < colIndex + colSpan; j++)
                if (i != rowIndex || j != colIndex)
                    rows.get(i).cells.get(j).setEffectiveCell(cell);
    }

    /**
     * A generated cell takes into its span the cells below (to the right) that merge with it by
     * their down (right) merge key; calculateCellSpan then makes them covered by it.
     */
    private void calculateCellMergeKey(int colIndex, int rowIndex) throws InformException
    {
        DocCell cell = rows.get(rowIndex).cells.get(colIndex), next;
        if (cell.control == null || !cell.isGenerated()) return;
        while (rowIndex + cell.rowSpan() < rows.size() && cell.mergesWith(next = rows.get(rowIndex + cell.rowSpan()).cells.get(colIndex), true))
            cell.setSpan(cell.colSpan(), cell.rowSpan() + next.rowSpan());
        while (colIndex + cell.colSpan() < columns.size() && cell.mergesWith(next = rows.get(rowIndex).cells.get(colIndex + cell.colSpan()), false))
            cell.setSpan(cell.colSpan() + next.colSpan(), cell.rowSpan());
    }

    /**
     * Lays out the generated cells: blank columns are hidden, spans grow by merge keys and are
     * set (a span is met before the cells it covers), then each row's cells are placed; the right
     * edges of the visible columns go into the section's positions.
     * A generated section has no column grid of its own (a loaded one reads it, tag 62): its grid,
     * by which the XLSX and ODS generators lay out a sheet, is made of its positions.
     */
    public void calculate(CellPositions positions) throws InformException
    {
        for (int colIndex = columns.size() - 1; colIndex >= 0; colIndex--)
            hideColumn(colIndex);
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++)
            for (int colIndex = 0; colIndex < rows.get(rowIndex).cells.size(); colIndex++)
            {
                calculateCellMergeKey(colIndex, rowIndex);
                calculateCellSpan(colIndex, rowIndex);
            }
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++)
            rows.get(rowIndex).calculate(rowIndex);
        double right = 0;
        for (DocColumn column : columns.values())
            if (column.isVisible())
                positions.setPosition(right += column.getWidth());
        if (control != null)
        {
            section.widths.clear();
            double left = 0;
            for (Cursor.Double p : positions.values())
            {
                section.widths.add(p.value - left);
                left = p.value;
            }
        }
    }


    @Override
    public void prepareStore()
    {
        super.prepareStore();
        for (DocRow row : rows)row.prepareStore();
    }

    @Override
    public void finalizeDocument()
    {
        super.finalizeDocument();
        for (DocRow row : rows)row.finalizeDocument();
    }

    public void store(TaggedWriter out) throws InformException, IOException
    {
        // A hidden table writes nothing, not even the base element's tags.
        if (!isVisible()) return;
        super.store(out);

        Borders borders = effectiveBorders();
        borders.docStoreAs(2, out);
        if (align != null) out.putInt32(3, align.value());

        // empty begin marker; rows are read back only after it
        out.putEmpty(39);

        // Each visible row is written into its own buffer and emitted as one tag-40 blob. A row
        // that produces no bytes is dropped, so the loader never sees an empty row record.
        for (DocRow row : rows)
        {
            if (!row.isVisible()) continue;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            TaggedWriter writer1 = new TaggedWriter(stream);

            row.store(writer1);
            writer1.flush();

            if (stream.size() != 0) out.putRaw(40, stream);
        }
    }

    public void beforeLoad() throws InformException, IOException
    {
        super.beforeLoad();
        // Resets the load state so that defaults apply when a tag is absent. isBegin must start
        // false so that no row is accepted before a tag-39 marker.
        align = HorizontalAlign.DEFAULT;
        cellMargins = new TableMargins();
        cellMargins.update();
        isBegin = false;
    }

    public void afterLoad() throws InformException, IOException
    {
        super.afterLoad();
        // Cell spans are only known once every row is loaded. Effective cells are therefore
        // resolved after loading, not during readTag.
        setAllEffectiveCells();
    }
    
    /**
     * For every cell with a nonzero hash key that spans several rows or columns, each grid slot it
     * covers points its effective cell at the spanning cell. Slots past the table's rows or a
     * row's cells are skipped. For example, a 2x2 cell at (0,0) marks (0,1), (1,0) and (1,1).
     */
    void setAllEffectiveCells()
    {
    	int rowIndex=0;
    	for(DocRow r : rows())
    	{
    		int colIndex=0;
    		for(DocCell c : r.getCells()	)
    		{
    			if(c.getHashKey()!=0)
    			{
	    			if( (c.rowSpan()>1) || (c.colSpan()>1) )
	    			{
			    		for(int i=rowIndex; i< rowIndex+c.rowSpan();i++)
			    		{
			    			for(int j=colIndex;j<colIndex+c.colSpan();j++)
			    			{
			    				if( i<rows.size() )
			    				{
			    					DocRow row=rows.get(i);
			    					if( j<row.cells.size() )
			    					{
			    						DocCell buffCell=row.cells.get(j);
			    						if(buffCell!=c)
			    						{
			    							buffCell.setEffectiveCell(c);
			    						}
			    					}
			    				}
			    			}
			    		}
	    			}
    			}
    			colIndex++;
    		}
    		rowIndex++;
    	}
    }

    public void readTag(int tag, TaggedReader in) throws IOException, InformException
    {
        switch (tag)
        {
        case 2 :
            borders.load(in.getStreamReader());
            break;
        case 3:
            align = HorizontalAlign.create(in.getInt());
            break;
        case 5 :
            width = in.getDouble();
            break;
        // Tag 39 arms the reader for the tag-40 rows that follow it; store writes it once before
        // all rows. The host idles here between rows.
        case 39:
            isBegin = true;
            getDocument().getTask().getHost().idle();
            break;
        case 40:
            // A tag-40 record with no preceding 39 marker is ignored. The flag stays set, so every
            // row after the marker is read.
            if (isBegin)
            {
                DocRow row = new DocRow(this,false);
                this.rows.add(row);
                // add the table's columns to the new row before loading it
                for (DocColumn column : columns.values())
                    row.appendColumn(column);
                row.load(in.getStreamReader());
            }
            break;

        case 41: fixed_cols = in.getInt(); break;
        case 44: place_completely = true; break;
        case 45: transport_header = true; break;
        case 43:   bottomMargin = in.getDouble(); break;
        // Column widths arrive as nested tag-5 values, and each one appends a new column. Columns
        // must therefore be read before the rows that copy them.
        case 42:
            TaggedReader reader = in.getStreamReader();
            while (reader.next()) 
            {
                switch (reader.getCurrentTag())
                {
                  case 5:
                      double colWidth = reader.getDouble();
                      DocColumn column = new DocColumn(this);
                      column.setWidth(colWidth);
                      columns.add(column);
                      break;
                }
            }
            break;
        default :
            super.readTag(tag, in);
        }
    }

    public Type getType() 
    {
    	return Type.TABLE;
    }

    public DocColumn appendColumn()
    {
        DocColumn column = new DocColumn(this);
        this.columns.add(column);
        for (DocRow row : this.rows)
            row.appendColumn(column);
        return column;
    }

    public DocColumn insertColumnBefore(DocColumn before)
    {
        int index = columns.indexOf(before);
        if (index < 0) return null;
        DocColumn column = new DocColumn(this);
        columns.insert(index,column);
        for (DocRow row : this.rows)
            row.insertColumn(column, before);
        return column;
    }

    public DocColumn insertColumnAfter(DocColumn after)
    {
        int index = columns.indexOf(after);
        if (index < 0) return null;
        ++index;
        // Inserting after the last column is treated as an append, because there is no following
        // column to insert before.
        if (index == columns.size())
            return appendColumn();
        DocColumn column = new DocColumn(this);
        columns.insert(index,column);
        for (DocRow row : this.rows)
            row.insertColumn(column, after);
        return column;
    }

    /**
     * Unlike addRow, this sets neither docRowIndex nor height on the new row.
     */
    public DocRow appendRow()
    {
        DocRow row = new DocRow(this);
        this.rows.add(row);
        return row;
    }

    public void insertDummyColumn(DocColumn c, int idx)
    {
    }

    public void removeDuplicateBorders()
    {        
    	
    }

    public String getClassName()
    {
        return "Table";
    }

    /**
     * Returns effective cell from table grid at given column and row index.
     * @param cellIndex number of column
     * @param rowIndex number of row
     * @return effective cell or null, if the indexes are out of range
     */
    DocCell effectiveCellAt(int cellIndex, int rowIndex)
    {
        if (cellIndex < 0 || cellIndex >= columns.size()) return null;
        if (rowIndex < 0 || rowIndex >= rows.size()) return null;
        DocRow row = rows.get(rowIndex);
        // This assumes every row has at least as many cells as the table has columns.
        return row.cells.get(cellIndex).effectiveCell;
    }

    /**
     * Returns the effective cell which is on left from given effective cell in grid space. If the given column index is beyond the last column,
     * searching starts from last column.
     * @param cellIndex column index
     * @param rowIndex row index
     * @return effective cell or null, if no such exists
     */
    DocCell effectiveLeftCell(int cellIndex, int rowIndex)
    {
        if (cellIndex >= columns.size())
            cellIndex = columns.size() - 1;
        if (cellIndex < 0) return null;
        if (rowIndex < 0 || rowIndex >= rows.size()) return null;
        DocRow row = rows.get(rowIndex);
        DocCell currentCell = row.cells.get(cellIndex).effectiveCell;
        if (currentCell == null) return null;
        // Walks left past all slots covered by the same spanning cell and returns the first
        // different one. For example, a span over columns 2 to 3, queried at column 3, returns the
        // cell in column 1.
        for (int i = cellIndex - 1; i >= 0; i--)
        {
            DocCell cell = row.cells.get(i).effectiveCell;
            if (cell != currentCell)
                return cell;
        }
        return null;
    }

    /**
     * Returns the effective cell which is on right from given effective cell in grid space. If the given column index is less than first column,
     * searching starts from first column.
     * @param cellIndex column index
     * @param rowIndex row index
     * @return effective cell or null, if no such exists
     */
    DocCell effectiveRightCell(int cellIndex, int rowIndex)
    {
        if (cellIndex < 0)
            cellIndex = 0;
        if (cellIndex >= columns.size()) return null;
        if (rowIndex < 0 || rowIndex >= rows.size()) return null;
        DocRow row = rows.get(rowIndex);
        DocCell currentCell = row.cells.get(cellIndex).effectiveCell;
        if (currentCell == null) return null;
        for (int i = cellIndex + 1; i < columns.size(); i++)
        {
            DocCell cell = row.cells.get(i).effectiveCell;
            if (cell != currentCell)
                return cell;
        }
        return null;
    }

    /**
     * Returns the effective cell which is on top from given effective cell in grid space. If the given row index is beyond the last row,
     * searching starts from last row.
     * @param cellIndex column index
     * @param rowIndex row index
     * @return effective cell or null, if no such exists
     */
    DocCell effectiveTopCell(int cellIndex, int rowIndex)
    {
        if (cellIndex < 0 || cellIndex >= columns.size()) return null;
        if (rowIndex >= rows.size())
            rowIndex = rows.size() - 1;
        if (rowIndex < 0) return null;
        DocRow row = rows.get(rowIndex);
        DocCell currentCell = row.cells.get(cellIndex).effectiveCell;
        if (currentCell == null) return null;
        for (int i = rowIndex - 1; i >= 0; i--)
        {
            row = rows.get(i);
            DocCell cell = row.cells.get(cellIndex).effectiveCell;
            if (cell != currentCell)
                return cell;
        }
        return null;
    }

    /**
     * Returns the effective cell which is on bottom from given effective cell in grid space. If the given row index is less than first row,
     * searching starts from first row.
     * @param cellIndex column index
     * @param rowIndex row index
     * @return effective cell or null, if no such exists
     */
    DocCell effectiveBottomCell(int cellIndex, int rowIndex)
    {
        if (cellIndex < 0 || cellIndex >= columns.size()) return null;
        if (rowIndex < 0)
            rowIndex = 0;
        if (rowIndex >= rows.size()) return null;
        DocRow row = rows.get(rowIndex);
        DocCell currentCell = row.cells.get(cellIndex).effectiveCell;
        if (currentCell == null) return null;
        for (int i = rowIndex + 1; i < rows.size(); i++)
        {
            row = rows.get(i);
            DocCell cell = row.cells.get(cellIndex).effectiveCell;
            if (cell != currentCell)
                return cell;
        }
        return null;
    }

    /**
     * Returns horizontal alignment of the table.
     * @return horizontal align
     */
    public HorizontalAlign align()
    {
        return align;
    }

    public void setAlign(HorizontalAlign align)
    {
      this.align = align;
    }

    /**
     * Bottom margin of the table.
     * @return bottom margin
     */
    public double bottomMargin()
    {
      return bottomMargin;
    }

    public void bottomMargin(double v)
    {
      bottomMargin = v;
    }

    public Iterable<DocRow> rows()
    {
        // Callers get a read-only view, so rows can only be added through the table's own methods.
        return Collections.unmodifiableCollection(rows);
    }

    public DocRow getRow(int Index)
    {
    	return rows.get(Index);
    }

    public int rowCount()
    {
        return rows.size();
    }

    /**
     * Gets default cell margins.
     * @return cell margins
     */
    public TableMargins getCellMargins()
    {
        return cellMargins;
    }

    /**
     * Sets default cell margins.
     * @param cellMargins cell margins
     */
    public void setCellMargins(TableMargins cellMargins)
    {
        this.cellMargins = cellMargins;
    }
    
    public double getTableWidth()
    {
    	double result=0;
		for(int i = 0; i < columns.size(); i++)
		{
			DocColumn buffCol = columns.get(i);
			result += buffCol.getWidth();
		}
    	return result;
    }

    protected DocColumns columns = new DocColumns();
    final ArrayList<DocRow> rows = new ArrayList<DocRow>();
    private final Borders borders;
    private HorizontalAlign align = null;
    /**
     * Default bottom margin, used when the loaded data carries no tag 43.
     */
    private double bottomMargin = 4;
    private TableMargins cellMargins = null;
    /**
     * These public fields are set from load tags 41, 44 and 45. The last two only become true;
     * loading never resets them.
     */
    public int fixed_cols = 0;
    public boolean place_completely = false;
    public boolean transport_header = false;
    final HashMap<RowKeyValues, DocRow> gropedRows = new HashMap<RowKeyValues, DocRow>();
    private final ReportTable control;
    private final RowKeyValues rowKeyValues = new RowKeyValues();
    private boolean isBegin = false;


}
