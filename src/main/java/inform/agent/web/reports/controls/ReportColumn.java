/*
 * Describes one column of a report table, loaded from tagged records for default cell margins,
 * veer keys and grouping flags. During generation its cells take their left and right margins from
 * it, and they ask it whether the data for their veer key is selected. createClone copies its
 * settings into a column of another table and records the source table's cells at this position.
 * controlIndex is kept by ReportColumns as the column's position in its table.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.VeerKey;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

public class ReportColumn extends WebControl {

    // Tags
    private static final int TAG_WEB_TABLE_COLUMN_DEF_MARGINS = 41;
    private static final int TAG_WEB_TABLE_COLUMN_VEER = 42;
    private static final int TAG_WEB_VEER_VEER_KEY = 1;
    private static final int TAG_WEB_VEER_DATA_KEY = 2;
    private static final int TAG_WEB_TABLE_COLUMN_EXTRA_VEER = 43;
    private static final int TAG_WEB_TABLE_COLUMN_GROUPED = 44;
    private static final int TAG_WEB_TABLE_COLUMN_SUPPRESSBLANK = 45;
    
    public ReportColumn(Task task, ReportTable table, ComponentHeader header) {
        super(task, null, header);
        this.table = table;
        cellMargins = new TableMargins(null);
    }

    public ReportColumn(Task task, ReportTable table, int id, String name) {
        super(task, null, id, name);
        this.table = table;        
        cellMargins = new TableMargins(null);
    }

    /**
     * Only the left and right sides come from the column; a cell's generate calls this after the
     * row's margins and before the table's.
     */
    public void updateCellMargins(TableMargins margins) {
        margins.updateLeft(cellMargins.getLeft());
        margins.updateRight(cellMargins.getRight());
    }

    @Override
    public boolean isSubControl() {
        return true;
    }
    
    @Override
    protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException {
        switch (tag) {
            case TAG_WEB_TABLE_COLUMN_DEF_MARGINS:
                cellMargins.load(in.getSubStreamReader());
                break;
            case TAG_WEB_TABLE_COLUMN_VEER: {
                TaggedReader veerIn = in.getSubStreamReader();
                veer = new VeerKey();
                veer.load(veerIn);
                break;
            }
            case TAG_WEB_TABLE_COLUMN_EXTRA_VEER:
                // The flag is set by the tag's presence alone, with no value read.
                extraVeer = true;
                break;
            case TAG_WEB_TABLE_COLUMN_GROUPED:
            	grouped = true;
            	break;
			case TAG_WEB_TABLE_COLUMN_SUPPRESSBLANK:
            	suppressBlank = true;
            	break;
			default:
				super.readTag(tag, in);
        }
    }

    @Override
    public void afterLoad() throws InformException {
        // A loaded veer key clears extraVeer whatever order the tags came in, so both are never
        // set together after loading.
        if (veer != null) {
            // The veer key is resolved against this column's task.
            veer.adterLoad(getTask());
            extraVeer = false;
        }
    }
    
    /**
     * A column prints nothing; its content is written through its cells.
     */
    @Override
    public void print(Writer out) throws IOException {
    }

    @Override
    public String getClassName() {
        return "ReportColumn";
    }

    @Override
    public int getIndex() {
        // The position within ReportColumns, or -1 before the column is added.
        return controlIndex;
    }
    
    @Override
    public double getWidth() {
        return width;
    }
    
    public void setWidth(double width) {
        this.width = width;
    }

	public TableMargins getMargins() {
		return cellMargins;
	}

	public TableMargins getCellMargins() {
		return cellMargins;
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope) {
		assert(scope instanceof ReportTable);
		return createClone(task, (ReportTable)scope);
	}
	
	public ReportColumn createClone(Task task, ReportTable table) {
		// The name is kept unless the target table already has a column of that name, in which
		// case the clone is left unnamed so getByName keeps finding the existing column.
		String name = getName();
		if (name != null)
		{
			if (null != table.columns.getByName(name))
			{
				name = null;
			}
		}
		ReportColumn column = new ReportColumn(task, table, task.generateId(), name);
		column.assignProps(this);
		column.cellMargins.assign(cellMargins);
		// The clone records this column's cells from the source table at this column's index.
		column.sourceCells = this.table.getColumnCells(controlIndex);
		// The clone gets new VeerKey objects built from these keys rather than the same
		// references.
		if (veer != null)
			column.veer = new VeerKey(veer);
		if (veerData != null)
			column.veerData = new VeerKey(veerData);
		column.extraVeer = this.extraVeer;
		column.grouped = this.grouped;
		column.suppressBlank = this.suppressBlank;
		
		return column;
	}

	public boolean isVeer() { 
	    return veerData != null; 
	}


    public boolean veerLocate() throws Exception { 
        // With no veer data, locating always succeeds.
        if (veerData == null)
            return true; 
        else 
            return veerData.veerLocate(veerKey); 
    }

    
    public boolean isVeerDataSelected() throws Exception {
        if (veerData == null) 
            return true;
        return veerData.isDataSelected(veerKey);
    }
     
    @Override
    public boolean isVisible() { 
        // A column with a main column is visible only while that column is visible too, so hiding
        // the main column hides the column as well.
        return super.isVisible()
                && (mainColumn == null || mainColumn.isVisible());
    }
    
    public boolean getGrouped() {
    	return grouped;
    }
    
    public void setGrouped(boolean grouped) {
    	this.grouped = grouped;
    }
    
    public boolean getSuppressBlank() {
    	return suppressBlank;
    }
    
    public void setSuppressBlank(boolean suppressBlank) {
    	this.suppressBlank = suppressBlank;
    }
    
    int controlIndex = -1;
	final ReportTable table;
	final TableMargins cellMargins;
    VeerKey veer = null;
    VeerKey veerData = null;
    Object veerKey = null;
    boolean extraVeer = false;
    boolean grouped = false;
    boolean suppressBlank = false;
    ReportCell[] sourceCells = null;
    ReportColumn mainColumn = null;
}
