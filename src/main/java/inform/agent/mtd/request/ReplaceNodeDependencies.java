/*
 * Replaces references to one node with another in a client-supplied list of dependent nodes, saves
 * the changed nodes and broadcasts which ones changed. NodeDependeceEngine.replaceNodeId works out
 * each replacement, and the results are held in memory until every listed node has been checked.
 * BasicNode results are edited through one shared Node.ModifyNodeArg and committed together by
 * MtdEngine.updateNodes. Other node kinds are written one at a time with
 * MetadataNodeReader.updateNodeTransact. After the connection closes, MtdEngine.invalidate runs
 * and a change notification listing the touched ids is sent.
 */
package inform.agent.mtd.request;

import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.AlertingEngine;

import java.util.ArrayList;

/**
 Замена одного узла на другой во всех зависящих от него узлах (подключении)
 */

public class ReplaceNodeDependencies extends Request {

    /**
     <h1>Тэги входного потока<h1>
     */
    private static final int TAG_NODE_ID      = 1;   //ID узла (double)

    public ReplaceNodeDependencies(RequestHeader rq) {
        super(rq, RequestDuration.COMPLEX);
    }


    @Override
    public void execute() throws Throwable {
        TaggedReader in = createRequestContentReader();

        // The source and replacement ids share the tag TAG_NODE_ID, so only the order of these two
        // reads tells them apart; each later value is a node to check.
        double sourceId = in.getDouble(TAG_NODE_ID);
        double replaceId = in.getDouble(TAG_NODE_ID);
        DoubleSet nodes = new DoubleSet();

        while (in.next()) nodes.add(in.getDouble(TAG_NODE_ID));

        ByteArrayOutputStream notification = new ByteArrayOutputStream();
        TaggedWriter notificationOut = new TaggedWriter(notification);
        ArrayList<NodeDependeceEngine.ReplacedNode> replacedNodes = new ArrayList<>();

        for (Cursor.Double nodeId : nodes) {


            // Null means the node needed no change; only non-null results are saved and have their
            // ids written to the notification under tag 3.
            NodeDependeceEngine.ReplacedNode node = NodeDependeceEngine.replaceNodeId(nodeId.value, sourceId, replaceId);

            if (node != null) {
                replacedNodes.add(node);
                notificationOut.putDouble(3, node.node.getId());
            }
        }
        // When nothing was replaced, the request answers at once without opening a connection or
        // sending a notification.
        if (replacedNodes.isEmpty()) {

            sendResult();
            return;
        }
        MetadataNodeReader.NodeChanges changes = new MetadataNodeReader.NodeChanges();
        Connector.Metabase connector = new Connector.Metabase();

        try {
            Node.ModifyNodeArg arg = new Node.ModifyNodeArg(this, connector, NodeStatus.MODIFIED, security());
            arg.userId = getUserID();
            arg.sessionId = getSessionID();


            for (NodeDependeceEngine.ReplacedNode rNode : replacedNodes) {
                if (rNode.node instanceof BasicNode) {

                    BasicNode node = arg.modifyNode((BasicNode)rNode.node);
                    // A pinned node, meaning one with a nonzero pin id, is unpinned before its
                    // attributes or content are rewritten.
                    if (node.getPinId() != 0) node.unpin();


                    // The time is truncated to whole seconds: 1700000123456 ms gives 1700000123 s,
                    // stored as 1700000123000 ms.
                    long seconds = System.currentTimeMillis() / 1000;
                    arg.contentModificationTime = seconds * 1000;

                    if (rNode.attributes != null) {
                        node.changeNodeAttributes(arg.sessionId, rNode.attributes, arg.contentModificationTime);
                    }
                    if (rNode.content != null) {
                        node.setContent(rNode.content, rNode.dslContent, arg);
                    }




                } else {
                    // One NodeChanges instance is reused for every non-basic node, so it is
                    // cleared first; otherwise the previous node's attributes or content would be
                    // written again.
                    changes.clear();

                    if (rNode.attributes != null) {
                        changes.setRawAttributes(rNode.attributes);
                        changes.setModificationAttributeTime(System.currentTimeMillis());
                    }
                    if (rNode.content != null) {
                        changes.setContent(rNode.content);
                        changes.setModificationContentTime(System.currentTimeMillis());
                        changes.setModificationUserId(rNode.node.getModificationUserId());
                    }
                    // A transaction is written only when attributes or content changed, on the
                    // connection of the same connector that arg holds.
                    if (rNode.attributes != null || rNode.content != null) {

                        changes.setApplicationId(Core.getApplicationId());
                        changes.setApplicationTime(System.currentTimeMillis());


                        changes.setReplId(0);
                        changes.setReplNodeId(0);

                        MetadataNodeReader.updateNodeTransact(ssContext, changes, rNode.node.getId(), getUserID(), getSessionID(),
                                null, rNode.node.getType(), connector.connection());
                    }
                }

            }
            try {

                // Commits the basic-node edits gathered in arg; the non-basic nodes were already
                // written in the loop.
                MtdEngine.updateNodes(ssContext, arg);


            } catch (Throwable ex) {
                 throw ex;
            }
        } finally {
            connector.close();
        }
        MtdEngine.invalidate();

        // This is sent only after the connection is closed and the metadata is invalidated; only
        // the first size() bytes of the internal buffer are passed.
        AlertingEngine.sendChangeNotification(null, notification.internalBuffer(), notification.size(), 0);

    }
}
