/*
 * Non-visual component of kind 601 that references a node and holds a description and a datasource
 * synchronization list. Storing hands the header to getHeader, writes tags 1 to 3, and then lets
 * the base class append its own content. Loading dispatches tags 1 to 3 and passes others to
 * loadTag until getNextTag returns 0.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DNodeLauncherComponent extends NonVisualComponent {

    public DNodeLauncherComponent(int id, int options) {
        super(601, id, options);
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        getHeader(header);
        nodeId.storeTaggedContentAs(1, out);
        nodeLauncherDescription.storeTaggedContentAs(2, out);
        // The sync list travels as a nested stream under tag 3, and loadTaggedContent reads it
        // back through a sub-stream reader.
        datasourceSyncList.storeTaggedContentAsNonEmptyStream(3, out);
        // Base-class content follows this component's tags, written with the same header array.
        super.storeTaggedContent(header, out);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        // A tag of 0 ends loading, so every tag not handled here, apart from 0, goes to the base
        // class.
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case 1:
                    nodeId.loadTaggedContent(in);
                    break;
                case 2:
                    nodeLauncherDescription.loadTaggedContent(in);
                    break;
                case 3:
                    datasourceSyncList.loadTaggedContent(in.getSubStreamReader());
                    break;
                default:
                    super.loadTag(in);
            }
        }
    }

    protected final DPropertyNodeRef nodeId = new DPropertyNodeRef(this, "nodeId", 2);
    protected final DPropertyString nodeLauncherDescription = new DPropertyString(this, "nodeLauncherDescription", 2);
    protected final DDatasourceSynchronizer datasourceSyncList = new DDatasourceSynchronizer(this, "datasourceSyncList");
}
