/*
 * Runs one daemon thread that, when asked through the JNI_ static methods, polls Core, Sched,
 * ClientSession and HttpServer for their running tasks, requests, jobs and web requests through a
 * Gatherer callback, and encodes the results into one tagged binary blob. A caller invokes
 * JNI_gatherTelemetry to clear the cached blob and wake or start the thread, can watch progress
 * with JNI_status, and reads the result with JNI_gatheredTelemetry once it is non-null. During
 * gathering, operation states, request names, user names and thread names are replaced by numeric
 * ids, and the id-to-text tables are appended afterwards in a TAG_AT_DESCR block, followed by
 * process-wide statistics. Per-thread CPU usage is computed against the thread times recorded in
 * the previous cycle. getRunningTaskLog walks the same subsystems with a second Gatherer that
 * builds a readable text log instead.
 */
package inform.agent.am;

import inform.adt.DateTime;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.LongHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ActionHooks;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.PhaThread;
import inform.agent.Statistics;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;
import inform.agent.net.RequestExecutor;
import inform.agent.sched.Sched;
import inform.agent.web.HttpServer;
import inform.agent.web.Session;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * thread collects telemetry from working threads and puts in ready state <br>
 * status transition:<br>                                                             <tt>
 <br>NO:0                          -> READY
 <br>READY:1 + JNI call            -> GATHERING
 <br>GATHERING:2                   -> GATHERING_CORE
 <br>GATHERING_CORE:3              -> GATHERING_SCHED
 <br>GATHERING_SCHED:4             -> GATHERING_CLIENTS
 <br>GATHERING_CLIENTS:5           -> GATHERING_HTTP
 <br>GATHERING_HTTP:6              -> COMPLETING
 <br>COMPLETING:7                  -> SENDING
 <br>SENDING:8                     -> READY
 * </tt>
 * protocol log:
 * 
<ol>
<li> TAG_AT_THREAD_HEADER = 1
<li> TAG_AT_REQUEST = 2
<li> TAG_AT_USER_ID = 3 (double)
<li> TAG_AT_THREAD_BLOCKED = 4 
<li> TAG_AT_DESCR = 5
<li> TAG_AT_THREAD_ID = 6
<li> TAG_AT_REQUEST_TIME = 7
<li> TAG_AT_STATISTICS = 8
<li> TAG_AT_IMPORTANT_TASK = 9
<li> TAG_AT_CONTEXT_MESSAGE = 10
<li> TAG_AT_PROCESS_MEMORY_USAGE = 11
<li> TAG_AT_THREAD_CPU_USAGE = 12
<li> TAG_AT_THREAD_CALLSTACK = 13
<li> TAG_AT_HISTORY_DESCR = 14
<li> TAG_AT_SESSION_COUNT = 15
</ol>
 * 
 * nested tag:
 * 
 * TAG_AT_DESCR contains
<ol>
<li> TAG_AT_DESCR_ID = 1
<li> TAG_AT_DESCR_VALUE = 2
<li> TAG_AT_OPS_DESCR = 3
<li> TAG_AT_RQS_DESCR = 4
<li> TAG_AT_THR_DESCR = 5
</ol>
 *  
 * 
*
*/
public class Telemeter extends PhaThread {

    /**
     * Shared id counter behind genId; it starts at 0, so the first id handed out is 1.
     */
    public static final AtomicInteger ID_GEN = new AtomicInteger();

    public static abstract class Gatherer {
        /**
         * Set when the Gatherer is constructed; run builds a fresh gatherer each cycle, so this is
         * the start time of that cycle.
         */
        private final long time = System.currentTimeMillis();

        /** @return time when telemetry started to gather */
        public long time() { return time; }

        /** @return true if any 'pending' state */
        public static boolean pending(Thread t) {
            // BLOCKED, TIMED_WAITING and WAITING count as pending; NEW, RUNNABLE and TERMINATED do
            // not.
            switch (t.getState()) {
            case BLOCKED:
            case TIMED_WAITING:
            case WAITING:
                return true;
            default:
                return false;
            }
        }

        public abstract void task(int taskId, int taskType, String state, Thread thread) throws IOException;

        /**
         * When vlong is true, the binary gatherer files the state under the very-long operation
         * ids whatever the request type is.
         */
        public abstract void request(int taskId, int rqType, String rqName, long duration, Client client, int taskPulse, String state, Thread thread, String contextMessage, boolean vlong) throws IOException;
        public abstract void webRequest(int taskId, long duration, Session client, String state, Thread thread) throws IOException;

        public abstract void job(int taskId, long duration, int pulse, boolean isImportantTask, String state, Thread thread) throws IOException;

    }

    /**
     * Assigns each distinct string a sequential integer id starting at offset, keeping insertion
     * order; a null string always maps to 0 and is not stored.
     */
    private static class SMap {
        private final Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        private final int offset;

        SMap(int offset) {
            this.offset = offset;
        }

        SMap() {
            this(0);
        }

        /**
         * The new id is the current size plus offset, so ids are dense and stable within one SMap.
         * For SMap(10001), "a" gets 10001, "b" gets 10002, and "a" again returns 10001.
         */
        public int gen(String s) {
            if (s == null) return 0;

            Integer r = map.get(s);
            if (r == null) {
                r = map.size() + offset;
                map.put(s, r);
            }

            return r;
        }

        /**
         * Emits every id/text pair into the given writer; an empty map writes nothing. Output
         * order follows the HashMap built by transpose, not insertion order. Ids are unique, so no
         * entries collapse when the map is inverted.
         */
        public void write(TaggedWriter writer) throws Throwable {
            if (map.isEmpty()) return;
            for (Map.Entry<Integer, String> e : transpose(map).entrySet()) {
                writeAtDescrEntry(e.getKey(), e.getValue(), writer);
            }
        }

    }

    /**
     * Snapshot of one thread's CPU counters from ThreadMXBean and the Core.clock tick at which
     * they were read. It is keyed by thread id, so the next cycle can compute usage deltas.
     */
    private static class ThreadTimes implements LongHash.Entry {
        final long threadId;
        final long sliceTick;
        final long totalTime;
        final long userTime;

        ThreadTimes(long threadId, long sliceTick, long totalTime, long userTime) {
            this.threadId = threadId;
            this.sliceTick = sliceTick;
            this.totalTime = totalTime;
            this.userTime = userTime;
        }

        @Override
        public long key() {
            return threadId;
        }
    }

    /**
     * Long and very-long operation ids start at these offsets, so one id carries both the state
     * text and its duration class. The ranges stay apart while a bucket holds fewer than 10000
     * distinct states.
     */
    private static final int OFFS_LONG_OPERATION = 10001;
    private static final int OFFS_VERY_LONG_OPERATION = 20001;
    private static final int TAG_AT_THREAD_HEADER = 1;
    private static final int TAG_AT_REQUEST = 2;
    private static final int TAG_AT_USER_ID = 3;
    private static final int TAG_AT_THREAD_BLOCKED = 4;
    private static final int TAG_AT_DESCR = 5;
    private static final int TAG_AT_THREAD_ID = 6;
    private static final int TAG_AT_REQUEST_TIME = 7;
    private static final int TAG_AT_STATISTICS = 8;
    private static final int TAG_AT_IMPORTANT_TASK = 9;
    private static final int TAG_AT_CONTEXT_MESSAGE = 10;
    private static final int TAG_AT_PROCESS_MEMORY_USAGE = 11;
    private static final int TAG_AT_THREAD_CPU_USAGE = 12;
    private static final int TAG_AT_THREAD_CALLSTACK = 13;
    private static final int TAG_AT_HISTORY_DESCR = 14;
    private static final int TAG_AT_SESSION_COUNT = 15;
    /**
     * Nested tags used only inside TAG_AT_DESCR; their numbers overlap the top-level tags because
     * they live in a separate stream.
     */
    private static final int TAG_AT_DESCR_ID = 1;
    private static final int TAG_AT_DESCR_VALUE = 2;
    private static final int TAG_AT_OPS_DESCR = 3;
    private static final int TAG_AT_RQS_DESCR = 4;
    private static final int TAG_AT_THR_DESCR = 5;
    /**
     * thread doesn't run
     */
    private static final int STATE_NO = 0;
    /**
     * Written by run and doGetRunningTaskLog as they move through their phases, and read back by
     * status.
     */
    private static final int STATE_READY = 1;
    private static final int STATE_GATHERING = 2;
    private static final int STATE_GATHERING_CORE = 3;
    private static final int STATE_GATHERING_SCHED = 4;
    private static final int STATE_GATHERING_CLIENTS = 5;
    private static final int STATE_GATHERING_HTTP = 6;
    private static final int STATE_COMPLETING = 7;
    private static final int STATE_SENDING = 8;
    /**
     * Singleton created at class load; its thread is started lazily by the first gatherTelemetry
     * call.
     */
    private static Telemeter instance = new Telemeter();

    /**
     * @return current status of telemetry. See STATE_* constants
     */
    public synchronized int status() {
        return state;
    }

    /**
     * Returns null from the moment gatherTelemetry clears it until run publishes the next blob.
     */
    private synchronized byte[] gatheredTelemetry() {
        return cache;
    }

    /**
     * Clearing cache is what lets the run loop leave its wait. The first call starts the thread,
     * and later calls notify it. A call made while a cycle is already running is answered by that
     * cycle's blob, because the loop only waits again when cache is non-null.
     */
    private synchronized void gatherTelemetry() {
        cache = null;
        if (!isAlive()) start();
        else {
            notify();
        }
    }

    /**
     * Current status of telemetry. Must be values from STATE_*
     */
    private int state = STATE_NO;
    /**
     * Last published blob, guarded by this object's monitor; null means a new one is wanted.
     */
    private byte []cache;
    /**
     * operation entrance counter
     */
    private int pulse;
    /**
     * Thread times from the previous cycle. It is replaced wholesale once the subsystems are
     * polled, so threads not reported in a cycle lose their baseline.
     */
    private LongHash<ThreadTimes> threadTimes = new LongHash<ThreadTimes>();

    private Telemeter() {
        super("Telemeter", PhaThread.Type.DAEMON);
    }

    /**
     * Chooses the narrowest id encoding: 200 is written through putInt08 (the byte cast keeps the
     * low eight bits), 10001 through putInt16, and anything above 65535, such as a large user id,
     * reaches putDouble.
     */
    private static void writeAtDescrEntry(double id, String val, TaggedWriter writer) throws Throwable {
        if (id <= 255)
            writer.putInt08(TAG_AT_DESCR_ID, (byte) id);
        else if (id <= 65535)
            writer.putInt16(TAG_AT_DESCR_ID, (short) id);
        else if (id <= -1)
            writer.putInt32(TAG_AT_DESCR_ID, (int) id);
        else
            writer.putDouble(TAG_AT_DESCR_ID, id);
        // The value follows its id in the same stream, so a reader pairs each TAG_AT_DESCR_ID with
        // the TAG_AT_DESCR_VALUE after it.
        writer.putAnsi(TAG_AT_DESCR_VALUE, val);
    }

    /**
     * Inverts a map; if two keys share a value, the entry iterated last wins.
     */
    private static <A, B> Map<B, A> transpose(Map<A, B> m) {
        Map<B, A> result = new HashMap<B, A>();
        for (Map.Entry<A, B> e : m.entrySet())
            result.put(e.getValue(), e.getKey());
        return result;
    }

    @Override
    public void run() {
        try {
            // Failure budget within a five-second window; when it is spent, the loop sleeps before
            // trying again.
            int exceptionsLeft = 16;
            // One 16-byte little-endian header is reused for every thread record: taskId at byte
            // 0, task type at 4, operation id at 8 and pulse at 12. It is copied out by putRaw
            // before the next overwrite.
            final ByteBuffer header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            // Start of the current exception-throttling window.
            for (
                    long startExceptionTime = System.currentTimeMillis()
                    ;;
                    ) {

                // READY is reported while the thread waits for the next request.
                state = STATE_READY;

                long TS_ready, TS_gathering, TS_core, TS_sched, TS_clients, TS_http, TS_heap, TS_gcTime, TS_completing, TS_sending, TS_end;

                TS_ready = System.nanoTime();

                // wait for request
                synchronized (this) {
                    // The check is repeated after each wakeup, so spurious wakeups go back to
                    // waiting. On the very first start cache is null, so gathering begins at once.
                    for (;;)
                        if (cache != null)
                            wait();
                        else
                            break;
                }

                {
                    // throttle thread on exceptions

                    final long exceptionTime = System.currentTimeMillis();
                    // If more than 5000 ms have passed since the window began, the budget is
                    // restored. For example, three failures followed by a request 6 s later bring
                    // the budget back to 16.
                    long d = exceptionTime - startExceptionTime;
                    if (d > 5000) {
                        startExceptionTime = exceptionTime;
                        exceptionsLeft = 16;
                    }
                }


                state = STATE_GATHERING;
                TS_gathering = System.nanoTime();

                /**
                 * operation state -> id
                 */
                final SMap smapOp = new SMap();
                final SMap smapOpLong = new SMap(OFFS_LONG_OPERATION);
                final SMap smapOpVeryLong = new SMap(OFFS_VERY_LONG_OPERATION);
                /**
                 * request name -> request type
                 */
                final Map<String, Integer> smapRq = new HashMap<String, Integer>();
                /**
                 * user name -> user id
                 */
                final Map<String, Double> smapUsers = new HashMap<String, Double>();
                // Thread name to thread id, filled by writeThread and written as TAG_AT_THR_DESCR.
                final Map<String, Integer> smapThreads = new HashMap<String, Integer>();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final TaggedWriter writer = new TaggedWriter(out);
                // Filled by Core; only element 0 is used, converted to kilobytes.
                final long[] memUsages = new long[3];
                Core.getProcessMemoryUsage(memUsages);
                int memUsage = (int) (memUsages[0] / 1024);
                // The top-level record is written only at or above this size; the same memUsage
                // value always appears as tag 4 inside the statistics memory block.
                if (memUsage >= 4194303) { // 2^22 - 1
                    writer.putInt32(TAG_AT_PROCESS_MEMORY_USAGE, memUsage);
                }
                writer.putInt32(TAG_AT_SESSION_COUNT, ClientSession.clientSessionCount());
                // Snapshots collected this cycle; they become threadTimes after the subsystems
                // have been polled.
                final LongHash<ThreadTimes> newThreadTimes = new LongHash<ThreadTimes>();
                // Shares writer, header, the id maps and newThreadTimes with this loop iteration,
                // so each subsystem's calls append straight into the blob.
                final Gatherer gatherer = new Gatherer() {
                    // Fetched on first use and then kept for the rest of the cycle.
                    ThreadMXBean tb;

                    // Appends the thread's id, an optional blocked marker, CPU usage relative to
                    // the last snapshot, and its call stack. It then records a new snapshot. A
                    // null thread adds nothing.
                    void writeThread(Thread thread) throws IOException {
                        if (thread == null) return;

                        final long tid = thread.getId();
                        smapThreads.put(thread.getName(), (int) tid);
                        writer.putInt32(TAG_AT_THREAD_ID, (int) tid);

                        if (pending(thread)) writer.putEmpty(TAG_AT_THREAD_BLOCKED);

                        if (tb == null)
                            tb = ManagementFactory.getThreadMXBean();

                        final long tick = Core.clock();
                        // ThreadMXBean returns -1 when CPU time is unavailable for the thread;
                        // such counters are skipped below.
                        final long totalTime = tb.getThreadCpuTime(tid);
                        final long userTime = tb.getThreadUserTime(tid);
                        // Only threads that also had a snapshot in the previous cycle get a CPU
                        // usage record.
                        ThreadTimes tt = threadTimes.get(tid);
                        if (tt != null) {
                            final byte[] usage = { 0, 0 };
                            // Usage is 100 times the CPU nanoseconds divided by the scaled tick
                            // delta. A tick delta of 1000 gives dt 1,000,000,000, and 500,000,000
                            // ns of CPU then gives 50.
                            final long dt = (tick - tt.sliceTick) * 1000000;
                            if (totalTime != -1 && tt.totalTime != -1)
                                usage[0] = l2ub_clamp(100 * (totalTime - tt.totalTime) / dt);
                            if (userTime != -1 && tt.userTime != -1)
                                usage[1] = l2ub_clamp(100 * (userTime - tt.userTime) / dt);
                            writer.putRaw(TAG_AT_THREAD_CPU_USAGE, usage);
                        }

                        // Each frame is prefixed with a newline and tab, so the text begins with a
                        // line break.
                        final StringBuffer callstack = new StringBuffer();
                        for (StackTraceElement e : thread.getStackTrace())
                            callstack.append("\n\t").append(e);

                        writer.putAnsi(TAG_AT_THREAD_CALLSTACK, callstack.toString());

                        // Stored in the new table, not the current one, so this cycle's deltas are
                        // all computed against the previous cycle.
                        tt = new ThreadTimes(tid, tick, totalTime, userTime);
                        newThreadTimes.add(tt);
                    }

                    /** long to unsigned byte with clamp */
                    byte l2ub_clamp(final long l) {
                        return (byte)(l < 0 ? 0 : l > 255 ? 255 : l);
                    }

                    public void task(int taskId, int taskType, String state, Thread thread) throws IOException {
                        // The task type comes from the caller, the state always goes to the normal
                        // operation ids, and the shared pulse counter advances on each call.
                        header.putInt(0, taskId).putInt(4, taskType).putInt(8, smapOp.gen(state)).putInt(12, pulse++);
                        writer.putRaw(TAG_AT_THREAD_HEADER, header.array(), header.limit());
                        writeThread(thread);
                    }

                    @Override
                    public void job(int taskId, long duration, int pulse, boolean isImportantTask, String state, Thread thread) throws IOException {
                        // Type is fixed at 48, the state always goes to the long operation ids,
                        // and the pulse is the caller's, not the shared counter.
                        header.putInt(0, taskId).putInt(4, 48).putInt(8, smapOpLong.gen(state)).putInt(12, pulse);
                        writer.putRaw(TAG_AT_THREAD_HEADER, header.array(), header.limit());
                        writer.putInt32(TAG_AT_REQUEST_TIME, (int)duration);
                        writeThread(thread);
                        if (isImportantTask) writer.putEmpty(TAG_AT_IMPORTANT_TASK);
                    }

                    public void request(int taskId, int rqType, String rqName, long duration, Client client, int taskPulse, String state, Thread thread, String contextMessage, boolean vlong) throws IOException {
                        // Remembers the user name for the description table; the id is written
                        // below as a double.
                        if (client != null) smapUsers.put(client.getUserName(), client.getUserId());
                        // Type is fixed at 12; the duration class chosen next picks which id range
                        // the state lands in.
                        header.putInt(0, taskId).putInt(4, 12);
                        SMap smap;
                        ActionHooks.Duration dur;
                        if (vlong) dur = ActionHooks.Duration.VERY_LONG;
                        else {
                            // request types known to run long
                            switch (rqType) {
                            // These request types are classed LONG and type 99 VERY_LONG, unless
                            // vlong already forced VERY_LONG.
                            case 63:
                            case 67:
                            case 501:
                            case 511:
                            case 512:
                                dur = ActionHooks.Duration.LONG;
                                break;
                            case 99:
                                dur = ActionHooks.Duration.VERY_LONG;
                                break;
                            default:
                                dur = ActionHooks.Duration.NORMAL;
                                break;
                            }
                        }
                        // The thread's recorded maximum duration can raise the class further
                        // before the state gets its id.
                        header.putInt(8, (smap = smapForThread(thread, dur)).gen(state)).putInt(12, taskPulse);
                        writer.putRaw(TAG_AT_THREAD_HEADER, header.array(), header.limit());
                        writer.putInt32(TAG_AT_REQUEST, rqType);
                        smapRq.put(rqName, rqType);
                        writer.putInt32(TAG_AT_REQUEST_TIME, (int)duration);
                        if (client != null) writer.putDouble(TAG_AT_USER_ID, client.getUserId());
                        writeThread(thread);
                        // The context message is written only when it is not void.
                        if (!Strings.isVoid(contextMessage)) writer.putAnsi(TAG_AT_CONTEXT_MESSAGE, contextMessage);
                    }

                    public void webRequest(int taskId, long duration, Session client, String state, Thread thread) throws IOException {
                        // Web requests use type 80 and start from NORMAL, so only the thread's
                        // recorded maximum can move them to a longer bucket.
                        header.putInt(0, taskId).putInt(4, 80);
                        SMap smap;
                        header.putInt(8, (smap = smapForThread(thread, ActionHooks.Duration.NORMAL)).gen(state)).putInt(12, pulse++);
                        writer.putRaw(TAG_AT_THREAD_HEADER, header.array(), header.limit());
                        writer.putInt32(TAG_AT_REQUEST_TIME, (int)duration);
                        if (client != null) {
                            Session.User u = client.getCurrentUser();
                            if (u != null) {
                                smapUsers.put(u.name(), u.id());
                                writer.putDouble(TAG_AT_USER_ID, u.id());
                            }
                        }
                        writeThread(thread);
                    }

                    // Uses whichever of the given duration and ActionHooks' maximum for the thread
                    // has the higher ordinal. For example, a NORMAL request on a thread whose
                    // maximum is LONG lands in smapOpLong. Any class other than LONG or VERY_LONG
                    // uses the normal map.
                    private SMap smapForThread(Thread thread, ActionHooks.Duration duration) {
                        if (thread != null) {
                            ActionHooks.Duration mx = ActionHooks.maxThreadDuration(thread.getId());
                            if (mx.ordinal() > duration.ordinal())
                                duration = mx;
                        }

                        switch(duration) {
                            case LONG: return smapOpLong;
                            case VERY_LONG: return smapOpVeryLong;
                        }
                        return smapOp;
                    }
                };
                // Any failure aborts the whole cycle without publishing. cache stays null, so the
                // loop skips its wait and gathers again straight away, limited only by the
                // exception budget.
                try {
                    // ask subsystems
                    state = STATE_GATHERING_CORE;
                    TS_core = System.nanoTime();
                    Core.gatherTelemetry(gatherer);

                    state = STATE_GATHERING_SCHED;
                    TS_sched = System.nanoTime();
                    Sched.gatherTelemetry(gatherer);

                    state = STATE_GATHERING_CLIENTS;
                    TS_clients = System.nanoTime();
                    ClientSession.gatherTelemetries(gatherer);

                    state = STATE_GATHERING_HTTP;
                    TS_http = System.nanoTime();
                    HttpServer.gatherTelemetry(gatherer);

                    state = STATE_COMPLETING;
                    // Swapped before the statistics are built, so this cycle's snapshots are kept
                    // even if a later step fails.
                    threadTimes = newThreadTimes;

                    // make & write gatherer statistics
                    TS_heap = System.nanoTime();
                    {
                        MemoryMXBean mb = ManagementFactory.getMemoryMXBean();
                        MemoryUsage heap = mb.getHeapMemoryUsage();
                        long javaHeap = heap.getUsed();
                        long javaMaxHeap = heap.getMax();
                        long javaNonHeap = mb.getNonHeapMemoryUsage().getUsed();

                        TS_gcTime = System.nanoTime();
                        long gcTime = 0;
                        // getCollectionTime returns -1 when undefined, so only positive totals are
                        // summed.
                        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
                            final long t = b.getCollectionTime();
                            if (t > 0) gcTime += t;
                        }

                        TS_completing = System.nanoTime();
                        // Builds the description block: users first, then operations, requests and
                        // threads. Each nested block is added only when non-empty, but
                        // TAG_AT_DESCR itself is always written.
                        final ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                        {
                            final TaggedWriter wrt = new TaggedWriter(tmp);

                            // write users descriptions
                            for (Map.Entry<Double, String> e : transpose(smapUsers).entrySet())
                                writeAtDescrEntry(e.getKey(), e.getValue(), wrt);

                            // write operations descriptions
                            final ByteArrayOutputStream o = new ByteArrayOutputStream();
                            final TaggedWriter w = new TaggedWriter(o);
                            // All three operation maps share one stream; their offsets keep the
                            // ids distinct.
                            smapOp.write(w);
                            smapOpLong.write(w);
                            smapOpVeryLong.write(w);
                            // Flushed before the size check so that buffered bytes are counted.
                            w.flush();
                            if (o.size() > 0) wrt.putRaw(TAG_AT_OPS_DESCR, o);


                            // write request descriptions
                            final ByteArrayOutputStream o1 = new ByteArrayOutputStream();
                            final TaggedWriter w1 = new TaggedWriter(o1);
                            for (Map.Entry<Integer, String> e : transpose(smapRq).entrySet())
                                writeAtDescrEntry(e.getKey(), e.getValue(), w1);
                            w1.flush();
                            if (o1.size() > 0) wrt.putRaw(TAG_AT_RQS_DESCR, o1);

                            final ByteArrayOutputStream o2 = new ByteArrayOutputStream();
                            final TaggedWriter w2 = new TaggedWriter(o2);
                            for (Map.Entry<Integer, String> e : transpose(smapThreads).entrySet())
                                writeAtDescrEntry(e.getKey(), e.getValue(), w2);
                            w2.flush();
                            if (o2.size() > 0) wrt.putRaw(TAG_AT_THR_DESCR, o2);

                            wrt.flush();
                            writer.putRaw(TAG_AT_DESCR, tmp);
                        }

                        // write general statistics
                        final ByteArrayOutputStream tmp1 = new ByteArrayOutputStream();
                        {
                            final TaggedWriter wrt = new TaggedWriter(tmp1);
                            Statistics s = Core.stat;
                            wrt.putDouble(20, Core.getApplicationId());
                            wrt.putInt32(2, s.rqCount.get());
                            // Millisecond totals are converted to DateTime's double representation
                            // before writing.
                            wrt.putDouble(3, DateTime.fromMillis(s.rqTime.get()));
                            wrt.putInt32(4, s.sqlCount.get());
                            wrt.putDouble(5, DateTime.fromMillis(s.sqlTime.get()));
                            wrt.putInt32(7, s.sqlRowsFetched.get());
                            wrt.putInt32(6, s.sqlRowsModified.get());

                            final DatabaseDescriptor.WorkloadInfo wl = DatabaseDescriptor.poolGatheredWorkloadInfo();
                            wrt.putInt32(9, wl.all);
                            wrt.putInt32(10, wl.used);

                            ByteArrayOutputStream mtmp = new ByteArrayOutputStream();
                            TaggedWriter mwrt = new TaggedWriter(mtmp);
                            mwrt.putInt32(1, (int)(javaHeap / 1024));
                            mwrt.putInt32(5, (int) (javaMaxHeap / 1024));
                            mwrt.putInt32(2, (int)(javaNonHeap / 1024));
                            mwrt.putInt32(4, memUsage);
                            mwrt.putDouble(3, DateTime.fromMillis(gcTime));
                            mwrt.flush();
                            wrt.putRaw(12, mtmp);
                            wrt.putInt32(13, DatabaseDescriptor.getCurrentTotalWaitsCount());
                            wrt.putDouble(14, DateTime.fromMillis(DatabaseDescriptor.getCurrentTotalWaitTime()));
                            final int maxrq = RequestExecutor.pollMaximumRequestCountTLM();
                            wrt.putInt32(15, maxrq);
                            wrt.putDouble(16, DateTime.fromMillis(RequestExecutor.getCurrentTotalRequestWaitForExecuteTime()));
                            // Load is the larger of the pool's load and peak requests over
                            // MaxThreads. With maxrq 30, MaxThreads 40 and wl.load 0.5, the result
                            // is 0.75.
                            final double load = Math.max(wl.load, maxrq / (double) Ini.MaxThreads);
                            wrt.putDouble(17, load);
                            wrt.putInt32(18, Ini.MaxThreads);
                            wrt.putInt32(19, Ini.DbConnectionsLimit);
                            wrt.flush();
                            writer.putRaw(TAG_AT_STATISTICS, tmp1);
                        }
                        writer.flush();
                    }

                    // The blob is complete here; everything after is publication and timing.
                    final byte[] bytes = out.toByteArray();

                    // publish gathered telemetry
                    state = STATE_SENDING;
                    TS_sending = System.nanoTime();
                    // Publishing under the monitor makes the blob visible to gatheredTelemetry and
                    // makes the next loop iteration wait.
                    synchronized (this) {
                        cache = bytes;
                    }

                    TS_end = System.nanoTime();

                    // Warns when a cycle takes more than 100 ms (100,000,000 ns); each figure is
                    // the milliseconds between two consecutive timestamps.
                    if ( TS_end - TS_gathering > 100000000 ) {
                        Core.logger.warn("LONG telemetry gathering {} ms (wait: {}, init: {}, core: {} sh: {}, rq: {}, web: {}, heap: {}, gc: {}, tag: {}, out: {}",
                                (TS_end - TS_gathering)/1000000,
                                (TS_gathering - TS_ready)/1000000,
                                (TS_core - TS_gathering)/1000000,
                                (TS_sched - TS_core)/1000000,
                                (TS_clients - TS_sched)/1000000,
                                (TS_http - TS_clients)/1000000,
                                (TS_heap - TS_http)/1000000,
                                (TS_gcTime - TS_heap)/1000000,
                                (TS_completing - TS_gcTime)/1000000,
                                (TS_sending - TS_completing)/1000000,
                                (TS_end - TS_sending)/1000000
                                );
                    }
                } catch (Throwable e) {
                    // Starting from 16, the seventeenth failure within one window drives the
                    // budget below zero, which triggers a five-second sleep and a fresh budget.
                    exceptionsLeft--;
                    Core.logger.error("Telemeter exception", e);
                    if (exceptionsLeft < 0) {
                        exceptionsLeft = 16;
                        TimeUnit.SECONDS.sleep(5);
                    }
                }
            } //for
        } catch (Throwable e) {
            // Reached only when something outside the inner try throws, such as an interrupt
            // during wait or sleep, or the memory or session-count writes. The thread then ends
            // and status keeps its last value.
            Core.logger.error("Telemeter died!", e);
        }
    }

    /**
     * Thread-safe through the atomic counter; each call returns a new value.
     */
    public static int genId() {
        return ID_GEN.incrementAndGet();
    }

    /**
     * Returns one of the STATE_* values.
     */
    public static int JNI_status() { return instance.status(); }

    /**
     * Null while a requested cycle is still running.
     */
    public static byte[] JNI_gatheredTelemetry() { return instance.gatheredTelemetry(); }

    /** drops the gathered telemetry and starts gathering a new one */
    public static void JNI_gatherTelemetry() { instance.gatherTelemetry(); }

    /**
     * Runs in the caller's thread, not the Telemeter thread, and builds text instead of the binary
     * blob.
     */
    public static String getRunningTaskLog() {
        return instance.doGetRunningTaskLog();
    }

    /**
     * Polls the same subsystems in the same order as run and updates the same state field. status
     * can therefore show these phases while the log is built.
     */
    private String doGetRunningTaskLog() {
       final Gatherer gatherer = new Gatherer() {
            // Accumulates the whole log; toString returns it.
            final StringBuffer log = new StringBuffer();

            @Override
            public String toString() {
                return log.toString();
            }

            ThreadMXBean tb;

            // Appends id, name and current thread state; a null thread adds nothing.
            void writeThread(Thread thread) throws IOException {
                if (thread == null) return;

                final long tid = thread.getId();
                log.append(" thread: ").append(tid).append(" \"").append(thread.getName()).append('\"').append(" (state: ").append(thread.getState()).append(')');
            }

            /** long to unsigned byte with clamp */
            byte l2ub_clamp(final long l) {
                return (byte)(l < 0 ? 0 : l > 255 ? 255 : l);
            }

            public void task(int taskId, int taskType, String state, Thread thread) throws IOException {
                log.append("\nTASK taskId: ").append(taskId).append(" type: ");
                // 48, 12 and 80 match the types the binary gatherer uses for jobs, requests and
                // web requests.
                switch (taskType) {
                case 48: log.append("JOB"); break;
                case 12: log.append("REQUEST"); break;
                case 64: log.append("AUTHENTICATION"); break;
                case 80: log.append("WEB");  break;
                default: log.append(taskType);
                }
                // Shows the Telemeter's shared pulse counter, which this gatherer reads but does
                // not advance.
                log.append(" state: \"").append(state).append('\"').append(" pulse: ").append(pulse);
                writeThread(thread);
            }

            @Override
            public void job(int taskId, long duration, int taskPulse, boolean isImportantTask, String state, Thread thread) throws IOException {
                // The pulse shown here is the caller's value.
                log.append("\nJOB taskId: ").append(taskId).append(" state: \"").append(state).append('\"').append(" time: ").append(duration).append(" pulse: ").append(taskPulse);
                if (isImportantTask) log.append(" important");
                writeThread(thread);
            }

            public void request(int taskId, int rqType, String rqName, long duration, Client client, int taskPulse, String state, Thread thread, String contextMessage, boolean vlong) throws IOException {
                // Same duration classification as the binary gatherer, but it is only printed; the
                // thread's recorded maximum is not consulted.
                ActionHooks.Duration dur;
                if (vlong) dur = ActionHooks.Duration.VERY_LONG;
                else {
                    // request types known to run long
                    switch (rqType) {
                    case 63:
                    case 67:
                    case 501:
                    case 511:
                    case 512:
                        dur = ActionHooks.Duration.LONG;
                        break;
                    case 99:
                        dur = ActionHooks.Duration.VERY_LONG;
                        break;
                    default:
                        dur = ActionHooks.Duration.NORMAL;
                        break;
                    }
                }
                log.append("\nREQUEST taskId: ").append(taskId).append(" rqType: ").append(rqType).append(" (").append(rqName).append(')').append(" state: \"").append(state).append('\"')
                    .append(" duration: ").append(dur).append(" time: ").append(duration).append(" pulse: ").append(taskPulse);
                // A context message takes precedence, and the user id is printed only when there
                // is none.
                if (!Strings.isVoid(contextMessage)) log.append(" context: ").append(contextMessage);
                else if (client != null) log.append(" user: ").append(NumberConverter.doubleToString(client.getUserId()));
                writeThread(thread);
            }

            public void webRequest(int taskId, long duration, Session client, String state, Thread thread) throws IOException {
                // Shows the shared pulse without advancing it.
                log.append("\nWEB_REQUEST taskId: ").append(taskId).append(" state: \"").append(state).append('\"').append(" time: ").append(duration).append(" pulse: ").append(pulse);
                if (client != null) {
                    Session.User u = client.user();
                    if (u != null) log.append(" user: ").append(NumberConverter.doubleToString(u.id()));
                }
                writeThread(thread);
            }
        };


        // A failure is logged and the text gathered so far is still returned.
        try {
            // ask subsystems
            state = STATE_GATHERING_CORE;
            Core.gatherTelemetry(gatherer);

            state = STATE_GATHERING_SCHED;
            Sched.gatherTelemetry(gatherer);

            state = STATE_GATHERING_CLIENTS;
            ClientSession.gatherTelemetries(gatherer);

            state = STATE_GATHERING_HTTP;
            HttpServer.gatherTelemetry(gatherer);

            state = STATE_COMPLETING;
        }
        catch (Throwable e) {
            Core.logger.error("Telemeter.getRunningTaskLog() exception ", e);
        }
        return gatherer.toString();
    }

    }
