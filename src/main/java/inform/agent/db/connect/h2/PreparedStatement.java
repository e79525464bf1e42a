/*
 * A pass-through subclass of the generic prepared statement whose only change is that query
 * results come back as the H2 ResultSet with its CLOB handling.
 */
package inform.agent.db.connect.h2;

import inform.agent.db.connect.DatabaseConnection;

public class PreparedStatement extends inform.agent.db.connect.PreparedStatement {
    public PreparedStatement(String logComment, String sql, java.sql.PreparedStatement stmt, DatabaseConnection connection) {
        super(logComment, sql, stmt, connection);
    }

    @Override
    protected ResultSet newResultSet(java.sql.ResultSet rs, long startTime) {
        return new ResultSet(rs, this, startTime);
    }
}
