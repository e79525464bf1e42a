/*
 * PostgreSQL bulk-load statement that hands its SQL and the prepared text data to the driver's
 * CopyManager.
 */
package inform.agent.db.connect.postgresql;

import inform.agent.db.connect.CopyStatement;
import inform.agent.db.connect.DatabaseConnection;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;

import org.postgresql.copy.CopyManager;

public class CopyManagerStatement
        extends CopyStatement {
    private final CopyManager manager;

    public CopyManagerStatement(DatabaseConnection connection, CopyManager manager, String sql) {
        super(connection, sql);
        this.manager = manager;
    }

    @Override
    protected void generateLogMessage(StringBuilder msg) {
        msg.append("[CopyManager PGSQL] ").append(sql);
    }

    @Override
    protected long copyData(StringReader data)
            throws SQLException, IOException {
        // CopyManager.copyIn runs the COPY ... FROM STDIN command in sql, reads rows from data,
        // and returns the number of rows it loaded.
        return manager.copyIn(sql, data);
    }
}
