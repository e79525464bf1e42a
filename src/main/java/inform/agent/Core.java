/*
 * Holds the agent's process-wide state and lifecycle entry points as static members of a class
 * that is never instantiated. The lifecycle runs in sequence: init redirects standard streams and
 * sets the locale, mount points and JWT trust; JNI_startAgent loads JDBC drivers, applies the
 * server node's time zone and binds the Netty listener; JNI_agentMainThread starts the scheduler;
 * JNI_inMainLoop is polled for hooks, GC load and statistics; JNI_beginStopAgent and then
 * JNI_stopAgent shut it down. The stop flag and reason share the Core.class lock, and log output
 * is locked on the level-name array. Other members read /proc figures, derive client limits from
 * licences and metadata, and check client keys.
 */
package inform.agent;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Memory;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.TimeInfo;
import inform.adt.TimeZoneHost;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TagVersionInfo;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.am.Telemeter;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.files.BFS;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;
import inform.agent.net.MultiProtocolServerHandler;
import inform.agent.net.RequestExecutor;
import inform.agent.sched.Sched;
import inform.agent.scripts.AsmoJsContextFactory;
import inform.agent.scripts.License;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.metadata.MetadataLibrary;
import inform.agent.web.AsyncExecutor;
import inform.agent.web.JWT;
import inform.common.Base64BinString;
import inform.common.IdGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.slf4j.impl.AsmoLogger;

public class Core {

    /**
     * Уровень логгирования для трассировки работы агента
     */
    public static final int DEBUG = 0;

    /**
     * Уровень логгирования для информационных сообщений
     */
    public static final int INFO = 1;

    /**
     * Уровень логгирования для различного рода предупреждений
     */
    public static final int WARN = 2;

    /**
     * Уровень логгирования для различного рода сообщений об ошибках
     */
    public static final int ERROR = 3;

    /**
     * Уровень логгирования для sql-сообщений, связанных с определением БД
     */
    public static final int DDL = 4;

    /**
     * Уровень логгирования для запросов, open-call и ассоциированных ошибок
     * в них. Для SQL-ошибок - только внешных. Технические сообщения..
     */
    public static final int DANGER = 5;

    /**
     * Уровень логгирования для security
     */
    public static final int SEC = 6;

    /**
     * Минимальный уровень логгирования
     */
    public static final int CURRENT_LOG_LEVEL = INFO;
    /**
     * Cast to AsmoLogger so Std2Log can log with an explicit AsmoLogger.Level; class
     * initialization fails with ClassCastException if the binding returns another logger type.
     */
    public static final org.slf4j.impl.AsmoLogger logger = (AsmoLogger) org.slf4j.LoggerFactory.getLogger("Asmo");
    /**
     * ID для текущей точки (Основная задача, текущий элемент...)
     */
    public static final int CONSTANT_ID_ACTUAL_POINT = -7;

    /**
     * Время в милисекундах, после которого отдельный запрос к БД считается
     * медленным и помечается в логе сообщением
     */
    public static final int WARN_LONG_TIME_SQL = 30 * 1000;

    /**
     * Время в милисекундах, после которого очередная статистика агента выводится в лог и обнуляется
     */
    private static final int STAT_PRINT_INTERVAL = 60 * 1000;

    public static int serverVersionMajor = 0;
    public static int serverVersionMinor = 0;
    public static int serverVersionRelease = 0;
    public static int platformVersion = 0;

    /**
     * Интервал(в миллисекундах) выдачи дампа для зависших потоков
     */
    public static final int THREAD_HANG_DUMP_CALLSTACK_INTERVAL = 5 * 60 * 1000;

    /**
     * Порог(милисекунды) запросов для спливания статистики на короткие запросы
     */
    public static final int SHORT_REQUEST_TRESHOLD = 5000;

    /**
     * Mount-point table filled by init from its mountPoints argument, plus a "temp" entry when
     * none was given.
     */
    public static final Vfs mountfs = new Vfs();
    /**
     * Blob storage table filled by init; each entry gets a name, a path and a root directory.
     */
    public static final Vfs blobfs = new Vfs();

    /**
     * Признак, что статистика была модифицирована и требуется ее сброс в лог
     */
    private static volatile boolean statModified = false;

    /**
     * Глобальный объект со статистикой работы
     */
    public static final Statistics stat = new Statistics() {
        @Override
        protected void modified() {
            // Any change to the statistics marks them dirty, which makes JNI_inMainLoop slice them
            // and later print a summary.
            statModified = true;
        }
    };

    public static final SSContext.DefaultContext defaultContext = new SSContext.DefaultContext();
    public static final AsmoJsContextFactory asmoJsContextFactory = new AsmoJsContextFactory();

    /**
     * Asks DateTime on every call, so a zone set during JNI_startAgent is reflected here.
     */
    public static final TimeZoneHost serverTimeZoneHost = new TimeZoneHost() {
        @Override
        public int getTimeZoneOffset() {
            return DateTime.serverZoneOffset();
        }
    };

    /**
     * Set to true by JNI_startAgent only when the server node enables time zone handling.
     */
    public static boolean isTimeZoneConversionUsed = false;


    public static int getMetadataDBKind() {
        return Ini.MetabaseDBKind;
    }

    /**
     * Indexed by the level constants, so the order must match their values 0 to 6; the array also
     * serves as the lock for console and log-file output.
     */
    private static final String[] LOG_LEVEL_NAMES = {"DEBUG", "INFO", "WARN", "ERROR", "DDL", "DANGER", "SEC"};
    /**
     * The console as it was before Core.init redirected System.out into the logger.
     */
    private static final PrintStream logConsole = new PrintStream(new FileOutputStream(FileDescriptor.out), true, TaggedWriter.UTF8);
    /**
     * Path given to setLogPath; when null the log file is LogFolderPath/agent.log.
     */
    private static String logPath;
    /**
     * Opened lazily by writeLogLine in append mode and closed by setLogPath; null while no file is
     * open.
     */
    private static FileOutputStream logFile;

    /**
     * One record a call: time, level and text, to the log file (LogFolderPath/agent.log unless
     * setLogPath named another) and to the console.
     */
    public static void writeLogLine(int level, String line) {
        // Formatting happens outside the lock so only output is serialized; a level outside 0..6,
        // such as 9, is printed as "9".
        String record = String.format("%s %s %s%n", DateTime.toLogString(DateTime.currentDateTime()),
                level >= 0 && level < LOG_LEVEL_NAMES.length ? LOG_LEVEL_NAMES[level] : Integer.toString(level), line);
        // Same lock as setLogPath, so a path change can't close the stream during a write and two
        // records can't interleave.
        synchronized (LOG_LEVEL_NAMES) {
            // Uses the saved console stream rather than System.out, so records still reach the
            // terminal after init redirects System.out into the logger.
            logConsole.print(record);
            try {
                // The file opens on the first record once a path is known; if neither logPath nor
                // LogFolderPath is set, records go to the console only and the open is retried on
                // every call.
                if (logFile == null && (logPath != null || !Strings.isVoid(Ini.LogFolderPath))) {
                    File file = logPath != null ? new File(logPath) : new File(Ini.LogFolderPath, "agent.log");
                    // Creates missing parent folders; the absolute form gives a parent even for a
                    // bare file name.
                    file.getAbsoluteFile().getParentFile().mkdirs();
                    logFile = new FileOutputStream(file, true);
                }
                if (logFile != null)
                    logFile.write(record.getBytes(TaggedWriter.UTF8));
            } catch (IOException x) {
                // An I/O failure is reported on the console and the record is not retried.
                logConsole.println(x);
            }
        }
    }

    public static void setLogPath(String path) {
        synchronized (LOG_LEVEL_NAMES) {
            // Takes effect on the next writeLogLine, which reopens at the new path; null returns
            // to LogFolderPath/agent.log.
            logPath = path;
            try {
                if (logFile != null)
                    logFile.close();
            } catch (IOException x) {
                logConsole.println(x);
            }
            logFile = null;
        }
    }

    /**
     * A DSN that is already a URL ("//host:port/db") is kept; "Server=host,port;Database=db"
     * gives "//host:port/db"; anything else gives "".
     */
    public static String odbcDSNtoURL(String connectionString) {
        // Input already in URL form passes through unchanged.
        if (connectionString.startsWith("//"))
            return connectionString;
        String server = null, database = null;
        for (String item : connectionString.split(";")) {
            // Limit 2 keeps any '=' inside the value; items without '=' are skipped.
            String[] kv = item.split("=", 2);
            if (kv.length < 2)
                continue;
            String key = kv[0].trim();
            // Keys match case-insensitively and a later duplicate overwrites an earlier one; the
            // comma between host and port becomes a colon.
            if (key.equalsIgnoreCase("Server"))
                server = kv[1].trim().replace(',', ':');
            else if (key.equalsIgnoreCase("Database"))
                database = kv[1].trim();
        }
        if (server == null)
            return "";
        // Example: "Server=db1,1433;Database=main" yields "//db1:1433/main"; without Database the
        // result is "//db1:1433".
        return "//" + server + (database != null ? "/" + database : "");
    }

    /**
     * True only if the file can be opened for reading; try-with-resources closes the stream at
     * once.
     */
    public static boolean checkFileSafeOpen(String fileName) {
        try (FileInputStream in = new FileInputStream(fileName)) {
            return true;
        } catch (IOException x) {
            return false;
        }
    }

    /**
     * [0] total and [1] available memory of the machine, in bytes.
     */
    public static void getSystemMemoryUsage(long[] res) {
        // Relies on the com.sun.management extension of the bean; res needs at least two slots.
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        res[0] = os.getTotalMemorySize();
        res[1] = os.getFreeMemorySize();
    }

    /**
     * [0] private bytes, [1] working set in bytes, [2] page faults, from /proc/self.
     */
    public static void getProcessMemoryUsage(long[] res) {
        // /proc/self/status reports kB, hence the factor 1024; a missing key or unreadable file
        // gives 0.
        String status = readProcFile("/proc/self/status");
        res[0] = procStatusKb(status, "RssAnon:") * 1024;
        res[1] = procStatusKb(status, "VmRSS:") * 1024;
        String[] stat = procStatFields("/proc/self/stat");
        // With the process name collapsed to one field, index 9 is minor and index 11 major page
        // faults; the length check gives 0 when the file could not be read.
        res[2] = stat.length > 11 ? Long.parseLong(stat[9]) + Long.parseLong(stat[11]) : 0;
    }

    //[0] - system
    //[1] - user
    static void getCurrentSystemTimes(long[] res) {
        // the first line of /proc/stat: "cpu user nice system ..." in ticks of 1/100 s
        String[] cpu = procStatFields("/proc/stat");
        // Index 3 is system time, indices 1 and 2 are user and nice, both counted as user; e.g.
        // 250 ticks become 25,000,000 units of 100 ns.
        res[0] = cpu.length > 3 ? Long.parseLong(cpu[3]) * TICK_100NS : 0;
        res[1] = cpu.length > 2 ? (Long.parseLong(cpu[1]) + Long.parseLong(cpu[2])) * TICK_100NS : 0;
    }

    //[0] - system
    //[1] - user
    static void getCurrentProcessTimes(long[] res) {
        String[] stat = procStatFields("/proc/self/stat");
        // Indices 14 and 13 are stime and utime, in proc(5) numbering less one.
        res[0] = stat.length > 14 ? Long.parseLong(stat[14]) * TICK_100NS : 0;
        res[1] = stat.length > 13 ? Long.parseLong(stat[13]) * TICK_100NS : 0;
    }

    //[0] - system
    //[1] - user
    static void getCurrentThreadTimes(long[] res) {
        // Uses the JVM thread bean instead of /proc, so only the calling thread is measured.
        java.lang.management.ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long user = threads.getCurrentThreadUserTime();
        // System time is total CPU time minus user time; nanoseconds divided by 100 give 100-ns
        // units, e.g. 3,000,000 ns becomes 30,000.
        res[0] = (threads.getCurrentThreadCpuTime() - user) / 100;
        res[1] = user / 100;
    }

    /**
     * Times are in 100-ns units; /proc counts ticks of 1/100 s.
     */
    private static final long TICK_100NS = 100000;

    private static String readProcFile(String path) {
        try {
            // Returns "" on an I/O error, so a missing or unreadable file leads callers to their
            // zero defaults.
            return new String(Files.readAllBytes(Path.of(path)), TaggedWriter.ANSI);
        } catch (IOException x) {
            return "";
        }
    }

    /**
     * The fields of the first line; for /proc/self/stat the process name in brackets is skipped,
     * so the fields are numbered as in proc(5) less one.
     */
    private static String[] procStatFields(String path) {
        String line = readProcFile(path);
        // Only the first line is used; for /proc/stat that is the aggregate cpu line.
        int end = line.indexOf('\n');
        if (end >= 0)
            line = line.substring(0, end);
        // The last ')' is taken because a process name can contain ')' or spaces; e.g. "42 (a b) S
        // 1" becomes "42 x S 1", keeping later fields at fixed indices.
        int name = line.lastIndexOf(')');
        if (name >= 0)
            line = line.substring(0, line.indexOf('(')) + "x" + line.substring(name + 1);
        // Empty input yields a single empty field, which the callers' length checks treat as
        // missing data.
        return line.trim().split("\\s+");
    }

    private static long procStatusKb(String status, String key) {
        // Matches the first occurrence of the key; e.g. "VmRSS:   5120 kB" gives 5120.
        int i = status.indexOf(key);
        if (i < 0)
            return 0;
        String[] value = status.substring(i + key.length()).trim().split("\\s+", 2);
        return Long.parseLong(value[0]);
    }

    /**
     * Fills the configuration from the properties file Ini.DBConfFileName: the keys are
     * "name.field" with the DBConf field names, and "name.type" holds a DatabaseType name; an
     * absent String field is "".
     */
    public static void loadDBConf(String path, DBConf conf) {
        // The name is set before any early return, so the caller sees the requested name even when
        // isValid is not set.
        conf.name = path;
        // Without a configured file nothing else in conf is filled and isValid is left as it was.
        if (Strings.isVoid(Ini.DBConfFileName))
            return;
        java.util.Properties props = new java.util.Properties();
        try (java.io.Reader in = Files.newBufferedReader(Path.of(Ini.DBConfFileName), TaggedWriter.UTF8)) {
            props.load(in);
        } catch (IOException x) {
            throw new DBConf.DBConfException("Ошибка чтения " + Ini.DBConfFileName, x);
        }
        // A section counts only if its ".type" key exists; otherwise no other key is read.
        String type = props.getProperty(path + ".type");
        if (type == null)
            return;
        try {
            // Visits every public field of DBConf: String fields get the value or "", boolean
            // fields change only when their key is present, other types are skipped.
            for (java.lang.reflect.Field field : DBConf.class.getFields()) {
                String value = props.getProperty(path + "." + field.getName());
                if (field.getType() == String.class)
                    field.set(conf, value != null ? value : "");
                else if (value != null && field.getType() == boolean.class)
                    field.setBoolean(conf, Boolean.parseBoolean(value));
            }
            // Example: "main.type=h2" maps to DatabaseType.H2 and its ordinal is stored; an
            // unknown name throws IllegalArgumentException, rethrown as DBConfException.
            conf.dbType = DatabaseType.valueOf(type.trim().toUpperCase(Locale.ROOT)).ordinal();
        } catch (IllegalAccessException | IllegalArgumentException x) {
            throw new DBConf.DBConfException("Ошибка конфигурации " + path, x);
        }
        // Assigned again after the loop, which writes every public String field of DBConf and
        // would replace name with the file value or "" if name is among them.
        conf.name = path;
        conf.isValid = true;
    }

    public static void setCurrentThreadName(String name) {
    }

    /**
     * CRC-64/XZ (ECMA-182 polynomial, reflected) of the first size bytes.
     */
    public static long calcCrc64(byte[] data, int size) {
        // Starts with all bits set and inverts at the end, as CRC-64/XZ defines; size 0 therefore
        // returns 0.
        long crc = -1L;
        for (int i = 0; i < size; i++) {
            // Reflected form: each byte enters at the low end and bits shift right; size must not
            // exceed data.length.
            crc ^= data[i] & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
        }
        return ~crc;
    }

    public static void copyIniValuesFromJavaToNative() {
    }

    /**
     * An inherited socket can't be taken over here: the HTTP server starts with JNI_startMaster.
     */
    public static void setFileDescriptorNum(FileDescriptor fd, int num) {
        throw new UnsupportedOperationException("setFileDescriptorNum");
    }

    public static ServerSocketChannel createChannel(SelectorProvider prov, FileDescriptor fdVal) {
        throw new UnsupportedOperationException("createChannel");
    }

    /**
     * Вызывается при старте агента
     *
     * @return false - останов старта
     */
    public static boolean JNI_startAgent() {
        // Resolves and caches the host name up front; a lookup failure caches "".
        Core.getHostName();
        // Picks the authorized_keys location once per start; key checks and
        // needCheckAuthorizedKeys depend on it.
        initAuthorizedKeys();
        Thread.currentThread().setName("main");
        try {
            // A temporary log writer captures DriverManager messages while drivers load; each
            // flush logs the buffered text as one trimmed line and empties the buffer.
            DriverManager.setLogWriter(new PrintWriter(new Writer() {
                final StringBuilder buffer = new StringBuilder();

                @Override
                public void write(char[] cbuf, int off, int len) throws IOException {
                    buffer.append(cbuf, off, len);
                }

                @Override
                public void flush() throws IOException {
                    if (buffer.length() > 0) {
                        logger.info("DriverManager: {}", buffer.toString().trim());
                    }
                    buffer.setLength(0);
                }

                @Override
                public void close() throws IOException {
                }
            }));
            Core.logger.info("loading JDBC-drivers");
            // Enumerating drivers makes them load; the writer is detached right after so later
            // JDBC logging is not captured.
            DriverManager.getDrivers();
            DriverManager.setLogWriter(null);

            // Backup mode runs a cold backup and returns false, so startup ends without binding a
            // port.
            if (Ini.BackupMode) //резервная коппия
            {
                logger.info("start backup process");

                if (MetadataLibrary.coldBackupDatabase())
                    logger.info("backup is complete");

                return false;
            }

            logger.info("repl-sample mode:" + Ini.ReplSample);//+ инициализации генератора "шаблонных" id
            // The id generator is set up before the metadata reads below and checked for readiness
            // after the node cache is initialized.
            AsmoTemplateIDGenerator.init();

            try {
                // Any failure in this block is logged and startup continues with the JVM's default
                // time zone.
                DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("JNI_startAgent: get time zone from ServerNode");
                try {
                    MetadataNodeReader serverNodeReader = MetadataNodeReader.createNode(null, CoreConsts.SERVER_NODE_ID, connection);
                    if (serverNodeReader != null && serverNodeReader.getContent() != null) {
                        ServerNode.Descriptor serverDescriptor = new ServerNode.Descriptor(new TaggedReader(serverNodeReader.getContent()));
                        if (serverDescriptor.useTimeZone) {
                            isTimeZoneConversionUsed = true;
                            // Seconds become minutes: 10800 s gives 180 and "GMT+03:00", -16200 s
                            // gives "GMT-04:30"; a zero offset takes the minus branch and yields
                            // "GMT-00:00".
                            int offset = serverDescriptor.timeZoneOffsetSec / 60;
                            char sign;
                            if (offset > 0) {
                                sign = '+';
                            } else {
                                sign = '-';
                                offset = -offset;
                            }

                            String id = String.format("GMT%c%02d:%02d",
                                    sign,
                                    offset / 60,
                                    offset % 60
                            );
                            TimeZone tz = TimeZone.getTimeZone(id);
                            // The zone is applied both as the JVM default and in DateTime.
                            TimeZone.setDefault(tz);
                            DateTime.setTimeZone(tz);
                        }
                    }
                } finally {
                    // Closed in finally even when the node can't be read or parsed.
                    connection.close();
                }
            } catch (Throwable e) {
                logger.error(null, e);
            }
            // The node cache is initialized here and started later by JNI_agentMainThread.
            MtdEngine.initNodeCache();
            if (Ini.CleanupBlobFS)
                BFS.cleanupTemp(null);

            AsmoTemplateIDGenerator.checkReady(); //вывод результирующего диапозона генератора id

            Runtime runtime = Runtime.getRuntime();

            // One cached pool serves as both the Netty boss and worker executor.
            Executor jbossExecutor = Executors.newCachedThreadPool(PhaThread.createFactory("ne"));
            netChannelFactory = new NioServerSocketChannelFactory(
                    jbossExecutor,
                    jbossExecutor
            );
            serverBootstrap = new ServerBootstrap(netChannelFactory);

            // Half the processors, clamped to 2..4: 16 processors give 8, capped to 4; 2
            // processors give 1, raised to 2.
            int poolSize = runtime.availableProcessors() / 2;
            if (poolSize < 2)
                poolSize = 2;
            else if (poolSize > 4)
                poolSize = 4;
            // Queued event memory is limited to 1 MiB per channel and a third of the maximum heap
            // in total, and idle threads end after 20 s; the ordered executor keeps each channel's
            // events in sequence.
            jbossSessionExecutor = new OrderedMemoryAwareThreadPoolExecutor(poolSize, 1024 * 1024, runtime.maxMemory() / 3, 20, TimeUnit.SECONDS, PhaThread.createFactory("jbs"));
            serverBootstrap.setPipelineFactory(
                    new ChannelPipelineFactory() {
                        @Override
                        public ChannelPipeline getPipeline() throws Exception {
                            return Channels.pipeline(
                                    new ExecutionHandler(jbossSessionExecutor),
                                    new MultiProtocolServerHandler()
                            );
                        }
                    }
            );
            // Lets the port be bound again right after a restart while old sockets linger in
            // TIME_WAIT.
            serverBootstrap.setOption("reuseAddress", true);

            // Embedded mode listens on localhost only; otherwise on all interfaces.
            InetSocketAddress addr = (Ini.EmbeddedMode ? new InetSocketAddress("localhost", Ini.ClientConnectionPort) : new InetSocketAddress(Ini.ClientConnectionPort));
            serverChannel = serverBootstrap.bind(addr);
            // Reads back the port actually bound, so a configured port 0 is replaced by the one
            // the system chose.
            Ini.ClientConnectionPort = ((InetSocketAddress) serverChannel.getLocalAddress()).getPort();
            return true;
        } catch (Throwable x) {
            // Any startup failure marks the agent stopped and returns false.
            logger.error(null, x);
            agentStopped = true;
            return false;
        }
    }

    /**
     * Вызывается в главном потоке после завершения процедуры init
     */
    public static void JNI_agentMainThread() {
        if (Ini.EmbeddedMode)
            logger.info("EmbeddedMode");
        Thread.currentThread().setName("main");
        try {
            // The node cache starts before the scheduler, which is skipped in backup mode; errors
            // are logged, not rethrown.
            MtdEngine.startNodeCache();
            if (!Ini.BackupMode) //в резервной копии планировщик не нужен!
                Sched.run(); //Если что-то пошло не так, вылетит исключение. А если все нормально, то метод просто вернет управление
        } catch (Throwable x) {
            logger.error(null, x);
        }
    }

    /**
     * Вызывается при начале останова агента
     *
     * @param reason - причина останова
     */
    public static void JNI_beginStopAgent(String reason) {
        // Reason and flag change together under the Core.class lock that isAgentStopped and
        // getAgentStopReason also take.
        synchronized (Core.class) {
            Core.agentStopReason = reason;
            Core.agentStopped = true;
        }
        // Only an application registered by getApplicationId is removed; a SQL failure is logged
        // and the stop goes on.
        if (applicationId != 0) {
            Connector.Metabase connector = new Connector.Metabase();
            try {
                try {
                    MetadataNodeReader.deleteAgentApplication(connector.connection(), applicationId);
                } finally {
                    connector.close();
                }
            } catch (SQLException x) {
                logger.error(null, x);
            }
        }
    }

    /**
     * Вызывается при полном останове агента
     */
    public static void JNI_stopAgent() throws Throwable {
        // The listening channel closes first so no new clients arrive while executors drain; a
        // close slower than 2 s is only logged.
        if (serverChannel != null) {
            ChannelFuture future = serverChannel.close();
            if (!future.awaitUninterruptibly(2, TimeUnit.SECONDS)) {
                logger.warn("long(>2s) close of serverChannel");
            }
        }
        // Every executor is told to shut down before any wait, so they drain side by side; the
        // waits follow below.
        Sched.shutdown();
        RequestExecutor.shutdown();
        ChannelGroupFuture cgf = ClientSession.shutdownClients();
        // If startup returned before creating the executor, jbossSessionExecutor is null here.
        if (jbossSessionExecutor != null)
            jbossSessionExecutor.shutdown();
        AsyncExecutor.shutdown();
        Sched.awaitTermination();
        RequestExecutor.awaitTermination();
        if (jbossSessionExecutor != null && !jbossSessionExecutor.awaitTermination(2, TimeUnit.SECONDS))
            logger.warn("long(>2s) termination of jbossSessionExecutor");
        // Waits without timeout until all client channels have closed.
        cgf.awaitUninterruptibly();
        AsyncExecutor.awaitTermination();

        // Releases Netty's thread pools under the Core.class lock and clears the factory, so a
        // repeated call releases nothing.
        synchronized (Core.class) {
            if (netChannelFactory != null)
                netChannelFactory.releaseExternalResources();
            netChannelFactory = null;
        }

        // Database pools are destroyed only after request executors and client channels have
        // finished.
        DatabaseDescriptor.destroyPools();

        // A forced final statistics slice, then a thread dump into the log showing any threads
        // still alive.
        RequestStatistics.slice(System.currentTimeMillis(), true);

        dumpThreads(false);
    }

    /**
     * Вызывается при подключении к AM
     */
    public static void JNI_amAttach() {
        logger.info("Attached to AM");
    }

    /**
     * Перенаправление std и err потоков через логгер
     */
    private static class Std2Log extends PrintStream {
        /**
         *
         * @param level ошибка/информация
         * @throws UnsupportedEncodingException теоретически, если не найдена кодировка ANSI
         */
        public Std2Log(final AsmoLogger.Level level) throws UnsupportedEncodingException {
            // A byte buffer that emits one log record per line: bytes gather in buf until '\n' or
            // '\r', then flush logs them at the given level and resets count.
            super(new java.io.ByteArrayOutputStream() {
                          @Override
                          public void write(byte[] b, int off, int len) {
                              int prev = off;
                              int end = off + len;
                              for (int i = off; i < end; i++) {
                                  // For "ab\ncd" the call logs "ab" and keeps "cd" buffered until
                                  // the next break; a CR LF pair logs once because the second
                                  // break finds count at 0.
                                  if (isnl(b[i])) {
                                      if (prev != i)
                                          super.write(b, prev, i - prev);
                                      flush();
                                      prev = i + 1;
                                  }
                              }
                              if (prev < end)
                                  super.write(b, prev, end - prev);
                          }

                          @Override
                          public void write(int b) {
                              if (isnl((byte) b))
                                  flush();
                              else
                                  super.write(b);
                          }

                          @Override
                          public void flush() {
                              // Empty lines are dropped, which is also how runs of consecutive
                              // breaks collapse.
                              if (count == 0)
                                  return;
                              // Bytes decode with the ANSI charset, the same one given to the
                              // PrintStream.
                              logger.log(level, new String(buf, 0, count, TaggedWriter.ANSI));
                              count = 0;
                          }

                          private boolean isnl(byte b) {
                              return b == '\n' || b == '\r';
                          }
                      }, false, TaggedWriter.ANSI.name()
            );
        }
    }

    private static void redirectErrOut() {
        try {
            // Error output is logged at ERROR and standard output at INFO; writeLogLine still
            // reaches the terminal through logConsole.
            System.setErr(new Std2Log(AsmoLogger.Level.ERROR));
            System.setOut(new Std2Log(AsmoLogger.Level.INFO));
        } catch (UnsupportedEncodingException x) {
            throw InformException.wrap(x);
        }
    }

    /**
     * Метод вызывается при обработке запроса останова агента
     * Если вернулось true - можно стартовать процедуру останова
     * иначе - нельзя
     */
    public static boolean JNI_tryStartSoftTerminate() {
        return RequestExecutor.canStartSoftTerminate();
    }

    /**
     * @return остановлен ли уже агент
     */
    public static boolean isAgentStopped() {
        synchronized (Core.class) {
            return Core.agentStopped;
        }
    }

    /**
     * @return причина, по которой происходит завершение работы агента. null, если агент не был остановлен
     */
    public static String getAgentStopReason() {
        synchronized (Core.class) {
            return Core.agentStopReason;
        }
    }

    /**
     * Возвращает схему лога БД метаданных из настроек
     */
    public static String getMetadataLogScheme() {
        return Ini.MetabaseLogScheme;
    }

    /**
     * Возвращает текстовый идентификатор БД TNS
     */
    public static String getMetadataDBTNS() {
        return Ini.MetabaseDBTNS;
    }

    /**
     * Возвращает текстовый идентификатор БД MSSQL и MySQL
     */
    public static String getMetadataDBDSN() {
        return Ini.MetabaseDB;
    }

    /**
     * Возвращает логин для подключения к БД метаданных
     */
    public static String getMetadataDBUsername() {
        return Ini.MetabaseLogin;
    }

    /**
     * Возвращает пароль для подключения к БД метаданных
     */
    public static String getMetadataDBPassword() {
        return Ini.MetabasePassword;
    }

    /**
     * Слать уведомление об изменении записи
     */
    public static void notifyRecordChanged(double tableID, double recordID) throws Exception {
        // Builds a tagged message of two raw little-endian blocks: a 12-byte table block (double
        // table id, int flags 1) and a 32-byte row block (double record id, two zero doubles,
        // ROW_MODIFIED, a zero int).
        final int TAG_CN_TABLE_DATA = 1;
        final int TAG_CN_ROWINFO = 2;
        final int ROW_MODIFIED = 0;
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(msg);
        {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            LittleEndianDataOutputStream headerOut = new LittleEndianDataOutputStream(header);
            headerOut.writeDouble(tableID);
            headerOut.writeInt(1); //flags
            headerOut.flush();
            out.putRaw(TAG_CN_TABLE_DATA, header);
        }
        {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            LittleEndianDataOutputStream headerOut = new LittleEndianDataOutputStream(header);
            headerOut.writeDouble(recordID);
            headerOut.writeDouble(0);//tableInfoServer
            headerOut.writeDouble(0);//clientID
            headerOut.writeInt(ROW_MODIFIED);
            headerOut.writeInt(0);
            headerOut.flush();
            out.putRaw(TAG_CN_ROWINFO, header);
        }
        out.flush();
        // Passes the internal buffer with its size, so only the bytes written are sent.
        AlertingEngine.sendChangeNotification(null, msg.internalBuffer(), msg.size(), 0);
    }

    public static double generateId() throws InformException {
        return IdGenerator.genId();
    }

    public static void sendUserNotification(double userId, byte[] messageContent) throws IOException, InformException {
        // The whole array is sent as the message body.
        AlertingEngine.sendUserNotification(userId, messageContent, messageContent.length);
    }

    public static String getExceptionDetails(Throwable e) {
        StringWriter sw = new StringWriter();
        // The text is the full printStackTrace output, causes and suppressed exceptions included.
        e.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /**
     * Logs every throwable but rethrows CancelRequestException so cancellation still reaches the
     * caller; other errors stop here.
     */
    public static void suppressErrorToLog(Throwable e) throws CancelRequestException {
        Core.logger.error(null, e);
        if (e instanceof CancelRequestException)
            throw (CancelRequestException) e;
    }

    /**
     * Вспомогательная функция дял тестирования всего этого делфи-добра
     */
    public static void JNI_mainEntry(String arg) {
        System.out.println(arg);
    }

    /**
     * Вызывается в главном цикле, вне зависимости от наличия запросов
     * Применяется для выполнения особого рода задач, привязанных к конкретному треду
     */
    public static void JNI_inMainLoop() {
        // Runs on every pass of the main loop: hooks and the GC check each time, statistics only
        // when something was recorded.
        long time = System.currentTimeMillis();
        ActionHooks.autoHook(time);
        tryCheckGCTime();
        if (!statModified)
            return;
        //Заполняем всю необходимую статистику
        DatabaseDescriptor.statTrySlice(time);
        ClientSession.statTrySlice(time);
        RequestStatistics.sliceIfTimeout(time);

        // lastStatDump starts at 0, so the first pass with modified statistics prints at once;
        // later summaries come more than 60 s apart.
        long dt = (time - lastStatDump);
        if (dt > STAT_PRINT_INTERVAL) {
            logger.info("STAT rq(cnt:{},t:{});sql(cnt:{},t:{},f:{},m:{})",
                    stat.rqCount.get(),
                    stat.rqTime.get(),
                    stat.sqlCount.get(),
                    stat.sqlTime.get(),
                    stat.sqlRowsFetched.get(),
                    stat.sqlRowsModified.get()
            );

            lastStatDump = time;
            statModified = false;
        }
    }

    /**
     * Eight reserve arrays of 4 MiB each (4096 * 1024 = 4,194,304 bytes), 32 MiB in all;
     * BALLON_INDEX counts the filled slots from the start of the array.
     */
    private static final byte[][] BALLONS = new byte[8][];
    private static int BALLON_INDEX = 0;

    static {
        // Fills every slot at class load, then installs SmartNumberConverter as the default number
        // converter.
        for (int i = 0; i < BALLONS.length; i++)
            ballonBlowUp();
        SmartNumberConverter.setAsDefault();
    }

    /**
     * GC share above which gcOverheated is set: 0.05 means 5% of elapsed time spent collecting.
     */
    private static final double WARN_GC_TIME_TRESHOLD = 0.05;
    private static final long WARN_GC_TIME_INTERVAL = 60 * 1000;
    private static final long CHECK_GC_TIME_INTERVAL = 10 * 1000;
    /**
     * Starts one warning interval in the past so the first overheated check can warn at once.
     */
    private static long lastWarnGcTick = -WARN_GC_TIME_INTERVAL;
    private static long lastCheckGcTick;
    private static long lastGcTime;
    /**
     * Volatile so that isGcOverheated sees the latest value written by tryCheckGCTime.
     */
    private static volatile boolean gcOverheated;

    private static long lastStatDump;

    public static boolean isGcOverheated() {
        return gcOverheated;
    }

    /**
     * Refills the next empty slot; when all eight are full it only logs a warning.
     */
    public static void ballonBlowUp() {
        synchronized (BALLONS) {
            if (BALLON_INDEX == BALLONS.length) {
                logger.warn("no more empty ballons");
                return;
            }
            BALLONS[BALLON_INDEX] = new byte[4096 * 1024];
            BALLON_INDEX++;
        }
    }

    /**
     * Frees the highest filled slot and returns true, or returns false when none remain, so
     * repeated calls free at most 32 MiB.
     */
    public static boolean ballonTryBlowDown() {
        synchronized (BALLONS) {
            if (BALLON_INDEX == 0)
                return false;
            BALLON_INDEX--;
            BALLONS[BALLON_INDEX] = null;
            return true;
        }
    }

    private static void tryCheckGCTime() {
        // Checks at most every 10 s of clock() time; lastCheckGcTick starts at 0, so the first
        // check comes 10 s after class load.
        long tick = clock();
        if (tick - lastCheckGcTick < CHECK_GC_TIME_INTERVAL)
            return;
        long gcTime = 0;
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
            long t = b.getCollectionTime();
            // Collectors reporting -1 for an undefined time are skipped.
            if (t > 0)
                gcTime += t;
        }
        // GC milliseconds per elapsed millisecond: 600 ms of new GC over 10,000 ms gives 0.06,
        // above 0.05, which sets gcOverheated.
        double cp = (gcTime - lastGcTime) / (double) (tick - lastCheckGcTick);
        gcOverheated = cp > WARN_GC_TIME_TRESHOLD;
        // While the condition lasts, warnings are limited to one per minute.
        if (gcOverheated && tick - lastWarnGcTick > WARN_GC_TIME_INTERVAL) {
            lastWarnGcTick = tick;
            logger.warn("GC-Time: {}%\nRunning tasks", cp * 100);
        }
        lastGcTime = gcTime;
        lastCheckGcTick = tick;
    }

    private static void dumpRunningTasks() {

    }

    private static void logSysProps() {
        // Logs a fixed set of JVM properties; an absent property prints as "null".
        String[] props = {
                "java.version",
                "java.vendor",
                "java.home",
                "java.vm.version",
                "java.vm.vendor",
                "java.vm.name",
                "java.io.tmpdir",
                "java.compiler"
        };
        for (String prop : props)
            logger.info(prop + ": " + System.getProperty(prop));
    }

    /**
     * Инициализация окружения агента: локаль, точки монтирования, blob-хранилища и доверенные источники JWT
     */
    public static void init(String[] mountPoints, String[] blobPoints, String[] sharedBlobPoints, String[] jwtTrustedSources) {
        // Streams are redirected first, so anything printed during the rest of init goes to the
        // log.
        redirectErrOut();
        // Registers BouncyCastle as an extra security provider for later cryptographic calls.
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        if (!Strings.isVoid(Ini.Locale)) {
            // "ru_RU" gives language ru and country RU; a single part such as "ru" sets only the
            // language, and any third part is ignored.
            String[] sp = Ini.Locale.split("_");
            Locale locale;
            if (sp.length == 1)
                locale = new Locale(sp[0]);
            else
                locale = new Locale(sp[0], sp[1]);
            Locale.setDefault(locale);
        }

        logSysProps();

        if (Ini.verbose)
            logger.info("VERBOSE MODE");

        boolean needCreateTempMountPoint = true;
        if (mountPoints != null && mountPoints.length != 0) {
            logger.info("mount points:"); //это mtd-описание монтирования(filesystems)
            for (String s : mountPoints) {
                // Each entry is "name=path"; text after a second '=' is dropped, and an entry
                // without '=' throws ArrayIndexOutOfBoundsException at sp[1].
                String[] sp = s.split("=");
                String mountPointName = sp[0];
                logger.info("\t'{}': => '{}'", mountPointName, sp[1]);
                mountfs.addMountPoint(mountPointName, sp[1]); // и пишем в логе аналог fstab...
                //temp уже задан, вторую точку не создаем
                if ("temp".equals(mountPointName))
                    needCreateTempMountPoint = false;
            }
        }
        //После всего этого добавляем точку монтирования для temp'a, если не нашли
        if (needCreateTempMountPoint) {
            // The default temp mount is <system temp>/agent, or <system temp>/agent/<AgentID> when
            // an agent id is set; nothing is mounted if the temp folder is unknown.
            String tempDirProp = getTempDir();
            if (tempDirProp != null) {
                File tmpdir = new File(tempDirProp, "agent");
                if (!Strings.isVoid(Ini.AgentID))
                    tmpdir = new File(tmpdir, Ini.AgentID);
                if (tmpdir.exists()) {
                    // A plain file in the way is deleted and replaced by a folder; if either step
                    // fails, no temp mount is added.
                    if (tmpdir.isFile()) {
                        try {
                            if (tmpdir.delete() && tmpdir.mkdirs())
                                mountfs.addMountPoint("temp", tmpdir.getAbsolutePath());
                        } catch (Throwable e) {
                            logger.error(null, e);
                        }
                    } else
                        mountfs.addMountPoint("temp", tmpdir.getAbsolutePath());
                } else if (tmpdir.mkdirs()) {
                    mountfs.addMountPoint("temp", tmpdir.getAbsolutePath());
                }
            }
        }

        if (blobPoints != null && blobPoints.length != 0) {
            // Each blob root gets a per-agent subfolder named by Ini.blobfsId(), or is used as it
            // is in embedded mode; the bare root is passed as the third argument.
            String id = Ini.EmbeddedMode ? "embedded" : Ini.blobfsId();
            logger.info("blob file storage ({}):", id);
            for (String s : blobPoints) {
                String[] sp = s.split("=");
                String name = sp[0];
                String path = Ini.EmbeddedMode ? sp[1] : new File(sp[1], id).getPath();
                logger.info("	\"{}:\" => \"{}\"", name, path);
                blobfs.addMountPoint(name, path, sp[1]);
            }
        }

        if (sharedBlobPoints != null && sharedBlobPoints.length != 0) {
            // Shared storages use the given path as both path and root, with no per-agent
            // subfolder.
            for (String s : sharedBlobPoints) {
                String[] sp = s.split("=");
                String name = sp[0];
                String path = sp[1];
                logger.info("	\"{}:\" => \"{}\"", name, path);
                blobfs.addMountPoint(name, path, path);
            }
        }
        // JWT trust is set up last, from the given sources and the key folder Ini.jwtKeysDir.
        JWT.initTrustedSources(jwtTrustedSources, Ini.jwtKeysDir);
    }

    public static void JNI_initThread(String name) {
        // Makes the system class loader the context loader of the calling thread.
        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    }

    public static double getApplicationId() throws InformException {
        // Zero means not registered yet: the first call generates an id, records it in the
        // metabase and logs it; later calls return the same id, which JNI_beginStopAgent deletes
        // at stop.
        if (applicationId == 0) {
            applicationId = generateId();
            Connector.Metabase connector = new Connector.Metabase();
            try {
                try {
                    MetadataNodeReader.createAgentApplication(connector.connection(), applicationId);
                } finally {
                    connector.close();
                }
            } catch (SQLException x) {
                // A SQL failure surfaces as InformException.
                throw InformException.wrap(x);
            }
            logger.info("ApplicationID: {}", NumberConverter.doubleToString(applicationId));
        }
        return applicationId;
    }

    /**
     * Случайные числа генерятся многими, поэтому или чтобы не плодить инстансы или чтобы не создавать делайлоков...
     */
    private static final class RandomNumberGenerator {
        /**
         * Holder class, so the shared Random is created on the first randomInt call.
         */
        static final Random random = new Random();
    }

    public static int randomInt() {
        return RandomNumberGenerator.random.nextInt();
    }

    /**
     * Created by JNI_startAgent, then released and cleared by JNI_stopAgent.
     */
    private static ChannelFactory netChannelFactory;
    /**
     * Null until JNI_startAgent reaches executor creation; JNI_stopAgent checks for that.
     */
    private static ExecutorService jbossSessionExecutor;

    private static ServerBootstrap serverBootstrap;

    /**
     * The bound listening channel; JNI_stopAgent closes it before anything else.
     */
    private static Channel serverChannel;

    /**
     * Идентификатор запущенного application
     * Н-пример, агент может стартавнуть несколько раз. На каждый запуск - свой id Application
     * Этот id не может меняться для данного запуска
     */
    private static double applicationId = 0;

    /**
     * Привязка nanoClock(реального) к clock(по календарю)
     */
    private static final long clockBase = System.currentTimeMillis();
    /**
     * Both bases are taken at class load, so clock() and nanoClock() count from that moment;
     * nanoClock is monotonic, while clock follows changes of the wall clock.
     */
    private static final long nanoBase = System.nanoTime();


    /**
     * Получить текущий таймстамп(наносекунды)
     */
    public static long nanoClock() {
        return System.nanoTime() - nanoBase;
    }

    /**
     * Получить текущий таймстамп сервера(милисекунды)
     */
    public static long clock() {
        return System.currentTimeMillis() - clockBase;
    }

    public static String idstr(double id) {
        return NumberConverter.doubleToString(id);
    }

    /**
     * Выдать в лог  инфу по всем запросам
     */
    public static void JNI_logThreadList() {
        // Asks each connected client to log its running request.
        for (Client client : ClientSession.getClients()) {
            client.logRunningRequest();
        }
    }

    /**
     * Private constructor, since Core has only static members.
     */
    private Core() {
    }

    /**
     * Остановлен ли уже агент
     */
    private static boolean agentStopped = false;
    /**
     * Причина, по которой был остановлен агент
     */
    private static String agentStopReason = null;


    /**
     * Despite the name, decodes Base64 text to bytes.
     */
    public static byte[] strToBase64(String unpacked) {
        return Base64BinString.Decode(unpacked);
    }

    /**
     * Despite the name, encodes bytes as Base64 text.
     */
    public static String base64ToStr(byte[] packed) {
        return Base64BinString.Encode(packed);
    }

    static private long hostIdGenerator = 0;

    /**
     * Synchronized counter: the first call returns 1, then 2, 3 and so on.
     */
    public static synchronized long newHostID() {
        return ++hostIdGenerator;
    }

    public static boolean isFstecBuild;

    /**
     * Сдампить callstack потоков
     *
     * @param console - если true, вывод на консоль, иначе в лог
     */
    public static void JNI_dumpThreads(boolean console) {
        // Log output gets a heading line; console output does not.
        if (!console)
            logger.info("Dumping threads callstacks:");
        dumpThreads(console);
    }

    private static void dumpThreads(boolean console) {
        for (Map.Entry<Thread, StackTraceElement[]> cs : Thread.getAllStackTraces().entrySet()) {
            Thread t = cs.getKey();
            StringBuilder msg = new StringBuilder("Thread \"");
            msg.append(t.getName()).append("\"(").append(t.getState()).append(',');
            if (t.isAlive())
                msg.append('A');
            if (t.isDaemon())
                msg.append('D');
            if (t.isInterrupted())
                msg.append('I');
            msg.append(") callstack:");
            for (StackTraceElement e : cs.getValue())
                msg.append("\n\t").append(e);
            if (console) {
                // After init, System.out is the Std2Log redirection, so this output also passes
                // through the logger.
                System.out.println(msg);
            } else {
                logger.info(msg.toString());
            }
        }
    }

    public static void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException {
    }

    public static String dumpHeap() {
        TimeInfo t = new TimeInfo();
        DateTime.toTimeInfo(DateTime.fromUnixTime(System.currentTimeMillis()), t);
        // Builds "<DumpPath>-YYYY-MM-DD-hhmmss-mmm_p<ProcessID>.hprof" from the current time,
        // every field zero-padded.
        String path = String.format("%s-%04d-%02d-%02d-%02d%02d%02d-%03d_p%d%s",
                Ini.DumpPath,
                t.year,
                t.month,
                t.day,
                t.hour,
                t.minute,
                t.second,
                t.mseconds,
                Ini.ProcessID,
                ".hprof");
        // The path is returned so the caller can report where the dump was written.
        HeapDumper.dumpHeap(path, true);
        return path;
    }

    private static String authorizedKeys = null;

    private static void initAuthorizedKeys() {
        File folder;
        // When turned off there is no key folder and needCheckAuthorizedKeys returns false.
        if (Ini.authorizedKeysOff) {
            authorizedKeys = null;
            return;
        }
        // A configured path counts only if it is an existing directory; otherwise
        // HomePath/authorized_keys is used if it exists.
        if (!Strings.isVoid(Ini.authorizedKeysPath)) {
            folder = new File(Ini.authorizedKeysPath);
            if (folder.isDirectory()) {
                authorizedKeys = folder.getAbsolutePath();
                return;
            }
        }
        folder = new File(Ini.HomePath, "authorized_keys");
        authorizedKeys = folder.exists() ? folder.getAbsolutePath() : null;
    }

    public static boolean needCheckAuthorizedKeys() {
        return authorizedKeys != null;
    }

    private static String hostName = null;

    public static String getHostName() {
        // Looked up once and cached; on failure "" is cached, so no later lookup is attempted.
        if (hostName == null) {
            try {
                hostName = java.net.InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                logger.error(null, e);
                hostName = "";
            }
        }
        return hostName;
    }

    private static ArrayList<TagVersionInfo> minClinetVersions = null;

    public static TagVersionInfo getMinClientVersion(int major) {
        // A caller that finds the cache empty builds the list in a local variable and stores it
        // when it is complete.
        ArrayList<TagVersionInfo> versions = minClinetVersions;
        if (versions == null) {
            versions = new ArrayList<>();
            if (!(Ini.MinClientVersion == null || Ini.MinClientVersion.isEmpty())) {
                // Entries are split on ',' or ';'; blank entries are skipped, and entries that
                // don't parse are left out or, on an exception, logged.
                for (String s : Ini.MinClientVersion.replace(',', ';').split(";")) {
                    if (!Strings.isVoid(s)) {
                        try {
                            VersionInfo version = new VersionInfo();
                            if (version.parse(s, null))
                                versions.add(new TagVersionInfo(version));
                        } catch (IOException ex) {
                            logger.error(null, ex);
                        }
                    }
                }
            }
            // Sorted once, so the search below walks the versions in ascending order.
            versions.sort(TagVersionInfo::compare);
            // Cached for the process; later changes to Ini.MinClientVersion are not read.
            minClinetVersions = versions;
        }
        TagVersionInfo version = null;
        // Returns the first entry with the requested major; otherwise the lowest by
        // VersionInfo.compare, or an empty TagVersionInfo. E.g. "3.1.0;4.0.2" with major 4 gives
        // 4.0.2, with major 5 gives 3.1.0.
        for (TagVersionInfo v : versions)
            if (v.getMajor() == major)
                return v;
            else {
                if (version == null || VersionInfo.compare(version, v) > 0)
                    version = v;
            }
        return (version != null) ? version : new TagVersionInfo();
    }

    private static TagVersionInfo maxClinetVersion = null;

    public static TagVersionInfo getMaxClientVersion() {
        TagVersionInfo maxVersion = maxClinetVersion;
        if (maxVersion == null) {
            // Default maximum 127.127.32767, used when MaxClientVersion is empty or its parse
            // throws.
            VersionInfo version = new VersionInfo(127L, 127L, 32767L);
            if (!(Ini.MaxClientVersion == null || Ini.MaxClientVersion.isEmpty())) {
                try {
                    version.parse(Ini.MaxClientVersion, null);
                } catch (IOException ex) {
                    version.set(127L, 127L, 32767L);
                    logger.error(null, ex);
                }
            }
            // Cached after the first call; later changes to Ini.MaxClientVersion are not read.
            maxClinetVersion = maxVersion = new TagVersionInfo(version);
        }
        return maxVersion;
    }

    private static int licenseClientLimit = -1;
    private static License license = null;

    /**
     * Synchronized and effective once: after the first call licenseClientLimit is at least 0 and
     * later calls return at once.
     */
    private static synchronized void initClientLimit() {
        if (licenseClientLimit >= 0)
            return;
        //Для embedded баз с in memory - безлимитный режим
        if (DatabaseType.getMetabaseType() == DatabaseType.H2 && !Strings.isVoid(Ini.MetabaseDB) && Ini.MetabaseDB.startsWith("mem:")) {
            // Integer.MAX_VALUE loses to any nonzero metadata limit in clientLimit, so the
            // metadata setting still applies.
            licenseClientLimit = Integer.MAX_VALUE;
            license = null;
            return;
        }
        // This fallback of 2 clients stays whenever a later step returns early.
        licenseClientLimit = 2;
        license = null;
        File licenseFile = new File(Ini.LicensePath);
        if (!licenseFile.exists() || !licenseFile.isFile()) {
            logger.warn("Lic file {} not found", licenseFile);
            return;
        }
        long fileSize = licenseFile.length();
        // Files over 1 MiB are rejected without a log message.
        if (fileSize > 1024 * 1024)
            return;
        try {
            String licenseContent;
            {
                byte[] fileContent = Files.readAllBytes(licenseFile.toPath());
                licenseContent = new String(fileContent, TaggedWriter.UTF8);
                // Decoded length equals the byte count only when every byte is a single-byte
                // character, so a file with multi-byte characters is rejected.
                if (licenseContent.length() != fileSize)
                    return;
            }
            // This local shadows the field; the field is written through Core.license only after
            // the check passes.
            License license = new License();
            license.setLicenseContent(licenseContent);
            // A licence that does not pass checkLicence leaves the fallback in place.
            if (!license.checkLicence(4, licenseContent))
                return;
            Core.license = license;
            licenseClientLimit = license.effectiveClientLimit();
        } catch (Throwable ex) {
            // Any error while reading or checking restores the 2-client fallback.
            logger.error(null, ex);
            licenseClientLimit = 2;
            license = null;
        }
    }

    public static int clientLimit() {
        initClientLimit();
        int metadataLimit = MtdEngine.serverNode().descriptor().maxConnectionCount();
        // Zero on either side means no limit from that side; otherwise the smaller wins. Licence
        // 10 and metadata 5 give 5, licence 10 and metadata 0 give 10, both 0 give 0.
        return (licenseClientLimit == 0) ? metadataLimit :
                (metadataLimit == 0) ? licenseClientLimit :
                        (licenseClientLimit < metadataLimit) ? licenseClientLimit : metadataLimit;
    }

    public static License agentLicense() {
        // Makes sure the licence file has been read first; null means the fallback or the
        // unlimited in-memory mode.
        initClientLimit();
        return license;
    }

    public static String licenseLimitTexts() {
        initClientLimit();
        StringBuilder text = new StringBuilder();
        // Without a licence object, the free-licence text is added only for the 2-client fallback,
        // not for unlimited in-memory H2.
        if (Core.license == null) {
            if (licenseClientLimit <= 2)
                text.append("Условно-бесплатная лицензия сервера.\r\nОграничение подключений клиентов: 2 шт");
        } else
            Core.license.limitsToString(text);
        ServerNode.Descriptor serverNode = MtdEngine.serverNode().descriptor();
        // A licence stored in the server node is checked on its own and described after a blank
        // line; if it fails the check, the free-licence text is shown for the database.
        if (!Strings.isVoid(serverNode.licence)) {
            License license = new License();
            try {
                license.setLicenseContent(serverNode.licence);
                if (!license.checkLicence(4, serverNode.licence))
                    license = null;
            } catch (Throwable ex) {
                logger.error(null, ex);
                license = null;
            }
            text.append("\r\n\r\n");
            if (license == null) {
                text.append("Условно-бесплатная лицензия базы данных.\r\nОграничение подключений клиентов: 2 шт");
            } else
                license.limitsToString(text);
        }
        return text.toString();
    }

    /**
     * Проверка наличия сертификата клиента по имени
     */
    public static boolean isLoginCertExists(String name) {
        File cert = authorizedKeyFile(name);
        return cert != null && cert.exists();
    }

    /**
     * Файл сертификата клиента внутри папки authorized_keys или null, если имя выводит за её пределы
     */
    private static File authorizedKeyFile(String name) {
        // Requires a key folder from initAuthorizedKeys and a non-empty name.
        if (Strings.isVoid(authorizedKeys) || Strings.isVoid(name))
            return null;
        try {
            Path base = new File(authorizedKeys).toPath().toAbsolutePath().normalize();
            // Normalizing before the prefix check rejects names such as "../x" or absolute paths
            // outside the folder; "." resolves to the folder itself and is rejected as well.
            Path file = base.resolve(name).normalize();
            if (!file.startsWith(base) || file.equals(base))
                return null;
            return file.toFile();
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * @param name      имя сертификата (Логин)
     * @param signature подпись для проверки
     * @param data      данные для проверки
     * @return признак валидности сертификата
     */
    public static boolean isAuthorizedKeyValid(String name, byte[] signature, byte[] data) {
        // An empty name, signature or data fails at once, before any file access.
        if (Strings.isVoid(name) || Memory.isVoid(signature) || Memory.isVoid(data))
            return false;
        File cert = authorizedKeyFile(name);
        if (cert == null)
            return false;
        ArrayList<String> certificates = new ArrayList<>();
        String line;
        try (final BufferedReader content = new BufferedReader(new FileReader(cert))) {
            while ((line = content.readLine()) != null) {
                // A line with one field is taken whole as a key; with more fields the second is
                // used, as in "type key comment" lines.
                String[] items = line.split("\\s+");
                if (items.length == 1)
                    certificates.add(line);
                else if (items.length > 1)
                    certificates.add(items[1]);
            }
        } catch (IOException e) {
            logger.error(null, e);
            return false;
        }
        if (certificates.isEmpty())
            return false;
        // Keys are tried in file order and the first that verifies returns true; each verification
        // holds authorizedKeyMutex, so only one runs at a time across threads.
        for (String key : certificates)
            synchronized (authorizedKeyMutex) {
                if (EdDsa.verifyAuthorizedKey(key, data, data.length, signature, signature.length))
                    return true;
            }

        return false;
    }

    /**
     * Lock shared by every key verification in isAuthorizedKeyValid.
     */
    private static final Object authorizedKeyMutex = new Object();

    /**
     * Holder class: the temp folder is determined on the first getTempDir call and kept for the
     * process.
     */
    private static class TempFolderHelper {
        static final String tempFolder = getTempFolder();

        private static String getTempFolder() {
            File tempFile = null;
            try {
                // Creates a throwaway file in the JVM's default temp location to learn its folder,
                // then deletes it in finally; a failed delete is only logged.
                Path tempPath = Files.createTempFile(null, null);
                tempFile = tempPath.toFile();
                File tempFolder = tempFile.getParentFile();
                if (tempFolder == null)
                    return null;
                return tempFolder.getAbsolutePath();
            } catch (IOException e) {
                logger.error(null, e);
                // On error the result is null, and init then adds no default temp mount.
                return null;
            } finally {
                if (tempFile != null && !tempFile.delete())
                    logger.error("Невозможно удалить файл \"{}\"", tempFile.getAbsolutePath());
            }
        }
    }

    /**
     * @return путь к системной папке для хоть-каких "временных" файлов а-ля /tmp/ в UNIX-е
     */
    public static String getTempDir() {
        return TempFolderHelper.tempFolder;
    }
}
