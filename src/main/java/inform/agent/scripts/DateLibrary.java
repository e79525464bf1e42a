package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.TimeInfo;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script-visible "Dates" object. Dates are numbers of days since 1899-12-30, the time of day
 * being the fraction (the DateTime form used by fields and parameters); toDate and fromDate
 * convert to and from script Date objects.
 */
public class DateLibrary extends SmartScriptableObject {

    public DateLibrary(Scriptable scope) {
        setParentScope(scope);
    }

    @Override
    public String getClassName() {
        return "Dates";
    }

    private static TimeInfo info(double date) {
        TimeInfo info = new TimeInfo();
        DateTime.toTimeInfo(date, info);
        return info;
    }

    @FunctionTag
    public double now() {
        return DateTime.currentDateTime();
    }

    @FunctionTag
    public double today() {
        return DateTime.currentDate();
    }

    /**
     * The date with the time of day dropped.
     */
    @FunctionTag
    public double dateOf(double date) {
        TimeInfo i = info(date);
        return DateTime.create(i.year, i.month, i.day);
    }

    /**
     * The time of day alone, as a fraction of a day.
     */
    @FunctionTag
    public double timeOf(double date) {
        // abs keeps the result non-negative for dates before day 0, where date minus its day part
        // can come out negative.
        return Math.abs(date - dateOf(date));
    }

    @FunctionTag
    public double encodeDate(int year, int month, int day) {
        return DateTime.create(year, month, day);
    }

    @FunctionTag
    public double encodeTime(int hour, int minute, int second, int msecond) {
        // Parts are not range-checked: 90 minutes counts as 1.5 hours, and hours past 24 give more
        // than a whole day.
        return (hour * 3600000.0 + minute * 60000.0 + second * 1000.0 + msecond) / DateTime.F_MSECS_PER_DAY;
    }

    /**
     * Varargs form: (year, month, day, [hour, minute, second, msecond]), missing parts being 0.
     */
    @FunctionTag
    public static Object encodeDateTime(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        // Slots without an argument stay 0, and arguments past the seventh are ignored. Fewer than
        // three arguments leave year, month or day at 0 for createDateTime to deal with.
        int[] v = new int[7];
        for (int i = 0; i < v.length && i < args.length; i++)
            v[i] = ValueCaster.toInt(args[i]);
        return DateTime.createDateTime(v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
    }

    @FunctionTag
    public int yearOf(double date) {
        return info(date).year;
    }

    @FunctionTag
    public int monthOf(double date) {
        return info(date).month;
    }

    @FunctionTag
    public int dayOf(double date) {
        return info(date).day;
    }

    @FunctionTag
    public int hourOf(double date) {
        return info(date).hour;
    }

    @FunctionTag
    public int minuteOf(double date) {
        return info(date).minute;
    }

    @FunctionTag
    public int secondOf(double date) {
        return info(date).second;
    }

    /**
     * 1 for Monday to 7 for Sunday.
     */
    @FunctionTag
    public int dayOfWeek(double date) {
        // 1899-12-30 (day 0) was a Saturday.
        int d = (int) Math.floor(dateOf(date));
        // Day 0 gives (0+5) mod 7 + 1 = 6 (Saturday) and day 2 gives 1 (Monday). floorMod keeps
        // negative days right: day -1 gives 5 (Friday).
        return Math.floorMod(d + 5, 7) + 1;
    }

    @FunctionTag
    public int daysInMonth(double date) {
        TimeInfo i = info(date);
        return DateTime.daysInMonth(i.month, i.year);
    }

    @FunctionTag
    public double beginOfMonth(double date) {
        TimeInfo i = info(date);
        return DateTime.create(i.year, i.month, 1);
    }

    /**
     * The last day of the month, with no time of day.
     */
    @FunctionTag
    public double endOfMonth(double date) {
        TimeInfo i = info(date);
        return DateTime.create(i.year, i.month, DateTime.daysInMonth(i.month, i.year));
    }

    @FunctionTag
    public double beginOfYear(double date) {
        return DateTime.create(info(date).year, 1, 1);
    }

    /**
     * December 31 of the year, with no time of day.
     */
    @FunctionTag
    public double endOfYear(double date) {
        return DateTime.create(info(date).year, 12, 31);
    }

    @FunctionTag
    public double incDay(double date, double days) {
        return date + days;
    }

    /**
     * Varargs form: (date, [months]); months defaults to 1 and may be negative. The day is kept,
     * or cut to the last day of the new month (January 31 + 1 month gives February 28 or 29),
     * and so is the time of day.
     */
    @FunctionTag
    public static double incMonth(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        // args[0] is required; a call with no arguments throws an index error.
        double date = ValueCaster.toDouble(args[0]);
        int months = args.length > 1 ? ValueCaster.toInt(args[1]) : 1;
        TimeInfo i = info(date);
        // Months are counted from year 0 so that floorDiv and floorMod carry across years. For
        // 2024-01-31 plus 1, m gives 2024 and February, and the day becomes min(31, 29) = 29. With
        // -1, January steps back to December of the previous year.
        int m = i.year * 12 + (i.month - 1) + months;
        int year = Math.floorDiv(m, 12);
        int month = Math.floorMod(m, 12) + 1;
        int day = Math.min(i.day, DateTime.daysInMonth(month, year));
        return DateTime.createDateTime(year, month, day, i.hour, i.minute, i.second, i.mseconds);
    }

    /**
     * Varargs form: (date, [years]); years defaults to 1. February 29 becomes February 28 in a
     * common year.
     */
    @FunctionTag
    public static double incYear(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        int years = args.length > 1 ? ValueCaster.toInt(args[1]) : 1;
        // Years are turned into months so that incMonth's day cut handles February 29.
        return incMonth(cx, thisObj, new Object[] { args[0], years * 12 }, funObj);
    }

    /**
     * A script Date for the date.
     */
    @FunctionTag
    public Scriptable toDate(double date) {
        // The Date is built in the top-level scope so that it gets the standard Date prototype.
        return Context.getCurrentContext().newObject(ScriptableObject.getTopLevelScope(this), "Date", new Object[] { DateTime.toUnixTime(date) });
    }

    /**
     * The date of a script Date.
     */
    @FunctionTag
    public double fromDate(Object date) {
        // A value that cannot be converted to a Java Date fails in jsToJava.
        return DateTime.fromUnixTime(((Date) Context.jsToJava(date, Date.class)).getTime());
    }
}
