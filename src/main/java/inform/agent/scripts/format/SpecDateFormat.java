/*
 * Formats a calendar date as a decade of the month, a quarter or a half-year, optionally with the
 * month name or the year, and selects the layout by format code 455 to 459.
 */
package inform.agent.scripts.format;

import java.util.Calendar;

public class SpecDateFormat extends DateFormat
{
    protected SpecDateFormat(int id)
    {super(id);}

    private String getHalfYearStringFromMonth(int Month)
    {
        // Calendar months are zero-based, so 0 to 5 (January to June) fall in the first half-year.
        if (Month < 6)
            return "I полугодие";
        else
            return "II полугодие";
    }

    private String getDecadeStringFromDay(int Day)
    {
        // Days 1 to 10 are the first decade, 11 to 20 the second, 21 onward the third, including
        // 31.
        if (Day <= 10)
            return "I декада";
        else
            if (Day <= 20)
                return "II декада";
            else
                return "III декада";
    }

    @Override
    protected String toStringWithFormat(Calendar cal)
    {
        int Year = cal.get(Calendar.YEAR);
        int Month = cal.get(Calendar.MONTH);
        int Day = cal.get(Calendar.DAY_OF_MONTH);
        // Month stays zero-based when passed to the helpers, case 455 puts the month name in the
        // genitive, and an unknown code returns an empty string.
        switch (id)
        {
            //Декада месяца + Месяц
            case 455: return String.format("%s: %s", getDecadeStringFromDay(Day), getStringFromMonth(Month, DateTimeStrCase.GENETIVE));
            //Полугодие + Год
            case 456: return String.format("%s: %04d", getHalfYearStringFromMonth(Month), Year);
            //Декада месяца
            case 457: return String.format("%s", getDecadeStringFromDay(Day));
            //Квартал
            case 458: return String.format("%s", getQuarterStringFromMonth(Month));
            //Полгодие
            case 459: return String.format("%s" , getHalfYearStringFromMonth(Month));
            default:
                return "";
        }
    }
}
