/*
 * Represents a date-time as a double count of days from a fixed base date, with the fraction as
 * the time of day. It converts this value to and from calendar fields, Unix milliseconds, SQL
 * timestamps and text. Calendar fields are worked out arithmetically by create and toTimeInfo, but
 * through java.util.Calendar via toCalendar when the day number plus DATE_DELTA is not positive.
 * The static tz is shared by all callers and drives fromUnixTime and the server/host offset
 * conversions.
 */
package inform.adt;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTime {

    /**
     * Shared by all threads and instances; it changes only through setTimeZone, which ignores
     * null.
     */
    private static TimeZone tz = TimeZone.getDefault();
    private double time;

    public DateTime() {
    }

    public DateTime(double time) {
        this.time = time;
    }

    public static synchronized void setTimeZone(TimeZone tz) {
        if (tz != null)
            DateTime.tz = tz;
    }

    public static int serverZoneOffset() {
        // Raw offset in milliseconds, without daylight-saving shifts.
        return tz.getRawOffset();
    }

    public double value() {
        return time;
    }

    public static double create(int year, int month, int day) {
    	// Counts days from year 1 to the end of the previous year using the Gregorian leap rules,
    	// adds the days before the month and the day, then subtracts DATE_DELTA. For 2000-03-01
    	// this is 730119 + 59 + 1 - 693594 = 36585, plus one for the leap day, giving 36586.
    	int ym1 = year - 1;
    	double result = (ym1 * 365) + (ym1 / 4) - (ym1 / 100) + (ym1 / 400) +
    		DAYS_SINCE_YEAR[month] + day - DATE_DELTA;
    	
    	if (month > 2 && isLeapYear(year)) 
    		return result + 1;
    	
        return result;
    }
    
    public static double currentDateTime() {
        return fromUnixTime(System.currentTimeMillis());
    }

    public static int serverTimeZoneOffset(TimeZoneHost timeZoneHost) {
        // The milliseconds to add to a host's time to reach server time, or 0 when there is no
        // host.
        return timeZoneHost != null ? tz.getRawOffset() - timeZoneHost.getTimeZoneOffset() : 0;
    }

    public static boolean isServerTimeZoneHost(TimeZoneHost timeZoneHost) {
        return timeZoneHost == null || timeZoneHost.getTimeZoneOffset() == tz.getRawOffset();
    }
    
    public static double currentDate() {
        return Math.floor(currentDateTime());
    }

    public static boolean isLeapYear(int year) {
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }
    
    public static int daysInMonth(int month, int year) {
        int days = DAYS_IN_MONTH[month];
        if (month == 2 && isLeapYear(year))
            return days + 1;
        return days;
    }

    public long toUnixTime() {
        return toUnixTime(time);
    }

    public static long toMillis(double time) {
        // Adding 0.5 before truncating rounds to the nearest millisecond for non-negative values.
        return (long) (time * DateTime.F_MSECS_PER_DAY + 0.5);    	
    }
    
    public static double fromMillis(long time) {
        return time / DateTime.F_MSECS_PER_DAY; 
    }
    
    public static long toUnixTime(double time) {
    	// Goes through toCalendar, which interprets the value in the JVM default time zone, not in
    	// tz.
    	return toCalendar(time).getTimeInMillis();    	
    } 
    
    public static long toUnixTimeRoundSec(double time) {
    	long seconds = toCalendar(time).getTimeInMillis() / 1000;
    	return seconds * 1000;   	
    } 
    
    public Timestamp toSqlTime() {
        return new Timestamp(toUnixTime());
    }

    public static Timestamp toSqlTime(double time) {
        return new Timestamp(toUnixTime(time));
    }

    public static double createDateTime(int year, int month, int day, int hour, int minute, int second, int mseconds) {
        double date = create(year, month, day);
        // For negative day counts the time of day is subtracted, so its size is kept as the
        // fraction's absolute value. This is how toTimeInfo reads it back, using Math.abs.
        if (date < 0)
            return date - (hour * 3.6e6 + minute * 60000.0 + second * 1000.0 + mseconds) / F_MSECS_PER_DAY;
        else
            return date + (hour * 3.6e6 + minute * 60000.0 + second * 1000.0 + mseconds) / F_MSECS_PER_DAY;
    }


    public static double fromUnixTime(long utcUnixTime) {
        // Zero stays zero instead of being converted as the epoch instant.
        if (utcUnixTime == 0)
            return 0;
        if (utcUnixTime > -12219292800000L) {
            // getOffset includes any daylight-saving shift at that instant, so the result is local
            // wall-clock time.
            long localUnixTime = utcUnixTime + tz.getOffset(utcUnixTime);
            return (localUnixTime + F_01_01_1970_MSECS) / F_MSECS_PER_DAY;
        }
        // Instants at or before the cutoff above are built from GregorianCalendar fields in tz
        // instead of the linear formula.
        Calendar cal = new GregorianCalendar(tz); 
        cal.setTimeInMillis(utcUnixTime);
        return DateTime.createDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), 
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));                
    }

    public static double fromString(String s) throws ParseException {
        // Uses the default locale's short date format; text that cannot be parsed raises
        // ParseException.
        return fromUnixTime( DateFormat.getDateInstance(DateFormat.SHORT).parse(s).getTime());
    }

    public static String unixTimeToReadableString(long time) {
        if (time == 0)
            return "0";
        return toStr(fromUnixTime(time), true, true); 
    }

    private static String toStr(double dt, boolean optimal, boolean millis) {
    	int t = (int) dt + DATE_DELTA;
    	int y, m, d, hh, mm, ss, ms;

    	if (t <= 0) {
    		Calendar c = toCalendar(dt);
    		y = c.get(Calendar.YEAR);
    		m = c.get(Calendar.MONTH);
    		d = c.get(Calendar.DAY_OF_MONTH) + 1;
    		hh = c.get(Calendar.HOUR_OF_DAY);
    		mm = c.get(Calendar.MINUTE);
    		ss = c.get(Calendar.SECOND);
    		ms = millis? c.get(Calendar.MILLISECOND): 0;    		
    	} else {
    		TimeInfo ti = new TimeInfo();
    		toTimeInfo(dt, ti);
    		y = ti.year;
    		m = ti.month;
    		d = ti.day;
    		hh = ti.hour;
    		mm = ti.minute;
    		ss = ti.second;
    		ms = millis? ti.mseconds: 0;
    	}

    	// In optimal mode, a value with no time of day prints as a date only, and milliseconds
    	// print only when non-zero. With optimal off and millis on, milliseconds always print.
    	if (optimal && (hh | mm | ss | ms) == 0)
    		return String.format("%04d.%02d.%02d", y, m, d); 

    	if (millis && (!optimal || ms != 0))
    		return String.format("%04d.%02d.%02d %02d:%02d:%02d.%03d", y, m, d, hh, mm, ss, ms);
    	
    	return String.format("%04d.%02d.%02d %02d:%02d:%02d", y, m, d, hh, mm, ss);
    }

    public static String toText(double dt) {
    	int t = (int) dt + DATE_DELTA;
    	int y, m, d, hh, mm, ss;
    	
    	if (t <= 0) {
    		Calendar c = toCalendar(dt);
    		y = c.get(Calendar.YEAR);
    		m = c.get(Calendar.MONTH);
    		d = c.get(Calendar.DAY_OF_MONTH) + 1;
    		hh = c.get(Calendar.HOUR_OF_DAY);
    		mm = c.get(Calendar.MINUTE);
    		ss = c.get(Calendar.SECOND);    		    		
    	} else {
    		TimeInfo ti = new TimeInfo();
    		toTimeInfo(dt, ti);
    		y = ti.year;
    		m = ti.month;
    		d = ti.day;
    		hh = ti.hour;
    		mm = ti.minute;
    		ss = ti.second;
    	}
    	
    	if ((hh | mm | ss) == 0)
    		return String.format("%02d.%02d.%04d", d, m, y);
    	
    	return String.format("%02d.%02d.%04d %02d:%02d:%02d", d, m, y, hh, mm, ss);
    }

    public static String toString(double dateValue) {
        return toStr(dateValue, false, false);
    }

    public static String toString(long time) {
        return toStr(fromUnixTime(time), false, false);
    }

    public static String toLogString(double dateValue) {
        return toStr(dateValue, true, true);
    }

    public static Calendar toCalendar(double time) {
    	// Starts from the base date at local midnight in the JVM default time zone. Whole days are
    	// added first, then the rounded milliseconds of the fraction; these are negative for
    	// negative values, since the cast truncates toward zero. For 1.5 this gives 1899-12-31
    	// 12:00.
    	Calendar cal = new GregorianCalendar(1899, Calendar.DECEMBER, 30, 0, 0, 0);    		
    	cal.add(Calendar.DATE, (int)time);
    	cal.add(Calendar.MILLISECOND, (int)Math.round(F_MSECS_PER_DAY * (time - (int)time)));
    	return cal;    	
    }
    
    public static void toTimeInfo(double time, TimeInfo info) {
    	info.clear();

		// The day counts of 1, 4, 100 and 400 Gregorian years: 365, 1461, 36524 and 146097.
		final int D1 = 365, D4 = D1*4 + 1, D100 = D4*25 - 1, D400 = D100*4 + 1;
		int totalDays = (int)time;
		int timePart = (int)(Math.abs(time - totalDays) * F_MSECS_PER_DAY + 0.5);
		// A fraction that rounds up to a whole day carries into the next day, with time 0.
		if (timePart >= MSECS_PER_DAY) {
			totalDays++;
			timePart = 0;
		}
						
		int T = totalDays + DATE_DELTA;
			
	   	if (T <= 0) {
	   		Calendar cal = toCalendar(time);
	   		info.year = cal.get(Calendar.YEAR);
	   		info.month = cal.get(Calendar.MONTH) + 1;
	   		info.day = cal.get(Calendar.DAY_OF_MONTH);
	   		info.hour = cal.get(Calendar.HOUR_OF_DAY);
	   		info.minute = cal.get(Calendar.MINUTE);
	   		info.second = cal.get(Calendar.SECOND);
	   		info.mseconds = cal.get(Calendar.MILLISECOND);
	   	} else {
	   		// T becomes a 0-based day index counted from the first day of year 1.
	   		T--;
			int Y = 1;

			// As a worked example, 36586 gives T = 730179. Four cycles leave 145791 (Y 1601), 3
			// centuries leave 36219 (Y 1901), 24 four-year blocks leave 1155 (Y 1997), and 3 years
			// leave 60 (Y 2000). Subtracting January's 31 and the leap February's 29 leaves 0 in
			// March, giving 2000-03-01.
			while (T >= D400) {
				T -= D400;
				Y += 400;
			}
			
			int I = T / D100;
			int D = T % D100;
			if (I == 4) {
				I--;
				D += D100;
			}

			Y += (I * 100);
			I = D / D4;
			D = D % D4;
			Y += (I * 4);
			I = D / D1;
			D = D % D1;
			if (I == 4) {
				I--;
				D += D1;
			}
			Y += I;

			int M = 1;

			// Subtracts month lengths until the remainder fits in the month. D stays 0-based, so
			// the day is D + 1.
			while (true) {
				I = daysInMonth(M, Y);
				if (D < I)
					break;

				D -= I;
				M++;
			}

			info.year = Y;
			info.month = M;
			info.day = D + 1;

			// timePart is the milliseconds into the day, split into hours, minutes, seconds and
			// milliseconds.
			int minCount = timePart / 60000;
			int msecCount = timePart % 60000;
			info.hour = minCount / 60;
			info.minute = minCount % 60;
			info.second = msecCount / 1000;
			info.mseconds = msecCount % 1000;
	   	}
    }

    public static double toServerTime(double dateTime, TimeZoneHost timeZoneHost) {
        if (timeZoneHost == null)
            return dateTime;

        // The offsets are raw, so daylight saving is not taken into account. The shift is applied
        // in milliseconds and then converted back to days.
        int offset = tz.getRawOffset() - timeZoneHost.getTimeZoneOffset();
        if (offset == 0)
            return dateTime;

        return fromMillis(toMillis(dateTime) + offset);
    }

    public static double fromServerTime(double dateTime, TimeZoneHost timeZoneHost) {
        if (timeZoneHost == null)
            return dateTime;

        // Reverses toServerTime by flipping the sign of the offset.
        int offset = timeZoneHost.getTimeZoneOffset() - tz.getRawOffset();
        if (offset == 0)
            return dateTime;

        return fromMillis(toMillis(dateTime) + offset);
    }


    /**
     * 86,400,000 milliseconds per day; the int and long forms hold the same value.
     */
    public static final double F_MSECS_PER_DAY = 24.0 * 60.0 * 60.0 * 1000.0;
    public static final long L_MSECS_PER_DAY = 24l * 60l * 60l * 1000l;
    public static final int MSECS_PER_DAY = (int)F_MSECS_PER_DAY;
    private static final double F_01_01_1970_MSECS = F_MSECS_PER_DAY * 25569;

    private static final int DATE_DELTA = 693594;
    /**
     * The days before each 1-based month in a non-leap year; index 0 is unused.
     */
    private static final int[] DAYS_SINCE_YEAR = {
    	0, /* Jan */ 0, /* Feb */ 31, /* Mar */ 59, /* Apr */ 90, 
    	/* May */ 120, /* Jun */ 151, /* Jul */ 181, /* Aug */ 212, 
    	/* Sep */ 243, /* Oct */ 273, /* Nov */ 304, /* Dec */ 334
    };
   	private static final int[] DAYS_IN_MONTH = { 
   		0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
   	};
   	
    public static final double ONE_SECOND = 1.0d / (24 * 60 * 60);

	public static final int JANURARY	= 1;
	public static final int FEBRUARY	= 2;
	public static final int MARCH		= 3;
	public static final int APRIL		= 4;
	public static final int MAY			= 5;
	public static final int JUNE		= 6;
	public static final int JULY		= 7;
	public static final int AUGUST		= 8;
	public static final int SEPTEMBER	= 9;
	public static final int OCTOBER		= 10;
	public static final int NOVEMBER	= 11;
	public static final int DECEMBER	= 12;
}
