/*
 * Represents the single trash system node, which holds deleted nodes. Its children are hidden from
 * every filtered child listing and dependency enumeration, and a child's info is shown only to the
 * user recorded as able to undelete it, or to an admin. During replication it sends the deleted
 * children as tag 35, each with its undelete parent and user. A receiver moves each listed node
 * into trash and restores that undelete information.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.CoreConsts;
import inform.agent.NodeType;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;

public class TrashNode extends SystemNode {

    public TrashNode(NodeRecord nodeRecord) {
        super(nodeRecord);
        // Checked only when assertions are enabled: the node must have the trash type and the
        // fixed trash id.
        assert nodeRecord.getType() == NodeType.TRASH;
        assert nodeRecord.getId() == CoreConsts.TRASH_NODE_ID;
    }

    @Override
    protected void checkChildName(String newName, double checkedId, ModifyNodeArg arg) {
    }

    @Override
    protected double[] getFilteredChildren(Connector connector, BitSet nodeTypeFilter) throws InformException, SQLException {
        // Both child-listing overloads return an empty array and both existence checks return
        // false, whatever filter, permissions or security are passed.
        return Empty.doubleArray;
    }

    @Override
    protected boolean hasFilteredChildren(Connector connector, BitSet nodeTypeFilter, DoubleSet processedNodes) throws InformException, SQLException {
        return false;
    }

    @Override
    protected boolean hasFilteredChildren(
            Connector connector,
            BitSet nodeTypeFilter, int permissions,
            Security security,
            DoubleSet processedNodes) throws InformException, SQLException {
        return false;
    }

    @Override
    protected double[] getFilteredChildren(
            Connector connector, BitSet nodeTypeFilter, int permissions,
            Security security) throws InformException, SQLException {
        return Empty.doubleArray;
    }

    @Override
    public void getChildInfo(Node child, NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
        // Ignores nodes that are not direct children, then shows info only to the user recorded as
        // able to undelete the node, or to any admin.
        if (child.getParentId() != getId())
            return;
        if (child.getUndeleteUserId() != arg.security.id && arg.security.role() != UserRole.ADMIN)
            return;
        child.getNodeInfo(arg);
    }

    @Override
    protected void replicationStoreAttributes(int mask, TaggedWriter out, Connector connector, Client client) throws InformException, IOException {
        super.replicationStoreAttributes(mask, out, connector, client);

        ByteArrayOutputStream deletedNodes = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(deletedNodes);
        double[] children = getChildren(connector);
        for(double childId: children) {
            Node node = MtdEngine.getNode(childId);
            if (node == null)
                continue;
            // With a client, a child is sent only if that user owns it or may undelete it; with a
            // null client every existing child is sent.
            if ((client != null)
                    && node.getOwnerId() != client.getUserId()
                    && node.getUndeleteUserId() != client.getUserId())
                continue;
            // Each entry is tag 1 with the child id and tag 2 with two little-endian doubles, 16
            // bytes: the undelete parent id, then the undelete user id.
            double[] data = new double[2];
            data[0]= node.getUndeletePatentId();
            data[1]= node.getUndeleteUserId();
            writer.putDouble(1, childId);
            writer.putRaw(2, LittleEndian.doubleArrayToBinary(data, data.length));
        }
        writer.flush();
        // Tag 35 is written only when at least one child was sent.
        if (deletedNodes.size() != 0)
            out.putRaw(35, deletedNodes.internalBuffer(), deletedNodes.size());
    }

    @Override
    public void loadReplicationTag(int tag, ModifyNodeArg arg, int mask) throws IOException, TaggedReaderException, InformException, SQLException {
        switch (tag) {
            case 35:
                {
                    TaggedReader reader = arg.in.getStreamReader();
                    while(reader.next()) {
                        double nodeId = reader.getDouble(1);
                        double data[] = LittleEndian.toDoubleArray(reader.getRaw(2));
                        // Malformed entries, unknown nodes and nodes already somewhere under trash
                        // are skipped, so replaying the same tag moves nothing twice.
                        if (data.length != 2)
                            continue;
                        Node node = MtdEngine.getNode(nodeId);
                        if (node == null)
                            continue;
                        if (node.isInTrashRecursive())
                            continue;

                        // Changes are applied to the node returned by arg.modifyNode, not to the
                        // looked-up instance.
                        node = arg.modifyNode(node);
                        // Moves the node into trash, id 1.0, keeps the sender's undelete parent and
                        // user, and stamps its modification time with the local clock.
                        node.changeParent(CoreConsts.TRASH_NODE_ID, arg);
                        node.setUndeleteInfo(data[0], data[1]);
                        node.setModificationAttributeTime(System.currentTimeMillis());
                    }
                }
                break;
            default:
                super.loadReplicationTag(tag, arg, mask);
                break;
        }
    }


    @Override
    public void enumerateDependedOn(double dependedId, Connector connector, int tag, TaggedWriter out) throws IOException, SQLException, InterruptedException {
    }

}
