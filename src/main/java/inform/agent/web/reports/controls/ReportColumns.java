/*
 * Keeps the ordered columns of one report table, with each column's controlIndex equal to its
 * position in the list. add and insert ignore a column object that is already present, and both
 * set indices so they stay in step with the list. Script accessors look columns up by name or
 * index, and an index out of range returns NOT_FOUND.
 */
package inform.agent.web.reports.controls;

import inform.agent.scripts.Task;

import java.util.ArrayList;
import java.util.Collection;

import org.mozilla.javascript.Scriptable;

public class ReportColumns
{
    private final ArrayList<ReportColumn> columns = new ArrayList<ReportColumn>();
    
	final ReportTable table;
    
	public ReportColumns(ReportTable table)
	{
		this.table = table;
	}
	
    public String getClassName()
	{
		return "ReportColumns";
	}

    public ReportColumn getByName(String name)
    {
        if (columns != null)
        {
            for (ReportColumn column : columns)
            {
                // The first column with an equal name wins; unnamed columns never match, and a
                // null name argument throws.
                if (name.equals(column.getName()))
                    return column;
            }
        }
        return null;
    }
    
    public ReportColumn get(int index)
    {
        return columns.get(index);
    }
    
	void assignColumns(Task task, ReportColumns reportColumns) {
		// The list is emptied and refilled with clones bound to this table, numbered from 0 by
		// add.
		columns.clear();
		for (ReportColumn column : reportColumns.columns) {
			ReportColumn c = column.createClone(task, table);
			this.add(c);
		}
	}
	
	boolean validIndex(int index) { return 0 <= index && index < columns.size(); }
	
    // Javascript accessors
    
    public Object get(String name, Scriptable start)
    {
        return getByName(name);
    }

    public Object get(int index, Scriptable start)
    {
    	if (validIndex(index))
            return get(index);
        else
            return Scriptable.NOT_FOUND;
    }

    public int getLength()
    {
        return columns.size();
    }

    public int size() {
        return columns.size();
    }

    public Collection<ReportColumn> values()
    {
        return columns;
    }
    
    public void add(ReportColumn column) 
    {
        for (ReportColumn c : columns) {
        	if (c == column) {
        		return;
        	}
        }
        // The appended column's index is the size before adding: with three columns it gets 3.
        column.controlIndex = columns.size();
        columns.add(column);
    }

    public void insert(int columnIndex, ReportColumn column) 
    {
        for (ReportColumn c : columns) {
        	if (c == column) {
        		return;
        	}
        }
        // ArrayList.add throws for an index past the end; otherwise every index is renumbered, so
        // inserting X at 1 into [A, B] gives A 0, X 1, B 2.
        columns.add(columnIndex, column);
        columnIndex = 0;
        for (ReportColumn c : columns) {
        	c.controlIndex = columnIndex++;
        }
    }
}
