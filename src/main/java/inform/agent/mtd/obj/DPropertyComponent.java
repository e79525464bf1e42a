package inform.agent.mtd.obj;

/**
 * Id of a non-visual component of the form. In scripts it is written as the component's name,
 * which the script environment defines, unless option 0x400 asks for the plain id; scripts may
 * assign either.
 */
public class DPropertyComponent extends DPropertyInt {

  public DPropertyComponent ( DProperty object, String name ) {
    // The short form uses the options 0x8002.
    this(object, name, 0x8002); }

  public DPropertyComponent ( DProperty object, String name, int propOptions ) {
    super(object, name, propOptions); }

  /**
   * @return the referenced item, or null when the id is 0 or unknown
   */
  protected DComponent getComponent() {
    DComponentContainer container= value != 0? getComponentContainer() : null;
    return container != null? container.findComponent(value) : null;
  }

  @Override
  protected String getComment() {
    if ( value == 0 ) return null;
    DComponent component= getComponent();
    // An id that matches no component is flagged as ??? in the script comment.
    return component != null? component.getDescription() : "???";
  }

  @Override
  public void loadScriptValue( Object obj ) {
    // A component object from the script gives its id. Anything else is read as a number by
    // DPropertyInt.
    if ( obj instanceof DComponent ) this.value= ((DComponent) obj).id.value;
    else super.loadScriptValue(obj);
  }

  @Override
  public int storeTextContent( int textOptions, StringBuilder out, int level, boolean needComma ) {
    // The plain id is written with PO_DSL_ID, or when the component is missing or has no script
    // name.
    DComponent component= checkPropOptions(PO_DSL_ID)? null : getComponent();
    if ( component == null || component.scriptName.isEmpty() )
      return super.storeTextContent(textOptions, out, level, needComma);
    addComma( textContentAddPropName( textOptions, out, level, name, component.scriptName.value ), needComma );
    return 1;
  }
}
