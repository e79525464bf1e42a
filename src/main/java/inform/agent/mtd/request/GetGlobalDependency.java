/*
 * Computes, for the metadata tree nodes (all of them, or only the node types sent under tag 3),
 * the node ids each one depends on, and streams them back as pairs of tagged parts. A count query
 * first sets the progress maximum. A second query then reads each node's attributes. A symlink
 * takes its target's dependencies. Any other node starts from its attribute dependencies and adds
 * its cached refs when its cached BasicNode is fresh. Nodes without usable cached refs are queued
 * and re-read with their content in batches by processNext, and one progress counter runs across
 * both passes.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderSizeOverflowException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.NodeHashTable;
import inform.common.Base64BinString;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class GetGlobalDependency extends Request {

  public GetGlobalDependency(RequestHeader rq) {
    super(rq, RequestDuration.COMPLEX);
  }

  /**
   * Queued nodes are flushed to processNext whenever this many have accumulated, so each content
   * query binds at most 1000 ids.
   */
  private static final int CONTENT_RECORDS_PREFETCH = 1000;

  /**
   * Advanced once per node written, in both the main pass and processNext, and measured against
   * the maximum taken from the count query.
   */
  private int progress = 0;


  public void execute() throws Throwable {

    // Null means no type filter: it stays null when tag 3 is absent, and appendWhere then adds no
    // where clause.
    int[] types = null;
    TaggedReader in = createRequestContentReader();
    while (in.getNextTag() != 0)
      switch (in.getCurrentTag()) {
        case 3:
          // Tag 3 carries raw little-endian ints, e.g. 8 bytes give two node types.
          types = LittleEndian.toIntArray(in.getRaw());
          break;
      }

    ByteArrayOutputStream result = new ByteArrayOutputStream();
    TaggedWriter out = new TaggedWriter(result);
    // Reused for each row and cleared before use; whenever it is handed to a queued NodeRefsSet, a
    // new set replaces it so the queued entry keeps its own.
    DoubleSet set = new DoubleSet(); 

    DatabaseConnection connection = DatabaseDescriptor.getMetabase().connect(this, "rq:GetGlobalDependency");
    try {

      putRequestStateInstruction("Поиск взаимосвязей...");
      putRequestStateProgressMin(0);
      putRequestStateProgressMax(100);

      // количество найденных объектов
      int count = 0;

      StringBuilder sql = new StringBuilder();
      sql.append("select count(*) from ").append(MetadataNodeReader.mtdTreeTableName);
      appendWhere(sql, types);

      PreparedStatement ps = connection.prepareStatement("rqGetGlobalDependency.count", sql.toString());
      try {

        setWhereParams(sql, types, ps);

        ResultSet rs = ps.executeQuery(ssContext);
        try {
          if (rs.next())
            count = rs.getInt(1);
        } finally {
          rs.close();
        }
      } finally {
        ps.close();
      }

      // Replaces the provisional maximum of 100; stays 0 if the count query returned no row.
      putRequestStateProgressMax(count);

      NodeHashTable cache = MtdEngine.getMtdCache().getNodes();

      Collection<NodeRefsSet> next = new ArrayList<NodeRefsSet>(); // в этот список будем закидывать узлы, для которых не удалось взять зависимости из кэша

      // если указаны типы узлов, то поиск выполняется по ним
      sql.setLength(0);
      // Uses the same filter helpers as the count query, so the rows read are the ones the
      // progress maximum was sized for.
      sql.append("select ")
        .append("ID").append(',')
        .append("NODE_TYPE").append(',')
        .append("MOD_CONTENT_TIME").append(',')
        .append("ATTRS_B64")
        .append(" from ").append(MetadataNodeReader.mtdTreeTableName);

      appendWhere(sql, types);

      ps = connection.prepareStatement("rqGetGlobalDependency.meta", sql.toString());
      try {

        setWhereParams(sql, types, ps);

        ResultSet rs = ps.executeQuery(ssContext);
        try {

          int colId = rs.findColumn("ID");
          int colType = rs.findColumn("NODE_TYPE");
          int colModTime = rs.findColumn("MOD_CONTENT_TIME");
          int colAttrs64 = rs.findColumn("ATTRS_B64");

          while (rs.next()) {

            idle();

            // Read before the try so the wrapped error can name the node.
            double id = rs.getDouble(colId);
            try {

              double typeId = rs.getInt(colType);
              Timestamp time = rs.getTimestamp(colModTime);
              // A null modification time becomes 0, which is what the cache freshness check
              // receives.
              long mtime = time == null ? 0L : time.getTime();

              byte[] attrs = Base64BinString.Decode(rs.getString(colAttrs64));

              set.clear();

              // для REF нет готовых зависимостей. Зависимость единственная - тот узел, на который он ссылается
              // однако эту зависимость можно достать из самих атрибутов.
              // Зависимости рассматриваемого узла формируются опираясь на нее
              if (typeId == NodeType.SYMLINK) {
                // A zero target id adds nothing, so the symlink is written with an empty
                // dependency array.
                double refNodeId = MetadataNodeReader.extractRefNode(attrs);
                if (refNodeId != 0)
                  NodeDependeceEngine.getNodeDependencies(refNodeId, set);

                putRequestStateProgressPosition(++progress);

                writeResultPart(out, id, set);
                // Skips attribute and content parsing: a symlink's only dependencies are those of
                // its target.
                continue;
              }

              // Attribute dependencies are gathered first for every non-symlink row, so both the
              // cached and the queued path build on them.
              NodeDependeceEngine.parseAttributeForDependencies(new TaggedReader(attrs), set);

              // контент узла разбираем только в случае если он закэширован
              Node n = cache.get(id);

              // нужен актуальный кэш, чтобы не читать BLOB из БД. Грузить его в память сразу - не выход.
              // Далее вычитываем (по пачкам) узлы без кэша из базы и вызываем у них findAndCacheRefs
              if (!(n instanceof BasicNode)) {
                if (n != null)
                  Core.logger.warn("Unexpected {}", n.getClass().getName());
                next.add(new NodeRefsSet(id, set));
                // The queued entry now owns the previous set.
                set = new DoubleSet();
              } else { // BasicNode

                double[] refs = null;
                try {
                  // A null result sends the node to the queue; on a size overflow the error is
                  // logged and refs stays null, so the node is also queued for a content re-read.
                  refs = ((BasicNode) n).tryGetFreshCachedRefs(mtime);
                } catch (TaggedReaderSizeOverflowException ex) {
                  String msg = ex.getMessage() + ":\nузел с ошибочным таговым потоком " + id;
                  Core.logger.error(msg);
                }

                if (refs == null) { // отсутствие кеша
                  next.add(new NodeRefsSet(id, set));
                  set = new DoubleSet();
                  continue;
                }

                for (double r : refs)
                  set.add(r);

                putRequestStateProgressPosition(++progress);

                writeResultPart(out, id, set);
              }

            } catch (Throwable ex) {
              // Any failure aborts the whole request, with the node id truncated to a whole number
              // in the detail.
              throw InformException.detail(InformException.wrap(ex, "Ошибка построения взаимосвязей узов"), "узел: " + (long) id);
            }
          } // while
        } finally {
          rs.close();
        }
      } finally {
        ps.close();
      }

      // Keyed by node id so processNext can match the rows it reads back to their queued entries.
      DoubleHash<NodeRefsSet> current = new DoubleHash<NodeRefsSet>();
      for (NodeRefsSet n : next)
        try {
          current.add(n);
          // E.g. 2500 queued nodes are processed as batches of 1000 and 1000, and the remaining
          // 500 go to the tail call after the loop.
          if (current.size() == CONTENT_RECORDS_PREFETCH) {
            processNext(current, connection, cache, out);
            current.clear();
          }
        } catch (Throwable ex) {
          throw InformException.detail(InformException.wrap(ex, "Ошибка построения взаимосвязей узов"), "узел: " + (long) n.nodeId);
        }

      // Handles the last, partial batch.
      if (!current.empty())
        processNext(current, connection, cache, out);

    } finally {
      connection.close();
    }

    // The writer is flushed first so its buffered tags reach the stream before the stream's
    // buffer, limited to its size, is sent.
    out.flush();
    sendResult(result.internalBuffer(), result.size());
  }

  /**
   * Appends one placeholder per type, e.g. {3, 7} gives " where NODE_TYPE in (?,?)"; a null or
   * empty array adds nothing.
   */
  private static void appendWhere(StringBuilder sql, int[] types) {
    if (types == null) return;
    if (types.length == 0) return;
    sql.append(" where ").append("NODE_TYPE").append(" in (");
    int l = types.length;
    for (int i = 0; i != l; i++) {
      if (i != 0) sql.append(',');
      sql.append('?');
    }
    sql.append(')');
  }

  /**
   * Binds the types to placeholders 1..n in array order, so it must be given the same array that
   * appendWhere used.
   */
  private static void setWhereParams(StringBuilder sql, int[] types, PreparedStatement ps) throws SQLException {
    if (types == null) return;
    int l = types.length;
    for (int i = 0; i != l; i++)
      ps.setInt(i + 1, types[i]);
  }

  /**
   * A queued node together with the dependency set taken from its attributes; key() lets
   * DoubleHash index it by node id.
   */
  private static class NodeRefsSet implements DoubleHash.Entry {
    final double nodeId;
    final DoubleSet set;
    NodeRefsSet(double nodeId, DoubleSet set) {
      this.nodeId = nodeId;
      this.set = set;
    }
    public double key() {
      return nodeId;
    }
  }

  /**
   * Reads the content of one batch of queued nodes, merges the dependencies found there into each
   * entry's set, and writes one result part per row returned.
   */
  private void processNext(DoubleHash<NodeRefsSet> nodes, DatabaseConnection connection, NodeHashTable cache, TaggedWriter out) throws SQLException, IOException {

    StringBuilder sql = new StringBuilder();
    sql.append("select ")
      .append("ID").append(',')
      .append("MOD_CONTENT_TIME").append(',')
      .append("RAW_CONTENT").append(',')
      .append("DSL_CONTENT")
    .append(" from ").append(MetadataNodeReader.mtdTreeTableName)
    .append(" where ").append("ID").append(" in (");

    // One placeholder per queued node, e.g. three nodes give "in (?,?,?)".
    int l = nodes.size();
    for (int i = 0; i != l; i++) {
      if (i != 0) sql.append(',');
      sql.append('?');
    }
    sql.append(')');

    PreparedStatement ps = connection.prepareStatement("rqGetGlobalDependency.next", sql.toString());
    try {

      int idx = 0;
      // Placeholders are filled 1..l in the hash's iteration order; each row is matched back by
      // its ID column, so that order does not matter.
      for (NodeRefsSet n : nodes)
        ps.setDouble(++idx, n.nodeId);

      ResultSet rs = ps.executeQuery(ssContext);
      try {

        int colId = rs.findColumn("ID");
        int colModTime = rs.findColumn("MOD_CONTENT_TIME");
        int colContent = rs.findColumn("RAW_CONTENT");
        int colDslContent = rs.findColumn("DSL_CONTENT");

        while (rs.next()) {

          idle();

          double id = rs.getDouble(colId);
          try {
            Timestamp time = rs.getTimestamp(colModTime);
            long mtime = time == null ? 0 : time.getTime();
            byte[] content = rs.getBlobBytes(colContent);
            String dslContent = rs.getString(colDslContent);

              NodeRefsSet n = nodes.get(id);
              // Rows whose id is not in this batch are skipped.
              if (n == null)
                continue;

            // Without content, only the attribute dependencies are written.
            if (content == null || content.length == 0) {
              putRequestStateProgressPosition(++progress);
              writeResultPart(out, id, n.set);
              continue;
            }

              Node node = cache.get(id);
              // For a cached BasicNode the refs come from findAndCacheRefs; on a size overflow the
              // error is logged and deps stays empty, leaving only the attribute dependencies.
              if (node instanceof BasicNode) {

                double[] deps = Empty.doubleArray;
                try {
                  deps = ((BasicNode)node).findAndCacheRefs(mtime, content, dslContent);
                } catch (TaggedReaderSizeOverflowException ex) {
                  String msg = ex.getMessage() + ":\nузел с ошибочным таговым потоком " + id;
                  Core.logger.error(msg);
                }

                for (double d : deps)
                  n.set.add(d);

              } else { // parsing by simple method

                // Nodes not cached as BasicNode are parsed straight from the content stream into
                // the set.
                try {
                  NodeDependeceEngine.parseContentForDependencies(new TaggedReader(content), n.set);
                } catch (TaggedReaderSizeOverflowException ex) {
                  String msg = ex.getMessage() + ":\nузел с ошибочным таговым потоком " + id;
                  Core.logger.error(msg);
                }
              }

              putRequestStateProgressPosition(++progress);

              writeResultPart(out, id, n.set);

          } catch (Throwable ex) {
            throw InformException.detail(InformException.wrap(ex, "Ошибка построения взаимосвязей узов"), "узел: " + (long) id);
          }
        }

      } finally {
        rs.close();
      }

    } finally {
      ps.close();
    }

  }

  /**
   * Each result part is a tag-5 double node id followed by tag 2 holding the set's ids as
   * little-endian doubles.
   */
  private static void writeResultPart(TaggedWriter out, double nodeId, DoubleSet set) throws IOException {
    out.putDouble(5, nodeId);
    out.putRaw(2, LittleEndian.doubleArrayToBinary(set.toArray()));
  }

}
