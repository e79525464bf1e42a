/*
 * Date-time property kept as a double: script text is parsed into it, and text output writes it
 * back as a quoted, formatted date.
 */
package inform.agent.mtd.obj;

import inform.adt.DateTime;
import inform.agent.db.types.ValueCaster;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DPropertyDateTime extends DPropertyDouble{

  public DPropertyDateTime( DProperty object, String name, int propOptions ) {
    super(object, name, propOptions); }
  
  public DPropertyDateTime( DProperty object, String name, int propOptions, double defaultValue ) {
    super(object, name, propOptions, defaultValue); }

  /**
   * Only strings are handled; any other object leaves the value unchanged, unlike the numeric
   * conversion in DPropertyDouble.
   */
  @Override
  public void loadScriptValue( Object obj ) {
    if ( obj instanceof String ) {
      String stringValue= (String) obj;
      // The date pattern is chosen from the text itself by DPropertyValues.createFormat.
      SimpleDateFormat format= DPropertyValues.createFormat(stringValue);

      ParsePosition position= new ParsePosition(0);
      Date date= format.parse(stringValue, position);
      // A failed parse leaves the index at 0, so the old value is kept; on success the Date's
      // milliseconds become the DateTime value.
      if ( position.getIndex() != 0 ) this.value= DateTime.fromUnixTime(date.getTime());
    }
  }

  @Override
  public int storeTextContent( int textOptions, StringBuilder out, int level, boolean needComma ) {
    addComma(
      addComment(
        addTextShiftLn(textOptions, out, level)
        .append(name).append(": ")
        .append( '"' )
        .append(
          DPropertyValues.createFormat(value)
          .format(ValueCaster.toDate(Double.valueOf(value)))
        )
        .append('"'), getComment() ),
      needComma );
    return 1;
  }
  
  
}
