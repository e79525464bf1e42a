package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.MtdEngine;

import java.io.IOException;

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

  /**
   * A node id is written as an empty tag followed by the id under tag 151 (readers take it with
   * getNodeID); under tag 151 itself it is the bare double.
   */
  @Override
  public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
    if ( !isStorable() || isDefault() ) return;
    if ( tag != 151 ) out.putEmpty( tag );
    out.putDouble( 151, this.value );
  }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    this.value= in.getCurrentTagSize() == 0 ? in.getNodeID() : in.getDouble();
  }

  @Override
  protected String getComment() {
    if ( value == 0 ) return null;
    String caption= MtdEngine.tryGetNodeName(value);
    return caption != null? caption : "???";
  }
}
