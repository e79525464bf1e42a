/*
 * PostgreSQL prepared statement that adjusts parameter binding for this driver. BLOBs are bound as
 * binary streams and national strings as plain strings. Whole-number doubles are bound as longs,
 * and UNICODE nulls are treated as STRING.
 */
package inform.agent.db.connect.postgresql;

import inform.agent.SmartNumberConverter;
import inform.agent.db.types.SqlDataType;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;

import org.postgresql.jdbc.PgPreparedStatementHelper;

class PreparedStatement
        extends inform.agent.db.connect.PreparedStatement {
    PreparedStatement(String logComment, String sql, java.sql.PreparedStatement stmt, Connection connection) {
        super(logComment, sql, stmt, connection);
    }

    @Override
    public void setBlob(int parameterIndex, byte[] x, int length)
            throws SQLException {
        // Only the first length bytes of x are streamed, while setParam records the whole array.
        statement().setBinaryStream(parameterIndex, new ByteArrayInputStream(x, 0, length), length);
        setParam(parameterIndex, x, SqlDataType.BLOB);
    }

    @Override
    public void setNString(int parameterIndex, String x) throws SQLException {
        setString(parameterIndex, x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        // Whole numbers are bound as longs: 3.0 casts to 3 and compares equal. For 2.5 the cast
        // gives 2, which differs, so the value goes through setDoubleAsNumeric. For 1e19 the cast
        // saturates at Long.MAX_VALUE, which does not compare equal, so that value is also bound
        // as numeric.
        long l = (long) x;
        if (l == x) {
            statement().setLong(parameterIndex, l);
        } else if (!SmartNumberConverter.isFinite(x)) {
            super.setDouble(parameterIndex, x);
            return;
        } else {
            PgPreparedStatementHelper.setDoubleAsNumeric(statement(), parameterIndex, x);
        }
        setParam(parameterIndex, x, SqlDataType.DOUBLE);
    }

    @Override
    protected ResultSet newResultSet(java.sql.ResultSet rs, long startTime) {
        return new ResultSet(rs, this, startTime);
    }

    @Override
    public void setNull(int parameterIndex, SqlDataType type) throws SQLException {
        // A null UNICODE parameter is passed on as a STRING null. Every other type is passed
        // unchanged.
        super.setNull(parameterIndex, type == SqlDataType.UNICODE ? SqlDataType.STRING : type);
    }
}
