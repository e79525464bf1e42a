/*
 * Binds a script value to one field of a datasource in a task and reads that field's current value
 * on demand. apply must run before getRawValue means anything: it resets the value to null and
 * fills it from the chosen row. A field id of -1 yields the row's record id instead of a field
 * value.
 */
package inform.agent.scripts.util;

import inform.agent.db.Row;
import inform.agent.replication.SelectableDataset;
import inform.agent.scripts.ComponentList;
import inform.agent.scripts.CursorParents;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.ScriptableValue;
import inform.agent.scripts.Task;

public class Binding implements ScriptableValue {

	public Binding(int datasourceId) {
		this.datasourceId = datasourceId;
	}

	public int getDatasourceId() {
		return datasourceId;
	}

	public int getFieldId() {
		return fieldId;
	}

	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}
	
    @Override
    public Object getRawValue() {
        return value;
    }
    
    @Override
    public boolean getIsIgnored() { return false; }

	/**
	 * Leaves value null on every early return: unbound ids, unknown datasource, no parent
	 * selection, no current row or unknown field.
	 */
	public void apply(Task task, CursorParents parents)
			throws Exception {
		value = null;
		// An id of 0 on either side means the binding is not set.
		if (datasourceId == 0 || fieldId == 0)
			return;
		ComponentList components = task.getComponents();
		SelectableDataset datasource = components.findDatasource(datasourceId);
		if (datasource == null)
			return;
		Row row;
		// With cursor parents the row comes from the dataset they have selected; otherwise the
		// datasource is selected lazily once and moved to its first row.
		if (parents != null) {
			datasource = parents.getSelectedDataset(datasource);
			if (datasource == null)
				return;
		} else {
			if (!datasource.isSelected()) {
			    datasource.executeSelect();
			    datasource.next();
			}
	        if (!datasource.isCurrentRowAvailable())
	            return;
		}
		row = datasource.getCurrentRow();
		// Returns the record id as a Double, e.g. row id 42 gives 42.0.
		if (fieldId == -1) {
			// Special field - record id
			value = Double.valueOf(row.getId());
		} else {			
		    DatasetField field = datasource.findfieldById(fieldId);
			if (field == null)
				return;
			value = field.getValue();
		}
	}
	
	private Object value = null;
	private int datasourceId = 0;
	private int fieldId = 0;
}
