package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

/**
 * Double-valued property with a default that decides whether it is stored.
 */
public class DPropertyDouble extends DProperty {

  protected double value;
  protected double defaultValue;

  public DPropertyDouble ( DProperty object, String name, int propOptions ) {
    this(object, name, propOptions, 0); }
    
  public DPropertyDouble ( DProperty object, String name, int propOptions, double defaultValue ) {
    super(object, name, propOptions);
    this.defaultValue= defaultValue;
    this.value= defaultValue;
  }
  
  public double getValue() {
    return value;
  }
  
  public void setValue(double value) {
    this.value=value;
  }

  /**
   * Emptiness means zero, which is independent of the default. With default -1, a value of 0 is
   * empty but still stored.
   */
  @Override
  public boolean isEmpty() {
    return this.value == 0;
  }

  /**
   * Only properties with option bit 2 can count as default. Without it the value is always stored.
   */
  @Override
  public boolean isDefault() {
    return checkPropOptions(2) && this.value == defaultValue;
  }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    this.value= in.getDouble();
  }

  @Override
  protected void doAssign( DItem source ) {
    if ( checkAssignType(source, getClass()) )
      this.value= ((DPropertyDouble) source).value;
  }

  @Override
  public void loadScriptValue( Object obj ) {
    value= ValueCaster.toDouble(obj);
  }

  /**
   * The tag is skipped when the value equals the default, so readers must start from the default.
   */
  @Override
  public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
    if ( isStorable() && !isDefault() ) out.putDouble( tag, this.value );
  }

  @Override
  public int storeTextContent( int textOptions, StringBuilder out, int level, boolean needComma ) {
    addComma( addComment( textContentAddProp( textOptions, out, level, name, value ), getComment() ), needComma );
    return 1;
  }

  @Override
  public int storeSpec( int textOptions, StringBuilder out, int level, boolean needComma ) {
    addComma( textContentAddPropName( textOptions, out, level, name, "double" ), needComma );
    return 1;
  }

  /**
   * Method searches for a caption to the value of the property. 
   * This method helps to create a readable format of the scripts.
   * @return caption of the property's value if it looks like a reference on some data element, otherwise returns null
   */
  protected String getComment() { return null; }    
  
}
