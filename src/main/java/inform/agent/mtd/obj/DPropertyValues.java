package inform.agent.mtd.obj;

import inform.adt.DateTime;
import inform.adt.NumberConverter;
import inform.agent.db.types.ValueCaster;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.mozilla.javascript.NativeArray;

/**
 * List of values whose type follows the owner's data type property. The owner stores the list in
 * its own tags; scripts see it as an array.
 */
public class DPropertyValues extends DProperty {

  /**
   * Elements are the converted forms toValue returns; an element may be null.
   */
  public final ArrayList<Object> value= new ArrayList<Object>();
  protected final DPropertyEnum dataType;

  public DPropertyValues ( DProperty object, String name, DPropertyEnum dataType ) {
    super(object, name, 2);
    this.dataType= dataType;
  }

  public void clear() {
    value.clear();
  }

  @Override
  public boolean isEmpty() {
    return value.isEmpty();
  }

  @Override
  public boolean isDefault() {
    // Default only when the list is empty and the option check passes.
    return checkPropOptions(2) && value.isEmpty();
  }

  @Override
  protected void doAssign( DItem source ) {
    if ( checkAssignType(source, getClass()) ) {
      // Cleared first so that an assignment replaces the list rather than appending; the elements
      // themselves are shared with the source.
      value.clear();
      value.addAll(((DPropertyValues) source).value);
    }
  }

  /**
   * An array gives one value per item, anything else a single value.
   */
  @Override
  public void loadScriptValue( Object obj ) {
    // Loading replaces the whole list; a script array of zero length leaves it empty.
    value.clear();
    if ( obj instanceof NativeArray ) {
      NativeArray array= (NativeArray) obj;
      // NativeArray lengths are longs, so the index is a long too.
      for ( long index= 0, count= array.getLength(); index < count; index++ )
        value.add(toValue(array.get(index)));
    }
    else value.add(toValue(obj));
  }

  /**
   * Converts a script value to the stored form of the data type: Integer, Boolean, String, Date or
   * Double; null stays null and other types are kept as they are.
   */
  protected Object toValue( Object obj ) {
    // A script's undefined is stored as null, whatever the data type.
    if ( obj == null || obj instanceof org.mozilla.javascript.Undefined ) return null;
    switch ( dataType.value ) {
    case DATA_TYPE_INTEGER: return ValueCaster.toInt(obj);
    case DATA_TYPE_BOOLEAN: return ValueCaster.toBoolean(obj);
    case DATA_TYPE_STRING:
    case DATA_TYPE_UNICODE:
    case DATA_TYPE_BIG_NUMBER: return ValueCaster.toString(obj);
    case DATA_TYPE_DATE_TIME:
      // Text is parsed with the same patterns storeTextValue writes, so stored text reads back;
      // other objects go through ValueCaster.
      return obj instanceof CharSequence? parseDate(obj.toString()) : ValueCaster.toDate(obj);
    case DATA_TYPE_PRIMARY_KEY:
    case DATA_TYPE_DOUBLE:
    case DATA_TYPE_INTERVAL:
    case DATA_TYPE_DIRECTORY:
    // Keys, intervals, directories and tree nodes are all stored as Double.
    case DATA_TYPE_METATREE_NODE: return ValueCaster.toDouble(obj);
    default: return obj;
    }
  }

  @Override
  public int storeTextContent( int textOptions, StringBuilder out, int level, boolean needComma ) {
    // Writes the list as name: [v1, v2, ...].
    addName(textOptions, addTextShiftLn(textOptions, out, level), name, COLON).append('[');
    for ( int i= 0; i < value.size(); ++i ) {
      addComma(out, i != 0);
      storeTextValue(out, value.get(i));
    }
    addComma(out.append(']'), needComma);
    return 1;
  }

  /**
   * Writes one value as a script literal: dates as quoted text in the format chosen by
   * createFormat, so that loading reads them back.
   */
  public static StringBuilder storeTextValue( StringBuilder out, Object v ) {
    if ( v == null ) return out.append("null");
    if ( v instanceof Date ) {
      // createFormat takes the fractional part of this day number as the time of day.
      double d= DateTime.fromUnixTime(((Date) v).getTime());
      return out.append('"').append(createFormat(d).format((Date) v)).append('"');
    }
    // Doubles go through NumberConverter; other numbers and booleans print as Java prints them.
    if ( v instanceof Double ) return out.append(NumberConverter.doubleToString((Double) v));
    if ( v instanceof Number || v instanceof Boolean ) return out.append(v);
    return textContentAddString(out, ValueCaster.toString(v));
  }

  @Override
  public int storeSpec( int textOptions, StringBuilder out, int level, boolean needComma ) {
    addComma( textContentAddPropName( textOptions, out, level, name, "[]" ), needComma );
    return 1;
  }

  static Date parseDate( String text ) {
    ParsePosition position= new ParsePosition(0);
    // The parse does not throw; a null result is the only failure signal. Text after the matched
    // part is not checked. The default time zone and locale apply.
    Date date= createFormat(text).parse(text, position);
    if ( date == null ) throw new IllegalArgumentException("Illegal date \""+text+'"');
    return date;
  }

  /**
   * The format that reads the text: a date, optionally followed by hours and minutes, seconds
   * and milliseconds, as many as the text holds.
   */
  public static SimpleDateFormat createFormat( String text ) {
    int colons= 0;
    // Counting colons: none is a date, one adds HH:mm, two or more add seconds. The dot is looked
    // for only after the last colon because the date itself has dots. For example, "01.02.2020
    // 10:15:30.250" has two colons and a dot after the last one, so it gets milliseconds.
    for ( int i= 0; i < text.length(); ++i )
      if ( text.charAt(i) == ':' ) colons++;
    return new SimpleDateFormat(colons == 0? DATE : colons == 1? DATE_HHMM :
                                text.indexOf('.', text.lastIndexOf(':')) < 0? DATE_HHMMSS : DATE_HHMMSS_MS);
  }

  /**
   * The shortest format that keeps the value: a whole day is written as a date only.
   */
  public static SimpleDateFormat createFormat( double value ) {
    // Milliseconds into the day. The modulo turns a fraction that rounds up to a full day into 0,
    // so it is written as a date only. A fraction of 0.5 gives 43 200 000 ms, a whole minute, so
    // it is written as HH:mm (12:00).
    long ms= Math.round((value - Math.floor(value)) * DateTime.F_MSECS_PER_DAY) % DateTime.L_MSECS_PER_DAY;
    return new SimpleDateFormat(ms == 0? DATE : ms % 60000 == 0? DATE_HHMM : ms % 1000 == 0? DATE_HHMMSS : DATE_HHMMSS_MS);
  }

  /**
   * Day.month.year with a 24-hour clock; parseDate and storeTextValue must share these patterns.
   */
  private static final String DATE= "dd.MM.yyyy";
  private static final String DATE_HHMM= "dd.MM.yyyy HH:mm";
  private static final String DATE_HHMMSS= "dd.MM.yyyy HH:mm:ss";
  private static final String DATE_HHMMSS_MS= "dd.MM.yyyy HH:mm:ss.SSS";
}
