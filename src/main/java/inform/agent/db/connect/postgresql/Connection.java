/*
 * PostgreSQL connection that checks the server string, opens a JDBC connection with autocommit
 * off, and creates the driver-specific statement and scheme objects. Prepared statements get a
 * fetch size of 1024 rows, or 4 when the BLOBS hint is given. Transactions are ended only by
 * explicit commit or rollback, and unique-key violations are recognised by SQLSTATE 23505. Batch
 * inserts use the driver's copy API taken from the underlying PGConnection.
 */
package inform.agent.db.connect.postgresql;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.BatchInsertEngine;
import inform.agent.db.BatchInsertEnginePGSQL;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.FetchHint;
import inform.agent.db.connect.Plan;
import inform.agent.db.connect.Statement;
import inform.agent.db.connect.postgresql.schema.Scheme;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.types.SqlDataType;
import inform.agent.scripts.SSContext;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import java.util.regex.Pattern;

import org.postgresql.PGConnection;

public class Connection
        extends DatabaseConnection {
    /**
     * Accepts a server string of the form "//host[:port]/db". For example "//dbhost:5432/sales"
     * matches, while "dbhost/sales" (no leading slashes) and "//dbhost/" (no database) do not.
     */
    private static final Pattern RG_SSRV = Pattern.compile("//[^/:]+(:\\d+)?/[^/]+");

    public Connection(DatabaseDescriptor descriptor)
            throws InformException, SQLException {
        super(descriptor);
        anycaseFixationNeed = true;
    }

    @Override
    protected String connectionString() {
        // Produces server@user, for example "//dbhost:5432/sales@agent".
        return descriptor.getServer() + '@' + descriptor.getUserName();
    }

    @Override
    protected inform.agent.db.connect.PreparedStatement newPreparedStatement(String comment, String sql)
            throws SQLException {
        java.sql.PreparedStatement preparedStatement = connection.prepareStatement(sql);
        // The fetch size is a hint to the driver about how many rows to fetch per round trip.
        preparedStatement.setFetchSize(1024);
        return new inform.agent.db.connect.postgresql.PreparedStatement(comment, sql, preparedStatement, this);
    }

    @Override
    protected inform.agent.db.connect.PreparedStatement newPreparedStatement(String comment, String sql, FetchHint hint)
            throws SQLException {
        switch (hint) {
            case BLOBS:
                java.sql.PreparedStatement preparedStatement = connection.prepareStatement(sql);
                // Rows that carry BLOBs are fetched four at a time rather than 1024.
                preparedStatement.setFetchSize(4);
                return new PreparedStatement(comment, sql, preparedStatement, this);
            default:
                return newPreparedStatement(comment, sql);
        }
    }

    @Override
    protected Plan newExplainPlan(boolean trace, String sqlText) throws SQLException, InformException {
        // With trace on, the text becomes "explain(analyse, buffers, timing, costs, verbose)
        // <sql>", and ANALYSE makes PostgreSQL actually execute the statement. Without trace it
        // becomes "explain(costs, verbose) <sql>". The plan is returned as an ordinary result set.
        return new Plan(prepareStatement("explain(" + (trace ? "analyse, buffers, timing, " : "") + "costs, verbose) " + sqlText)) {
            @Override
            public inform.agent.db.connect.ResultSet explain(SSContext ssContext)
                    throws SQLException {
                return statement.executeQuery(ssContext);
            }
        };
    }

    /**
     * Формирует уникальное имя коммуникационного канала с сервером
     *
     * @return имя коммуникационного канала
     */
    private String getAppName() {
        StringBuilder r = new StringBuilder();
        // Ini.AgentName is used when Ini.AgentID is void. The "@" server part is added only when
        // Ini.ServerID is set. For example, agent "A1", server "S", process 42, node 3 and
        // connection id 7 give "A1@S_p42n3#7".
        if (Strings.isVoid(Ini.AgentID))    r.append(Ini.AgentName); else r.append(Ini.AgentID);
        if (!Strings.isVoid(Ini.ServerID))  r.append('@').append(Ini.ServerID);
        long nodeID = (long) descriptor.getNodeId();
        r.append("_p").append(Ini.ProcessID).append('n').append(nodeID).append('#').append(id);
        return r.toString();
    }

    @Override
    protected java.sql.Connection establishConnection()
            throws SQLException, InformException {
        String ss = descriptor.getServer();
        // The void check runs first so a missing server gets its own message before the format
        // check.
        if ((ss == null) || ss.isEmpty()) {
            throw new SQLException("Не задано имя БД PostgreSQL " + descriptor.getLogConnectionString(null));
        }
        if (!RG_SSRV.matcher(ss).matches()) {
            throw new SQLException("Неверный формат имени БД PostgreSQL (ожидается: \"//<host>[:<port>]/<db>\")");
        }

        String url = "jdbc:postgresql:" + descriptor.getServer();

        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException ex) {
            throw InformException.detail(ex, descriptor.getLogConnectionString(null));
        }

        Properties connInfo = new Properties();
        connInfo.setProperty("user", descriptor.getUserName());
        connInfo.setProperty("password", descriptor.getPassword());
        connInfo.setProperty("ApplicationName", getAppName());
        // The value 0 disables the driver's cache of server-side prepared statements.
        connInfo.setProperty("preparedStatementCacheQueries", "0");

        java.sql.Connection result = DriverManager.getConnection(url, connInfo);
        // Autocommit is off, so every change waits for an explicit commit or rollback on this
        // connection.
        result.setAutoCommit(false);
        return result;
    }

    @Override
    public void commitForReleaseSelectLocks() throws SQLException {
        // Ends the transaction by committing it.
        commit();
    }

    @Override
    public DbScheme openScheme(String name) {
        return new Scheme(name, this, jdbcMetadata);
    }

    @Override
    public void restoreTransactionAfterException(boolean commit)
            throws SQLException {
        if (commit) {
            // Either branch ends the current transaction. A PostgreSQL transaction that has hit an
            // error rejects further statements until it is ended.
            commit();
        } else {
            rollback();
        }
    }

    @Override
    public boolean isUniqueIndexConstraintException(SQLException ex) {
        // 23505 is PostgreSQL's SQLSTATE for a unique constraint violation.
        return "23505".equals(ex.getSQLState());
    }

    @Override
    protected inform.agent.db.connect.CallableStatement newCallableStatement(String comment, String sql)
            throws SQLException {
        return new CallableStatement(comment, sql, connection.prepareCall(sql), this);
    }

    @Override
    protected void custom_PreparedStatement_setNull(java.sql.PreparedStatement statement, int parameterIndex, SqlDataType type)
            throws SQLException {
        switch (type) {
            case BLOB:
                // BLOB nulls are typed as BINARY and DATE_TIME nulls as TIMESTAMP. Any other type
                // goes to the inherited handling.
                statement.setNull(parameterIndex, Types.BINARY);
                break;
            case DATE_TIME:
                statement.setNull(parameterIndex, Types.TIMESTAMP);
                break;
            default:
                super.custom_PreparedStatement_setNull(statement, parameterIndex, type);
                break;
        }
    }

    @Override
    public void setAllConstraintsDeferred(SSContext ssContext)
            throws SQLException {
        // When the flag is already set no statement is sent, so repeated calls do nothing.
        if (deferredCheckConstraints) {
            return;
        }

        super.setAllConstraintsDeferred(ssContext);
        Statement statement = createStatement();
        try {
            statement.execute(ssContext, "set constraints all deferred");
        } finally {
            // A failure to close is only logged, so it cannot replace an exception thrown by
            // execute.
            try {
                statement.close();
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
        }
    }

    @Override
    public BatchInsertEngine createBatchInsertEngine(AbstractConnectionManager connectionManager)
            throws SQLException {
        // The assert is checked only when assertions are enabled. Otherwise a non-PGConnection
        // fails at the cast.
        assert (connection instanceof PGConnection);
        return new BatchInsertEnginePGSQL(connectionManager, this, ((PGConnection) connection).getCopyAPI());
    }
}
