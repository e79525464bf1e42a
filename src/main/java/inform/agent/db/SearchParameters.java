/*
 * Builds the values of a search query as a tagged binary stream. Each add method writes one tagged
 * item through a TaggedWriter into an in-memory byte buffer. load, storeAs and getData flush the
 * writer before they touch the buffer, so nothing the writer still holds is lost or reordered. The
 * output tags are 1 for a parameter code, 2 null, 3 integer, 4 double, 5 date, 6 ANSI string, 7
 * ignored, 8 and 9 the begin and end of a date range, 10 blob and 11 Unicode string. loadEx maps a
 * stream with different tag numbers onto these calls, and the static helpers turn a script
 * Parameter's typed value, or a date at a given precision, into the right add calls.
 */
package inform.agent.db;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.DateTimeFormat;
import inform.agent.db.types.DateTimeInterval;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.Parameter;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Содержит значения, которые будут переданы в поисковом запросе.
 */
public class SearchParameters
{
    /**
     * The writer is bound to this object's own buffer, so every later add call ends up in data;
     * both live as long as the object does.
     */
    public SearchParameters ()
    {
        super ();
        this.data = new ByteArrayOutputStream ();
        this.writer = new TaggedWriter (this.data);
    }
    
    /**
     * Добавлить значение типа BLOB.
     *
     * @param value
     * @throws IOException
     */
    public void addBlob (BinaryObject value) throws IOException
    {
        // Only the first getSize bytes of the object's internal buffer are written, so any spare
        // capacity in that buffer is not sent.
        this.writer.putRaw (10, value.getInternalBuffer (), value.getSize ());
    }
    
    /**
     * Добавить внешний код параметра.
     *
     * @param code
     * @throws IOException
     */
    public void addParameter (int code) throws IOException
    {
        // The external parameter code goes out as a 32-bit integer under tag 1.
        this.writer.putInt32 (1, code);
    }
    
    /**
     * Marks the position as ignored with an empty item under tag 7; no value follows it.
     */
    public void setIgnored () throws IOException
    {
        this.writer.putEmpty (7);
    }
    
    /**
     * A null is an empty item under tag 2 with no payload.
     */
    public void addNull () throws IOException
    {
        this.writer.putEmpty (2);
    }
    
    public void addInt (int value) throws IOException
    {
        this.writer.putInt32 (3, value);
    }
    
    public void addDouble (double value) throws IOException
    {
        this.writer.putDouble (4, value);
    }
    
    /**
     * Takes the date in the same double form that DateTime.toCalendar reads in the static addDate,
     * and writes it under the same tag 5 as the Date overload.
     */
    public void addDate (double value) throws IOException
    {
        this.writer.putDouble (5, value);
    }
    
    public void addDate (Date value) throws IOException
    {
        this.writer.putDate (5, value);
    }
    
    /**
     * A range is two consecutive items, and the begin item under tag 8 is always written before
     * the end item under tag 9.
     */
    public void addDatePair (double beginDate, double endDate) throws IOException
    {
        this.writer.putDouble (8, beginDate);
        this.writer.putDouble (9, endDate);
    }
    
    public void addDatePair (Date startDate, Date endDate) throws IOException
    {
        this.writer.putDate (8, startDate);
        this.writer.putDate (9, endDate);
    }
    
    /**
     * ANSI text goes under tag 6, while addUnicode uses tag 11; the byte encoding of each is left
     * to TaggedWriter.
     */
    public void addString (String value) throws IOException
    {
        this.writer.putAnsi (6, value);
    }
    
    public void addUnicode (String value) throws IOException
    {
        this.writer.putUnicode (11, value);
    }
    
    /**
     * The writer is flushed first so that anything it still holds lands ahead of the appended
     * bytes. The bytes are copied unparsed, so they are expected to be in this class's tagged
     * format already.
     */
    public void load (byte[] bytes) throws IOException
    {
        this.writer.flush ();
        this.data.write (bytes);
    }
    
    /**
     * Reads a stream whose tag numbers differ from the ones this class writes and re-adds each
     * item. Input tag 12 becomes an ANSI string, 1 a parameter code, 7 ignored, 10 an integer, 11
     * a double, 13 a date and 14 null. Any other tag is skipped without error.
     */
    public void loadEx (byte[] content) throws IOException, TaggedReaderException
    {
        TaggedReader in = new TaggedReader (content);
        while (in.next ())
        {
            switch (in.getCurrentTag ())
            {
                case 12:
                    this.addString (in.getAnsi ());
                    break;
                
                case 1:
                {
                    // The raw payload is decoded as little-endian integers, and only the first
                    // decoded integer is used as the code.
                    int[] tmp = LittleEndian.toIntArray (in.getRaw ());
                    this.addParameter (tmp[0]);
                    break;
                }
                case 7:
                    this.setIgnored ();
                    break;
                
                case 10:
                    this.addInt (in.getInt ());
                    break;
                
                case 11:
                    this.addDouble (in.getDouble ());
                    break;
                
                case 13:
                    this.addDate (in.getDouble ());
                    break;

                case 14:
                    this.addNull ();
                    break;
            }
        }
    }
    
    /**
     * The whole accumulated buffer is nested as one raw item under tag 15 of another writer;
     * flushing first makes that item complete.
     */
    public void storeAs (TaggedWriter writer) throws IOException
    {
        this.writer.flush ();
        writer.putRaw (15, this.data);
    }
    
    /**
     * Получить массив байт, содержащий информацию о значениях.
     *
     * @return
     * @throws IOException
     */
    public byte[] getData () throws IOException
    {
        // The flush before copying makes the returned array include every value added so far.
        this.writer.flush ();
        return this.data.toByteArray ();
    }
    
    /**
     * Turns one date into the value or range that matches the precision of format. The year,
     * quarter, month, day and minute formats become a range from the start of that period to the
     * start of the next one. Time-only formats and full date-time go in as a single date. Each
     * boundary passes through getTimeInMillis() / 1000 * 1000, which drops the milliseconds that
     * the calendar fields set here never clear.
     */
    public static void addDate (double value, DateTimeFormat format, SearchParameters params) throws IOException, InformException
    {
         // All later steps change this one calendar in place, so the start boundary is read out
         // before the fields are moved on to compute the end.
         Calendar cal = DateTime.toCalendar (value);
        switch (format)
        {
            // The begin is midnight of January 1. The end is midnight of January 1 of the next year.
            case YYYY:
                // интервал на весь год
                cal.set (Calendar.SECOND, cal.getActualMinimum (Calendar.SECOND));
                cal.set (Calendar.MINUTE, cal.getActualMinimum (Calendar.MINUTE));
                cal.set (Calendar.HOUR_OF_DAY, cal.getActualMinimum (Calendar.HOUR_OF_DAY));
                
                // первый день года
                cal.set (Calendar.DAY_OF_MONTH, cal.getActualMinimum (Calendar.DAY_OF_MONTH));
                // The day is already 1 when the month changes to January, so the change cannot
                // land on a day that month lacks.
                cal.set (Calendar.MONTH, cal.getActualMinimum (Calendar.MONTH));
                long seconds = cal.getTimeInMillis () / 1000l;
                double startDate = DateTime.fromUnixTime (seconds * 1000l);
                
                // последний день года
                cal.set (Calendar.MONTH, cal.getActualMaximum (Calendar.MONTH));
                // December is selected before its maximum day is asked for, so the result is 31;
                // adding one day then rolls over into January of the following year.
                cal.set (Calendar.DAY_OF_MONTH, cal.getActualMaximum (Calendar.DAY_OF_MONTH));
                cal.add (Calendar.DATE, 1);
                seconds = cal.getTimeInMillis () / 1000l;
                double endDate = DateTime.fromUnixTime (seconds * 1000l);
                
                params.addDatePair (startDate, endDate);
                break;
            
            case QUARTER_YYYY:
                // интервал на квартал
                cal.set (Calendar.SECOND, cal.getActualMinimum (Calendar.SECOND));
                cal.set (Calendar.MINUTE, cal.getActualMinimum (Calendar.MINUTE));
                cal.set (Calendar.HOUR_OF_DAY, cal.getActualMinimum (Calendar.HOUR_OF_DAY));
                
                // первый день месяца
                cal.set (Calendar.DAY_OF_MONTH, cal.getActualMinimum (Calendar.DAY_OF_MONTH));
                int month = cal.get (Calendar.MONTH);
                // Calendar months are zero-based, so 0..2 covers January to March. Each branch
                // records the quarter's first month as the start and then moves to its last month.
                // For a date in May (month 4), the start is the first day of month 3 and month 5
                // is selected.
                if (0 <= month && month <= 2)
                {
                    cal.set (Calendar.MONTH, 0);
                    seconds = cal.getTimeInMillis () / 1000l;
                    startDate = DateTime.fromUnixTime (seconds * 1000l);
                    
                    // Moving to the quarter's last month is safe because the day was already set
                    // to 1.
                    cal.set (Calendar.MONTH, 2);
                }
                else if (3 <= month && month <= 5)
                {
                    cal.set (Calendar.MONTH, 3);
                    seconds = cal.getTimeInMillis () / 1000l;
                    startDate = DateTime.fromUnixTime (seconds * 1000l);
                    
                    cal.set (Calendar.MONTH, 5);
                }
                else if (6 <= month && month <= 8)
                {
                    cal.set (Calendar.MONTH, 6);
                    seconds = cal.getTimeInMillis () / 1000l;
                    startDate = DateTime.fromUnixTime (seconds * 1000l);
                    
                    cal.set (Calendar.MONTH, 8);
                }
                else if (9 <= month && month <= 11)
                {
                    cal.set (Calendar.MONTH, 9);
                    seconds = cal.getTimeInMillis () / 1000l;
                    startDate = DateTime.fromUnixTime (seconds * 1000l);
                    
                    cal.set (Calendar.MONTH, 11);
                }
                else
                {
                    throw new InformException ("Странная дата: " + cal.getTime ().toString ());
                }
                
                // вычислить конец периода
                cal.set (Calendar.DAY_OF_MONTH, cal.getActualMaximum (Calendar.DAY_OF_MONTH));
                // The last day of the quarter's last month plus one day gives the first day of the
                // next quarter. For the fourth quarter this rolls into January of the next year.
                cal.add (Calendar.DATE, 1);
                seconds = cal.getTimeInMillis () / 1000l;
                endDate = DateTime.fromUnixTime (seconds * 1000l);
                
                params.addDatePair (startDate, endDate);
                break;
            
            case MM_YYYY:
                // интервал на весь месяц
                cal.set (Calendar.SECOND, cal.getActualMinimum (Calendar.SECOND));
                cal.set (Calendar.MINUTE, cal.getActualMinimum (Calendar.MINUTE));
                cal.set (Calendar.HOUR_OF_DAY, cal.getActualMinimum (Calendar.HOUR_OF_DAY));
                
                // первый день месяца
                cal.set (Calendar.DAY_OF_MONTH, cal.getActualMinimum (Calendar.DAY_OF_MONTH));
                seconds = cal.getTimeInMillis () / 1000l;
                startDate = DateTime.fromUnixTime (seconds * 1000l);
                
                // последний день месяца
                cal.set (Calendar.DAY_OF_MONTH, cal.getActualMaximum (Calendar.DAY_OF_MONTH));
                // For a leap-year February the last day is 29, so the range runs from the first of
                // February to the first of March.
                cal.add (Calendar.DATE, 1);
                seconds = cal.getTimeInMillis () / 1000l;
                endDate = DateTime.fromUnixTime (seconds * 1000l);
                
                params.addDatePair (startDate, endDate);
                break;

            // These formats keep time-of-day or full precision, so no range is built and the
            // original double is passed on unchanged, milliseconds included.
            case HH:
            case HH_mm:
            case HH_mm_SS:
            case DD_MM_YYYY_HH_mm_SS:
                // Обрабатывать как одиночное значение.
                params.addDate (value);
                break;

            case DD_MM_YYYY_HH_mm:
                // минимальное значение - по полным минутам.
                cal.set (Calendar.SECOND, cal.getActualMinimum (Calendar.SECOND));
                // Only the seconds are cleared here. For 10:15:42 the start is 10:15:00.
                seconds = cal.getTimeInMillis () / 1000l;
                startDate = DateTime.fromUnixTime (seconds * 1000l);

                // время +1 минута.
                cal.add (Calendar.MINUTE, 1);
                // The seconds are already at their minimum, so the end is exactly one minute after
                // the start: 10:16:00 in the example above.
                cal.set (Calendar.SECOND, cal.getActualMinimum (Calendar.SECOND));
                seconds = cal.getTimeInMillis () / 1000l;
                endDate = DateTime.fromUnixTime (seconds * 1000l);

                params.addDatePair (startDate, endDate);
                break;

            case DD_MM_YYYY:
                // Только дата без времени. Диапазон: от начала до конца дня.

                // начальное время на весь день
                cal.set (Calendar.SECOND, cal.getActualMinimum (Calendar.SECOND));
                cal.set (Calendar.MINUTE, cal.getActualMinimum (Calendar.MINUTE));
                cal.set (Calendar.HOUR_OF_DAY, cal.getActualMinimum (Calendar.HOUR_OF_DAY));
                
                // начало дня
                seconds = cal.getTimeInMillis () / 1000l;
                startDate = DateTime.fromUnixTime (seconds * 1000l);

                // Следующий день.
                cal.add (Calendar.DATE, 1);
                // Adding one calendar day instead of a fixed number of seconds keeps the end at
                // the next midnight, even across a daylight-saving change.
                seconds = cal.getTimeInMillis () / 1000l;
                endDate = DateTime.fromUnixTime (seconds * 1000l);

                // Начало и конец дня.
                params.addDatePair (startDate, endDate);
                break;
        }
    }
    
    /**
     * Writes the raw value of p through the add method that fits its data type. A null raw value
     * writes a single null item and nothing else. An Object[] value writes its elements in order,
     * with a null item for each null element. Each element is one item, except for DATE_TIME with
     * a range format, where each element adds a begin/end pair. Data types without a case here add
     * nothing.
     */
    public static void addParamValue (Parameter p, SearchParameters params) throws IOException, InformException
    {
        Object v = p.getRawValue ();
        if (v == null)
        {
            params.addNull ();
            return;
        }
        
        switch (p.getDataType ())
        {
            case DIRECTORY:
            case INTERVAL:
            case FLOAT:
            case METATREE_NODE:
            case PRIMARY_KEY:
                if (v instanceof Object[])
                {
                    for (Object vv : (Object[]) v)
                    {
                        if (vv == null)
                        {
                            params.addNull ();
                        }
                        else
                        {
                            double dd = ValueCaster.toDouble (vv);
                            params.addDouble (dd);
                        }
                    }
                }
                else
                {
                    double dd = ValueCaster.toDouble (v);
                    params.addDouble (dd);
                }
                
                break;
            
            case INTEGER:
                if (v instanceof Object[])
                {
                    for (Object vv : (Object[]) v)
                    {
                        if (vv == null)
                        {
                            params.addNull ();
                        }
                        else
                        {
                            int dd = ValueCaster.toInt (vv);
                            params.addInt (dd);
                        }
                    }
                }
                else
                {
                    int dd = ValueCaster.toInt (v);
                    params.addInt (dd);
                }
                
                break;
            
            // Booleans have no tag of their own and are sent as the integers 1 or 0.
            case BOOLEAN:
                if (v instanceof Object[])
                {
                    for (Object vv : (Object[]) v)
                    {
                        if (vv == null)
                        {
                            params.addNull ();
                        }
                        else
                        {
                            boolean bb = ValueCaster.toBoolean (vv);
                            params.addInt (bb ? 1 : 0);
                        }
                    }
                }
                else
                {
                    boolean bb = ValueCaster.toBoolean (v);
                    params.addInt (bb ? 1 : 0);
                }
                
                break;
            
            case DATE_TIME:
            {
                // An interval value is sent as its begin/end pair as it is, and the parameter's
                // format is not consulted.
                if (v instanceof DateTimeInterval)
                {
                    // Если в параметре содержится интервал - передаём его.
                    params.addDatePair (((DateTimeInterval) v).getStartDate (), ((DateTimeInterval) v).getEndDate ());
                    break;
                }
                
                // The parameter's format id sets the precision that the static addDate uses for
                // every element.
                DateTimeFormat format = DateTimeFormat.getFormatById (p.getFormatId ());
                if (v instanceof Object[])
                {
                    for (Object vv : (Object[]) v)
                    {
                        if (vv == null)
                        {
                            params.addNull ();
                        }
                        else
                        {
                            double dd = ValueCaster.toDouble (vv);
                            SearchParameters.addDate (dd, format, params);
                        }
                    }
                }
                else
                {
                    double dd = ValueCaster.toDouble (v);
                    SearchParameters.addDate (dd, format, params);
                }
                
                break;
            }
            
            // Big numbers travel as ANSI strings, the same as plain strings.
            case BIG_NUMBER:
            case STRING:
                if (v instanceof Object[])
                {
                    for (Object vv : (Object[]) v)
                    {
                        if (vv == null)
                        {
                            params.addNull ();
                        }
                        else
                        {
                            String ss = ValueCaster.toString (vv);
                            params.addString (ss);
                        }
                    }
                }
                else
                {
                    String ss = ValueCaster.toString (v);
                    params.addString (ss);
                }
                
                break;
            
            case UNICODE:
                if (v instanceof Object[])
                {
                    for (Object vv : (Object[]) v)
                    {
                        if (vv == null)
                        {
                            params.addNull ();
                        }
                        else
                        {
                            String uu = ValueCaster.toString (vv);
                            params.addUnicode (uu);
                        }
                    }
                }
                else
                {
                    String uu = ValueCaster.toString (v);
                    params.addUnicode (uu);
                }
                
                break;
            
            case BLOB:
                // The blob comes from getAsBinary rather than from the raw value, and it is never
                // split into array elements.
                params.addBlob (p.getAsBinary ());
                break;
        }
    }
    
    /**
     * Writer that encodes items into data; data is read only after this writer has been flushed.
     */
    private TaggedWriter writer;
    private ByteArrayOutputStream data;
}
