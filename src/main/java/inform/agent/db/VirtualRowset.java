/*
 * Scrollable rowset whose rows are created as DataRow with the final flag set to true and whose
 * changed rows are never registered, so edits are not tracked by the base class. reuseRow lets the
 * current row be reused in place, and it needs the cursor to be on a record.
 */
package inform.agent.db;

import inform.adt.InformException;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSetPostProcess;
import inform.agent.scripts.SSContext;

/**
 * Виртуальный набор
 */
public class VirtualRowset extends ScrollableRowset {

    public VirtualRowset(SSContext ssContext, AbstractConnectionManager dbManager, TableDescriptor table, PreparedStatement ps, int blobReceiving, boolean hasPrimaryKey, ResultSetPostProcess postProcess) throws Exception {
        super(ssContext, dbManager, table, ps, blobReceiving, hasPrimaryKey, false, postProcess);
    }

    public VirtualRowset(SSContext ssContext, AbstractConnectionManager dbManager, TableDescriptor table, int blobReceiving) throws InformException {
        super(ssContext, dbManager, table, blobReceiving, false);
    }

    public void setHasRecordIdField(boolean hasRecordIdField) {
        this.hasRecordIdField = hasRecordIdField;
    }

    @Override
    protected void registerModifiedRow(Row modifiedRow) {
        // изменённые строки не регистрируются
    }

    @Override
    protected Row newRow(TableDescriptor table, double rowId, boolean isNew) throws InformException {
        return new DataRow(this, table, rowId, isNew, true);
    }

    @Override
    public void reuseRow() {
        // With no current row, this throws UnsupportedOperationException before reuse(null) is
        // reached.
        if (curRow == null)
            throw new UnsupportedOperationException("Источник не спозиционирован на записи.");
        curRow.reuse(null);
    }
}
