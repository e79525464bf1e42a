/*
 * Streams a table's rows to a TaggedWriter for download or replication, and applies uploaded table
 * data through DataReplicationApplyEngine. download and replicate each turn their inputs into a
 * WriteParams, optionally build a restricting search SQL from a FIND node, and hand off to
 * writeReplica. In data-slice mode writeReplica first emits deleted row ids read from the
 * PHX_CHANGELOG audit tables, then field metadata and the row contents produced by
 * ReplicationRecord. Link sets for the current table are cached in instance fields across calls,
 * and idle() is invoked between queries and rows. An upload goes through beginUpload, any number
 * of processUpload or processUploadTag calls, finalizeUpload, then closeUpload, all sharing one
 * Upload object.
 */
package inform.agent.replication;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.TimeZoneHost;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.PhenixLinks;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.files.BFS;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Keeps per-instance state: single-entry caches of link sets used by every writeReplica call, and
 * one BFS pair attached to every upload begun on the instance.
 */
public class TableDataIO {

    /**
     * Top-level tags written into the output stream, so changing any value changes what is written
     * for existing readers of that stream.
     */
    public final static int TAG_TABLE_METADATA = 1;
    public final static int TAG_DELETED_ROW_ID = 2;
    public final static int TAG_MODIFIED_ROW_ID = 4;
    public final static int TAG_ROW_PACKED_CONTENT = 5;
    public final static int TAG_CHANGED_ROW_PRI_KEY = 6;
    public final static int TAG_ROW_PREV_ID = 7;
    public final static int TAG_CHANGED_LINK = 8;
    public final static int TAG_MODIFICATION_USER_ID = 9;
    public final static int TAG_REPLICA_ROW_CONTENT = 10;
    public final static int TAG_BLOB_FILE = 11;
    public final static int TAG_BLOB_FILE_CHUNK = 12;
    public final static int TAG_BLOB_FILE_END = 13;

    public final static int TAG_DATALOG_OWNER_ID  = 14;
    public final static int TAG_DATALOG_EVENT_ID  = 15;

    public final static int TAG_MASTER_TABLE_ID = 21;
    public final static int TAG_MASTER_ROW_ID = 22;

    public final static int TAG_LINKED_LINKS = 23;

    public final static int TAG_LINK_L_TABLE = 31;
    public final static int TAG_LINK_L_ROW = 32;
    public final static int TAG_LINK_R_TABLE = 33;
    public final static int TAG_LINK_R_ROW = 34;

    /**
     * TAG_SLICE_PERIODS carries a nested tagged block, and the indented constants are tags inside
     * that block, which is why they restart at 1.
     */
    public final static int TAG_SLICE_PERIODS = 40;
        public final static int TAG_SLICE_PERIODS_MIN_CHANGE_TIME = 1;
        public final static int TAG_SLICE_PERIODS_MIN_TRANS_TIME = 2;
        public final static int TAG_SLICE_PERIODS_MAX_TRANS_TIME = 3;
        public final static int TAG_SLICE_PERIODS_SAMPLE_MODE = 4;

    public final static int TAG_TIME_ZONE_OFFSET_MS = 5;

    public final static int TAG_LAST_TAG = 90;

    /**
     * Written as the modification user id of a deleted row when PHX_CHANGELOG.USER_ID is SQL NULL.
     */
    public final static double EMPTY_USER_ID = -1.0;

    public static class FieldMetadata {
        public int id;
        public SqlDataType type;
        public boolean used;
        public boolean alternativeKey;
    }

    /**
     * One table for replicate: its node id, an optional field id filter where null is treated as
     * the empty set, and the search node id of the include filter, where 0 means no restricting
     * search.
     */
    public static class ReplicationItem {
        double tableId = 0; /* table for which we processing changes */
        IntegerSet fieldFilter = null;
        double includeFilter = 0;
        double excludeFilter = 0;

        public boolean useDataSlice = true;
        /**
         * Compares table and both filter ids only, so items that differ just in fieldFilter or
         * useDataSlice count as equal.
         */
        boolean isEqual(ReplicationItem other) {
            return tableId == other.tableId &&
                    includeFilter == other.includeFilter &&
                    excludeFilter == other.excludeFilter;
        }
    }

    // idler

    public interface Idler { void idle(); }

    /**
     * Optional callback; when it is unset, idle() falls back to the host.
     */
    private Idler idler = null;

    public void setIdler(Idler idler) { this.idler = idler; }

    /**
     * Called before each query and for each fetched row so the idler or host is invoked regularly
     * during long scans; with neither set it does nothing.
     */
    public void idle() {
        if (idler != null) idler.idle();
        else if (ssHost != null) ssHost.idle();
    }

    // class WriteParams

    static class WriteParams {
        /**
         * Per-call settings for writeReplica; the three times are bound with setDateTime into the
         * audit queries, and a fresh instance means data slice on, no back-receiving node, no
         * field changes and no restricting search.
         */
        public WriteParams(TableDescriptor tableInfo) { this.tableInfo = tableInfo; }
        final TableDescriptor tableInfo;

        double  minChangesTime = 0;
        double  minTransTime = 0;
        double  maxTransTime = 0;
        boolean useDataSlice = true;
        /**
         * When nonzero it adds one bound parameter to each slice query; in the sample layout
         * transactions whose REPL_NODE_ID equals it are excluded, and in the other layout it is
         * passed to the TableDataAudit condition builders.
         */
        double  backReceivingId = 0;
        /**
         * Reaches ReplicationRecord only combined with useDataSlice; replicate enables it only for
         * tables with exactly one primary key field.
         */
        boolean useFieldChanges = false;
        /**
         * Restricting search: a non-subject query replaces the table scan outright and drives the
         * export, while a subject query is embedded as an IN subquery on the key field.
         */
        GeneratedSql filter = null;
    }

    // class RowStats

    public static class RowStats {
        /**
         * Filled by writeReplica: deleted counts rows of the data-slice deletion block, modified
         * counts rows of the content query, one per result row.
         */
        public int modified = 0;
        public int deleted = 0;

        /**
         * writeReplica calls this first, so the counts describe only the most recent write.
         */
        void clear() {
            deleted = 0;
            modified = 0;
        }
    }

    // TableDataIO itself

    private final ServerSideHost ssHost;
    /**
     * Used only to configure the DataReplicationApplyEngine of uploads; the export SQL generators
     * take their time zone host from elsewhere.
     */
    private final TimeZoneHost timeZoneHost;
    private final SSContext ssContext;

    public TableDataIO(SSContext context, ServerSideHost ssHost, TimeZoneHost timeZoneHost) {
        this.ssHost = ssHost;
        this.timeZoneHost = timeZoneHost;
        this.ssContext = context;
    }

    /**
     * Builds SQL for search node searchId against tableInfo with the given constants. The first
     * generation requests blob receiving mode 2; if the result is not a subject query and either
     * cannot select blobs or isFindDendriticOrUnionAndNotDistinct holds, a second generation
     * forces custom subject field -1 without the blob setting. generateSubject forces that subject
     * field already on the first attempt, which replicate requests whenever a data slice is used.
     */
    private GeneratedSql getFilteredSql(boolean generateSubject, TableDescriptor tableInfo, double searchId, Constants constants) throws InformException, IOException {
        idle();
        BasicNode node = MtdEngine.getValidTranslatedNode(searchId);
        // Only FIND nodes can restrict replication; any other type is reported through
        // MtdEngine.throwError with the node id.
        if (node.getType() != NodeType.FIND)
            MtdEngine.throwError(searchId, "Тип узла должен быть Поиск");
        byte[] searchContent = node.getContent();
        SqlGenerator.Method generationMethod = SqlGenerator.extractSearchGenerationMethod(searchContent);
        SqlGenerator sqlGenerator;
        GeneratedSql sql;

        // выполним пробную генерацию для выбора способа генерации запроса

        sqlGenerator = new SqlGenerator(ssHost, Core.serverTimeZoneHost);
        sqlGenerator.setTableId(tableInfo.getNodeId());
        sqlGenerator.setSearchId(searchId);
        sqlGenerator.setSearchContent(searchContent);
        sqlGenerator.setBlobReceiving(2);
        sqlGenerator.setConstants(constants);
        if(generateSubject) {sqlGenerator.setCustomSubjectFieldId(-1);}
        sql = sqlGenerator.getGeneratedSql(generationMethod, -500);
        // A new generator is created for the retry so no setting of the first attempt, such as
        // blob receiving, carries over.
        if( !sql.isSubject() && ( !sql.isValidForSelectBlob() || isFindDendriticOrUnionAndNotDistinct(searchContent) ) ) {
            sqlGenerator = new SqlGenerator(ssHost, Core.serverTimeZoneHost);
            sqlGenerator.setTableId(tableInfo.getNodeId());
            sqlGenerator.setSearchId(searchId);
            sqlGenerator.setSearchContent(searchContent);
            sqlGenerator.setConstants(constants);
            sqlGenerator.setCustomSubjectFieldId(-1);
            sql = sqlGenerator.getGeneratedSql(generationMethod, -500);
        }

        // Only the final generation is checked, so an error from a discarded first attempt is
        // never raised.
        if( sql.isHasError() )
            throw new InformException(sql.getError()).detail( sql.getErrorDetailing() );
        return sql;
    }

    /**
     * Same two-step generation as getFilteredSql, but the search parameters come from client-side
     * content, no constants are set, the host also serves as time zone host, and the first attempt
     * never forces the subject field.
     */
    private GeneratedSql getParametrizedFilteredSql(TableDescriptor tableInfo, double searchId, byte[] parameters) throws InformException, IOException {
        idle();
        BasicNode node = MtdEngine.getValidTranslatedNode(searchId);
        if (node.getType() != NodeType.FIND)
            MtdEngine.throwError(searchId, "Тип узла должен быть Поиск");
        byte[] searchContent = node.getContent();
        SqlGenerator.Method method = SqlGenerator.extractSearchGenerationMethod(searchContent);
        SqlGenerator sqlGenerator;
        GeneratedSql sql;

        sqlGenerator = new SqlGenerator(ssHost, ssHost);
        sqlGenerator.setTableId(tableInfo.getNodeId());
        sqlGenerator.setSearchId(searchId);
        sqlGenerator.setSearchContent(searchContent);
        sqlGenerator.setClientSideParamContent(parameters);
        sqlGenerator.setBlobReceiving(2);
        sql = sqlGenerator.getGeneratedSql(method, -500);

        if( !sql.isSubject() && ( !sql.isValidForSelectBlob() || isFindDendriticOrUnionAndNotDistinct(searchContent) ) ) {
            sqlGenerator = new SqlGenerator(ssHost, ssHost);
            sqlGenerator.setTableId(tableInfo.getNodeId());
            sqlGenerator.setSearchId(searchId);
            sqlGenerator.setSearchContent(searchContent);
            sqlGenerator.setClientSideParamContent(parameters);
            sqlGenerator.setCustomSubjectFieldId(-1);
            sql = sqlGenerator.getGeneratedSql(method, -500);
        }

        if( sql.isHasError() )
            throw new InformException(sql.getError()).detail( sql.getErrorDetailing() );
        return sql;
    }

    /**
     * Exports a real table without audit data, either completely or restricted by a parametrized
     * search; for a table that is not real it returns null and writes nothing.
     */
    public RowStats download(double tableId, DownloadParams params, TaggedWriter out) throws Exception {
        TableDescriptor tableInfo = TableDescriptor.get(tableId);
        if( !tableInfo.isRealTable() )
            return null;
        //
        WriteParams writeParams = new WriteParams(tableInfo);
        writeParams.useDataSlice = false;
        writeParams.useFieldChanges = false;
        // список полей для репликации
        IntegerSet fieldFilter = null;
        // A null id array leaves the filter unrestricted; an empty array gives an empty set, which
        // the field loop in writeReplica also treats as no restriction.
        int[] fieldIds = params.getFieldFilter();
        if( fieldIds != null ) {
            fieldFilter = new IntegerSet();
            for(int f : fieldIds)
                fieldFilter.add(f);
        }
        if( fieldFilter == null )
            fieldFilter = IntegerSet.EMPTY;
        //
        RowStats rowStats = new RowStats();
        DatabaseConnection connection = tableInfo.getDatabaseDescriptor().connect(ssHost, "TableDataIO::download", true);

        try {
            // processData 2 is rejected, 3 applies the include search only when one is given, and
            // any other value exports all rows.
            switch( params.getProcessData() ) {
                case 2:
                    throw new IllegalStateException();
                case 3:
                    if (params.hasIncludeFilter())
                        writeParams.filter = getParametrizedFilteredSql(tableInfo, params.getIncludeSearchId(), params.getIncludeSearchParams() );
                    break;
                default:
                    // ничего не надо, выгружаем всё что есть
                    break;
            }
            // выгрузка содержимого
            this.writeReplica(out, writeParams, fieldFilter, connection, rowStats);
        } finally {
            // The connection is opened and closed here even when writeReplica throws; replicate
            // instead borrows its connection from the manager.
            connection.close();
        }
        idle();
        return rowStats;
    }

    /**
     * Writes the changes of one table within param's transaction window, opened by tag 91 with the
     * table node id, optionally tag 93 with the field filter, and closed by an empty tag 92 before
     * notifyReady. Returns null without writing when the table is not real or, with a data slice,
     * not operable.
     */
    public RowStats replicate(
      ReplicationItem conf,
      Replication.DataParam param,
      AbstractConnectionManager connectionManager,
      TaggedWriter out) throws Exception {
        TableDescriptor tableInfo = TableDescriptor.get(conf.tableId);
        if( conf.useDataSlice && !tableInfo.isOperableTable() )
            return null;
        if( !tableInfo.isRealTable() )
            return null;

        WriteParams writeParams = new WriteParams(tableInfo);
        writeParams.minChangesTime = param.minChangesTime;
        writeParams.minTransTime = param.minTransEndTime;
        writeParams.maxTransTime = param.maxTransEndTime;
        writeParams.useDataSlice = conf.useDataSlice;
        writeParams.backReceivingId = param.backReceivingId;
        // Field-level changes need a single key column; a table with a two-field primary key
        // always gets false here, whatever param asks.
        writeParams.useFieldChanges = param.useFieldChanges && tableInfo.getPrimaryKeyFields().size() == 1;

        IntegerSet fieldFilter = conf.fieldFilter;
        if( fieldFilter == null )
            fieldFilter = IntegerSet.EMPTY;

        RowStats rowStats = new RowStats();

        // Not closed in this method: the connection belongs to connectionManager and is only
        // committed at the end.
        DatabaseConnection connection = connectionManager.getConnection(tableInfo.getDbId(), "TableDataIO::replicate");
        // generateSubject follows useDataSlice, so with a data slice the search is asked for its
        // subject form from the first attempt.
        if( conf.includeFilter != 0 )
          writeParams.filter = getFilteredSql(writeParams.useDataSlice, tableInfo, conf.includeFilter, param.constants);
        //
        out.putDouble(91, tableInfo.getNodeId());
        //
        if( fieldFilter.empty() == false ) {
          // Field ids are sent as doubles: a filter {3, 7} becomes the array 3.0, 7.0 in the set's
          // iteration order, packed little-endian.
          double[] tmp = new double[fieldFilter.size()];
          int i = 0;
          for(Cursor.Integer c : fieldFilter)
            tmp[i++] = c.value;
          out.putRaw(93, LittleEndian.doubleArrayToBinary(tmp));
        }
        //
        this.writeReplica(out, writeParams, fieldFilter, connection, rowStats);
        //
        out.putEmpty(92);
        // Signals readiness only after the closing tag 92, once the whole table block is in the
        // writer.
        out.notifyReady();

        // Committed rather than closed because the connection stays with the manager.
        connection.commitForReleaseSelectLocks();
        idle();
        return rowStats;
    }

    /**
     * Cache key for linked: the table node id whose links were last loaded.
     */
    private double loadLinkedTable = 0;
    private PhenixLinks linked;
    private PhenixLinks getLinked(TableDescriptor tableInfo, DatabaseConnection connection) {
        // Reloads when the table changed or nothing was loaded yet; writing tables 5, 8 and then 5
        // again loads three times, since only one table is remembered.
        if ((tableInfo.getNodeId() != loadLinkedTable) || (linked == null)) {
            loadLinkedTable = tableInfo.getNodeId();
            linked = new PhenixLinks(ssHost);
            linked.load(ssContext, loadLinkedTable, connection, 2);
        }
        return linked;
    }

    private double loadElementTable = 0;
    private PhenixLinks elements;
    /**
     * Same single-entry cache as getLinked, kept separately and loaded with argument 1 instead of
     * 2.
     */
    private PhenixLinks getElements(TableDescriptor tableInfo, DatabaseConnection connection) {
        if ((tableInfo.getNodeId() != loadElementTable) || (elements == null)) {
            loadElementTable = tableInfo.getNodeId();
            elements = new PhenixLinks(ssHost);
            elements.load(ssContext, loadElementTable, connection, 1);
        }
        return elements;
    }

    /**
     * Writes one table's data to out. With a data slice a deletion block comes first: slice
     * periods, the server time zone offset and, per deleted record, owner, event, record id and
     * user id tags. Then a TAG_TABLE_METADATA block describes the sent fields, followed by the
     * contents ReplicationRecord produces for every row of either the restricting search's own
     * result set or a generated select.
     */
    private void writeReplica(
      TaggedWriter out,
      WriteParams writeParams,
      IntegerSet fieldFilter,
      DatabaseConnection connection,
      RowStats stats
    ) throws Exception {
        stats.clear();

        assert writeParams.tableInfo != null;
        TableDescriptor tableInfo = writeParams.tableInfo;

        // Same guards as the callers, so a direct call for a non-real table, or a non-operable one
        // with a data slice, writes nothing and leaves stats at zero.
        if( writeParams.useDataSlice && !tableInfo.isOperableTable() )
            return;
        if( !tableInfo.isRealTable() )
            return;

        FieldDescriptor pkField;
        // Data slices and subject searches join on the valid record id field; a plain export uses
        // the record id field, which may be null, in which case no ids are read and every row is
        // flushed on its own.
        if( writeParams.useDataSlice || (writeParams.filter != null && writeParams.filter.isSubject()) )
            pkField = tableInfo.getValidRecordIdField();
        else
          pkField = tableInfo.getRecordIdField();

        DoubleSet deletedRows = new DoubleSet();
        if( writeParams.useDataSlice ) {
        DatabaseDescriptor databaseDescriptor = connection.getDescriptor();
      // сначала извлекаем инфу об удалениях
        double recordId = 0;
        double userId = EMPTY_USER_ID;
            double ownerId = 0;
            double eventId = 0;

        PreparedStatement ps;
        SqlStringBuilder sb = new SqlStringBuilder();

        {

          // Ini.ReplSample selects between two SQL layouts over the same audit tables: the 0
          // layout delegates the slice condition to TableDataAudit, the other spells out window,
          // replication node and table in the text. Parameters are bound below in the placeholder
          // order of each layout, so a layout and its bindings must change together.
          if( Ini.ReplSample == 0 ) {

                sb.append("select ")
                  .append("PHX_CHANGELOG").append('.').append("RECORD_ID").append(',')
                  .append("PHX_CHANGELOG").append('.').append("USER_ID").append(',')
                      .append("PHX_CHANGELOG").append('.').append("MASTER_TABLE_ID").append(',')
                      .append("PHX_CHANGELOG").append('.').append("EVENT_ID")
                  .append(  " from ");
                // The raw audit table name comes from the database descriptor instead of being
                // written literally.
                databaseDescriptor.appendAuditTableRawName("PHX_CHANGELOG", sb.getBuilder());
                sb.append(' ').append("PHX_CHANGELOG").append(" INNER JOIN ");
                databaseDescriptor.appendAuditTableRawName("PHX_CHANGELOG_TRANS", sb.getBuilder());
                sb.append(' ').append("PHX_CHANGELOG_TRANS")
                  .append(" ON ").append("PHX_CHANGELOG_TRANS").append('.').append("ID")
                  .append("=").append("PHX_CHANGELOG").append('.').append("TRANS_ID")
                  .append(" LEFT OUTER JOIN ").appendFull(tableInfo).append(" T")
                  .append(" ON (").append("PHX_CHANGELOG").append('.').append("RECORD_ID").append("=T.").append(pkField)
                  .append(") where ");
                TableDataAudit.dataSliceConditionSql(sb, writeParams.backReceivingId);
                // Keeps only DELETE entries whose record no longer exists (the left join found no
                // row), so a record deleted and re-created with the same id is not reported as
                // deleted.
                sb.append(" and ").append("PHX_CHANGELOG").append('.').append("OP_CODE").append('=').append(AuditModification.DELETE.toInt())
                  .append(" and T.").append(pkField).append(" is null")
                  .append(" and ").append("PHX_CHANGELOG_TRANS").append('.').append("T_END").append(">=?")
                  .append(" and ").append("PHX_CHANGELOG_TRANS").append('.').append("T_END").append("<=?");

          } else {
             sb.append("select ")
             .append("CL.RECORD_ID, CL.USER_ID, CL.MASTER_TABLE_ID,CL.EVENT_ID from\n  ");
              databaseDescriptor.appendAuditTableRawName("PHX_CHANGELOG_TRANS", sb.getBuilder());
              sb.append(" TL \n  INNER JOIN ");
              databaseDescriptor.appendAuditTableRawName("PHX_CHANGELOG", sb.getBuilder());
                sb.append(" CL ON ").append("TL.ID = CL.TRANS_ID\n  ")
                .append("LEFT OUTER JOIN ").appendFull(tableInfo).append(" T ON (CL.RECORD_ID=T.").append(pkField).append(") ");
                sb.append("\nwhere \n  TL.T_END >= ? and TL.T_END <= ?");

              // The REPL_NODE_ID placeholder exists only for a nonzero backReceivingId, matching
              // the conditional bind below; with 0 only transactions without a replication node
              // qualify.
              if( writeParams.backReceivingId == 0 )
                  sb.append(" and \n  TL.REPL_NODE_ID is null");
              else
                  sb.append(" and \n  (TL.REPL_NODE_ID <> ? or TL.REPL_NODE_ID is null)");
                sb.append(" and \n  CL.TABLE_ID = ?");
                // Same existence check as the other layout, with the op code written as the
                // literal 2 instead of taken from AuditModification.
                sb.append(" and \n  CL.OP_CODE=2 and \n  T.").append(pkField).append(" is null");
          }
        }

        ps = connection.prepareStatement("replicate deleted records", sb.toString());
        try {
            // Slice periods are gathered into a nested tagged block in memory and written to out
            // as one raw TAG_SLICE_PERIODS value.
            ByteArrayOutputStream slicePeriodsData = new ByteArrayOutputStream(40);
            TaggedWriter slicePeriodsOut = new TaggedWriter(slicePeriodsData);

          ps.setQueryTimeout();
          int i = 0;

            if (Ini.ReplSample == 0) {
            // The last two values fill the two T_END placeholders at the end of the text; those
            // before them, including backReceivingId when nonzero, fill the condition from
            // dataSliceConditionSql, so five values are bound with backReceivingId 0 and six
            // otherwise.
            i++; ps.setDouble(i, writeParams.tableInfo.getNodeId());
            i++; ps.setDateTime(i, writeParams.minChangesTime);
            i++; ps.setDateTime(i, writeParams.maxTransTime);
            if( writeParams.backReceivingId != 0 ) { i++; ps.setDouble(i, writeParams.backReceivingId); }
            i++; ps.setDateTime(i, writeParams.minTransTime);
            i++; ps.setDateTime(i, writeParams.maxTransTime);
                // параметры slice генерируемые при выгрузке собираем также и при выгрузке удалений
                slicePeriodsOut.putDouble(TAG_SLICE_PERIODS_MIN_CHANGE_TIME, writeParams.minChangesTime);
                slicePeriodsOut.putDouble(TAG_SLICE_PERIODS_MIN_TRANS_TIME, writeParams.minTransTime);
                slicePeriodsOut.putDouble(TAG_SLICE_PERIODS_MAX_TRANS_TIME, writeParams.maxTransTime);
            } else {
                // Follows the sample layout: lower and upper T_END bound, REPL_NODE_ID only for a
                // nonzero backReceivingId, then TABLE_ID; backReceivingId 12 gives four positions
                // with 12 at the third.
                i++; ps.setDateTime(i, writeParams.minTransTime);
                i++; ps.setDateTime(i, writeParams.maxTransTime);
                if( writeParams.backReceivingId != 0 ) { i++; ps.setDouble(i, writeParams.backReceivingId); }
                i++; ps.setDouble(i, writeParams.tableInfo.getNodeId());
                // minimum transaction end time
                slicePeriodsOut.putDouble(TAG_SLICE_PERIODS_MIN_TRANS_TIME, writeParams.minTransTime);
                // maximum transaction end time
                slicePeriodsOut.putDouble(TAG_SLICE_PERIODS_MAX_TRANS_TIME, writeParams.maxTransTime);
            }

            // The sample mode is always recorded, while the minimum change time appears only for
            // the 0 layout, the only one that binds it.
            slicePeriodsOut.putInt32(TAG_SLICE_PERIODS_SAMPLE_MODE, Ini.ReplSample);

          ResultSet rs = ps.executeQuery(ssContext);
          boolean hasDataLogProp = false;
          try {
                    // Written after the query ran and before any deleted id, so the slice block
                    // and time zone offset precede the deletion tags even when no row is deleted.
                    slicePeriodsOut.flush();
                    out.putRaw(TAG_SLICE_PERIODS, slicePeriodsData.internalBuffer(), slicePeriodsData.size());

                    // A single time zone offset is inserted here for all parties slices.
                    out.putInt32(TAG_TIME_ZONE_OFFSET_MS, DateTime.serverZoneOffset());

                    while( rs.next() ) {
                        idle();
                        recordId = rs.getDouble(1);
                        // NULL user, owner and event columns become EMPTY_USER_ID, 0 and 0;
                        // wasNull must be checked right after each getter.
                        userId = rs.getDouble(2);
                        if (rs.wasNull())
                            userId = EMPTY_USER_ID;

                        ownerId = rs.getDouble(3);
                        if( rs.wasNull() )
                            ownerId = 0;

                        eventId = rs.getDouble(4);
                        if( rs.wasNull() )
                            eventId = 0;

                        // Remembers whether any row carried a nonzero owner or event, so the block
                        // can end with zeroed values after the loop.
                        if (ownerId != 0 || eventId != 0)
                            hasDataLogProp = true;

                        stats.deleted ++;
                        deletedRows.add(recordId);

                        // Owner and event are written before the record id and user id for every
                        // row, even when both are 0.
                        out.putDouble(TAG_DATALOG_OWNER_ID, ownerId);
                        out.putDouble(TAG_DATALOG_EVENT_ID, eventId);
                        out.putDouble(TAG_DELETED_ROW_ID, recordId);
                        out.putDouble(TAG_MODIFICATION_USER_ID, userId);

                        idle();
                    }

          } finally { rs.close(); }

                    // Emitted once, only when some deleted row had a nonzero owner or event, so
                    // the last such values are followed by a pair of zeros in the stream.
                    if (hasDataLogProp) {
                        out.putDouble(TAG_DATALOG_OWNER_ID, 0);
                        out.putDouble(TAG_DATALOG_EVENT_ID, 0);
                    }

        } finally { ps.close(); }
      }
            // A non-subject search is run as it stands: its result set drives the export, and the
            // metadata is taken from its columns instead of the table's field list.
            if (writeParams.filter != null && !writeParams.filter.isSubject()) {
                PreparedStatement ps = connection.prepareStatement( writeParams.filter.getSqlText() );
                try {
                    writeParams.filter.appendParametersTo(ps);
                    ResultSet rs = ps.executeQuery(ssContext);
                    try {
                        // With no key field the index stays -1 and is never used, because recordId
                        // is then left at 0.
                        int pkFieldIndex = pkField != null ? rs.findColumn(pkField.getRawName()) : -1;
                        ResultSetMetaData rsmeta = rs.getMetaData();
                        ReplicationRecord content = new ReplicationRecord(ssHost, connection, tableInfo);
                        { // send metadata
                            ByteArrayOutputStream metadata = new ByteArrayOutputStream();
                            TaggedWriter mdout = new TaggedWriter(metadata);
                            // Tag 27 carries the table kind; per field, tags 10, 12 and 14 carry
                            // id, type and size, and an empty tag 56 marks an alternative key.
                            mdout.putInt32(27, tableInfo.getKind().toInt());
                            int m = rsmeta.getColumnCount();
                            for (int i = 1; i <= m; i++) {
                                String rawName = rsmeta.getColumnName(i);
                                // Columns are matched to fields by raw column name; columns with
                                // no field, field id -1 or a virtual field are neither described
                                // nor read into content.
                                FieldDescriptor f = tableInfo.getField(rawName);
                                if( f != null && f.getId() != -1 && f.isVirtual() == false ) {
                                    int fieldId = f.getId();
                                    DataType fieldType = f.getType();
                                    // Binary BLOB fields reviewed as PostgreSQL TSVECTOR are left
                                    // out of both metadata and content.
                                    if( fieldType == DataType.BLOB &&
                                        f.getBlobRawType()==FieldDescriptor.BlobRawType.BINARY &&
                                        f.getPostgreSQLReviewType()==FieldDescriptor.PostgreSQLReviewType.TSVECTOR )
                                        continue; // skip TSVECTOR
                                    mdout.putInt32(10, fieldId);
                                    mdout.putInt32(12, fieldType.toInt());
                                    mdout.putInt32(14, f.getSize());
                                    if (f.isAlternativeKey())
                                        mdout.putEmpty(56);
                                    // content is given the 1-based result set column that holds
                                    // this field's value.
                                    content.add(f, i);
                                }
                            }
                            mdout.flush();
                            idle();
                            out.putRaw(TAG_TABLE_METADATA, metadata);
                        }
                        // Link sets are fetched on the first row only, so an empty result never
                        // loads them.
                        PhenixLinks pllinked = null;
                        PhenixLinks plelements = null;
                        while( rs.next() ) {
                            idle();
                            double recordId = 0;
                            if( pkField != null && pkField.getType().isNumberPresentation() )
                                // чтение идентификатора
                                recordId = rs.getDouble(pkFieldIndex);
                            stats.modified ++;

                            if (pllinked==null)
                                pllinked = getLinked(tableInfo, connection);
                            if (plelements==null)
                                plelements = getElements(tableInfo, connection);
                            // The fifth argument is false here, while the generated-select path
                            // passes useDataSlice.
                            content.getRecordContent(
                                    rs,
                                    recordId,
                                    writeParams.useDataSlice && writeParams.useFieldChanges,
                                    false,
                                    fieldFilter,
                                    out,
                                    pllinked,
                                    plelements);
                            // Without a numeric key each row is flushed and cleared at once; with
                            // one, rows go to content with their record id and are only flushed
                            // after the loop.
                            if( pkField == null || !pkField.getType().isNumberPresentation() ) {
                                // сбрасываем если первичный ключ не задан или не числовой
                                content.flush(fieldFilter, out);
                                // teardown content for write next record
                                content.clear();
                            }
                        }
                        // Final flush for whatever content still holds after the last row.
                        content.flush(fieldFilter, out);
                    } finally { rs.close(); }
                } catch( SQLException e ) {
                    // SQL errors from the search are wrapped with the search id, cast to a whole
                    // number for the message.
                    throw InformException.wrap(e, "Ошибка запуска ограничивающего поиска "+(long) writeParams.filter.getSearchId());
                } finally { ps.close(); }
            } else {
                SqlStringBuilder sb = new SqlStringBuilder();

                sb.append("select ");
                boolean first = true;
                // columnIndex counts the columns already placed in the select list, so each
                // field's content index equals its result set position.
                int columnIndex = 0;
        // With a data slice both layouts lead with five changelog columns: FLDS, OP_CODE, USER_ID,
        // MASTER_TABLE_ID and EVENT_ID.
        if( writeParams.useDataSlice ) {
            if( Ini.ReplSample == 0 ) {
              sb.append("PHX_CHANGELOG").append('.').append("FLDS");
              first = false;
              columnIndex ++;
              sb.append(',').append("PHX_CHANGELOG").append('.').append("OP_CODE")
                .append(',').append("PHX_CHANGELOG").append('.').append("USER_ID")
                        .append(',').append("PHX_CHANGELOG").append('.').append("MASTER_TABLE_ID")
                        .append(',').append("PHX_CHANGELOG").append('.').append("EVENT_ID");
              columnIndex += 4;
            } else {
                sb.append("CL.FLDS, CL.OP_CODE, CL.USER_ID, CL.MASTER_TABLE_ID, CL.EVENT_ID");
              first = false;
                columnIndex += 5;
            }
        }
        // INTERNAL tables also select T.ID before the fields; it counts toward columnIndex but is
        // not registered with content.
        if( tableInfo.getKind() == TableDescriptor.Kind.INTERNAL ) {
            sb.append(first ? ' ' : ',').append("T.").append("ID");
            first = false;
            columnIndex++;
        }

            ByteArrayOutputStream metadata = new ByteArrayOutputStream();
            TaggedWriter mdout = new TaggedWriter(metadata);
            mdout.putInt32(27, tableInfo.getKind().toInt());
          ReplicationRecord content = new ReplicationRecord(ssHost, connection, tableInfo);
            // Не рассматривая запросы фильтрующие поля
            // сохраняем порядок выполнения выборки
            // в части запрашиваемых из БД полей
            for (FieldDescriptor f : tableInfo.getFields()) {
                        // Since && binds tighter than ||, auto-fill fields are always skipped, and
                        // other fields only when they are not alternative keys and are virtual or
                        // outside a non-empty fieldFilter; with fieldFilter {5}, an
                        // alternative-key field 7 is still sent while a plain field 7 is skipped.
                        if (
                                f.isAlternativeKey() == false && // AlternativeKey транслируется независимо от списка полей
                                ( f.isVirtual() || ( !fieldFilter.empty() && !fieldFilter.contains(f.getId()) ) ) || // virtual и не совпадают с фильтром
                                f.isAutoFill()
                        )
                continue;
              int fieldId = f.getId();
                        DataType fieldType = f.getType();
                        if (fieldType == DataType.BLOB &&
                                f.getBlobRawType() == FieldDescriptor.BlobRawType.BINARY &&
                                f.getPostgreSQLReviewType() == FieldDescriptor.PostgreSQLReviewType.TSVECTOR)
                            continue; // skip TSVECTOR

              mdout.putInt32(10, fieldId);
                        mdout.putInt32(12, fieldType.toInt());
                        mdout.putInt32(14, f.getSize());
                        if (f.isAlternativeKey())
                            mdout.putEmpty(56);

              // Field columns follow the table's field order, which is also the metadata order.
              sb.append(first ? ' ' : ',').append("T.").append(f.getRawName());
              first = false;
              columnIndex++;
              // With a data slice on an INTERNAL table the changelog columns take 1 to 5 and T.ID
              // takes 6, so the first field is registered at column 7.
              content.add(f, columnIndex);
            }

                mdout.flush();
            idle();
            out.putRaw(TAG_TABLE_METADATA, metadata);

          // Three FROM forms: the 0 slice layout, the sample slice layout and a plain table scan;
          // only the slice forms add placeholders ahead of any filter ones.
          sb.append(" from ");
            if( writeParams.useDataSlice ) {
                DatabaseDescriptor databaseDescriptor = connection.getDescriptor();
                if( Ini.ReplSample == 0 ) {
                    // The table comes first and dataSliceSql appends the changelog part; the
                    // following and-condition on RECORD_ID extends what it ends with, tying each
                    // changelog row to its own record.
                    sb.appendFull(tableInfo).append(" T");// по всем записям кроме удалений
                    TableDataAudit.dataSliceSql(connection, sb, writeParams.backReceivingId);
                    sb.append(" and T.").append(pkField.getRawName()).append('=').append("PHX_CHANGELOG").append('.').append("RECORD_ID")
                        .append(" INNER JOIN ");
                    databaseDescriptor.appendAuditTableRawName("PHX_CHANGELOG_TRANS", sb.getBuilder());
                    sb.append(" ").append("PHX_CHANGELOG_TRANS").append(" ON ");
                    sb.append("PHX_CHANGELOG_TRANS").append('.').append("ID");
                    sb.append('=').append("PHX_CHANGELOG").append('.').append("TRANS_ID");
                    sb.append(" AND ").append("PHX_CHANGELOG_TRANS").append('.').append("T_END").append(">=?");
                    sb.append(" AND ").append("PHX_CHANGELOG_TRANS").append('.').append("T_END").append("<=?");

                    // The restricting search becomes an IN subquery on the key; it sits after the
                    // slice placeholders in the text, which is why its parameters are appended
                    // last.
                    if( writeParams.filter != null )
                        sb.append(" WHERE T.").append(pkField).append(" in (").append(writeParams.filter.getSqlText()).append(")");

                    // Ordering by key and then OP_TIME delivers all rows of one record
                    // consecutively, oldest change first.
                    sb.append(" ORDER BY T.").append(pkField.getRawName())
              .append(',').append("PHX_CHANGELOG").append('.').append("OP_TIME").append(" ASC");
                } else {

                  databaseDescriptor.appendAuditTableRawName("PHX_CHANGELOG_TRANS", sb.getBuilder());
                sb.append(" TL \n  INNER JOIN ");
                                databaseDescriptor.appendAuditTableRawName("PHX_CHANGELOG", sb.getBuilder());
                                // The table is joined inner here, so only records that still exist
                                // produce rows; deletions come from the earlier query.
                                sb.append(" CL ON ").append("TL.ID = CL.TRANS_ID\n  ")
                .append("INNER JOIN ").appendFull(tableInfo).append(" T ON (CL.RECORD_ID=T.").append(pkField).append(") ");
                sb.append("\nwhere \n  TL.T_END >= ? and TL.T_END <= ?");

                            if( writeParams.backReceivingId == 0 )
                    sb.append(" and \n  TL.REPL_NODE_ID is null");
                else
                    sb.append(" and \n  (TL.REPL_NODE_ID <> ? or TL.REPL_NODE_ID is null)");
                                sb.append(" and \n  CL.TABLE_ID = ?");

                                if( writeParams.filter != null )
                    sb.append("\nand T.").append(pkField).append(" in (").append(writeParams.filter.getSqlText()).append(")");

                // Same ordering as the other layout, since CL.RECORD_ID equals the key through the
                // join.
                sb.append(" \nORDER BY CL.RECORD_ID ASC, CL.OP_TIME ASC");
        }
            } else {
                // Without a data slice the table is read directly, restricted only by a subject
                // search if present, with no ORDER BY.
                sb.appendFull(tableInfo).append(" T");
                if( writeParams.filter != null )
                    sb.append(" WHERE T.").append(pkField).append(" in (").append(writeParams.filter.getSqlText()).append(")");
            }

          PreparedStatement ps = connection.prepareStatement( sb.toString() );
            try {
                idle();
            // Same values and order as the deletion query of the same layout; in the 0 layout the
            // last two values again fill the T_END checks.
            if( writeParams.useDataSlice ) {
                // параметры для таблицы изменений
              int i = 0;

                        if (Ini.ReplSample == 0) {
                i++; ps.setDouble(i, writeParams.tableInfo.getNodeId());
                i++; ps.setDateTime(i, writeParams.minChangesTime);
                i++; ps.setDateTime(i, writeParams.maxTransTime);
              if( writeParams.backReceivingId != 0 ) { i++; ps.setDouble(i, writeParams.backReceivingId); }
              i++; ps.setDateTime(i, writeParams.minTransTime);
              i++; ps.setDateTime(i, writeParams.maxTransTime);
                        } else {
                            i++; ps.setDateTime(i, writeParams.minTransTime);
                            i++; ps.setDateTime(i, writeParams.maxTransTime);
                            if( writeParams.backReceivingId != 0 ) { i++; ps.setDouble(i, writeParams.backReceivingId); }
                            i++; ps.setDouble(i, writeParams.tableInfo.getNodeId());
                        }
            }
            // Filter parameters follow the slice ones, matching the IN subquery's position at the
            // end of the text.
            if( writeParams.filter != null )
                    writeParams.filter.appendParametersTo(ps);

            ResultSet rs = ps.executeQuery(ssContext);
            try {
                        int pkFieldIndex = pkField != null ? rs.findColumn(pkField.getRawName()) : -1;
                        PhenixLinks pllinked = null;
                        PhenixLinks plelements = null;
              while( rs.next() ) {
                                idle();
                        double recordId = 0;
                            if( pkField != null && pkField.getType().isNumberPresentation() )
                                // чтение идентификатора
                                recordId = rs.getDouble(pkFieldIndex);
                                // Counts result rows, not records: with a data slice a record
                                // changed three times in the window yields three rows and adds 3.
                                stats.modified ++;

                        if (pllinked==null)
                                    pllinked = getLinked(tableInfo, connection);
                        if (plelements==null)
                                    plelements = getElements(tableInfo, connection);

            // Unlike the search-driven path, the fifth argument follows useDataSlice, matching the
            // changelog columns at the start of this select.
            content.getRecordContent(
                                    rs,
                                    recordId,
                                    writeParams.useDataSlice && writeParams.useFieldChanges,
                                    writeParams.useDataSlice,
                                    fieldFilter,
                                    out,
                                    pllinked,
                                    plelements);

                                if( pkField == null || !pkField.getType().isNumberPresentation() ) {
                                    // сбрасываем если первичный ключ не задан или не числовой
                                    content.flush(fieldFilter, out);
                                    // teardown content for write next record
                                    content.clear();
                                }
            }
                    // Final flush for whatever content still holds after the last row.
                    content.flush(fieldFilter, out);
          } finally { rs.close(); }
        } finally { ps.close(); }
            }
    }

    /**
     * State of one upload, created by beginUpload and passed to every later upload call; tableInfo
     * is built from the supplied node content rather than looked up.
     */
    public static class Upload {
        TableDescriptor tableInfo;
        UploadParams params;
        double tableId;
        IntegerSet fields;

        public DataReplicationApplyEngine applyEngine;
        public String detailing = null;

        /**
         * False while no engine exists; otherwise the engine decides.
         */
        public boolean isRealCurrentTable() {
          return applyEngine != null && applyEngine.isRealCurrentTable();
        }
    }

    public Upload beginUpload(BasicNode table, UploadParams params, IntegerSet fields) throws InformException, SQLException {
        BasicNode.NodeContent nodeContent = table.getNodeContent(0, false);
      return beginUpload(
              table.getId(),
              table.getName(),
              nodeContent.content,
              nodeContent.dslContent,
              params, fields);
    }

    /**
     * Configures the apply engine before beginUploadTableData: autoCommit follows replaceData,
     * audit logging follows auditData, and field change detection follows detailedAuditData. The
     * instance's bfs and bfsReplica are attached only after the table upload has begun, so every
     * upload of this instance shares them.
     */
    public Upload beginUpload(double tableId, String tableName, byte[] tableContent, String dslContent, UploadParams params, IntegerSet fields) throws InformException, SQLException {
        Upload result = new Upload();
        result.params = params;
        result.tableId = tableId;
        result.fields = fields;
        result.tableInfo = new TableDescriptor(tableId, tableName, tableContent, dslContent);
        result.applyEngine = new DataReplicationApplyEngine(ssContext, params.receivingId, params.replicaId, ssHost, this.timeZoneHost, params.applyAccount);
        result.applyEngine.setVerbose(params.verbose);
        result.applyEngine.setDeferredCheckConstraints(params.deferredCheckConstraints);
        result.applyEngine.setReplaceData(params.replaceData);
        result.applyEngine.setInsertData(params.insertData);
        result.applyEngine.setAutoCommit(params.replaceData);
          result.applyEngine.setDatalogEnabled(params.auditData);
          result.applyEngine.setAuditAutoDetectFieldChangesEnabled(params.detailedAuditData);
        result.applyEngine.beginUploadTableData(result.tableInfo);
          result.applyEngine.setBfs(bfs);
          result.applyEngine.setBfsReplica(bfsReplica);
        return result;
    }

    /**
     * Hands the reader to the engine with the field set chosen at beginUpload and the upload's
     * detailing text.
     */
    public void processUpload(Upload upload, TaggedReader in) throws InformException, SQLException, IOException, NoSuchAlgorithmException {
        upload.applyEngine.updateTableData(upload.fields, in, upload.detailing);
    }

    /**
     * Same inputs as processUpload, but goes through updateTableDataTag.
     */
    public void processUploadTag(Upload upload, TaggedReader in) throws InformException, SQLException, IOException, NoSuchAlgorithmException {
        upload.applyEngine.updateTableDataTag(upload.fields, in, upload.detailing);
    }

    /**
     * Ends and commits only when the engine reports a real current table; otherwise nothing is
     * committed here, and closeUpload remains the only call that closes the engine.
     */
    public void finalizeUpload(Upload upload) throws InformException, SQLException, IOException {
        idle();
        if( upload.applyEngine.isRealCurrentTable() == false )
          return;
        upload.applyEngine.endUploadTableData();
        upload.applyEngine.commit();
        idle();
    }

    public void closeUpload(Upload upload) {
        upload.applyEngine.close();
    }

    /**
     * Scans the top-level tags of the search content: tag 9 returns false at once, otherwise tag
     * 10 or 14 makes the result true. Tags 10 then 3 give true, 14 then 9 give false, and 3 then 5
     * give false.
     */
    private static boolean isFindDendriticOrUnionAndNotDistinct(byte[] content) throws IOException {
      boolean hierarchicOrUnion = false;
      TaggedReader reader = new TaggedReader(content);
      while( reader.next() ) {
        switch( reader.getCurrentTag() ) {
          case 9:
            return false;
          case 10:
            hierarchicOrUnion = true;
            break;
          case 14:
            hierarchicOrUnion = true;
            break;
        }
      }
      return hierarchicOrUnion;
    }

  // bfs

  private BFS bfs = new BFS();

  // bfsReplica

  private BFS.Replica bfsReplica = new BFS.Replica();
}
