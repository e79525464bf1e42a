/*
 * Describes database connections and pools a connection for each one. Settings come either from
 * the metadata-database settings in Core and Ini or from tagged node content that load() parses.
 * load() then applies a named DBConf or a root connection, and finally resolves the METABASE type
 * to the real engine. Descriptors are cached per node id in a static map that is guarded by its
 * own lock. Each descriptor owns a free queue, a used collection and atomic counters. connect()
 * reuses a free connection, creates a new one under the limit, or waits on the used collection
 * until releaseConnection() hands a connection back and notifies. The static methods walk the
 * cache to collect pool load, connection lists and statistics.
 */
package inform.agent.db.connect;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AtomicUtils;
import inform.agent.Core;
import inform.agent.DBConf;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.Statistics;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseDescriptor {
    /**
     * Wait budget in milliseconds for connect(). 10000 ms becomes waitLimitNano = 10,000,000,000,
     * which is roughly one hundred 100 ms waits before the pool-full error.
     */
    private static final int WAIT_LIMIT = 10000;

    /**
     * Threshold in milliseconds, compared with the wall-clock time that createConnection() spends
     * building a driver connection.
     */
    private static final int WARN_CONNECT_TIME = 3000;
    private static final long WARN_GET_CONNECT_TIME_NANO = 5 * 1000L * 1000L * 1000L; //5сек
    private static final long WARN_WAIT_CONNECT_TIME_NANO = 1000L * 1000L * 1000L; //1сек

    /**
     * Id 2 makes the constructor take the metabase settings, and tryReload() skips any id at or
     * below it. SEQUENCE_GENERATOR_DB is used here only to label the node as SEQGEN.
     */
    public static final double METADATA_DB = 2;
    public static final double SEQUENCE_GENERATOR_DB = -2;

    /**
     * Tag numbers of the fields in the tagged stream that load() reads.
     * TAG_DATABASE_CONF_CONTENT_STAMP is accepted there but its value is ignored.
     */
    public static final int TAG_DATABASETYPE                   = 1;
    public static final int TAG_LOGIN                          = 2;
    public static final int TAG_PASSWORD                       = 3;
    public static final int TAG_SERVER                         = 4;
    public static final int TAG_AUDIT_ENABLED                  = 5;
    public static final int TAG_AUDIT_DATABASE_PREFIX          = 6;
    public static final int TAG_DATABASE_SCHEME                = 7;
    public static final int TAG_ORACLE_INSTANCE                = 8;
    public static final int TAG_EXTERN_DATABASE                = 9;
    public static final int TAG_TNS                            = 10;
    public static final int TAG_DATAPATH                       = 11;

    public static final int TAG_JDRIVER                        = 13;
    public static final int TAG_JURL                           = 14;
    public static final int TAG_DETAIL_AUDIT_SCHEME            = 15;
    public static final int TAG_DISABLE_REPLICATION            = 16;
    public static final int TAG_DATABASE_CONF                  = 17;
    public static final int TAG_DATABASE_CONF_VERIFIED         = 18;
    public static final int TAG_DATABASE_CONF_CONTENT_STAMP    = 19;
    public static final int TAG_DATABASE_ROOT_ID               = 20;

    private final double nodeId;
    private DatabaseType databaseType;
    /**
     * Keeps the type as it was stored (for example METABASE) after load() swaps databaseType for
     * the real metabase engine kind; getEffectiveDatabaseId() relies on it.
     */
    private DatabaseType loadedDatabaseType;
    private String server;
    private String dataPath;
    private String userName;
    private String password;
    private boolean auditEnabled;
    private String auditScheme;
    private String detailAuditScheme;
    private String scheme;
    private String instance;
    private boolean isExternal;
    private boolean isReplicationDisabled;

    private String jdbcDriver;
    private String jdbcUrl;

    /**
     * Content modification stamp of the node at the last successful load; tryReload() reloads only
     * when the node's stamp differs.
     */
    private long modContentTime;
    private String dbConfName;
    private boolean dbConfVerified;

    /**
     * Id of the root connection whose settings this one inherits; 0 means none.
     */
    private double rootDatabaseId;

    /**
     * Read-only snapshot of one pooled connection, built by gatherActiveConnectionsInfo(); active
     * is true for checked-out connections.
     */
    public static class ConnectionInfo {
        public final int id;
        public final boolean active;
        public final double databaseId;
        public final double creationTime;
        public final Class<?> driver;

        private ConnectionInfo(DatabaseConnection c, boolean active) {
            this.id = c.id;
            this.active = active;
            this.databaseId = c.getDescriptor().getNodeId();
            // The connection's creation time is a Unix time, converted to the DateTime double
            // form.
            this.creationTime = DateTime.fromUnixTime(c.creationTime);
            this.driver = c.getClass();
        }
    }

    /**
     * Set only by createDatabase(): such a descriptor is not in the cache, tryReload() ignores it,
     * and close() destroys its pool.
     */
    private boolean overriden = false;
    /**
     * usedConnections also serves as the monitor that connect() waits on and releaseConnection()
     * notifies.
     */
    private final Queue<DatabaseConnection> freeConnections = new ConcurrentLinkedQueue<DatabaseConnection>();
    private final Collection<DatabaseConnection> usedConnections = new ConcurrentLinkedQueue<DatabaseConnection>();

    /**
     * Keyed by boxed node id. Every check-then-create runs under synchronized(cache), while the
     * static statistics methods iterate it without the lock, relying on ConcurrentHashMap's weakly
     * consistent iteration.
     */
    private static final ConcurrentHashMap<Double, DatabaseDescriptor> cache = new ConcurrentHashMap<Double, DatabaseDescriptor>();

    /**
     * Field updaters give atomic increments on the volatile int fields below without an
     * AtomicInteger object per descriptor; each named field must stay volatile int.
     */
    private static final AtomicIntegerFieldUpdater<DatabaseDescriptor> AFU_connCount =
        AtomicIntegerFieldUpdater.newUpdater(DatabaseDescriptor.class, "connCount");

    private static final AtomicIntegerFieldUpdater<DatabaseDescriptor> AFU_usedCount =
        AtomicIntegerFieldUpdater.newUpdater(DatabaseDescriptor.class, "usedCount");

    private static final AtomicIntegerFieldUpdater<DatabaseDescriptor> AFU_usedCountMax =
        AtomicIntegerFieldUpdater.newUpdater(DatabaseDescriptor.class, "usedCountMax");

    private static final AtomicIntegerFieldUpdater<DatabaseDescriptor> AFU_usedCountMax2 =
        AtomicIntegerFieldUpdater.newUpdater(DatabaseDescriptor.class, "usedCountMax2");

    /**
     * connCount counts open connections, free plus used: it rises on create and falls in
     * realClose_connection(). usedCount counts checked-out connections. usedCountMax and
     * usedCountMax2 are peaks that two readers reset separately.
     */
    private volatile int connCount;
    private volatile int usedCount;
    private volatile int usedCountMax;
    private volatile int usedCountMax2;

    /**
     * Per-descriptor statistics, sliced by statTrySlice() and written by statWrite().
     */
    public final Statistics.WithHistory statistics =
        new Statistics.WithHistory(64*1024, 5 * 1000L);

    /**
     * Picks the metabase address: the DSN for ODBC-style, PostgreSQL, MySQL and H2 kinds, the TNS
     * value for the rest. databaseType must already be set.
     */
    private String getServerByDBType() {
        return (databaseType == DatabaseType.ODBC ||
                databaseType == DatabaseType.MSSQL_ODBC ||
                databaseType == DatabaseType.INSQL_ODBC ||
                databaseType == DatabaseType.POSTGRESQL ||
                databaseType == DatabaseType.MYSQL ||
                databaseType == DatabaseType.H2 ?
            Core.getMetadataDBDSN() :
            Core.getMetadataDBTNS());
    }

    /**
     * For id 2, fills in the metabase settings right away; for any other id the fields stay empty
     * until load() fills them.
     */
    private DatabaseDescriptor(double nodeId) {
        this.nodeId = nodeId;
        if (nodeId == 2) {
            databaseType = DatabaseType.get(Core.getMetadataDBKind());
            loadedDatabaseType = DatabaseType.METABASE;
            server = getServerByDBType();
            userName = Core.getMetadataDBUsername();
            password = Core.getMetadataDBPassword();
            scheme = Ini.MetabaseScheme;
            // An engine that uses a user scheme, with no scheme configured, falls back to the
            // login name as scheme.
            if (databaseType.useUserScheme() && Strings.isVoid(scheme))
                scheme = userName;
        }
    }

    /**
     * Builds a descriptor straight from DatabaseInfo with audit, external and replication flags
     * off. Oracle types get the login as scheme.
     */
    private DatabaseDescriptor(DatabaseInfo dbInfo) {
        this.nodeId = dbInfo.databaseId;
        this.databaseType = dbInfo.databaseType;
        this.loadedDatabaseType = dbInfo.databaseType;
        this.server = dbInfo.server;
        this.userName = dbInfo.userName;
        this.password = dbInfo.password;
        this.auditEnabled = false;
        this.isExternal = false;
        this.isReplicationDisabled = false;
        this.auditScheme = null;
        this.detailAuditScheme = null;
        this.dataPath = null;
        this.scheme = null;
        this.instance = null;
        this.jdbcDriver = dbInfo.jdbcDriver;
        this.jdbcUrl = dbInfo.jdbcUrl;
        this.modContentTime = 0;

        if (databaseType.isOracle()) {
            this.scheme = userName;
        }
    }

    /**
     * Creates the metabase descriptor lazily; the get and put both happen under the cache lock, so
     * concurrent callers share one instance.
     */
    public static DatabaseDescriptor getMetabase() {
        Double id = METADATA_DB;
        DatabaseDescriptor result;
        synchronized (cache) {
            result = cache.get(id);
            if (result == null) {
                result = new DatabaseDescriptor(METADATA_DB);
                cache.put(id, result);
            }
        }
        return result;
    }

    public static DatabaseDescriptor getDatabase(DatabaseInfo dbInfo) {
        Double id = dbInfo.databaseId;
        DatabaseDescriptor result;
        synchronized (cache) {
            result = cache.get(id);
            if (result == null) {
                result = new DatabaseDescriptor(dbInfo);
                cache.put(id, result);
            }
        }
        return result;
    }

    /**
     * Returns an uncached descriptor owned by the caller, who must call close() to release its
     * pool.
     */
    public static DatabaseDescriptor createDatabase(DatabaseInfo dbInfo) {
        DatabaseDescriptor dd = new DatabaseDescriptor(dbInfo);
        dd.overriden = true;
        return dd;
    }

    /**
     * Used while resolving a root connection; loadedNodes holds the ids already visited in the
     * chain. For example, if A has root B and B has root A, loading A adds A, this call adds B,
     * B's load asks for A again and finds it, so it throws. The nested synchronized(cache)
     * succeeds because the lock is reentrant.
     */
    private static DatabaseDescriptor getDatabase(DatabaseNode node, DoubleSet loadedNodes) {
        Double id = node.getId();
        if (loadedNodes.contains(id))
            throw new InformException("Циклическая настройка корневого подключения");
        loadedNodes.add(id);
        DatabaseDescriptor result;
        synchronized (cache) {
            result = cache.get(id);
            if (result == null) {
                result = new DatabaseDescriptor(id);
                try {
                    result.load(new TaggedReader(new ByteArrayInputStream(node.getContent())), loadedNodes);
                    // The stamp is set only after load succeeds, and the put comes afterwards, so
                    // a failed load caches nothing and the next call tries again.
                    result.modContentTime = node.getModificationContentTime();
                } catch (IOException e) {
                    throw InformException.wrap(e);
                }
                cache.put(id, result);
            } else {
                // A cached descriptor is refreshed if its node content has changed since the last
                // load.
                result.tryReload();
            }
        }
        return result;
    }

    public static DatabaseDescriptor getDatabase(DatabaseNode node) {
        Double id = node.getId();
        DatabaseDescriptor result;
        synchronized (cache) {
            result = cache.get(id);
            if (result == null) {
                result = new DatabaseDescriptor(id);
                try {
                    result.load(new TaggedReader(new ByteArrayInputStream(node.getContent())));
                    result.modContentTime = node.getModificationContentTime();
                } catch (IOException e) {
                    throw InformException.wrap(e);
                }
                cache.put(id, result);
            } else {
                result.tryReload();
            }
        }
        return result;
    }

    /**
     * Id 2 maps to the metabase; other ids go through the metadata node, and a node that is not a
     * DatabaseNode is reported through MtdEngine.throwError.
     */
    public static DatabaseDescriptor getDatabase(double databaseId) {
        if (databaseId == 2)
            return getMetabase();
        else {
            Node node = MtdEngine.getValidNode(databaseId);
            if (!(node instanceof DatabaseNode))
                MtdEngine.throwError(databaseId, " не является узлом подключения");
            return ((DatabaseNode) MtdEngine.getValidNode(databaseId)).getDescriptor();
        }
    }

    /**
     * Builds a throwaway descriptor with id 0 that is not cached. With nodeId 0,
     * releaseConnection() closes its connections instead of pooling them.
     */
    public static DatabaseDescriptor getDatabase(TaggedReader reader) {
        DatabaseDescriptor result = new DatabaseDescriptor(0);
        try {
            result.load(reader);
            return result;
        }
        catch (IOException e) {
            throw InformException.wrap(e);
        }
    }

    /**
     * Free connections are reported with active false and used ones with active true; the result
     * is a snapshot that may miss concurrent changes.
     */
    public static Collection<ConnectionInfo> gatherActiveConnectionsInfo() {
        Collection<ConnectionInfo> result = new ArrayList<ConnectionInfo>();
        for (DatabaseDescriptor d : cache.values()) {
            for (DatabaseConnection c : d.freeConnections)
                result.add(new ConnectionInfo(c, false));
            for (DatabaseConnection c : d.usedConnections)
                result.add(new ConnectionInfo(c, true));
        }
        return result;
    }

    public static final class WorkloadInfo {
        public final int used;
        public final int all;
        public final double load;

        WorkloadInfo(int used, int all, double load) {
            this.used = used;
            this.all = all;
            this.load = load;
        }
    }

    /**
     * load is the peak used count divided by Ini.DbConnectionsLimit; with limit 20 and peak 15 it
     * gives 0.75. getAndSet resets each peak, so every call reports the peak since the previous
     * call. Privileged connections may push it above 1.0.
     */
    public static WorkloadInfo poolGatheredWorkloadInfo() {
        double flimit = Ini.DbConnectionsLimit;
        int used = 0;
        int all = 0;
        double maxload = 0;
        for (DatabaseDescriptor d : cache.values()) {
            used += d.usedCount;
            all += d.connCount;
            double load = AFU_usedCountMax.getAndSet(d, 0) / flimit;
            if (load > maxload)
                maxload = load;
        }
        return new WorkloadInfo(used, all, maxload);
    }

    /**
     * Writes one line per descriptor, such as {db:5,all:4,used:2,max:3}, with the id truncated to
     * a long. It resets usedCountMax2, which is separate from the peak used by
     * poolGatheredWorkloadInfo().
     */
    public static void poolGatheredWorkloadInfoSTS(Appendable out) throws IOException {
        for (DatabaseDescriptor d : cache.values()) {
            int used = d.usedCount;
            int all = d.connCount;
            int max = AFU_usedCountMax2.getAndSet(d, 0);
            out
                .append("{db:").append(Long.toString((long) d.nodeId))
                .append(",all:").append(Integer.toString(all))
                .append(",used:").append(Integer.toString(used))
                .append(",max:").append(Integer.toString(max))
                .append("}\n")
                ;
        }
    }

    /**
     * The two counters are read separately without a lock, so under concurrent use the free figure
     * (all minus used) is approximate.
     */
    public void appendPoolInfo(StringBuilder out) {
        int used = usedCount;
        int all = connCount;
        out.append("used:").append(used).append(" free:").append(all - used);
    }

    /**
     * Does nothing when the id is not cached.
     */
    public static void invalidate(double nodeId) throws SQLException {
        DatabaseDescriptor dd = cache.get(nodeId);
        if (dd != null)
            dd.invalidate();
    }

    public static void destroyPools() throws SQLException {
        for (DatabaseDescriptor d : cache.values())
            d.destroyPool();
    }

    public static void checkPools() throws SQLException {
        for (DatabaseDescriptor d : cache.values())
            d.checkPool();
    }

    public double getNodeId() {
        return nodeId;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public String getServer()
    {
        return server;
    }

    public String getDataPath()
    {
        return dataPath;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAuditEnabled() {
        return auditEnabled;
    }

    public String getAuditScheme() {
        return auditScheme;
    }

    public String getDetailAuditScheme() {
        return detailAuditScheme;
    }

    public String getScheme() {
        return scheme;
    }

    public String getInstance() {
        return instance;
    }

    public boolean isExternal() {
        return this.isExternal;
    }

    public boolean isReplicationDisabled() {
        return this.isReplicationDisabled;
    }

    public String getJdbcDriver() {
        return jdbcDriver;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public String getDBConfName() {
        return dbConfName;
    }

    /**
     * A descriptor that is or was METABASE and logs in as the metabase user maps to id 2.
     * Otherwise the root id is returned when set, else the node's own id; for example, node 150
     * with root 120 gives 120.
     */
    public double getEffectiveDatabaseId() {
        return (
            (databaseType == DatabaseType.METABASE || loadedDatabaseType == DatabaseType.METABASE) &&
            Strings.equals(userName, Core.getMetadataDBUsername()) ?
                DatabaseDescriptor.METADATA_DB :
                rootDatabaseId == 0 ? nodeId : rootDatabaseId
        );
    }

    private void appendTableSchemeInstance(String scheme, String rawTableName, StringBuilder rawName) {
        if (scheme != null && !scheme.isEmpty() && rawTableName.indexOf('.') == -1) {
            rawName.append(scheme);
            rawName.append('.');
        }
        rawName.append(rawTableName);
        if (instance != null && !instance.isEmpty()) {
            rawName.append('@');
            rawName.append(instance);
        }
    }

    /**
     * System tables get no scheme prefix, only the instance suffix.
     */
    public void appendSystemTable(String rawTableName, StringBuilder rawName) {
        rawName.append(rawTableName);
        if (instance != null && !instance.isEmpty()) {
            rawName.append('@');
            rawName.append(instance);
        }
    }

    public void appendTableRawName(String rawTableName, StringBuilder rawName) {
        appendTableSchemeInstance(scheme, rawTableName, rawName);
    }

    /**
     * Uses the audit scheme when one is set, otherwise the main scheme.
     */
    public void appendAuditTableRawName(String rawTableName, StringBuilder rawName) {
        if (auditScheme != null && !auditScheme.isEmpty())
            appendTableSchemeInstance(auditScheme, rawTableName, rawName);
        else
            appendTableSchemeInstance(scheme, rawTableName, rawName);
    }

    /**
     * The fallback runs from the detail audit scheme to the audit scheme to the main scheme.
     */
    public void appendDetailAuditTableRawName(String rawTableName, StringBuilder rawName) {
        if (detailAuditScheme != null && !detailAuditScheme.isEmpty())
            appendTableSchemeInstance(detailAuditScheme, rawTableName, rawName);
        else
            appendAuditTableRawName(rawTableName, rawName);
    }

    public String getTableRawName(String rawTableName) {
        StringBuilder rawName = new StringBuilder();
        appendTableRawName(rawTableName, rawName);
        return rawName.toString();
    }

    public void load(TaggedReader reader) throws IOException, TaggedReaderException {
        load(reader, null);
    }

    /**
     * All fields are reset first, so tags missing from the stream leave no values from a previous
     * load; tryReload() reuses the same object. With no type tag the type defaults to METABASE.
     */
    private void load(TaggedReader reader, DoubleSet loadedNodes) throws IOException, TaggedReaderException {
        databaseType = DatabaseType.METABASE;
        loadedDatabaseType = null;
        auditEnabled = false;
        isExternal = false;
        isReplicationDisabled = false;
        auditScheme = null;
        detailAuditScheme = null;
        server = null;
        dataPath = null;
        userName = null;
        password = null;
        scheme = null;
        instance = null;
        jdbcUrl = null;
        jdbcDriver = null;
        dbConfName = null;
        dbConfVerified = false;
        rootDatabaseId = 0;

        // Reads tags until tag 0 ends the stream.
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case TAG_DATABASETYPE:
                    // Setting both keeps the stored type in loadedDatabaseType before any
                    // substitution below.
                    loadedDatabaseType = databaseType = DatabaseType.get(reader.getInt());
                    break;
                case TAG_LOGIN:
                    userName = reader.getAnsi();
                    break;
                case TAG_PASSWORD:
                    password = reader.getAnsi();
                    break;
                case TAG_SERVER:
                // Both tags fill server, and the one read last wins.
                case TAG_TNS:
                    server = reader.getAnsi();
                    break;
                case TAG_DATAPATH:
                    dataPath = reader.getAnsi();
                    break;
                // Flag tags count by their presence alone; no value is read for them.
                case TAG_AUDIT_ENABLED:
                    auditEnabled = true;
                    break;
                case TAG_AUDIT_DATABASE_PREFIX:
                    auditScheme = reader.getAnsi();
                    break;
                case TAG_DETAIL_AUDIT_SCHEME:
                    detailAuditScheme = reader.getAnsi();
                    break;
                case TAG_DATABASE_SCHEME:
                    scheme = reader.getAnsi();
                    break;
                case TAG_ORACLE_INSTANCE:
                    instance = reader.getAnsi();
                    break;
                case TAG_JURL:
                    jdbcUrl = reader.getAnsi();
                    break;
                case TAG_JDRIVER:
                    jdbcDriver = reader.getAnsi();
                    break;
                case TAG_EXTERN_DATABASE:
                    isExternal = true;
                    break;
                case TAG_DISABLE_REPLICATION:
                    isReplicationDisabled = true;
                    break;
                case TAG_DATABASE_CONF:
                    dbConfName = reader.getString();
                    break;
                case TAG_DATABASE_CONF_VERIFIED:
                    dbConfVerified = true;
                    break;
                case TAG_DATABASE_CONF_CONTENT_STAMP:
                    break;
                case TAG_DATABASE_ROOT_ID:
                    rootDatabaseId = reader.getNodeID();
                    break;
            }
        }

        // A named DBConf takes precedence and overrides the connection values read from the
        // stream. Any failure is wrapped in DBConfException together with the configuration name.
        if (!Strings.isVoid(dbConfName))
        {
            try {
                DBConf conf = new DBConf(dbConfName);
                databaseType = DatabaseType.get(conf.dbType);
                userName = conf.login;
                password = conf.password;
                server = conf.server;
                dataPath = conf.firebirdDatapath;
                auditEnabled = conf.auditEnabled;
                scheme = conf.scheme;
                instance = conf.oracleInstance;
                jdbcDriver = conf.jdbcDriver;
                jdbcUrl = conf.jdbcUrl;
                detailAuditScheme = conf.detailAuditScheme;
            } catch (Throwable e) {
                throw new DBConf.DBConfException("Ошибка загрузки подключения из конфигурации " + dbConfName, e);
            }
        }
        else if (rootDatabaseId != 0) {
            Node node = MtdEngine.getNode(rootDatabaseId);
            if (!(node instanceof DatabaseNode))
                throw new InformException("Некорректно настроено корневое подключение");
            // A top-level load seeds the cycle set with its own id; id 0 is left out.
            if (loadedNodes == null) {
                loadedNodes = new DoubleSet();
                if (nodeId != 0)
                    loadedNodes.add(nodeId);
            }

            DatabaseDescriptor rootDescriptor = getDatabase((DatabaseNode) node, loadedNodes);
            if (rootDescriptor == null) {
                throw new InformException("Некорректно настроено корневое подключение");
            }
            databaseType = rootDescriptor.databaseType;
            loadedDatabaseType = rootDescriptor.loadedDatabaseType;
            server = rootDescriptor.server;
            dataPath = rootDescriptor.dataPath;
            userName = rootDescriptor.userName;
            password = rootDescriptor.password;
            if (Strings.isVoid(scheme))
                scheme = rootDescriptor.scheme;
            instance = rootDescriptor.instance;
            jdbcDriver = rootDescriptor.jdbcDriver;
            jdbcUrl = rootDescriptor.jdbcUrl;
        }

        // METABASE is resolved to the configured metabase kind and address. The metabase login is
        // used only when no login was given, and the scheme falls back to Ini.MetabaseScheme and
        // then to the login. INTERBASE drops the scheme.
        switch (databaseType) {
            case METABASE:
                loadedDatabaseType = databaseType;
                databaseType = DatabaseType.get(Core.getMetadataDBKind());
                server = getServerByDBType();
                if (userName == null) {
                    userName = Core.getMetadataDBUsername();
                    password = Core.getMetadataDBPassword();
                }
                if (databaseType.useUserScheme() && Strings.isVoid(scheme)) {
                    scheme = Ini.MetabaseScheme;
                    if (Strings.isVoid(scheme))
                        scheme = userName;
                }
                break;
            case INTERBASE:
                scheme = null;
                break;
        }

        // The instance is appended to table names, so it is kept only for Oracle types.
        if (!databaseType.isOracle())
            instance = null;

        if (loadedDatabaseType == null)
            loadedDatabaseType = databaseType;
    }

    /**
     * Connections in use are only marked obsolete, and releaseConnection() closes them on return;
     * free ones are closed at once, each lowering connCount.
     */
    public void invalidate() throws SQLException {
        Core.logger.info("Invalidate pool {}", this);
        for (DatabaseConnection c : usedConnections) {
            Core.logger.info("{} is used, make obsolete", c);
            c.obsolete = true;
        }
        DatabaseConnection c;
        while ((c = freeConnections.poll()) != null)
            realClose_connection(c);
    }

    /**
     * Only descriptors from createDatabase() tear down their pool; cached ones keep theirs.
     */
    public void close() throws SQLException {
        if (overriden)
            destroyPool();
    }

    private void destroyPool() throws SQLException {
        if (!usedConnections.isEmpty())
            Core.logger.warn("Pool {} has used connections", this);
        invalidate();
    }

    /**
     * maxChecks limits the loop to the starting queue size, so connections put back at the tail
     * are not checked again in an endless loop. With 3 free connections, at most 3 are polled.
     */
    private void checkPool() throws SQLException {
        int maxChecks = freeConnections.size();
        DatabaseConnection c;
        while ((c = freeConnections.poll()) != null) {
            c.fastCheck();
            if (!c.isDirty() && !c.isObsolete())
                freeConnections.offer(c);
            else
                realClose_connection(c);
            if (--maxChecks <= 0)
                break;
        }
    }

    /**
     * Skips the metabase, ids at or below 2 and uncached descriptors, and keeps the old settings
     * when the node is gone. When the stamp differs, it reloads and then invalidates the pool so
     * that connections are reopened with the new settings.
     */
    private void tryReload() {
        if (nodeId <= METADATA_DB || overriden)
            return;
        DatabaseNode node = (DatabaseNode) MtdEngine.getNode(nodeId);
        if (node == null)
            return;
        long nodeTime = node.getModificationContentTime();
        if (nodeTime != modContentTime) {
            try {
                this.load(new TaggedReader(new ByteArrayInputStream(node.getContent())));
                modContentTime = nodeTime;
                this.invalidate();
            } catch (Throwable e) {
                throw InformException.wrap(e);
            }
        }
    }

    /**
     * Reloads under the cache lock first, so the new connection uses current settings. Then it
     * picks the driver class for the type; ORACLE_ODBC shares the Oracle class.
     */
    private DatabaseConnection createConnection() throws SQLException {
        synchronized (cache) {
            tryReload();
        }
        long startConnectTime = System.currentTimeMillis();
        DatabaseConnection result;
        switch (databaseType) {
            case ORACLE_ODBC:
            case ORACLE: 	          result = new inform.agent.db.connect.oracle.Connection(this); break;
            case ODBC:                result = new inform.agent.db.connect.odbc.Connection(this); break;
            case INSQL_ODBC:
            case MSSQL_ODBC:          result = new inform.agent.db.connect.mssql.Connection(this); break;
            case JDBC:                result = new inform.agent.db.connect.generic.Connection(this); break;
            case POSTGRESQL:          result = new inform.agent.db.connect.postgresql.Connection(this); break;
            case MYSQL:               result = new inform.agent.db.connect.mysql.Connection(this); break;
            case H2:                  result = new inform.agent.db.connect.h2.Connection(this); break;
            default: throw new InformException(String.format("Неизвестный тип БД: %s", databaseType));
        }
        long connectTime = System.currentTimeMillis() - startConnectTime;
        if (connectTime >= WARN_CONNECT_TIME)
            Core.logger.warn("! Долгое подключение к базе {} мсек {} {}",
                Long.valueOf(connectTime),
                this
        );
        return result;
    }

    private static final AtomicLong totalWaitTimeNano = new AtomicLong();
    private static final AtomicInteger totalWaitsCount = new AtomicInteger();

    /**
     * Converts the running nanosecond total to milliseconds.
     */
    public static long getCurrentTotalWaitTime() {
        return totalWaitTimeNano.get()/1000000;
    }

    public static int getCurrentTotalWaitsCount() {
        return totalWaitsCount.get();
    }

    /**
     * Each polled connection gets fastCheck(); dirty or obsolete ones are closed and skipped.
     * Returns null once the queue is empty.
     */
    private DatabaseConnection pollFreeConnection() {
        DatabaseConnection result;
        while ((result = freeConnections.poll()) != null) {
            result.fastCheck();
            if (!result.isDirty() && !result.isObsolete())
                break;
            realClose_connection(result);
        }
        return result;
    }

    private String dumpUsedConnections() {
        StringBuilder result = new StringBuilder();
        for (DatabaseConnection c : usedConnections)
            result.append(c).append(" used by: ").append(c.usedBy).append('\n');
        return result.toString();
    }

    /**
     * A ServerSideHost may supply its own login descriptor, and the call is passed on with a null
     * host so it does not repeat. Otherwise the loop reuses a free connection, creates one while
     * connCount is below the limit, or waits on usedConnections. The pool-full error is thrown
     * once the total wait exceeds the limit.
     */
    private DatabaseConnection connect(
        ServerSideHost ssHost, int limit, int wait_limit_ms, String who, boolean freshNeed
    ) throws SQLException {
        if (!Strings.isVoid(dbConfName) && !dbConfVerified)
            throw new InformException("Подключение из конфигурации "+dbConfName+" не верифицированно");

        long startGetConnectNanoTime = System.nanoTime();
        if (ssHost != null) {
            DatabaseDescriptor db = ssHost.getDBLogin(this);
            if (db != null)
                return db.connect(null, limit, wait_limit_ms, who, freshNeed);
        }
        // Milliseconds to nanoseconds; 10000 ms gives 10,000,000,000 ns.
        long waitLimitNano = wait_limit_ms * (1000L*1000L);
        long waitTimeNano = 0;
        DatabaseConnection result;
        boolean fresh = false;
        do {
            result = pollFreeConnection();
            if (result == null) {
                if (connCount < limit) {
                    result = createConnection();
                    AFU_connCount.incrementAndGet(this);
                    fresh = true;
                } else {
                    if (waitTimeNano > waitLimitNano) {
                        Core.logger.warn(
                            this+" pool usage details:\n"+dumpUsedConnections()
                        );
                        throw new InformException(
                            "Cannot obtain DB connection. Pool is full, all connections used."
                        );
                    }

                    long startWaitingNanoTime = System.nanoTime();
                    synchronized (usedConnections) {
                        try {
                            // Waits at most 100 ms; a notify from releaseConnection() wakes it
                            // sooner.
                            usedConnections.wait(100);
                        } catch (InterruptedException e) {
                            throw InformException.wrap(e);
                        }
                    }
                    long durationNanoTime = System.nanoTime() - startWaitingNanoTime;
                    totalWaitTimeNano.addAndGet(durationNanoTime);
                    totalWaitsCount.incrementAndGet();
                    waitTimeNano += durationNanoTime;
                }
            }
        } while (result == null);
        long getConnectNanoTime = System.nanoTime() - startGetConnectNanoTime;
        // When a fresh connection is needed, a reused one is closed (count minus one) and replaced
        // (count plus one), so connCount stays the same.
        if (freshNeed && !fresh)
        {
            realClose_connection(result);
            result = createConnection();
            AFU_connCount.incrementAndGet(this);
        }
        // The connection is prepared for the caller before it joins the used set; the used count
        // and both peaks then go up.
        result.beforeReturnFromPool(who);
        usedConnections.add(result);
        int uc = AFU_usedCount.incrementAndGet(this);
        AtomicUtils.updateMaximum(AFU_usedCountMax, uc, AFU_usedCount, this);
        AtomicUtils.updateMaximum(AFU_usedCountMax2, uc, AFU_usedCount, this);
        if (waitTimeNano > WARN_WAIT_CONNECT_TIME_NANO)
            Core.logger.warn(
                "Performance leak. Waiting for DB connection pool in ({}ms).",
                 Long.valueOf(waitTimeNano / (1000 * 1000))
            );
        if (getConnectNanoTime > WARN_GET_CONNECT_TIME_NANO)
            Core.logger.warn("! Долгий поиск подключения к базе {}мсек {} {}",
                Long.valueOf(getConnectNanoTime/(1000*1000)),
                this
            );
        // Tells the host the total time spent getting the connection, waiting included.
        if (ssHost != null)
            ssHost.standing(getConnectNanoTime);
        return result;
    }

    /**
     * Gets 8 slots above the normal limit, so privileged work can still connect when ordinary
     * callers have filled the pool. It is asserted to apply only to ids at or below 2.
     */
    public DatabaseConnection connectPrivileged(String who) throws SQLException {
        assert this.nodeId <= METADATA_DB;
        return connect(null, Ini.DbConnectionsLimit + 8, WAIT_LIMIT, who, false);
    }

    public DatabaseConnection connect(ServerSideHost ssHost, String who, boolean freshNeed)
        throws SQLException {
        return connect(ssHost, Ini.DbConnectionsLimit, WAIT_LIMIT, who, freshNeed);
    }

    public DatabaseConnection connect(ServerSideHost ssHost, String who) throws SQLException {
        return connect(ssHost, who, false);
    }

    /**
     * Attaches the connection to the manager after taking it with the manager's host.
     */
    public DatabaseConnection connect(AbstractConnectionManager manager, String who, boolean freshNeed)
        throws SQLException {
        DatabaseConnection result = connect(manager.getSSHost(), who, freshNeed);
        result.attach(manager);
        return result;
    }

    /**
     * Releasing a connection not in the used set only logs a stack trace; the anonymous
     * exception's empty toString leaves just the frames. A healthy connection of a descriptor with
     * a nonzero id goes back to the free queue, otherwise it is closed. notify wakes one thread
     * waiting in connect().
     */
    void releaseConnection(DatabaseConnection connection) {
        if (!usedConnections.remove(connection)) {
            Exception stack = new Exception() {
                public String toString() {
                    return "";
                }
            };
            StringWriter sw = new StringWriter();
            stack.printStackTrace(new PrintWriter(sw, true));
            Core.logger.warn("Connection {} is already detached from {}:{}",
                connection, this, sw.toString());
        } else {
            AFU_usedCount.decrementAndGet(this);
            if (nodeId != 0 && !connection.isDirty() && !connection.isObsolete()) {
                connection.usedBy = null;
                freeConnections.offer(connection);
            } else {
                realClose_connection(connection);
            }
            synchronized  (usedConnections) {
                usedConnections.notify();
            }
        }
    }

    /**
     * Lowers the open count before closing, so the counter drops even if real_Close fails.
     */
    private void realClose_connection(DatabaseConnection connection) {
        AFU_connCount.decrementAndGet(this);
        connection.real_Close();
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(this.databaseType);
        result.append('[');
        appendNodeName(result);
        result.append(']');
        return result.toString();
    }

    /**
     * Labels the two special ids, and shows any other id as a number.
     */
    public void appendNodeName(StringBuilder result) {
        if (nodeId == METADATA_DB)
            result.append("META");
        else if (nodeId == SEQUENCE_GENERATOR_DB)
            result.append("SEQGEN");
        else
            result.append(NumberConverter.doubleToString(nodeId));
    }

    /**
     * The caption is looked up once and cached in nodeName, with ??? when no name is found. Any
     * error is logged and a placeholder with the id is returned.
     */
    public String getCaption() {
        String idStr = NumberConverter.doubleToString(nodeId);
        try {
            if (nodeName == null)
            {
                if (nodeId == METADATA_DB)
                    nodeName = "База данных метаданных";
                nodeName = MtdEngine.getNodeName(nodeId);
                if (nodeName == null)
                    nodeName = "???";
            }
            if (nodeId == METADATA_DB)
                return nodeName;
            else
                return nodeName + " [" + idStr + "]";
        } catch (Throwable e) {
            Core.logger.error("DatabaseDescriptor.toString [" + idStr + "]", e);
            return "? [" + idStr + "]";
        }
    }

    public static void statTrySlice(long time) {
        for (DatabaseDescriptor d : cache.values())
            d.statistics.trySlice(time);
    }

    public static void statWrite(long from, long to, TaggedWriter out) throws IOException {
        for (DatabaseDescriptor d : cache.values())
            d.statistics.write(from, to, out, d.nodeId);
    }

    /**
     * When no scheme is set, the previous login becomes the scheme before the credentials change.
     * For example, with user A and an empty scheme, setDBLogin("B", p) leaves scheme A, so table
     * names keep resolving to A.
     */
    public void setDBLogin(String login, String password) {
        if (scheme == null || scheme.isEmpty())
            scheme = userName;
        this.userName = login;
        this.password = password;
    }

    private static final Pattern RG_URL = Pattern.compile("//([^/]+)/(.+)");
    private static final Pattern RG_HOST = Pattern.compile("([^:]+):(\\d+)");

    /**
     * Two descriptors are compatible only when they have the same type and their hosts are equal
     * after trimming and ignoring case; a missing host on either side gives false.
     */
    public static boolean isCompatible(DatabaseDescriptor d1, DatabaseDescriptor d2) {
        if (d1.databaseType != d2.databaseType)
            return false;
        String host1 = d1.getHost();
        if (Strings.isVoid(host1))
            return false;
        String host2 = d2.getHost();
        if (Strings.isVoid(host2))
            return false;
        return host1.trim().equalsIgnoreCase(host2.trim());
    }

    /**
     * JDBC prefers the URL over the server field. A value not starting with // is first converted
     * through Core.odbcDSNtoURL. For example, //db1:5432/name gives db1 and db1:1521 gives db1;
     * text matching neither pattern is returned whole.
     */
    public String getHost() {
        String server;
        if (databaseType == DatabaseType.JDBC) {
            server = getJdbcUrl();
            if (Strings.isVoid(server))
                server = getServer();
        } else {
            server = getServer();
        }
        if (Strings.isVoid(server))
            return null;
        String url;
        if (server.startsWith("//"))
            url = server;
        else
            url = Core.odbcDSNtoURL(server);
        if (Strings.isVoid(url))
            return null;
        Matcher m;

        if (url.startsWith("//")) {
            m = RG_URL.matcher(url);
            if (m.matches()) {
                String host = m.group(1);
                // strip the port, if any
                m = RG_HOST.matcher(host);
                if (m.matches())
                    host = m.group(1);
                return host;
            }
        }
        else {
            m = RG_HOST.matcher(url);
            if (m.matches())
                return m.group(1);
        }
        return url;
    }

    /**
     * Chooses the description in order: configuration name, then the given url, then the host.
     */
    public String getLogConnectionString(String url) {
        if (!Strings.isVoid(dbConfName))
            return "dbConf: " + dbConfName;
        if (url != null)
            return "url: " + url;
        return  " url: " + getHost();
    }

    /**
     * Caches the caption name after the first lookup in getCaption().
     */
    private String nodeName = null;
}
