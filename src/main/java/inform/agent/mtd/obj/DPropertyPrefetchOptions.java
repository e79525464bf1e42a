/*
 * Reads and writes the prefetch settings as four tagged members directly in the caller's stream,
 * with no nested stream around them. loadTaggedContent routes each known tag to its member and
 * keeps unknown tags as raw items. storeTaggedContent writes those raw items back after the
 * members, so content it does not understand survives a round trip.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Data prefetch of a datasource: the field and datasource or parameter that drive it and the
 * depth, under the prefetch tags 1 to 4 (PrefetchTags).
 */
public class DPropertyPrefetchOptions extends DObject {

  public DPropertyPrefetchOptions ( DProperty object, String name, int propOptions ) {
    super(object, name, propOptions); }

  @Override
  public boolean isDefault() {
    // Any storable member that differs from its default makes the whole object non-default;
    // otherwise it is default only with option 2.
    for ( DProperty p : properties )
      if ( !p.isDefault() && p.isStorable() ) return false;
    return checkPropOptions(2);
  }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    // The loop consumes every remaining tag of the reader, not just the four prefetch tags.
    while ( in.next() )
      switch ( in.getCurrentTag() ) {
      case PrefetchTags.TAG_DM_DPF_FIELD_ID: fieldId.loadTaggedContent(in); break;
      case PrefetchTags.TAG_DM_DPF_PARAM_ID: paramId.loadTaggedContent(in); break;
      case PrefetchTags.TAG_DM_DPF_DS_ID: datasourceId.loadTaggedContent(in); break;
      case PrefetchTags.TAG_DM_DPF_DEPTH: depth.loadTaggedContent(in); break;
      default: addUnhandled().loadTaggedContent(in);
      }
  }

  @Override
  public void storeTaggedContent( TaggedWriter out ) throws IOException {
    if ( !isStorable() ) return;
    // The members are written in tag order field, param, datasource, depth, which differs from
    // their declaration order.
    fieldId.storeTaggedContentAs(PrefetchTags.TAG_DM_DPF_FIELD_ID, out);
    paramId.storeTaggedContentAs(PrefetchTags.TAG_DM_DPF_PARAM_ID, out);
    datasourceId.storeTaggedContentAs(PrefetchTags.TAG_DM_DPF_DS_ID, out);
    depth.storeTaggedContentAs(PrefetchTags.TAG_DM_DPF_DEPTH, out);
    for ( RawObject o : unhandledItems ) o.storeTaggedContent(out);
  }

  /**
   * This must be declared before fieldId, because fieldId's initializer refers to it and Java runs
   * field initializers in declaration order.
   */
  protected final DPropertyDatasource datasourceId= new DPropertyDatasource(this, "datasourceId", 2);
  protected final DPropertyField fieldId= new DPropertyField(this, "fieldId", 0x8002, datasourceId);
  protected final DPropertyInt paramId= new DPropertyInt(this, "paramId", 0x8002);
  protected final DPropertyInt depth= new DPropertyInt(this, "depth", 0x8002);
}
