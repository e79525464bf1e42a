/*
 * An array property whose items are tab actions, filled from a script value, from a tagged stream
 * or by copying another instance. Tags other than 1 are kept as unhandled raw objects and written
 * back after the items, so they survive a load and store.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Items of a popup menu. Each item is an action stored like a tab action: tag 1 with the action
 * id, then its settings as a nested stream.
 */
public class DPopupMenuItems extends DArray {

  public DPopupMenuItems ( DProperty object, String name ) {
    super(object, name, 2); }

  @Override
  public DProperty loadScriptArrayItem( Object obj ) {
    // The name is null, so the DProperty constructor does not register the item with this array;
    // it is only returned.
    DPropertyTabAction item= new DPropertyTabAction(this, null, 32);
    item.loadScriptValue(obj);
    return item;
  }

  @Override
  protected void doAssign( DItem source ) {
    // A source of another class copies nothing, and source items that are not tab actions are
    // skipped.
    if ( checkAssignType(source, getClass()) )
      for ( DProperty sourceProperty : ((DPopupMenuItems) source).properties )
        if ( checkAssignType(sourceProperty, DPropertyTabAction.class) ) {
          DPropertyTabAction item= new DPropertyTabAction(this, null, 32);
          item.assign(sourceProperty);
          // Added explicitly because the nameless item did not register itself.
          properties.add(item);
        }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    return new DPropertyTabAction(this, null, 32);
  }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    while ( in.next() )
      if ( in.getCurrentTag() == 1 ) {
        DPropertyTabAction item= new DPropertyTabAction(this, null, 32);
        // The action id is the tag's own value, and the item's settings follow as a nested stream.
        item.setActionId(in.getInt());
        item.loadTaggedContent(in.getStreamReader());
        properties.add(item);
      }
      else addUnhandled().loadTaggedContent(in);
  }

  @Override
  public void storeTaggedContent( TaggedWriter out ) throws IOException {
    for ( DProperty p : properties ) p.storeTaggedContentAs(1, out);
    for ( RawObject o : unhandledItems ) o.storeTaggedContent(out);
  }
}
