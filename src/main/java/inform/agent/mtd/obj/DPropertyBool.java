/*
 * Holds a boolean value with a default and moves it between tagged binary content, script values
 * and script text. The property options pick the wire form: 0x1000 and 0x2000 make the tag's
 * presence the value, 0x8000 writes an int 0 or 1, and otherwise a bool is used. Load and store
 * test the options in the same order, so both sides agree on the form.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

/**
 * Boolean property. With option 0x1000 it is an empty tag present only when true, with 0x2000 an
 * empty tag present only when false, with 0x8000 an int; otherwise a byte.
 */
public class DPropertyBool extends DProperty {

  protected boolean value;
  protected boolean defaultValue;

  public DPropertyBool ( DProperty object, String name, int propOptions ) {
    this(object, name, propOptions, false); }

  public DPropertyBool ( DProperty object, String name, int propOptions, boolean defaultValue ) {
    super(object, name, propOptions);
    this.defaultValue= defaultValue;
    this.value= defaultValue;
  }

  public boolean getValue() {
    return value;
  }

  public void setValue( boolean value ) {
    this.value= value;
  }

  @Override
  public boolean isEmpty() {
    return !this.value;
  }

  @Override
  public boolean isDefault() {
    // Only with option 2 does a value equal to the default count as default, and then
    // storeTaggedContentAs writes nothing.
    return checkPropOptions(2) && this.value == defaultValue;
  }

  @Override
  public boolean scriptable() {
    // Option 512 hides the property from scripts while it still holds its default.
    return super.scriptable() && (!checkPropOptions(512) || this.value != defaultValue);
  }

  /**
   * The empty-tag forms carry no data: reading the tag is the value.
   */
  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    // The options are tested in a fixed order, so if several form options are set, the first match
    // wins, as it does in storeTaggedContentAs.
    if ( checkPropOptions(0x1000) ) this.value= true;
    else
    if ( checkPropOptions(0x2000) ) this.value= false;
    else
    if ( checkPropOptions(0x8000) ) this.value= in.getInt() != 0;
    else this.value= in.getBoolean();
  }

  @Override
  protected void doAssign( DItem source ) {
    if ( checkAssignType(source, getClass()) )
      this.value= ((DPropertyBool) source).value;
  }

  @Override
  public void loadScriptValue( Object obj ) {
    this.value= ValueCaster.toBoolean(obj);
  }

  @Override
  public void storeTaggedContentAs( int tag, TaggedWriter out ) throws IOException {
    if ( isStorable() && !isDefault() )
      if ( checkPropOptions(0x1000) ) {
        // With 0x1000 a false value writes no tag at all, so on loading the property keeps
        // whatever value it already had.
        if ( this.value ) out.putEmpty( tag );
      }
      else if ( checkPropOptions(0x2000) ) {
        if ( !this.value ) out.putEmpty( tag );
      }
      else if ( checkPropOptions(0x8000) ) out.putInt32( tag, this.value? 1 : 0 );
      else out.putBool( tag, this.value );
  }

  @Override
  public int storeTextContent( int textOptions, StringBuilder out, int level, boolean needComma ) {
    // This writes the name and value without checking isDefault or scriptable.
    addComma( textContentAddProp( textOptions, out, level, name, value ), needComma );
    return 1;
  }

  @Override
  public int storeSpec( int textOptions, StringBuilder out, int level, boolean needComma ) {
    addComma( textContentAddPropName( textOptions, out, level, name, "bool" ), needComma );
    return 1;
  }
}
