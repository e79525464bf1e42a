/*
 * Inserts a datasource's pending new rows into one table as a single statement batch and records
 * each row in a table-data audit. batchInsert takes the table from the first row and either uses
 * the connection's audit or creates one in batch mode. It then reuses or builds the insert
 * statement cached on the datasource, binds and adds every row, executes the batch, clears the
 * pending rows and flushes the audit.
 */
package inform.agent.db;

import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.scripts.Datasource;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.List;

public class BatchInsertEngine {

    protected final AbstractConnectionManager connectionManager;
    protected final DatabaseConnection database;

    public BatchInsertEngine(final AbstractConnectionManager connectionManager, final DatabaseConnection database) {
        this.connectionManager = connectionManager;
        this.database = database;
    }

    /**
     * Returns without doing anything when the inserted-row list is null or empty; every row is
     * bound using the first row's table descriptor.
     */
    public void batchInsert(final SSContext context, final Datasource ds, final double modifierUserId, final double sessionId, final double ownerId, final double effectiveUserId, final DatabaseConnection tableDatabase) throws SQLException, Exception {
        final List<Row> rows = ds.getInsertedRows();
        if (rows != null && !rows.isEmpty()) {
            final Row r = rows.get(0);
            final TableDescriptor tableDescriptor = r.getTableDescriptor(); // tableDescriptor - сохраняемой таблицы
            TableDataAudit audit = database.getTableDataAudit();
            if (audit == null) {
                audit = new TableDataAudit(context, database, modifierUserId, effectiveUserId, 0, 0, sessionId);
                audit.setBatchMode(true);
            }
            audit.setOwnerId(ownerId);
            AbstractConnectionManager.SaveParams saveParams = new AbstractConnectionManager.SaveParams();
            saveParams.databaseConnection = database;
            saveParams.table = tableDescriptor;
            saveParams.audit = audit;
            PreparedStatement stmt = ds.getBatchInsertStatement();
            // A missing or closed cached statement is rebuilt from the table's fields and stored
            // back on the datasource, so later calls reuse it.
            if (stmt == null || stmt.isClosed()) {
                final DatabaseCaps caps = this.database.getDescriptor().getDatabaseType().caps();
                stmt = connectionManager.createInsertStatement(tableDescriptor.getFields().iterator(), tableDescriptor, database, caps, null);
                ds.setBatchInsertStatement(stmt);
            }

            for (final Row row : rows) {
                if (tableDescriptor.getValueGeneratorCount() > 0) {
                    connectionManager.initAutoValueGeneratorFields(tableDescriptor, row, modifierUserId, effectiveUserId);
                }
                // For internal tables parameter 1 carries the row id, so field binding starts at
                // 2; other tables bind fields from 1.
                if (tableDescriptor.getKind() == TableDescriptor.Kind.INTERNAL) {
                    stmt.setDouble(1, row.getId());
                    connectionManager.assignParameters(context, 2, stmt, row, tableDescriptor.getFields().iterator(), saveParams);
                } else {
                    connectionManager.assignParameters(context, 1, stmt, row, tableDescriptor.getFields().iterator(), saveParams);
                }
                stmt.addBatch();
                audit.registrateAllFieldsRow(row);
            }
            // Rows are cleared and the audit flushed only after the batch executes; if
            // executeBatch throws, the rows stay pending.
            stmt.executeBatch(context);
            rows.clear();
            audit.flush();
        }
    }
}
