/*
 * Wraps a JDBC result set that belongs to one statement. It registers with the statement on
 * construction and unregisters on close. next counts the fetched rows and also bumps the
 * statement's request record count while one is attached. close reports the total to the global,
 * descriptor, client and request statistics. Metadata and column types are cached after their
 * first use. The typed getters delegate to the driver, and getAsInteger and getAsDouble convert
 * values according to the cached JDBC column type.
 */
package inform.agent.db.connect;

import inform.adt.DateTime;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.RequestStatistics;
import inform.agent.Statistics;
import inform.agent.db.types.Geometry;
import inform.agent.net.Client;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.sql.Types;

public class ResultSet implements MultitypeArrayGetter {
    protected final java.sql.ResultSet result;
    private final AbstractStatement statement;
    /**
     * Statistics of the statement's connection descriptor, taken once at construction.
     */
    private final Statistics.WithHistory statistics;
    final long startTime;
    long startFetchTime;
    /**
     * Incremented by next for each row it returns; reported once, in close.
     */
    private int rowsFetched;
    private ResultSetMetaData metaData;
    private int[] columnTypes;
    boolean usedForForwardOnlyRowsets;

    public ResultSet(java.sql.ResultSet result, AbstractStatement statement,
            long start) {
        this.result = result;
        this.statement = statement;
        this.statistics = statement.connection.getDescriptor().statistics;
        this.startTime = start;
        // Pairs with the unregisterResultSet call in close.
        statement.registerResultSet(this);
    }

    public void usedForForwardOnlyRowsets() {
        this.usedForForwardOnlyRowsets = true;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        // Fetched from the driver on first use and reused afterwards.
        if (metaData == null) {
            metaData = result.getMetaData();
        }
        return metaData;
    }

    public boolean isColumnExists(String columnName) throws SQLException {
        // Called only to fill metaData; the loop then reads the field directly, walking the
        // 1-based columns and comparing labels without regard to case.
        this.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            String name = metaData.getColumnLabel(i);
            if (columnName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public int[] getColumnTypes() throws SQLException {
        if (columnTypes != null) {
            return columnTypes;
        }
        ResultSetMetaData rsm = getMetaData();
        int[] ct = new int[rsm.getColumnCount()];
        // Index i holds the JDBC type of column i+1, so getAsInteger and getAsDouble subtract 1
        // from their 1-based column index.
        for (int i = ct.length - 1; i >= 0; --i) {
            ct[i] = rsm.getColumnType(i + 1);
        }
        columnTypes = ct;
        return columnTypes;
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return getMetaData().getColumnLabel(column);
    }

    @Override
    public int getColumnCount() throws SQLException {
        return getMetaData().getColumnCount();
    }

    @Override
    public boolean getBoolean(int idx) throws SQLException {
        return result.getBoolean(idx);
    }

    @Override
    public int getInt(int idx) throws SQLException {
        return result.getInt(idx);
    }

    @Override
    public long getLong(int idx) throws SQLException {
        return result.getLong(idx);
    }

    @Override
    public double getDouble(int idx) throws SQLException {
        return result.getDouble(idx);
    }

    @Override
    public Geometry getGeometry(int idx) throws SQLException {
        // Always throws: this wrapper offers no geometry conversion.
        throw new UnsupportedOperationException("Тип \"геометрия\" не поддерживается данной СУБД");
    }

    public SQLWarning getWarnings() throws SQLException {
        return result.getWarnings();
    }

    @Override
    public double getDateTime(int idx) throws SQLException {
        Timestamp t = result.getTimestamp(idx);
        // SQL NULL yields 0 instead of a converted timestamp; wasNull() distinguishes the two
        // cases.
        return t == null ? 0 : DateTime.fromUnixTime(t.getTime());
    }

    @Override
    public Timestamp getTimestamp(int idx) throws SQLException {
        return result.getTimestamp(idx);
    }

    @Override
    public String getString(int idx) throws SQLException {
        return result.getString(idx);
    }

    @Override
    public byte[] getBlobBytes(int idx) throws SQLException {
        return result.getBytes(idx);
    }

    @Override
    public BlobStream getBlobStream(int idx) throws SQLException {
        byte[] b = result.getBytes(idx);
        // SQL NULL yields a null stream rather than an empty one.
        return b == null ? null : new BlobStream.Bytes(b);
    }

    public int findColumn(String columnLabel) throws SQLException {
        return result.findColumn(columnLabel);
    }

    public boolean next() throws SQLException {
        // The hook brackets the driver call, and finally ends the operation even when next throws.
        // rqStat is null after Statement.execute finishes, hence the check before counting.
        statement.connection.hook.beginLongOperation(0, 0);
        try {
            boolean r;
            if ((r = result.next())) {
                if (statement.rqStat != null) {
                    statement.rqStat.recordCount++;
                }
                rowsFetched++;
            }
            return r;
        } finally {
            statement.connection.hook.endLongOperation();
        }
    }

    public void close() throws SQLException {
        // Reports the same count to Core.stat and the descriptor statistics, then to the client
        // and request statistics of the current LogContext when one is present.
        Core.stat.sqlRowsFetched(rowsFetched);
        statistics.sqlRowsFetched(rowsFetched);
        LogContext lc = LogContext.CURRENT.get();
        if (lc != null) {
            Client c = lc.client();
            if (c != null) {
                c.statistics.sqlRowsFetched(rowsFetched);
            }
            RequestStatistics.Value rqs = lc.rqstat();
            if (rqs != null) {
                rqs.sqlRowsFetched(rowsFetched);
            }
        }
        // Unregistration and statistics happen before the driver close, so they are done even if
        // result.close() throws.
        statement.unregisterResultSet(this);
        result.close();
    }

    @Override
    public boolean wasNull() throws SQLException {
        return result.wasNull();

    }

    @Override
    public int getAsInteger(int colIdx) throws SQLException {
        // Integer types are read directly and booleans become 1 or 0. Anything else goes through
        // getAsDouble and is truncated toward zero: a DECIMAL value of 3.9 gives 3.
        switch (getColumnTypes()[colIdx - 1]) {
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return getInt(colIdx);
            case Types.BOOLEAN:
            case Types.BIT:
                return getBoolean(colIdx) ? 1 : 0;
        }
        return (int) getAsDouble(colIdx);
    }

    @Override
    public double getAsDouble(int colIdx) throws SQLException {
        // Date and time columns go through getDateTime, so a NULL date gives 0. Every other type
        // uses the driver's getDouble.
        switch (getColumnTypes()[colIdx - 1]) {
            case Types.BOOLEAN:
            case Types.BIT:
                return getBoolean(colIdx) ? 1.0d : 0.0d;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return getDateTime(colIdx);
        }
        return getDouble(colIdx);
    }
}
