/*
 * Serves a request for the access-rights change history of user, group and role accounts within a
 * date range, and exposes the same history building through public static methods. execute decodes
 * the filter from tagged request content, takes the account ids from getNodes (or the single
 * requested id), calls getNodeAccessRightsHistory for each and writes every nonempty history as a
 * tagged record. For log-backed nodes that method loads one snapshot from before the start date
 * plus every snapshot in range, and diffGroups turns each adjacent pair into RoleModification
 * records. For a virtual user, when the log path is not forced, it replays audit rows of the users
 * table against a running previous state. getProps, getConstants and diff render property and
 * constant changes as text.
 */
package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.Security;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.scripts.SSContext;
import inform.common.Base64BinString;
import inform.common.Empty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A Request whose execute reads the filter, collects histories and sends them back as one tagged
 * buffer, or sends an error text instead.
 */
public class GetUserAccessRightsHistory extends Request
{
  public GetUserAccessRightsHistory(RequestHeader hdr)
  {
    super(hdr, RequestDuration.DATA_ACCESS);
  }

  /**
   * Tags of the incoming request content. Tag 4 carries the operation codes below as a
   * little-endian int array.
   */
  private static final int TAG_ARHISTORY_START_DATE = 1;
  private static final int TAG_ARHISTORY_END_DATE = 2;
  private static final int TAG_ARHISTORY_USER = 3;
  private static final int TAG_ARHISTORY_OPERATIONS = 4;

  /**
   * Filter shared by execute and the static history builders. startDate is required by execute,
   * endDate is optional and bounds the range inclusively, and a null operations array means every
   * operation passes includeOperation.
   */
  public static class UserAccessRightsHistorFilter
  {
    public Timestamp startDate;
    public Timestamp endDate;
    public int[] operations;
    /**
     * -1 means no particular account: execute then reports on every node that getNodes finds.
     */
    public double userId;
  }

  /**
   * Tags of one node record in the response. They reuse numbers 3 and 4 from the request tags,
   * which is possible because they belong to a different message.
   */
  private static final int TAG_ARHISTORY_NODE_ID = 3;
  private static final int TAG_ARHISTORY_NODE_NAME = 4;
  private static final int TAG_ARHISTORY_TYPE = 5;
  private static final int TAG_ARHISTORY_NODE_DELETED = 6;
  private static final int TAG_ARHISTORY_MODIFICATIONS = 7;

  /**
   * Tags inside the nested modifications stream written under TAG_ARHISTORY_MODIFICATIONS, one
   * group of five tags per RoleModification.
   */
  private static final int TAG_ARHISTORY_MOD_TIME = 1;
  private static final int TAG_ARHISTORY_MOD_USER_ID = 2;
  private static final int TAG_ARHISTORY_MOD_ROLE = 3;
  private static final int TAG_ARHISTORY_MOD_OPERATION = 4;
  private static final int TAG_ARHISTORY_MOD_COMMENT = 5;

  /**
   * Result for one account: its identity copied from the entry it was built from, plus the list of
   * reported changes in the order they were detected.
   */
  public static class UserARsHistory
  {
    public final double nodeId;
    public final int nodeType;
    public final String nodeName;
    final boolean deleted;
    public final ArrayList<RoleModification> mods = new ArrayList<>();

    UserARsHistory(UserAccessRightsEntry e)
    {
      nodeId = e.nodeId;
      nodeType = e.nodeType;
      nodeName = e.nodeName;
      deleted = e.deleted;
    }
  }

  /**
   * Operation codes stored in RoleModification.operation; clients pass them in
   * TAG_ARHISTORY_OPERATIONS to select what is reported. PASS_CHANGING, LOCKED and UNLOCKED are
   * added without consulting that filter wherever they are produced.
   */
  public static final int DELETED = 1;
  public static final int ADDED = 2;
  public static final int LOCKED = 3;
  public static final int UNLOCKED = 4;
  public static final int PASS_CHANGING = 5;
  public static final int CONST_CHANGING = 6;
  public static final int START_CHANGING = 7;
  public static final int PRIVATE_CHANGING = 8;

  /**
   * One reported change, stamped with the time and acting user of the snapshot in which it was
   * detected. group names the added or removed group and is otherwise -1.
   */
  public static class RoleModification
  {
    public final double modTime;
    public final double modUserId;
    public final double group;
    public final int operation;
    public final String comment;

    RoleModification(AccessRightsModifications mod, int operation,
                     String comment, double group)
    {
      this.modTime = mod.modTime;
      this.modUserId = mod.modUserId;
      this.operation = operation;
      this.comment = comment;
      this.group = group;
    }
    /**
     * Used for every change that is not a group membership change, so group is -1.
     */
    RoleModification(AccessRightsModifications mod, int operation,
                     String comment)
    {
      this(mod, operation, comment, -1);
    }

  }

  /**
   * Intermediate list of state snapshots for one account, filled in ascending time order so that
   * diffGroups can compare neighbours. deleted is true when the account is no longer known to
   * MtdEngine and its type and name were taken from a log row.
   */
  public static class UserAccessRightsEntry
  {
    double nodeId;
    int nodeType;
    String nodeName;
    boolean deleted;
    ArrayList<AccessRightsModifications> mods = new ArrayList<>();
  }

  /**
   * Full security state of an account at one moment: password hash, property and constant blobs,
   * startup settings, lock flag and group ids. The changes reported are the differences between
   * two of these.
   */
  public static class AccessRightsModifications
  {
    /**
     * Each instance gets its own hash array, because readers either fill it in place for exactly
     * its length or replace it with a new array.
     */
    byte[] securityHash = Security.newMD5Hash();
    byte[] props;
    byte[] constants;

    boolean inheritedStartup;
    double rootNode;
    double startNode;

    boolean isLocked;
    double modTime;
    double modUserId;

    double[] groups = Empty.doubleArray;

  }

  /**
   * Errors while reading the request propagate to the caller; errors while collecting histories
   * are logged and returned to the client as the exception message.
   */
  @Override
  public void execute() throws Throwable
  {
    final TaggedReader in = createRequestContentReader();
    final UserAccessRightsHistorFilter filter = new UserAccessRightsHistorFilter();
    filter.userId = -1;
    // Reads tags until getNextTag returns 0; tags not listed here are skipped.
    for (; in.getNextTag() != 0;)
    {
      switch (in.getCurrentTag())
      {
        case TAG_ARHISTORY_START_DATE:
          filter.startDate = new Timestamp(in.getDate(this).getTime());
          break;
        case TAG_ARHISTORY_END_DATE:
          filter.endDate = new Timestamp(in.getDate(this).getTime());
          break;
        case TAG_ARHISTORY_USER:
          filter.userId = in.getDouble();
          break;
        case TAG_ARHISTORY_OPERATIONS:
          // The raw bytes are reinterpreted as consecutive little-endian ints, each an operation
          // code such as ADDED = 2.
          filter.operations = LittleEndian.toIntArray(in.getRaw());
          break;
      }
    }
    // Both queries compare OP_TIME with startDate, so without it no range can be formed.
    if (filter.startDate == null){
      sendError("Не задана начальная дата!", "");
      return;
    }
    final ByteArrayOutputStream result = new ByteArrayOutputStream();
    final TaggedWriter out = new TaggedWriter(result);

    try
    {
      // The default -1 selects every node from getNodes. forceMeta is true on both paths, so
      // virtual users are also read from the metadata log here.
      if (filter.userId == -1) {
        for (Cursor.Double c : getNodes(null, filter))
        {
          UserARsHistory history = getNodeAccessRightsHistory(null, c.value, filter, true);
          // getNodeAccessRightsHistory returns null when fewer than two snapshots exist, and a
          // history with no mods when nothing passed the filter; neither is written.
          if (history != null && !history.mods.isEmpty())
          {
            storeRolesModification(out, history);
          }
        }
      }
      else {
        UserARsHistory history = getNodeAccessRightsHistory(null, filter.userId, filter, true);
        if (history != null && !history.mods.isEmpty())
          storeRolesModification(out, history);
      }

    } catch(Exception e)
    {
      Core.logger.error(null, e);
      sendError(e.getMessage(), "");
      return;
    }
    // Flushes the writer so that result holds every written tag before its buffer is sent.
    out.flush();

    // The internal buffer can be longer than the data, so only size bytes of it are sent.
    sendResult(result.internalBuffer(), result.size());
  }

  /**
   * Returns each distinct user, group or role id that has a log row with operation code 4 or 2 at
   * or after startDate and, when endDate is set, at or before it. The per-node history reads codes
   * 4, 2 and 1, so a node whose only rows in range carry code 1 is not listed here.
   */
  public static DoubleList getNodes(final SSContext ssContext,
                                    final UserAccessRightsHistorFilter filter) throws InformException, SQLException
  {
    DoubleList result = new DoubleList(1);
    final DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
    final DatabaseConnection c = dd.connectPrivileged("rq:GetUserAccessRightsHistory::getNodes");
    try
    {
      StringBuilder sql = new StringBuilder(
          "SELECT DISTINCT NODE_ID FROM " + MetadataNodeReader.mtdTreeLogTableName + " WHERE ");
      sql.append("OP_CODE IN (").append(4).append(
          ", ").append(2).append(") ");
      sql.append(" AND NODE_TYPE IN ( ").append(NodeType.USER).append(
          ", ").append(NodeType.USER_GROUP).append(',').append(NodeType.ROLE).append(") ");
      sql.append(" AND ").append("OP_TIME >= ?");
      if (filter.endDate != null)
        sql.append(" AND OP_TIME <= ? ");

      // Placeholders are numbered in the order they appear in the text: 1 is always the start date
      // and 2 exists only when the end date clause was appended.
      PreparedStatement ps = c.prepareStatement(
          "GetAccessRightsHistory: getNodes", sql.toString());
      ps.setTimestamp(1, filter.startDate);
      if (filter.endDate != null)
        ps.setTimestamp(2, filter.endDate);

      try
      {
        ResultSet rs = ps.executeQuery(ssContext);
        try
        {
          while (rs.next())
            result.add(rs.getDouble(1));
        } finally
        {
          rs.close();
        }
      } finally
      {
        ps.close();
      }
    } finally
    {
      c.close();
    }
    return result;
  }

  // numeric audit fields: locked, inherited startup, root node, start node
  private final static int[] HISTORY_UTFS = {
      4,
      14,
      15,
      16
  };

  /**
   * Получает историю изменения прав пользователя.
   */
  public static UserARsHistory getNodeAccessRightsHistory(final SSContext ssContext,
      final double nodeId, final UserAccessRightsHistorFilter filter, boolean forceMeta)
      throws InformException, SQLException, IOException, TaggedReaderException
  {
    // The node is resolved in MtdEngine first; when it is unknown, type and name come from the
    // first log row found and the entry is marked deleted. The method then reads a baseline plus
    // in-range snapshots and lets diffGroups compare them, or for a virtual user with forceMeta
    // false builds the result directly from the audit tables.
    UserAccessRightsEntry entry = null;
    final AccountNode node = MtdEngine.getAccountNode(nodeId);
    if (node != null)
    {
      entry = new UserAccessRightsEntry();
      entry.nodeId = nodeId;
      entry.deleted = false;
      entry.nodeType = node.getType();
      entry.nodeName = node.getName();
    }
    final DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
    final DatabaseConnection c = dd.connectPrivileged(
        "rq:GetUserAccessRightsHistory::getNodeAccessRightsHistory");
    try
    {
      // Virtual users are read from the log only when forceMeta is set; otherwise the else branch
      // replays the audit tables.
      if (forceMeta || !(node instanceof VirtualUser))
      { // expect for not virtual user we have to read log table
        final String selFlds = String.format("%s, %s, %s, %s, %s, %s ",
            "OP_TIME",
            "NODE_TYPE", "NODE_NAME",
            "USER_ID", "ATTRS_B64",
            "RAW_CONTENT");
        // Subquery for the time of the latest log row of this node strictly before the start date.
        // Its row becomes the baseline, so that a change at the first in-range row has something
        // to be compared with.
        final String subSQL = String.format(
            "SELECT MAX(%s) FROM %s WHERE %s = ? AND %s < ? ",
            "OP_TIME", MetadataNodeReader.mtdTreeLogTableName,
            "NODE_ID", "OP_TIME");
        StringBuilder sql = new StringBuilder(
            "SELECT " + selFlds + "FROM " + MetadataNodeReader.mtdTreeLogTableName);
        // Picks the row or rows of this node at exactly that latest time; only the first of them
        // is used.
        sql.append(" WHERE OP_TIME = ALL(").append(subSQL).append(") AND NODE_ID = ? ORDER BY OP_TIME DESC");

        PreparedStatement ps = c.prepareStatement(
            "GetAccessRightsHistory: getNodeAccessRightsHistory[" + nodeId + "]", sql.toString());
        // Parameters follow their order in the text: 1 and 2 belong to the subquery, 3 to the
        // outer NODE_ID test.
        ps.setDouble(1, nodeId);
        ps.setTimestamp(2, filter.startDate);
        ps.setDouble(3, nodeId);

        try
        {
          ResultSet rs = ps.executeQuery(ssContext);
          try
          {
            // A single baseline is enough: diffGroups compares only adjacent snapshots.
            if (rs.next())
            {
              if (entry == null)
              {
                entry = new UserAccessRightsEntry();
                entry.nodeId = nodeId;
                entry.deleted = true;
                entry.nodeType = rs.getInt(2);
                entry.nodeName = rs.getString(3);
              }

              final double modTime = rs.getDateTime(1);
              final double modUserId = rs.getDouble(4);
              // ATTRS_B64 is Base64 text decoded to the tagged attribute blob, and RAW_CONTENT is
              // the node's raw tagged content; getModsByContent reads both.
              final byte[] content = Base64BinString.Decode(rs.getString(5));
              final byte[] raw_content = rs.getBlobBytes(6);
              final AccessRightsModifications mods = getModsByContent(content, raw_content);
              mods.modTime = modTime;
              mods.modUserId = modUserId;
              entry.mods.add(mods);
            }
          } finally
          {
            rs.close();
          }
        } finally
        {
          ps.close();
        }
        // Second query: the in-range rows with operation codes 4, 2 or 1, appended after the
        // baseline.
        sql = new StringBuilder(
                "SELECT " + selFlds + " FROM " + MetadataNodeReader.mtdTreeLogTableName + " WHERE ").
            append("OP_CODE IN (").
            append(4).append(", ").append(2).append(", ").
            append(1).append(") ");
        sql.append(" AND NODE_ID = ? AND OP_TIME >= ?");
        if (filter.endDate != null)
          sql.append(" AND OP_TIME <= ? ");
        // Ascending order is required because diffGroups treats each element as the state that
        // follows the one before it.
        sql.append(" ORDER BY OP_TIME ASC");

        ps = c.prepareStatement(
            "GetAccessRightsHistory: getNodeAccessRightsHistory", sql.toString());
        ps.setDouble(1, nodeId);
        ps.setTimestamp(2, filter.startDate);
        if (filter.endDate != null)
          ps.setTimestamp(3, filter.endDate);

        try
        {
          ResultSet rs = ps.executeQuery(ssContext);
          try
          {
            while (rs.next())
            {
              if (entry == null)
              {
                entry = new UserAccessRightsEntry();
                entry.nodeId = nodeId;
                entry.deleted = true;
                entry.nodeType = rs.getInt(2);
                entry.nodeName = rs.getString(3);
              }

              final double modTime = rs.getDateTime(1);
              final double modUserId = rs.getDouble(4);
              final byte[] content = Base64BinString.Decode(rs.getString(5));
              final byte[] raw_content = rs.getBlobBytes(6);
              final AccessRightsModifications mods = getModsByContent(content, raw_content);
              mods.modTime = modTime;
              mods.modUserId = modUserId;
              entry.mods.add(mods);
            }
          } finally
          {
            rs.close();
          }
        } finally
        {
          ps.close();
        }
      }
      else // node instanceof VirtualUser
      {
        // node is known to be non-null here because a VirtualUser was found, so entry was filled
        // above.
        assert entry != null;
        UserARsHistory result = new GetUserAccessRightsHistory.UserARsHistory(entry);

        SqlStringBuilder sql;
        PreparedStatement ps;

        // The users table in the server node's database holds the virtual users whose audited
        // field changes are read below.
        final UsersTable ut = new UsersTable(MtdEngine.serverNode().descriptor(), true);

        double rid = node.getId();
        // When field 0 is not the primary key, the audit record id is the primary key value of the
        // row whose field 0 equals the node id. If no row matches, rid keeps the node id.
        if (ut.field(0) != ut.pkfield())
        {
          // fetch user ID
          sql = new SqlStringBuilder();
          sql.append("select ").append(ut.pkfield()).append(" from ").appendFull(ut.table()).
              append(" where ").append(ut.validField(0)).append("=?");
          ps = c.prepareStatement("resolveUserPK", sql.toString());
          try
          {
            ps.setDouble(1, rid);
            ResultSet rs = ps.executeQuery(ssContext);
            try
            {
              if (rs.next()) rid = rs.getDouble(1);
            } finally { rs.close(); }
          } finally { ps.close(); }
        }

        final DatabaseDescriptor db_c = ut.table().getDatabaseDescriptor();

        // Union of the blob audit rows for users field 3 (tagged utf 3) and, further on, the
        // numeric audit rows for each of fields 4, 14, 15 and 16 that the table defines. Each part
        // yields utf, time, user, blob value, number value, table id and record id in that column
        // order.
        sql = new SqlStringBuilder();
        // starting union
        sql.append("select * from (").
          append(" select ").append(3).append(" as utf,").
          append(TableDataAudit.DATA_AUDIT_TIME_FIELD).append(',').append(TableDataAudit.DATA_AUDIT_USER_ID_FIELD).append(',').
          append(TableDataAudit.DATA_AUDIT_BLOB_VALUE_FIELD).append(",null,").
          append(TableDataAudit.DATA_AUDIT_TABLE_ID_FIELD).append(',').append(TableDataAudit.DATA_AUDIT_RECORD_ID_FIELD).
          append(" from ");  db_c.appendDetailAuditTableRawName(TableDataAudit.getSystemChangelogBlobDescriptor().getRawName(), sql.getBuilder());
        sql.append(" where ").append(TableDataAudit.DATA_AUDIT_FIELD_ID_FIELD).append('=').append(ut.validField(3).getId());
        // numeric union
        for (int utf : HISTORY_UTFS)
        {
          // Fields the users table lacks are left out of the union entirely.
          FieldDescriptor fd = ut.field(utf);
          if (fd != null)
          {
            sql.append(" union all").
              append(" select ").append(utf).append(" as utf,").
              append(TableDataAudit.DATA_AUDIT_TIME_FIELD).append(',').append(TableDataAudit.DATA_AUDIT_USER_ID_FIELD).append(",null,").
              append(TableDataAudit.DATA_AUDIT_NUMBER_VALUE_FIELD).append(',').
              append(TableDataAudit.DATA_AUDIT_TABLE_ID_FIELD).append(',').append(TableDataAudit.DATA_AUDIT_RECORD_ID_FIELD).
              append(" from ");  db_c.appendDetailAuditTableRawName(TableDataAudit.getSystemChangelogValDescriptor().getRawName(), sql.getBuilder());
            sql.append(" where ").append(TableDataAudit.DATA_AUDIT_FIELD_ID_FIELD).append('=').append(fd.getId());
          }
        }
        // finishing union
        sql.append(") t where ").append(TableDataAudit.DATA_AUDIT_TABLE_ID_FIELD).append('=').append(ut.table().getNodeId()).
          append(" and ").append(TableDataAudit.DATA_AUDIT_RECORD_ID_FIELD).append("=?");
        // Rows are matched on table and record id alone, so every audited change of this user is
        // read; the only filter applied below is the operations list.
        String sqlpfx = sql.toString();

        sql = new SqlStringBuilder();
        // At equal times the higher utf comes first, so numeric startup and lock rows (16, 15, 14,
        // 4) are applied before the blob row (3) of the same moment.
        sql.append(sqlpfx).append(" order by ").
          append(TableDataAudit.DATA_AUDIT_TIME_FIELD).append(" ASC ").append(", utf DESC"); // при равном времени - по убыванию utf

        ps = c.prepareStatement("getEntries", sql.toString());
        try
        {
          AccessRightsModifications prev, curr;
          boolean recordStartup = false;
          ps.setDouble(1, rid);
          ResultSet rs = ps.executeQuery(ssContext);
          try
          {
            // Running state, starting from a default snapshot. Blob rows replace it as a whole,
            // while numeric rows update single fields of it in place.
            prev = new AccessRightsModifications();

            while (rs.next())
            {
              int utf = rs.getInt(1);
              curr = new AccessRightsModifications();

              // Only the numerically audited fields are inherited from prev; groups, props,
              // constants and the hash come only from a blob row.
              curr.isLocked = prev.isLocked;
              curr.inheritedStartup = prev.inheritedStartup;
              curr.rootNode = prev.rootNode;
              curr.startNode = prev.startNode;

              curr.modTime = rs.getDateTime(2);
              curr.modUserId = rs.getDouble(3);

              switch (utf)
              {
                case 3:
                {
                  // Until a numeric startup field has been seen, startup is taken from the blob:
                  // inherited unless fillModsByRawContent finds tag 83 and clears it.
                  if (!recordStartup) curr.inheritedStartup = true;

                  fillModsByRawContent(curr, rs.getBlobBytes(4));

                  // Password hash change; reported without consulting the operations filter.
                  if (!Arrays.equals(prev.securityHash, curr.securityHash))
                    result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr, GetUserAccessRightsHistory.PASS_CHANGING, null));

                  // Both blobs are rendered as label-to-value maps and diffed, so a byte change
                  // that renders to identical text yields an empty comment and nothing is
                  // reported.
                  if (includeOperation(filter.operations, GetUserAccessRightsHistory.PRIVATE_CHANGING)
                    && !Arrays.equals(prev.props, curr.props)) // proc. props changing
                  {
                    String comm = GetUserAccessRightsHistory.diff("", GetUserAccessRightsHistory.getProps(prev.props), GetUserAccessRightsHistory.getProps(curr.props));
                    if (!comm.isEmpty())
                      result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr, GetUserAccessRightsHistory.PRIVATE_CHANGING, comm));
                  }

                  if (includeOperation(filter.operations, GetUserAccessRightsHistory.CONST_CHANGING)
                      && !Arrays.equals(prev.constants, curr.constants)) // proc. constants changing
                  {
                    String comm = GetUserAccessRightsHistory.diff("Константа", GetUserAccessRightsHistory.getConstants(prev.constants), GetUserAccessRightsHistory.getConstants(curr.constants));
                    if (!comm.isEmpty())
                      result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr, GetUserAccessRightsHistory.CONST_CHANGING, comm));
                  }

                  // After any numeric field 14, 15 or 16 row has set recordStartup, startup
                  // changes are reported only from those numeric rows and no longer from blobs.
                  if (includeOperation(filter.operations, GetUserAccessRightsHistory.START_CHANGING)
                      && !recordStartup)
                  {
                    if (prev.inheritedStartup != curr.inheritedStartup) // node inheritance
                    {
                      if (curr.inheritedStartup)
                        result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr,
                            GetUserAccessRightsHistory.START_CHANGING, "наследование от группы ДА"));
                      else
                        result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr,
                            GetUserAccessRightsHistory.START_CHANGING, "наследование от группы НЕТ"));
                    }

                    if (prev.rootNode != curr.rootNode && !recordStartup)
                      result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr,
                          GetUserAccessRightsHistory.START_CHANGING, String.format("корневой узел '%.0f' => '%.0f'", prev.rootNode, curr.rootNode))); // Changing of root node

                    if (prev.startNode != curr.startNode && !recordStartup)
                      result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr,
                          GetUserAccessRightsHistory.START_CHANGING, String.format("старовый узел '%.0f' => '%.0f'", prev.startNode, curr.startNode))); // Changing of start node
                  }

                  // A group in prev that is absent from curr is reported as DELETED, and the loop
                  // below reports the reverse as ADDED. Example: prev {10, 20} and curr {20, 30}
                  // yield DELETED for 10 and ADDED for 30.
                  if (includeOperation(filter.operations, GetUserAccessRightsHistory.DELETED)) // Deletion role
                  {
                    for (int j = 0; j < prev.groups.length; j++)
                    {
                      boolean del = true;
                      for (int k = 0; k < curr.groups.length; k++)
                      {
                        if (prev.groups[j] == curr.groups[k])
                        {
                          del = false;
                          break;
                        }
                      }
                      if (del)
                        result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr, GetUserAccessRightsHistory.DELETED, null, prev.groups[j]));
                    }
                  }

                  if (includeOperation(filter.operations, GetUserAccessRightsHistory.ADDED)) // Added role
                  {
                    for (int j = 0; j < curr.groups.length; j++)
                    {
                      boolean add = true;
                      for (int k = 0; k < prev.groups.length; k++)
                      {
                        if (curr.groups[j] == prev.groups[k])
                        {
                          add = false;
                          break;
                        }
                      }
                      if (add)
                        result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr, GetUserAccessRightsHistory.ADDED, null, curr.groups[j]));
                    }
                  }

                  // Only a blob row becomes the new full snapshot; numeric rows just patch prev.
                  prev = curr;
                  break;
                }

                // A null number counts as locked. A change in either direction is reported without
                // consulting the operations filter.
                case 4:
                  curr.isLocked = rs.getDouble(5) != 0;
                  if (rs.wasNull()) curr.isLocked = true;

                  if (prev.isLocked != curr.isLocked)
                    result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr, curr.isLocked ? GetUserAccessRightsHistory.LOCKED : GetUserAccessRightsHistory.UNLOCKED, null));
                  prev.isLocked = curr.isLocked;
                  break;

                // Even when START_CHANGING is filtered out, the row still switches off blob-based
                // startup reporting.
                case 14:
                  recordStartup = true;

                  if (!includeOperation(filter.operations, GetUserAccessRightsHistory.START_CHANGING)) break;

                  double v = rs.getDouble(5);
                  if (rs.wasNull()) break;

                  curr.inheritedStartup = v != 0;

                  if (prev.inheritedStartup != curr.inheritedStartup) // node inheritance
                  {
                    if (curr.inheritedStartup)
                      result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr,
                          GetUserAccessRightsHistory.START_CHANGING, "наследование от группы ДА"));
                    else
                      result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr,
                          GetUserAccessRightsHistory.START_CHANGING, "наследование от группы НЕТ"));
                  }

                  prev.inheritedStartup = curr.inheritedStartup;

                  break;

                case 15:
                {
                  recordStartup = true;

                  // Root and start node rows are ignored while startup is inherited, using the
                  // flag carried over from prev.
                  if (!includeOperation(filter.operations, GetUserAccessRightsHistory.START_CHANGING)
                      || curr.inheritedStartup)
                    break;

                  v = rs.getDouble(5);
                  if (rs.wasNull()) break;
                  curr.rootNode = v;
                  if (prev.rootNode != curr.rootNode) //  корневой узел
                    result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr,
                        GetUserAccessRightsHistory.START_CHANGING, String.format("корневой узел '%.0f' => '%.0f'", prev.rootNode, curr.rootNode))); // Changing of root node

                  prev.rootNode = curr.rootNode;

                  break;
                }
                case 16:
                {
                  recordStartup = true;

                  if (!includeOperation(filter.operations, GetUserAccessRightsHistory.START_CHANGING)
                      || curr.inheritedStartup)
                    break;

                  double cv = rs.getDouble(5);
                  if (rs.wasNull()) break;
                  curr.startNode = cv;
                  if (prev.startNode != curr.startNode) // стартовый узел
                    result.mods.add(new GetUserAccessRightsHistory.RoleModification(curr,
                        GetUserAccessRightsHistory.START_CHANGING, String.format("старовый узел '%.0f' => '%.0f'", prev.startNode, curr.startNode))); // Changing of start node

                  prev.startNode = curr.startNode;

                  break;
                }
              }
            }
          } finally
          {
            rs.close();
          }
        } finally
        {
          ps.close();
        }

        // This path returns its own result and does not go through diffGroups.
        return result;
      }
    } finally
    {
      c.close();
    }
    // Reached only on the log path; returns null unless at least two snapshots were collected.
    return diffGroups(entry, filter);
  }

  /**
   * Builds a snapshot from a log row: the attribute blob supplies groups, hash and lock flag, and
   * the raw content supplies constants, properties and start node. A null attribute blob gives a
   * default snapshot without reading the raw content.
   */
  private static AccessRightsModifications getModsByContent (byte[] bytes, byte[] raw_bytes) throws IOException, TaggedReaderException
  {
    AccessRightsModifications mods = new AccessRightsModifications();
    mods.groups = Empty.doubleArray;
    mods.isLocked = false;
    if(bytes == null) return mods;

    TaggedReader reader = new TaggedReader(bytes);
    while (reader.getNextTag() != 0)
    {
      switch (reader.getCurrentTag())
      {
        case 105:
          mods.groups = LittleEndian.toDoubleArray(reader.getRaw()) ;
          break;
        case 101:
          // Tag 101 fills the preallocated hash array, reading exactly its length, while tag 121
          // below replaces the array with whatever length is stored.
          reader.getRaw(mods.securityHash, mods.securityHash.length);
          break;
        case 121:
          mods.securityHash = reader.getRaw();
          break;
        case 115:
          mods.isLocked = reader.getBoolean();
          break;
        default:
          break;
      }
    }
    if (raw_bytes == null) return mods;

    TaggedReader raw_reader = new TaggedReader(raw_bytes);

    while (raw_reader.getNextTag() != 0)
    {
      switch (raw_reader.getCurrentTag())
      {
        // For tags 6 and 2 one value is skipped before the wanted one is read.
        case 6:
          raw_reader.skip();
          mods.constants = raw_reader.getRaw();
          break;
        case 7:
          mods.props = raw_reader.getRaw();
          break;
        case 2:
          raw_reader.skip();
          mods.startNode = raw_reader.getDouble(151);
          break;
        default:
          break;
      }
    }
    return mods;
  }

  /**
   * Overlays a users-table blob onto a snapshot whose numeric fields were already carried over;
   * tags absent from the blob leave the corresponding fields unchanged. A null blob changes
   * nothing.
   */
  private static void fillModsByRawContent (AccessRightsModifications mods, byte[] raw)
      throws IOException, TaggedReaderException
  {
    if(raw == null) return;

    TaggedReader reader = new TaggedReader(raw);
    while (reader.next())
    {
      switch (reader.getCurrentTag())
      {
        case 30:
          reader.getRaw(mods.securityHash, mods.securityHash.length);
          break;
        case 34:
          mods.groups = LittleEndian.toDoubleArray(reader.getRaw()) ;
          break;
        case 42:
          mods.props = reader.getRaw();
          break;
        case 37:
          mods.constants = reader.getRaw();
          break;
        // Presence of tag 83 alone switches inherited startup off; its nested stream then supplies
        // root node (tag 1) and start node (tag 2), each after one skipped value.
        case 83:
          mods.inheritedStartup = false;
          TaggedReader stream = reader.getStreamReader();
          while (stream.next())
          {
            switch (stream.getCurrentTag())
            {
              case 1:
                stream.skip();
                mods.rootNode = stream.getDouble(151);
                break;
              case 2:
                stream.skip();
                mods.startNode = stream.getDouble(151);
                break;
            }
          }
          break;

        // In this format tag 115 holds a hash, whereas in the log attribute blob it is the lock
        // flag.
        case 115:
          mods.securityHash = reader.getRaw();
          break;
      }
    }
  }

  /**
   * A null list admits every operation, while an empty list admits none.
   */
  public static boolean includeOperation(int[] ops, int Operation)
  {
    if (ops == null) return true;

    for (int i = 0; i < ops.length; i++)
    {
      if (ops[i] == Operation) { return true; }
    }
    return false;
  }

  /**
   * Renders a constants blob as title-to-text pairs. Tag 19 sets the current title from an int and
   * each following value tag is stored under it; values before any title go under the empty key,
   * and a repeated title keeps the last value. Example: 19 with 5 then 13 with 42 gives "5" ->
   * "42". Keys sort as strings, so "10" precedes "5".
   */
  public static SortedMap<String, String> getConstants(final byte[] inb) throws IOException
  {
    final SortedMap<String, String> result = new TreeMap<>();
    if (inb == null) return result;
    String curTitle = "";
    final TaggedReader in = new TaggedReader(new ByteArrayInputStream(inb), inb.length);
    while (in.next())
    {
      switch (in.getCurrentTag())
      {
        case 13:
          result.put(curTitle, String.format("%d", in.getInt()));
          break;
        case 15:
          result.put(curTitle, in.getAnsi());
          break;
        case 16:
          result.put(curTitle, DateTime.toString(in.getDouble()));
          break;
        case 14:
          // Doubles are written with eight decimals padded to width 15, so 2.5 becomes "
          // 2.50000000".
          result.put(curTitle, String.format("%15.8f", in.getDouble()));
          break;
        case 17:
          result.put(curTitle, "null");
          break;
        case 27:
          result.put(curTitle, String.format("%d", in.getInt()));
          break;
        case 22:
          result.put(curTitle, String.format("%.0f", in.getDouble()));
          break;
        case 28:
          result.put(curTitle, String.format("%.0f", in.getDouble()));
          break;
        case 19:
          curTitle = String.format("%d", in.getInt());
          break;
      }
    }
    // A null blob gives an empty map, so diff then lists every constant of the other side as added
    // or removed.
    return result;
  }

  /**
   * Maps profile tags 1 to 7 to fixed Russian labels; tags not listed are skipped.
   */
  public static SortedMap<String, String> getProps(final byte[] inb) throws IOException
  {
    final SortedMap<String, String> result = new TreeMap<>();
    if (inb == null) return result;
    final TaggedReader in = new TaggedReader(new ByteArrayInputStream(inb), inb.length);
    while (in.next())
    {
      switch (in.getCurrentTag())
      {
        case 1:
          result.put("Ф.И.О.", String.format("%s", in.getAnsi()));
          break;
        case 2:
          result.put("Подразделение", String.format("%s", in.getAnsi()));
          break;
        case 3:
          result.put("Должность", String.format("%s", in.getAnsi()));
          break;
        case 4:
          result.put("Телефон", String.format("%s", in.getAnsi()));
          break;
        case 5:
          result.put("E-mail", String.format("%s", in.getAnsi()));
          break;
        case 6:
          result.put("Табельный номер", String.format("%s", in.getAnsi()));
          break;
        case 7:
          result.put("Масштабирование", String.format("%15.8f", in.getDouble()));
          break;
      }
    }
    // Absent scaling is filled in as 1.0 in the same format, so a blob without it and one storing
    // 1.0 render equally and diff reports no change.
    if (result.get("Масштабирование") == null)
    {
      result.put("Масштабирование", String.format("%15.8f", 1.0));
    }
    return result;
  }

  /**
   * m1 is the old state and m2 the new one; each difference becomes one line ending in a newline,
   * prefixed by pfx. Example: with pfx "" and m1 {a=1}, m2 {a=2, b=3} the result is "[a]: '1' =>
   * '2'\n[b]: _ => '3'\n". Equal maps give an empty string.
   */
  public static String diff(final String pfx, final SortedMap<String, String> m1, final SortedMap<String, String> m2)
  {
    final StringBuilder result = new StringBuilder();
    for (Map.Entry<String, String> e : m1.entrySet())
    {
      String key = e.getKey(), value = e.getValue();
      final String _value = m2.get(key);
      // A missing key in the new map is shown as the removed marker "_".
      if (_value == null)
      {
        result.append(String.format("%s[%s]: '%s' => _\n", pfx, key, value));
        continue;
      }
      if (!value.equals(_value))
      {
        result.append(String.format("%s[%s]: '%s' => '%s'\n", pfx, key, value, _value));
      }
    }
    // The second pass only looks for keys that exist in the new map alone, because changed keys
    // were already reported by the first.
    for (Map.Entry<String, String> e : m2.entrySet())
    {
      final String key = e.getKey();
      final String _value = m1.get(key);
      if (_value == null)
      {
        result.append(String.format("%s[%s]: _ => '%s'\n", pfx, key, e.getValue()));
      }
    }
    return result.toString();
  }

  /**
   * Compares every snapshot with the one before it and emits the changes in that order, so the
   * baseline row itself produces no records; null when there are fewer than two snapshots.
   */
  public static GetUserAccessRightsHistory.UserARsHistory diffGroups(UserAccessRightsEntry entry, UserAccessRightsHistorFilter filter)
  {
    // entry.mods list is filled in increasing modTime order
    if (entry == null || entry.mods.size() < 2) return null;
    final UserARsHistory result = new UserARsHistory(entry);
    for (int i = 1; i < entry.mods.size(); i++)
    {
      final AccessRightsModifications prev = entry.mods.get(i - 1);
      final AccessRightsModifications cur = entry.mods.get(i);
      if (!Arrays.equals(prev.securityHash, cur.securityHash))
        result.mods.add(new GetUserAccessRightsHistory.RoleModification(cur, GetUserAccessRightsHistory.PASS_CHANGING, null));

      final boolean propsModified = includeOperation(filter.operations, GetUserAccessRightsHistory.PRIVATE_CHANGING)
          && !Arrays.equals(prev.props, cur.props);
      // A blob that fails to parse is logged and skipped, so one bad row does not abort the whole
      // history.
      try
      {
        if (propsModified) // proc. props changing
        {
          String comm = GetUserAccessRightsHistory.diff("", GetUserAccessRightsHistory.getProps(prev.props), GetUserAccessRightsHistory.getProps(cur.props));
          if (!comm.isEmpty())
            result.mods.add(new GetUserAccessRightsHistory.RoleModification(cur, GetUserAccessRightsHistory.PRIVATE_CHANGING, comm));
        }
      } catch (Exception ignore)
      {
        Core.logger.error(null, ignore);
      }

      final boolean constsModified = includeOperation(filter.operations, GetUserAccessRightsHistory.CONST_CHANGING)
          && !Arrays.equals(prev.constants, cur.constants);
      try
      {
        if (constsModified) // proc. constants changing
        {
          String comm = GetUserAccessRightsHistory.diff("Константа", GetUserAccessRightsHistory.getConstants(prev.constants), GetUserAccessRightsHistory.getConstants(cur.constants));
          if (!comm.isEmpty())
            result.mods.add(new GetUserAccessRightsHistory.RoleModification(cur, GetUserAccessRightsHistory.CONST_CHANGING, comm));
        }
      } catch (Exception ignore)
      {
        Core.logger.error(null, ignore);
      }

      // Only the start node is compared here; its comment carries the two values without a label.
      if (includeOperation(filter.operations, GetUserAccessRightsHistory.START_CHANGING)
          && prev.startNode != cur.startNode)
        result.mods.add(new GetUserAccessRightsHistory.RoleModification(cur,
            GetUserAccessRightsHistory.START_CHANGING, String.format("'%.0f' => '%.0f'", prev.startNode, cur.startNode)));

      // Lock changes are reported without consulting the operations filter, as in the audit path.
      if (prev.isLocked != cur.isLocked)
        result.mods.add(new GetUserAccessRightsHistory.RoleModification(cur, cur.isLocked ? GetUserAccessRightsHistory.LOCKED
            : GetUserAccessRightsHistory.UNLOCKED, null));

      if (includeOperation(filter.operations, GetUserAccessRightsHistory.DELETED)) // Deletion role
      {
        for (int j = 0; j < prev.groups.length; j++)
        {
          boolean del = true;
          for (int k = 0; k < cur.groups.length; k++)
          {
            if (prev.groups[j] == cur.groups[k])
            {
              del = false;
              break;
            }
          }
          if (del)
            result.mods.add(new GetUserAccessRightsHistory.RoleModification(cur, GetUserAccessRightsHistory.DELETED, null, prev.groups[j]));
        }
      }

      if (includeOperation(filter.operations, GetUserAccessRightsHistory.ADDED)) // Added role
      {
        for (int j = 0; j < cur.groups.length; j++)
        {
          boolean add = true;
          for (int k = 0; k < prev.groups.length; k++)
          {
            if (cur.groups[j] == prev.groups[k])
            {
              add = false;
              break;
            }
          }
          if (add)
            result.mods.add(new GetUserAccessRightsHistory.RoleModification(cur, GetUserAccessRightsHistory.ADDED, null, cur.groups[j]));
        }
      }
    }

    return result;
  }

  /**
   * Writes one node record: id, name, type, an empty deleted marker only for deleted nodes, then
   * all modifications as a nested tagged stream under tag 7.
   */
  private void storeRolesModification(final TaggedWriter out,
      final UserARsHistory history) throws IOException
  {
    out.putDouble(TAG_ARHISTORY_NODE_ID, history.nodeId);
    out.putString(TAG_ARHISTORY_NODE_NAME, history.nodeName);
    out.putInt32(TAG_ARHISTORY_TYPE, history.nodeType);
    if(history.deleted) out.putEmpty(TAG_ARHISTORY_NODE_DELETED);

    // Modifications are written to a separate buffer first so that they can be stored as one raw
    // value.
    final ByteArrayOutputStream subStream = new ByteArrayOutputStream();
    final TaggedWriter subWriter = new TaggedWriter(subStream);
    for (GetUserAccessRightsHistory.RoleModification mod : history.mods)
    {
      storeRoleModification(subWriter, mod);
    }
    subWriter.flush();
    out.putRaw(TAG_ARHISTORY_MODIFICATIONS, subStream);
  }

  /**
   * Writes the five fields of one modification; the role value is -1 for changes that do not
   * concern a group.
   */
  private void storeRoleModification(final TaggedWriter out,
      final RoleModification mod) throws IOException
  {
    out.putDouble(GetUserAccessRightsHistory.TAG_ARHISTORY_MOD_TIME, mod.modTime);
    out.putDouble(GetUserAccessRightsHistory.TAG_ARHISTORY_MOD_USER_ID, mod.modUserId);
    out.putDouble(GetUserAccessRightsHistory.TAG_ARHISTORY_MOD_ROLE, mod.group);
    out.putAnsiIf(GetUserAccessRightsHistory.TAG_ARHISTORY_MOD_COMMENT, mod.comment);
    out.putInt32(GetUserAccessRightsHistory.TAG_ARHISTORY_MOD_OPERATION, mod.operation);
  }
}
