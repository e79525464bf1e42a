/*
 * Writes a date with its month spelled out, in one of four layouts chosen by code 451 to 454. The
 * options stream picks the grammatical case of the month name for the month-only and
 * month-and-year layouts.
 */
package inform.agent.scripts.format;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;
import java.util.Calendar;

public class SpellDateFormat extends DateFormat
{
    //Тэг: Родительный падеж
    public static final int TAG_DF_GENITIV = 0x34;
    //Тэг: Предложный падеж
    public static final int TAG_DF_PREPOSITIONAL = 0x41;

    /*Обязательные поля*/
    //Падеж названия месяца
    private DateTimeStrCase stringCase = DateTimeStrCase.NOMINATIVE;
    /*************************/

    protected SpellDateFormat(int id)
    {super(id);}

    protected SpellDateFormat(int id, byte[] options) throws IOException
    {
        this(id);
        if (options != null)
            decodeOptions(new TaggedReader(options));
    }

    protected void decodeOptions(TaggedReader reader) throws IOException
    {
        // The case is reset to nominative before reading, so a stream without a case tag restores
        // the default; if both case tags appear, the later one wins.
        stringCase = DateTimeStrCase.NOMINATIVE;
        while (reader.getNextTag() != 0)
        {
            switch (reader.getCurrentTag())
            {
                case TAG_DF_GENITIV: stringCase = DateTimeStrCase.GENETIVE; break;
                case TAG_DF_PREPOSITIONAL: stringCase = DateTimeStrCase.PREPOSITIONAL; break;
                default:
            }
        }
    }

    @Override
    protected String toStringWithFormat(Calendar cal)
    {
        int Year = cal.get(Calendar.YEAR);
        int Month = cal.get(Calendar.MONTH);
        int Day = cal.get(Calendar.DAY_OF_MONTH);
        // Layouts 451 and 453, which include the day, always use the nominative month name and
        // ignore the configured case; an unknown code returns an empty string.
        switch (id)
        {
            //День + месяц + год
            case 451: return String.format("%02d %s %04d", Day, getStringFromMonth(Month, DateTimeStrCase.NOMINATIVE), Year);
            //Месяц + год
            case 452: return String.format("%s %04d" , getStringFromMonth(Month, stringCase), Year);
            //День + месяц
            case 453: return String.format("%02d %s", Day, getStringFromMonth(Month, DateTimeStrCase.NOMINATIVE));
            //Месяц
            case 454: return String.format("%s" , getStringFromMonth(Month, stringCase));
            default:
                return "";
        }
    }
}
