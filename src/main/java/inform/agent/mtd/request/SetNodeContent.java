/*
 * Replaces a node's content. Text content is decoded as UTF-8 and checked by DslRuntime; other
 * kinds are stored as raw bytes. After an access check and the session's lock barrier, the write
 * goes through Node.ModifyNodeArg and MtdEngine.updateNodes on one metabase connection. The reply
 * carries the new last content time as tag 3, and a change notification with the node id follows
 * it.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeContentKind;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.net.AlertingEngine;

public class SetNodeContent extends Request {

    public static final int TAG_SNC_CONTENT_STAMP = 1;

    public SetNodeContent(RequestHeader rq, NodeContentKind contentKind) {
        super(rq, RequestDuration.NORMAL);
        this.contentKind = contentKind;
        contentStamp = 0l;
    }

    private final NodeContentKind contentKind;
    private long contentStamp;

    @Override
    public void execute() throws Throwable {
        // In read-only mode the request returns at once, with no change and no reply.
        if (Ini.ReadonlyMode)
            return;

        if (hasRequestExtraParams()) {
            TaggedReader in = createRequestExtraParamsReader();
            while (in.next()) {
                switch (in.getCurrentTag()) {
                    case TAG_SNC_CONTENT_STAMP:
                        // Optional content stamp passed to the modification as arg.contentStamp;
                        // it stays 0 when absent.
                        contentStamp = in.getLong();
                        break;
                }
            }
        }

        double nodeId = getTranslatedNodeID();
        // The access check, lock and modification all act on the real node behind the translated
        // id.
        BasicNode node = MtdEngine.getValidNodeSync(null, nodeId).getRealNode();
        checkAccess(node, AccessMask.WRITE);
        node.lockBarrier(getSessionID());
        byte[] content;
        String dslContent;
        if (contentKind != NodeContentKind.Text) {
            content = getRequestContent();
            dslContent = null;
        } else {
            content = null;
            dslContent = new String(getRequestContent(), TaggedWriter.UTF8);
            DslRuntime.checkDslContent(null, null, this, node, dslContent);
        }

        ByteArrayOutputStream info = new ByteArrayOutputStream();
        Connector.Metabase connector = new Connector.Metabase();
        try {
            Node.ModifyNodeArg arg = new Node.ModifyNodeArg(this, connector, NodeStatus.MODIFIED, security());
            TaggedWriter infoWriter = new TaggedWriter(info);
            arg.userId = getUserID();
            arg.sessionId = getSessionID();
            arg.ssContext = ssContext;
            arg.contentStamp = contentStamp;
            // The node returned by modifyNode replaces the local one for every later step,
            // including the type checks and the notification.
            node = arg.modifyNode(node);
            node.setContent(content, dslContent, arg);
            if (node.getPinId() != 0d)
                node.unpin();
            node.setModificationAttributeTime(arg.contentModificationTime);
            try {
                MtdEngine.updateNodes(ssContext, arg);
            } catch (Throwable ex) {
                node.invalidateContent();
                if (node.getType() != NodeType.CONFIG)
                    throw ex;
                Core.logger.error("SetNodeContent", ex);
            }
            BasicNode.NodeContent nodeContent = node.getNodeContent(0, false);
            infoWriter.putInt64(3, nodeContent.lastContentTime);
            infoWriter.flush();
        } finally {
            connector.close();
        }
        sendResult(null, 0, info.internalBuffer(), info.size());
        ByteArrayOutputStream notification = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(notification);
        // Table nodes add an empty tag 6 to the notification ahead of the node id.
        if (node.getType() == NodeType.TABLE)
            writer.putEmpty(6);
        writer.putDouble(3, nodeId);
        writer.flush();
        AlertingEngine.sendChangeNotification(client(), notification.internalBuffer(), notification.size(), 0L);
    }
}
