/*
 * Runs the SQL held in a script node's descriptor against the database connection node it names,
 * and sends the outcome back as a tagged byte buffer. The execute method decodes the descriptor
 * from the request content and checks that the id resolves to a DatabaseNode. It captures a
 * session connection manager and may run a pre-SQL step first. It then picks one of three modes:
 * analysis through an Advisor, an explain plan, or a plain prepared execution. Each mode hands its
 * statement, result set and update count to sendResult, and the manager is committed and then
 * released.
 */
package inform.agent.db.request;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Advisor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Plan;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.Statement;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.SqlScriptNode;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Выполнение скрипта указанного в узле {@linkplain SqlScriptNode}.
 */
public class ExecuteSqlScriptNode extends AbstractDataRequest {
    public ExecuteSqlScriptNode(final RequestHeader rq) {
        super(rq);
    }

    @Override
    public void execute() throws Throwable {
        SqlScriptNode.Descriptor sqlDescriptor = new SqlScriptNode.Descriptor(getRequestContent());
        Node node = MtdEngine.getNode(sqlDescriptor.getDatabaseId());
        if( node == null ) {
            MtdEngine.throwDetailError("Не найден узел соединения с базой данных", sqlDescriptor.getDatabaseId());
        }
        // When the id is 0 and resolves to a non-database node, the user gets the "not set"
        // message rather than the "not a database connection" one.
        if( !(node instanceof DatabaseNode) ) {
            if( sqlDescriptor.getDatabaseId() == 0 ) {
                MtdEngine.throwDetailError("Не задан узел соединения с базой данных", sqlDescriptor.getDatabaseId());
            }
            MtdEngine.throwDetailError("Узел не является соединением с базой данных", sqlDescriptor.getDatabaseId());
        }

        // The manager is released in the finally block whatever happens, but commit is reached
        // only when every step before it succeeds.
        ConnectionManager connectionManager = ConnectionManager.capture(
            getRequestSessionID(), this, "rq:ExecuteSqlScriptNode"
        );

        try {
            DatabaseConnection connection = connectionManager.getConnection(
                sqlDescriptor.getDatabaseId(), "rq:GetRecordContent:logger"
            );

            String preSql = sqlDescriptor.getPreSql();
            // The pre-SQL runs on its own statement, closed before the main SQL is prepared, so it
            // shares the connection and the later commit with the main SQL.
            if( !Strings.isVoid(preSql) ) {
                Statement statement = connection.createStatement();
                try {
                    statement.setLogDangerSQL();
                    statement.execute(null, preSql);
                    idle();
                }
                finally {
                    statement.close();
                }
            }

            // Analyze takes precedence over explain; only when both flags are off is the SQL
            // actually executed.
            if( sqlDescriptor.analyze() ) {
                Advisor advisor = connection.createAdvisor(sqlDescriptor.getSql());
                try {
                    ResultSet rs = advisor.advise(null);
                    idle();

                    // No statement is passed and the count is -1, so the reply carries only the
                    // advisor rows and warnings from those rows and from the connection.
                    sendResult(connection, null, rs, -1, sqlDescriptor.isCheckWarnings());
                }
                finally {
                    advisor.close();
                }
            }
            else if( sqlDescriptor.explain() ) {
                Plan plan = connection.createExplainPlan(sqlDescriptor.getTrace(), sqlDescriptor.getSql());
                try {
                    PreparedStatement statement = plan.statement();
                    // Parameters are bound to the plan's statement before explain, so placeholders
                    // in the SQL get values.
                    applyParameters(statement, sqlDescriptor.parameters());
                    ResultSet rs = plan.explain(null);
                    idle();
                    sendResult(connection, statement, rs, -1, sqlDescriptor.isCheckWarnings());
                }
                finally {
                    plan.close();
                }
            }
            else {
                PreparedStatement statement = connection.prepareStatement(sqlDescriptor.getSql());
                try {
                    statement.setLogDangerSQL();
                    applyParameters(statement, sqlDescriptor.parameters());
                    // The returned count goes to sendResult; a value of -1 writes no count tag.
                    int uc = statement.execute(null);
                    idle();
                    ResultSet rs = statement.getResultSet();
                    sendResult(connection, statement, rs, uc, sqlDescriptor.isCheckWarnings());
                }
                finally {
                    statement.close();
                }
            }

            // The connection is marked after the commit and only on the success path.
            connectionManager.commit();
            connection.setDirtySqlConsole();
        }
        finally {
            connectionManager.release();
        }
    }

    private void sendResult(
        final DatabaseConnection cn, final PreparedStatement ps, final ResultSet rs, final int updateCount,
        final boolean checkWarnings
    ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(out);

        // Example: an execute returning 3 writes int 3 under tag 21; the analyze and explain paths
        // pass -1 and write nothing there.
        if( updateCount > -1 ) {
            writer.putInt32(21, updateCount);
        }

        if( rs != null ) {
            writeResultSet(writer, rs, 0.0, null);
        }

        if( checkWarnings ) {
            StringBuilder warnings = new StringBuilder();
            // Warnings are gathered in a fixed order: result set, then statement, then connection,
            // one warning per line.
            if( rs != null ) appendWarnings(warnings, rs.getWarnings());
            if( ps != null ) appendWarnings(warnings, ps.getWarnings());
            appendWarnings(warnings, cn.getWarnings());
            // The warnings tag is written only if at least one warning was found.
            if( warnings.length() > 0 ) {
                writer.putString(20, warnings.toString());
            }
        }

        writer.flush();
        // The buffer is passed with out.size(), so only the bytes written so far are sent.
        sendResult(out.internalBuffer(), out.size());
    }

    private void appendWarnings(final StringBuilder to, SQLWarning warnings) {
        while( warnings != null ) {
            to.append(warnings).append('\n');
            warnings = warnings.getNextWarning();
        }
    }

    /**
     * Binds the descriptor's parameters in order to 1-based placeholder positions.
     */
    private void applyParameters(final PreparedStatement statement, final Iterable<SqlScriptNode.Descriptor.Parameter> parameters) throws SQLException {
        int pidx = 1;
        for( SqlScriptNode.Descriptor.Parameter parameter : parameters ) {
            // Null values are bound by type before the switch, so a null parameter of an
            // unsupported type still binds without an error.
            if( parameter.value == null ) {
                statement.setNull(pidx, parameter.type);
            }
            else {
                // Each value must already be of the Java type its parameter type implies, or the
                // cast fails with ClassCastException.
                switch( parameter.type ) {
                    case INTEGER:
                        statement.setInt(pidx, (Integer)parameter.value);
                        break;

                    case DOUBLE:
                        statement.setDouble(pidx, (Double)parameter.value);
                        break;

                    case DATE_TIME:
                        // DATE_TIME passes the Double value as it is, while TIMESTAMP converts it
                        // through DateTime.toSqlTime first.
                        statement.setDateTime(pidx, (Double)parameter.value);
                        break;

                    case TIMESTAMP:
                        statement.setTimestamp(pidx, DateTime.toSqlTime((Double)parameter.value));
                        break;

                    case STRING:
                    case UNICODE:
                        statement.setString(pidx, (String)parameter.value);
                        break;

                    case BOOLEAN:
                        statement.setBoolean(pidx, (Boolean)parameter.value);
                        break;

                    default:
                        throw new InformException("Unsupported parameter type (" + parameter.type + ")");
                }
            }

            // The index advances for null parameters too. With three parameters where the second
            // is null, the calls are set at 1, setNull at 2 and set at 3.
            pidx++;
        }
    }
}
