package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Action bound to a tab sheet: the action id, then the action settings as a nested stream. The
 * owner reads the id itself and passes the nested stream to loadTaggedContent.
 */
public class DPropertyTabAction extends DFieldAction {

  public DPropertyTabAction ( DProperty object, String name, int propOptions ) {
    super(object, name);
    // The super constructor used here takes no options, so they are set afterwards.
    this.propOptions= propOptions;
  }

  public void setActionId( int value ) {
    actionId.value= value;
  }

  /**
   * Writes the id under tag 52 followed by the settings under tag 202.
   */
  @Override
  public void storeTaggedContent( TaggedWriter out ) throws IOException {
    // 52 is this action's own tag. A caller of storeTaggedContentAs may choose another tag for the
    // id, but the settings always go under 202.
    storeTaggedContentAs(52, out);
  }

  @Override
  public void storeTaggedContentAs( int tag, TaggedWriter out ) throws IOException {
    // The settings are buffered and flushed first so they can follow the id as one raw tag.
    ByteArrayOutputStream data= new ByteArrayOutputStream();
    TaggedWriter stream= new TaggedWriter(data);
    super.storeTaggedContent(stream);
    stream.flush();
    out.putInt32(tag, actionId.value);
    out.putRaw(202, data);
  }

  protected final DPropertyInt actionId= new DPropertyInt(this, "actionId", 0x8002);
}
