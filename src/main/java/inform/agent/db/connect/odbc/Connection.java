/*
 * Opens connections through the JDBC-ODBC bridge driver, using the descriptor's server value as
 * the ODBC data source name and Cp1251 as the character set. Auto-commit is left at the driver's
 * setting. Prepared statements are wrapped in the ODBC statement class, whose result sets cache a
 * double column.
 */
package inform.agent.db.connect.odbc;

import inform.adt.InformException;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class Connection extends DatabaseConnection {

    public Connection(final DatabaseDescriptor descriptor) throws SQLException, InformException {
        super(descriptor);
    }

    @Override
    protected String connectionString() {
        return descriptor.getServer() + "@" + descriptor.getUserName();
    }

    @Override
    protected java.sql.Connection establishConnection() throws SQLException {
        final String dsn = descriptor.getServer();
        try {
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        } catch (final ClassNotFoundException ex) {
            // A missing bridge driver class becomes an SQLException carrying the log connection
            // string, with the original exception as its cause.
            throw new SQLException(descriptor.getLogConnectionString(null), ex);
        }
        final Properties connectionProperties = new Properties();
        connectionProperties.put("user", descriptor.getUserName());
        connectionProperties.put("password", descriptor.getPassword());
        connectionProperties.put("charSet", "Cp1251");
        return DriverManager.getConnection("jdbc:odbc:" + dsn, connectionProperties);
    }

    @Override
    protected PreparedStatement newPreparedStatement(final String comment, final String sql) throws SQLException {
        // The wrapper keeps the log comment and SQL text alongside the driver statement.
        return new inform.agent.db.connect.odbc.PreparedStatement(comment, sql, connection.prepareStatement(sql), this);
    }
}
