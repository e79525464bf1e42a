/*
 * Holds a report that is read from and written to a tagged stream. loadTaggedContent sends each
 * tag into the script, datamodel or access-rights property, and keeps unknown tags as raw
 * unhandled items. storeTaggedContent writes those same fields back in a fixed order, so a load
 * followed by a store carries them through.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DAccessRights;
import inform.agent.mtd.obj.DDatamodel;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.RawObject;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DReport extends DObject {

    public final ServerSideHost ssHost;

    public DReport(ServerSideHost ssHost) {
        super(null, null);
        this.ssHost = ssHost;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                // Tags 24 and 26 both fill the script, but the store always writes it as 24, so a
                // script read under 26 comes back under 24.
                case 24:
                case 26: script.loadTaggedContent(in); break;

                // Tag 56 is skipped and not kept, so it is missing from the stored output.
                case 56: in.skip(); break;

                case 150: break;

                // After the skip, the datamodel is read through a nested stream reader for tag
                // 202; it is written back as a stream under 152.
                case 152: {
                    in.skip();
                    datamodel.loadTaggedContent(in.getStreamReader(202));
                }
                break;

                case 154: accessRights.loadTaggedContent(in); break;

                // Unknown tags are kept as unhandled items so the store can write them back after
                // the access rights.
                default:
                    addUnhandled().loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void loadScriptContent(ScriptableObject obj) {
        super.loadScriptContent(obj);
    }

    @Override
    protected void doAssign(DItem source) {
        super.doAssign(source);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Writes the empty marker 150 first, then the datamodel, the script, the access rights and
        // the unhandled items as they were read.
        out.putEmpty(150);
        datamodel.storeTaggedContentAsStream(152, out);
        script.storeTaggedContentAs(24, out);
        accessRights.storeTaggedContentAs(154, out);
        for (RawObject o : unhandledItems) o.storeTaggedContent(out);
    }
    
    @Override
    public int storeTextContent (int textOptions,StringBuilder out,int level,boolean needComma) {
        
        return 100;
    }    

    private final DPropertyString script = new DPropertyString(this, "script", 2097154);

    private final DDatamodel datamodel = new DDatamodel(this, dsl, DParameters.Kind.Client);

    protected final DAccessRights accessRights = new DAccessRights(this, "accessRights");

    private final DReportComponents components = new DReportComponents(this, 4);
}
