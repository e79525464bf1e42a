/*
 * Moves a trashed node back under its recorded undelete parent and answers with the node's info.
 * It refuses in read-only mode, requires read access, and fails through MtdEngine.throwError when
 * the node is not in the trash. The parent change is committed with MtdEngine.updateNodes inside a
 * metabase connection, which is closed before the reply is sent.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;

/**
 Восстановление удаленного узла
 */
public class RestoreNode extends Request {

    public RestoreNode(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }


    @Override
    public void execute() throws Throwable {
        if (Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }
        Node node = MtdEngine.getValidNode(getNodeID());

        checkRequestAccess(node, AccessMask.READ);

        RequestResult result = new RequestResult(this);

        TaggedWriter out = result.getWriter();

        if (!node.isInTrash()) MtdEngine.throwError(node.getId(), "Узел " + node.getName() + " не был удален.");
        // The target parent comes from the node's own stored undelete parent id, not from the
        // request.
        BasicNode parent = MtdEngine.getValidTranslatedNode(node.getUndeletePatentId());

        Connector.Metabase connector = new Connector.Metabase();

        try {

            Node.ModifyNodeArg arg = new Node.ModifyNodeArg(this, connector, NodeStatus.MODIFIED, security());
            arg.userId = getUserID();
            arg.sessionId = getSessionID();
            node = arg.modifyNode(node);
            node.changeParent(parent.getId(), arg);
            MtdEngine.updateNodes(ssContext, arg);

            Node.NodeInfoArg nodeInfoArg = new Node.NodeInfoArg(connector, security(), null, out);
            nodeInfoArg.options = 0;
            // The node is read again by id after updateNodes, so the reply describes the node as
            // saved rather than the object edited through arg.
            node = MtdEngine.getValidNode(node.getId());
            node.getNodeInfo(nodeInfoArg);

        } finally {
            connector.close();
        }
        // The result is sent only after the finally block has closed the connection.
        result.sendResult();
    }
}
