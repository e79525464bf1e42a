package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.MtdEngine;

import java.io.IOException;

/**
 * Metadata node id, shown in scripts with the node name as a comment. In tagged content it is an
 * empty tag followed by tag 151 holding the id; stored as 151 itself it is the id alone.
 */
public class DPropertyNodeRef extends DPropertyDouble {

  public DPropertyNodeRef ( DProperty object, String name ) {
    this(object, name, 0); }

  public DPropertyNodeRef ( DProperty object, String name, int propOptions ) {
    super(object, name, propOptions); }

  public DPropertyNodeRef ( DProperty object, String name, int propOptions, double defaultValue ) {
    super(object, name, propOptions, defaultValue); }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    // Under tag 151 the id is read as a double. Under any other tag the reader's node-id form is
    // used.
    value= in.getCurrentTag() == 151 ? in.getDouble() : in.getNodeID();
  }

  @Override
  public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
    if ( !isStorable() || isDefault() ) return;
    if ( tag != 151 ) out.putEmpty(tag);
    out.putDouble(151, value);
  }

  @Override
  protected String getComment() {
    if ( value == 0 ) return null;
    // The node name is looked up by id, and an unknown id is shown as ???.
    String caption= MtdEngine.tryGetNodeName(value);
    return caption != null? caption : "???";
  }
}
