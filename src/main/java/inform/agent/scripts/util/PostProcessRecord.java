/*
 * Scriptable record holding one query row at a time, whose fields and visible flag script handlers
 * can read and change. Calls go in order: setQuery builds fields and a VirtualRowset from the
 * query's result metadata plus extra fields, setResultSet maps result columns and decides whether
 * a record-id column exists, then next per row replaces the rowset's only row.
 */
package inform.agent.scripts.util;

import inform.agent.db.DataRow;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Rowset;
import inform.agent.db.VirtualRowset;
import inform.agent.db.connect.ResultSet;
import inform.agent.scripts.DatasourceField;
import inform.agent.scripts.ServerSideExecutable;
import inform.agent.scripts.ServerSideRecord;
import inform.agent.scripts.sql.ExtraField;
import inform.agent.scripts.sql.Query;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Объект, инкапсулирующий прочитанную запись при выполнении запроса и допускающий модификацию этой записи через скриптовые обработчики.
 * 
 */
public class PostProcessRecord extends ServerSideRecord {
	/**
	 * Exposes "visible" to scripts through getVisible and setVisible.
	 */
	PostProcessRecord(ServerSideExecutable task, int nullSortKind) {
		super(task, nullSortKind);
        defineProperty("visible", getClass(), 0); //$NON-NLS-1$
	}
	public void setQuery(Query query) 
	{
	    // One field per metadata field; createInstance may return null, and such fields are left
	    // out.
	    this.metadata = query.getResultMetadata().getDescriptor();
        for(FieldDescriptor fd : metadata.getFields()) {
            DatasourceField field = DatasourceField.createInstance(task.ssContext, this, fd, task, this);                
            if (field != null)
                fields.put(field);
        }
        if (query.hasExtraFields()) {
            // Extra fields are numbered after the regular ones: with 4 metadata fields the first
            // extra field gets index 5, as index is pre-incremented.
            int index = metadata.getFields().size();
            for (ExtraField ef : query.getExtraFields()) {
                FieldDescriptor fieldDescriptor = new FieldDescriptor(ef, ++index);
                DatasourceField field = DatasourceField.createInstance(task.ssContext, this, fieldDescriptor, task, this);
                if (field != null)
                    this.fields.put(field);
            }
        }
        this.rowset = new VirtualRowset(task.ssContext, task.getDBManager(), metadata, blobReceiving);  
        // Scripts see the array of fields as it stands after setQuery.
        putConstProperty(this, "fields", fields.values().toArray()); //$NON-NLS-1$
	}	
	
	/**
	 * hasPrimaryKey ends up true only when the caller passes true and the result set has a column
	 * whose label equals the record-id field's raw name, ignoring case.
	 */
	public void setResultSet(ResultSet resultSet, boolean hasPrimaryKey) throws SQLException {
		this.resultSet = resultSet;
		ResultSetMetaData metadata = resultSet.getMetaData();
		columnsMap = Rowset.getColumnsMap(metadata, this.metadata);
		// Reset first so that a second call does not keep the previous answer.
		this.hasPrimaryKey = false;
		recordIdField = this.metadata.getRecordIdField();
		if (recordIdField != null && hasPrimaryKey) {
		    for(int i = 1; i <= metadata.getColumnCount(); ++i) {
                String columnName = metadata.getColumnLabel(i);
                if (recordIdField.getRawName().equalsIgnoreCase(columnName)) {
                    this.hasPrimaryKey = true;                                            
                    break;
                }
            }
		}
		// Tells the rowset whether row ids come from the result set.
		rowset.setHasRecordIdField(this.hasPrimaryKey);
	}
	/**
	 * visible is reset to true for each row, so a handler must hide every row it wants dropped.
	 */
	public DataRow next() throws IOException, SQLException {
	    this.visible = true;
	    DataRow row = new DataRow(rowset, metadata, resultSet, columnsMap);
		// В rowset хранится только текущая запись
		rowset.clear();
		rowset.add(row);
		rowset.setRecord(row);
		return row;
	}

    public boolean getVisible() { 
        return visible; 
    }
    public void setVisible(boolean visible) {
        this.visible = visible; 
    }

    @Override
    public String getClassName() {
        return "PostProcessRecord"; //$NON-NLS-1$
    }
    
    public FieldDescriptor getRecordIdField() {
        return recordIdField;
    }  
	private ResultSet resultSet = null;
	private FieldDescriptor[] columnsMap = null;
    private boolean visible = true;
    private boolean hasPrimaryKey = false;
    private FieldDescriptor recordIdField = null;
}
