package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * One bound of a period: a date function, a fixed date, or a datasource field that gives the
 * date. It is stored as a nested stream under the caller's tag with the members under tags 1 to 4.
 */
public class DPropertyPeriodDate extends DObject {

  public DPropertyPeriodDate ( DProperty object, String name ) {
    super(object, name, 2); }

  @Override
  public boolean isDefault() {
    // This counts as default only when option 2 is set and no storable member differs from its
    // default.
    for ( DProperty p : properties )
      if ( !p.isDefault() && p.isStorable() ) return false;
    return checkPropOptions(2);
  }

  /**
   * Reads the nested stream that follows.
   */
  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    TaggedReader content= in.getStreamReader();
    while ( content.next() )
      switch ( content.getCurrentTag() ) {
      case 1: dateFunction.loadTaggedContent(content); break;
      case 2: date.loadTaggedContent(content); break;
      case 3: datasourceId.loadTaggedContent(content); break;
      case 4: fieldId.loadTaggedContent(content); break;
      default: addUnhandled().loadTaggedContent(content);
      }
  }

  @Override
  public void storeTaggedContentAs( int tag, TaggedWriter out ) throws IOException {
    // Unlike the members, the nested stream is written even when every member is at its default.
    if ( !isStorable() ) return;
    ByteArrayOutputStream data= new ByteArrayOutputStream();
    TaggedWriter stream= new TaggedWriter(data);
    dateFunction.storeTaggedContentAs(1, stream);
    date.storeTaggedContentAs(2, stream);
    datasourceId.storeTaggedContentAs(3, stream);
    fieldId.storeTaggedContentAs(4, stream);
    // Unknown tags kept while loading are written back after the known members, so they survive a
    // round trip.
    for ( RawObject o : unhandledItems ) o.storeTaggedContent(stream);
    // Flushing first makes sure the buffered members reach the byte array before it is put as raw
    // content.
    stream.flush();
    out.putRaw(tag, data);
  }

  protected final DPropertyEnum dateFunction= new DPropertyEnum(this, "dateFunction", 0x8002, DATE_TIME_FUNCTION_NAMES);
  protected final DPropertyDateTime date= new DPropertyDateTime(this, "date", 2);
  protected final DPropertyDatasource datasourceId= new DPropertyDatasource(this, "datasourceId", 2);
  /**
   * fieldId refers to datasourceId, so datasourceId must be declared above it to be initialized
   * when passed here.
   */
  protected final DPropertyField fieldId= new DPropertyField(this, "fieldId", 0x8002, datasourceId);
}
