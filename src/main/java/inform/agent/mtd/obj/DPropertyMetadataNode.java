package inform.agent.mtd.obj;

import inform.agent.scripts.metadata.ScriptNode;

/**
 * Node id of a metadata object such as a table or a search. Besides a number, scripts may assign a
 * metadata node object.
 */
public class DPropertyMetadataNode extends DPropertyNodeRef {

  public DPropertyMetadataNode ( DProperty object, String name ) {
    this(object, name, 0); }

  public DPropertyMetadataNode ( DProperty object, String name, int propOptions ) {
    super(object, name, propOptions); }

  public DPropertyMetadataNode ( DProperty object, String name, int propOptions, double defaultValue ) {
    super(object, name, propOptions, defaultValue); }

  @Override
  public void loadScriptValue( Object obj ) {
    // A script node object gives its node id. Any other value goes to the base property's
    // conversion.
    if ( obj instanceof ScriptNode ) this.value= ((ScriptNode) obj).getId();
    else super.loadScriptValue(obj);
  }
}
