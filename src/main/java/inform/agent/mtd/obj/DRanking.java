/*
 * Holds a control's placement as ten typed properties and moves them through the tagged stream
 * format. loadTaggedContent reads until the reader runs out and hands each known tag to its
 * property. Any other tag, tag 4 included, is kept as a raw unhandled item. storeTaggedContent
 * writes the properties in tag order and then those raw items, so unknown tags survive a load and
 * store, though they end up after the known ones.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Placement of a control in its parent's grid or flow layout, under the ranking tags 1 to 11
 * (tag 4 is not used). Only values that differ from their defaults are written.
 */
public class DRanking extends DObject {

  public DRanking ( DProperty object, String name ) {
    super(object, name, 2); }

  /**
   * Non-default properties that are not storable do not count; when every storable one is at its
   * default, checkPropOptions(2) gives the answer.
   */
  @Override
  public boolean isDefault() {
    for ( DProperty p : properties )
      if ( !p.isDefault() && p.isStorable() ) return false;
    return checkPropOptions(2);
  }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    while ( in.next() )
      switch ( in.getCurrentTag() ) {
      case 1: newLine.loadTaggedContent(in); break;
      case 2: colSpan.loadTaggedContent(in); break;
      case 3: rowSpan.loadTaggedContent(in); break;
      case 5: horzRanging.loadTaggedContent(in); break;
      case 6: vertRanging.loadTaggedContent(in); break;
      case 7: colIndex.loadTaggedContent(in); break;
      case 8: rowIndex.loadTaggedContent(in); break;
      case 9: sameLine.loadTaggedContent(in); break;
      case 10: horzAlign.loadTaggedContent(in); break;
      case 11: vertAlign.loadTaggedContent(in); break;
      default: addUnhandled().loadTaggedContent(in);
      }
  }

  @Override
  public void storeTaggedContent( TaggedWriter out ) throws IOException {
    newLine.storeTaggedContentAs(1, out);
    colSpan.storeTaggedContentAs(2, out);
    rowSpan.storeTaggedContentAs(3, out);
    horzRanging.storeTaggedContentAs(5, out);
    vertRanging.storeTaggedContentAs(6, out);
    colIndex.storeTaggedContentAs(7, out);
    rowIndex.storeTaggedContentAs(8, out);
    sameLine.storeTaggedContentAs(9, out);
    horzAlign.storeTaggedContentAs(10, out);
    vertAlign.storeTaggedContentAs(11, out);
    for ( RawObject o : unhandledItems ) o.storeTaggedContent(out);
  }

  /**
   * Defaults set here: both flags false, both spans 1, both indexes -1, and the shared layout
   * defaults for the rangings and alignments.
   */
  protected final DPropertyBool newLine= new DPropertyBool(this, "newLine", 0x1002, false);
  protected final DPropertyInt colSpan= new DPropertyInt(this, "colSpan", 0x8002, 1);
  protected final DPropertyInt rowSpan= new DPropertyInt(this, "rowSpan", 0x8002, 1);
  protected final DPropertyEnum horzRanging= new DPropertyEnum(this, "horzRanging", 0x8002, LAYOUT_RANGING_DEFAULT, LAYOUT_RANGING_NAMES);
  protected final DPropertyEnum vertRanging= new DPropertyEnum(this, "vertRanging", 0x8002, LAYOUT_RANGING_DEFAULT, LAYOUT_RANGING_NAMES);
  protected final DPropertyInt colIndex= new DPropertyInt(this, "colIndex", 0x8002, -1);
  protected final DPropertyInt rowIndex= new DPropertyInt(this, "rowIndex", 0x8002, -1);
  protected final DPropertyBool sameLine= new DPropertyBool(this, "sameLine", 0x1002, false);
  protected final DPropertyEnum horzAlign= new DPropertyEnum(this, "horzAlign", 0x8002, LAYOUT_ALIGN_DEFAULT, LAYOUT_ALIGN);
  protected final DPropertyEnum vertAlign= new DPropertyEnum(this, "vertAlign", 0x8002, LAYOUT_ALIGN_DEFAULT, LAYOUT_ALIGN);
}
