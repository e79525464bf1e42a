/*
 * Exposes one table's row to scripts as a Rhino object whose properties are the table's fields.
 * setTable loads the table metadata, builds a field wrapper for each field the factory accepts and
 * creates the VirtualRowset behind them. Reads and writes of a field name go to those wrappers,
 * and other names fall back to ordinary object properties. The current row is a temporary row when
 * one is set, otherwise the rowset's current row.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.VirtualRowset;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ServerSideRecord extends ScriptableObject implements RowsetAccessor {

    protected ServerSideExecutable task;
    protected TableDescriptor metadata = null;
    protected final DatasourceFieldList fields = new DatasourceFieldList();
    protected VirtualRowset rowset = null;
    /**
     * Passed to the VirtualRowset only inside setTable, so it must be set before setTable to take
     * effect.
     */
    protected int blobReceiving;
    /**
     * When set, this row takes precedence over the rowset's current row in getCurrentRow and
     * isCurrentRowAvailable.
     */
    protected Row tempCurrentRow = null;
    
    private final int nullSortKind;


    public ServerSideRecord(ServerSideExecutable task, int nullSortKind) {
        this.task = task;
        this.nullSortKind = nullSortKind;
    }

    
    public DatasourceFieldList getFields() {
        return fields;
    }

    @Override
    public TableDescriptor getTableDescriptor() {
        return metadata;
    }

    @Override
    public int getNullSortKind() {
        return nullSortKind;
    }

    @Override
    public DatasourceField findfieldById(int fieldId) {
        return fields.get(fieldId);
    }

    @Override
    public void enableFieldValueGenerator(int fieldIndex, boolean value) {

    }

    @Override
    public void notifySortingFieldModified(Object field) {
    }


    public TableDescriptor getMetadata() {
        return metadata;
    }

    public void setBlobReceiving(int blobReceiving) {
        this.blobReceiving = blobReceiving;
    }

    /**
     * Rebuilds the rowset each time it is called. Fields for which createInstance returns null get
     * no script property.
     */
    public void setTable(double tableId) throws IOException, InformException {
        metadata = TableDescriptor.get(tableId);
        for (final FieldDescriptor fd : metadata.getFields()) {
            final DatasourceField field = DatasourceField.createInstance(task.ssContext, this, fd, task, this);
            if (field != null) {
                fields.put(field);
            }
        }
        rowset = new VirtualRowset(task.ssContext, task.getDBManager(), metadata, blobReceiving);
    }
    
    /**
     * Hook run before the rowset is reset in getResultRowset; empty here.
     */
    protected void compact() {
        
    }

    /**
     * Needs setTable first, since rowset stays null until then.
     */
    public Rowset getResultRowset() {
        compact();
        rowset.reset();
        return rowset;
    }

    ServerSideExecutable getTask() {
        return task;
    }

    @Override
    public Row getCurrentRow() throws InformException {
        if (tempCurrentRow != null) {
            return tempCurrentRow ;
        } else return rowset == null ? null : rowset.getCurrentRow();
    }

    @Override
    public boolean isCurrentRowAvailable() {
        if (tempCurrentRow != null) {
            // Without a temporary row, a row counts as available only when the rowset exists and
            // holds at least one row.
            return true ;
        } else return rowset != null && rowset.size() > 0;
    }


    @Override
    public AbstractConnectionManager getDBManager() {
        return task.getDBManager();
    }

    @Override
    public ServerSideHost getHost() {
        return task.getHost();
    }

    @Override
    public String getClassName() {
        return "ServerSideRecord";
    }

    @Override
    public Object get(String name, Scriptable start) {
        if (!fields.contains(name)) {
            return super.get(name, start);
        } else
            return fields.get(name);
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        if (fields.contains(name)) {
            if (value instanceof DatasourceField) {
                try {
                    fields.get(name).assignField( (DatasourceField)value);
                } catch (Exception e) {
                    Core.logger.error("%s in %s", e, this.toString());
                }
            }

        } else
            super.put(name, start, value);

    }

    @Override
    public boolean internStrings() {
        return false;
    }

    @Override
    public ActualPoint getPeriodicBind() {
      return null;
    }

    @Override
    public Object getDefaultValue(Class<?> typeHint) {
        // Converting to a string yields toString; every other hint uses the default conversion.
        return typeHint == String.class ? this.toString() : super.getDefaultValue(typeHint);
    }

}
