/*
 * Keeps a byte array exactly as loaded from a tag and writes it back unchanged, showing it to
 * scripts as Base64 text.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.common.Empty;

import java.io.IOException;
import java.util.Base64;

/**
 * Opaque bytes kept as loaded; scripts see them as Base64 text. Empty content is not stored.
 */
public class DPropertyRaw extends DProperty {

  protected byte[] value= Empty.byteArray;

  public DPropertyRaw ( DProperty object, String name ) {
    super(object, name, 2); }

  @Override
  public boolean isEmpty() {
    return value.length == 0;
  }

  @Override
  public boolean isDefault() {
    // The constructor sets option 2, so an empty array counts as default and is never stored.
    return checkPropOptions(2) && value.length == 0;
  }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    this.value= in.getRaw();
  }

  @Override
  protected void doAssign( DItem source ) {
    // The array reference is shared with the source, not copied.
    if ( checkAssignType(source, getClass()) )
      this.value= ((DPropertyRaw) source).value;
  }

  @Override
  public void loadScriptValue( Object obj ) {
    // For example, the text "AQI=" gives the two bytes 1 and 2; text that is not valid Base64
    // makes the decoder throw IllegalArgumentException.
    this.value= Base64.getDecoder().decode(ValueCaster.toString(obj));
  }

  @Override
  public void storeTaggedContentAs( int tag, TaggedWriter out ) throws IOException {
    if ( isStorable() && !isDefault() ) out.putRaw(tag, value);
  }

  @Override
  public int storeTextContent( int textOptions, StringBuilder out, int level, boolean needComma ) {
    // An empty array is written as an empty string.
    addComma( textContentAddProp( textOptions, out, level, name, Base64.getEncoder().encodeToString(value) ), needComma );
    return 1;
  }

  @Override
  public int storeSpec( int textOptions, StringBuilder out, int level, boolean needComma ) {
    addComma( textContentAddPropName( textOptions, out, level, name, "base64" ), needComma );
    return 1;
  }
}
