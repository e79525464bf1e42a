/*
 * Models a user group node that reads one extra tag, 119, for the directory-login flag and hands
 * every other tag to ScriptAccountNode. updateImplicitGroups walks up through parent groups and
 * across the group ids in groups. It recurses depth-first and records each visited group id in a
 * shared set that prevents repeated visits and cycles.
 */
package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.mtd.MetadataNodeReader;

import java.io.IOException;
import java.sql.SQLException;

public class ScriptUserGroupNode extends ScriptAccountNode {

    public ScriptUserGroupNode(MetadataLibrary metadataLibrary, MetadataNodeReader nodeInfo) {
        super(metadataLibrary, nodeInfo);
    }

    @Override
    public String getClassName() {
        return "UserGroupNode";
    }

    @Override
    void loadTag(int tag, TaggedReader in) throws IOException, TaggedReaderException {
        idle();
        switch (tag) {
            case 119:
                activeDirectoryLogin = in.getBoolean();
                break;
            default:
                super.loadTag(tag, in);
        }
    }

    /**
     * The method only records ids. The set serves as both result and visited marker, so a group
     * reached by several paths or through a cycle (A lists B, B lists A) is entered once.
     */
    void updateImplicitGroups(DoubleSet processedGroups) throws IOException, InformException, SQLException {
        idle();
        double myId = getId();
        if (!processedGroups.add(myId))
            return; // this group has been processed already

        // update owning group
        ScriptNode parent = getParent();
        // The upward walk stops at the first ancestor that is not a group.
        while (parent != null) {
            idle();
            if (parent instanceof ScriptUserGroupNode) {
                ScriptUserGroupNode grp = (ScriptUserGroupNode) parent;
                grp.updateImplicitGroups(processedGroups);
                parent = parent.getParent();
            } else
                break; // owning node is not a group
        }

        if (groups == null) {
            return;  // no groups to process
        }
        // update all groups
        for (double groupId : groups) {
            idle();
            // Ids that resolve to anything other than a group node are skipped.
            ScriptNode node = metaLib.getNode(groupId);
            if (node instanceof ScriptUserGroupNode) {
                ScriptUserGroupNode grp = (ScriptUserGroupNode) node;
                grp.updateImplicitGroups(processedGroups);
            }
        }
    }

    private boolean activeDirectoryLogin = false;
}
