/*
 * Builds an H2 JDBC URL from the descriptor's server string and opens it. A "mem:" server becomes
 * an in-memory database, named by its first item or "microservice", that is kept alive after the
 * last connection closes. Outside embedded mode, other non-"tcp:" servers are mount-point file
 * paths that are checked and resolved through Core.mountfs. Default cache, MVCC, write-delay and
 * close-delay options are appended unless already present, and each new connection registers the
 * to_date alias. The class also supplies the H2 schema, explain plans, prepared statements and
 * unique-violation detection.
 */
package inform.agent.db.connect.h2;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Plan;
import inform.agent.db.connect.h2.schema.Scheme;
import inform.agent.db.schema.DbScheme;
import inform.agent.scripts.SSContext;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

public class Connection extends DatabaseConnection {
    /**
     * Given in MB, while H2's cache_size is in KB, so the appended value is 128 * 1024 = 131072.
     */
    private static final int CACHE_SIZE = 128; // in MB
    private static final String TCP = "tcp:";
    private static final String MEM = "mem:";
    private static final String DEFAULT_NAME = "microservice";

    public Connection(DatabaseDescriptor descriptor) throws InformException, SQLException {
        super(descriptor);
    }


    @Override
    protected String connectionString() {
        return descriptor.getServer() + "@" + descriptor.getUserName();
    }

    @Override
    protected java.sql.Connection establishConnection() throws SQLException, InformException {
        String ss = descriptor.getServer();
        if (ss == null || ss.isEmpty()) {
            throw new SQLException("Не задано имя БД H2");
        }

        boolean keepActive = false;
        if (ss.startsWith(MEM)) {
            String url = ss.substring(MEM.length());
            String[] items = url.split(";");
            // The in-memory name is the text before the first ';'. An empty name keeps any
            // parameters but takes the default name, e.g. "mem:;X=1" splits into "" and "X=1" and
            // becomes "mem:microservice;X=1", and plain "mem:" becomes "mem:microservice".
            if (items == null || items.length == 0 || Strings.isVoid(items[0])) {
                if (items != null && items.length > 1) {
                    StringBuilder nn = new StringBuilder();
                    nn.append(MEM).append(DEFAULT_NAME);
                    if (items != null) {
                        for (int i = 1; i < items.length; i++) {
                            nn.append(';').append(items[i]);
                        }
                    }
                    ss = nn.toString();
                } else {
                    ss = MEM + DEFAULT_NAME;
                }
            } else if (items.length > 1) {
                throw new InformException("Соединение с базой данный в памяти с передачей параметров запрещено,\n" +
                        "переданные параметры: " + String.join(";", Arrays.stream(items, 1, items.length).toArray(String[]::new)));
            }
            // если БД в памяти, то не следует её закрывать, иначе БД будет удалена
            keepActive = true;
        } else if (!Ini.EmbeddedMode && !ss.startsWith(TCP)) {
            // A file server must carry a mount point, which needs a ':'. tcp URLs and embedded
            // mode keep the server string as given.
            if (!ss.contains(":")) {
                throw new InformException("Не задана точка монтирования для '" + descriptor.getLogConnectionString(ss) + "'");
            }
            try {
                // файл БД старого формата (.h2.db) без файла нового формата (.mv.db) новым драйвером не открывается
                if (!Ini.H2Legacy) {
                    // The legacy check uses the path without options, e.g. "d:/db;X=1" checks for
                    // "d:/db.h2.db" and "d:/db.mv.db".
                    int index = ss.indexOf(';');
                    String checkPath;
                    if (index < 0) {
                        checkPath = ss;
                    } else {
                        checkPath = ss.substring(0, index);
                    }

                    File checkFile = new File(Core.mountfs.resolvePath(checkPath + ".h2.db"));
                    if (checkFile.exists()) {
                        checkFile = new File(Core.mountfs.resolvePath(checkPath + ".mv.db"));
                        if (!checkFile.exists()) {
                            throw new InformException("Попытка открытия файла БД старого формата новым драйвером СУБД H2. " +
                                    "Для подключения к старой версии БД (" + ss + ") используйте параметр командной строки агента --db.h2.legacy");
                        }
                    }
                }

                // The resolved path keeps any ';' options. The new driver gets an explicit "file:"
                // prefix and the legacy one the bare path.
                Core.mountfs.checkPath(ss);
                if (!Ini.H2Legacy) {
                    ss = "file:" + Core.mountfs.resolvePath(ss);
                } else {
                    ss = Core.mountfs.resolvePath(ss);
                }
            } catch (Exception e) {
                // Any failure in checking or resolving, including the InformExceptions above, goes
                // through InformException.wrap.
                throw InformException.wrap(e);
            }
        }
        // Options are looked up in the lower-cased string taken before any appends, so an option
        // the user gave, in any letter case, is never overridden by a default.
        String lss = ss.toLowerCase();
        if (!lss.contains("cache_size=")) {
            ss += ";cache_size=" + (CACHE_SIZE * 1024);
        }
        if (Ini.H2Legacy) {
            if (!lss.contains("mvcc=")) {
                ss += ";mvcc=true";
            }
        }

        if (Ini.H2SyncCommit) {
            if (!lss.contains("write_delay=")) {
                ss += ";WRITE_DELAY=0";
            }
        }
        if (keepActive) {
            if (!lss.contains("db_close_delay=")) {
                ss += ";DB_CLOSE_DELAY=-1";
            }
        }

        String url = "jdbc:h2:" + ss;
        java.sql.Connection c = DriverManager.getConnection(url, descriptor.getUserName(), descriptor.getPassword());
        // The alias is created on every new connection, and the statement is closed even if
        // creating it fails.
        Statement st = c.createStatement();
        try {
            Compat.init(st);
        } finally {
            st.close();
        }
        return c;
    }

    @Override
    public DbScheme openScheme(String name) {
        // The scheme shares this connection's JDBC metadata.
        return new Scheme(name, this, jdbcMetadata);
    }

    @Override
    protected Plan newExplainPlan(boolean trace, String sqlText) throws SQLException, InformException {
        // Runs "explain", or "explain analyze" when trace is set, on the statement text, and the
        // plan is the query's result set.
        return new Plan(prepareStatement("explain " + (trace ? "analyze " : "") + sqlText)) {
            @Override
            public inform.agent.db.connect.ResultSet explain(SSContext ssContext) throws SQLException {
                return statement.executeQuery(ssContext);
            }
        };
    }

    @Override
    public boolean isUniqueIndexConstraintException(SQLException ex) {
        // 23505 - нарушение уникального индекса или первичного ключа
        return "23505".equals(ex.getSQLState());
    }


    @Override
    protected PreparedStatement newPreparedStatement(String comment, String sql) throws SQLException {
        // Wraps the raw JDBC statement in the H2 subclass so that its result sets get the CLOB
        // handling.
        return new PreparedStatement(comment, sql, connection.prepareStatement(sql), this);
    }
}
