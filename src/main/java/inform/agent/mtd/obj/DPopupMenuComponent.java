/*
 * Non-visual popup menu component of kind 5 with a list of items and several display flags.
 * Loading dispatches each tag to its property: items are read from a sub-stream and unmatched tags
 * go to NonVisualComponent.loadTag. Storing fills the header, writes items only when the list is
 * not empty, and then writes description and each flag under its own tag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DPopupMenuComponent extends NonVisualComponent {

  public DPopupMenuComponent(int gid, int globalId) {
    super(5, gid, globalId);
  }

  protected final DPopupMenuItems items = new DPopupMenuItems(this, "items");
  protected final DPropertyBool unchange = new DPropertyBool(this, "unchange", 32770);
  protected final DPropertyString onPopup = new DPropertyString(this, "onPopup", 2097154);
  protected final DPropertyBool invisible = new DPropertyBool(this, "invisible", 32770);
  protected final DPropertyBool disabled = new DPropertyBool(this, "disabled", 32770);
  protected final DPropertyBool checkedSubmenuItems = new DPropertyBool(this, "checkedSubmenuItems", 32770);
  protected final DPropertyBool selectFirstItem = new DPropertyBool(this, "selectFirstItem", 32770);
  protected final DPropertyEnum numerateItems = new DPropertyEnum(this, "numerateItems", 32770, POPUP_NUMERATION_TYPE);
  protected final DPropertyBool largeItems = new DPropertyBool(this, "largeItems", 32770);

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    int tag;
    while ((tag = in.getNextTag()) !=0) {
      switch (tag) {
        case 40:
          // Items are nested under tag 40 and read through getSubStreamReader, so the item list
          // parses its own tags without consuming the component's remaining tags.
          items.loadTaggedContent(in.getSubStreamReader());
          break;
        case 41:
          unchange.loadTaggedContent(in);
          break;
        case 42:
          onPopup.loadTaggedContent(in);
          break;
        case 43:
          invisible.loadTaggedContent(in);
          break;
        case 44:
          disabled.loadTaggedContent(in);
          break;
        case 46:
          checkedSubmenuItems.loadTaggedContent(in);
          break;
        case 47:
          selectFirstItem.loadTaggedContent(in);
          break;
        case 48:
          // an empty tag stands for numeration type 1
          if (in.getCurrentTagSize() == 0) {
            numerateItems.setValue(1);
          } else {
            numerateItems.loadTaggedContent(in);
          }
          break;
        case 49:
          largeItems.loadTaggedContent(in);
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
    // An empty item list writes no tag 40 at all.
    if (!items.isEmpty()) {
      items.storeTaggedContentAsNonEmptyStream(40, out);
    }
    unchange.storeTaggedContentAs(41, out);
    // description is written among the flags under tag 22, and loading reaches it through
    // super.loadTag because no case here handles 22.
    description.storeTaggedContentAs(22, out);
    invisible.storeTaggedContentAs(43, out);
    disabled.storeTaggedContentAs(44, out);
    onPopup.storeTaggedContentAs(42, out);
    selectFirstItem.storeTaggedContentAs(47, out);
    checkedSubmenuItems.storeTaggedContentAs(46, out);
    // On reload, an empty tag 48 becomes value 1 rather than being read as content.
    numerateItems.storeTaggedContentAs(48, out);
    largeItems.storeTaggedContentAs(49, out);
  }
}
