/*
 * Renders a date-time value as fixed-layout text, with the layout chosen by the numeric id.
 * `format` turns null into an empty string and casts anything else to a double. `formatValue`
 * turns that double into a `Calendar` through `DateTime.toCalendar`, and `toStringWithFormat` then
 * picks a pattern by matching the id against `FormatManager` constants. `Calendar` months are
 * zero-based, so printed month numbers add one. The quarter labels and the month-name tables in
 * three grammatical cases are protected helpers keyed by that same zero-based month.
 */
package inform.agent.scripts.format;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

import java.util.Calendar;

public class DateFormat extends Format {
   protected DateFormat (int id) { super (id); }

   @Override
   public final String format (Object value) throws InformException {
      // A null value gives an empty string rather than an exception; other values are cast to the
      // double form that `DateTime.toCalendar` reads.
      if (null == value)
         return "";
      return formatValue (ValueCaster.toDouble (value));
   }

   /**
    * `month` is a zero-based `Calendar` month, and each quarter spans three values: for example 4
    * (May) fails the first test, passes `< 6` and gives "II кв.". Any value of 9 or more, in range
    * or not, lands in IV.
    */
   protected String getQuarterStringFromMonth (int month) {
     if (month < 3) {
         return "I кв.";
      } else if (month < 6) {
         return "II кв.";
      } else if (month < 9) {
         return "III кв.";
      } else {
         return "IV кв.";
      }
   }

   /**
    * The three tables hold twelve entries each, indexed by zero-based `Calendar` month; only the
    * grammatical case of the name differs between them.
    */
   private static final String [] nominativeMonths = {"январь", "февраль", "март", "апрель", "май", "июнь", "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"};
   private static final String [] genitiveMonths = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"};
   private static final String [] prepositionalMonths = {"январе", "феврале", "марте", "апреле", "мае", "июне", "июле", "августе", "сентябре", "октябре", "ноябре", "декабре"};
   
   /**
    * `month` indexes the table directly, so it must be 0..11 or an
    * `ArrayIndexOutOfBoundsException` follows. A null `stringCase` throws `NullPointerException`
    * in the switch, and any case not listed falls to nominative.
    */
   protected String getStringFromMonth (int month, DateTimeStrCase stringCase) {
      switch (stringCase) {
         case GENETIVE:
            return genitiveMonths[month];
         case PREPOSITIONAL:
            return prepositionalMonths[month];
         case NOMINATIVE:
         default:
            return nominativeMonths[month];
      }
   }

   /**
    * Every field is read in the calendar's own time zone, and `HOUR_OF_DAY` gives 0..23, so the
    * hour patterns are 24-hour.
    */
   protected String toStringWithFormat (Calendar cal) {
      int year = cal.get(Calendar.YEAR);
      int month = cal.get(Calendar.MONTH);
      int day = cal.get(Calendar.DAY_OF_MONTH);
      int hour = cal.get(Calendar.HOUR_OF_DAY);
      int minute = cal.get(Calendar.MINUTE);
      int second = cal.get(Calendar.SECOND);
      // Example: day 5 and `Calendar` month 2 under `DATETIME_DD_MM` give "05.03"; the same month
      // under `DATETIME_Q_YYYY` gives "I кв." followed by the four-digit year.
      switch (id) {
         case FormatManager.DATETIME_DD_MM_YYYY_HH_MM_SS:
            return String.format ("%02d.%02d.%04d %02d:%02d:%02d", day, month + 1, year, hour, minute, second);
         case FormatManager.DATETIME_DD_MM_YYYY_HH_MM:
            return String.format ("%02d.%02d.%04d %02d:%02d", day, month + 1, year, hour, minute);
         case FormatManager.DATETIME_DD_MM:
            return String.format ("%02d.%02d", day, month + 1);
         case FormatManager.DATETIME_MM_YYYY:
            return String.format ("%02d.%04d", month + 1, year);
         case FormatManager.DATETIME_Q_YYYY:
            return String.format ("%s %04d", getQuarterStringFromMonth (month), year);
         case FormatManager.DATETIME_YYYY:
            return String.format ("%04d", year);
         case FormatManager.DATETIME_DD_MM_YYYY:
            return String.format ("%02d.%02d.%04d", day, month + 1, year);
         case FormatManager.DATETIME_YYYY_MM_DD:
            return String.format ("%04d.%02d.%02d", year, month + 1, day);
         case FormatManager.DATETIME_HH_MM:
            return String.format ("%02d:%02d", hour, minute);
         case FormatManager.DATETIME_HH_MM_SS:
            return String.format ("%02d:%02d:%02d", hour, minute, second);
         case FormatManager.DATETIME_HH:
            return String.format ("%02d", hour);
         case FormatManager.DATETIME_DD:
            return String.format ("%02d", day);
         // Ids outside this switch, including the spelled and special date ids, produce an empty
         // string instead of an error.
         default:
            return "";
      }
   }

   /**
    * Any `InformException` from the calendar conversion reaches the caller of `format` unchanged.
    */
   protected String formatValue (double value) throws InformException {
      return toStringWithFormat (DateTime.toCalendar (value));
   }

   /**
    * `FormatManager.createFormat` builds this class only when the requested type is `DATE_TIME`,
    * unless `ignoreType` is set.
    */
   @Override
   public DataType getDataType () {
      return DataType.DATE_TIME;
   }
}
