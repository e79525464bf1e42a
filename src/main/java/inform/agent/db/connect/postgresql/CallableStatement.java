/*
 * PostgreSQL callable statement. It binds BLOB parameters as binary streams, binds national
 * strings as plain strings, and wraps results in the PostgreSQL ResultSet.
 */
package inform.agent.db.connect.postgresql;

import inform.agent.db.types.SqlDataType;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;

class CallableStatement
        extends inform.agent.db.connect.CallableStatement {
    CallableStatement(String comment, String sql, java.sql.CallableStatement statement, Connection connection) {
        super(comment, sql, statement, connection);
    }

    @Override
    public void setBlob(int parameterIndex, byte[] x, int length)
            throws SQLException {
        // Only the first length bytes of x are streamed to the driver, while the whole array is
        // recorded through setParam.
        statement().setBinaryStream(parameterIndex, new ByteArrayInputStream(x, 0, length), length);
        setParam(parameterIndex, x, SqlDataType.BLOB);
    }

    @Override
    public void setNString(int parameterIndex, String x) throws SQLException {
        setString(parameterIndex, x);
    }

    @Override
    protected ResultSet newResultSet(java.sql.ResultSet rs, long startTime) {
        return new ResultSet(rs, this, startTime);
    }
}
