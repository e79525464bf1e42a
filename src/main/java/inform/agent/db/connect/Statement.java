/*
 * Runs plain SQL text through the wrapped JDBC statement while recording the request's timing,
 * update count and error in rqStat. The call order is: mark a possible write, store the SQL for
 * logging, trace and collect it, then run beforeExecute, start timing and bracket the driver call
 * with the hook. The finally block records the final duration, marks the request finished and
 * detaches rqStat.
 */
package inform.agent.db.connect;

import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

public class Statement extends AbstractStatement {
    /**
     * Read by generateLogMessage, so it is assigned before any logging in execute.
     */
    private String currentSql;

    public Statement(DatabaseConnection connection, java.sql.Statement statement) {
        super(connection, statement);
    }

    public final boolean execute(SSContext ssContext, final String sql) throws SQLException {
        connection.possibleWriteOperation();
        this.currentSql = sql;
        if (Ini.TraceSql) {
            Core.logger.logSql(this.getLogMessage(), connection);
        }
        if (Core.logger.getCollectSql()) {
            Core.logger.collectSql(connection, currentSql);
        }
        // rqStat is dereferenced right after this call, so it must be non-null at this point.
        beforeExecute(ssContext, sql);
        final long startNanoTime = System.nanoTime();
        rqStat.startTimeNano = startNanoTime;
        rqStat.startTime = System.currentTimeMillis();
        connection.hook.beginLongOperation(rqStat.startTime, queryTimeout);
        SQLException generatedError;
        try {
            final boolean result = statement().execute(sql);
            // By the JDBC execute contract, false means an update count rather than a result set;
            // only then are the dangerous-SQL log and modification statistics produced.
            if (!result && isLogDangerSQL) {
                logDangerSql();
            }
            final long nanoTime = System.nanoTime() - startNanoTime;
            // Overwritten in finally with a later measurement that also covers the logging done
            // here.
            rqStat.executeDurationNano = nanoTime;
            longSQLMessage(nanoTime / 1000000L, Ini.TraceSql, true);
            if (!result) {
                // count Modify
                int updateCount = this.statement().getUpdateCount();
                rqStat.recordCount = updateCount;
                statRMod(updateCount);
            }
            return result;
        } catch (SQLException cause) {
            // Marks the connection dirty and stores the converted error on rqStat before
            // rethrowing it.
            connection.setDirty();
            generatedError = generateError(cause);
            rqStat.exception = generatedError;
            throw generatedError;
        } finally {
            connection.hook.endLongOperation();
            final long executeNanoTime = System.nanoTime() - startNanoTime;
            rqStat.executeDurationNano = executeNanoTime;
            rqStat.finished = true;
            // Detaching rqStat makes later ResultSet.next calls on this statement skip the record
            // count.
            rqStat = null;
            this.statSql(executeNanoTime / 1000000L);
        }
    }

    @Override
    protected void generateLogMessage(StringBuilder dMessage) {
        dMessage.append("\"").append(this.currentSql).append("\"");
        dMessage.append(" ");
    }
}
