/*
 * Wraps an existing DatabaseConnection so that it can stand in for it under a different
 * descriptor. The wrapped connection is passed to the superclass constructor and also kept in
 * rootConnection. Almost every database-specific operation is forwarded to that wrapped
 * connection, including statement registration, statement and plan creation, scheme opening,
 * exception handling, session killing and batch inserts. The proxy keeps its own copy of the
 * connection string and its own dirty and auto-commit flags.
 */
package inform.agent.db.connect;

import inform.adt.InformException;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.BatchInsertEngine;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.types.SqlDataType;
import inform.agent.scripts.SSContext;

import java.sql.Connection;
import java.sql.SQLException;

public class ProxyDatabaseConnection extends DatabaseConnection {
    /**
     * Read once in the constructor; connectionString() returns this stored copy rather than asking
     * the wrapped connection again.
     */
    private final String connectionString;
    /**
     * Receives every forwarded call; assigned only in the constructor.
     */
    private final DatabaseConnection rootConnection;

    public ProxyDatabaseConnection(DatabaseDescriptor descriptor,
            DatabaseConnection connection) {
        super(descriptor, connection);
        // Uses the wrapped connection's protected accessor, which is reachable because both
        // classes share a package.
        this.connectionString = connection.connectionString();
        this.rootConnection = connection;
    }

    @Override
    protected String connectionString() {
        return connectionString;
    }

    @Override
    protected Connection establishConnection() throws InformException {
        return super.connection;
    }

    @Override
    void registerStatement(AbstractStatement statement) {
        rootConnection.registerStatement(statement);
    }

    @Override
    void unregisterStatement(AbstractStatement statement) {
        rootConnection.unregisterStatement(statement);
    }

    @Override
    public void setAutoCommit() throws SQLException {
        this.dirty = true;
        this.autoCommitMode = true;
        rootConnection.setAutoCommit();
    }

    @Override
    public DbScheme openScheme(String schemeName) {
        return rootConnection.openScheme(schemeName);
    }

    @Override
    public boolean isUniqueIndexConstraintException(SQLException ex) {
        return rootConnection.isUniqueIndexConstraintException(ex);
    }

    @Override
    protected void killSessionImpl(String reason) {
        rootConnection.killSessionImpl(reason);
    }

    @Override
    protected boolean internal_Check() throws SQLException {
        return rootConnection.internal_Check();
    }

    @Override
    public SQLException prepareException(SQLException e) {
        return rootConnection.prepareException(e);
    }

    @Override
    protected PreparedStatement newPreparedStatement(String poolSign, String sql)
            throws SQLException {
        // The statement is built by the wrapped connection, with poolSign and SQL passed through
        // unchanged, so its type and pooling follow that connection.
        return rootConnection.newPreparedStatement(poolSign, sql);
    }

    @Override
    protected CallableStatement newCallableStatement(String poolSign,
            String sql) throws SQLException {
        return rootConnection.newCallableStatement(poolSign, sql);
    }

    @Override
    protected Plan newExplainPlan(boolean reduceForm, String sqlText)
            throws SQLException, InformException {
        return rootConnection.newExplainPlan(reduceForm, sqlText);
    }

    @Override
    protected Advisor newAdvisor(String scheme) throws SQLException,
            InformException {
        return rootConnection.newAdvisor(scheme);
    }

    @Override
    protected boolean explainLastSql(String message, StringBuilder sb)
            throws SQLException {
        return rootConnection.explainLastSql(message, sb);
    }

    @Override
    protected void generateToString(StringBuilder sb) {
        if (rootConnection != null) {
            rootConnection.generateToString(sb);
        } else {
            super.generateToString(sb);
        }
    }

    @Override
    public void setAllConstraintsDeferred(SSContext ssContext)
            throws SQLException {
        rootConnection.setAllConstraintsDeferred(ssContext);
    }

    @Override
    public void commitForReleaseSelectLocks() throws SQLException {
        rootConnection.commitForReleaseSelectLocks();
    }

    @Override
    public void restoreTransactionAfterException(boolean err)
            throws SQLException {
        rootConnection.restoreTransactionAfterException(err);
    }

    @Override
    protected void custom_PreparedStatement_setNull(java.sql.PreparedStatement ps,
            int parameterIndex, SqlDataType informType) throws SQLException {
        rootConnection.custom_PreparedStatement_setNull(ps, parameterIndex,
                informType);
    }

    @Override
    public BatchInsertEngine createBatchInsertEngine(
            AbstractConnectionManager mgr) throws SQLException {
        return rootConnection.createBatchInsertEngine(mgr);
    }
}
