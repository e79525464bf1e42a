/*
 * Accumulates request and SQL counters in atomic fields; each update method ends by calling the
 * overridable modified hook. Per-datasource figures are added only after startDSStatistics has
 * been called and pickDatasource has set a nonzero id. They are kept in a hash keyed by that id
 * and added together into one summary by getDSSSummary. WithHistory copies all counters into Slice
 * snapshots at most once per interval and writes the snapshots that fall inside a time range.
 */
package inform.agent;

import inform.adt.Collections;
import inform.adt.DateTime;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Возможность накапливать статистику по разным параметрам.
 */
public class Statistics {
    public final AtomicInteger rqCount = new AtomicInteger();
    public final AtomicLong rqTime = new AtomicLong();
    public final AtomicInteger sqlCount = new AtomicInteger();
    public final AtomicLong sqlTime = new AtomicLong();
    public final AtomicInteger sqlRowsFetched = new AtomicInteger();
    public final AtomicInteger sqlRowsModified = new AtomicInteger();

    private volatile boolean collectDSStatistics = false;
    /**
     * Zero means no datasource is picked, so per-datasource accounting is skipped; getDSS also
     * returns null for it.
     */
    private double curDatasourceId = 0;

    public synchronized void clearDSStatistics() {
        dsStatistics.clear();
    }

    DoubleHash<DatasourceStatistics> dsStatistics = new DoubleHash<>();

    public void startDSStatistics() {
        collectDSStatistics = true;
    }

    public void stopDSStatistics() {
        collectDSStatistics = false;
    }

    public Statistics() {
    }

    public void request(long duration) {
        rqCount.incrementAndGet();
        rqTime.addAndGet(duration);
        modified();
    }

    /**
     * Returns the entry for dsId and creates and stores it on first use, so repeated calls with
     * one id add into the same object; id 0 yields null.
     */
    public synchronized DatasourceStatistics getDSS(double dsId) {
        if (dsId == 0)
            return null;
        double key = dsId;
        DatasourceStatistics dss = dsStatistics.get(key);
        if (dss == null) {
            dsStatistics.add(dss = new DatasourceStatistics(key, false));
        }
        return dss;
    }

    /**
     * Builds a new object with key 0 and the summary flag set, adding time, count and fetched rows
     * from every entry and logging one text block per datasource; stored entries are left as they
     * are.
     */
    public synchronized DatasourceStatistics getDSSSummary() {
        DatasourceStatistics result = new DatasourceStatistics(0, true);
        for (DatasourceStatistics val : dsStatistics) {
            result.addSQLCount(val.getCount());
            result.addSQLRowsFetched(val.getRowsFetched());
            result.addSQLTime(val.getTime());
            result.pushLog(String.format("Datasource ID = %.0f\nTime (ms) = %d\nNumber of SQLs = %d\nRows fetched = %d", val.key(), val.getTime(), val.getCount(), val.getRowsFetched()));
        }
        return result;
    }

    public void sql(long duration) {
        // Checking the flag and the id before getDSS keeps the null returned for id 0 from being
        // used; the global totals below are counted in both cases.
        if (collectDSStatistics && curDatasourceId != 0) {
            DatasourceStatistics dss = getDSS(curDatasourceId);
            dss.addSQLTime(duration);
            dss.addSQLCount(1);
        }
        sqlCount.incrementAndGet();
        sqlTime.addAndGet(duration);
        modified();
    }

    public void sqlRowsModified(int count) {
        sqlRowsModified.addAndGet(count);
        modified();

    }

    public void sqlRowsFetched(int rowsCount) {
        if (collectDSStatistics && curDatasourceId != 0) {
            DatasourceStatistics dss = getDSS(curDatasourceId);
            dss.addSQLRowsFetched(rowsCount);
        }
        sqlRowsFetched.addAndGet(rowsCount);
        modified();
    }

    /**
     * Empty hook run after every counter update; subclasses may override it to react to changes.
     */
    protected void modified() {
    }

    /**
     * Sets the datasource that later sql and sqlRowsFetched calls are charged to; 0 stops the
     * charging.
     */
    public synchronized void pickDatasource(double nodeId) {
        curDatasourceId = nodeId;
    }

    public static class Slice implements Collections.Timeline.Slice {
        public final int rqCount, sqlCount, sqlRFetched, sqlRModified;
        public final long time, rqTime, sqlTime;

        public Slice(long time, int rqCount, long rqTime, int sqlCount, int sqlRFetched, int sqlRModified, long sqlTime) {
            this.time = time;
            this.rqCount = rqCount;
            this.rqTime = rqTime;
            this.sqlCount = sqlCount;
            this.sqlRFetched = sqlRFetched;
            this.sqlRModified = sqlRModified;
            this.sqlTime = sqlTime;
        }

        @Override
        public long time() {
            return time;
        }

        /**
         * Compares counters only and ignores time, so two snapshots with no activity between them
         * are equal.
         */
        public boolean equalsTo(Slice s) {
            return this.rqCount == s.rqCount && this.rqTime == s.rqTime &&
                    this.sqlCount == s.sqlCount && this.sqlRFetched == s.sqlRFetched &&
                    this.sqlRModified == s.sqlRModified && this.sqlTime == s.sqlTime;
        }

        /**
         * Writes the time tag always, each counter only when it is positive, and oid only when it
         * is above zero. The slice time is converted as Unix time and durations as milliseconds.
         */
        public void write(TaggedWriter out, double oid) throws IOException {
            out.putDouble(1, DateTime.fromUnixTime(time));
            if (sqlCount > 0) out.putInt32(4, sqlCount);
            if (sqlTime > 0) out.putDouble(5, DateTime.fromMillis(sqlTime));
            if (sqlRFetched > 0) out.putInt32(7, sqlRFetched);
            if (sqlRModified > 0) out.putInt32(6, sqlRModified);
            if (rqCount > 0) out.putInt32(2, rqCount);
            if (rqTime > 0) out.putDouble(3, DateTime.fromMillis(rqTime));
            if (oid > 0.0d) out.putDouble(8, oid);
        }
    }

    public static class WithHistory extends Statistics {

        public WithHistory(int capacity, long sliceInterval) {
            slices = new Collections.Timeline<>(capacity);
            this.sliceInterval = sliceInterval;
        }

        private final Collections.Timeline<Slice> slices;
        private final long sliceInterval;
        private long lastSliceTime;

        /**
         * Slices only when more than sliceInterval has passed since the last attempt: with
         * interval 1000 and lastSliceTime 5000, time 6000 is skipped and 6001 proceeds. A snapshot
         * equal to the last one is not appended, but lastSliceTime still advances.
         */
        public synchronized void trySlice(long time) {
            if (time - lastSliceTime > sliceInterval) {
                Slice newSlice = new Slice(time, rqCount.get(), rqTime.get(), sqlCount.get(),
                        sqlRowsFetched.get(), sqlRowsModified.get(), sqlTime.get());

                Slice lastSlice = slices.last();
                if (lastSlice == null || !newSlice.equalsTo(lastSlice))
                    slices.append(newSlice);

                lastSliceTime = time;
            }
        }

        /**
         * Writes every stored slice whose time lies in the inclusive range from..to, each with the
         * same oid.
         */
        public synchronized void write(long from, long to, TaggedWriter out, double oid) throws IOException {
            for (Slice s : slices)
                if (from <= s.time && s.time <= to) {
                    s.write(out, oid);
                }
        }
    }
}
