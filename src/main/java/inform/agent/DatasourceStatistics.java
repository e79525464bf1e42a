/*
 * Per-datasource SQL counters (statements, time, rows fetched) with an optional text log, keyed by
 * a double so the object can be held as a DoubleHash entry. The counters are exposed to scripts
 * through the FunctionTag getters. Adders and getters synchronize on the object, so increments
 * from several threads are not lost.
 */
package inform.agent;

import inform.adt.collections.DoubleHash;
import inform.common.SmartScriptableObject;

public class DatasourceStatistics extends SmartScriptableObject implements DoubleHash.Entry
{
    private final double key;
    private int sqlCount = 0;
    private long sqlTime = 0;
    private int sqlRowsFetched = 0;
    /**
     * Fixed at construction. When true, getSummaries returns the text collected by pushLog instead
     * of the counters.
     */
    private boolean logged = false;
    private String log = "";

    public DatasourceStatistics(double key, boolean logged)
    {
        this.key = key;
        this.logged = logged;
    }

    public synchronized void addSQLCount(int count)
    {
        sqlCount += count;
    }

    public synchronized void addSQLTime(long time)
    {
        sqlTime += time;
    }

    public synchronized void addSQLRowsFetched(int rowsFetched)
    {
        sqlRowsFetched += rowsFetched;
    }

    @FunctionTag
    public synchronized int getCount()
    {
        return sqlCount;
    }

    @FunctionTag
    public synchronized long getTime()
    {
        return sqlTime;
    }

    @FunctionTag
    public synchronized int getRowsFetched()
    {
        return sqlRowsFetched;
    }

    /**
     * Each entry is followed by a blank line, and the log only grows, by string concatenation.
     */
    public void pushLog(String s)
    {
        log += s + "\n\n";
    }

    /**
     * With the counters at time 120, count 3 and rows 45, this returns "Time (ms) = 120\nNumber of
     * SQLs = 3\nRows fetched = 45\n".
     */
    @FunctionTag
    public String getSummaries()
    {
        if (logged)
            return log;
        else
        {
            return String.format("Time (ms) = %d\nNumber of SQLs = %d\nRows fetched = %d\n",
                                 getTime(), getCount(), getRowsFetched());
        }
    }

    @Override
    public double key()
    {
        return key;
    }
}
