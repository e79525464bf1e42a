/*
 * Opens a plain JDBC connection from the descriptor's driver class name, URL, optional scheme,
 * user name and password. establishConnection loads the named driver class and checks that
 * DriverManager resolves the URL to a driver of that class before connecting. connectionString
 * joins driver, URL and user into one string.
 */
package inform.agent.db.connect.generic;

import inform.adt.InformException;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;

import java.sql.DriverManager;
import java.sql.SQLException;

public class Connection extends DatabaseConnection {
    public Connection(DatabaseDescriptor descriptor) throws InformException, SQLException {
        super(descriptor);
    }

    private String getDriver() {
        return descriptor.getJdbcDriver();
    }

    private String getUrl() {
        String url = descriptor.getJdbcUrl();
        if (url == null) {
            throw new IllegalArgumentException("Не задан JDBC-URL");
        }
        if (descriptor.getScheme() != null) {
            url += "/" + descriptor.getScheme();
        }
        return url;
    }

    @Override
    protected String connectionString() {
        return getDriver() + "#" + getUrl() + "@" + descriptor.getUserName();
    }

    @Override
    protected java.sql.Connection establishConnection() throws SQLException, InformException {
        final String driver = getDriver();
        // getUrl runs first, so a missing URL raises IllegalArgumentException even when the driver
        // is also missing.
        final String url = getUrl();
        if (driver == null || driver.isEmpty()) {
            throw new InformException("Не задан драйвер для подключения к БД");
        }

        Class<?> cls = null;
        try {
            cls = Class.forName(driver);
            // The check fails when DriverManager resolves the URL to a driver of a different class
            // than the one named.
            if (!cls.isInstance(DriverManager.getDriver(url))) {
                throw new InformException("Неверный класс драйвера");
            }
        } catch (Throwable ex) {
            // Every failure here is rethrown with the log form of the connection string attached,
            // including a class that cannot be loaded and the wrong-class exception just thrown.
            throw InformException.detail(ex, descriptor.getLogConnectionString(null));
        }

        return DriverManager.getConnection(
                url, descriptor.getUserName(), descriptor.getPassword()
        );
    }
}
