/*
 * Represents a scheduled job read from a metadata node. The first constructor reads the node's
 * attribute flags and, only if the job is enabled, parses its tagged content into a run target,
 * user, one-off time, start time, timeout and a list of triggers. Each Trigger filters by week day
 * or last month day, time-of-day windows, month and day of month, and fires on a grid of period
 * milliseconds anchored at startTime. needRun fires if any trigger agrees, and getNextRunPlan and
 * getSchedPlan step along the same grid to predict later runs. run executes the script module or
 * replication under the job user's security and publishes the active JobSSSHost, so that
 * getRunInfo and the timeout checks can observe a run in progress.
 */
package inform.agent.sched;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.RequestStatistics;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;
import inform.agent.replication.NetChannel;
import inform.agent.replication.Replication;
import inform.agent.replication.ReplicationChannel;
import inform.agent.scripts.ServerScriptExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/*    DateTime
   |------------|                               -- once
   begin
   |-------------------------------|            -- from begin
              mon tue wed
              |---|---|---|      |---|---|---|
              ^t  ^t  ^t  ^t     ^t  ^t  ^t  ^t -- trigger
      |--------------------------------------|  -- period

    interval - период между срабатыванием тригегра
    content module - время последнего изменения содержимого модуля
    attribute module - время последнего изменения атрибутов модуля
 */
public class Job {

    /**
     * Top-level tags of the job content stream read by load; the one- and two-valued tags declared
     * further down are read from nested sub-streams, so their values overlap these.
     */
    private static final int TAG_EXEC_NODE_ID = 1;             // -- узел модуля

    private static final int TAG_EXEC_DATE_START = 2;          // время запуска
    private static final int TAG_EXEC_INTERVAL = 3;            // интервал в единицах времени dt (0 - не повторять)
    private static final int TAG_EXEC_ONCE = 4;                // однократный запуск
    private static final int TAG_EXEC_SEL_ALL_DAYS = 5;        // запускать в любой день недели
    private static final int TAG_EXEC_ALLOW_TIME = 6;          // Разрешенное время запуска в одном дне
    private static final int TAG_EXEC_SEL_DAYS = 7;            // Контейнер тега 'день недели'
    private static final int TAG_EXEC_NOTE = 9;                // примечание
    private static final int TAG_EXEC_USER_ID = 10;            // идентфикатор сотрудника - владельца задания
    private static final int TAG_REPLICA_NODE_ID = 11;         // -- или узел репликации
    private static final int TAG_CHANNEL_OF_REPLICA_NODE_ID = 12;// -- id узла канала репликации
    private static final int TAG_IMPORTANT_TASK = 13;   // эта задача критическая во время завершения работы скрипт сервера
    private static final int TAG_PARAMETERS            = 14;   // параметры запуска
    /**
     * Converted to milliseconds by load; zero or a negative value turns off both isTimeoutExceed
     * and checkTimeout.
     */
    private static final int TAG_EXEC_TIMEOUT = 15;

    /**
     * Lets the current trigger pass its day check on the last day of each month, whatever its week
     * filter holds.
     */
    private static final int TAG_EXEC_LAST_MONTH_DAY = 16;

    /**
     * Closes the current trigger and opens a new one. Day, time, month and interval tags that
     * follow apply to the new trigger, while start date, once, user, node and timeout stay
     * job-wide.
     */
    private static final int TAG_EXEC_NEXT_TRIGGER = 17;
    private static final int TAG_EXEC_ALL_MONTHS = 18;        // запускать в любой месяц
    private static final int TAG_EXEC_SEL_MONTHS = 19;        // запускать на определенный месяц
    private static final int TAG_EXEC_ALL_DAYS_OF_MONTH = 20;    // запускать в любой день
    private static final int TAG_EXEC_SEL_DAYS_OF_MONTH = 21;    // запускать в определенный день

    private static final int TAG_EXEC_SEL_DAY_NO = 1;

    private static final int TAG_EXEC_MONTH_NO = 1;

    private static final int TAG_EXEC_DAY_NO = 1;

    /**
     * Inside an allowed-time sub-stream a START must come before its END, because END adds the
     * TimePeriod object that START created.
     */
    private static final int TAG_EXEC_START_TIME = 1;
    private static final int TAG_EXEC_END_TIME = 2;

    /**
     * Either replica tag switches the job to REPLICATION, and the module tag switches it back to
     * SCRIPT, so the last of these tags read decides the type.
     */
    private enum JobType {
        SCRIPT,
        REPLICATION;
    }

    /**
     * A time-of-day window in milliseconds since midnight; Trigger.needRun treats both ends as
     * inclusive.
     */
    private static class TimePeriod {

        long begin;
        long end;
    }

    /**
     * Index 0 holds the ANY_WEEK_DAY bit, and indexes 1 to 7 are Monday to Sunday, matching the
     * numbering Trigger.needRun builds from Calendar.
     */
    private static final int[] weekMask = new int[]{1, 2, 4, 8, 16, 32, 64, 128};
    private static final int ANY_WEEK_DAY = 1;

    private static final int ANY_MONTH = 1;
    /**
     * Index 0 holds the ANY_MONTH bit, and indexes 1 to 12 are January to December, that is
     * Calendar.MONTH plus one.
     */
    private static final int[] monthMask = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096};

    private static final int ANY_MONTH_DAY = 1;
    /**
     * Index 0 holds the ANY_MONTH_DAY bit, and day d uses bit d, so day 31 lands on the sign bit,
     * Integer.MIN_VALUE.
     */
    private static final int[] monthDayMask = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
        32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864,
        134217728, 268435456, 536870912, 1073741824, Integer.MIN_VALUE};

    /**
     * One schedule rule of a job; Job.needRun fires when any one trigger in the list matches.
     */
    private static class Trigger {

        long period; //Интервал в mS - 0 один раз
        byte weekFilter; // фильтр по дням недели
        boolean lastMonthDay; //последний день месяца

        short monthFilter; //фильтр по месяцам
        int monthDayFilter; //фильтр по дням месяца

        ArrayList<TimePeriod> timeFilter; //фильтр по времени дня

        /**
         * A trigger with a day selection but no interval becomes daily: the period is set to
         * 86,400,000 ms, so it gets one grid slot per day counted from startTime.
         */
        void init() {
            if (period <= 0 && (this.lastMonthDay || this.weekFilter != 0)) {
                period = 24 * 3600 * 1000;
            }
        }

        /**
         * A trigger can fire on schedule only with a day selection and a positive period; without
         * either, Trigger.needRun rejects every day unless the one-off time applies.
         */
        boolean canRun() {
            return (lastMonthDay || weekFilter != 0) && period > 0;
        }

        /**
         * Checks run in a fixed order: the one-off time first, then the day, time-of-day, month
         * and day-of-month filters, and last whether a periodic slot has come due since runtime.
         */
        public boolean needRun(long runtime, long currentTime, boolean force, long runOnce, long startTime, Calendar calendar) {

            // The one-off time fires when the last run has not passed it and it lies within 30 ×
            // 1033 = 30,990 ms of currentTime on either side. This check comes before canRun and
            // every filter, so the one-off time ignores the trigger's calendar rules.
            if (runtime <= runOnce && Math.abs(runOnce - currentTime) < 30L * 1033L) {
                return true;
            }

            if (!force && !canRun()) {
                return false;
            }

            // Job.needRun passes one calendar shared by all triggers; getNextRunPlan passes null,
            // so a calendar is built here for each probed time.
            if (calendar == null) {
                calendar = new GregorianCalendar();
                calendar.setTimeInMillis(currentTime);
            }

            // The empty branch is intentional: on the last day of a month, such as 30 April, a
            // trigger with lastMonthDay skips the week-day check entirely.
            if (lastMonthDay && calendar.get(Calendar.DAY_OF_MONTH) == calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            } else if ((weekFilter & ANY_WEEK_DAY) == 0) {
                // Calendar numbers Sunday as 1, so Sunday becomes 0 and is moved to 7, and Monday
                // (2) becomes 1, giving the index into weekMask.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                if (dayOfWeek == 0) {
                    dayOfWeek = 7;
                }
                if ((weekFilter & weekMask[dayOfWeek]) == 0) {
                    return false;
                }
            }

            if (this.timeFilter != null && !this.timeFilter.isEmpty()) {
                // Milliseconds since midnight in the calendar's time zone; for example
                // 08:30:15.250 gives (30,600 + 15) × 1000 + 250 = 30,615,250.
                long time
                        = (calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                        + calendar.get(Calendar.MINUTE) * 60
                        + calendar.get(Calendar.SECOND)) * 1000
                        + calendar.get(Calendar.MILLISECOND);

                // The time passes if any window contains it; with a non-empty list and no match
                // the trigger does not fire, and an empty or absent list allows the whole day.
                boolean invalidTime = true;

                Iterator<TimePeriod> t = this.timeFilter.iterator();
                while (t.hasNext()) {
                    TimePeriod p = t.next();
                    if (p.begin <= time && time <= p.end) {
                        invalidTime = false;
                        break;
                    }
                }
                if (invalidTime) {
                    return false;
                }
            }

            //фильтр по месяцам
            if ((this.monthFilter & ANY_MONTH) == 0) {
                // Calendar.MONTH is zero-based, so January (0) uses monthMask[1].
                int month = calendar.get(Calendar.MONTH) + 1;
                if ((this.monthFilter & monthMask[month]) == 0) {
                    return false;
                }
            }

            //фильтр по дням месяца
            if ((this.monthDayFilter & ANY_MONTH_DAY) == 0) {
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                if ((this.monthDayFilter & monthDayMask[day]) == 0) {
                    return false;
                }
            }

            // No grid slot exists before startTime, so a job scheduled for the future stays idle
            // until then.
            if (startTime > currentTime) {
                return false;
            }

            // A zero period here means canRun was bypassed by force, and without an interval there
            // is no slot to compute.
            if (period <= 0) {
                return false;
            }

            // Rounds down to the latest grid slot not after currentTime. For example, startTime 0,
            // period 3,600,000 and currentTime 7,200,500 give 7,200,500 / 3,600,000 = 2 and a slot
            // at 7,200,000.
            long schedTime = startTime + (currentTime - startTime) / period * period;

            // Fires while the last run time is not later than the current slot, so a run that
            // started after the slot suppresses further firing until the next slot.
            if (runtime <= schedTime && schedTime <= currentTime) {
                return true;
            }

            return false;
        }
    }
    public final double nodeId;
    /**
     * Used by isValidParent to decide whether jobs in this folder may run at all.
     */
    public final double parentNodeId; //папка в которой расположено задание
    private final String logInfo;

    /**
     * Modification times captured at construction; isObsolete compares them with the node's
     * current times.
     */
    private final double contentTime;
    private final double attributeTime;

    /**
     * Read without locking by other threads through isEnabled and the run checks.
     */
    private volatile boolean enabled; //задание включено (поддержка блокировки)

    private long runOnce;//время единоразового запуска
    /**
     * Anchor of every trigger's grid; it stays 0, the Unix epoch, when the content has no start
     * date.
     */
    private long startTime;//время начала для повторения

    private long timeout;
    /**
     * Non-zero only while run is executing a job; both timeout checks reset it to 0 once they
     * report, so each overrun is reported once.
     */
    private long beginTimeout; //время начала текущего выполнения для контроля таймаута

    /**
     * load always leaves at least one trigger in the list, and the worker constructor adds exactly
     * one.
     */
    private final ArrayList<Trigger> triggers = new ArrayList<Trigger>(1);

    private double runNodeId;   //что запускать может быть пусто

    public double userNodeId; //от чьего имени возможно до определенных прав

    private double replNodeId;  //репликация в которой хранится логика
    private double chanelId;  //канал репликации для исполнения задания

    private JobType type = JobType.SCRIPT;

    /**
     * Set only through the synchronized accessors; non-null only during run, which lets getRunInfo
     * tell whether a run is in progress.
     */
    private JobSSSHost jobHost;

    /**
     * createLog gathers constructor errors and loadLog the ids read by load; getCannotRunLog
     * appends both to explain why a job cannot run.
     */
    private StringBuilder createLog = new StringBuilder();
    private StringBuilder loadLog = null;

    private boolean importantTask = false;
    private byte[] parameters;

    /**
     * runtime is the start time reported by the job host, in milliseconds; duration is the time
     * elapsed since then.
     */
    static class RunInfo {

        long runtime = 0;
        long duration = 0;
        long lastHangCallstackTime;
        byte[] requestState = null;
    }
    private RunInfo lastRun = new RunInfo();

    /**
     * Result, error text and script request state of the latest run; run resets all three before
     * it starts.
     */
    Object lastResult = Undefined.instance;
    String lastError = null;
    Object lastScriptRequestState = null;
    /**
     * True only for jobs built by the worker constructor; run skips the job-node lookup and its
     * access check for them.
     */
    final boolean isWorker;

    /**
     * Attributes are read before the content because a blocked job never has its content parsed.
     */
    public Job(MetadataNodeReader nodeReader) {
        nodeId = nodeReader.getId();
        parentNodeId = nodeReader.getParentId();
        logInfo = NumberConverter.doubleToString(nodeId) + " " + nodeReader.getName();
        contentTime = nodeReader.getModificationContentTime();
        attributeTime = nodeReader.getModificationAttributeTime();

        this.enabled = true;
        this.beginTimeout = 0;
        isWorker = false;

        if (nodeReader.getAttributesContent() != null) {
            try {
                TaggedReader reader = nodeReader.newAttributeReader();
                // Scans until the first tag 34 or the end of the attributes; if the tag is absent,
                // enabled stays true.
                while (reader.getNextTag() != 0) {
                    // флаги атрибутов узла: бит 1 - задание заблокировано
                    if (reader.getCurrentTag() == 34) {
                        enabled = (reader.getByte() & 1) == 0;
                        break;
                    }
                }
            } catch (Throwable ex) {
                Core.logger.error(null, ex);
                enabled = false;
                createLog.append("\nerror read attribute: ").append(ex.toString());
            }
        }

        // A disabled job keeps default values, so canExplicitRun returns false for it and
        // getCannotRunLog reports it as disabled.
        if (enabled && nodeReader.getContent() != null) {
            try {
                load(nodeReader.newContentReader());
            } catch (Throwable ex) {
                Core.logger.error(null, ex);
                enabled = false;
                createLog.append("\nerror read content: ").append(ex.toString());
            }
        }
    }

    /**
     * Builds a worker job directly from ids and raw parameters, always marked important and
     * enabled, with no content to parse.
     */
    public Job(long id, double userId, double ownerId, String logInfo, double runNodeId, byte[] parameters) {
        this.nodeId = id;
        this.parentNodeId = ownerId;
        this.logInfo = logInfo;
        this.contentTime = 0d;
        this.attributeTime = 0d;
        this.importantTask = true;

        this.enabled = true;

        this.userNodeId = userId;
        this.runNodeId = runNodeId;
        this.parameters = parameters;

        isWorker = true;

        // The single trigger allows every month and day of month but has no week filter and a zero
        // period, so init keeps the period at 0 and its canRun is false.
        Trigger trigger = new Trigger();
        triggers.add(trigger);
        trigger.monthFilter |= ANY_MONTH;
        trigger.monthDayFilter |= ANY_MONTH_DAY;

        trigger.init();
    }

    /**
     * Does not touch enabled, the last-run data or createLog; only the values that load can fill
     * are reset.
     */
    private void clear() {
        this.startTime = 0;
        this.runOnce = 0;
        this.runNodeId = 0;
        this.replNodeId = 0;
        this.chanelId = 0;
        this.type = JobType.SCRIPT;
        userNodeId = 0;
        loadLog = null;
        importantTask = false;
        parameters = null;
        timeout = 0;
        triggers.clear();
    }

    private void load(TaggedReader in) throws IOException, TaggedReaderException {
        // Resetting first means any tag absent from the stream leaves its field at the default
        // rather than at an earlier value.
        clear();
        loadLog = new StringBuilder();

        // The first trigger exists before any tag is read, so tags seen before the first
        // NEXT_TRIGGER tag go to it.
        Trigger trigger = new Trigger();
        triggers.add(trigger);

        // Stays true until any month or day-of-month tag is read; it is not reset per trigger, so
        // once such a tag is read, later triggers also get no default ANY bits.
        boolean needInit = true;

        while (in.getNextTag() != 0) {
            switch (in.getCurrentTag()) {
                case TAG_EXEC_NODE_ID:
                    runNodeId = in.getNodeID();
                    this.type = JobType.SCRIPT;
                    loadLog.append("\r\nrunNodeId: ").append(NumberConverter.doubleToString(runNodeId));
                    break;
                case TAG_EXEC_DATE_START: {
                    double dateTime = in.getDouble();
                    // Converts the stored date-time value to Unix milliseconds, the unit compared
                    // with System.currentTimeMillis everywhere else.
                    this.startTime = DateTime.toUnixTime(dateTime);
                    break;
                }
                case TAG_EXEC_INTERVAL: {
                    double dateTime = in.getDouble();
                    // An interval of 0 leaves the period at 0, and init may then turn the trigger
                    // into a daily one.
                    trigger.period = DateTime.toMillis(dateTime);
                    break;

                }
                case TAG_EXEC_ONCE: {
                    double dateTime = in.getDouble();
                    runOnce = DateTime.toUnixTime(dateTime);
                    break;
                }
                case TAG_EXEC_SEL_ALL_DAYS:
                    trigger.weekFilter |= ANY_WEEK_DAY;
                    break;
                case TAG_EXEC_ALLOW_TIME: {
                    // The sub-stream holds START and END pairs, and each END adds one window to
                    // the current trigger's list.
                    TaggedReader stream = in.getStreamReader();
                    TimePeriod timePeriod = null;
                    while (stream.getNextTag() != 0) {
                        switch (stream.getCurrentTag()) {
                            case TAG_EXEC_START_TIME: {
                                timePeriod = new TimePeriod();
                                double dateTime = stream.getDouble();
                                // Keeps only the fractional part of the value, so a value that
                                // also carries a whole-number part is reduced to its time within
                                // the day before conversion to milliseconds.
                                if (dateTime >= 1) {
                                    dateTime -= (int) dateTime;
                                }
                                timePeriod.begin = DateTime.toMillis(dateTime);
                                break;
                            }
                            case TAG_EXEC_END_TIME: {
                                double dateTime = stream.getDouble();
                                if (dateTime >= 1) {
                                    dateTime -= (int) dateTime;
                                }
                                timePeriod.end = DateTime.toMillis(dateTime);
                                if (trigger.timeFilter == null) {
                                    trigger.timeFilter = new ArrayList<TimePeriod>();
                                }
                                trigger.timeFilter.add(timePeriod);
                                break;
                            }
                        }
                    }
                    break;
                }
                case TAG_EXEC_SEL_DAYS: {
                    TaggedReader stream = in.getStreamReader();
                    while (stream.getNextTag() != 0) {
                        // Stored values 0 to 6 become indexes 1 to 7, Monday to Sunday; anything
                        // outside that range is ignored.
                        int weekDay = stream.getInt() + 1;
                        if (weekDay >= 1 && weekDay <= 7) {
                            trigger.weekFilter |= weekMask[weekDay];
                        }
                    }
                    break;
                }
                case TAG_EXEC_USER_ID:
                    userNodeId = in.getNodeID();
                    loadLog.append("\r\nuserNodeId: ").append(NumberConverter.doubleToString(userNodeId));
                    break;
                case TAG_REPLICA_NODE_ID:
                    // The replica and channel tags are skipped and then read with getDouble(151);
                    // both switch the job to REPLICATION.
                    in.skip();
                    replNodeId = in.getDouble(151);
                    this.type = JobType.REPLICATION;
                    break;
                case TAG_CHANNEL_OF_REPLICA_NODE_ID:
                    in.skip();
                    chanelId = in.getDouble(151);
                    this.type = JobType.REPLICATION;
                    break;
                case TAG_IMPORTANT_TASK:
                    importantTask = true;
                    break;
                case TAG_PARAMETERS:
                    in.skip();
                    // Parameters are kept as raw bytes and handed to the script executor
                    // unchanged.
                    parameters = in.getRaw(202);
                    break;
                case TAG_EXEC_TIMEOUT:
                    double dateTime = in.getDouble();
                    timeout = DateTime.toMillis(dateTime);
                    break;
                case TAG_EXEC_LAST_MONTH_DAY:
                    trigger.lastMonthDay = true;
                    break;
                case TAG_EXEC_NEXT_TRIGGER:
                    // Without explicit month or day-of-month tags the closing trigger allows all
                    // months and days, because a zero filter with the ANY bit clear rejects every
                    // month.
                    if (needInit) {
                        trigger.monthFilter |= ANY_MONTH;
                        trigger.monthDayFilter |= ANY_MONTH_DAY;
                    }
                    trigger.init();

                    trigger = new Trigger();
                    triggers.add(trigger);
                    break;
                case TAG_EXEC_ALL_MONTHS:
                    needInit = false;
                    trigger.monthFilter |= ANY_MONTH;
                    break;
                case TAG_EXEC_SEL_MONTHS:
                    needInit = false;
                    TaggedReader stream = in.getStreamReader();
                    while (stream.getNextTag() != 0) {
                        // Stored values 0 to 11 become indexes 1 to 12; out-of-range values are
                        // ignored.
                        int month = stream.getInt() + 1;
                        if (month >= 1 && month <= 12) {
                            trigger.monthFilter |= monthMask[month];
                        }
                    }
                    break;

                case TAG_EXEC_ALL_DAYS_OF_MONTH:
                    needInit = false;
                    trigger.monthDayFilter |= ANY_MONTH_DAY;
                    break;
                case TAG_EXEC_SEL_DAYS_OF_MONTH:
                    needInit = false;
                    stream = in.getStreamReader();
                    while (stream.getNextTag() != 0) {
                        // Stored values 0 to 30 become days 1 to 31; out-of-range values are
                        // ignored.
                        int day = stream.getInt() + 1;
                        if (day >= 1 && day <= 31) {
                            trigger.monthDayFilter |= monthDayMask[day];
                        }
                    }
                    break;

            }
        }

        // The last trigger is finished the same way as one closed by a NEXT_TRIGGER tag.
        if (needInit) {
            trigger.monthFilter |= ANY_MONTH;
            trigger.monthDayFilter |= ANY_MONTH_DAY;
        }
        trigger.init();

    }

    /**
     * Returns true when either modification time differs from the one captured at construction,
     * meaning the node changed after this job was built.
     */
    public boolean isObsolete(double contentTime, double attributeTime) {
        return this.contentTime != contentTime || this.attributeTime != attributeTime;
    }

    public boolean isImportantTask() {
        return importantTask;
    }

    private synchronized JobSSSHost getJobHost() {
        return jobHost;
    }

    /**
     * Appends one reason for each failed condition, mirroring canExplicitRun and the trigger check
     * in canRun, followed by the creation and load logs.
     */
    void getCannotRunLog(StringBuilder log) {
        if (!enabled) {
            log.append("disabled");
        } else if (userNodeId == 0D) {
            log.append(" userId = 0");
        }
        switch (this.type) {
            case REPLICATION:
                if (this.replNodeId == 0D) {
                    log.append(" replNodeId = 0");
                }
                if (this.chanelId == 0D) {
                    log.append(" chanelId = 0");
                }
                break;
            default:
                if (runNodeId == 0D) {
                    log.append(" runNodeId = 0");
                }
                break;
        }
        // The day-selection message is added only when no trigger has both a day selection and a
        // positive period.
        boolean canRun = false;
        for (Trigger t : this.triggers) {
            if (t.canRun()) {
                canRun = true;
                break;
            }
        }
        if (!canRun) {
            log.append(" disabled at any week day");
        }
        if (createLog != null && createLog.length() != 0) {
            log.append("\ncreate log: ").append(createLog);
        }
        if (loadLog != null && loadLog.length() != 0) {
            log.append("\nload log: ").append(loadLog);
        }
    }

    /**
     * A job can be started by hand only when it is enabled, has a user, and has a run module or,
     * for replication, both a replica node and a channel.
     */
    public boolean canExplicitRun() {//возможность запуска вручную
        if (!enabled) {
            return false;
        }
        switch (this.type) {
            case REPLICATION:
                if (this.replNodeId == 0D) {
                    return false;
                }
                if (this.chanelId == 0D) {
                    return false;
                }
                break;
            default:
                if (runNodeId == 0D) {
                    return false;
                }
                break;
        }
        if (userNodeId == 0D) {
            return false;
        }
        return true;
    }

    /**
     * Allows scheduling when a one-off run is pending or any trigger can fire. For example,
     * runOnce 100,000, currentTime 90,000 and runtime 50,000 give 60,000 < 100,000 and 80,000 <
     * 100,000, so the one-off time is pending.
     */
    public boolean canRun(long currentTime, long runtime) {
        if (canExplicitRun()) {
            if (currentTime - 30000L < runOnce && runtime + 30000L < runOnce) {
                return true;
            } else {
                for (Trigger t : this.triggers) {
                    if (t.canRun()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    double getNextRunPlan(long runtime) {
        long currentPlanTime = System.currentTimeMillis();
        return getNextRunPlan(runtime, currentPlanTime);
    }

    /**
     * Returns the next planned run as a DateTime value, or 0 when nothing is planned. It takes the
     * earliest first matching grid slot over all triggers and weighs it against a pending one-off
     * time.
     */
    double getNextRunPlan(long runtime, long currentPlanTime) {
        if (!canRun(currentPlanTime, runtime)) {
            return 0D;
        }
        // Each trigger probes at most count slots, within count × 10 periods from the first probed
        // slot.
        int count = 1000;
        long ro = 0;

        // A future one-off time becomes a candidate only if the full job check, including canRun,
        // passes at that moment.
        if (currentPlanTime < runOnce) {
            if (needRun(runtime, runOnce)) {
                ro = runOnce;
            }
        }

        long nextRunTime = 0;
        // With startTime still in the future no periodic slot is searched, and only the one-off
        // time can be returned.
        if (startTime <= currentPlanTime) {
            for (Trigger t : this.triggers) {
                if (t.period <= 0) {
                    continue;
                }
                //  runTime  plantime
                //  rtime+period-(plantime-rHour)%period
                //
                //   [|---period--]------------------------[|-----]  end
                //
                long currentTime = currentPlanTime + t.period - ((currentPlanTime - startTime) % t.period); // начало отсчета реального времени для выполнения задания
                long longTime = currentTime + (t.period * count * 10);    // предельное значение до которого времени до которого идет расчет
                int i = 0;
                // Both branches below break, so each trigger contributes only its first matching
                // slot.
                while (i < count && currentTime < longTime) {
                    if (t.needRun(runtime, currentTime, false, runOnce, startTime, null)) {
                        i++;
                        // A periodic slot at or before the one-off time drops that one-off
                        // candidate; otherwise the earlier one-off time is used as this trigger's
                        // time.
                        if (currentTime <= ro) {
                            ro = 0L;
                        }
                        long pt;
                        if (currentPlanTime < ro) {
                            pt = ro;
                        } else {
                            pt = currentTime;
                        }
                        if (nextRunTime == 0 || pt < nextRunTime) {
                            nextRunTime = pt;
                            break;
                        } else {
                            break;
                        }
                    }
                    currentTime += t.period;
                }
            }
        }

        // Prefers the periodic result, then the checked one-off time, and finally any future
        // one-off time even if it failed the check.
        if (nextRunTime != 0) {
            return DateTime.fromUnixTime(nextRunTime);
        } else if (ro != 0L) {
            return DateTime.fromUnixTime(ro);
        } else if (currentPlanTime < runOnce) {
            return DateTime.fromUnixTime(this.runOnce);
        }

        return 0D;
    }

    /**
     * The parent folder must exist. It is accepted if it appears in either configured set, by id
     * or by ident name, or if neither set is configured.
     */
    private boolean isValidParent() {
        Node parentNode = MtdEngine.getNode(parentNodeId);

        if (parentNode == null) {
            return false;
        }

        if (Sched.jobFolderIdSet != null && Sched.jobFolderIdSet.contains(parentNodeId)) {
            return true;
        }

        if (Sched.jobFolderIdentSet != null && Sched.jobFolderIdentSet.contains(parentNode.getIdentName())) {
            return true;
        }

        if (Sched.jobFolderIdSet == null && Sched.jobFolderIdentSet == null) {
            return true;
        }

        return false;
    }

    /**
     * Writes up to count planned run times under the given tag, then adds diagnostic strings under
     * tag 7 that explain why the job might not run.
     */
    public void getSchedPlan(long runtime, int count, int tag, TaggedWriter out, boolean force) throws IOException {
        if (!force && !canRun(System.currentTimeMillis(), runtime)) {
            return;
        }

        double nextRunPlan = getNextRunPlan(runtime);
        if (nextRunPlan != 0D) {
            out.putDouble(tag, nextRunPlan);
            // Each further time is searched from the previous one, used both as the last run time
            // and as the planning time, so the times form a chain.
            if (count > 1) {
                for (int i = 1; i < count; i++) {
                    long rt = DateTime.toUnixTime(nextRunPlan);
                    nextRunPlan = getNextRunPlan(rt, rt);
                    if (nextRunPlan == 0D) {
                        break;
                    }
                    out.putDouble(tag, nextRunPlan);
                }
            }
        }

        long currentTime = System.currentTimeMillis();

        if (!enabled) {
            out.putString(7, "Задание заблокировано");
        } else {
            switch (this.type) {
                case REPLICATION:
                    if (this.replNodeId == 0D) {
                        out.putString(7, "Не настроен узел репликации");
                    }
                    if (this.chanelId == 0D) {
                        out.putString(7, "Не настроен канал репликации");
                    }
                    break;
                default:
                    if (runNodeId == 0D) {
                        out.putString(7, "Не настроен модуль");
                    }
                    break;
            }
            if (userNodeId == 0D) {
                out.putString(7, "Не настроен пользователь");
            }

            // Only the first failing condition in the chain below is reported, and the interval
            // message appears only when neither a future one-off time nor a periodic trigger
            // exists.
            boolean hasWeekDay = false;
            boolean hasOnce = currentTime < runOnce;
            boolean hasPeriod = false;

            for (Trigger t : this.triggers) {
                if (t.lastMonthDay || t.weekFilter != 0) {
                    hasWeekDay = true;
                }

                if (t.period > 0) {
                    hasPeriod = true;
                }
            }

            if (!hasWeekDay) {
                out.putString(7, "Не настроены разрешенные дни недели");
            } else if (Ini.DisableJavaSchedJobs) {
                out.putString(7, "Сервер не настроен для запуска заданий");
            } else if (!isValidParent()) {
                out.putString(7, "Папка задания не настроена для запуска заданий");
            } else if (!hasOnce && !hasPeriod) {
                out.putString(7, "Не настроен интервал");
            }
        }
    }

    public boolean needRun(long runtime) {
        long currentTime = System.currentTimeMillis();
        return needRun(runtime, currentTime);
    }

    public boolean needRun(long runtime, long currentTime) {
        return needRun(runtime, currentTime, false);
    }

    /**
     * With force, the job-level canRun check is skipped and each trigger also skips its own canRun
     * check, but the calendar filters and slot logic still apply.
     */
    public boolean needRun(long runtime, long currentTime, boolean force) {
        if (!force && !canRun(currentTime, runtime)) {
            return false;
        }

        // One calendar is shared by all triggers because they all evaluate the same moment.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(currentTime);

        for (Trigger t : this.triggers) {
            if (t.needRun(runtime, currentTime, force, runOnce, startTime, calendar)) {
                return true;
            }
        }

        return false;
    }

    private synchronized void setJobHost(JobSSSHost jobHost) {
        this.jobHost = jobHost;
    }

    /**
     * Formats milliseconds as days:hours:minutes and drops seconds. For example, 90,061,000 gives
     * 1 day, then 3,661 s gives 1 hour, then 61 s gives 1 minute, so the output is "1:1:1".
     */
    void appendIntervalToString(long t, StringBuilder s) {
        long n = t / 86400000L;
        s.append(n);
        t -= (n * 86400000L);

        t /= 1000;
        n = t / 3600L;
        s.append(':').append(n);
        t -= n * 3600L;

        n = t / (60L);
        s.append(':').append(n);
    }

    /**
     * Logs the overrun and returns true, while checkTimeout throws instead; both clear
     * beginTimeout, so a run is reported only once.
     */
    public boolean isTimeoutExceed() {
        if (this.beginTimeout == 0 || this.timeout <= 0) {
            return false;
        }
        long time = System.currentTimeMillis() - this.beginTimeout;
        if (time > timeout) {
            StringBuilder msg = new StringBuilder();
            msg.append("Время выполнения: ");
            appendIntervalToString(time, msg);
            msg.append(" Ограничение времени выполнения: ");
            appendIntervalToString(timeout, msg);
            msg.append("(ДД.ЧЧ.ММ)");

            beginTimeout = 0;
            Core.logger.error("job failed: " + this.logInfo + " \nerror: Превышено время выполнения задания\n", msg);
            return true;
        }
        return false;
    }

    /**
     * Throws an InformException with the elapsed time and the limit when the run has exceeded its
     * timeout; it does nothing while no run is in progress.
     */
    public void checkTimeout() {
        if (this.beginTimeout == 0 || this.timeout <= 0) {
            return;
        }
        long time = System.currentTimeMillis() - this.beginTimeout;
        if (time > timeout) {
            StringBuilder msg = new StringBuilder();
            msg.append("Время выполнения: ");
            appendIntervalToString(time, msg);
            msg.append(" Ограничение времени выполнения: ");
            appendIntervalToString(timeout, msg);
            msg.append("(ДД.ЧЧ.ММ)");

            beginTimeout = 0;
            throw new InformException("Превышено время выполнения задания").detail(msg.toString());
        }
    }

    /**
     * Runs one execution synchronously: it checks configuration and EXECUTE rights, creates the
     * JobSSSHost, runs the replication or script, and records timing, the audit journal and
     * lastRun.
     */
    public void run(JobLauncher launcher) {

        JobSSSHost jobSSSHost;
        // A job without a configured target returns here silently, before any logging or journal
        // entry.
        switch (this.type) {
            case REPLICATION:
                if (this.replNodeId == 0D || this.chanelId == 0D) {
                    return;
                }
                break;
            default:
                if (runNodeId == 0D) {
                    return;
                }
        }
        jobSSSHost = null;

        AuditJournal journal = new AuditJournal(AuditJournal.Journal.JOB_JOURNAL);
        AuditJournal.UpdateJobParams journalParams = null;
        this.lastError = null;
        lastResult = Undefined.instance;
        lastScriptRequestState = null;
        try {
            Node node = null;
            if (!this.isWorker) {
                node = MtdEngine.getNode(nodeId);
                if (node == null) {
                    return;
                }
            }
            // For replication jobs runNodeId is normally 0, so this lookup also has to succeed for
            // them to proceed.
            Node runNode = MtdEngine.getNode(runNodeId);
            if (runNode == null) {
                return;
            }
            Security security = new Security(userNodeId);

            //Проверка прав на узел задания
            int mask = isWorker ? AccessMask.EXECUTE : security.accessMask(node);
            // The job node's EXECUTE right is checked first; worker jobs have no job node and are
            // granted it directly.
            if ((mask & AccessMask.EXECUTE) == 0) {
                StringBuilder text = new StringBuilder();
                text.append("job ").append(this.logInfo).append(" can not be started because user ");
                try {
                    MtdEngine.appendUserNameForLog(text, this.userNodeId);
                } catch (Throwable e) {
                    text.append(NumberConverter.doubleToString(userNodeId));
                }
                text.append(" does not have the right to execute node ");
                try {
                    MtdEngine.appendNodeNameForLog(text, this.nodeId);
                } catch (Throwable e) {
                    text.append(NumberConverter.doubleToString(this.nodeId));
                }
                Core.logger.error(text.toString());
                return;
            }

            //Проверка прав на модуль исполняем скрипт
            mask = security.accessMask(runNode);

            // The user also needs EXECUTE on the module being run; either refusal is logged and
            // ends the run without an exception.
            if ((mask & AccessMask.EXECUTE) == 0) {
                StringBuilder text = new StringBuilder();
                text.append("job ").append(this.logInfo).append(" can not be started because user ");
                try {
                    MtdEngine.appendUserNameForLog(text, this.userNodeId);
                } catch (Throwable e) {
                    text.append(NumberConverter.doubleToString(userNodeId));
                }
                text.append(" does not have the right to execute node ");
                try {
                    MtdEngine.appendNodeNameForLog(text, this.runNodeId);
                } catch (Throwable e) {
                    text.append(NumberConverter.doubleToString(this.runNodeId));
                }
                Core.logger.error(text.toString());
                return;
            }

            Core.logger.info("job start: {}", this.logInfo);

            jobSSSHost = new JobSSSHost(security, launcher, this);
            // Statistics come from the current thread's value and are reset with this user and
            // module before the run starts.
            RequestStatistics.Value rqstat = jobSSSHost.rqstat = RequestStatistics.THREAD_VALUE();
            rqstat.reset(-3, this.userNodeId, runNodeId);
            rqstat.ownerId = nodeId;
            setJobHost(jobSSSHost);
            LogContext.CURRENT.set(jobSSSHost);
            // Setting beginTimeout here starts the timeout checks; the finally block clears it
            // again.
            long sTime = this.beginTimeout = System.currentTimeMillis();

            try {
                if (journal.isEnabled()) {
                    AuditJournal.JobParams jobParams = new AuditJournal.JobParams();
                    jobParams.jobId = nodeId;
                    jobParams.startTime = sTime;
                    jobParams.userId = userNodeId;

                    journal.registerJob(jobSSSHost.getRootContext(), jobParams);

                    // An update entry is prepared only when registration returned an audit id;
                    // journalParams stays null otherwise, and no update is sent later.
                    if (journal.isEnabled() && jobParams.auditId != 0D) {
                        journalParams = new AuditJournal.UpdateJobParams();
                        journalParams.auditId = jobParams.auditId;
                    }
                }
                switch (this.type) {
                    case REPLICATION: {
                        // The channel must be loaded before the Replication is built on it; the
                        // replication is closed even if execute throws.
                        ReplicationChannel chanel = new NetChannel(this.chanelId, jobSSSHost);
                        chanel.load();
                        Replication replication = new Replication(jobSSSHost.getRootContext(), jobSSSHost, this.replNodeId, chanel);
                        try {
                            replication.execute(0, 0);
                        } catch (Throwable ex) {
                            jobSSSHost.writeLog("Ошибка запуска репликации:");
                            jobSSSHost.writeLogLine(ex.toString());
                            throw InformException.wrap(ex);
                        } finally {
                            replication.close();
                        }
                        break;
                    }
                    default: {
                        // A worker reads the scope's requestState before executing, and the worker
                        // is closed even if execute fails.
                        if (this.isWorker) {
                            ServerScriptExecutor.Worker worker
                                    = new ServerScriptExecutor.Worker(jobSSSHost.getRootContext(), -1, runNodeId, parameters, jobSSSHost);
                            if (worker.init()) {
                                try {
                                    Scriptable scope = jobSSSHost.getTopLevelScope();
                                    lastScriptRequestState = scope.get("requestState", scope);
                                    lastResult = worker.execute();
                                } finally {
                                    worker.close();
                                }
                            }
                        } else {
                            lastResult = ServerScriptExecutor.execute(jobSSSHost.getRootContext(), -1, runNodeId, parameters, jobSSSHost);
                        }
                    }
                }
            } finally {
                // Cleanup runs on success and failure alike, so the timeout, log context and host
                // are always released.
                long endTime = System.currentTimeMillis();
                if (journalParams != null) {
                    journalParams.stopTime = endTime;
                }
                this.beginTimeout = 0;
                LogContext.CURRENT.set(null);
                rqstat.apply(endTime - sTime);

                // lastRun is filled before the host is closed, because runtime and request state
                // are read from the host.
                lastRun.runtime = jobSSSHost.getRuntime();
                lastRun.duration = endTime - lastRun.runtime;
                lastRun.requestState = jobSSSHost.getRequestStateContent();

                // The host is unpublished before it is closed, so getRunInfo never reads a closed
                // host.
                setJobHost(null);
                jobSSSHost.close();
            }

            // Reached only when nothing was thrown, so success is recorded only for a run that
            // completed.
            if (journalParams != null) {
                journalParams.successful = true;
            }

        } catch (Throwable ex) {
            // Every failure, including a timeout thrown by checkTimeout, is caught here and stored
            // as text in lastError rather than passed to the caller.
            this.lastError = AuditJournal.getJournalErrorText(ex);
            if (journalParams != null) {
                journalParams.successful = false;
                journalParams.message = this.lastError;
            }
            Core.logger.error("job failed: " + this.logInfo + " \nerror:\n", ex);
        }

        // journalParams is non-null only after the host was created and registered, so jobSSSHost
        // cannot be null here.
        if (journalParams != null) {
            if (journalParams.stopTime == 0) {
                journalParams.stopTime = System.currentTimeMillis();
            }
            journal.updateJob(jobSSSHost.getRootContext(), journalParams);
        }
        Core.logger.info("job stop: {}", this.logInfo);
    }

    public boolean isEnabled() {
        return enabled;
    }

    double getRunNodeId() {
        return this.runNodeId;
    }

    RunInfo getLastRunInfo() {
        return lastRun;
    }

    /**
     * Returns a snapshot of the run in progress; when no run is active, the RunInfo holds zeros
     * and a null request state.
     */
    RunInfo getRunInfo() throws IOException {
        RunInfo r = new RunInfo();
        JobSSSHost host = getJobHost();
        if (host != null) {
            r.runtime = host.getRuntime();
            r.duration = System.currentTimeMillis() - r.runtime;
            r.requestState = host.getRequestStateContent();
        }
        return r;
    }

    public String getLogInfo() {
        return this.logInfo;
    }

    /**
     * Ids are written as longs; run, repl and channel appear only when they are non-zero.
     */
    void contextMessage(LogContext.Builder out) {
        out.append("n", (long) nodeId);
        out.append("u", (long) userNodeId);
        if (runNodeId != 0) {
            out.append("run", (long) runNodeId);
        }
        if (replNodeId != 0D) {
            out.append("repl", (long) replNodeId);
        }
        if (chanelId != 0D) {
            out.append("channel", (long) chanelId);
        }
    }
}
