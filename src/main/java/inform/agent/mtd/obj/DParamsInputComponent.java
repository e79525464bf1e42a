/*
 * Non-visual component of kind 6 that holds a list of integer parameters and a saveParams flag.
 * Loading appends each tag 40 integer to params and hands any other unmatched tag to
 * NonVisualComponent.loadTag. Storing fills the header and then writes each parameter as tag 40,
 * followed by description under tag 22 and saveParams under tag 41.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

public class DParamsInputComponent extends NonVisualComponent {

  public DParamsInputComponent(int gid, int globalId) {
    super(6, gid, globalId);
  }

  protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 4, 1, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
  protected final DPropertyValues params = new DPropertyValues(this, "params", dataType);
  protected final DPropertyBool saveParams = new DPropertyBool(this, "saveParams", 4098);

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 40:
          // Values are appended without clearing the list first, so loading into a component that
          // already holds params adds to them.
          params.value.add(in.getInt());
          break;
        case 41:
          saveParams.loadTaggedContent(in);
          break;
        default:
          super.loadTag(in);
          break;
      }
    }
  }

  @Override
  public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
    getHeader(header);
    for (Object param : params.value) {
      // Each value goes through ValueCaster.toInt before it is written as a 32-bit integer under
      // tag 40.
      out.putInt32(40, ValueCaster.toInt(param));
    }
    description.storeTaggedContentAs(22, out);
    saveParams.storeTaggedContentAs(41, out);
  }
}
