/*
 * Holds a string value and its default. It loads and stores the value in one of three encodings
 * chosen by the property options, and it takes script values and script names that an owner may
 * have to accept as unique.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.common.UniqueStrings;

import java.io.IOException;

/**
 * String property. Option 0x80000 stores it as ANSI and 0x100000 as UTF-16; otherwise it is stored
 * as ANSI when it fits, else as marked UTF-8.
 */
public class DPropertyString extends DProperty {

  protected String value;
  protected String defaultValue;

  public DPropertyString ( DProperty object, String name, int propOptions ) {
    this(object, name, propOptions, ""); }

  public DPropertyString ( DProperty object, String name, int propOptions, String defaultValue ) {
    super(object, name, propOptions);
    this.defaultValue= defaultValue;
    this.value= defaultValue;
  }

  public String getValue() {
    return value;
  }

  public void setValue( String value ) {
    this.value= value;
  }

  /**
   * Sets a script name, which the owner must accept as unique; a rejected name leaves the value
   * empty. Without an owner the name is taken as is.
   */
  public void setScriptName( UniqueStrings owner, String value ) {
    this.value= owner != null? owner.addUniqueString(value) : value;
  }

  public void loadScriptName( UniqueStrings owner, TaggedReader in ) throws IOException {
    // The raw text is read first and then passed through setScriptName, so the owner registers it
    // and the value may end up empty if the owner rejects it.
    loadTaggedContent(in);
    setScriptName(owner, this.value);
  }

  @Override
  public boolean isEmpty() {
    return Strings.isVoid(this.value);
  }

  @Override
  public boolean isDefault() {
    // When the default is void by Strings.isVoid, any void value matches it; otherwise the match
    // is exact with equals, so a null value never equals a non-void default.
    return checkPropOptions(2) && (Strings.isVoid(defaultValue)? Strings.isVoid(value) : defaultValue.equals(value));
  }

  @Override
  public boolean scriptable() {
    // Option 512 hides the property from scripts while its value equals the default, using the
    // same comparison as isDefault.
    return super.scriptable() && (!checkPropOptions(512) || (Strings.isVoid(defaultValue)? !Strings.isVoid(value) : !defaultValue.equals(value)));
  }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    // The order 0x80000, then 0x100000, then the default form matches storeTaggedContentAs, so
    // stored text is read back with the same encoding.
    if ( checkPropOptions(0x80000) ) this.value= in.getAnsi();
    else
    if ( checkPropOptions(0x100000) ) this.value= in.getUnicode();
    else this.value= in.getString();
  }

  @Override
  protected void doAssign( DItem source ) {
    if ( checkAssignType(source, getClass()) )
      this.value= ((DPropertyString) source).value;
  }

  @Override
  public void loadScriptValue( Object obj ) {
    this.value= ValueCaster.toString(obj);
  }

  @Override
  public void storeTaggedContentAs( int tag, TaggedWriter out ) throws IOException {
    if ( isStorable() && !isDefault() ) {
      // A null value is written as an empty string, so the writer never receives null.
      String v= value == null? "" : value;
      if ( checkPropOptions(0x80000) ) out.putAnsi( tag, v );
      else if ( checkPropOptions(0x100000) ) out.putUnicode( tag, v );
      else out.putString( tag, v );
    }
  }

  @Override
  public int storeTextContent( int textOptions, StringBuilder out, int level, boolean needComma ) {
    // Script text also turns null into an empty string, and it is written even when the value
    // equals the default.
    addComma( textContentAddProp( textOptions, out, level, name, value == null? "" : value ), needComma );
    return 1;
  }

  @Override
  public int storeSpec( int textOptions, StringBuilder out, int level, boolean needComma ) {
    addComma( textContentAddPropName( textOptions, out, level, name, "string" ), needComma );
    return 1;
  }
}
