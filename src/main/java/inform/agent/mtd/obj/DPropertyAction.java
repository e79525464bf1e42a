package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Action started by a control: a namespace from ACTION_NAMESPACES and the action id within it,
 * stored as two little-endian ints under the caller's tag. Namespace 0 means no action.
 */
public class DPropertyAction extends DObject {

  public DPropertyAction ( DProperty object, String name ) {
    super(object, name, 2 | 256); }

  @Override
  public boolean isDefault() {
    return checkPropOptions(2) && namespace.value == 0;
  }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    int[] data= LittleEndian.toIntArray(in.getRaw());
    // Content shorter than two ints is ignored, and the current namespace and id stay as they
    // were.
    if ( data.length >= 2 ) {
      namespace.value= data[0];
      id.value= data[1];
    }
  }

  @Override
  public void storeTaggedContentAs( int tag, TaggedWriter out ) throws IOException {
    // Only the namespace decides the default, so with option 2 a namespace of 0 writes nothing
    // even when the id is non-zero.
    if ( isStorable() && !isDefault() )
      out.putRaw(tag, LittleEndian.intArrayToBinary(new int[] { namespace.value, id.value }, 2));
  }

  protected final DPropertyEnum namespace= new DPropertyEnum(this, "namespace", 0x8000, ACTION_NAMESPACES);
  protected final DPropertyInt id= new DPropertyInt(this, "id", 0x8000);
}
