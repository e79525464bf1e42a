/*
 * Deletes a node in two stages: a node outside the trash is moved under the trash node, and a node
 * already in the trash is removed for good. The request is refused in read-only mode, without
 * delete access, or when the lock engine returns a locker for the node. The work is done on a
 * MODIFIED clone through one metabase connection, and deleting a table also clears the cached
 * table-directory dependencies.
 */
package inform.agent.mtd.request;

import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.TableDirectoryDependencis;
import inform.agent.mtd.nodes.Node;

public class DeleteNode extends Request
{
  public DeleteNode(RequestHeader rq)
  {
    super(rq, RequestDuration.SHORT);
  }

  @Override
  public void execute() throws Throwable
  {
    if (Ini.ReadonlyMode)
    {
      sendError("Агент запущен в режиме только для чтения!", "");
      return;
    }

    final double nodeId = getTranslatedNodeID();
    final Node n = MtdEngine.getValidNode(nodeId);
    checkNodeAccess(
        n, AccessMask.DELETE,
        "Недостаточно прав для удаления узла");

    // A non-null locker stops the request through throwNode before anything is changed.
    final LockEngine.Locker locker = LockEngine.getNodeLocker(n.getId(), 0D, client().getSessionId());
    if (locker != null)
      locker.throwNode(n, "Удаление невозможно");

    final double userId = getUserID();
    Node node = n.clone(Core.getApplicationId(), NodeStatus.MODIFIED);
    // The type is read before any change, so the table cache check after the connection closes
    // still sees it.
    final int nodeType = node.getType();
    final Connector.Metabase connector = new Connector.Metabase();
    try
    {
      // узел уже в корзине - удаляется окончательно, иначе переносится в корзину
      if (node.getParentId() == CoreConsts.TRASH_NODE_ID)
      {
        EmptyTrash.emptySingleNode(this, connector, nodeId);
        // The trash node's cached child list is dropped so that it no longer lists the removed
        // node.
        MtdEngine.getValidNode(CoreConsts.TRASH_NODE_ID).dropChildrenCache();

      }
      else
      {
        final Node.ModifyNodeArg arg = new Node.ModifyNodeArg(
            this, connector, NodeStatus.MODIFIED, security());
        arg.userId = userId;
        arg.sessionId = getSessionID();

        // The node is reparented to the trash through the modify argument, and updateNodes then
        // persists the change using arg.
        node = arg.modifyNode(node);
        node.changeParent(CoreConsts.TRASH_NODE_ID, arg);
        node.setModificationAttributeTime(System.currentTimeMillis());
        MtdEngine.updateNodes(ssContext, arg);
      }
    }
    finally
    {
      connector.close();
    }
    if (nodeType == NodeType.TABLE)
      TableDirectoryDependencis.clearCache();

    sendResult();
  }
}
