/*
 * Renders a numeric time interval as text in one of ten layouts selected by the format code id,
 * 501 to 510. The integer part of the value counts whole days, and hours, minutes and seconds come
 * from the calendar that DateTime.toCalendar builds from the value. format casts non-null data to
 * a double and hands it to formatValue, which gets the padded string from toStringWithFormat,
 * trims it, and groups digits when the thousand-separator flag is on. That flag is set by the
 * options stream or by the setter.
 */
package inform.agent.scripts.format;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.Calendar;

/**
 * Форматировщик значений временных интервалов.
 */

public class IntervalFormat extends Format
{
    //Тэг: Группировать разряды
    public static final int TAG_DF_THOUSAND_SEPARATOR = 0x33;

    /*Обязательные поля*/
    //Флаг: группировать разряды
    private boolean FThousandSeparator = false;
    @SmartScriptableObject.PropertyTag
    public boolean getThousandSeparator()
    {return FThousandSeparator;}
    public void setThousandSeparator(boolean value)
    {FThousandSeparator = value;}
    /*************************/

    protected IntervalFormat(int id)
    {super(id);}

    protected IntervalFormat(int id, byte[] options) throws IOException
    {
        this(id);
        if (options != null)
            decodeOptions(new TaggedReader(options));
    }

    protected void decodeOptions(TaggedReader reader) throws IOException
    {
        // Only the presence of the separator tag matters: it turns the flag on, nothing in this
        // loop turns it off, and any other tag is skipped.
        while (reader.getNextTag() != 0)
        {
            switch (reader.getCurrentTag())
            {
                case TAG_DF_THOUSAND_SEPARATOR:
                    FThousandSeparator = true;
                    break;
                default:
            }
        }
    }

    @Override
    public final String format(Object data) throws InformException {
        if (null == data) return "";
        double value = ValueCaster.toDouble(data);
        return formatValue(value);
    }

    private String toStringWithFormat(double value)
    {
        Calendar cal = DateTime.toCalendar(value);
        int day = (int) value;
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int Minutes = cal.get(Calendar.MINUTE);
        int Seconds = cal.get(Calendar.SECOND);
        // Hours is the total hour count, e.g. day 2 with calendar hour 5 gives 2 * 24 + 5 = 53,
        // which case 501 prints as 53:mm:ss.
        double Hours = day * 24.0 + hour;

        switch (id) {
            //Часы:минуты:секунды
            case 501:
                return String.format("%15.0f:%02d:%02d", Hours, Minutes, Seconds);
            //Минуты:секунды
            case 502:
                return String.format("%15.0f:%02d", Hours * 60 + Minutes, Seconds);
            //Секунды
            case 503:
                return String.format("%15.0f", Hours * 3600 + Minutes * 60 + Seconds);
            //Часы:минуты
            case 504:
                return String.format("%15.0f:%02d", Hours, Minutes);
            //Минуты
            case 505:
                return String.format("%15.0f", Hours * 60 + Minutes);
            //Часы
            case 506:
                return String.format("%15.0f", Hours);
            //Годы:дни:часы:минуты:секунды
            case 507:
                // Years are counted in 365-day blocks: day 800 gives days = 800 % 365 = 70 and
                // years = (800 - 70) / 365 = 2.
                int days = day % 365;
                int years = (day - days) / 365;
                return String.format("%4d:%03d:%02d:%02d:%02d", years, days, hour, Minutes, Seconds);
            //Дни:часы:минуты:секунды
            case 508:
                return String.format("%3d:%02d:%02d:%02d", day, hour, Minutes, Seconds);
            //Дни:часы:минуты
            case 509:
                return String.format("%3d:%02d:%02d", day, hour, Minutes);
            //Дни:часы
            case 510:
                return String.format("%3d:%02d", day, hour);
            default:
                return "";
        }
    };

    protected String formatValue(double value) throws InformException {
        // Trimming drops the leading padding of the %15.0f and %3d fields, so the grouping below
        // sees only digits.
        String Result = toStringWithFormat(value).trim();
        if (!FThousandSeparator) return Result;
        // Codes 503, 505 and 506 print a single number, so the whole string is grouped; the other
        // layouts group only the field before the first colon and append the rest, e.g.
        // '12345:06:07' keeps ':06:07' after the grouped 12345.
        switch (id) {
            case 505:
            case 506:
            case 503: return setThousandSeparators(Result, " ");
            default: {
                int separatorPos = Result.indexOf(':');
                return setThousandSeparators(Result.substring(0, separatorPos), " ") + Result.substring(separatorPos);
            }
        }
    }

    @Override
    public DataType getDataType() {
        return DataType.INTERVAL;
    }

    @Override
    public FormatAligment getAlignment()
    {return FormatAligment.RIGHT;}
}
