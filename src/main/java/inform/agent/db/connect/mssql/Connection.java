/*
 * Connects to SQL Server through either the SQL Server JDBC driver or the JDBC-ODBC bridge, chosen
 * from the descriptor's server string. getDriver and getUrl resolve that string the same way, so
 * the driver and the URL agree. establishConnection loads the driver, connects with credentials
 * and a fixed charset, and sets the session's first weekday. Schema work goes to the mssql Scheme,
 * and SQL Server error codes are mapped for the base class.
 */
package inform.agent.db.connect.mssql;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.mssql.schema.Scheme;
import inform.agent.db.schema.DbScheme;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Connection extends DatabaseConnection{
    public Connection(DatabaseDescriptor descriptor) throws SQLException, InformException {
        super(descriptor);
    }

    /**
     * A server string that starts with, or converts to, "//" selects the SQL Server driver;
     * anything else selects the ODBC bridge.
     */
    private String getDriver() {
        String dsn= descriptor.getServer();

        String url;
        if (dsn.startsWith("//"))
            url= dsn;
        else
            url= Core.odbcDSNtoURL(dsn);
        if (url.startsWith("//"))
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";

        return "sun.jdbc.odbc.JdbcOdbcDriver";
    }

    private final static Pattern RG_URL= Pattern.compile("//([^/]+)/(.+)");
    private final static Pattern RG_HOST= Pattern.compile("([^:]+):(\\d+)");
    private final static Pattern RG_INST= Pattern.compile("([^/]+)/(.+)");
    private String getUrl() {
        String dsn= descriptor.getServer();

        String url;
        if (dsn.startsWith("//"))
            url= dsn;
        else
            url= Core.odbcDSNtoURL(dsn);

        if (url.startsWith("//")){
            Matcher m= RG_URL.matcher(url);
            if (m.matches()){
                String host= m.group(1);
                String port= null;
                String instance= null;
                String db= m.group(2);

                m= RG_HOST.matcher(host);
                if (m.matches()){
                    host= m.group(1);
                    port= m.group(2);
                }
                m= RG_INST.matcher(db);
                if (m.matches()){
                    instance= m.group(1);
                    db= m.group(2);
                }
                StringBuilder result= new StringBuilder();
                result.append("//").append(host);
                if (port != null)
                    result.append(':').append(port);
                if (!Strings.isVoid(instance))
                    result.append(";instanceName=").append(instance);
                if (!Strings.isVoid(db))
                    result.append(";databaseName=").append(db);
                url= result.toString();
            }
            return "jdbc:sqlserver:" + url;
        }

        return "jdbc:odbc:" + dsn;
    }

    protected String connectionString(){
        return getDriver() + '#' + getUrl() + '@' + descriptor.getUserName();
    }

    protected java.sql.Connection establishConnection() throws SQLException, InformException {
        String url= getUrl();
        try{
            // Loading the class registers older drivers with DriverManager; a missing class
            // becomes an SQLException carrying the descriptor's log form of the URL.
            Class.forName(getDriver());
        }catch (ClassNotFoundException ex){
            throw new SQLException(descriptor.getLogConnectionString(url), ex);
        }

        Properties connectionProperties = new Properties();
        connectionProperties.put("user", descriptor.getUserName());
        connectionProperties.put("password", descriptor.getPassword());
        connectionProperties.put("charSet", "Cp1251");

        java.sql.Connection c=null;

        try{
            c = DriverManager.getConnection(url, connectionProperties);
            Statement stmt= c.createStatement();
            try{
                // DATEFIRST 1 makes Monday the first weekday for this session.
                stmt.execute("SET DATEFIRST 1");
            } finally {
                // A close failure is only logged, so the open connection is still returned.
                try{ stmt.close(); } catch (Throwable e) { Core.logger.error(null, e); }
            }
            return c;
        } catch (Exception ex){
            // Any failure, including the SET statement, is wrapped with a message asking to check
            // the connection settings for the node; %.0f needs a floating-point node id.
            throw InformException.wrap(ex, String.format("Ошибка при установке соединения с БД. Проверьте настройки подключения [ узел: %.0f ]", descriptor.getNodeId()));
        }
    }

    @Override
    public DbScheme openScheme(String name) {
        return new Scheme(name, this, jdbcMetadata);
    }

    private static final int UNIQUE_INDEX_CONSTR_MS_SQL_ERROR= 2601;

    @Override
    public boolean isUniqueIndexConstraintException(SQLException ex) {
        return ex.getErrorCode() == UNIQUE_INDEX_CONSTR_MS_SQL_ERROR;
    }

    @Override
    public SQLException prepareException(SQLException e) {
        // Error 242 becomes an exception saying the date value is out of range, with the original
        // as its cause.
        if (e.getErrorCode() == 242)
            return new SQLException("Значение даты выходит за пределы диапазона", e);
        return super.prepareException(e);
    }
}
