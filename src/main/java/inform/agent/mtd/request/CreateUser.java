/*
 * Creates a user, either as a row in the users table or as a user-type metadata node. The request
 * gives a parent id and a name, and a new id is generated first; that id is returned to the client
 * on either path. When the server descriptor asks for the users table and that table is enabled,
 * the user is inserted there and no node is built. Otherwise the parent is resolved, add access is
 * checked, and a USER node is created and persisted through a metabase connection.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;

import java.sql.SQLException;

public class CreateUser extends Request
{
  public CreateUser(final RequestHeader rq)
  {
    super(rq, RequestDuration.DATA_ACCESS);
  }

  @Override
  public void execute() throws Throwable
  {
    double parentId = 0;
    double nodeId;
    String name = "";

    TaggedReader in = createRequestContentReader();
    // Reading stops at a zero tag. Tags 4 and 33 both carry the name, and the later one in the
    // stream wins.
    while (in.getNextTag() != 0)
    {
      switch (in.getCurrentTag())
      {
      case 3:
        parentId = in.getDouble();
        break;
      case 4:
      case 33:
        name = in.getAnsi();
        break;
      }
    }
    // The name defaults to an empty string, so a request without a name tag fails here.
    if (name.isEmpty())
      throw new InformException("Не задано имя пользователя");

    nodeId = Core.generateId();

    final RequestResult result = new RequestResult(this);
    final TaggedWriter out = result.getWriter();

    if (MtdEngine.serverNode().descriptor().useUsersTable)
    {
      final UsersTable usersTable = new UsersTable();
      if (usersTable.enabled())
      {
        // On this path parentId goes to the table as received, without the 0-to-root replacement
        // done for nodes below.
        usersTable.insertUser(ssContext, this, nodeId, name, parentId);
        out.putDouble(1, nodeId);
        result.sendResult();
        return;
      }
    }

    if (nodeId != 0D && MtdEngine.getNode(nodeId) != null)
      throw new InformException("Узел с таким id уже существует");

    if (parentId == 0D)
      parentId = getRootNodeID();

    final BasicNode parentNode = MtdEngine.getValidTranslatedNode(parentId);
    checkNodeAccess(
        parentNode, AccessMask.ADD,
        "Недостаточно прав для добавления узла");

    NodeRecord record;
    Node node;
    Connector.Metabase connector = new Connector.Metabase();
    try
    {
      // The stored name is whatever the parent's new-child-name routine returns for the requested
      // one.
      name = parentNode.getNewChildName(connector, name);
      parentId = parentNode.getId();

      record = new NodeRecord(NodeStatus.MODIFIED);
      record.setId(nodeId);
      record.setParentId(parentId);
      record.setType(NodeType.USER);
      record.setDescription("");
      record.setOwnerId(getUserID());
      record.setModificationUserId(getUserID());
      record.setSessionId(getSessionID());
      record.setCreationTime(System.currentTimeMillis());
      record.setOrderNo(parentNode.getNewOrderNo(connector));

      node = MtdCache.createNodeInstance(record);
      assert node != null;
      final Node.CreationArg arg = new Node.CreationArg();
      arg.name = name;
      node.afterCreateNew(arg);
      node.setModificationAttributeTime(System.currentTimeMillis());

      // The id is written before the node is stored, but the reply is sent only after the
      // connector closes. An SQL failure is rethrown as an InformException, and then no result is
      // sent.
      out.putDouble(1, node.getId());

      // создание физического узла в БД
      try
      {
        MtdEngine.createNewNode(null, connector, node, null);
      }
      catch (SQLException ex)
      {
        throw InformException.wrap(ex, "Ошибка создания узла");
      }
    }
    finally
    {
      connector.close();
    }

    result.sendResult();
  }
}
