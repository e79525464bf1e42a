/*
 * Base class for JDBC statement wrappers. It ties a statement to its DatabaseConnection, publishes
 * each execution to RequestMonitor, counts open result sets, and feeds timings and row counts to
 * global, per-connection and per-request statistics. Subclasses call beforeExecute first, then
 * report measured times through statSql, statRMod and longSQLMessage. Result sets register and
 * unregister themselves, and at end of fetch the long-query check may run again. close ends
 * monitoring, unregisters from the connection and closes the JDBC statement.
 */
package inform.agent.db.connect;

import inform.adt.ObjectSizer;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.RequestStatistics;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.net.Client;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

/**
 * Базовый класс для всех типов выражений
 *
 */
public abstract class AbstractStatement
{

    // предупреждение: запрос выполняется слишком долго
    protected static final String LONG_SQL_EXECUTING_MSG = "!!! LONG SQL EXECUTING";
    /**
     * Used when a query is already known to be long and its plan is explained only after its rows
     * are fetched.
     */
    protected static final String LONG_SQL_FETCHING_MSG = "!!! LONG SQL FETCHING";

    @ObjectSizer.HintShared
    protected final DatabaseConnection connection;
    private final java.sql.Statement statement;

    private int rscount;
    private boolean longSql;
    /**
     * Stops the plan of one long query from being logged twice: once at execute and again at end
     * of fetch.
     */
    private boolean alreadyExplained;

    /**
     * Таймаут в миллисекундах
     */
    public static final int QUERY_TIMEOUT = 2280000;

    protected long queryTimeout;

    @ObjectSizer.HintShared
    protected TableDescriptor tableDescriptor;

    /**
     * Monitor entry for the current execution. It is replaced by each beforeExecute and cleared by
     * beforeClose.
     */
    protected RequestMonitor.Stat rqStat;

    protected boolean isLogDangerSQL = false;

    // ==========================================================================

    public AbstractStatement(DatabaseConnection connection, java.sql.Statement statement)
    {
        this.connection = connection;
        this.statement = statement;
    }

    // ==========================================================================

    protected java.sql.Statement statement()
    {
        return statement;
    }

    public DatabaseConnection connection()
    {
        return connection;
    }

    public TableDescriptor getTableDescriptor()
    {
        return tableDescriptor;
    }

    /**
     * Должен быть вызван из каждого execute...
     */
    public void beforeExecute(SSContext _ssc, String sql)
    {
        // The connection is notified first. Then a new Stat for this SQL is created and published,
        // replacing the reference to any earlier one.
        connection.notifyStatementExecuted();

        SSContext ssc = SSContext.getContext(_ssc);
        this.rqStat = new RequestMonitor.Stat(ssc, sql);
        RequestMonitor.putRequest(rqStat);
    }

    public void beforeClose()
    {
        // Later calls do nothing because rqStat is cleared. The monitor entry is marked finished
        // with its close time rather than removed.
        if (rqStat != null)
        {
            rqStat.closeTimeNano = System.nanoTime();
            rqStat.finished = true;
            rqStat = null;
        }
    }

    public void close()
    {
        beforeClose();

        if (rscount != 0)
        {
            Core.logger.warn("statement(connection={}) has {} unclosed result sets", connection.id, rscount);
        }
        // The statement is unregistered before the JDBC close, so the connection stops tracking it
        // even if closing fails. A failed close marks the connection dirty and is logged, not
        // thrown.
        connection.unregisterStatement(this);
        try
        {
            statement.close();
        }
        catch (SQLException e)
        {
            connection.setDirty();
            Core.logger.error(getLogMessage(), e);
        }
    }

    public void setQueryTimeout(long timeout)
    {
        this.queryTimeout = timeout;
    }

    public void setQueryTimeout() throws SQLException
    {
        // QUERY_TIMEOUT is 2280000 ms, which is 38 minutes.
        setQueryTimeout(QUERY_TIMEOUT);
    }

    public final String getLogMessage()
    {
        StringBuilder msg = new StringBuilder();
        generateLogMessage(msg);
        if (connection != null)
        {
            msg.append(" [").append(connection).append(" @").append(connection.getDescriptor().getUserName()).append(']');
        }
        return msg.toString();
    }

    public boolean isLogDangerSQL()
    {
        return isLogDangerSQL;
    }

    public void setLogDangerSQL()
    {
        isLogDangerSQL = true;
    }

    protected abstract void generateLogMessage(StringBuilder msg);

    protected void logDangerSql()
    {
        logDangerSql(0);
    }

    protected void logDangerSql(int batchCount)
    {
        String info = null;
        // For a batch of more than one statement, the batch size is reported. Otherwise the JDBC
        // update count is read; if reading it fails, the error is logged and the entry is still
        // written with info null.
        if (batchCount > 1)
        {
            info = "Batch count: " + batchCount;
        }
        else
        {
            java.sql.Statement statement = statement();
            if (statement != null)
            {
                try
                {
                    int updateCount = statement.getUpdateCount();
                    info = "Update count: " + updateCount;
                }
                catch(SQLException e)
                {
                    Core.logger.error(null, e);
                }
            }
        }
        Core.logger.logDangerSql(getLogMessage(), info, connection);
    }
    
    /**
     * Выдать в лог предупреждение, если время выполнения(время работы базы данных) превышает заданное в параметрах
     * @param time
     * @param sqlAlreadyTraced признак того, что sql запрос уже был выведен в лог (в случае true избыточная диагностическая информация будет опущена)
     * @throws SQLException
     */
    protected void longSQLMessage(long time, boolean sqlAlreadyTraced, boolean explainNeed) throws SQLException
    {
        // Example: with Ini.WarnLongTimeSql at 1000, a time of 1000 is not long but 1001 is. The
        // longSql flag stays set and guides endOfResultSet.
        longSql = time > Ini.WarnLongTimeSql;
        if (!longSql) return;

        StringBuilder message = new StringBuilder(LONG_SQL_EXECUTING_MSG);
        if (tableDescriptor != null) message.append("[ tableID: { ").append((long) tableDescriptor.getNodeId()).append(" };");
        if (!sqlAlreadyTraced) message.append(" sql info: { ").append(getLogMessage()).append(" };");
        message.append(" time: { ").append(time).append(" } ms]");
        boolean explain = explainNeed && Ini.DbExplainLongSql;
        // The plan section is closed with " }" only when explainLastSql reports that it wrote a
        // plan.
        if (explain && connection.explainLastSql(" plan: { ", message))
        {
            message.append(" }");
        }
        // Records that an explain was attempted, even if no plan came back, so endOfResultSet does
        // not try again.
        alreadyExplained = explain;
        Core.logger.warn(message.toString());
    }

    protected SQLException generateError(SQLException e)
    {
        // The wrapper keeps the original error code and cause but uses the statement's log message
        // as its text.
        SQLException ex = new SQLException(null, getLogMessage(), e.getErrorCode(), e);
        SQLException uix;
        // Unique-constraint violations on a known table get a readable message. All other errors
        // go to connection.prepareException.
        if (tableDescriptor != null && (uix = connection.tryGetUniqueIndexConstraintException(e)) != null)
        {
            StringBuilder excMsg = new StringBuilder();
            excMsg.append("Нарушено ограничение уникальности для таблицы \"")
                  .append(tableDescriptor.toString()).append('\"');
            IndexDescriptor id = tableDescriptor.extractIndexFromMessage(uix.getMessage());
            if (id != null)
            {
                //для версии для оператора
                String msg = id.getUniqueErrorMsg();
                // If the index has a non-empty message, the operator sees that message plus the
                // index name, or the raw name when the name is empty. Otherwise the programmer
                // version lists the raw index name and its fields.
                if (!Strings.isVoid(msg))
                {
                    StringBuilder str = new StringBuilder();
                    str.append(msg).append("\r\nИндекс: ");
                    if (!id.getName().isEmpty()) str.append(id.getName());
                    else str.append(id.getRawName());
                    return new SQLException(str.toString(), ex);
                }
                //для версии для программиста
                else excMsg.append("\r\nИндекс: ").append(id.getRawName()).append("\r\nПоля: ").append(id.fieldsList());
            }
            return new SQLException(excMsg.toString(), ex);
        }
        ex = connection.prepareException(ex);
        return ex;
    }

    protected void statSql(long duration)
    {
        Core.stat.sql(duration);
        connection.getDescriptor().statistics.sql(duration);
        LogContext lc = LogContext.CURRENT.get();
        // Global and connection statistics are always updated. Per-request statistics are updated
        // only when LogContext.CURRENT yields a context that has them.
        if (lc == null) return;
        RequestStatistics.Value rqs = lc.rqstat();
        if (rqs != null)  rqs.sql(duration);
    }

    protected void statRMod(int count)
    {
        Core.stat.sqlRowsModified(count);
        connection.getDescriptor().statistics.sqlRowsModified(count);
        LogContext lc = LogContext.CURRENT.get();
        if (lc == null) return;
        Client c = lc.client();
        if (c != null) c.statistics.sqlRowsModified(count);
    }

    void registerResultSet(ResultSet rs)
    {
        ++rscount;
    }

    void unregisterResultSet(ResultSet rs) throws SQLException
    {
        // endOfResultSet runs first, so fetch statistics are taken even when the count is already
        // zero and is logged instead of decremented.
        endOfResultSet(rs);
        if (rscount > 0)
        {
            --rscount;
        }
        else
        {
            Core.logger.warn("Oops, rscount=" + rscount);
        }
    }

    /**
     * Этот метод вызывается, когда последняя запись ResultSet прочитана.
     */
    void endOfResultSet(ResultSet rs) throws SQLException
    {
        // Result sets marked usedForForwardOnlyRowsets skip all fetch statistics and long-query
        // checks.
        if (rs.usedForForwardOnlyRowsets) return;

        if (rs.startFetchTime != 0)
        {
            LogContext lc = LogContext.CURRENT.get();
            if (lc != null)
            {
                RequestStatistics.Value rqs = lc.rqstat();
                if (rqs != null) rqs.sqlFetchsDuration(System.currentTimeMillis() - rs.startFetchTime);
            }
        }

        // If execution was not long, the total time since the result set started decides; when
        // Ini.TraceSql is set, the SQL text is left out. If execution was long and its plan is not
        // yet explained, a fetching warning with the plan is logged.
        if (!longSql && rs.startTime != 0)
        {
            longSQLMessage(System.currentTimeMillis() - rs.startTime, Ini.TraceSql, true);
        }
        else if (longSql && !alreadyExplained && Ini.DbExplainLongSql)
        {
            StringBuilder message = new StringBuilder(LONG_SQL_FETCHING_MSG);
            connection.explainLastSql(" plan:\n", message);
            Core.logger.warn(message.toString());
            alreadyExplained = true;
        }
    }

    // ==========================================================================

}
