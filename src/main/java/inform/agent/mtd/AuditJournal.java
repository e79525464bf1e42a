/*
 * Writes and reads configurable audit journals (replication, login, events, client log and job
 * runs), plus stored data filters and pivot configurations, each kept in a database table named by
 * metadata. A constructor or createPivotConfJournal parses a metadata node's tagged content into
 * tableId, enabled and fieldIds, which map logical column slots to table field ids. Every later
 * call works from that state and drops columns whose slot is unset. Writes go through the inner
 * Sql builder, which assembles one parameterised insert or update, then execute and commit on a
 * fresh connection. Reads build select statements with Sql.addField, and several write paths log
 * failures instead of throwing.
 */
package inform.agent.mtd;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.Cursor;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.VersionInfo;
import inform.agent.db.ClosableResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditInfo;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.SqlCommand;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Implementation of work with audit journals
 */
public class AuditJournal {
    /**
     * Operation codes written to the replication journal's op-code column;
     * getRegisteredReplicaIdCount counts only rows with IMPORT or FILEIMPORT, and
     * getAuditReplications can filter on any positive code.
     */
    public static final int REPL_OP_CODE_EXPORT = 1;
    public static final int REPL_OP_CODE_IMPORT = 2;
    public static final int REPL_OP_CODE_FILEIMPORT = 3;
    public static final int REPL_OP_CODE_FILEEXPORT = 4;
    public static final int REPL_OP_CODE_BLOB_EXPORT = 5;
    public static final int REPL_OP_CODE_BLOB_IMPORT = 6;

    /**
     * Login journal codes. registrateLogin picks the time columns by code: LOGOUT fills only the
     * logout time, FAILED_LOGIN fills login and logout with the same instant, and any other code
     * fills the login time.
     */
    public static final int LOGIN_CODE_LOGIN = 1;
    public static final int LOGIN_CODE_LOGOUT = 2;
    public static final int LOGIN_CODE_OFFLINED = 3;
    public static final int LOGIN_CODE_FAILED_LOGIN = 10;

    /**
     * Event codes stored by registrateEvent; registerAuthChangeEvent writes AUTH_CHANGED, and a
     * code of zero leaves the event column out of the insert.
     */
    public static final int EVENT_CODE_AUDIT_ON = 1;
    public static final int EVENT_CODE_AUDIT_OFF = 2;
    public static final int EVENT_CODE_RUN = 3;
    public static final int EVENT_CODE_ACTIVATE = 4;
    public static final int EVENT_CODE_DOWNLOAD_CLIENT = 5;
    public static final int EVENT_CODE_AUTH_CHANGED = 7;

    /**
     * Values for one replication journal row. The time fields are DateTime doubles passed to
     * Sql.setDateTime, so a zero time is written as NULL; fileName and note are written only when
     * non-null. getAuditReplications fills the same fields back from the table.
     */
    public static class ReplicationParams {
        public int opCode = 0;
        public double timeBeginOperation = 0;
        public double timeEndOperation = 0;
        public double dataSliceBegin = 0;
        public double dataSliceEnd = 0;
        public double userNodeId = 0;
        public double replNodeId = 0;
        public String resultMessage = null;
        public boolean successfullyResult = false;
        public double replicaId = 0;
        public double channelId = 0;
        public double replicaSize = 0;
        public String fileName = null;
        public String note = null;
    }

    /**
     * Input for updateReplication: auditId names the row that registerReplication returned, and
     * the call does nothing when auditId or fileSize is zero.
     */
    public static class UpdateReplicationParams {
        public double auditId = 0;
        public double fileSize = 0;
        public String fileName = null;
    }

    /**
     * Values for one login journal row. time is a millisecond timestamp for setTimestamp, and
     * timeZoneOffset is a millisecond offset used only when timeZoneAssigned is true.
     * registrateLogin writes sessionId and auditId back when they are zero, so passing the same
     * object again updates that row instead of inserting.
     */
    public static class LoginParams {
        public LoginParams() {
        }

        public double userId = 0;
        public int code = 0;
        public long time = 0;
        public String computer = null;
        public String ip = null;
        public String computerLogin = null;
        public int clientId = 0;
        public double auditId = 0, sessionId = 0;
        public VersionInfo clientVersion = null;
        public String agentIP = null, info = null;
        public int timeZoneOffset = 0;
        public boolean timeZoneAssigned = false;
    }

    /**
     * Values for one events journal row. startTime and stopTime are millisecond Unix times
     * converted with DateTime.fromUnixTime; the other numbers are written only when non-zero and
     * remark only when non-empty. auditId is generated on insert when zero and stays set for a
     * later updateEvent.
     */
    public static class EventParams {
        public double userId = 0;
        public double loginId = 0;
        public long startTime = 0, stopTime = 0;
        public int code = 0, kind = 0;
        public double nodeId = 0;
        public String remark = null;
        public double loadingTime1 = 0;
        public double loadingTime2 = 0;
        public double auditId = 0;
    }

    /**
     * Input for updateEvent; auditId selects the row, stopTime is always written, and the loading
     * times only when non-zero.
     */
    public static class UpdateEventParams {
        public double auditId = 0;
        public long stopTime = 0;
        public double loadingTime1 = 0;
        public double loadingTime2 = 0;
    }

    /**
     * Values for one client log row; time is a DateTime double, and a null or empty error or warn
     * array is stored as NULL.
     */
    public static class ClientLogParams {
        public double userId = 0;
        public double sessionId = 0;
        public double time = 0;
        public byte[] error = null, warn = null;
    }

    /**
     * Lookup key for data filters; a userId of zero limits readDataFilters to filters whose user
     * column is NULL.
     */
    public static class DataFilterParam {
        public double userId = 0;
        public double formId = 0;
        public double controlId = 0;
    }

    /**
     * Lookup key for pivot configurations; a non-zero configId selects one record by record id,
     * and the form, control and user keys are then left out of the query.
     */
    public static class PivotConfParam {
        public double userId = 0;
        public double formId = 0;
        public double controlId = 0;
        public double configId  = 0;
    }

    /**
     * A stored data filter row. A recordID of zero marks a new filter: the store and sort methods
     * generate an id and write it back into the object. A userId of zero is stored as NULL by
     * storeDataFilters.
     */
    public static class DataFilter extends DataFilterParam {
        public double recordID;
        public String name = "";
        public byte[] content = null;
        public double sort = 0;
    }

    /**
     * A stored pivot configuration row; recordID zero means new, as for DataFilter, and defConf is
     * read only when the default-configuration column is configured.
     */
    public static class PivotConf extends PivotConfParam {
        public double recordID;
        public String name = "";
        public byte[] content = null;
        public double sort = 0;
        public boolean defConf = false;
    }

    /**
     * Input for registerJob; startTime is a millisecond Unix time, and auditId is generated when
     * zero and kept for updateJob.
     */
    public static class JobParams {
        public long startTime = 0;
        public double userId = 0, jobId = 0;
        public double auditId = 0;
    }

    /**
     * Input for updateJob; the row is found by auditId, and message is written only when
     * Strings.isVoid reports it non-void.
     */
    public static class UpdateJobParams {
        public double auditId = 0;
        public long stopTime = 0;
        public boolean successful = false;
        public String message = "";
    }

    // Work with journals

    public enum Journal {
        /**
         * Journal kinds. An instance is bound to one kind for life, and most methods first compare
         * it with their own kind, then throw, or log and return, on a mismatch.
         */
        REPLICATION,
        LOGIN,
        EVENTS,
        CLIENTLOG,
        DATAFILTER,
        PIVOTCONF,
        JOB_JOURNAL
    }

    /**
     * Maps a journal kind to the top-level tag of its section in the metadata node content; the
     * literals equal TAG_REPL_JOURNAL through TAG_JOB_JOURNAL. PIVOTCONF has no case and yields 0,
     * since pivot journals are loaded by createPivotConfJournal.
     */
    static int getAuditTag(Journal journal) {
        switch (journal) {
            case REPLICATION:
                return 1;
            case LOGIN:
                return 2;
            case EVENTS:
                return 3;
            case CLIENTLOG:
                return 4;
            case DATAFILTER:
                return TAG_DATA_FILTER_STORAGE;
            case JOB_JOURNAL:
                return 5;
        }
        return 0;
    }

    /**
     * Selects which metadata node holds the configuration: DATAFILTER reads node 2, and every
     * other kind reads node 4.
     */
    private static double getAuditNodeID(Journal journal) {
        if (journal == Journal.DATAFILTER) {
            return 2;
        }
        return 4;
    }

    /**
     * Loads the configuration at once. If the node, its section or its table entry is missing, the
     * instance stays disabled; most calls then return early or return null, while
     * getLastSuccessfulReplication throws.
     */
    public AuditJournal(Journal journal) {
        this.journal = journal;
        initAuditJournal(getAuditNodeID(journal), getAuditTag(journal));
    }

    /**
     * Builds an instance without reading any configuration; createPivotConfJournal uses it and
     * fills tableId, fieldIds and enabled itself. The boolean only tells this constructor apart
     * from the public one.
     */
    private AuditJournal(Journal journal, boolean customLoad) {
        this.journal = journal;
    }

    /**
     * Builds a pivot configuration journal from the server node content instead of
     * initAuditJournal. It starts disabled and stays so when the node or its content is missing or
     * when the table id is zero. The first TAG_PIVOT_CONF_TABLE entry gives the table id, and its
     * sub-stream maps each field tag to a PIVOT_* slot in fieldIds. An IOException or
     * InformException while parsing disables the journal and is logged.
     */
    public static AuditJournal createPivotConfJournal() {
        AuditJournal j = new AuditJournal(Journal.PIVOTCONF, true);
        j.enabled = false;
        try {
            Node mtdNode = MtdEngine.getNode(CoreConsts.SERVER_NODE_ID);
            if (mtdNode == null) return j;
            BasicNode node = mtdNode.getRealNode();
            if (node == null) return j;
            byte[] content = node.getContent();
            if (content == null || content.length == 0) return j;
            // The reader walks the content as a sequence of tagged items; only the pivot table tag
            // matters here, and all other tags are passed over.
            TaggedReader in = new TaggedReader(new ByteArrayInputStream(content), content.length);
            while (in.next()) {
                if (in.getCurrentTag() != TAG_PIVOT_CONF_TABLE) {
                    continue;
                }
                j.tableId = in.getDouble();
                if (j.tableId == 0) {
                    return j;
                }
                // The descriptor is needed to check field ids as they are read; the sub-stream
                // reader then replaces the outer reader, so only this one section is parsed.
                TableDescriptor t = TableDescriptor.get(j.tableId);
                in = in.getSubStreamReader();
                while (in.next()) {
                    switch (in.getCurrentTag()) {
                        case TAG_PIVOT_CONF_FIELD_TITLE:
                            // Title, form, control, user and settings ids go through
                            // checkFieldExists on the table; modify time, sort and
                            // default-configuration ids are stored without that check.
                            int fieldId = j.fieldIds[PIVOT_TITLE_INDEX] = in.getInt();
                            t.checkFieldExists(fieldId);
                            break;
                        case TAG_PIVOT_CONF_FIELD_FORM:
                            fieldId = j.fieldIds[PIVOT_FORM_ID_INDEX] = in.getInt();
                            t.checkFieldExists(fieldId);
                            break;
                        case TAG_PIVOT_CONF_FIELD_CONTROL:
                            fieldId = j.fieldIds[PIVOT_CONTROL_ID_INDEX] = in.getInt();
                            t.checkFieldExists(fieldId);
                            break;
                        case TAG_PIVOT_CONF_FIELD_USER:
                            fieldId = j.fieldIds[PIVOT_USER_INDEX] = in.getInt();
                            t.checkFieldExists(fieldId);
                            break;
                        case TAG_PIVOT_CONF_FIELD_MOD_TIME:
                            j.fieldIds[PIVOT_MODIFY_TIME_INDEX] = in.getInt();
                            break;
                        case TAG_PIVOT_CONF_FIELD_SETTINGS:
                            fieldId = j.fieldIds[PIVOT_CONTENT_INDEX] = in.getInt();
                            t.checkFieldExists(fieldId);
                            break;
                        case TAG_PIVOT_CONF_FIELD_SORT:
                            j.fieldIds[PIVOT_SORT_INDEX] = in.getInt();
                            break;
                        case TAG_PIVOT_CONF_FIELD_DEF_CONF:
                            j.fieldIds[PIVOT_DEF_CONF_INDEX] = in.getInt();
                            break;
                    }
                } // subtag
                // Leaving after the first section means a later pivot table tag is never read.
                break;
            }
            // Also reached when no pivot table tag exists: enabled is then true with tableId 0,
            // and each read or write method sees tableId 0 and switches the journal off.
            j.enabled = true;
            return j;
        } catch (IOException | InformException ex) {
            j.enabled = false;
            Core.logger.error(null, ex);
        }
        return j;
    }

    /**
     * Reads this journal's section from a metadata node. It scans top-level tags for the matching
     * tag, reads that section's sub-stream into auditableEvents, fieldIds and tableId, and returns
     * after the first matching section. The instance is enabled only if the section holds a table
     * entry; a missing node or content leaves it disabled, and parse errors disable it and are
     * logged.
     */
    private void initAuditJournal(double nodeId, int tag) {
        try {
            Node mtdNode = MtdEngine.getNode(nodeId);
            if (mtdNode == null) return;
            BasicNode node = mtdNode.getRealNode();
            if (node == null) return;
            byte[] content = node.getContent();
            if (content == null || content.length == 0) return;
            TaggedReader in = new TaggedReader(new ByteArrayInputStream(content), content.length);
            while (in.next()) {
                if (in.getCurrentTag() == tag) {
                    in = in.getSubStreamReader();
                    while (in.next()) {
                        switch (in.getCurrentTag()) {
                            case TAG_AUDITABLE_EVENTS:
                            {
                                // Each TAG_AUDITABLE_EVENT inside the list adds one event code; a
                                // repeated code is added again, which containsAuditableEvent
                                // tolerates.
                                for (TaggedReader subReader = in.getSubStreamReader(); subReader.next();) {
                                    switch (subReader.getCurrentTag()) {
                                        case TAG_AUDITABLE_EVENT:
                                        {
                                            auditableEvents.add(subReader.getInt());
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case TAG_JF_INDEX:
                            {
                                // A TAG_JF_INDEX entry names a slot in fieldIds and is followed by
                                // the field id under TAG_JF_FIELD_ID. Slots outside 0..15 are
                                // ignored, so bad metadata cannot overrun the array. For example,
                                // index 3 with field id 1200 sets fieldIds[3] to 1200.
                                int index = in.getInt();
                                if (index >= 0 && index < fieldIds.length) {
                                    fieldIds[index] = in.getInt(TAG_JF_FIELD_ID);
                                }
                                break;
                            }
                            case TAG_JOURNAL_TABLE:
                            {
                                // Finding the table entry is what enables the journal; tableId
                                // comes from that entry.
                                in.skip();
                                tableId = in.getDouble(151);
                                enabled = true;
                                break;
                            }
                        }
                    }
                    // Only the first section with the matching tag is read; later sections with
                    // the same tag are ignored.
                    return;
                }
            }
        } catch (IOException | InformException ex) {
            enabled = false;
            Core.logger.error(null, ex);
        }
    }

    /**
     * True once configuration named a table and no later call disabled it; calls that find the
     * table or its database missing reset it to false for the life of the instance.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the latest data-slice end time among replication rows for the given replication node
     * and channel whose result code is not false. It returns null when the maximum is NULL, as it
     * is when no row matches. Unlike the write methods, it throws when the instance is the wrong
     * kind, disabled, or missing any of the four columns it needs.
     */
    public DateTime getLastSuccessfulReplication(SSContext ssContext, double replNodeId, double channelNodeId)
            throws SQLException {
        if (journal != Journal.REPLICATION) {
            throw new InformException("getLastSuccessfulReplication invalid journal: " + journal.toString());
        }
        if (!enabled || tableId == 0) {
            throw new InformException(S_INVALID_REPL_JOURNAL);
        }
        TableDescriptor tableInfo = TableDescriptor.get(tableId);
        SqlCommand command = new SqlCommand();
        command.sqlText.append("select MAX(");
        // Each column this query needs must be configured; a missing one aborts with the
        // not-configured message instead of running a partial query.
        if (!Sql.addField(RJ_DATA_SLICE_TIME_END_INDEX, fieldIds, tableInfo, command)) {
            throw new InformException(S_INVALID_REPL_JOURNAL);
        }
        command.sqlText.append(") from ").appendFull(tableInfo).append(" where ");
        if (!Sql.addField(RJ_RESULT_CODE_INDEX, fieldIds, tableInfo, command)) {
            throw new InformException(S_INVALID_REPL_JOURNAL);
        }
        command.sqlText.append("<> ? and ");
        if (!Sql.addField(RJ_REPL_NODE_ID_INDEX, fieldIds, tableInfo, command)) {
            throw new InformException(S_INVALID_REPL_JOURNAL);
        }
        command.sqlText.append("=? and ");
        if (!Sql.addField(RJ_CHANEL_ID_INDEX, fieldIds, tableInfo, command)) {
            throw new InformException(S_INVALID_REPL_JOURNAL);
        }
        command.sqlText.append("=?");
        // Parameters are added in placeholder order (result code, replication node, channel),
        // giving for instance select MAX(end) from T where code<> ? and node=? and chan=?.
        command.params.add(new SqlParameter().setBoolean(false));
        command.params.add(new SqlParameter().setDouble(replNodeId));
        command.params.add(new SqlParameter().setDouble(channelNodeId));
        DatabaseConnection connection = tableInfo.getDatabaseDescriptor().connect(null, "AuditJournal::getLastSuccessfulReplication");
        try {
            // The connection is marked read-only because this method only selects.
            connection.markAsReadonly();
            ClosableResult result = command.executeQuery(ssContext, connection);
            try {
                ResultSet resultSet = result.getResultSet();
                if (resultSet.next()) {
                    double time = resultSet.getDateTime(1);
                    // wasNull tells a real time from the NULL that MAX returns when no row
                    // matches.
                    if (!resultSet.wasNull())
                        return new DateTime(time);
                }
            } finally { result.close(); }
        } finally { connection.close(); }
        return null;
    }

    /**
     * Fills in the replica size and, when given, the file name on an existing replication row
     * identified by auditId. It throws in read-only mode, but logs and returns on a wrong journal
     * kind. A disabled journal, a zero id or a zero size is skipped silently, and database errors
     * are logged.
     */
    public void updateReplication(SSContext ssContext, UpdateReplicationParams params) {
        if (Ini.ReadonlyMode) {
            throw new InformException("Агент запущен в режиме только для чтения!");
        }
        if (journal != Journal.REPLICATION) {
            Core.logger.error("updateReplication invalid journal: {}", journal);
            return;
        }
        try {
            if (!enabled || tableId == 0 || params.auditId == 0 || params.fileSize == 0)
                return;
            TableDescriptor table = TableDescriptor.get(tableId);
            // A table that no longer resolves, or has no database, disables the journal so later
            // calls stop early.
            if (table == null || table.getDatabaseDescriptor() == null) {
                enabled = false;
                return;
            }
            // An update Sql: it produces update T set size=?,name=? where id=?, binding auditId
            // last.
            Sql sql = new Sql(getComment(), false, params.auditId, fieldIds, table);
            sql.setNumber(RJ_REPLICA_SIZE_INDEX, params.fileSize);
            if (params.fileName != null) {
                sql.setString(RJ_FILE_NAME_INDEX, params.fileName);
            }
            DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::registrateReplication");
            try {
                sql.execute(ssContext, connection);
                connection.commit();
            } finally {
                connection.close();
            }
        } catch (InformException | SQLException e) {
            Core.logger.error(null, e);
        }
    }

    /**
     * Inserts one replication row under a newly generated id and returns that id. It returns 0
     * when the instance is the wrong kind, disabled or its table cannot be resolved. The id can be
     * passed later to updateReplication, and columns not configured in fieldIds are left out of
     * the insert.
     */
    public double registerReplication(SSContext ssContext, ReplicationParams params) {
        if (Ini.ReadonlyMode) {
            throw new InformException("Агент запущен в режиме только для чтения!");
        }
        double journalId = 0;
        if (journal != Journal.REPLICATION) {
            Core.logger.error("registerReplication invalid journal: {}", journal);
            return journalId;
        }
        try {
            if (!enabled || tableId == 0)
                return journalId;
            TableDescriptor table = TableDescriptor.get(tableId);
            if (table == null || table.getDatabaseDescriptor() == null) {
                enabled = false;
                return journalId;
            }
            // The generated id is also the record id value, bound first in the insert.
            journalId = Core.generateId();
            Sql sql = new Sql(getComment(), true, journalId, fieldIds, table);
            sql.setInt(RJ_OP_CODE_INDEX, params.opCode);
            sql.setDateTime(RJ_OP_START_TIME_INDEX, params.timeBeginOperation);
            sql.setDateTime(RJ_OP_FINISH_TIME_INDEX, params.timeEndOperation);
            sql.setDateTime(RJ_DATA_SLICE_TIME_BEGIN_INDEX, params.dataSliceBegin);
            sql.setDateTime(RJ_DATA_SLICE_TIME_END_INDEX, params.dataSliceEnd);
            sql.setID(RJ_USER_ID_INDEX, params.userNodeId);
            sql.setID(RJ_REPL_NODE_ID_INDEX, params.replNodeId);
            sql.setString(RJ_RESULT_MESSAGE_INDEX, params.resultMessage);
            // The success flag goes into the result code column, the same column
            // getLastSuccessfulReplication and getRegisteredReplicaIdCount compare against false.
            sql.setBool(RJ_RESULT_CODE_INDEX, params.successfullyResult);
            sql.setNumber(RJ_FILE_ID_INDEX, params.replicaId);
            sql.setNumber(RJ_CHANEL_ID_INDEX, params.channelId);
            sql.setNumber(RJ_REPLICA_SIZE_INDEX, params.replicaSize);
            if (params.fileName != null) {
                sql.setString(RJ_FILE_NAME_INDEX, params.fileName);
            }
            if (params.note != null) {
                sql.setString(RJ_README_INDEX, params.note);
            }
            DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::registrateReplication");
            try {
                sql.execute(ssContext, connection);
                connection.commit();
            } finally {
                connection.close();
            }
        } catch (InformException | SQLException e) {
            Core.logger.error(null, e);
        }
        return journalId;
    }

    /**
     * Lists replication rows, newest start time first, optionally only those with a given positive
     * op code, and returns at most numRec of them; zero or negative numRec means no limit. A wrong
     * kind or disabled instance gives an empty list, while an unresolved table or any of the
     * fourteen columns being unconfigured throws.
     */
    public ArrayList<ReplicationParams> getAuditReplications(SSContext ssContext, int numRec, int opCode)
            throws SQLException, InformException {
        ArrayList<ReplicationParams> list = new ArrayList<>();
        if (journal != Journal.REPLICATION) {
            Core.logger.error("getAuditReplications invalid journal: {}", journal);
            return list;
        }
        if (!enabled || tableId == 0) {
            return list;
        }
        TableDescriptor tableInfo = TableDescriptor.getIfExists(tableId);
        if (tableInfo == null || tableInfo.getDbDescIfExists() == null) {
            throw new InformException("Журнал репликаций не правильно настроен" + "[узел: " + (long) tableId + "]");
        }
        // This array fixes the select list, and the reading loop takes columns 1 to 14 in the same
        // order, so both must change together.
        int[] indexes = new int[]{RJ_OP_CODE_INDEX, RJ_OP_START_TIME_INDEX, RJ_OP_FINISH_TIME_INDEX,
                RJ_DATA_SLICE_TIME_BEGIN_INDEX, RJ_DATA_SLICE_TIME_END_INDEX,
                RJ_USER_ID_INDEX, RJ_REPL_NODE_ID_INDEX, RJ_RESULT_MESSAGE_INDEX,
                RJ_RESULT_CODE_INDEX, RJ_FILE_ID_INDEX, RJ_CHANEL_ID_INDEX,
                RJ_REPLICA_SIZE_INDEX, RJ_FILE_NAME_INDEX, RJ_README_INDEX};
        SqlCommand command = new SqlCommand();
        command.sqlText.append("select");
        // The separator starts as a space and becomes a comma after the first column, giving
        // select a,b,c.
        String sep = " ";
        for (int index : indexes) {
            command.sqlText.append(sep);
            sep = ",";
            if (!Sql.addField(index, fieldIds, tableInfo, command)) {
                throw new InformException(S_INVALID_REPL_JOURNAL);
            }
        }
        command.sqlText.append(" from ").appendFull(tableInfo);
        // A zero or negative opCode adds no condition and lists every operation.
        if (opCode > 0) {
            command.sqlText.append(" where ");
            if (!Sql.addField(RJ_OP_CODE_INDEX, fieldIds, tableInfo, command)) {
                throw new InformException("AuditJournal::getAuditReplications: RJ_OP_CODE_INDEX не настроен.");
            }
            command.sqlText.append("=?");
            command.params.add(new SqlParameter().setInteger(opCode));
        }
        command.sqlText.append(" order by ");
        if (!Sql.addField(RJ_OP_START_TIME_INDEX, fieldIds, tableInfo, command)) {
            throw new InformException("AuditJournal::getAuditReplications: RJ_OP_START_TIME_INDEX не настроен.");
        }
        command.sqlText.append(" desc");
        DatabaseConnection connection = tableInfo.getDatabaseDescriptor().connect(null, "AuditJournal::getAuditReplications");
        try {
            ClosableResult result = command.executeQuery(ssContext, connection);
            try {
                // numRec counts down inside the loop condition: with numRec 2 the loop reads two
                // rows, then stops when the count reaches zero.
                if (numRec <= 0) {
                    numRec = Integer.MAX_VALUE;
                }
                ResultSet resultSet = result.getResultSet();
                while (resultSet.next() && numRec-- > 0) {
                    int col = 1;
                    ReplicationParams param = new ReplicationParams();
                    param.opCode = resultSet.getInt(col++);
                    param.timeBeginOperation = resultSet.getDateTime(col++);
                    param.timeEndOperation = resultSet.getDateTime(col++);
                    param.dataSliceBegin = resultSet.getDateTime(col++);
                    param.dataSliceEnd = resultSet.getDateTime(col++);
                    param.userNodeId = resultSet.getDouble(col++);
                    param.replNodeId = resultSet.getDouble(col++);
                    param.resultMessage = resultSet.getString(col++);
                    param.successfullyResult = resultSet.getBoolean(col++);
                    param.replicaId = resultSet.getDouble(col++);
                    param.channelId = resultSet.getDouble(col++);
                    param.replicaSize = resultSet.getDouble(col++);
                    param.fileName = resultSet.getString(col++);
                    param.note = resultSet.getString(col++);
                    list.add(param);
                }
            } finally { result.close(); }
        } finally { connection.close(); }
        return list;
    }

    /**
     * Counts successful import rows for one replica id. A row counts when its file id equals
     * replicaId, its op code is IMPORT or FILEIMPORT, and its result code is neither NULL nor
     * false. It returns 0 for a wrong kind or a disabled instance and throws when the table or a
     * column is not configured.
     */
    public int getRegisteredReplicaIdCount(SSContext ssContext, double replicaId) throws SQLException {
        if (journal != Journal.REPLICATION) {
            Core.logger.error("getRegisteredReplicaIdCount invalid journal: {}", journal);
            return 0;
        }
        if (!enabled || tableId == 0) {
            return 0;
        }
        TableDescriptor tableInfo = TableDescriptor.getIfExists(tableId);
        if (tableInfo == null || tableInfo.getDbDescIfExists() == null) {
            throw new InformException("Журнал репликаций не правильно настроен" + "[узел: " + (long) tableId + "]");
        }
        SqlCommand command = new SqlCommand();
        command.sqlText.append("select COUNT(*) from ").appendFull(tableInfo).append(" where ");
        if (!Sql.addField(RJ_FILE_ID_INDEX, fieldIds, tableInfo, command)) {
            throw new InformException(S_INVALID_REPL_JOURNAL);
        }
        command.sqlText.append("=? and ");
        if (!Sql.addField(RJ_OP_CODE_INDEX, fieldIds, tableInfo, command)) {
            throw new InformException(S_INVALID_REPL_JOURNAL);
        }
        // The two op codes are written into the statement text as literals (2 and 3), so they need
        // no bound parameters.
        command.sqlText.append(" in (").
                append(REPL_OP_CODE_IMPORT).append(", ").
                append(REPL_OP_CODE_FILEIMPORT).
                append(") and ");
        if (!Sql.addField(RJ_RESULT_CODE_INDEX, fieldIds, tableInfo, command)) {
            throw new InformException(S_INVALID_REPL_JOURNAL);
        }
        command.sqlText.append(" is not null and ");
        if (!Sql.addField(RJ_RESULT_CODE_INDEX, fieldIds, tableInfo, command)) {
            throw new InformException("AuditJournal::getRegisteredReplicaIdCount: RJ_RESULT_CODE_INDEX не настроен.");
        }
        command.sqlText.append("<> ?");
        // Bound in placeholder order: the replica id, then false for the result code comparison.
        command.params.add(new SqlParameter().setDouble(replicaId));
        command.params.add(new SqlParameter().setBoolean(false));
        DatabaseConnection connection = tableInfo.getDatabaseDescriptor().connect(null, "AuditJournal::getRegisteredReplicaIdCount");
        try {
            ClosableResult result = command.executeQuery(ssContext, connection);
            try {
                ResultSet resultSet = result.getResultSet();
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
            } finally { result.close(); }
        } finally { connection.close(); }
        return 0;
    }

    /**
     * Inserts a login row or updates an existing one, choosing by whether params.auditId is zero.
     * On insert the session id, generated if zero, also becomes the row id, so the two match. The
     * extra-info column joins params.info, the client version and a time zone summary. Read-only
     * mode returns silently, a wrong kind is logged, and database errors are logged rather than
     * thrown.
     */
    public void registrateLogin(LoginParams params) {
        if (Ini.ReadonlyMode) {
            return;
        }
        if (journal != Journal.LOGIN) {
            Core.logger.error("registrateLogin invalid journal: {}", journal);
            return;
        }
        try {
            if (!enabled || tableId == 0)
                return;
            boolean insert = params.auditId == 0;
            // These values are written back into params, so a later call with the same object
            // updates this row instead of inserting another.
            if (params.sessionId == 0) {
                params.sessionId = Core.generateId();
            }
            if (insert) {
                params.auditId = params.sessionId;
            }
            TableDescriptor table = TableDescriptor.getIfExists(tableId);
            if (table == null || table.getDbDescIfExists() == null) {
                enabled = false;
                return;
            }
            Sql sql = new Sql(getComment(), insert, params.auditId, fieldIds, table);
            sql.setID(LA_USER_ID_INDEX, params.userId);
            sql.setInt(LA_CODE_INDEX, params.code);
            // On an update only the columns set here change, so a logout update writes the logout
            // time and leaves the stored login time alone.
            switch (params.code) {
                case LOGIN_CODE_LOGOUT:
                    sql.setTimestamp(LA_LOGOUT_TIME_INDEX, params.time);
                    break;
                case LOGIN_CODE_FAILED_LOGIN:
                    sql.setTimestamp(LA_LOGIN_TIME_INDEX, params.time);
                    sql.setTimestamp(LA_LOGOUT_TIME_INDEX, params.time);
                    break;
                default:
                    sql.setTimestamp(LA_LOGIN_TIME_INDEX, params.time);
            }
            sql.setString(LA_COMPUTER_NAME_INDEX, params.computer);
            sql.setString(LA_COMPUTER_IP_INDEX, params.ip);
            sql.setString(LA_WINDOWS_LOGIN_INDEX, params.computerLogin);
            sql.setInt(LA_CLIENT_ID_INDEX, params.clientId);
            // Builds the extra-info text: info, then the client version, separated by "; ", then
            // one more "; " before the time zone part when anything came before. For info "x" and
            // a version the text starts "x; <version>; ".
            StringBuilder info = new StringBuilder();
            if (params.info != null)
                info.append(params.info);
            if (params.clientVersion != null) {
                if (info.length() != 0)
                    info.append("; ");
                info.append(params.clientVersion.toString());
            }

            if (info.length() != 0)
                info.append("; ");

            // Offsets are in milliseconds and are split into whole hours and remaining minutes by
            // truncating division. A server offset of 19800000 gives hours 19800000 / 3600000 = 5
            // and minutes (19800000 - 18000000) / 60000 = 30, printed as +05:30. An offset of
            // -12600000 gives hours -3 and minutes -30, which are made positive with sign '-',
            // printed as -03:30.
            if (Core.isTimeZoneConversionUsed) {
                int serverTimeZoneOffset = DateTime.serverZoneOffset();
                int s_tz_h = serverTimeZoneOffset / (60 * 60 * 1000);
                int s_tz_m = (serverTimeZoneOffset - s_tz_h * (60 * 60 * 1000)) / (60 * 1000);

                if (s_tz_m < 0) s_tz_m = -s_tz_m;

                char s_tz_s;
                if (s_tz_h < 0) {
                    s_tz_s = '-';
                    s_tz_h = -s_tz_h;
                }
                else s_tz_s = '+';

                int c_tz_h;
                int c_tz_m;
                char c_tz_s;
                // Without an offset from the client, the client zone is reported as the server
                // zone, so both halves print the same.
                if (params.timeZoneAssigned) {
                    c_tz_h = params.timeZoneOffset / (60 * 60 * 1000);
                    c_tz_m = (params.timeZoneOffset - c_tz_h * (60 * 60 * 1000)) / (60 * 1000);

                    if (c_tz_m < 0) c_tz_m = -c_tz_m;

                    if (c_tz_h < 0) {
                        c_tz_s = '-';
                        c_tz_h = -c_tz_h;
                    }
                    else c_tz_s = '+';
                }
                else {
                    c_tz_h = s_tz_h;
                    c_tz_m = s_tz_m;
                    c_tz_s = s_tz_s;
                }

                // Hours and minutes under 10 get a leading zero, producing text such as client tz:
                // +03:00; server tz: +05:30.
                info.append("client tz: ").append(c_tz_s);
                if (c_tz_h < 10) info.append('0');
                info.append(c_tz_h).append(':');
                if (c_tz_m < 10) info.append('0');
                info.append(c_tz_m).append("; server tz: ").append(s_tz_s);
                if (s_tz_h < 10) info.append('0');
                info.append(s_tz_h).append(':');
                if (s_tz_m < 10) info.append('0');
                info.append(s_tz_m);
            }
            else info.append("no time zone conversion");

            sql.setString(LA_EXT_INFO_INDEX, info.toString());
            sql.setString(LA_AGENT_IP_INDEX, params.agentIP);
            // Agent and server ids come from the agent's Ini settings, not from params.
            sql.setString(LA_AGENT_ID_INDEX, Ini.AgentID);
            sql.setString(LA_SERVER_ID_INDEX, Ini.ServerID);
            DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::registrateLogin");
            try {
                sql.execute(null, connection);
                connection.commit();
            } finally {
                connection.close();
            }
        } catch (InformException | SQLException e) {
            Core.logger.error(null, e);
        }
    }

    /**
     * Inserts one client log row under a new id on every call, storing the error and warn arrays
     * as blobs. A zero sessionId is replaced by a generated one and written back into params. A
     * wrong kind is logged, a disabled instance returns quietly, and database errors are logged.
     */
    public void registerClientLog(ClientLogParams params) {
        if (journal != Journal.CLIENTLOG) {
            Core.logger.error("registrateClientLog invalid journal: {}", journal);
            return;
        }
        try {
            if (!enabled || tableId == 0)
                return;
            if (params.sessionId == 0) {
                params.sessionId = Core.generateId();
            }
            double logId = Core.generateId();
            TableDescriptor table = TableDescriptor.getIfExists(tableId);
            if (table == null || table.getDbDescIfExists() == null) {
                enabled = false;
                return;
            }
            Sql sql = new Sql(getComment(), true, logId, fieldIds, table);
            sql.setNumber(ACEW_USER_ID_INDEX, params.userId);
            sql.setNumber(ACEW_SESSION_ID_INDEX, params.sessionId);
            sql.setDateTime(ACEW_TIME_INDEX, params.time);
            sql.setBytes(ACEW_ERROR_INDEX, params.error);
            sql.setBytes(ACEW_WARN_INDEX, params.warn);
            DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::registrateClientLog");
            try {
                sql.execute(null, connection);
                connection.commit();
            } finally {
                connection.close();
            }
        } catch (InformException | SQLException e) {
            Core.logger.error(null, e);
        }
    }

    /**
     * Inserts one events row. The row id is params.auditId, generated when zero and left in params
     * for updateEvent. Optional columns are added only for non-zero or non-empty values, so they
     * are left out of the insert otherwise. Read-only mode and a disabled journal return quietly,
     * a wrong kind is logged, and errors are logged.
     */
    public void registrateEvent(SSContext context, EventParams params) {
        if (Ini.ReadonlyMode) {
            return;
        }
        if (journal != Journal.EVENTS) {
            Core.logger.error("registrateAuditEvent invalid journal: {}", journal);
            return;
        }
        if (!enabled || tableId == 0)
            return;
        try {
            if (params.auditId == 0) {
                params.auditId = Core.generateId();
            }

            TableDescriptor table = TableDescriptor.get(tableId);
            if (table == null || table.getDatabaseDescriptor() == null) {
                enabled = false;
                return;
            }

            Sql sql = new Sql(getComment(), true, params.auditId, fieldIds, table);
            sql.setID(AE_USER_ID_INDEX, params.userId);
            if (params.loginId != 0)
                sql.setID(AE_CONNECT_NDEX, params.loginId);
            sql.setDateTime(AE_TIME_BEGIN_INDEX, DateTime.fromUnixTime(params.startTime));
            if (params.stopTime != 0)
                sql.setDateTime(AE_TIME_END_INDEX, DateTime.fromUnixTime(params.stopTime));
            if (params.code != 0)
                sql.setInt(AE_EVENT_INDEX, params.code);
            if (params.kind != 0)
                sql.setInt(AE_EVENT_CATEGORY_INDEX, params.kind);
            if (params.nodeId != 0)
                sql.setID(AE_METADATA_NODE_ID_INDEX, params.nodeId);
            if (params.remark != null && !params.remark.isEmpty())
                sql.setString(AE_INFO_INDEX, params.remark);
            if (params.loadingTime1 != 0)
                sql.setNumber(AE_LOADING_TIME1_INDEX, params.loadingTime1);
            if (params.loadingTime2 != 0)
                sql.setNumber(AE_LOADING_TIME2_INDEX, params.loadingTime2);
            DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::registrateEvent");
            try {
                // A TableDataAudit is attached only when both the database and the table have
                // auditing turned on; Sql.execute then registers the insert as an APPEND for the
                // row.
                if (connection.getDescriptor().isAuditEnabled() && table.getAuditType() != TableDescriptor.AuditType.NONE) {
                    sql.audit = new TableDataAudit(context, connection, params.userId, 0, 0, 0, params.loginId);
                }
                sql.execute(context, connection);
                connection.commit();
            } finally {
                connection.close();
            }
        } catch (InformException | SQLException e) {
            Core.logger.error(null, e);
        }
    }

    /**
     * Sets the end time and, when non-zero, the loading times on the events row params.auditId.
     * userId and sessionId are used only for the data audit, which is attached under the same
     * conditions as in registrateEvent.
     */
    public void updateEvent(SSContext context, UpdateEventParams params, double userId, double sessionId) {
        if (!enabled || tableId == 0)
            return;
        try {
            TableDescriptor table = TableDescriptor.get(tableId);
            if (table == null || table.getDatabaseDescriptor() == null) {
                enabled = false;
                return;
            }
            Sql sql = new Sql(getComment(), false, params.auditId, fieldIds, table);
            sql.setDateTime(AE_TIME_END_INDEX, DateTime.fromUnixTime(params.stopTime));
            if (params.loadingTime1 != 0)
                sql.setNumber(AE_LOADING_TIME1_INDEX, params.loadingTime1);
            if (params.loadingTime2 != 0)
                sql.setNumber(AE_LOADING_TIME2_INDEX, params.loadingTime2);
            DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::updateEvent");
            try {
                if (connection.getDescriptor().isAuditEnabled() && table.getAuditType() != TableDescriptor.AuditType.NONE) {
                    sql.audit = new TableDataAudit(context, connection, userId, 0, 0, 0, sessionId);
                }
                sql.execute(context, connection);
                connection.commit();
            } finally {
                connection.close();
            }
        } catch (InformException | SQLException e) {
            Core.logger.error(null, e);
        }
    }

    /**
     * Builds an events journal from configuration on each call and, when it is enabled, records an
     * AUTH_CHANGED event whose start and stop are the same current millisecond time.
     */
    public static void registerAuthChangeEvent(SSContext context, double userId, double loginId, double nodeId) {
        AuditJournal journal = new AuditJournal(AuditJournal.Journal.EVENTS);
        if (journal.isEnabled()) {
            AuditJournal.EventParams params = new AuditJournal.EventParams();
            params.userId = userId;
            params.loginId = loginId;
            params.startTime = params.stopTime = System.currentTimeMillis();
            params.code = AuditJournal.EVENT_CODE_AUTH_CHANGED;
            params.nodeId = nodeId;
            journal.registrateEvent(context, params);
        }
    }

    /**
     * Returns the filters of one form control visible to a user: rows whose user column is NULL,
     * plus the user's own rows when userId is non-zero, ordered by sort. It returns null when
     * disabled or when the table lacks the record id field or a needed column, which also disables
     * the instance. formId and controlId in each result are copied from params, not read from the
     * row.
     */
    public DataFilter[] readDataFilters(SSContext ssContext, DataFilterParam params) throws SQLException {
        if (journal != Journal.DATAFILTER) {
            throw new InformException("readDataFilters invalid journal: " + journal.toString());
        }
        if (!enabled) return null;
        if (tableId == 0) {
            enabled = false;
            return null;
        }
        TableDescriptor tableInfo = TableDescriptor.get(tableId);
        SqlCommand command = new SqlCommand();
        command.sqlText.append("select ");
        FieldDescriptor recordId = tableInfo.getRecordIdField();
        if (recordId == null) {
            enabled = false;
            return null;
        }
        command.sqlText.append(recordId).append(',');
        if (!Sql.addField(DFS_USER_ID_INDEX, fieldIds, tableInfo, command)) {
            enabled = false;
            return null;
        }
        command.sqlText.append(',');
        if (!Sql.addField(DFS_NAME_INDEX, fieldIds, tableInfo, command)) {
            enabled = false;
            return null;
        }
        command.sqlText.append(',');
        if (!Sql.addField(DFS_SORT_INDEX, fieldIds, tableInfo, command)) {
            enabled = false;
            return null;
        }
        command.sqlText.append(',');
        if (!Sql.addField(DFS_CONTENT_INDEX, fieldIds, tableInfo, command)) {
            enabled = false;
            return null;
        }
        command.sqlText.append(" from ").appendFull(tableInfo).
                append(" where (");
        if (!Sql.addField(DFS_USER_ID_INDEX, fieldIds, tableInfo, command)) {
            throw new InformException("AuditJournal::readDataFilters: DFS_USER_ID_INDEX не настроен.");
        }
        command.sqlText.append(" IS NULL");
        // For a non-zero userId the condition reads (user IS NULL OR user=?) AND form=? AND
        // control=?, with parameters bound as user, form, control; for userId 0 the user parameter
        // is left out.
        if (params.userId != 0) {
            command.sqlText.append(" OR ");
            if (!Sql.addField(DFS_USER_ID_INDEX, fieldIds, tableInfo, command)) {
                enabled = false;
                return null;
            }
            command.sqlText.append("=?");
        }
        command.sqlText.append(") AND ");
        if (!Sql.addField(DFS_FORM_ID_INDEX, fieldIds, tableInfo, command)) {
            enabled = false;
            return null;
        }
        command.sqlText.append("=?");
        command.sqlText.append(" AND ");
        if (!Sql.addField(DFS_CONTROL_ID_INDEX, fieldIds, tableInfo, command)) {
            enabled = false;
            return null;
        }
        command.sqlText.append("=?");
        command.sqlText.append(" ORDER BY ");
        if (!Sql.addField(DFS_SORT_INDEX, fieldIds, tableInfo, command)) {
            throw new InformException("AuditJournal::readDataFilters: DFS_SORT_INDEX не настроен.");
        }
        if (params.userId != 0)
            command.params.add(new SqlParameter().setDouble(params.userId));
        command.params.add(new SqlParameter().setDouble(params.formId));
        command.params.add(new SqlParameter().setDouble(params.controlId));
        ArrayList<DataFilter> filters = new ArrayList<>();
        DatabaseConnection connection = tableInfo.getDatabaseDescriptor().connect(null, "AuditJournal::readDataFilters");
        try {
            ClosableResult result = command.executeQuery(ssContext, connection);
            try {
                ResultSet resultSet = result.getResultSet();
                while (resultSet.next()) {
                    DataFilter f = new DataFilter();
                    // Columns come back in select order: record id, user, name, sort, content.
                    f.recordID = resultSet.getAsDouble(1);
                    f.userId = resultSet.getAsDouble(2);
                    f.formId = params.formId;
                    f.controlId = params.controlId;
                    f.name = resultSet.getString(3);
                    f.sort = resultSet.getAsDouble(4);
                    f.content = resultSet.getBlobBytes(5);
                    filters.add(f);
                }
            } finally { result.close(); }
        } finally { connection.close(); }
        // An empty result still gives an empty array, so null means only a disabled or
        // misconfigured journal.
        DataFilter[] dataFilters = new DataFilter[filters.size()];
        return filters.toArray(dataFilters);
    }

    /**
     * Returns pivot configurations either for one record, when configId is non-zero, or for a form
     * and control ordered by sort. With a non-zero userId the form query keeps only the user's own
     * rows and shared rows with a NULL user. The default-configuration column is optional: it is
     * selected only when configured. Missing required columns disable the instance and return
     * null.
     */
    public PivotConf[] readPivotConfig(SSContext ssContext, PivotConfParam params) throws SQLException {
        if (journal != Journal.PIVOTCONF) {
            throw new InformException("readPivotConfig invalid journal: " + journal.toString());
        }
        if (!enabled) return null;
        if (tableId == 0) {
            enabled = false;
            return null;
        }
        boolean hasDefConfField = false;
        TableDescriptor tableInfo = TableDescriptor.get(tableId);
        SqlCommand command = new SqlCommand();
        command.sqlText.append("select ");
        FieldDescriptor recordId = tableInfo.getRecordIdField();
        if (recordId == null) {
            enabled = false;
            return null;
        }
        command.sqlText.append(recordId).append(',');
        if (!Sql.addField(PIVOT_USER_INDEX, fieldIds, tableInfo, command)) {
            enabled = false;
            return null;
        }
        command.sqlText.append(',');
        if (!Sql.addField(PIVOT_TITLE_INDEX, fieldIds, tableInfo, command)) {
            enabled = false;
            return null;
        }
        command.sqlText.append(',');
        if (!Sql.addField(PIVOT_SORT_INDEX, fieldIds, tableInfo, command)) {
            enabled = false;
            return null;
        }
        command.sqlText.append(',');
        // With the default flag the select becomes id,user,title,sort,def,content, otherwise
        // id,user,title,sort,content, so hasDefConfField shifts the column counter in the reading
        // loop.
        if (Sql.addField(PIVOT_DEF_CONF_INDEX, fieldIds, tableInfo, command)) {
            hasDefConfField = true;
            command.sqlText.append(',');
        }
        if (!Sql.addField(PIVOT_CONTENT_INDEX, fieldIds, tableInfo, command)) {
            enabled = false;
            return null;
        }
        command.sqlText.append(" from ").appendFull(tableInfo).
                append(" where ");
        // A record lookup uses recordId=? with one parameter; otherwise the form, control and user
        // condition is built. The ORDER BY and the parameters below follow the same split, so
        // placeholders and values stay aligned.
        if (params.configId == 0) {
            if (!Sql.addField(PIVOT_FORM_ID_INDEX, fieldIds, tableInfo, command)) {
                enabled = false;
                return null;
            }
            command.sqlText.append("=?");
            command.sqlText.append(" AND ");
            if (!Sql.addField(PIVOT_CONTROL_ID_INDEX, fieldIds, tableInfo, command)) {
                enabled = false;
                return null;
            }
            command.sqlText.append("=?");
            if (params.userId != 0) {
                command.sqlText.append(" AND (");
                if (!Sql.addField(PIVOT_USER_INDEX, fieldIds, tableInfo, command)) {
                    enabled = false;
                    return null;
                }
                command.sqlText.append("=?");
                command.sqlText.append(" OR ");
                if (!Sql.addField(PIVOT_USER_INDEX, fieldIds, tableInfo, command)) {
                    enabled = false;
                    return null;
                }
                command.sqlText.append(" IS NULL)");
            }
        }
        else {
            command.sqlText.append(recordId).append("=?");
        }
        if (params.configId == 0) {
            command.sqlText.append(" ORDER BY ");
            if (!Sql.addField(PIVOT_SORT_INDEX, fieldIds, tableInfo, command)) {
                throw new InformException("AuditJournal::readPivotConfig: PIVOT_SORT_INDEX не настроен.");
            }
            command.params.add(new SqlParameter().setDouble(params.formId));
            command.params.add(new SqlParameter().setDouble(params.controlId));
            if (params.userId != 0)
                command.params.add(new SqlParameter().setDouble(params.userId));
        }
        else {
            command.params.add(new SqlParameter().setDouble(params.configId));
        }
        ArrayList<PivotConf> pivotConfig = new ArrayList<>();
        DatabaseConnection connection = tableInfo.getDatabaseDescriptor().connect(null, "AuditJournal::readPivotConfig");
        try {
            ClosableResult result = command.executeQuery(ssContext, connection);
            try {
                ResultSet resultSet = result.getResultSet();
                while (resultSet.next()) {
                    PivotConf f = new PivotConf();
                    int colIndex = 0;
                    f.recordID = resultSet.getAsDouble(++colIndex);
                    f.userId = resultSet.getAsDouble(++colIndex);
                    // formId and controlId come from params, so in a lookup by configId they hold
                    // whatever the caller passed.
                    f.formId = params.formId;
                    f.controlId = params.controlId;
                    f.name = resultSet.getString(++colIndex);
                    f.sort = resultSet.getAsDouble(++colIndex);
                    if (hasDefConfField) {
                        // Any non-zero stored value reads as a default configuration.
                        f.defConf = resultSet.getAsInteger(++colIndex) != 0;
                    }
                    f.content = resultSet.getBlobBytes(++colIndex);
                    pivotConfig.add(f);
                }
            } finally { result.close(); }
        } finally { connection.close(); }
        PivotConf[] dataFilters = new PivotConf[pivotConfig.size()];
        return pivotConfig.toArray(dataFilters);
    }

    /**
     * Checks by record id whether a filter row exists, running on the caller's connection
     * alongside the write that follows. The store and sort methods turn its answer into the
     * insert-or-update choice. A disabled or misconfigured instance answers false.
     */
    private boolean isDataFilterExists(SSContext ssContext, double filterId, DatabaseConnection connection) throws SQLException {
        if (journal != Journal.DATAFILTER) {
            throw new InformException("isDataFilterExists invalid journal: " + journal.toString());
        }
        if (!enabled) return false;
        if (tableId == 0) {
            enabled = false;
            return false;
        }
        TableDescriptor tableInfo = TableDescriptor.get(tableId);
        if (tableInfo == null || tableInfo.getDatabaseDescriptor() == null) {
            enabled = false;
            return false;
        }
        SqlCommand command = new SqlCommand();
        command.sqlText.append("select ");
        FieldDescriptor recordId = tableInfo.getRecordIdField();
        if (recordId == null) {
            enabled = false;
            return false;
        }
        command.sqlText.append(recordId);
        command.sqlText.append(" from ").appendFull(tableInfo).
                append(" where ");
        command.sqlText.append(recordId).append("=?");
        command.params.add(new SqlParameter().setDouble(filterId));
        ClosableResult result = command.executeQuery(ssContext, connection);
        try {
            ResultSet resultSet = result.getResultSet();
            if (resultSet.next()) {
                return true;
            }
        } finally { result.close(); }
        return false;
    }

    /**
     * Same existence check as isDataFilterExists, for pivot configuration rows.
     */
    private boolean isPivotConfExists(SSContext ssContext, double confId, DatabaseConnection connection) throws SQLException {
        if (journal != Journal.PIVOTCONF) {
            throw new InformException("isPivotConfExists invalid journal: " + journal.toString());
        }
        if (!enabled) return false;
        if (tableId == 0) {
            enabled = false;
            return false;
        }
        TableDescriptor tableInfo = TableDescriptor.get(tableId);
        if (tableInfo == null || tableInfo.getDatabaseDescriptor() == null) {
            enabled = false;
            return false;
        }
        SqlCommand command = new SqlCommand();
        command.sqlText.append("select ");
        FieldDescriptor recordId = tableInfo.getRecordIdField();
        if (recordId == null) {
            enabled = false;
            return false;
        }
        command.sqlText.append(recordId);
        command.sqlText.append(" from ").appendFull(tableInfo).
                append(" where ");
        command.sqlText.append(recordId).append("=?");
        command.params.add(new SqlParameter().setDouble(confId));
        ClosableResult result = command.executeQuery(ssContext, connection);
        try {
            ResultSet resultSet = result.getResultSet();
            if (resultSet.next()) {
                return true;
            }
        } finally { result.close(); }
        return false;
    }

    /**
     * Deletes filters by record id, records a DELETE audit entry for each id under the request's
     * user, effective user, session and owner node, then flushes the audit and commits. One id
     * uses id=?; several use id in (?,?,...) with one parameter per id in array order. A wrong
     * kind throws, and database errors propagate.
     */
    public void deleteDataFilters(SSContext ssContext, double[] dataFilters, Request request) throws SQLException {
        if (journal != Journal.DATAFILTER) {
            throw new InformException("isDataFilterExists invalid journal: " + journal.toString());
        }
        if (!enabled) return;
        if (tableId == 0) {
            enabled = false;
            return;
        }
        TableDescriptor tableInfo = TableDescriptor.get(tableId);
        if (tableInfo == null || tableInfo.getDatabaseDescriptor() == null) {
            enabled = false;
            return;
        }
        SqlCommand command = new SqlCommand();
        command.sqlText.append("delete from ").appendFull(tableInfo).
                append(" where ");
        FieldDescriptor recordId = tableInfo.getRecordIdField();
        if (recordId == null) {
            enabled = false;
            return;
        }
        if (dataFilters.length == 1) {
            command.sqlText.append(recordId).append("=?");
            command.params.add(new SqlParameter().setDouble(dataFilters[0]));
        }
        else {
            command.sqlText.append(recordId).append(" in (");
            // The first placeholder is preceded by a space and each later one by a comma, so three
            // ids give ( ?,?,?).
            char comma = ' ';
            for (double filterId : dataFilters) {
                command.sqlText.append(comma).append('?');
                comma = ',';
                command.params.add(new SqlParameter().setDouble(filterId));
            }
            command.sqlText.append(')');
        }
        DatabaseConnection connection = tableInfo.getDatabaseDescriptor().connect(null, "AuditJournal::isDataFilterExists");
        try {
            command.executeUpdate(ssContext, connection);
            // The audit is built after the delete, on the same connection, and is flushed before
            // the commit.
            TableDataAudit audit = new TableDataAudit(ssContext, connection, request.getUserID(), request.getEffectiveUserID(), 0, 0, request.getSessionID());
            audit.setOwnerId(request.getNodeID());
            for (double filterId : dataFilters) {
                audit.registrateModification(tableInfo, filterId, AuditModification.DELETE);
            }
            audit.flush();
            connection.commit();
        } finally {
            connection.close();
        }
    }

    /**
     * Same as deleteDataFilters, for pivot configuration rows.
     */
    public void deletePivotConfig(SSContext ssContext, double[] config, Request request) throws SQLException {
        if (journal != Journal.PIVOTCONF) {
            throw new InformException("deletePivotConfig invalid journal: " + journal.toString());
        }
        if (!enabled) return;
        if (tableId == 0) {
            enabled = false;
            return;
        }
        TableDescriptor tableInfo = TableDescriptor.get(tableId);
        if (tableInfo == null || tableInfo.getDatabaseDescriptor() == null) {
            enabled = false;
            return;
        }
        SqlCommand command = new SqlCommand();
        command.sqlText.append("delete from ").appendFull(tableInfo).
                append(" where ");
        FieldDescriptor recordId = tableInfo.getRecordIdField();
        if (recordId == null) {
            enabled = false;
            return;
        }
        if (config.length == 1) {
            command.sqlText.append(recordId).append("=?");
            command.params.add(new SqlParameter().setDouble(config[0]));
        }
        else {
            command.sqlText.append(recordId).append(" in (");
            char comma = ' ';
            for (double confId : config) {
                command.sqlText.append(comma).append('?');
                comma = ',';
                command.params.add(new SqlParameter().setDouble(confId));
            }
            command.sqlText.append(')');
        }
        DatabaseConnection connection = tableInfo.getDatabaseDescriptor().connect(null, "AuditJournal::deletePivotConfig");
        try {
            command.executeUpdate(ssContext, connection);
            TableDataAudit audit = new TableDataAudit(ssContext, connection, request.getUserID(), request.getEffectiveUserID(), 0, 0, request.getSessionID());
            audit.setOwnerId(request.getNodeID());
            for (double confId : config) {
                audit.registrateModification(tableInfo, confId, AuditModification.DELETE);
            }
            audit.flush();
            connection.commit();
        } finally {
            connection.close();
        }
    }

    /**
     * Updates only the name of an existing filter; a zero recordID means no stored row and returns
     * before any other check. Because sql.audit is set, Sql.execute registers a MODIFY for the
     * row, and the AuditInfo carries the new name. The audit is flushed before the commit.
     */
    public void renameDataFilter(SSContext ssContext, DataFilter filter, Request request) throws SQLException {
        if (filter.recordID == 0) return;
        if (Ini.ReadonlyMode) {
            return;
        }
        if (journal != Journal.DATAFILTER) {
            throw new InformException("storeDataFilters invalid journal: " + journal.toString());
        }

        if (!enabled) return;
        if (tableId == 0) {
            enabled = false;
            return;
        }
        TableDescriptor table = TableDescriptor.get(tableId);
        if (table == null || table.getDatabaseDescriptor() == null) {
            enabled = false;
            return;
        }

        DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::renameDataFilter");
        try {
            Sql sql = new Sql(getComment(), false, filter.recordID, fieldIds, table);
            sql.setString(DFS_NAME_INDEX, filter.name);
            sql.audit = new TableDataAudit(ssContext, connection, request.getUserID(), request.getEffectiveUserID(), 0, 0, request.getSessionID());
            sql.audit.setOwnerId(request.getNodeID());
            AuditInfo auditInfo = new AuditInfo(sql.audit, table, filter.recordID, AuditModification.MODIFY);
            auditInfo.setField(table.getFieldDescriptor(fieldIds[DFS_NAME_INDEX])).setString(filter.name);
            sql.execute(ssContext, connection);
            sql.audit.flush();
            connection.commit();
        } finally {
            connection.close();
        }
    }

    /**
     * Like renameDataFilter for pivot configurations, and also stamps the modify time with the
     * current millisecond time.
     */
    public void renamePivotConf(SSContext ssContext, double recordID, String newName, Request request) throws SQLException {
        if (recordID == 0) return;
        if (Ini.ReadonlyMode) {
            return;
        }
        if (journal != Journal.PIVOTCONF) {
            throw new InformException("renamePivotConf invalid journal: " + journal.toString());
        }

        if (!enabled) return;
        if (tableId == 0) {
            enabled = false;
            return;
        }
        TableDescriptor table = TableDescriptor.get(tableId);
        if (table == null || table.getDatabaseDescriptor() == null) {
            enabled = false;
            return;
        }

        DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::renamePivotConf");
        try {
            Sql sql = new Sql(getComment(), false, recordID, fieldIds, table);
            sql.setString(PIVOT_TITLE_INDEX, newName);
            sql.setTimestamp(PIVOT_MODIFY_TIME_INDEX, System.currentTimeMillis());
            sql.audit = new TableDataAudit(ssContext, connection, request.getUserID(), request.getEffectiveUserID(), 0, 0, request.getSessionID());
            sql.audit.setOwnerId(request.getNodeID());
            AuditInfo auditInfo = new AuditInfo(sql.audit, table, recordID, AuditModification.MODIFY);
            auditInfo.setField(table.getFieldDescriptor(fieldIds[PIVOT_TITLE_INDEX])).setString(newName);
            sql.execute(ssContext, connection);
            sql.audit.flush();
            connection.commit();
        } finally {
            connection.close();
        }
    }

    /**
     * Sets or clears the default flag of one pivot configuration and stamps its modify time. No
     * data audit is attached.
     */
    public void setDefPivotConf(SSContext ssContext, double recordID, boolean value) throws SQLException {
        if (recordID == 0) return;
        if (Ini.ReadonlyMode) {
            return;
        }
        if (journal != Journal.PIVOTCONF) {
            throw new InformException("setDefPivotConf invalid journal: " + journal.toString());
        }

        if (!enabled) return;
        if (tableId == 0) {
            enabled = false;
            return;
        }
        TableDescriptor table = TableDescriptor.get(tableId);
        if (table == null || table.getDatabaseDescriptor() == null) {
            enabled = false;
            return;
        }

        Sql sql = new Sql(getComment(), false, recordID, fieldIds, table);
        // setBool returns false when the flag column is not configured; the row is then left
        // untouched.
        if (!sql.setBool(PIVOT_DEF_CONF_INDEX, value)) return;
        sql.setTimestamp(PIVOT_MODIFY_TIME_INDEX, System.currentTimeMillis());
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::renamePivotConf");
        try {
            sql.execute(ssContext, connection);
            connection.commit();
        } finally {
            connection.close();
        }
    }

    /**
     * Writes the sort value of each given filter on one connection and commits once after the
     * loop. A filter with no record id gets a generated one, written back into the object, and a
     * row that does not exist yet is inserted with only its record id and sort value.
     */
    public void updateDataFilterSorting(SSContext ssContext, DataFilter[] dataFilters, Request request) throws SQLException {
        if (Ini.ReadonlyMode) {
            return;
        }
        if (journal != Journal.DATAFILTER) {
            throw new InformException("updateDataFilterSorting invalid journal: " + journal.toString());
        }

        if (!enabled) return;
        if (tableId == 0) {
            enabled = false;
            return;
        }
        TableDescriptor table = TableDescriptor.get(tableId);
        if (table == null || table.getDatabaseDescriptor() == null) {
            enabled = false;
            return;
        }

        DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::updateDataFilterSorting");
        try {
            TableDataAudit audit = new TableDataAudit(ssContext, connection, request.getUserID(), request.getEffectiveUserID(), 0, 0, request.getSessionID());
            audit.setOwnerId(request.getNodeID());
            for (DataFilter filter : dataFilters) {
                if (filter.recordID == 0) {
                    filter.recordID = Core.generateId();
                }
                // Existence is checked per filter on the same connection, so the insert flag
                // passed to Sql is true when no row with that id is present yet.
                Sql sql = new Sql(getComment(), !isDataFilterExists(ssContext, filter.recordID, connection), filter.recordID, fieldIds, table);
                sql.setNumber(DFS_SORT_INDEX, filter.sort);
                AuditInfo auditInfo = new AuditInfo(audit, table, filter.recordID, AuditModification.MODIFY);
                auditInfo.setField(table.getFieldDescriptor(fieldIds[DFS_SORT_INDEX])).setNumber(filter.sort);
                // sql.audit is not set in this method, so Sql.execute registers nothing; the
                // MODIFY is registered here instead, once per filter, even for a newly inserted
                // row.
                audit.registrateModification(table, filter.recordID, AuditModification.MODIFY);
                sql.execute(ssContext, connection);
            }
            audit.flush();
            connection.commit();
        } finally {
            connection.close();
        }
    }



    /**
     * Same pattern as updateDataFilterSorting for pivot configurations, also stamping each row's
     * modify time; here the statement runs before its audit entry is built.
     */
    public void updatePivotConfigSorting(SSContext ssContext, PivotConf[] config, Request request) throws SQLException {
        if (Ini.ReadonlyMode) {
            return;
        }
        if (journal != Journal.PIVOTCONF) {
            throw new InformException("updatePivotConfigSorting invalid journal: " + journal.toString());
        }

        if (!enabled) return;
        if (tableId == 0) {
            enabled = false;
            return;
        }
        TableDescriptor table = TableDescriptor.get(tableId);
        if (table == null || table.getDatabaseDescriptor() == null) {
            enabled = false;
            return;
        }

        DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::updatePivotConfigSorting");
        try {
            TableDataAudit audit = new TableDataAudit(ssContext, connection, request.getUserID(), request.getEffectiveUserID(), 0, 0, request.getSessionID());
            audit.setOwnerId(request.getNodeID());
            for (PivotConf conf : config) {
                if (conf.recordID == 0) {
                    conf.recordID = Core.generateId();
                }
                Sql sql = new Sql(getComment(), !isPivotConfExists(ssContext, conf.recordID, connection), conf.recordID, fieldIds, table);
                sql.setNumber(PIVOT_SORT_INDEX, conf.sort);
                sql.setTimestamp(PIVOT_MODIFY_TIME_INDEX, System.currentTimeMillis());
                sql.execute(ssContext, connection);
                AuditInfo auditInfo = new AuditInfo(audit, table, conf.recordID, AuditModification.MODIFY);
                auditInfo.setField(table.getFieldDescriptor(fieldIds[PIVOT_SORT_INDEX])).setNumber(conf.sort);
                audit.registrateModification(table, conf.recordID, AuditModification.MODIFY);
            }
            audit.flush();
            connection.commit();
        } finally {
            connection.close();
        }
    }

    /**
     * Inserts or updates each filter in full (user, form, control, name, content and sort),
     * choosing insert when no row with its record id exists and giving filters with recordID zero
     * a new id. Each filter gets its own TableDataAudit, flushed right after its statement, and
     * the commit happens once after all filters.
     */
    public void storeDataFilters(SSContext ssContext, DataFilter[] dataFilters, Request request) throws SQLException {
        if (Ini.ReadonlyMode) {
            return;
        }
        if (journal != Journal.DATAFILTER) {
            throw new InformException("storeDataFilters invalid journal: " + journal.toString());
        }

        if (!enabled) return;
        if (tableId == 0) {
            enabled = false;
            return;
        }
        TableDescriptor table = TableDescriptor.get(tableId);
        if (table == null || table.getDatabaseDescriptor() == null) {
            enabled = false;
            return;
        }

        DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::storeDataFilters");
        try {
            for (DataFilter filter : dataFilters) {
                if (filter.recordID == 0) {
                    filter.recordID = Core.generateId();
                }
                Sql sql = new Sql(getComment(), !isDataFilterExists(ssContext, filter.recordID, connection), filter.recordID, fieldIds, table);
                // A userId of zero is stored as NULL, making the filter shared, since
                // readDataFilters returns NULL-user rows to every user.
                sql.setNumberIf(DFS_USER_ID_INDEX, filter.userId);
                sql.setNumber(DFS_FORM_ID_INDEX, filter.formId);
                sql.setNumber(DFS_CONTROL_ID_INDEX, filter.controlId);
                sql.setString(DFS_NAME_INDEX, filter.name);
                sql.setBytes(DFS_CONTENT_INDEX, filter.content);
                sql.setNumber(DFS_SORT_INDEX, filter.sort);

                sql.audit = new TableDataAudit(ssContext, connection, request.getUserID(), request.getEffectiveUserID(), 0, 0, request.getSessionID());
                sql.audit.setOwnerId(request.getNodeID());
                // sql.insert labels the audit entry APPEND for new rows and MODIFY for existing
                // ones, the same choice Sql.execute makes when it registers the row.
                AuditInfo auditInfo = new AuditInfo(sql.audit, table, filter.recordID, sql.insert ? AuditModification.APPEND : AuditModification.MODIFY);
                auditInfo.setField(table.getFieldDescriptor(fieldIds[DFS_USER_ID_INDEX])).setNumber(filter.userId);
                auditInfo.setField(table.getFieldDescriptor(fieldIds[DFS_FORM_ID_INDEX])).setNumber(filter.formId);
                auditInfo.setField(table.getFieldDescriptor(fieldIds[DFS_CONTROL_ID_INDEX])).setNumber(filter.controlId);
                auditInfo.setField(table.getFieldDescriptor(fieldIds[DFS_NAME_INDEX])).setString(filter.name);
                auditInfo.setField(table.getFieldDescriptor(fieldIds[DFS_CONTENT_INDEX])).setBlob(filter.content);
                auditInfo.setField(table.getFieldDescriptor(fieldIds[DFS_SORT_INDEX])).setNumber(filter.sort);
                sql.execute(ssContext, connection);
                sql.audit.flush();
            }
            connection.commit();
        } finally {
            connection.close();
        }
    }

    /**
     * Single-record counterpart of storeDataFilters for pivot configurations, also stamping the
     * modify time. The default flag is not written here; setDefPivotConf changes it.
     */
    public void storePivotConf(SSContext ssContext, PivotConf pivotConf, Request request) throws SQLException {
        if (Ini.ReadonlyMode) {
            return;
        }
        if (journal != Journal.PIVOTCONF) {
            throw new InformException("storePivotConf invalid journal: " + journal.toString());
        }

        if (!enabled) return;
        if (tableId == 0) {
            enabled = false;
            return;
        }
        TableDescriptor table = TableDescriptor.get(tableId);
        if (table == null || table.getDatabaseDescriptor() == null) {
            enabled = false;
            return;
        }

        DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::storePivotConf");
        try {
            if (pivotConf.recordID == 0) {
                pivotConf.recordID = Core.generateId();
            }
            Sql sql = new Sql(getComment(), !isPivotConfExists(ssContext, pivotConf.recordID, connection), pivotConf.recordID, fieldIds, table);
            sql.setNumberIf(PIVOT_USER_INDEX, pivotConf.userId);
            sql.setNumber(PIVOT_FORM_ID_INDEX, pivotConf.formId);
            sql.setNumber(PIVOT_CONTROL_ID_INDEX, pivotConf.controlId);
            sql.setString(PIVOT_TITLE_INDEX, pivotConf.name);
            sql.setBytes(PIVOT_CONTENT_INDEX, pivotConf.content);
            sql.setNumber(PIVOT_SORT_INDEX, pivotConf.sort);
            sql.setTimestamp(PIVOT_MODIFY_TIME_INDEX, System.currentTimeMillis());

            sql.audit = new TableDataAudit(ssContext, connection, request.getUserID(), request.getEffectiveUserID(), 0, 0, request.getSessionID());
            sql.audit.setOwnerId(request.getNodeID());
            AuditInfo auditInfo = new AuditInfo(sql.audit, table, pivotConf.recordID, sql.insert ? AuditModification.APPEND : AuditModification.MODIFY);
            auditInfo.setField(table.getFieldDescriptor(fieldIds[PIVOT_USER_INDEX])).setNumber(pivotConf.userId);
            auditInfo.setField(table.getFieldDescriptor(fieldIds[PIVOT_FORM_ID_INDEX])).setNumber(pivotConf.formId);
            auditInfo.setField(table.getFieldDescriptor(fieldIds[PIVOT_CONTROL_ID_INDEX])).setNumber(pivotConf.controlId);
            auditInfo.setField(table.getFieldDescriptor(fieldIds[PIVOT_TITLE_INDEX])).setString(pivotConf.name);
            auditInfo.setField(table.getFieldDescriptor(fieldIds[PIVOT_CONTENT_INDEX])).setBlob(pivotConf.content);
            auditInfo.setField(table.getFieldDescriptor(fieldIds[PIVOT_SORT_INDEX])).setNumber(pivotConf.sort);

            sql.execute(ssContext, connection);
            sql.audit.flush();
            connection.commit();
        } finally {
            connection.close();
        }
    }

    /**
     * Inserts a job run row with the begin time, user and job, plus the server id, agent id and
     * process id from Ini when they are set. params.auditId is generated when zero and stays in
     * params for updateJob. Read-only mode and a disabled journal return early, a wrong kind is
     * logged, and errors are logged.
     */
    public void registerJob(SSContext context, JobParams params) {
        if (Ini.ReadonlyMode) {
            return;
        }
        if (journal != Journal.JOB_JOURNAL) {
            Core.logger.error("registerJob invalid journal: {}", journal);
            return;
        }

        if (!enabled || tableId == 0)
            return;
        try {
            TableDescriptor table = TableDescriptor.get(tableId);
            if (table == null || table.getDatabaseDescriptor() == null) {
                enabled = false;
                return;
            }

            if (params.auditId == 0) {
                params.auditId = Core.generateId();
            }

            Sql sql = new Sql(getComment(), true, params.auditId, fieldIds, table);
            sql.setDateTime(AJJ_BEGIN_TIME_INDEX, DateTime.fromUnixTime(params.startTime));
            sql.setID(AJJ_USER_INDEX, params.userId);
            sql.setID(AJJ_JOB_INDEX, params.jobId);
            // Server and agent ids are added only when non-void, and the process id only when
            // non-zero.
            if (!Strings.isVoid(Ini.ServerID))
                sql.setString(AJJ_SERVER_ID_INDEX, Ini.ServerID);
            if (!Strings.isVoid(Ini.AgentID))
                sql.setString(AJJ_AGENT_ID_INDEX, Ini.AgentID);
            if (Ini.ProcessID != 0)
                sql.setNumber(AJJ_PROCESS_ID_INDEX, Ini.ProcessID);
            DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::registerJob");
            try {
                sql.execute(context, connection);
                connection.commit();
            } finally {
                connection.close();
            }
        } catch (InformException | SQLException e) {
            Core.logger.error(null, e);
        }
    }

    /**
     * Completes a job run row with the end time, the success flag and, when non-void, the message.
     * A zero auditId skips the call, since there is no row to address.
     */
    public void updateJob(SSContext context, UpdateJobParams params) {
        if (!enabled || tableId == 0 || params.auditId == 0)
            return;
        try {
            TableDescriptor table = TableDescriptor.get(tableId);
            if (table == null || table.getDatabaseDescriptor() == null) {
                enabled = false;
                return;
            }
            Sql sql = new Sql(getComment(), false, params.auditId, fieldIds, table);
            sql.setDateTime(AJJ_END_TIME_INDEX, DateTime.fromUnixTime(params.stopTime));
            sql.setBool(AJJ_SUCCESSFUL_INDEX, params.successful);
            if (!Strings.isVoid(params.message)) {
                sql.setString(AJJ_MESSAGE_INDEX, params.message);
            }
            DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "AuditJournal::updateJob");
            try {
                sql.execute(context, connection);
                connection.commit();
            } finally {
                connection.close();
            }
        } catch (InformException | SQLException e) {
            Core.logger.error(null, e);
        }
    }

    /**
     * Builds one parameterised insert or update for a journal table, one column per setter call.
     * fieldIds maps the slot passed to a setter to a table field id; a slot with no configured or
     * existing field is skipped, and the setter returns false. The statement is tagged with the
     * comment, and execute is called once, after all setters, because it closes the text.
     */
    private static class Sql {
        final String comment;
        boolean insert;
        double auditId;
        int[] fieldIds;
        DatabaseDescriptor database;
        TableDescriptor table;
        SqlCommand command = new SqlCommand();
        StringBuilder values = new StringBuilder();
        private char delimiter;
        TableDataAudit audit = null;

        Sql(String comment, boolean insert, double auditId, int[] fieldIds, TableDescriptor t) {
            this.comment = comment;
            this.insert = insert;
            this.auditId = auditId;
            this.fieldIds = fieldIds;
            table = t;
            command.setTableDescriptor(t);
            database = t.getDatabaseDescriptor();
            if (insert) {
                command.sqlText.append("/*").append(comment).append("*/ insert into ");
                database.appendTableRawName(t.getRawName(), command.sqlText.getBuilder());
                command.sqlText.append(" (").append(t.getRecordIdField().getRawName());
                values.append("?");
                SqlParameter param = new SqlParameter();
                param.setDouble(auditId);
                command.params.add(param);
                delimiter = ',';
            } else {
                command.sqlText.append("/*").append(comment).append("*/ update ");
                database.appendTableRawName(t.getRawName(), command.sqlText.getBuilder());
                command.sqlText.append(" set ");
                delimiter = ' ';
            }
        }

        /**
         * Closes and runs the statement. An insert becomes (id,a,b) values (?,?,?); an update
         * becomes set a=?,b=? where id=?, with auditId added after the column parameters so values
         * match placeholders. When an audit is attached, the row is registered before the
         * statement runs.
         */
        void execute(SSContext ssContext, DatabaseConnection connection) throws SQLException {
            if (insert) {
                command.sqlText.append(") values (").append(values).append(')');
            } else {
                command.sqlText.append(" where ").append(table.getRecordIdField().getRawName()).append("=?");
                SqlParameter param = new SqlParameter();
                param.setDouble(auditId);
                command.params.add(param);
            }
            if (audit != null) {
                audit.registrateModification(table, auditId, insert ? AuditModification.APPEND : AuditModification.MODIFY);
            }
            command.executeUpdate(ssContext, connection);
        }

        /**
         * Appends the field for a slot to a query under construction, for select lists, conditions
         * and ordering. Returns false when the slot is out of range, holds an id of zero or less,
         * or names no field of the table; callers treat that as misconfiguration.
         */
        static boolean addField(int index, int[] fieldIds, TableDescriptor table, SqlCommand command) {
            if (index >= 0 && index < fieldIds.length && fieldIds[index] > 0) {
                FieldDescriptor field = table.getFieldDescriptor(fieldIds[index]);
                if (field == null)
                    return false;
                command.sqlText.append(field);
                return true;
            }
            return false;
        }

        /**
         * Adds one column to the statement and returns its new, still unvalued parameter, or null
         * when the slot is unusable. Placeholder and parameter are appended together, keeping
         * their order aligned, and the delimiter becomes a comma after the first column.
         */
        SqlParameter add(int index) {
            if (index >= 0 && index < fieldIds.length && fieldIds[index] > 0) {
                FieldDescriptor field = table.getFieldDescriptor(fieldIds[index]);
                if (field == null)
                    return null;
                if (insert) {
                    command.sqlText.append(delimiter).append(field.getRawName());
                    values.append(delimiter).append('?');
                } else {
                    command.sqlText.append(delimiter).append(field.getRawName()).append("=?");
                }
                delimiter = ',';
                SqlParameter param = new SqlParameter();
                command.params.add(param);
                return param;
            }
            return null;
        }

        boolean setBool(int index, boolean value) {
            SqlParameter param = add(index);
            if (param == null)
                return false;
            param.setBoolean(value);
            return true;
        }

        boolean setInt(int index, int value) {
            SqlParameter param = add(index);
            if (param == null)
                return false;
            param.setInteger(value);
            return true;
        }

        boolean setNumber(int index, double value) {
            SqlParameter param = add(index);
            if (param == null)
                return false;
            param.setDouble(value);
            return true;
        }

        /**
         * Like setNumber, but a zero value is bound as NULL; storeDataFilters and storePivotConf
         * use it so a zero user id is stored as NULL.
         */
        boolean setNumberIf(int index, double value) {
            SqlParameter param = add(index);
            if (param == null)
                return false;
            param.setDouble(value);
            if (value == 0)
                param.setNull();
            return true;
        }

        boolean setID(int index, double value) {
            SqlParameter param = add(index);
            if (param == null)
                return false;
            param.setDouble(value);
            return true;
        }

        /**
         * Binds a DateTime double; zero means no time and is stored as NULL.
         */
        boolean setDateTime(int index, double value) {
            SqlParameter param = add(index);
            if (param == null)
                return false;
            param.setDateTime(value);
            if (value == 0)
                param.setNull();
            return true;
        }

        /**
         * Binds a millisecond timestamp; zero is stored as NULL.
         */
        boolean setTimestamp(int index, long value) {
            SqlParameter param = add(index);
            if (param == null)
                return false;
            param.setTimestamp(value);
            if (value == 0)
                param.setNull();
            return true;
        }

        /**
         * Binds text; null or empty becomes NULL. A non-empty value longer than the field's
         * declared size is shortened before binding, and a size of zero or less applies no limit.
         */
        boolean setString(int index, String value) {
            SqlParameter param = add(index);
            if (param == null)
                return false;
            if (value == null || value.isEmpty()) {
                param.setString("");
                param.setNull();
            } else {
                FieldDescriptor field = table.getFieldDescriptor(fieldIds[index]);
                int size = field.getSize();
                if (size > 0) {
                    if (value.length() > size)
                        value = value.substring(0, size-1);
                }
                param.setString(value);
            }
            return true;
        }

        /**
         * Binds a blob; a null or empty array is stored as NULL.
         */
        boolean setBytes(int index, byte[] value) {
            SqlParameter param = add(index);
            if (param == null)
                return false;
            param.setBlob(value);
            if (value == null || value.length == 0) {
                param.setNull();
            }
            return true;
        }
    }

    /**
     * Turns an exception into text for a journal entry. It starts with the top message, adds for
     * each SQLException in the cause chain the first non-empty SQL state, and appends all
     * InformException details in braces. For message failed, one SQLException with state 42000 and
     * a detail d, the result is failed, newline, 42000, newline, then {, newline, d}. Errors while
     * collecting are logged, and the text gathered so far is returned.
     */
    public static String getJournalErrorText(Throwable ex) {
        StringBuilder msg = new StringBuilder();
        msg.append(ex.getMessage());
        StringBuilder detailing = new StringBuilder();
        try {
            for (Throwable t = ex; t != null; t = t.getCause()) {
                if (t instanceof SQLException) {
                    SQLException e = (SQLException)t;
                    // The walk stops at the first non-empty SQL state, and i caps it at eight
                    // chained next exceptions.
                    for (int i = 0; i < 8 && e != null; e = e.getNextException(), i++) {
                        String sql = e.getSQLState();
                        if (sql != null && !sql.isEmpty()) {
                            msg.append("\n").append(sql);
                            break;
                        }
                    }
                }
                else if (t instanceof InformException) {
                    for (String d : ((InformException)t).details()) {
                        detailing.append("\n").append(d);
                    }
                }
            }
        } catch (Throwable e) {
            Core.logger.error(null, e);
        }
        if (detailing.length() != 0) {
            msg.append("\n{").append(detailing).append('}');
        }
        return msg.toString();
    }

    /**
     * Field ids per logical slot, filled from configuration. Every journal kind uses these same
     * sixteen slots through its own *_INDEX constants below, so a slot's meaning depends on the
     * kind; zero means the column is not configured.
     */
    private final int[] fieldIds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set by configuration loading and cleared whenever a call finds the table, its database, the
     * record id field or a required column missing.
     */
    private boolean enabled = false;
    /**
     * Node id of the journal table, used with TableDescriptor; zero means no table was configured.
     */
    private double tableId = 0;

    /**
     * Event codes listed under TAG_AUDITABLE_EVENTS in configuration, queried by
     * containsAuditableEvent.
     */
    private IntegerList auditableEvents = new IntegerList(1);

    // fields identifiers indexes
    private static final int
            RJ_OP_CODE_INDEX = 0,
            RJ_OP_START_TIME_INDEX = 1,
            RJ_OP_FINISH_TIME_INDEX = 2,
            RJ_DATA_SLICE_TIME_BEGIN_INDEX = 3,
            RJ_USER_ID_INDEX = 4,
            RJ_REPL_NODE_ID_INDEX = 5,
            RJ_RESULT_MESSAGE_INDEX = 6,
            RJ_RESULT_CODE_INDEX = 7,
            RJ_FILE_ID_INDEX = 8,
            RJ_CHANEL_ID_INDEX = 9,
            RJ_DATA_SLICE_TIME_END_INDEX = 10,
            RJ_README_INDEX = 11,
            RJ_REPLICA_SIZE_INDEX = 12,
            RJ_FILE_NAME_INDEX = 13;

    /**
     * Login journal slots; they share positions with the replication slots above, since each
     * instance serves one journal kind.
     */
    private static final int
            LA_USER_ID_INDEX = 0,
            LA_LOGIN_TIME_INDEX = 1,
            LA_CODE_INDEX = 2,
            LA_COMPUTER_NAME_INDEX = 3,
            LA_COMPUTER_IP_INDEX = 4,
            LA_WINDOWS_LOGIN_INDEX = 5,
            LA_CLIENT_ID_INDEX = 6,
            LA_LOGOUT_TIME_INDEX = 7,
            LA_EXT_INFO_INDEX = 8,
            LA_AGENT_IP_INDEX = 9,
            LA_AGENT_ID_INDEX = 10,
            LA_SERVER_ID_INDEX = 11;

    /**
     * Events journal slots used by registrateEvent and updateEvent.
     */
    private static final int
            AE_USER_ID_INDEX = 0,
            AE_CONNECT_NDEX = 1,
            AE_TIME_BEGIN_INDEX = 2,
            AE_EVENT_INDEX = 3,
            AE_EVENT_CATEGORY_INDEX = 4,
            AE_METADATA_NODE_ID_INDEX = 5,
            AE_INFO_INDEX = 6,
            AE_TIME_END_INDEX = 7,
            AE_LOADING_TIME1_INDEX = 8,
            AE_LOADING_TIME2_INDEX = 9;

    /**
     * Client log slots used by registerClientLog.
     */
    private static final int
            ACEW_USER_ID_INDEX = 0,
            ACEW_SESSION_ID_INDEX = 1,
            ACEW_TIME_INDEX = 2,
            ACEW_ERROR_INDEX = 3,
            ACEW_WARN_INDEX = 4;

    /**
     * Job journal slots used by registerJob and updateJob.
     */
    private static final int
            AJJ_BEGIN_TIME_INDEX = 0,
            AJJ_END_TIME_INDEX = 1,
            AJJ_USER_INDEX = 2,
            AJJ_JOB_INDEX = 3,
            AJJ_SUCCESSFUL_INDEX = 4,
            AJJ_SERVER_ID_INDEX = 5,
            AJJ_AGENT_ID_INDEX = 6,
            AJJ_MESSAGE_INDEX = 7,
            AJJ_PROCESS_ID_INDEX = 8;

    /**
     * Data filter slots used by the filter read, store, sort and rename methods; only DATAFILTER
     * configuration fills them.
     */
    private static final int
            DFS_USER_ID_INDEX = 0,
            DFS_FORM_ID_INDEX = 1,
            DFS_CONTROL_ID_INDEX = 2,
            DFS_NAME_INDEX = 3,
            DFS_CONTENT_INDEX = 4,
            DFS_SORT_INDEX = 5;

    /**
     * Pivot configuration slots, filled by createPivotConfJournal from TAG_PIVOT_CONF_FIELD_*
     * entries rather than from index entries.
     */
    private static final int
            PIVOT_TITLE_INDEX = 0,
            PIVOT_FORM_ID_INDEX = 1,
            PIVOT_CONTROL_ID_INDEX = 2,
            PIVOT_USER_INDEX = 3,
            PIVOT_MODIFY_TIME_INDEX = 4,
            PIVOT_CONTENT_INDEX = 5,
            PIVOT_SORT_INDEX = 6,
            PIVOT_DEF_CONF_INDEX = 7;

    /**
     * Message thrown by the replication readers when the journal is disabled or a needed column is
     * not configured.
     */
    private static final String S_INVALID_REPL_JOURNAL = "Журнал репликаций не настроен";

    public static final int CLIENT_UPDATE_EVENT = 0;

    /**
     * Linear scan over the configured auditable event codes; an empty list, as on a journal whose
     * section had none, gives false.
     */
    public boolean containsAuditableEvent(int event) {
        for (Cursor.Integer c : auditableEvents) {
            if (event == c.value)
                return true;
        }
        return false;
    }

    /**
     * Fixed journal kind of this instance, checked by most methods and used in getComment.
     */
    private final Journal journal;

    private String getComment() {
        return journal.toString() + " journal";
    }

    // TAGS
    private static final int TAG_REPL_JOURNAL = 1;
    /**
     * Top-level section tags in the metadata node; their values match what getAuditTag returns,
     * and TAG_PIVOT_CONF_TABLE marks the entry read by createPivotConfJournal.
     */
    private static final int TAG_LOGIN_AUDIT_JOURNAL = 2;
    private static final int TAG_AUDIT_EVENT_JOURNAL = 3;
    private static final int TAG_CLIENT_LOG_JOURNAL = 4;
    private static final int TAG_JOB_JOURNAL = 5;
    private static final int TAG_DATA_FILTER_STORAGE = 15;
    private static final int TAG_PIVOT_CONF_TABLE = 23;

    /**
     * Tags inside a journal section: an index entry followed by the field id for that slot.
     */
    private static final int
            TAG_JF_INDEX = 5,
            TAG_JF_FIELD_ID = 6;

    /**
     * Section tags for the table entry and the auditable event list; TAG_AUDITABLE_EVENT is read
     * only inside that list, so it can share its value with TAG_JOURNAL_TABLE.
     */
    private static final int
            TAG_JOURNAL_TABLE = 1,
            TAG_AUDITABLE_EVENTS = 7,
            TAG_AUDITABLE_EVENT = 1;


    /**
     * Field tags inside the pivot table entry, each mapped by createPivotConfJournal to one
     * PIVOT_* slot.
     */
    private static final int
            TAG_PIVOT_CONF_FIELD_TITLE = 1,
            TAG_PIVOT_CONF_FIELD_FORM = 2,
            TAG_PIVOT_CONF_FIELD_CONTROL = 3,
            TAG_PIVOT_CONF_FIELD_USER = 4,
            TAG_PIVOT_CONF_FIELD_MOD_TIME = 5,
            TAG_PIVOT_CONF_FIELD_SETTINGS = 6,
            TAG_PIVOT_CONF_FIELD_SORT = 7,
            TAG_PIVOT_CONF_FIELD_DEF_CONF = 8;
}
