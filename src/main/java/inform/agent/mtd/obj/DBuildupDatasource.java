/*
 * A datasource that refers to another node (the buildup), optionally with parameters, plus a
 * silent-log flag. Loading reads tag 34 as a nested parameter stream and tag 35 into buildup, and
 * hands other tags to DDatasource; the extra-tag path handles 35 and 49. Storing first writes the
 * inherited content, then the silent-log flag under 49. When buildup is set, it also writes an
 * empty 35 marker, the reference under 151, and the non-empty parameters under 34.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DBuildupDatasource extends DDatasource {
    
    public DBuildupDatasource(DProperty object, DDatamodelNode parent) {
        super(object, 5, parent, "MtdForm.buildupDatasource");
        nodeType.setScriptable(false);
    }
    
    @Override
    protected void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
        case 34: // parameters
            buildupParameters.loadTaggedContent(in.getSubStreamReader());
            break;
        case 35: // buildup datasource
            buildup.loadTaggedContent(in);
            break;
        default:
            super.loadTag(in);
            break;
        }
    }
    
    @Override
    protected void loadExtraTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
        case 35: // buildup datasource
            buildup.loadTaggedContent(in);
            break;
        case 49: // silent log
            silentLog.loadTaggedContent(in);
            break;
        default:
            super.loadExtraTag(in);
            break;
        } // switch
    } // loadExtraTag
    
    @Override
    protected void internalStoreTaggedContent(TaggedWriter out) throws IOException {
        super.internalStoreTaggedContent(out);
        
        silentLog.storeTaggedContentAs(49, out);
        // A buildup value of 0 writes none of tags 35, 151 or 34, so parameters are not written
        // without a buildup.
        if (buildup.value != 0d) {
            out.putEmpty(35);
            buildup.storeTaggedContentAs(151, out);
            if (!buildupParameters.properties.isEmpty()) {
                buildupParameters.storeTaggedContentAsNonEmptyStream(34, out);
            }
        }
    }

    /**
     * Unlike internalStoreTaggedContent, this writes the 35 marker and the 151 reference even when
     * buildup is 0, and it never writes parameters.
     */
    @Override
    protected void storeExtra(TaggedWriter out) throws IOException {
        super.storeExtra(out);
        silentLog.storeTaggedContentAs(49, out);
        out.putEmpty(35);
        buildup.storeTaggedContentAs(151, out);
    }
    
    // Members
    protected DPropertyNodeRef buildup= new DPropertyNodeRef(this, "buildup", 2);
    /**
     * Refers to the inherited parameters map itself, so both names see the same entries.
     */
    protected final DParametersMap buildupParameters = parameters;
    protected DPropertyBool silentLog = new DPropertyBool (this, "silentLog", 	4098);
}
