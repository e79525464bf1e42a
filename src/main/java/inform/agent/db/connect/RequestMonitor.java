/*
 * Keeps a bounded, process-wide history of SQL requests. Each Stat takes a sequence number from a
 * static counter. The executing statement fills in its timing, record count, error and finished
 * fields, and store then serializes them as tagged fields. putRequest appends under the class lock
 * and drops the oldest entries beyond maxRequestCount. getRequests returns a snapshot array under
 * the same lock. The limit comes from Ini.srqlCount when the class loads and can be changed with
 * setMaxRequestCount.
 */
package inform.agent.db.connect;

import inform.adt.DateTime;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.db.types.SqlDataType;
import inform.agent.scripts.SSContext;
import inform.common.Exceptions;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

public class RequestMonitor {
    /**
     * Tag numbers for the fields that Stat.store writes, one number for each field.
     */
    public static int TAG_SSRQM_ITEM_NO = 1;
    public static int TAG_SSRQM_ITEM_CONTEXT = 2;
    public static int TAG_SSRQM_ITEM_SQL = 3;
    public static int TAG_SSRQM_ITEM_SQLINFO = 4;
    public static int TAG_SSRQM_ITEM_COMMENTS = 5;
    public static int TAG_SSRQM_ITEM_ERROR = 6;
    public static int TAG_SSRQM_ITEM_EXECUTE_TIME = 7;
    public static int TAG_SSRQM_ITEM_CLOSE_TIME = 8;
    public static int TAG_SSRQM_ITEM_RECORD_COUNT = 9;
    public static int TAG_SSRQM_ITEM_START_TIME = 10;
    public static int TAG_SSRQM_ITEM_FINISHED = 11;

    public static class Stat {
        /** номер запроса */
        public final long no;
        /** контекст */
        public final SSContext context;
        /** текст sql запроса */
        public final String sql;
        /** если в sql есть параметры, тогда это - массив значений параметров */
        public Object[] paramValues;
        /** если в sql есть параметры, тогда это - массив типов параметров */
        public SqlDataType[] paramTypes;
        /** дополнительная информация */
        public String sqlInfo;
        /** дополнительная информация */
        public String comments;
        /** начало запроса */
        public long startTime;
        /** начало запроса в нано секундах */
        public long startTimeNano;
        /** Время выполнения sql в нано секундах */
        public volatile long executeDurationNano;
        /** Время закрытия запроса в нано секундах */
        public volatile long closeTimeNano;
        /**
         * количество извлеченных записей из ResultSet или количество измененных
         * записей в update
         */
        public volatile long recordCount;
        /**
         * Set and read from different threads, so it is volatile like the duration fields above;
         * Statement.execute sets it to true in its finally block.
         */
        public volatile boolean finished;
        public volatile Exception exception;

        /**
         * Shared by all Stat instances; incrementAndGet pre-increments, so numbering starts at 1.
         */
        private static AtomicLong noGenerator = new AtomicLong(0);

        public Stat(SSContext context, String sql) {
            this.no = noGenerator.incrementAndGet();
            this.context = context;
            this.sql = sql;
        }

        public void store(TaggedWriter writer) throws IOException {
            writer.putInt64(TAG_SSRQM_ITEM_NO, no);
            if (context != null) {
                context.storeAs(TAG_SSRQM_ITEM_CONTEXT, writer);
            }
            // Parameters are appended after the SQL as a newline, then "{", the values separated
            // by ",", and "}\n". paramTypes is indexed by the same i, so it must be at least as
            // long as paramValues.
            if (paramValues != null && paramValues.length != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(sql);
                sb.append("\n{");
                char sep = ' ';
                for (int i = 0; i < paramValues.length; i++) {
                    sb.append(sep);
                    PreparedStatement.appendLogParameter(sb, paramTypes[i],
                            i + 1, paramValues[i]);
                    sep = ',';
                }
                sb.append("}\n");
                writer.putString(TAG_SSRQM_ITEM_SQL, sb.toString());
            } else {
                writer.putString(TAG_SSRQM_ITEM_SQL, sql);
            }
            if (!Strings.isVoid(sqlInfo)) {
                writer.putString(TAG_SSRQM_ITEM_SQLINFO, sqlInfo);
            }
            if (!Strings.isVoid(comments)) {
                writer.putString(TAG_SSRQM_ITEM_COMMENTS, comments);
            }
            if (exception != null) {
                writer.putString(TAG_SSRQM_ITEM_ERROR,
                        Exceptions.toFullString(exception));
            }
            writer.putDouble(TAG_SSRQM_ITEM_START_TIME,
                    DateTime.fromUnixTime(startTime));
            // A closeTimeNano of 0 means the execute duration is used. Otherwise the time is
            // measured from startTimeNano. Example: a start of 5,000,000 ns and a close of
            // 17,000,000 ns give 12 ms.
            long closeDuration = closeTimeNano;
            if (closeDuration == 0) {
                closeDuration = executeDurationNano;
            } else {
                closeDuration -= startTimeNano;
            }
            closeDuration /= 1000000L;
            // Both durations are cast from milliseconds to int, so a value above Integer.MAX_VALUE
            // ms (about 24.8 days) wraps.
            writer.putInt32(TAG_SSRQM_ITEM_EXECUTE_TIME,
                    (int) (executeDurationNano / 1000000L));
            writer.putInt32(TAG_SSRQM_ITEM_CLOSE_TIME, (int) closeDuration);
            writer.putInt64(TAG_SSRQM_ITEM_RECORD_COUNT, recordCount);
            writer.putBool(TAG_SSRQM_ITEM_FINISHED, finished);
        }

        public final void storeAs(int tag, TaggedWriter writer)
                throws IOException {
            // Writes into a temporary buffer first, so the whole Stat is embedded in the caller's
            // writer as one raw field under tag.
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            TaggedWriter d = new TaggedWriter(bs);
            this.store(d);
            d.flush();
            if (bs.size() == 0) {
                return;
            }
            writer.putRaw(tag, bs.internalBuffer(), bs.size());
        }
    }

    /**
     * Guarded by the class lock in every accessor; a value of 0 disables recording.
     */
    private static int maxRequestCount;
    private static final LinkedList<Stat> requests = new LinkedList<Stat>();

    static {
        RequestMonitor.maxRequestCount = Ini.srqlCount;
    }

    public static Stat putRequest(Stat n) {
        synchronized (RequestMonitor.class) {
            // With a limit of 0 nothing is added, and the loop below empties any entries left over
            // from an earlier, larger limit.
            if (maxRequestCount > 0) {
                requests.add(n);
            }
            // The oldest entries are removed first, so the list holds the most recent
            // maxRequestCount requests in insertion order.
            while (requests.size() > maxRequestCount) {
                requests.removeFirst();
            }
        }
        return n;
    }

    public static int getMaxRequestCount() {
        synchronized (RequestMonitor.class) {
            return maxRequestCount;
        }
    }

    /**
     * Negative limits are clamped to 0. The list is trimmed only on the next putRequest, not here.
     */
    public static void setMaxRequestCount(int n) {
        if (n < 0) {
            n = 0;
        }
        synchronized (RequestMonitor.class) {
            maxRequestCount = n;
        }
    }

    public static Stat[] getRequests() {
        synchronized (RequestMonitor.class) {
            // Copies the list to an array, so callers can iterate without holding the lock; the
            // Stat objects themselves are shared, not copied.
            Stat[] r = new Stat[requests.size()];
            return requests.toArray(r);
        }
    }
}
