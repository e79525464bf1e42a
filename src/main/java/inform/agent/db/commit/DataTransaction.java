/*
 * Represents one data-changing transaction. It gets a generated id and a creation time at
 * construction and holds an audit journal that it does not own. register passes to the journal
 * when there is one. update rewrites OP_TIME on the PHX_CHANGELOG rows whose TRANS_ID is this id,
 * but only once INTERVAL has passed since creation.
 */
package inform.agent.db.commit;

import inform.adt.InformException;
import inform.adt.ObjectSizer;
import inform.agent.Core;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;

import java.sql.SQLException;
import java.sql.Timestamp;

// Mutable

public class DataTransaction
{

    /**
     * Example: update called 400 ms after construction returns false and runs nothing; called at
     * 1500 ms, it executes the UPDATE and returns true.
     */
    private static final long INTERVAL = 1000L;// milliseconds - задержка после создания транзакции, до которой время завершения не корректируется

    private final long generateTime;
    private final DatabaseConnection connection;
    private final double id;

    @ObjectSizer.HintShared
    private final TableDataAudit tableDataAudit;//не владеет

    private DeleteEngine deleteEngine;

    // ==========================================================================

    public DataTransaction(DatabaseConnection connection, TableDataAudit audit) throws InformException
    {
        this.generateTime = System.currentTimeMillis();

        this.connection = connection;

        id = Core.generateId();

        tableDataAudit = audit;
    }

    // ==========================================================================

    public TableDataAudit getTableDataAudit()
    {
        return tableDataAudit;
    }

    /**
     * Проверить, что журнал совпадает с текущим.
     */
    public void checkTransaction(TableDataAudit audit)
    {
        // The journals are compared by reference, so a different object fails even if it describes
        // the same journal.
        if (tableDataAudit != audit) throw new InformException("Журнал изменения данных не совпадает");
    }

    // ==========================================================================

    public double id()
    {
        return id;
    }

    public void register() throws SQLException
    {
        // A transaction without a journal registers nothing.
        if (tableDataAudit != null) tableDataAudit.registerTransaction();
    }


    //не ранее чем через 1000 ms после создания транзакции выполняет запрос на обновление времени её завершения
    public boolean update() throws SQLException
    {
        long dt = System.currentTimeMillis() - generateTime;
        if ( dt < INTERVAL ) return false;

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        // The changelog table name is written by the connection's descriptor, not by this class.
        connection.getDescriptor().appendAuditTableRawName("PHX_CHANGELOG", sql);
        sql.append(" SET ")
                .append("OP_TIME")
                .append("=?")
                .append(" WHERE ").append("TRANS_ID").append("=?");

        PreparedStatement ps = connection.prepareStatement("Update TRANS_ID dates", sql.toString());

        try
        {
            ps.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis()));
            ps.setDouble(2, id);
            // The statement is closed in finally even when execution throws; the SQLException
            // still propagates to the caller.
            ps.execute(null);
            return true;
        }
        finally
        {
            ps.close();
        }
    }

    public DeleteEngine getDeleteEngine()
    {
        return deleteEngine;
    }

    public void setDeleteEngine(DeleteEngine deleteEngine)
    {
        this.deleteEngine = deleteEngine;
    }

}
