/*
 * Integer property whose values have names for scripts. Without mapValues, a name's index in
 * mapNames is its value; with mapValues the arrays are parallel, so mapNames[i] names
 * mapValues[i]. Option bits choose the width in tagged streams (presence-only, byte, short or int)
 * and whether text output shows the number with its name in a comment or the name alone.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

public class DPropertyEnum extends DProperty {

  protected int[] mapValues;
  protected String[] mapNames;
  protected String[] mapTranslatedNames;
  protected int value;
  protected int defaultValue;

  /**
   * No default value and no map of values
   * @param object the owner
   * @param name will saved to script with this name
   * @param mapNames not null
   */
  public DPropertyEnum ( DProperty object, String name, int propOptions, String[] mapNames ) {
    this(object, name, propOptions, 0, null, mapNames); }

  /**
   * No default value
   * @param object the owner
   * @param name will saved to script with this name
   * @param mapValues a map of actual numeric values
   * @param mapNames not null
   */
  public DPropertyEnum ( DProperty object, String name, int propOptions, int[] mapValues, String[] mapNames ) {
    this(object, name, propOptions, 0, mapValues, mapNames); }

  /**
   * No map of values
   * @param object the owner
   * @param name will saved to script with this name
   * @param mapNames not null
   */
  public DPropertyEnum ( DProperty object, String name, int propOptions, int defaultValue, String[] mapNames ) {
    this(object, name, propOptions, defaultValue, null, mapNames); }

  public DPropertyEnum ( DProperty object, String name, int propOptions, int defaultValue, int[] mapValues, String[] mapNames ) {
    this(object, name, propOptions, defaultValue, mapValues, mapNames, null); }

  /**
   * Constructor.
   * @param object Owner object, not null
   * @param mapValues A map of actual numeric values.
   * @param mapNames A map of names used in scripts.
   * @param mapTranslatedNames A map of localized names.
   */
  public DPropertyEnum ( DProperty object, String name, int propOptions, int defaultValue, int[] mapValues, String[] mapNames,
                         String[] mapTranslatedNames ) {
    super(object, name, propOptions);
    this.mapValues= mapValues;
    this.mapNames= mapNames;
    this.mapTranslatedNames= mapTranslatedNames;
    this.defaultValue= defaultValue;
    value= defaultValue;
  }

  public void setMaps( String[] mapNames ) {
    this.mapValues= null;
    this.mapNames= mapNames;
    this.mapTranslatedNames= null;
  }

  public void setMaps( int[] mapValues, String[] mapNames ) {
    this.mapValues= mapValues;
    this.mapNames= mapNames;
    this.mapTranslatedNames= null;
  }

  public void setMaps( int[] mapValues, String[] mapNames, String[] mapTranslatedNames ) {
    this.mapValues= mapValues;
    this.mapNames= mapNames;
    this.mapTranslatedNames= mapTranslatedNames;
  }

  public static String mapValue( int value, String[] mapNames ) { return mapValue(value, null, mapNames); }

  /**
   * Example: mapValues {10, 20} with names {"a", "b"} maps 20 to "b"; with mapValues null, 1 maps
   * to mapNames[1]; a value that is not found or is out of range gives null. With duplicate values
   * the first one wins.
   */
  public static String mapValue( int value, int[] mapValues, String[] mapNames ) {
    if ( mapValues == null ) {
      if ( 0 <= value && value < mapNames.length ) return mapNames[value];
    }
    else
      for ( int i= 0; i < mapValues.length; ++i )
        if ( mapValues[i] == value ) return mapNames[i];
    return null;
  }

  public int getValue() {
    return this.value;
  }
  
  public void setValue(int val) {
    this.value=val;
  }

  public void setValue( String value ) {
    this.value= stringToValue(value);
  }

  public void setDefaultValue( int value ) {
    this.defaultValue= value;
    this.value= value;
  }

  /**
   * Takes the string path, so a number is first turned into text and then parsed, and a set
   * subclass reads it as a list of names.
   */
  public void assignValue( Object ref ) {
    setValue(ValueCaster.toString(ref));
  }

  @Override
  public boolean isDefault() {
    // Without option 2 the property is never default, so storeTaggedContentAs writes it whenever
    // it is storable, subject to the 0x1000 rule.
    return checkPropOptions(2) && this.value == defaultValue;
  }

  @Override
  public boolean scriptable() {
    // With option 512, a value equal to the default is left out of the script.
    return super.scriptable() && (!checkPropOptions(512) || this.value != defaultValue);
  }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    // Options are checked in this order: under 0x1000 the tag alone stands for 1 and nothing is
    // read; 0x20000 reads a byte, 0x10000 a short, and otherwise a 32-bit int is read. The writer
    // follows the same order and widths.
    if ( checkPropOptions(0x1000) ) this.value= 1;
    else
    if ( checkPropOptions(0x20000) ) this.value= in.getByte();
    else
    if ( checkPropOptions(0x10000) ) this.value= in.getShort();
    else this.value= in.getInt();
  }

  @Override
  protected void doAssign( DItem source ) {
    if ( checkAssignType(source, getClass()) ) {
      this.value= ((DPropertyEnum) source).value;
    }
  }

  /**
   * Strings go through stringToValue. With option 0x4000 other objects pass through a long and are
   * narrowed to int, keeping the low 32 bits, so 4294967295 becomes -1.
   */
  public int scriptableToValue( Object obj ) {
    return obj instanceof String?
      stringToValue((String) obj) :
      checkPropOptions(0x4000)?
        (int) ValueCaster.toNumber(obj).longValue() :
        ValueCaster.toInt(obj);
  }

  @Override
  public void loadScriptValue( Object obj ) {
    // A string goes through setValue, so a set subclass parses its list of names into bits.
    if ( obj instanceof String ) setValue((String) obj);
    else this.value= scriptableToValue(obj);
  }

  @Override
  public void storeTaggedContentAs( int tag, TaggedWriter out ) throws IOException {
    // Under 0x1000 only the value 1 is written, as an empty tag, and any other value writes
    // nothing. The byte and short widths cast the value, so values outside their range are
    // truncated.
    if ( isStorable() && !isDefault() )
      if ( checkPropOptions(0x1000) ) {
        if ( this.value == 1 ) out.putEmpty( tag );
      }
      else if ( checkPropOptions(0x20000) ) out.putInt08( tag, (byte) this.value );
      else if ( checkPropOptions(0x10000) ) out.putInt16( tag, (short) this.value );
      else out.putInt32( tag, this.value );
  }

  @Override
  public int storeTextContent( int textOptions, StringBuilder out, int level, boolean needComma ) {
    if ( checkPropOptions(0x800000) ) {
      String v= mapValue(value);
      if ( v != null ) textContentAddProp(textOptions, out, level, name, v);
      else textContentAddProp(textOptions, out, level, name, value);
    }
    else {
      if ( isHexFormat() ) textContentAddHexProp(textOptions, out, level, name, value);
      else textContentAddProp(textOptions, out, level, name, value);
      String v= mapValue(value);
      if ( v != null ) out.append("/*").append(v).append("*/");
    }
    addComma( out, needComma );
    return 1;
  }

  @Override
  public int storeSpec( int textOptions, StringBuilder out, int level, boolean needComma ) {
    // Text option bit 0x10 suppresses the leading name; the spec then lists every allowed value
    // with its name between < and >.
    if ( (textOptions & 0x10) == 0 )
      addTextShiftLn(textOptions, out, level).append(name).append(": ");
    addTextShiftLn(textOptions, out, level).append("<");
    for ( int i= 0; i < mapNames.length; ++i ) {
      addComma( out, i!=0 );
      int value= mapValues != null? mapValues[i] : i;
      if ( isHexFormat() ) addTextShiftLn(textOptions, out, level+1).append("0x").append(Integer.toHexString(value));
      else addTextShiftLn(textOptions, out, level+1).append(value);
      out.append(" /*").append(mapNames[i]).append("*/");
    }
    addTextShiftLn(textOptions, out, level).append(">");
    addComma( out, needComma );
    return 1;
  }

  protected int stringToValue( String value ) {
    // An exact match returns at once. Failing that, the first case-insensitive match is used, and
    // then the text is parsed as an integer. Example with names {"Left", "Right"}: "right" gives 1
    // (or mapValues[1]), "7" gives 7, and "up" throws IllegalArgumentException. Void text skips
    // the name search and goes straight to parsing.
    int validIndex= -1;
    if ( !Strings.isVoid(value) )
      for ( int index= 0; index < mapNames.length; ++index ) {
        String name= mapNames[index];
        if ( value.equals(name) ) return mapValues == null? index : mapValues[index];
        if ( validIndex < 0 && value.equalsIgnoreCase(name) ) validIndex= index;
      }
    if ( validIndex < 0 )
      try { return Integer.parseInt(value); }
      catch ( Throwable e ) { throw new IllegalArgumentException("Illegal value \""+value+'"'); }
    return mapValues == null? validIndex : mapValues[validIndex];
  }

  protected String mapValue( int value ) { 
    return mapValue( value, mapValues, mapNames );
  }
}
