/*
 * Opens MySQL connections from a descriptor whose server field must have the form
 * "//host[:port]/db". It checks that form, builds a jdbc:mysql URL with credentials and UTF-8
 * settings, and returns the connection with auto-commit off, so changes stay uncommitted until a
 * commit is issued on it. Schemes opened here are MySQL schemes over the connection's JDBC
 * metadata.
 */
package inform.agent.db.connect.mysql;

import inform.adt.InformException;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.mysql.schema.Scheme;
import inform.agent.db.schema.DbScheme;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Pattern;

public class Connection extends DatabaseConnection {

    /**
     * Requires a leading "//", a host with no slash or colon, an optional numeric port and one
     * database segment with no further slash: "//localhost:3306/inform" matches, while
     * "localhost/inform" and "//h/db/x" do not.
     */
    private static final Pattern RG_SSRV = Pattern.compile("//[^/:]+(:\\d+)?/[^/]+");

    public Connection(final DatabaseDescriptor descriptor) throws InformException, SQLException {
        super(descriptor);
    }

    @Override
    protected String connectionString() {
        return descriptor.getServer() + "@" + descriptor.getUserName();
    }

    @Override
    protected java.sql.Connection establishConnection() throws SQLException, InformException {
        final String ss = descriptor.getServer();
        // A missing or empty server is rejected before the format check so it gets its own
        // message.
        if (ss == null || ss.isEmpty()) {
            throw new SQLException("Не задано имя БД MySQL " + descriptor.getLogConnectionString(null));
        }
        if (!RG_SSRV.matcher(ss).matches()) {
            throw new SQLException("Неверный формат имени БД MySQL (ожидается: \"//<host>[:<port>]/<db>\")");
        }
        final String url = "jdbc:mysql:"
                + descriptor.getServer()
                + "?zeroDateTimeBehavior=convertToNull";
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (final ClassNotFoundException ex) {
            // The log form of the connection string, built with the URL, is attached to the error
            // when the driver class is absent.
            throw InformException.detail(ex, descriptor.getLogConnectionString(url));
        }
        final Properties properties = new Properties();
        properties.setProperty("user", descriptor.getUserName());
        properties.setProperty("password", descriptor.getPassword());
        properties.setProperty("useUnicode", "true");
        properties.setProperty("characterEncoding", "UTF-8");
        final java.sql.Connection result = DriverManager.getConnection(url, properties);
        // With auto-commit disabled, every statement on this connection runs inside a transaction
        // that must be committed explicitly.
        result.setAutoCommit(false);
        return result;
    }

    @Override
    public DbScheme openScheme(final String name) {
        return new Scheme(name, this, jdbcMetadata);
    }

}
