package inform.common;

import inform.adt.DateTime;

import java.time.LocalDate;

/**
 * Date functions of parameters and constants, numbered as DItem.DATE_TIME_FUNCTION_NAMES. A
 * period function (year, month, quarter) gives the first day of that period; prev/next give the
 * neighbouring period or day.
 */
public enum DateFunction {
    sfNone,
    sfDate,
    sfYear,
    sfMonth,
    sfFirstDayInYear,
    sfFirstDayInNextYear,
    sfNextMonth,
    sfLastDayInYear,
    sfLastDayInNextYear,
    sfPrevMonth,
    sfFirstDayInPrevYear,
    sfLastDayInPrevYear,
    sfPrevYear,
    sfNextYear,
    sfPrevDate,
    sfNextDate,
    sfFirstDayInPrevMonth,
    sfFirstDayInNextMonth,
    sfLastDayInPrevMonth,
    sfLastDayInNextMonth,
    sfFirstDayInMonth,
    sfLastDayInMonth,
    sfQuarter,
    sfPrevQuarter,
    sfNextQuarter;

    /**
     * An unknown id gives sfNone.
     */
    public static DateFunction fromID(int id) {
        DateFunction[] values = values();
        return id > 0 && id < values.length ? values[id] : sfNone;
    }

    /**
     * The function's date for today, as a DateTime value with no time of day; 0 for sfNone.
     */
    public double getDate() {
        LocalDate today = LocalDate.ofEpochDay((long) DateTime.currentDate() - DAYS_1899_12_30_TO_1970_01_01);
        LocalDate month = today.withDayOfMonth(1);
        LocalDate year = today.withDayOfYear(1);
        LocalDate quarter = month.withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);
        LocalDate result;
        switch (this) {
            case sfDate: result = today; break;
            case sfYear: case sfFirstDayInYear: result = year; break;
            case sfMonth: case sfFirstDayInMonth: result = month; break;
            case sfFirstDayInNextYear: case sfNextYear: result = year.plusYears(1); break;
            case sfNextMonth: case sfFirstDayInNextMonth: result = month.plusMonths(1); break;
            case sfLastDayInYear: result = year.plusYears(1).minusDays(1); break;
            case sfLastDayInNextYear: result = year.plusYears(2).minusDays(1); break;
            case sfPrevMonth: case sfFirstDayInPrevMonth: result = month.minusMonths(1); break;
            case sfFirstDayInPrevYear: case sfPrevYear: result = year.minusYears(1); break;
            case sfLastDayInPrevYear: result = year.minusDays(1); break;
            case sfPrevDate: result = today.minusDays(1); break;
            case sfNextDate: result = today.plusDays(1); break;
            case sfLastDayInPrevMonth: result = month.minusDays(1); break;
            case sfLastDayInNextMonth: result = month.plusMonths(2).minusDays(1); break;
            case sfLastDayInMonth: result = month.plusMonths(1).minusDays(1); break;
            case sfQuarter: result = quarter; break;
            case sfPrevQuarter: result = quarter.minusMonths(3); break;
            case sfNextQuarter: result = quarter.plusMonths(3); break;
            default: return 0;
        }
        return DateTime.create(result.getYear(), result.getMonthValue(), result.getDayOfMonth());
    }

    private static final long DAYS_1899_12_30_TO_1970_01_01 = 25569;
}
