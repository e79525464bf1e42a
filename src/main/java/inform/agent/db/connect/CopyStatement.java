/*
 * Runs a bulk copy of character data through a subclass's copyData and wraps it in the same
 * bookkeeping as other statements. That bookkeeping covers the write notice, optional SQL tracing
 * and collection, the pre-execute hook, timing, the long-operation hook, logging of dangerous SQL
 * and row statistics. On failure the connection is marked dirty and the error is stored in rqStat
 * before it is rethrown.
 */
package inform.agent.db.connect;

import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;

public abstract class CopyStatement extends AbstractStatement {
    protected final String sql;

    private long lastStartExecTime;

    public CopyStatement(DatabaseConnection connection, String sql) {
        super(connection, null);
        this.sql = sql;
    }

    protected abstract long copyData(StringReader data) throws SQLException, IOException;

    public final int executeCopy(SSContext ssContext, StringReader data) throws SQLException, IOException {
        beforeClose();

        connection.possibleWriteOperation();

        if (Ini.TraceSql)
            Core.logger.logSql(getLogMessage(), connection);

        if (Core.logger.getCollectSql())
            Core.logger.collectSql(connection, sql);

        beforeExecute(ssContext, sql);

        // Nano time measures the duration, while wall-clock millis record the start time in the
        // stats and for the long-operation hook.
        final long startNanoTime = System.nanoTime();
        rqStat.startTimeNano = startNanoTime;
        rqStat.startTime = lastStartExecTime = System.currentTimeMillis();

        connection.hook.beginLongOperation(lastStartExecTime, queryTimeout);
        try {
            final long result = copyData(data);

            if (isLogDangerSQL)
                logDangerSql();

            final long nanoTime = System.nanoTime();
            // The duration is measured here so the slow-query message covers only the copy; the
            // finally block measures it again for every exit path.
            rqStat.executeDurationNano = nanoTime - startNanoTime;
            longSQLMessage(rqStat.executeDurationNano / 1000000, Ini.TraceSql, true);

            // The long row count is cast to int, so counts above Integer.MAX_VALUE wrap.
            statRMod((int) result);
            rqStat.recordCount = result;

            return (int)result;
        } catch (SQLException e) {
            connection.setDirty();
            // SQL errors are passed through generateError, while I/O errors below are rethrown
            // unchanged.
            SQLException generatedError = generateError(e);
            rqStat.exception = generatedError;
            throw generatedError;
        } catch (IOException e) {
            connection.setDirty();
            rqStat.exception = e;
            throw e;
        } finally {
            // This sits in finally so that every beginLongOperation is matched, even when the copy
            // throws.
            connection.hook.endLongOperation();

            final long nanoTime = System.nanoTime();
            rqStat.executeDurationNano = nanoTime - startNanoTime;
            statSql(rqStat.executeDurationNano / 1000000);
        }
    }

    public void close() {
        beforeClose();
    }
}
