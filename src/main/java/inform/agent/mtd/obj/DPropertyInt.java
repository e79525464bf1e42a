package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

/**
 * Integer property. The width on the wire follows the options as in DPropertyEnum: 0x20000 is a
 * signed byte, 0x40000 an unsigned byte, 0x10000 a short, otherwise an int.
 */
public class DPropertyInt extends DProperty {

  protected int value;
  protected int defaultValue;

  public DPropertyInt ( DProperty object, String name, int propOptions ) {
    this(object, name, propOptions, 0); }

  public DPropertyInt ( DProperty object, String name, int propOptions, int defaultValue ) {
    super(object, name, propOptions);
    this.defaultValue= defaultValue;
    this.value= defaultValue;
  }

  public int getValue() {
    return value;
  }

  public void setValue( int value ) {
    this.value= value;
  }

  /**
   * This sets both the default and the current value, so afterwards isDefault holds whenever
   * option 2 is set.
   */
  public void setDefaultValue( int value ) {
    this.defaultValue= value;
    this.value= value;
  }

  @Override
  public boolean isEmpty() {
    // Empty means 0, whatever the default is.
    return this.value == 0;
  }

  @Override
  public boolean isDefault() {
    return checkPropOptions(2) && this.value == defaultValue;
  }

  @Override
  public boolean scriptable() {
    // With option 512, a value equal to the default is left out of the script.
    return super.scriptable() && (!checkPropOptions(512) || this.value != defaultValue);
  }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    // The options are tested in this order: 0x20000 wins over 0x40000, which wins over 0x10000.
    // The unsigned form masks with 0xFF, so the byte 0xFF reads as 255 instead of -1.
    if ( checkPropOptions(0x20000) ) this.value= in.getByte();
    else
    if ( checkPropOptions(0x40000) ) this.value= in.getByte() & 0xFF;
    else
    if ( checkPropOptions(0x10000) ) this.value= in.getShort();
    else this.value= in.getInt();
  }

  @Override
  protected void doAssign( DItem source ) {
    if ( checkAssignType(source, getClass()) )
      this.value= ((DPropertyInt) source).value;
  }

  /**
   * Hex values are read as a long and truncated, so unsigned 32-bit values written as hex survive.
   */
  @Override
  public void loadScriptValue( Object obj ) {
    // For example, hex 0xFFFFFFFF is 4294967295 as a long and becomes -1 as an int.
    this.value= isHexFormat()? (int) ValueCaster.toNumber(obj).longValue() : ValueCaster.toInt(obj);
  }

  @Override
  public void storeTaggedContentAs( int tag, TaggedWriter out ) throws IOException {
    if ( isStorable() && !isDefault() )
      if ( checkPropOptions(0x20000 | 0x40000) ) out.putInt08( tag, (byte) this.value );
      else if ( checkPropOptions(0x10000) ) out.putInt16( tag, (short) this.value );
      else out.putInt32( tag, this.value );
  }

  @Override
  public int storeTextContent( int textOptions, StringBuilder out, int level, boolean needComma ) {
    if ( isHexFormat() ) textContentAddHexProp(textOptions, out, level, name, value);
    else textContentAddProp(textOptions, out, level, name, value);
    addComma( addComment( out, getComment() ), needComma );
    return 1;
  }

  @Override
  public int storeSpec( int textOptions, StringBuilder out, int level, boolean needComma ) {
    addComma( textContentAddPropName( textOptions, out, level, name, "int" ), needComma );
    return 1;
  }

  /**
   * Caption of the value when it refers to some data element, used as a comment in scripts.
   * @return caption of the referenced element, or null when the value is not a reference
   */
  protected String getComment() { return null; }
}
