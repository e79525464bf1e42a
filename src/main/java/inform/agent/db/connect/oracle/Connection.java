/*
 * Opens and manages one Oracle database session for the agent. The JDBC URL is built from the
 * descriptor's server, which must look like //host[:port]/service, and the session is tuned right
 * after connecting. The program, process, terminal and SID values recorded while connecting are
 * the state that killSessionImpl later uses from a separate connection to find and kill this
 * session, and that generateToString shows. The class also runs explain plans and SQL Access
 * Advisor tasks on the session, checks liveness, strips Oracle prefixes from user-raised errors,
 * and wraps prepared and callable statements in Oracle-specific classes.
 */
package inform.agent.db.connect.oracle;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.connect.Advisor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Plan;
import inform.agent.db.connect.oracle.schema.Scheme;
import inform.agent.db.schema.DbScheme;
import inform.agent.scripts.AdminNotifier;
import inform.agent.scripts.SSContext;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.slf4j.impl.AsmoLogger;

public class Connection extends DatabaseConnection {
    /**
     * Accepts "//db1:1521/orcl" or "//db1/orcl"; a server without the leading slashes, such as
     * "db1:1521/orcl", fails the check.
     */
    private static final Pattern RG_SSRV = Pattern.compile("//[^/:]+(:\\d+)?/[^/]+");
    private static final int OPTIMAL_ROW_PREFETCH = 128;
    /**
     * Oracle error number 1 is the unique constraint violation (ORA-00001).
     */
    private static final int UNIQUE_INDEX_CONSTR_ORACLE_ERROR = 1;
    /**
     * In seconds; applied on servers of major version 11 or later.
     */
    private static final int DDL_LOCK_TIMEOUT = 15;

    private StructDescriptor _sdCache;


    /**
     * Built once per connection object by storing a dummy JGeometry and taking its descriptor;
     * later calls return the cached descriptor.
     */
    StructDescriptor geometryDescriptor() throws SQLException {
        if (_sdCache == null) {
            JGeometry g = new JGeometry(0, 0, 0);
            STRUCT st = JGeometry.store(g, connection);
            _sdCache = st.getDescriptor();
        }
        return _sdCache;
    }

    public Connection(DatabaseDescriptor descriptor) throws SQLException, InformException {
        super(descriptor);
    }

//------------------------------------------------------------------------

    @Override
    protected String connectionString() {
        return descriptor.getServer() + "@" + descriptor.getUserName();
    }

    private java.sql.Connection createConnection(Properties connInfo) throws SQLException, InformException {
        // connectionError always throws, so a missing or malformed server stops here before any
        // property is set.
        String ss = descriptor.getServer();
        if (ss == null || ss.isEmpty())
            connectionError("Не задано имя сервиса Oracle", null);
        if (!RG_SSRV.matcher(ss).matches())
            connectionError("Неверный формат имени сервиса Oracle (ожидается: \"//<host>[:<port>]/<service>\")", null);

        connInfo.setProperty("user", descriptor.getUserName());
        connInfo.setProperty("password", descriptor.getPassword());
        connInfo.setProperty("charSet", "Cp1251");
        connInfo.setProperty("characterEncoding", "Cp1251");
        loadJdbcDriver();
        // Example: with OCI off and server //db1:1521/orcl, the URL is
        // jdbc:oracle:thin:@//db1:1521/orcl.
        String url = "jdbc:oracle:" + (Ini.OCI ? "oci" : "thin") + ":@" + ss;
        java.sql.Connection c;
        try {
            c = DriverManager.getConnection(url, connInfo);
        } catch (SQLException e) {
            // Only ORA-12705 (an invalid NLS environment) is retried. The JVM default locale is
            // switched to English for the single retry and restored in finally, even when the
            // retry fails.
            if (e.getErrorCode() != 12705 && !e.getMessage().contains("ORA-12705"))
                throw e;

            Core.logger.error(null, e);
            Locale l = Locale.getDefault();
            try {
                Locale.setDefault(Locale.ENGLISH);
                c = DriverManager.getConnection(url, connInfo);
            } finally {
                Locale.setDefault(l);
            }
        }
        return c;
    }

    private String getAppName() {
        // Example: with no AgentID, ProcessID 42 and ServerID S1, the result is the fixed prefix,
        // then " p42@S1"; with an AgentID, that ID replaces the prefix and process part.
        StringBuilder r = new StringBuilder();
        if (Strings.isVoid(Ini.AgentID)) {
            r.append("ASMO Agent").append(" p").append(Ini.ProcessID);
        } else
            r.append(Ini.AgentID);

        if (!Strings.isVoid(Ini.ServerID))
            r.append('@').append(Ini.ServerID);

        return r.toString();
    }

    @Override
    protected java.sql.Connection establishConnection() throws SQLException, InformException {
        try {
            Properties connInfo = new Properties();
            // The same three values are stored in fields, so that killSessionImpl can match this
            // session's row in v$session; the terminal is this connection's id.
            connInfo.setProperty("v$session.program", program = getAppName());
            connInfo.setProperty("v$session.process", process = Integer.toString(Ini.ProcessID));
            connInfo.setProperty("v$session.terminal", terminal = Integer.toString(id));
            java.sql.Connection c = createConnection(connInfo);
            // The statement cache is enabled only when a nonzero size is configured.
            if (Ini.DbStatementCacheSize != 0) {
                ((OracleConnection) c).setImplicitCachingEnabled(true);
                ((OracleConnection) c).setStatementCacheSize(Ini.DbStatementCacheSize);
            }
            ((OracleConnection) c).setDefaultRowPrefetch(OPTIMAL_ROW_PREFETCH);

            Statement stmt = c.createStatement();
            try {
                // The server version picks the sort: RUSSIAN_AI (accent-insensitive) from version
                // 10 on, plain RUSSIAN before. All NLS settings go in one ALTER SESSION, and the
                // numeric separators are forced to '.,' only when no locale is configured.
                int major = c.getMetaData().getDatabaseMajorVersion();
                StringBuilder sql = new StringBuilder();
                sql.append("alter session set nls_sort = ").append(major >= 10 ? "RUSSIAN_AI" : "RUSSIAN");
                if (Strings.isVoid(Ini.Locale))
                    sql.append(" nls_numeric_characters = '.,'");
                sql.append(" nls_date_format = 'DD.MM.YYYY'");
                stmt.execute(sql.toString());
                if (major >= 11)
                    stmt.execute("alter session set ddl_lock_timeout = " + DDL_LOCK_TIMEOUT);

                // SQL trace via event 10046 at the configured level. The trace file id falls back
                // to AgentID, is quoted as an SQL literal, and is skipped when both are empty.
                if (Ini.Oratrace) {
                    String OratraceFileId = Ini.OratraceFileId;
                    if (OratraceFileId == null || OratraceFileId.isEmpty())
                        OratraceFileId = Ini.AgentID;
                    if (OratraceFileId == null || OratraceFileId.isEmpty())
                        Core.logger.info("Oratrace Enabled, Level: " + Ini.OratraceLevel);
                    else {
                        OratraceFileId = DatabaseCaps.ORACLE.c_string2sql(OratraceFileId);
                        Core.logger.info("Oratrace Enabled, Level: " + Ini.OratraceLevel + " FileId: " + OratraceFileId);
                        stmt.execute("alter session set tracefile_identifier=" + OratraceFileId);
                    }
                    stmt.execute("alter session set max_dump_file_size = unlimited");
                    stmt.execute("alter session set timed_statistics = true");
                    stmt.execute("alter session set events '10046 trace name context forever, level " + Ini.OratraceLevel + "'");
                }
                // Keeps full row-source statistics for the whole session, which the allstats
                // output of explainLastSql relies on; Plan.close then leaves this setting alone.
                if (Ini.DbExplainLongSql)
                    stmt.execute("alter session set statistics_level = all");

                // %.0f prints the double node id without decimals, e.g. 1234.0 becomes "1234".
                String setClientInfoSQL = String.format("call DBMS_APPLICATION_INFO.SET_CLIENT_INFO('%s - %.0f')", Ini.AgentID, descriptor.getNodeId());
                stmt.execute(setClientInfoSQL);

                // A failure to read the SID is only logged. On success the cached toString is
                // dropped, so the next one includes the new sid.
                try {
                    java.sql.ResultSet resultSet = stmt.executeQuery("select sys_context('USERENV', 'SID') from dual");
                    try {
                        if (resultSet.next()) {
                            sessionSID = resultSet.getLong(1);
                            toStringCache = null;
                            Core.logger.log(AsmoLogger.Level.INFO, "Соединено " + this, null, this);
                        }
                    } finally {
                        resultSet.close();
                    }
                } catch (Throwable e) {
                    Core.logger.error(null, e);
                }
            } finally {
                // Errors from closing the setup statement are logged so they do not hide the
                // connection result.
                try {
                    stmt.close();
                } catch (Throwable e) {
                    Core.logger.error(null, e);
                }
            }
            return c;
        } catch (SQLException ex) {
            // connectionError always throws, so null is never actually returned.
            connectionError("Невозможно создать соединение", ex);
            return null;
        }
    }

    /**
     * Always throws. Example message: "<msg> node: 17 dbConf: main", or "<msg> node: 17 service:
     * //h/s" when no dbConf name is set, or just the node when the server is also null.
     */
    private void connectionError(String msg, Throwable cause) throws SQLException {
        StringBuilder buf = new StringBuilder();
        buf.append(msg);
        buf.append(" node: ");
        buf.append((long) descriptor.getNodeId());
        String ss = descriptor.getDBConfName();
        if (!Strings.isVoid(ss)) {
            buf.append(" dbConf: ").append(ss);
        } else {
            ss = descriptor.getServer();
            if (ss != null) {
                buf.append(" service: ");
                buf.append(ss);
            }
        }
        throw new SQLException(buf.toString(), cause);
    }

    /**
     * Registers a new driver instance on every connection attempt; any failure becomes a
     * connectionError.
     */
    void loadJdbcDriver() throws SQLException {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (Exception ex) {
            connectionError("Ошибка загрузки JDBC драйвера Oracle", ex);
        }
    }

//------------------------------------------------------------------------

    private String program;
    /**
     * process and terminal are set in establishConnection and used by killSessionImpl.
     */
    private String process;
    private String terminal;
    /**
     * Zero until the SID query in establishConnection succeeds; generateToString omits the sid
     * while it is zero.
     */
    private long sessionSID;

    @Override
    protected void killSessionImpl(String cause) {
        // Uses a fresh connection with default session identifiers, so this session's own row is
        // the one being looked up. The serial# must match exactly one row; zero or several rows
        // log a warning and return without killing. Every exception is caught and logged.
        Core.logger.info("KILL SESSION {}, cause: {}", this, cause);
        try {
            Properties connInfo = new Properties();
            java.sql.Connection c = createConnection(connInfo);
            try {
                // Stays 0 only when the lookup returns early; in that case the kill is never
                // issued.
                long serial = 0;
                String query = "SELECT serial# FROM v$session WHERE sid=? AND process=? AND program=? AND terminal=?";
                Core.logger.info("\tFETCHING serial#: {} [{},{},{},{}]", query, sessionSID, process, program, terminal);
                java.sql.PreparedStatement ps = c.prepareStatement(query);
                try {
                    ps.setLong(1, sessionSID);
                    ps.setString(2, process);
                    ps.setString(3, program);
                    ps.setString(4, terminal);
                    java.sql.ResultSet rs = ps.executeQuery();
                    try {
                        if (rs.next()) {
                            serial = rs.getLong(1);
                            if (rs.next()) {
                                Core.logger.warn("TOO MANY serial# FOR {}", this);
                                return;
                            }
                        } else {
                            Core.logger.warn("CANNOT FIND serial# FOR {}", this);
                            return;
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
                Statement st = c.createStatement();
                try {
                    // Example: sid 123 and serial 4567 give ALTER SYSTEM KILL SESSION '123,4567'
                    // IMMEDIATE.
                    String killer = "ALTER SYSTEM KILL SESSION '" + sessionSID + "," + serial + "' IMMEDIATE";
                    Core.logger.info("\tKILLING SESSION: {}", killer);
                    st.execute(killer);
                } finally {
                    st.close();
                }
            } finally {
                c.close();
                AdminNotifier.execute(String.format("Принудительное завершение сессии Oracle\n[sid=%d, process=%s, program=%s, terminal=%s]\nпричина:%s", sessionSID, process, program, terminal, cause));
            }
        } catch (Throwable e) {
            Core.logger.error(this + "-KILL", e);
        }
    }

    @Override
    protected boolean internal_Check() throws SQLException {
        Statement st = connection.createStatement();
        try {
            java.sql.ResultSet rs = st.executeQuery("SELECT sysdate FROM dual");
            try {
                if (rs.next()) {
                    rs.getObject(1);
                    return !rs.wasNull();
                }
                return false;
            } finally {
                rs.close();
            }

        } finally {
            st.close();
        }
    }

//------------------------------------------------------------------------

    @Override
    protected Plan newExplainPlan(boolean trace, String sqlText) throws SQLException, InformException {
        // In trace mode the statement itself is run and its actual cursor statistics are read
        // afterwards. Otherwise it is wrapped in EXPLAIN PLAN under a statement id from
        // Core.generateId, e.g. EXPLAIN PLAN SET STATEMENT_ID='...' FOR select ....
        StringBuilder sql = new StringBuilder();
        if (trace)
            sql.append(sqlText);
        else {
            String statementId = NumberConverter.doubleToString(Core.generateId());
            sql.append("EXPLAIN PLAN SET STATEMENT_ID='").append(statementId).append("' FOR ").append(sqlText);
        }
        // Set before preparing, so that execution in trace mode collects row-source statistics;
        // close restores typical unless DbExplainLongSql keeps the session at all.
        execute("alter session set statistics_level = all");
        return new Plan(prepareStatement(sql.toString())) {
            inform.agent.db.connect.PreparedStatement ps;

            @Override
            public inform.agent.db.connect.ResultSet explain(SSContext ssContext) throws SQLException {
                if (trace) {
                    // All rows are fetched, so the statement finishes before display_cursor
                    // reports the last cursor run in this session.
                    statement.execute(ssContext);
                    inform.agent.db.connect.ResultSet rs = statement.getResultSet();
                    if (rs != null) {
                        int rc = 0;
                        while (rs.next())
                            rc++;
                    }
                    ps = prepareStatement("SELECT * FROM table(dbms_xplan.display_cursor(null,null,'ALLSTATS LAST'))");
                    return ps.executeQuery(ssContext);
                } else {
                    statement.execute(ssContext);
                    // dbms_xplan.display with no arguments reads the most recent plan in the plan
                    // table, which is the one just written.
                    ps = prepareStatement("SELECT * FROM table(dbms_xplan.display)");
                    return ps.executeQuery(ssContext);
                }
            }

            @Override
            public void close() {
                // The display query is closed first; the statistics level is reset next, with
                // errors only logged; the base close runs last.
                if (ps != null)
                    ps.close();

                if (!Ini.DbExplainLongSql)
                    try {
                        execute("alter session set statistics_level = typical");
                    } catch (SQLException e) {
                        Core.logger.error("plan.close", e);
                    }

                super.close();
            }
        };
    }

//------------------------------------------------------------------------

    private static final AtomicInteger TASK_ID_GEN = new AtomicInteger();


    @Override
    protected Advisor newAdvisor(String sqlText) throws SQLException, InformException {
        // Counter shared across all connections, so task names are unique within one JVM run: "1",
        // "2" and so on.
        String task_id = Integer.toString(TASK_ID_GEN.incrementAndGet());
        // Single quotes are doubled so the text fits inside a PL/SQL string literal, e.g. it's
        // becomes it''s; newlines become spaces.
        String preparedSql = sqlText.replaceAll("'", "''").replaceAll("\n", " ");
        return new Advisor() {
            inform.agent.db.connect.PreparedStatement ps;

            @Override
            public inform.agent.db.connect.ResultSet advise(SSContext ssContext) throws SQLException {
                // The session's NLS settings change here, so setDirty is called right after.
                execute("alter session set nls_numeric_characters = '.,'");
                setDirty();
                // QUICK_TUNE creates an advisor task named by task_id; its recommendations are
                // then read from user_advisor_actions by that same name.
                execute("begin DBMS_ADVISOR.QUICK_TUNE(DBMS_ADVISOR.SQLACCESS_ADVISOR, '" + task_id + "', '" + preparedSql + "'); end;");
                ps = prepareStatement("SELECT command, attr1, attr2, attr3, attr4 FROM user_advisor_actions WHERE task_name = ?");
                ps.setString(1, task_id);
                return ps.executeQuery(ssContext);
            }

            @Override
            public void close() {
                try {
                    // The task is deleted even if advise was never called; a delete failure is
                    // logged and the display statement is still closed.
                    execute("begin DBMS_ADVISOR.DELETE_TASK('" + task_id + "'); end;");
                } catch (SQLException e) {
                    Core.logger.error("advisor", e);
                }
                if (ps != null)
                    ps.close();
            }
        };
    }

    private void execute(String sql) throws SQLException {
        // A new plain statement is created for each command and closed in finally, even when the
        // command fails.
        Statement stmt = connection.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

//------------------------------------------------------------------------

    @Override
    protected boolean explainLastSql(String prefix, StringBuilder out) throws SQLException {
        // The prefix is appended before the query runs. A newline follows every row except the
        // first, so rows A, B, C give "AB\nC\n". The method always returns true; SQL errors
        // propagate to the caller.
        out.append(prefix);
        Statement st = connection.createStatement();
        try {
            java.sql.ResultSet rs = st.executeQuery("SELECT * FROM table(dbms_xplan.display_cursor(NULL,NULL,'allstats advanced -projection -alias -outline last'))");
            try {
                boolean first = true;
                while (rs.next()) {
                    out.append(rs.getString(1));
                    if (!first)
                        out.append('\n');
                    first = false;
                }
            } finally {
                rs.close();
            }
        } finally {
            st.close();
        }
        return true;
    }

//------------------------------------------------------------------------

    @Override
    public DbScheme openScheme(String name) {
        return new Scheme(name, this, jdbcMetadata);
    }

//------------------------------------------------------------------------

    @Override
    protected void generateToString(StringBuilder builder) {
        // Example suffix: ",thin,sid:123", or just ",oci" before the SID is known.
        builder.append(Ini.OCI ? ",oci" : ",thin");
        if (sessionSID != 0)
            builder.append(",sid:").append(sessionSID);
    }

//------------------------------------------------------------------------

    @Override
    public boolean isUniqueIndexConstraintException(SQLException ex) {
        return ex.getErrorCode() == UNIQUE_INDEX_CONSTR_ORACLE_ERROR;
    }

//------------------------------------------------------------------------

    @Override
    public SQLException prepareException(SQLException e) {
        int code = e.getErrorCode();
        if (20000 <= code && code <= 20999) {  // код, используемый для ошибок пользователя
            String msg = e.getMessage();
            if (msg != null) {
                int from = msg.indexOf(':') + 1;
                int to = msg.indexOf("ORA-", from);
                if (to < 0)
                    to = msg.length();
                return new SQLException(msg.substring(from, to).trim(), e.getSQLState(), e.getErrorCode(), e);
            }
        }
        return super.prepareException(e);
    }

//------------------------------------------------------------------------

    @Override
    protected inform.agent.db.connect.CallableStatement newCallableStatement(String comment, String sql) throws SQLException {
        // The casts require the driver to return Oracle statement types; the Oracle wrappers use
        // these typed interfaces for Oracle-specific binds.
        return new CallableStatement(comment, sql, (OracleCallableStatement) connection.prepareCall(sql), this);
    }

    @Override
    protected inform.agent.db.connect.PreparedStatement newPreparedStatement(String comment, String sql) throws SQLException {
        return new PreparedStatement(comment, sql, (OraclePreparedStatement) connection.prepareStatement(sql), this);
    }

    @Override
    public void setAllConstraintsDeferred(SSContext ssContext) throws SQLException {
        // Does nothing when constraints are already deferred. Otherwise the base logic runs first,
        // then the session issues SET CONSTRAINTS ALL DEFERRED; errors from closing the statement
        // are only logged.
        if (deferredCheckConstraints)
            return;
        super.setAllConstraintsDeferred(ssContext);
        inform.agent.db.connect.Statement statement = createStatement();
        try {
            statement.execute(ssContext, "set constraints all deferred");
        } finally {
            try {
                statement.close();
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
        }
    }
}
