package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Client;

import java.sql.SQLException;

/**
 * Commands the agent to add a metadata node.
 */
public class AddNode extends Request {
  /**
   * @param rq Request header.
   */
  public AddNode(final RequestHeader rq) {
    super(rq, RequestDuration.SHORT);
  }

  /** Executes the command. */
  public void execute() throws Throwable {
    if (Ini.ReadonlyMode) {
      sendError("Агент запущен в режиме только для чтения!", "");
      return;
    }

    TaggedReader in = createRequestContentReader();

    AddNodeParams params = new AddNodeParams();
    while (in.getNextTag() != 0) {
      switch (in.getCurrentTag()) {
        case 1:
          params.nodeId = in.getDouble();
          break;
        case 2:
          params.typeId = in.getInt();
          break;
        case 3:
          params.parentId = in.getDouble();
          break;
        case 4:
          params.name = in.getAnsi();
          break;
        case 7:
          params.refNodeId = in.getDouble();
          break;
        case 13:
          params.identifier = in.getAnsi();
          break;
        case 9:
          params.uiImage = in.getInt();
          break;
        case 8:
          params.uiStyle = in.getInt();
          break;
        case 29:
          params.replicaId = in.getDouble();
          break;
        case 12:
          params.description = in.getAnsi();
          break;
        default:
      }
    }

    RequestResult result = new RequestResult(this);

    if ((params.typeId == NodeType.CONFIG) && (VersionInfo.toNumber(5, 1, 0)
        < (client().getVersion().toNumber()))) {
      BasicNode confParentNode = MtdEngine.getValidTranslatedNode(
          params.parentId != '\u0000' ? params.parentId : getRootNodeID());
      checkNodeAccess(confParentNode, AccessMask.ADD,
          "Недостаточно прав для добавления узла");
      MetadataNodeReader.ConfNode conf = new MetadataNodeReader.ConfNode(params.parentId,
          params.name);
      Connector.Metabase connector = new Connector.Metabase();
      try {
        conf.create(connector.connection());
        TaggedWriter out = result.getWriter();
        out.putDouble(1, conf.id);
        result.sendResult();
      } finally {
        connector.close();
      }
      return;
    }

    checkParams(params, this);

    BasicNode parentNode = MtdEngine.getValidTranslatedNode(params.parentId);
    checkNodeAccess(parentNode, AccessMask.ADD,
        "Недостаточно прав для добавления узла");

    addNodeImpl(params, this, result);
  }

  /**
   * Fills in a new node id and the default parent id, and checks that the node id is free.
   */
  public static void checkParams(AddNodeParams params, ServerSideHost host) {
    if (params.nodeId == '\u0000') {
      params.nodeId = Core.generateId();
    }
    if (params.nodeId != '\u0000') {
      if (MtdEngine.getNode(params.nodeId) != null) {
        throw new InformException("Узел с таким id уже существует");
      }
    }
    if (params.parentId == '\u0000') {
      if (host instanceof Request) {
        params.parentId = ((Request) host).getRootNodeID();
      } else {
        Client client = host.client();
        if (client != null) {
          params.parentId = host.client().getRootNodeId();
        }
      }
    }
  }

  /**
   * Creates the node under its parent and stores it in the metabase.
   */
  public static void addNodeImpl(AddNodeParams params, final ServerSideHost host,
      final RequestResult result) throws Exception {
    BasicNode parentNode = MtdEngine.getValidTranslatedNode(params.parentId);

    Connector.Metabase connector = new Connector.Metabase();
    try {
      params.name = parentNode.getNewChildName(connector, params.name);
      params.parentId = parentNode.getId();

      if (params.refNodeId != 0) {
        BasicNode refNode = MtdEngine.getValidTranslatedNode(params.refNodeId);
        params.refNodeId = refNode.getId();
      }

      NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
      record.setId(params.nodeId);
      record.setParentId(params.parentId);
      record.setType(params.typeId);
      record.setDescription(params.description);
      record.setOwnerId(host.getUserID());
      record.setModificationUserId(host.getUserID());
      record.setSessionId(host.getSessionID());
      record.setCreationTime(System.currentTimeMillis());
      record.setOrderNo(parentNode.getNewOrderNo(connector));
      record.setReplId(params.replicaId);

      Node node = MtdCache.createNodeInstance(record);
      assert node != null;

      Node.CreationArg arg = new Node.CreationArg();
      arg.name = params.name;
      arg.identifier = params.identifier;
      arg.refNodeId = params.refNodeId;

      node.afterCreateNew(arg);
      node.setModificationAttributeTime(System.currentTimeMillis());

      if (result != null) {
        TaggedWriter out = result.getWriter();
        out.putDouble(1, node.getId());
        // An identifier was requested but not set: let the caller know.
        if (!params.identifier.isEmpty() && node.getIdentName().isEmpty()) {
          out.putEmpty(13);
        }
      }

      try {
        MtdEngine.createNewNode(null, connector, node, null);
      } catch (SQLException e) {
        throw InformException.wrap(e, "Ошибка создания узла");
      }
    } finally {
      connector.close();
    }
    if (result != null) {
      result.sendResult();
    }
  }

  public static class AddNodeParams {
    public double nodeId = 0;
    public double parentId = 0;


    public double refNodeId = 0;

    public double replicaId = 0;

    public String name = "";
    public String identifier = "";
    public String description = "";

    public int typeId = -1;
    public int uiStyle = 0;
    public int uiImage = 0;
  }
}
