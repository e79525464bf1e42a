/*
 * Collects per-request counters in a thread-local Value, merges them into a shared map keyed by
 * request type, user, node, owner and owner datasource, and periodically writes that map with
 * process and system figures to a slice file. A request thread calls THREAD_VALUE().reset at the
 * start, adds SQL and timing figures while running, then calls apply(duration) once. apply turns
 * the CPU baselines into deltas and adds them atomically into the matching shared record. slice
 * swaps between two maps, so new applies land in the fresh map while the old one is written and
 * cleared. Class initialisation prepares the slice folder and deletes slice files older than a
 * week.
 */
package inform.agent;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.net.RequestExecutor;
import inform.agent.web.JSON;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

@SuppressWarnings("ClassWithoutLogger")
public class RequestStatistics {
    
    
    // request statistics
    
    public static class Value {
        /**
         * userId, rqType, nodeId, ownerId and ownerDatasourceId form the key used by equals and
         * hashCode; the fields after them are counters that are summed per key.
         */
        private double userId;
        private int rqType;
        public double nodeId;
        public double ownerId;
        public int ownerDatasourceId;
        /**
         * The counters are volatile because the atomic field updaters below only work on volatile
         * fields.
         */
        private volatile int rqCount;
        private volatile int sqlCount;
        /**
         * These two are public and are filled in directly by callers; reset zeroes them and apply
         * adds whatever they hold.
         */
        public volatile long rqReadingTime;
        public volatile long rqPoolingTime;
        private volatile long rqTime;
        private volatile long sqlTime;
        private volatile long sqlRFetch;
        /**
         * After reset these hold the thread's CPU times at request start; apply replaces them with
         * the time spent since then.
         */
        private volatile long cpuKrnTime;
        private volatile long cpuUsrTime;
        
        /**
         * Scratch array for Core.getCurrentThreadTimes, with kernel time at index 0 and user time
         * at index 1.
         */
        private final long[] tmp = new long[2];
        /**
         * Each thread reaches its own Calendar through THREAD_VALUE(), so the static formatters
         * never share one Calendar between threads.
         */
        final Calendar CALENDAR = Calendar.getInstance();
        
        public Value() {
        }

        /**
         * Used by apply to build the shared map record. Only key fields and counters are copied;
         * the copy gets its own tmp and CALENDAR.
         */
        Value(Value that) {
            this.userId = that.userId;
            this.rqType = that.rqType;
            this.nodeId = that.nodeId;
            this.ownerId = that.ownerId;
            this.ownerDatasourceId = that.ownerDatasourceId;
            this.rqCount = that.rqCount;
            this.sqlCount = that.sqlCount;
            this.rqTime = that.rqTime;
            this.rqReadingTime = that.rqReadingTime;
            this.rqPoolingTime = that.rqPoolingTime;
            this.sqlTime = that.sqlTime;
            this.sqlRFetch = that.sqlRFetch;
            this.cpuKrnTime = that.cpuKrnTime;
            this.cpuUsrTime = that.cpuUsrTime;
        }

        /**
         * Only the key fields are hashed, so a record's hash stays the same while its counters
         * change inside the map.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 47 * hash + (int) (Double.doubleToLongBits(this.nodeId) ^ (Double.doubleToLongBits(this.nodeId) >>> 32));
            hash = 47 * hash + (int) (Double.doubleToLongBits(this.ownerId) ^ (Double.doubleToLongBits(this.ownerId) >>> 32));
            hash = 47 * hash + (int) (Double.doubleToLongBits(this.userId) ^ (Double.doubleToLongBits(this.userId) >>> 32));
            hash = 47 * hash + this.rqType;
            hash = 47 * hash + this.ownerDatasourceId;
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            // Doubles are compared by bit pattern to stay consistent with hashCode, so 0.0 and
            // -0.0 count as different keys.
            if (obj == null) return false;
            if (getClass() == obj.getClass()) {
                final Value other = (Value) obj;
                return Double.doubleToLongBits(this.nodeId) == Double.doubleToLongBits(other.nodeId)
                        && Double.doubleToLongBits(this.ownerId) == Double.doubleToLongBits(other.ownerId)
                        && Double.doubleToLongBits(this.userId) == Double.doubleToLongBits(other.userId)
                        && this.rqType == other.rqType
                        && this.ownerDatasourceId == other.ownerDatasourceId;
            } else {
                return false;
            }
        }

        /**
         * Starts a new request: count 1, all counters zero, owner fields cleared, and the current
         * thread CPU times stored as the baseline for apply.
         */
        public void reset(int rqType, double userId, double nodeId) {
            this.rqType = rqType;
            this.userId = userId;
            this.nodeId = nodeId;
            this.ownerId = 0d;
            this.ownerDatasourceId = 0;
            this.rqCount = 1;
            this.sqlCount = 0;
            this.sqlRFetch = 0;
            this.sqlTime = 0;
            this.rqPoolingTime = 0;
            this.rqReadingTime = 0;
            this.rqTime = 0;
            Core.getCurrentThreadTimes(tmp);
            this.cpuKrnTime = tmp[0];
            this.cpuUsrTime = tmp[1];
        } // reset()
        
        /**
         * Plain increments with no atomics, because a thread-local Value is updated only by its
         * own thread.
         */
        public void sql(long duration) {
            sqlCount++;
            sqlTime += duration;
        } // sql()
        
        /**
         * Adds fetch time to sqlTime without counting another statement.
         */
        public void sqlFetchsDuration(long duration) {
            sqlTime += duration;
        } // sqlFetchsDuration()
        
        public void sqlRowsFetched(int rowsCount) {
            sqlRFetch += rowsCount;
        } // sqlRowsFetched()
        
        /**
         * Must follow exactly one reset; a second call would subtract the current times from a
         * delta. Example: kernel time 500 at reset and 800 now gives cpuKrnTime 300. The first
         * request for a key inserts a copy, with rqTime set to the duration, and stops there
         * because the copy already carries every counter. Otherwise all figures are added
         * atomically into the existing record.
         */
        public void apply(long rqDuration) {
            Core.getCurrentThreadTimes(tmp);
            cpuKrnTime = tmp[0] - cpuKrnTime;
            cpuUsrTime = tmp[1] - cpuUsrTime;
            Value alias = STATISTICS.get(this);
            if (alias == null) {
                Value clone = new Value(this);
                clone.rqCount = 1;
                clone.rqTime = rqDuration;
                // If another thread inserted the same key first, putIfAbsent returns that record,
                // and the figures are added to it below instead.
                alias = STATISTICS.putIfAbsent(clone, clone);
                if (alias == null) {
                    return;
                } // else another thread inserted the key first
            }
            AFU_rqCount.incrementAndGet(alias);
            AFU_rqTime.addAndGet(alias, rqDuration);
            AFU_rqReadingTime.addAndGet(alias, rqReadingTime);
            AFU_rqPoolingTime.addAndGet(alias, rqPoolingTime);
            AFU_sqlCount.addAndGet(alias, sqlCount);
            AFU_sqlTime.addAndGet(alias, sqlTime);
            AFU_sqlRFetch.addAndGet(alias, sqlRFetch);
            AFU_cpuKrnTime.addAndGet(alias, cpuKrnTime);
            AFU_cpuUsrTime.addAndGet(alias, cpuUsrTime);
        } // apply()
        
        /**
         * These updaters let many threads add to one shared record without locks. Each one names
         * its field as a string, so renaming a field breaks class initialisation.
         */
        private static final AtomicIntegerFieldUpdater<Value> AFU_rqCount =
                AtomicIntegerFieldUpdater.newUpdater(Value.class, "rqCount");
        private static final AtomicIntegerFieldUpdater<Value> AFU_sqlCount =
                AtomicIntegerFieldUpdater.newUpdater(Value.class, "sqlCount");
        private static final AtomicLongFieldUpdater<Value> AFU_rqTime =
                AtomicLongFieldUpdater.newUpdater(Value.class, "rqTime");
        private static final AtomicLongFieldUpdater<Value> AFU_rqReadingTime =
                AtomicLongFieldUpdater.newUpdater(Value.class, "rqReadingTime");
        private static final AtomicLongFieldUpdater<Value> AFU_rqPoolingTime =
                AtomicLongFieldUpdater.newUpdater(Value.class, "rqPoolingTime");
        private static final AtomicLongFieldUpdater<Value> AFU_sqlTime =
                AtomicLongFieldUpdater.newUpdater(Value.class, "sqlTime");
        private static final AtomicLongFieldUpdater<Value> AFU_sqlRFetch =
                AtomicLongFieldUpdater.newUpdater(Value.class, "sqlRFetch");
        private static final AtomicLongFieldUpdater<Value> AFU_cpuKrnTime =
                AtomicLongFieldUpdater.newUpdater(Value.class, "cpuKrnTime");
        private static final AtomicLongFieldUpdater<Value> AFU_cpuUsrTime =
                AtomicLongFieldUpdater.newUpdater(Value.class, "cpuUsrTime");
        
    } // struct Value
    
    private static final ThreadLocal<Value> THREAD_VALUE = new ThreadLocal<>();
    
    /**
     * Creates the thread's Value lazily on first use. Request statistics and the date formatters
     * share this one object.
     */
    public static Value THREAD_VALUE() {
        Value v = THREAD_VALUE.get();
        if (v == null)
            THREAD_VALUE.set(v = new Value());
        return v;
    } // THREAD_VALUE()
    
    /**
     * One week in milliseconds; slice files older than this are deleted at startup.
     */
    private static final long SLICES_TAIL = 604_800_000L;
    /**
     * Ten minutes: the minimum gap before sliceIfTimeout writes a slice.
     */
    private static final long SLICE_INTERVAL = 600_000L;
    /**
     * One hour: after this gap a slice is forced even when no request was recorded.
     */
    private static final long SLICE_LONG_INTERVAL = 3_600_000L;

    private static final ConcurrentMap<Value, Value> STATISTICS0 = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Value, Value> STATISTICS1 = new ConcurrentHashMap<>();
    /**
     * The map that apply currently writes into. It is volatile so that a swap by slice is seen by
     * request threads.
     */
    private static volatile ConcurrentMap<Value, Value> STATISTICS = STATISTICS0;
    private static boolean STATISTICS_USE1;
    
    /**
     * Length of the formatTimespamp output, for example 4+1+2+1+2+1+6 characters = 17.
     */
    private static final int TIMESPAMP_LENGTH = 17;
    
    /**
     * A null folder disables file output, but slice still swaps and clears the maps.
     */
    private static File sliceFileFolder;
    private static String fileNamePrefix;
    private static final String fileNameSuffix = ".sts";
    
    /**
     * Sequence number written into each slice header; it advances only when a header is written.
     */
    private static int idgen;
    
    /**
     * Baselines from the previous written slice, so the header can report the change since then.
     */
    private static long lastSliceTime;
    private static long lastSliceCpuKrn;
    private static long lastSliceCpuUsr;
    private static long lastDBPoolWaitTime;
    private static long lastGCTime;
    private static long lastSliceSysCpuKrn;
    private static long lastSliceSysCpuUsr;
    private static long lastSliceMemFaults;
    private static int lastDBPoolWaitsCount;
    
    static {
        // File output is left disabled when slicing is off, or when the agent id or log file name
        // is empty.
        if (!Ini.StatSlices) {
            sliceFileFolder = null;
            fileNamePrefix = null;
        } else if (Strings.isVoid(Ini.AgentID)) {
            Core.logger.warn("cannot setup agent statistics storage: agentid is empty");
            sliceFileFolder = null;
            fileNamePrefix = null;
        } else if (Strings.isVoid(Ini.SysLogFileName)) {
            Core.logger.warn("cannot setup agent statistics storage: logfilename is empty");
            sliceFileFolder = null;
            fileNamePrefix = null;
        } else {
            File logpatt = new File(Ini.SysLogFileName);
            // The stat folder sits beside the log file. If the log path has no parent, it resolves
            // against the working directory.
            sliceFileFolder = new File(logpatt.getParent(), "stat");
            // mkdirs returns false when the folder already exists, so an error is logged only when
            // the folder is still missing.
            if (!sliceFileFolder.mkdirs() && !sliceFileFolder.exists())
                Core.logger.error("Невозможно создать папку \"" + sliceFileFolder.getAbsolutePath() + "\"");
            fileNamePrefix = Ini.AgentID + "-";
            final long currentTime = System.currentTimeMillis();
            File[] old = sliceFileFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Accepts only names made of prefix, 17-character timestamp and suffix, then
                    // parses year, month, day, hour, minute and second at fixed offsets matching
                    // formatTimespamp.
                    if (name.length() != fileNamePrefix.length() + fileNameSuffix.length() + TIMESPAMP_LENGTH)
                        return false;
                    if (!name.startsWith(fileNamePrefix))
                        return false;
                    if (!name.endsWith(fileNameSuffix))
                        return false;
                    String timestamp = name.substring(fileNamePrefix.length(), fileNamePrefix.length() + TIMESPAMP_LENGTH);
                    try {
                        Calendar CALENDAR = THREAD_VALUE().CALENDAR;
                        CALENDAR.set(
                                Integer.parseInt(timestamp.substring(0, 4)),
                                Integer.parseInt(timestamp.substring(5, 7)) - 1,
                                Integer.parseInt(timestamp.substring(8, 10)),
                                Integer.parseInt(timestamp.substring(11, 13)),
                                Integer.parseInt(timestamp.substring(13, 15)),
                                Integer.parseInt(timestamp.substring(15, 17)));
                        long ts = CALENDAR.getTimeInMillis();
                        // Files older than SLICES_TAIL are selected for deletion.
                        return (currentTime - ts) > SLICES_TAIL;
                    } catch (NumberFormatException e) {
                        Core.logger.error("stat:parsetimespamp", e);
                        return false;
                    }
                } // accept()
            });
            // listFiles returns null when the folder is not a readable directory, in which case
            // nothing is deleted.
            if (old != null)
                for (File o : old)
                    if (!o.delete())
                        Core.logger.error("Невозможно создать файл \"" + o.getAbsolutePath() + "\"");
        }
        // The first slice measures from class load.
        lastSliceTime = System.currentTimeMillis();
    } // <clinit>()

    /**
     * lastSliceTime advances only when a file is written, so an idle period keeps dt growing until
     * it passes an hour and forces a file. Example: dt 700,000 slices without forcing; dt
     * 4,000,000 forces.
     */
    static void sliceIfTimeout(long time) {
        long dt = time - lastSliceTime;
        if (dt > SLICE_INTERVAL)
            slice(time, dt > SLICE_LONG_INTERVAL);
    } // sliceIfTimeout()
    
    static void slice(long time, boolean force) {
        // The current map is taken first and then swapped, so requests finishing from here on go
        // into the other map while ss is written and cleared.
        ConcurrentMap<Value, Value> ss = STATISTICS;
        STATISTICS_USE1 = !STATISTICS_USE1;
        STATISTICS = (STATISTICS_USE1 ? STATISTICS1 : STATISTICS0);
        if (force || !ss.isEmpty()) {
            if (sliceFileFolder != null)
                try {
                    // The file name uses the prefix, timestamp and suffix that the startup filter
                    // recognises for deletion.
                    File sliceFile = new File(sliceFileFolder, fileNamePrefix + formatTimespamp(time) + fileNameSuffix);
                    Writer sw =
                            new OutputStreamWriter(
                                new BufferedOutputStream(
                                    new FileOutputStream(sliceFile)), TaggedWriter.ANSI);
                    try {
                        // Elapsed seconds since the last written slice.
                        double dt = (time - lastSliceTime) / 1e3d;
                        long[] cpu = new long[2];
                        long[] syscpu = new long[2];
                        long[] sysmem = new long[2];
                        long[] mem = new long[3];
                        Core.getCurrentProcessTimes(cpu);
                        Core.getCurrentSystemTimes(syscpu);
                        Core.getSystemMemoryUsage(sysmem);
                        Core.getProcessMemoryUsage(mem);
                        long cpuKrn = cpu[0] - lastSliceCpuKrn;
                        long cpuUsr = cpu[1] - lastSliceCpuUsr;
                        // The CPU line is computed, for example, as (krn+usr) = 3e8 gives 3e8/1e7
                        // = 30; divided by dt = 60 that is 0.5, and times 100 is 50%. Commas are
                        // replaced because locale formatting may print a decimal comma.
                        sw.append(String.format("# %s (-%s)\n# CPU: %.2f%%\n",
                                formatTimespampForHumanoids(time),
                                formatTimespan(time - lastSliceTime),
                                (cpuKrn + cpuUsr) / 1e7d / dt * 100d
                        ).replace(',', '.'));
                        // The header is one object with unquoted keys and the time span as its
                        // first element.
                        sw.append("{header:").append("{timespan:[").append(Long.toString(lastSliceTime)).append(',').append(Long.toString(time)).append(']');
                        if (!Strings.isVoid(Ini.AgentName))
                            sw.append(",agentname:").append(JSON.toString(Ini.AgentName));
                        long dbwt = DatabaseDescriptor.getCurrentTotalWaitTime();
                        int dbwc = DatabaseDescriptor.getCurrentTotalWaitsCount();
                        MemoryMXBean mb = ManagementFactory.getMemoryMXBean();
                        MemoryUsage heap = mb.getHeapMemoryUsage();
                        MemoryUsage nonheap = mb.getNonHeapMemoryUsage();
                        long gcTime = 0;
                        // Collection times of all collectors are summed, skipping negative values,
                        // which mean the time is unavailable.
                        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
                            long t = b.getCollectionTime();
                            if (t > 0)
                                gcTime += t;
                        }
                        // CPU, page faults, GC time, database pool waits and system CPU are
                        // written as differences from the baselines; heap, non-heap and the other
                        // memory figures are written as current values.
                        sw.append(",cpu:{krn:").append(Long.toString(cpuKrn)).append(",usr:").append(Long.toString(cpuUsr)).append('}')
                        .append(",mem:")
                            .append("{heap:{used:").append(Long.toString(heap.getUsed())).append(",max:").append(Long.toString(heap.getMax())).append('}')
                            .append(",nonheap:{used:").append(Long.toString(nonheap.getUsed())).append(",max:").append(Long.toString(nonheap.getMax())).append('}')
                            .append(",sys:{priv:").append(Long.toString(mem[0])).append(",work:").append(Long.toString(mem[1])).append(",pfs:").append(Long.toString(mem[2] - lastSliceMemFaults)).append('}')
                            .append(",gctime:").append(Long.toString(gcTime - lastGCTime))
                            .append('}')
                        .append(",pid:").append(Integer.toString(Ini.ProcessID))
                        .append(",no:").append(Integer.toString(idgen++))
                        .append(",slid:").append(Long.toString((long)Core.generateId()))
                        .append(",ver:").append(JSON.toString(AgentJARVersion.asString()))
                        .append(",dbpool:{waits:{time:").append(Long.toString(dbwt - lastDBPoolWaitTime)).append(",count:").append(Integer.toString(dbwc - lastDBPoolWaitsCount)).append('}')
                            .append(",limit:").append(Integer.toString(Ini.DbConnectionsLimit)).append('}')
                        .append(",thpool:{mxrq:").append(Integer.toString(RequestExecutor.pollMaximumRequestCountSTS())).append(",limit:").append(Integer.toString(Ini.MaxThreads)).append('}')
                        .append(",sys:")
                            .append("{cpu:{krn:").append(Long.toString(syscpu[0] - lastSliceSysCpuKrn)).append(",usr:").append(Long.toString(syscpu[1] - lastSliceSysCpuUsr)).append('}')
                            .append(",mem:{total:").append(Long.toString(sysmem[0])).append(",avail:").append(Long.toString(sysmem[1])).append("}}")
                        .append("}}\n");
                        // The writer is passed to the database layer before the per-key lines are
                        // written.
                        DatabaseDescriptor.poolGatheredWorkloadInfoSTS(sw);
                        // Baselines are updated only after the header has been written; if an
                        // exception happens earlier, the next slice's differences cover both
                        // periods.
                        lastSliceMemFaults = mem[2];
                        lastGCTime = gcTime;
                        lastSliceSysCpuKrn = syscpu[0];
                        lastSliceSysCpuUsr = syscpu[1];
                        lastSliceTime = time;
                        lastSliceCpuKrn = cpu[0];
                        lastSliceCpuUsr = cpu[1];
                        lastDBPoolWaitTime = dbwt;
                        lastDBPoolWaitsCount = dbwc;
                        // One line per key. rq and rc are always written, and the other fields
                        // only when non-zero, for example {rq:5,u:12,rc:3,rt:450}.
                        for (Value k : ss.keySet()) {
                            sw.append("{rq:").append(Integer.toString(k.rqType));
                            if (k.userId != 0d) sw.append(",u:").append(Long.toString((long)k.userId));
                            if (k.nodeId != 0d) sw.append(",n:").append(Long.toString((long)k.nodeId));
                            if (k.ownerId != 0d) sw.append(",o:").append(Long.toString((long)k.ownerId));
                            if (k.ownerDatasourceId != 0) sw.append(",od:").append(Integer.toString(k.ownerDatasourceId));
                            sw.append(",rc:").append(Integer.toString(k.rqCount));
                            if (k.rqTime != 0) sw.append(",rt:").append(Long.toString(k.rqTime));
                            if (k.rqReadingTime != 0) sw.append(",rrt:").append(Long.toString(k.rqReadingTime));
                            if (k.rqPoolingTime != 0) sw.append(",rpt:").append(Long.toString(k.rqPoolingTime));
                            if (k.sqlCount != 0) sw.append(",sc:").append(Integer.toString(k.sqlCount));
                            if (k.sqlTime != 0) sw.append(",st:").append(Long.toString(k.sqlTime));
                            if (k.sqlRFetch != 0) sw.append(",sr:").append(Long.toString(k.sqlRFetch));
                            if (k.cpuKrnTime != 0) sw.append(",ck:").append(Long.toString(k.cpuKrnTime));
                            if (k.cpuUsrTime != 0) sw.append(",cu:").append(Long.toString(k.cpuUsrTime));
                            sw.append("}\n");
                        }
                    } finally {
                        // Closing in finally releases the file even when writing fails part way.
                        sw.close();
                    }
                } catch (Throwable e) {
                    Core.logger.error("writeslice", e);
                }
            // Cleared even when nothing was written, so counts never carry over into a later
            // slice.
            ss.clear();
        }
    } // slice()
    
    /**
     * Converts milliseconds to hh:mm:ss without wrapping hours. Example: 3,725,000 gives s 3725, m
     * 62, h 1, so "01:02:05"; 90,000,000 gives "25:00:00".
     */
    static String formatTimespan(long delta) {
        long s = delta / 1_000;
        long m = s / 60;
        long h = m / 60;
        return String.format("%02d:%02d:%02d", h, m - h * 60, s - m * 60);
    } // formatTimespan()
    
    /**
     * Builds the 17-character file-name timestamp in the default time zone. One is added to the
     * month because Calendar months start at 0.
     */
    static String formatTimespamp(long time) {
        Calendar CALENDAR = THREAD_VALUE().CALENDAR;
        CALENDAR.setTimeInMillis(time);
        return String.format("%04d-%02d-%02d-%02d%02d%02d",
                CALENDAR.get(Calendar.YEAR),
                CALENDAR.get(Calendar.MONTH) + 1,
                CALENDAR.get(Calendar.DATE),
                CALENDAR.get(Calendar.HOUR_OF_DAY),
                CALENDAR.get(Calendar.MINUTE),
                CALENDAR.get(Calendar.SECOND));
    } // formatTimespamp()

    /**
     * The same fields as formatTimespamp, laid out for the readable first line of a slice.
     */
    static String formatTimespampForHumanoids(long time) {
        Calendar CALENDAR = THREAD_VALUE().CALENDAR;
        CALENDAR.setTimeInMillis(time);
        return String.format("%04d.%02d.%02d %02d:%02d:%02d",
                CALENDAR.get(Calendar.YEAR),
                CALENDAR.get(Calendar.MONTH) + 1,
                CALENDAR.get(Calendar.DATE),
                CALENDAR.get(Calendar.HOUR_OF_DAY),
                CALENDAR.get(Calendar.MINUTE),
                CALENDAR.get(Calendar.SECOND));
    } // formatTimespampForHumanoids()
} // class RequestStatistics
