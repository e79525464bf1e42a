/*
 * A datasource node that adds a reference field, kept under tag 70, to what DDatasource already
 * loads and stores. The constructor excludes subType and searchNode from storage and nodeType from
 * scripting. Tag handling and storing hook into the base class through loadTag and
 * internalStoreTaggedContent.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDirectoryDatasource extends DDatasource {

    public DDirectoryDatasource(DProperty object, DDatamodelNode parent) {
        super(object, 4, parent, "MtdForm.directoryDatasource");

        // These inherited properties are marked non-storable and non-scriptable here, so this kind
        // of datasource neither saves nor scripts them.
        subType.setStorable(false);
        searchNode.setStorable(false);
        nodeType.setScriptable(false);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException {
        // Only tag 70 is handled here; every other tag goes to the base class, so base tags keep
        // working unchanged.
        if (in.getCurrentTag() == 70) {
            referenceFieldId.loadTaggedContent(in);
        } else {
            super.loadTag(in);
        }
    }

    @Override
    protected void internalStoreTaggedContent(TaggedWriter out) throws IOException {
        // The base content is written first, so tag 70 always follows the inherited tags in the
        // stream.
        super.internalStoreTaggedContent(out);
        referenceFieldId.storeTaggedContentAs(70, out);
    }

    protected DPropertyField referenceFieldId = new DPropertyField(this, "referenceFieldId", 0, parent);
}
