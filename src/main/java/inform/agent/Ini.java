/*
 * Process-wide settings kept as mutable public static fields, read and assigned directly with no
 * accessors or synchronization. Some fields carry defaults in their declarations; the rest start
 * at Java's zero, false or null. The only method, blobfsId, derives a path-friendly identifier
 * from the metabase database name and scheme.
 */
package inform.agent;

import inform.adt.Strings;
import inform.agent.db.connect.DatabaseType;

import java.util.regex.Pattern;

public class Ini {

    /**
     * Ports and other int settings without an initializer hold 0 until something assigns them.
     */
    public static int ClientConnectionPort;
    public static int AgentManagerPort;
    public static boolean Alone = false;
    public static String AloneName;
    public static String IniFileName;
    public static boolean ConsoleDialog = false;
    public static String ExeFileName;
    public static String RootPath;
    public static String LogFolderPath;
    public static String HomePath;
    public static String LicensePath;

    /**
     * blobfsId reads four of these settings: MetabaseDBKind is passed to DatabaseType.get, while
     * MetabaseDB together with MetabaseScheme or MetabaseLogin forms the returned identifier.
     */
    public static String MetabaseDBTypeName;
    public static int MetabaseDBKind;
    public static String MetabaseDB;
    public static String MetabaseLogin;
    public static String MetabasePassword;

    public static boolean DebugMode = false;
    public static boolean SafeMode = false;
    public static String SafeModeUserName;
    public static boolean TraceSql = false;
    public static boolean AuditAll = false;

    public static String MetabaseScheme;
    public static String MetabaseLogScheme;

    public static String MasterUser;

    public static String JvmDebug;
    public static String OracleHome;
    public static String JvmClassPath;
    public static String MetabaseDBTNS;
    public static boolean VerboseReplication = false;
    public static boolean NoUpdateClientInfo = false;
    public static String JVM;
    public static String MinClientVersion;
    public static String MaxClientVersion;
    public static int JavaHeapMax;
    public static boolean AutoConfirmAutoupdateClient = false;
    public static boolean DisableJavaSchedJobs = false;
    public static String JavaSchedJobFolders;

    public static String KeyStore;
    public static boolean StrictUpdateClient = false;
    public static String AgentID;
    public static String ServerID;
    public static int ProcessID;
    
    public static int ServerIdGeneratorNo;
    public static String ServerIdGeneratorDB;
    public static String ServerIdGeneratorDBType;
    public static String ServerIdGeneratorSchem;
    public static String ServerIdGeneratorPassword;
    public static int ServerIdGeneratorDBKind;
    public static String ServerIdGeneratorFunction;

    public static String PatchPath;
    public static String PatchConfPath;
    public static String UpdateMirrors;

    public static String jwtKeysDir;

    public static boolean verbose = false;

    public static boolean Oratrace = false;
    public static int OratraceLevel;
    public static String OratraceFileId;
    /**
     * Declared defaults such as this one, DbConnectionsLimit = 32, ConnectionLifetime = 600000 and
     * ConnectionCheckInterval = 60000 stay in force when nothing assigns another value.
     */
    public static int MaxThreads = 24;
    public static boolean ReadonlyMode = false;
    public static String AgentName;

    public static int NewVersionNotifyPeriod;
    public static int WarnLongTimeSql;
    
    public static int MaxConnectionCount;
    
    public static int tzoffset;

    public static boolean SchemeShapesOrderedFormat = false;

    public static boolean SyncLog;

    public static boolean TraceHttp;

    public static String SysLogFileName;

    public static String DebugMail;

    public static int DbConnectionsLimit = 32;

    public static boolean TraceScheme;
    public static boolean SchemeTailEmpty;

    public static int ConnectionLifetime = 600000;

    public static int ConnectionCheckInterval = 60000;
    
    public static boolean CleanupBlobFS = false;

    public static boolean OCI;

    public static boolean DbKillSession = false;

    public static boolean DbExplainLongSql = false;

    public static boolean GetClientLogOnLogin;

    public static boolean StatSlices;
    
    public static int DbStatementCacheSize;

    public static boolean DisableLog;

    public static boolean EmbeddedMode;

    public static boolean SkipRestructureIfUnchanged = false;

    public static boolean Unix;

    public static String ComputerDomainName;

    public static boolean JMemLimitDisable;

    public static String Locale;

    public static String BackupFileName;
    public static boolean BackupMode = false;
    public static boolean SkipCheckReferringIntegrityReplication;

    public static String MetabaseDBConf;
    public static String DBConfFileName;

    public static int srqlCount;
    public static String DumpPath;

    public static boolean AutoRollback = false;

    public static int WorkerID = 0;

    public static boolean WebDebugInfo = false;

    public static boolean DebugVersion;

    public static boolean Web = false;
    public static boolean Wasm = false;
    public static boolean WasmNoAD = false;
    public static String WasmLogin;
    public static boolean WasmDebug = false;
    public static String WasmArgs;

    public static boolean UsePersistentSessions = false;

    public static int ReplSample = 0;

    public static boolean TraceBlobFS = false;

    /**
     * The only boolean here declared true; every other boolean starts false, either explicitly or
     * by Java default.
     */
    public static boolean EnableCascadingDeleteCheck = true;

    public static String AnonHttpNodes;
    public static String ADProxy;
    public static String AD_DC;
    public static String GssService;
    public static String HttpService;
    public static String GssKeyTab;
    public static String WWW_AUTHORIZATION_TYPE;
    public static String AgentWelcome;

    public static boolean ReplSaveStream = false;

    public static boolean H2SyncCommit;
    public static boolean H2Legacy;

    public static int extHttpPort;
    public static int extHttpsPort;
    
    public static String FQDN;

    /**
     * httpAuth takes one of the three HTTP_AUTH_* codes and starts at HTTP_AUTH_DEFAULT (0). The
     * codes are plain ints, so the field does not restrict what value is stored.
     */
    public static final int HTTP_AUTH_DEFAULT = 0;
    public static final int HTTP_AUTH_ON = 1;
    public static final int HTTP_AUTH_OFF = 2;
    public static int httpAuth = HTTP_AUTH_DEFAULT;

    /**
     * The constant evaluates to 1024 * 1024 = 1048576, while httpRequestHeaderSize starts at 0.
     */
    public static final int MAX_HTTP_REQUEST_HEADER_SIZE = 1024 * 1024;
    public static int httpRequestHeaderSize = 0;

    public static String conversionServiceHost;
    /**
     * The port defaults to 4999, while conversionServiceHost and conversionServiceAgent start as
     * null.
     */
    public static int conversionServicePort = 4999;
    public static String conversionServiceAgent;
    
    public static boolean builtInServiceUser = false;

    public static boolean libraryMode = false;

    public static String authorizedKeysPath;
    public static boolean authorizedKeysOff = false;
    
    public static boolean skipCheckIntegrity;

    public static String ldapHost;
    public static String ldapGroup;
    public static String ldapAuthDN;
    public static String ldapAuthPassword;
    public static String ldapBaseDN;
    public static String ldapUserAttr;
    public static String ldapGroupsAttr;
    public static boolean ldapQueryGroups = false;

    /**
     * The timeout, validity, length and fail-count settings below all start at 0, and the three
     * password flags start false.
     */
    public static int autoDisconnectTime = 0;
    public static int authPeriodValidity = 0;
    public static int authAdminPeriodValidity = 0;
    public static int authPasswordMinLength = 0;
    public static int authPasswordAdminLength = 0;
    public static int authPasswordServiceLength = 0;
    public static int authFailCount = 0;
    public static int authDelayAfterFailedLoginMinutes = 0;
    public static boolean authPasswordComplex = false;
    public static boolean authPasswordDifferent = false;
    public static boolean authPasswordNotEmpty = false;

    public static boolean useTlsOverTcp = false;

    public static String wasmVer;

    /**
     * Takes MetabaseScheme, but switches to MetabaseLogin when Strings.isVoid reports the scheme
     * void and the type returned for MetabaseDBKind reports useUserScheme.
     */
    public static String blobfsId()
    {
        String scheme = MetabaseScheme;
        if(Strings.isVoid(scheme))
            if(DatabaseType.get(MetabaseDBKind).useUserScheme())
                scheme = MetabaseLogin;
        // Pattern.quote wraps "/\:*" in \Q...\E, which Java regex also honours inside a character
        // class, so the class matches '/', '\', ':' and '*' literally.
        String bad = Pattern.quote("/\\:*");
        // Drops a leading run of those characters, then turns each remaining run into one '_'. For
        // MetabaseDB "//host:1521/orcl" and scheme "APP": "//host:1521/orcl_APP" becomes
        // "host:1521/orcl_APP", then "host_1521_orcl_APP".
        return (MetabaseDB + "_" + scheme).replaceAll("^["+bad+"]+", "").replaceAll("["+bad+"]+", "_");
    }
}
