package inform.agent.mtd.obj;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

import org.mozilla.javascript.Undefined;

/**
 * A single value of a changeable type. The type decides the tag format: an int, a double for
 * numbers and dates, a string, or an empty tag for null. A null type stores nothing.
 */
public class DPropertyValue extends DProperty {

  public enum Type { Null, Integer, Double, String, Date }

  protected Type type;
  protected Object value= null;

  public DPropertyValue ( DProperty object, String name, int propOptions ) {
    this(object, name, propOptions, null); }

  public DPropertyValue ( DProperty object, String name, int propOptions, Type type ) {
    super(object, name, propOptions);
    this.type= type;
  }

  public Type getType() {
    return type;
  }

  /**
   * A Null type also drops the value.
   */
  public void setType( Type type ) {
    this.type= type;
    if ( type == Type.Null ) value= null;
  }

  /**
   * Takes the value type that holds values of the data type, null when it has none.
   */
  public void setDataType( DataType dataType ) {
    // A null dataType throws NullPointerException from the switch.
    switch ( dataType ) {
    case INTEGER:
    case BOOLEAN: setType(Type.Integer); break;
    case PRIMARY_KEY:
    case FLOAT:
    case INTERVAL:
    case DIRECTORY:
    case METATREE_NODE: setType(Type.Double); break;
    case DATE_TIME: setType(Type.Date); break;
    case STRING:
    case UNICODE:
    case FILE:
    case BIG_NUMBER: setType(Type.String); break;
    // Data types with no value form leave the type null, so loading and storing then do nothing.
    default: setType(null);
    }
  }

  public Object getValue() {
    return value;
  }

  public void setValue( Object value ) {
    this.value= value;
  }

  @Override
  public boolean isEmpty() {
    return value == null;
  }

  @Override
  public boolean isDefault() {
    return checkPropOptions(2) && value == null;
  }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    // Without a type nothing is read, and the current value is left as it was.
    if ( type == null ) return;
    switch ( type ) {
    case Integer: value= in.getInt(); break;
    case Double:
    case Date: value= in.getDouble(); break;
    case String: value= in.getString(); break;
    // The Null type reads no data and clears the value.
    default: value= null;
    }
  }

  @Override
  public void storeTaggedContentAs( int tag, TaggedWriter out ) throws IOException {
    // isDefault looks only at option 2 and a null value. A non-null value with the Null type
    // therefore reaches the last branch and writes an empty tag.
    if ( !isStorable() || isDefault() || type == null ) return;
    switch ( type ) {
    case Integer: out.putInt32(tag, ValueCaster.toInt(value)); break;
    case Double:
    case Date: out.putDouble(tag, ValueCaster.toDouble(value)); break;
    case String: out.putString(tag, ValueCaster.toString(value)); break;
    default: out.putEmpty(tag);
    }
  }

  @Override
  protected void doAssign( DItem source ) {
    if ( checkAssignType(source, getClass()) ) {
      this.type= ((DPropertyValue) source).type;
      this.value= ((DPropertyValue) source).value;
    }
  }

  /**
   * Without a type, or with the Null type, the type is taken from the script value: text gives
   * String, anything else Double. Dates may be given as text.
   */
  @Override
  public void loadScriptValue( Object obj ) {
    // Undefined from the script engine clears the value like null, and the type is kept.
    if ( obj == null || obj instanceof Undefined ) {
      value= null;
      return;
    }
    // The inferred type stays. After a text value sets String, a later number is stored as its
    // text.
    if ( type == null || type == Type.Null ) type= obj instanceof CharSequence? Type.String : Type.Double;
    switch ( type ) {
    case Integer: value= ValueCaster.toInt(obj); break;
    case Double: value= ValueCaster.toDouble(obj); break;
    case Date:
      // Text goes through DPropertyValues.parseDate and DateTime.fromUnixTime. A number is taken
      // as already in the stored double form.
      value= obj instanceof CharSequence? DateTime.fromUnixTime(DPropertyValues.parseDate(obj.toString()).getTime()) :
                                          ValueCaster.toDouble(obj);
      break;
    default: value= ValueCaster.toString(obj);
    }
  }

  @Override
  public int storeTextContent( int textOptions, StringBuilder out, int level, boolean needComma ) {
    addName(textOptions, addTextShiftLn(textOptions, out, level), name, COLON);
    // Date values are converted before writing, so the script shows a date instead of the raw
    // double.
    if ( value != null && type == Type.Date ) DPropertyValues.storeTextValue(out, ValueCaster.toDate(value));
    else DPropertyValues.storeTextValue(out, value);
    addComma(out, needComma);
    return 1;
  }

  @Override
  public int storeSpec( int textOptions, StringBuilder out, int level, boolean needComma ) {
    addComma( textContentAddPropName( textOptions, out, level, name, "value" ), needComma );
    return 1;
  }
}
