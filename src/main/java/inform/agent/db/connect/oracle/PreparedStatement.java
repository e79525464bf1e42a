/*
 * Oracle flavour of the generic prepared statement. It binds the types Oracle treats specially:
 * null geometry and null boolean, byte-array BLOBs, and date-times built as the seven-byte
 * oracle.sql.DATE. Every setter also records the bound value through setParam.
 */
package inform.agent.db.connect.oracle;

import inform.adt.DateTime;
import inform.adt.Memory;
import inform.adt.TimeInfo;
import inform.agent.db.types.SqlDataType;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.DATE;

@SuppressWarnings("override")
public class PreparedStatement extends inform.agent.db.connect.PreparedStatement {
    private final OraclePreparedStatement statement;
    /**
     * This is reused by every setDateTime call on this statement to avoid allocating a new object
     * each time.
     */
    private TimeInfo tempTimeInfo;

    PreparedStatement(String logComment, String sql, OraclePreparedStatement statement, Connection connection) {
        super(logComment, sql, statement, connection);
        this.statement = statement;
    }

    @Override
    protected ResultSet newResultSet(java.sql.ResultSet rs, long startTime) {
        return new ResultSet((OracleResultSet)rs, this, startTime);
    }

    @Override
    public void setNull(int parameterIndex, SqlDataType type) throws SQLException {
        switch (type) {
            case GEOMETRY:
                // A null geometry must be bound as a STRUCT with the SDO_GEOMETRY type name.
                // Booleans are bound as INTEGER, so their nulls use that type too.
                statement.setNull(parameterIndex, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
                setParam(parameterIndex, null, type);
                return;
            case BOOLEAN:
                statement.setNull(parameterIndex, Types.INTEGER);
                setParam(parameterIndex, null, type);
                return;
        }
        super.setNull(parameterIndex, type);
    }

    @Override
    public void setBlob(int parameterIndex, byte[] x, int length) throws SQLException {
        // Only the first length bytes of x are bound.
        setBlob(parameterIndex, Memory.trim(x, length));
    }

    @Override
    public final void setDateTime(int parameterIndex, double time) throws SQLException {
        if (tempTimeInfo==null)
            tempTimeInfo = new TimeInfo();

        DateTime.toTimeInfo(time, tempTimeInfo);
        // The DATE bytes are century+100, year-in-century+100, month, day, and hour, minute,
        // second each +1. For example 2023-05-17 10:30:00 gives cent 20 and the bytes {120, 123,
        // 5, 17, 11, 31, 1}.
        int cent = tempTimeInfo.year/100;
        final byte[] tempDateBytes = {
                (byte) (cent+100),
                (byte) (tempTimeInfo.year-(cent*100)+100),
                (byte) tempTimeInfo.month,
                (byte) tempTimeInfo.day,
                (byte) (tempTimeInfo.hour+1),
                (byte) (tempTimeInfo.minute+1),
                (byte) (tempTimeInfo.second+1)
        };
        DATE date = new DATE(tempDateBytes);
        statement.setDATE(parameterIndex, date);
        setParam(parameterIndex, date, SqlDataType.DATE_TIME);
    }

    @Override
    public final void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        // An Oracle DATE has no fractional seconds, so any nanoseconds in x are not sent, though
        // the recorded param keeps the original Timestamp.
        statement.setDATE(parameterIndex, new DATE(x));
        setParam(parameterIndex, x, SqlDataType.TIMESTAMP);
    }
}
