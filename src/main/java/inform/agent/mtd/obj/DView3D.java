/*
 * Holds a chart view's 3D settings: eight integer values and four boolean switches. Loading reads
 * tags until getNextTag returns 0; integers load their own payloads, while each boolean tag flips
 * its flag. Storing writes nothing for a default view. Otherwise the settings are encoded into a
 * separate buffer, the caller's tag is written empty, and the buffer follows as a raw block under
 * tag 202.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DView3D extends DObject {
  public DView3D(DProperty object, String name) {
    super(object, name, 2);
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    int tag;
    while ((tag = in.getNextTag()) != 0) {
      switch (tag) {
        case 60:
          // Boolean tags toggle instead of setting: starting from false, one occurrence gives true
          // and two give false again. Storing emits each tag at most once, so its own output reads
          // back correctly.
          view3D.value = !view3D.value;
          break;
        case 61:
          view3DWalls.value = !view3DWalls.value;
          break;
        case 62:
          chart3dPercent.loadTaggedContent(in);
          break;
        case 63:
          elevation.loadTaggedContent(in);
          break;
        case 64:
          horizOffset.loadTaggedContent(in);
          break;
        case 65:
          orthogonal.value = !orthogonal.value;
          break;
        case 66:
          perspective.loadTaggedContent(in);
          break;
        case 67:
          rotation.loadTaggedContent(in);
          break;
        case 68:
          tilt.loadTaggedContent(in);
          break;
        case 69:
          vertOffset.loadTaggedContent(in);
          break;
        case 70:
          zoom.loadTaggedContent(in);
          break;
        case 71:
          zoomText.value = !zoomText.value;
          break;
      }
    }
  }

  @Override
  public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
    if (isDefault())
      return;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    TaggedWriter data = new TaggedWriter(baos);
    chart3dPercent.storeTaggedContentAs(62, data);
    elevation.storeTaggedContentAs(63, data);
    horizOffset.storeTaggedContentAs(64, data);
    perspective.storeTaggedContentAs(66, data);
    rotation.storeTaggedContentAs(67, data);
    tilt.storeTaggedContentAs(68, data);
    vertOffset.storeTaggedContentAs(69, data);
    zoom.storeTaggedContentAs(70, data);
    if (view3D.value)
      data.putEmpty(60);
    if (view3DWalls.value)
      data.putEmpty(61);
    if (orthogonal.value)
      data.putEmpty(65);
    if (zoomText.value)
      data.putEmpty(71);
    // Flush before handing the buffer to putRaw, so everything written to data is included in the
    // raw block.
    data.flush();
    out.putEmpty(tag);
    out.putRaw(202, baos);
  }

  @Override
  public boolean isDefault() {
    // Same rule as DTreeNodeCell: only storable properties that differ from their defaults count,
    // and when none do, storeTaggedContentAs writes nothing.
    for (DProperty p : properties)
      if (!p.isDefault() && p.isStorable())
        return false;
    return true;
  }

  protected final DPropertyInt chart3dPercent = new DPropertyInt(this, "chart3dPercent", 32770);
  protected final DPropertyInt elevation = new DPropertyInt(this, "elevation", 32770);
  protected final DPropertyInt horizOffset = new DPropertyInt(this, "horizOffset", 32770);
  protected final DPropertyInt perspective = new DPropertyInt(this, "perspective", 32770);
  protected final DPropertyInt rotation = new DPropertyInt(this, "rotation", 32770);
  protected final DPropertyInt tilt = new DPropertyInt(this, "tilt", 32770);
  protected final DPropertyInt vertOffset = new DPropertyInt(this, "vertOffset", 32770);
  protected final DPropertyInt zoom = new DPropertyInt(this, "zoom", 32770);
  /**
   * All four switches start false, so each is stored only as an empty tag when true.
   */
  protected final DPropertyBool view3D = new DPropertyBool(this, "view3D", 4098, false);
  protected final DPropertyBool view3DWalls = new DPropertyBool(this, "view3DWalls", 4098, false);
  protected final DPropertyBool orthogonal = new DPropertyBool(this, "orthogonal", 4098, false);
  protected final DPropertyBool zoomText = new DPropertyBool(this, "zoomText", 4098, false);
}
