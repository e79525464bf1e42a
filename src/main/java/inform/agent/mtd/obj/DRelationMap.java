/*
 * Keeps a detail datasource's field matches as DPropertyFieldMatch items in the inherited
 * properties list. Script values, assignment and default items all create matches owned by this
 * map. The tagged load and store turn each match into one framed group of tags, and tags outside
 * that scheme are kept as raw items and written after every frame.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Fields of a detail datasource matched to fields of its master. Each match is framed like a
 * datamodel field: tag 30 with the field id opens it, tags 39 and 40 give the master datasource
 * and field, and tag 31 closes it.
 */
public class DRelationMap extends DArray {

  public DRelationMap ( DProperty object, String name, int propOptions ) {
    super(object, name, propOptions); }

  /**
   * Returns the new match without adding it to properties.
   */
  @Override
  public DProperty loadScriptArrayItem( Object obj ) {
    DPropertyFieldMatch item= new DPropertyFieldMatch(this);
    item.loadScriptValue(obj);
    return item;
  }

  /**
   * Only a source of this class is copied; each of its field-match items becomes a new match
   * appended here, and other item types are skipped.
   */
  @Override
  protected void doAssign( DItem source ) {
    if ( checkAssignType(source, getClass()) )
      for ( DProperty sourceProperty : ((DRelationMap) source).properties )
        if ( checkAssignType(sourceProperty, DPropertyFieldMatch.class) ) {
          DPropertyFieldMatch item= new DPropertyFieldMatch(this);
          item.assign(sourceProperty);
          properties.add(item);
        }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    return new DPropertyFieldMatch(this);
  }

  /**
   * item is the open frame. Tag 30 adds the match at once, so a frame without tag 31 still keeps
   * it. Tags 39 and 40 that come before any tag 30 or after a tag 31 are not loaded.
   */
  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    DPropertyFieldMatch item= null;
    while ( in.next() )
      switch ( in.getCurrentTag() ) {
      case 30:
        item= new DPropertyFieldMatch(this);
        item.fieldId.loadTaggedContent(in);
        properties.add(item);
        break;
      case 39: if ( item != null ) item.masterDatasourceId.loadTaggedContent(in); break;
      case 40: if ( item != null ) item.masterFieldId.loadTaggedContent(in); break;
      case 31: item= null; break;
      default: addUnhandled().loadTaggedContent(in);
      }
  }

  @Override
  public void storeTaggedContent( TaggedWriter out ) throws IOException {
    // Items that are not field matches are not written; the field id goes out through putInt32
    // every time, the master ids through their own storeTaggedContentAs.
    for ( DProperty p : properties ) {
      if ( !(p instanceof DPropertyFieldMatch) ) continue;
      DPropertyFieldMatch item= (DPropertyFieldMatch) p;
      out.putInt32(30, item.fieldId.value);
      item.masterDatasourceId.storeTaggedContentAs(39, out);
      item.masterFieldId.storeTaggedContentAs(40, out);
      out.putEmpty(31);
    }
    for ( RawObject o : unhandledItems ) o.storeTaggedContent(out);
  }
}
