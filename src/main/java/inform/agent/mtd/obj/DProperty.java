package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Root of the metadata properties: a named member of its owner object with PO_* options, which
 * keeps its own members in declaration order.
 */
public abstract class DProperty extends DItem {

  /** The owner, null for a top-level object. */
  public final DProperty object;
  /** Script name, null or empty for array items and components. */
  public final String name;
  protected int propOptions;
  /** Members in the order they were registered. */
  public final ArrayList<DProperty> properties= new ArrayList<DProperty>();
  protected final HashMap<String, DProperty> propertyByName= new HashMap<String, DProperty>();

  private boolean storable;
  private boolean scriptable;
  private DPropertyBool storableBy= null;
  private boolean storableByValue;

  /**
   * A named property registers itself with its owner. Array items (PO_ITEM) and nameless samples
   * are added by their array, if at all.
   */
  public DProperty ( DProperty object, String name, int propOptions ) {
    this.object= object;
    this.name= name;
    this.propOptions= propOptions;
    this.storable= (propOptions & PO_UNSTORABLE) == 0;
    this.scriptable= (propOptions & PO_NON_DSL) == 0;
    if ( object != null && !Strings.isVoid(name) && (propOptions & PO_ITEM) == 0 ) object.registerProperty(this);
  }

  public void registerProperty( DProperty property ) {
    properties.add(property);
    if ( !Strings.isVoid(property.name) ) propertyByName.put(property.name, property);
  }

  public ArrayList<DProperty> getProperties() {
    return properties;
  }

  public String getPropName() {
    return name;
  }

  public boolean checkPropOptions( int options ) {
    return (propOptions & options) != 0;
  }

  public boolean isArray() {
    return checkPropOptions(PO_ARRAY);
  }

  public boolean isHexFormat() {
    return checkPropOptions(PO_HEX_FORMAT);
  }

  public abstract boolean isDefault();

  /**
   * Types with a notion of an empty value override this; by default a property has a value.
   */
  public boolean isEmpty() {
    return false;
  }

  /**
   * Storable unless switched off, and while bound by setStorableBy only as long as the bound flag
   * holds the given value.
   */
  public boolean isStorable() {
    return storable && (storableBy == null || storableBy.value == storableByValue);
  }

  public void setStorable( boolean storable ) {
    this.storable= storable;
  }

  public void setStorableBy( DPropertyBool property, boolean value ) {
    this.storableBy= property;
    this.storableByValue= value;
  }

  public boolean scriptable() {
    return scriptable;
  }

  public void setScriptable( boolean scriptable ) {
    this.scriptable= scriptable;
  }

  /**
   * Stores the property under the tag only when it has a non-empty value.
   */
  public void storeTaggedContentIf( int tag, TaggedWriter out ) throws IOException {
    if ( !isEmpty() ) storeTaggedContentAs(tag, out);
  }

  /**
   * Writes the members that are storable, scriptable, visible and, with option 2, not default,
   * separated by commas. Several members go on separate lines unless PO_IN_ONE_LINE is set; a
   * member with PO_NO_NEW_LINE stays on the line of the one before it.
   * @return number of written items
   */
  public int storeTextContentProperties( int textOptions, StringBuilder out, int level ) {
    int count= 0;
    for ( DProperty p: properties )
      if ( isTextStorable(p) ) count++;
    if ( count > 1 && !checkPropOptions(PO_IN_ONE_LINE) ) textOptions &= ~TO_IN_ONE_LINE;
    int result= 0;
    for ( DProperty p: properties ) {
      if ( !isTextStorable(p) ) continue;
      int start= out.length();
      addComma(out, result != 0);
      int written= p.storeTextContent(p.checkPropOptions(PO_NO_NEW_LINE)? textOptions | TO_IN_ONE_LINE : textOptions,
                                      out, level, false);
      // An item that writes nothing leaves no comma behind.
      if ( written == 0 ) out.setLength(start);
      result += written;
    }
    return result;
  }

  private boolean isTextStorable( DProperty p ) {
    return p.isStorable() && p.scriptable() && (!p.checkPropOptions(PO_IF) || !p.isDefault()) &&
           (!(this instanceof PropertyVisibilityReflection) || ((PropertyVisibilityReflection) this).isPropVisible(p));
  }

  /**
   * Default spec line: the name followed by the unknown type.
   */
  public int storeSpec( int textOptions, StringBuilder out, int level, boolean needComma ) {
    addComma( textContentAddPropName( textOptions, out, level, name, ERROR ), needComma );
    return 1;
  }

  /**
   * Finds the nearest form-like container up the owner chain; a component without an owner
   * object continues through its owner component.
   */
  protected DComponentContainer getComponentContainer() {
    for ( DProperty p= object != null? object : this instanceof DComponent? ((DComponent) this).getOwner() : null; p != null;
          p= p.object != null? p.object : p instanceof DComponent? ((DComponent) p).getOwner() : null )
      if ( p instanceof DComponentContainer ) return (DComponentContainer) p;
    return null;
  }
}
