/*
 * Copies a metadata node, and optionally its whole subtree, under another parent. execute checks
 * read access on the source and add access on the target parent. copyNode then loads the source's
 * history entry into the shared record field and gives it a fresh id, parent, name and order
 * number, and copyChildren does the same recursively for descendants; every copy is registered in
 * a Dependencies map keyed by source id. Only after the whole map is built does execute rewrite
 * each copy's references through it, persist the copy and store its content, so links between
 * copied nodes point at the copies.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.Memory;
import inform.adt.Strings;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Correlations;
import inform.agent.mtd.nodes.Node;

import java.sql.SQLException;
import java.util.Iterator;

public class CopyNode extends Request
{
  public CopyNode(final RequestHeader rq)
  {
    super(rq, RequestDuration.NORMAL);
  }

  @Override
  public void execute() throws Throwable
  {
    if (Ini.ReadonlyMode)
    {
      sendError("Агент запущен в режиме только для чтения!", "");
      return;
    }

    // Stays -1 without tag 3; only an explicit 0 is swapped for the root node id below.
    double parentNodeId = -1D;
    String nodeName = null;
    // History id of the entry to copy; it applies only to the top node, because descendants are
    // always read with 0.
    double historyId = 0D;
    boolean copyWithChildren = false;

    Node sourceNode = MtdEngine.getValidNode(getTranslatedNodeID());
    checkRequestAccess(sourceNode, AccessMask.READ);

    final TaggedReader in = createRequestContentReader();
    while (in.next())
    {
      switch (in.getCurrentTag())
      {
      case 3:
        parentNodeId = in.getDouble();
        break;

      case 4:
        nodeName = in.getString();
        break;

      case 22:
        final int options = in.getInt();
        // флаг копирования вместе с дочерними узлами
        copyWithChildren = (options & 0x20) != 0;
        break;

      case 26:
        historyId = in.getDouble();
        break;
      }
    }

    if (nodeName == null)
      throw new InformException("Не задано имя узла");

    if (parentNodeId == 0D)
      parentNodeId = getRootNodeID();

    BasicNode parentNode = MtdEngine.getValidTranslatedNode(parentNodeId);
    checkNodeAccess(
        parentNode, AccessMask.ADD,
        "Недостаточно прав для копирования узла");

    RequestResult result = new RequestResult(this);

    final Connector.Metabase connector = new Connector.Metabase();
    try
    {
      // One timestamp for the whole operation, so every copy gets the same creation and
      // modification time.
      time = System.currentTimeMillis();

      copyNode(sourceNode, connector, parentNode, historyId, nodeName, copyWithChildren);

      // Stays null when copyNode returned early because no history entry was found, and then no
      // node is created.
      if (dependencies != null)
      {
        final Iterator<NodeCopy> it = dependencies.iterator();
        while (it.hasNext())
        {
          final NodeCopy nodeCopy = it.next();
          // Rewrites the references held by the copy and its content through the map, so the id of
          // any copied source becomes the id of its copy, while ids outside the copied set are
          // kept as they are.
          final BasicNode.GenericNodeContent nodeContent = nodeCopy.node.replaceDependencies(dependencies, this, nodeCopy.content, nodeCopy.dslContent);

          MtdEngine.createNewNode(null, connector, nodeCopy.node, null);
          // Content is written only if the binary part or the DSL text is non-empty; a copy with
          // neither gets no setNodeContent call.
          if (nodeContent != null &&
              (!Memory.isVoid(nodeContent.content) || !Strings.isVoid(nodeContent.dslContent)))
          {
            MtdEngine.setNodeContent(ssContext, this, nodeCopy.node.getId(), 0L, nodeContent.content,
                                     nodeContent.dslContent, getUserID(), getSessionID(), security());
          }
        }
      }

      result.getWriter().putDouble(1, record.getId());
    }
    finally
    {
      connector.close();
    }
    result.sendResult();
  }

  /**
   * Builds the in-memory copy of the top node from the source's history entry, stamps it with this
   * request's time, session and user, and starts a fresh Dependencies map with it. It returns
   * without copying anything if the history lookup yields no result. The record field is reused
   * here, so afterwards it holds the copy whose id execute sends back.
   */
  private void copyNode(final Node sourceNode, final Connector connector,
                        final BasicNode parentNode, double historyId, final String name, final boolean withChildren)
      throws InformException, SQLException
  {
    ClosableResult closableResult = null;
    ResultSet resultSet;
    byte[] content;
    String dslContent = null;

    closableResult = MetadataNodeReader.getHistoryEntryResultSet(null, sourceNode.getId(), historyId, connector.connection());
    if (closableResult == null)
      return;

    try
    {
      resultSet = closableResult.getResultSet();
      MetadataNodeReader.loadNodeRecord(resultSet, record);
      record.setCreationTime(time);
      record.setModificationAttributeTime(time);
      record.setSessionId(getSessionID());
      record.setModificationUserId(getUserID());
      content = resultSet.getBlobBytes(resultSet.findColumn("RAW_CONTENT"));
      dslContent = resultSet.getString(resultSet.findColumn("DSL_CONTENT"));
    }
    finally
    {
      closableResult.close();
    }

    record.setId(Core.generateId());
    record.setParentId(parentNode.getId());
    // The copy's name and order number come from the target parent rather than from the source
    // record.
    record.setName(parentNode.getNewChildName(connector, name));
    record.setOrderNo(parentNode.getNewOrderNo(connector));

    MtdEngine.checkNodeRecord(record);

    final Node node = MtdCache.createNodeInstance(record);
    if (record.isAttributesEmpty() == false)
      node.load(null, record.createAttributesReader());
    final Node.CreationArg arg = new Node.CreationArg();
    // clone is set only for this top node; descendant copies leave it at its default.
    arg.clone = true;
    arg.identifier = node.getIdentName();
    arg.name = node.getName();
    arg.refNodeId = node.getRefNodeId();
    node.afterCreateNew(arg);

    dependencies = new Dependencies();
    dependencies.add(new NodeCopy(sourceNode.getId(), node, content, dslContent));

    if (!withChildren)
      return;

    copyChildren(node, sourceNode.getChildren(connector), connector);
  }

  /**
   * Recursively copies each existing child of the source into an in-memory node under the given
   * new parent, adding each copy to the dependencies map under its source id. Children are read at
   * history id 0, and their name and order number are not reassigned here. Ids that no longer
   * resolve to a node are skipped. A child with no history entry makes the method return, so its
   * later siblings and their subtrees are not copied.
   */
  private void copyChildren(final Node parentNode, final double[] children, final Connector connector)
      throws InformException, SQLException
  {
    // its own record: the field keeps the copied node, whose id is the result
    final NodeRecord record = new NodeRecord(NodeStatus.COPIED);
    Node child;
    ClosableResult closableResult;
    for (double childId : children)
    {
      child = MtdEngine.getNode(childId);
      if (child != null)
      {
        // One record object serves every child, so it is cleared before the next entry is loaded.
        record.clear();

        closableResult = MetadataNodeReader.getHistoryEntryResultSet(null, childId, 0, connector.connection());
        byte[] content;
        String dslContent;
        try
        {
          if (closableResult == null)
            return;

          final ResultSet resultSet = closableResult.getResultSet();
          MetadataNodeReader.loadNodeRecord(resultSet, record);
          record.setCreationTime(time);
          record.setModificationAttributeTime(time);
          record.setSessionId(getSessionID());
          record.setModificationUserId(getUserID());
          content = resultSet.getBlobBytes(resultSet.findColumn("RAW_CONTENT"));
          dslContent = resultSet.getString(resultSet.findColumn("DSL_CONTENT"));
        }
        finally
        {
          if (closableResult != null)
            closableResult.close();
        }
        record.setCreationTime(time);
        record.setModificationAttributeTime(time);
        record.setSessionId(getSessionID());
        record.setModificationUserId(getUserID());

        record.setId(Core.generateId());
        record.setParentId(parentNode.getId());
        MtdEngine.checkNodeRecord(record);

        final Node node = MtdCache.createNodeInstance(record);
        if (record.isAttributesEmpty() == false)
          node.load(null, record.createAttributesReader());
        final Node.CreationArg arg = new Node.CreationArg();
        arg.identifier = node.getIdentName();
        arg.name = node.getName();
        arg.refNodeId = node.getRefNodeId();
        node.afterCreateNew(arg);

        // The copy is registered before its own children are processed, so the map is filled
        // parent first.
        dependencies.add(new NodeCopy(childId, node, content, dslContent));

        // Recurses with the new copy as parent, so grandchildren attach to the copied children
        // rather than to the originals.
        copyChildren(node, child.getChildren(connector), connector);
      }
    }
  }

  /**
   * Pairs a source node id with its in-memory copy and the source's raw and DSL content, which
   * execute writes after the copy is created.
   */
  private static class NodeCopy implements DoubleHash.Entry
  {
    final double sourceId;
    Node node;
    byte[] content;
    String dslContent;

    public NodeCopy(final double sourceId, Node node, byte[] content, String dslContent)
    {
      this.sourceId = sourceId;
      this.node = node;
      this.content = content;
      this.dslContent = dslContent;
    }

    @Override
    public double key()
    {
      return sourceId;
    }
  }

  /**
   * Maps source ids to copy ids for replaceDependencies. If node 10 was copied as 57,
   * getCorrelation(10) returns 57, while an id that was not copied, say 99, returns 99 unchanged.
   */
  private static class Dependencies extends DoubleHash<NodeCopy> implements Correlations
  {
    @Override
    public double getCorrelation(double key)
    {
      NodeCopy nodeCopy = get(key);
      if (nodeCopy == null)
        return key;

      return nodeCopy.node.getId();
    }
  }

  private NodeRecord record = new NodeRecord(NodeStatus.COPIED);
  private Dependencies dependencies = null;
  /**
   * Set in execute before copying starts and read by both copy methods.
   */
  private long time;
}
