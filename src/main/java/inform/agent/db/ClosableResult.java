/*
 * Bundles a result set, its statement and, optionally, the connection that owns them, so one
 * close() frees them all. The nested finally blocks let each later step run even if an earlier one
 * throws. The result set is closed first, then the statement, then the connection. When the commit
 * flag is set, a commit runs just before the connection closes, and the connection closes even if
 * that commit throws.
 */
package inform.agent.db;

import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;

import java.sql.SQLException;

public class ClosableResult {

    private PreparedStatement statement;
    private ResultSet resultSet;
    /**
     * Left null by the two-argument constructor, so close() then leaves the connection alone.
     */
    private DatabaseConnection connection=null;
    private boolean commit;

    public ClosableResult(PreparedStatement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
        commit = false;
    }

    public ClosableResult(DatabaseConnection connection, PreparedStatement statement, ResultSet resultSet, boolean commit) {
        this.connection=connection;
        this.statement = statement;
        this.resultSet = resultSet;
        this.commit=commit;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void close() throws SQLException {
        try {
            if (resultSet != null) {
                resultSet.close();
                // Cleared only after a successful close, so a later close() call skips it.
                resultSet = null;
            }
        }
        finally {
            try {
                if (statement != null) {
                    statement.close();
                    statement = null;
                }
            }finally {
                if (connection != null) {
                    try {
                        if(commit) {
                            connection.commit();
                        }
                    }finally {
                        connection.close(); //освободить connection
                    }
                }
            }
        }
    }
}
