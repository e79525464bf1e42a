/*
 * Prepared statement for ODBC connections whose only change is that each query result is wrapped
 * in the ODBC result set, passing along the start time.
 */
package inform.agent.db.connect.odbc;

import inform.agent.db.connect.DatabaseConnection;

public class PreparedStatement extends inform.agent.db.connect.PreparedStatement {

    public PreparedStatement(final String logComment, final String sql, final java.sql.PreparedStatement stmt
            , final DatabaseConnection connection) {
        super(logComment, sql, stmt, connection);
    }

    @Override
    protected ResultSet newResultSet(final java.sql.ResultSet rs, final long startTime) {
        return new inform.agent.db.connect.odbc.ResultSet(rs, this, startTime);
    }

}
