package inform.agent.mtd.obj;

import inform.agent.mtd.MtdEngine;

/**
 * Metadata node id, shown in scripts with the node name as a comment.
 */
public class DPropertyNodeRef extends DPropertyDouble {

  public DPropertyNodeRef ( DProperty object, String name ) {
    this(object, name, 0); }

  public DPropertyNodeRef ( DProperty object, String name, int propOptions ) {
    super(object, name, propOptions); }

  public DPropertyNodeRef ( DProperty object, String name, int propOptions, double defaultValue ) {
    super(object, name, propOptions, defaultValue); }

  @Override
  protected String getComment() {
    if ( value == 0 ) return null;
    String caption= MtdEngine.tryGetNodeName(value);
    return caption != null? caption : "???";
  }
}
