/*
 * Answers a request for record contents across a chain of tables. Each table in the request may
 * carry its own record ids and a link field read from the table before it. execute parses the
 * tagged request into a linked list of Directory entries starting at root. It then walks that list
 * and runs sendDirectory for each table over a connection to that table's database. While a
 * table's rows are sent, its link-column values become record ids for the next table, and ids that
 * matched no row are reported after that table's rows.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.PackedRowContent;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.Node;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

public class GetDirectoryRecordContents extends Request {

    public GetDirectoryRecordContents(RequestHeader rq) {
        super(rq, RequestDuration.MIDDLE);
    }

    /**
     * Tags are read in arrival order. Ids (tag 1) and a link field (tag 17) attach to the table
     * most recently declared by tag 5. Owner (41) and uid (42) appear in a table's log text only
     * if they arrive before its tag 5. The request ends early with a plain result when read access
     * to a table is denied or when the root table has no ids.
     */
    @Override
    public void execute() throws Throwable {
        final TaggedReader in = createRequestContentReader();
        final double userId = getUserID();
        Directory current = null;
        Directory parent = null;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    // record ids belong to the most recently declared directory
                    if (current != null) {
                        if (current.records == null) {
                            current.records = new DoubleList(64);
                            current.recordSet = new DoubleSet();
                        }
                        double recordId = in.getDouble();
                        current.records.add(recordId);
                        current.recordSet.add(recordId);
                    }
                    break;
                // Each tag 5 starts a new table. Read access is checked first, then the log text
                // used in error details is built. A virtual table, or a table without a record id
                // field, stops the request with an exception.
                case 5:
                    final double tableId = in.getDouble();
                    final Node node = getNode(tableId);
                    // A denied table ends the request before any query runs, so tables declared
                    // earlier are not read either.
                    if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(node))) {
                        sendResult();
                        return;
                    }
                    Directory directory = new Directory(TableDescriptor.get(tableId));
                    StringBuffer logInfo = new StringBuffer();
                    logInfo.append("rg: ").append(553).append(" u: ").append(NumberConverter.doubleToString(userId))
                            .append(" t: ").append(NumberConverter.doubleToString(tableId));
                    if (ssContext.ownerId != 0.0) {
                        logInfo.append(" o:").append(NumberConverter.doubleToString(ssContext.ownerId));
                    }
                    if (ssContext.uid != 0) {
                        logInfo.append(" uid:").append(ssContext.uid);
                    }
                    directory.logInfo = logInfo.toString();
                    if (directory.table.getKind() == TableDescriptor.Kind.VIRTUAL) {
                        throw new InformException("Производится выбор из таблицы, которая является виртуальной")
                                .detail(directory.logInfo);
                    }
                    directory.recordIdField = directory.table.getRecordIdField();
                    if (directory.recordIdField == null) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("Первичный ключ для таблицы [").append(Core.idstr(tableId)).append("] ");
                        msg.append(directory.table.getRawName()).append(" не найден");
                        throw new InformException(msg.toString()).detail(directory.logInfo);
                    }
                    // The first table becomes root. Each later table is appended after the current
                    // one, and the current one becomes its parent for tag 17.
                    if (current == null) {
                        current = directory;
                        root = directory;
                    } else {
                        parent = current;
                        current.next = directory;
                        current = directory;
                    }
                    break;
                case 17:
                    if (current != null && parent != null) {
                        // The field number is resolved in the parent's table, not in this one. Its
                        // values in parent rows give the ids of this table's records. A tag 17
                        // that arrives before the second tag 5 is ignored, because parent is still
                        // null then.
                        current.parentField = parent.table.getValidFieldDescriptor(in.getInt(), null);
                    }
                    break;
                case 41:
                    ssContext.ownerId = in.getDouble();
                    break;
                case 42:
                    ssContext.uid = in.getInt();
                    break;
            }
        }
        // Only the root needs ids from the request here; later tables can get theirs from parent
        // rows during sendDirectory.
        if (root == null || root.records == null || root.records.empty()) {
            sendResult();
            return;
        }
        rqstat.ownerId = ssContext.ownerId;
        rqstat.ownerDatasourceId = ssContext.uid;
        result = new RequestResult(this, 8192);
        out = result.getWriter();
        final AbstractConnectionManager connectionManager = ConnectionManager.capture(getRequestSessionID(), this,
                "GetDirectoryRecordContents");
        try {
            current = root;
            // The walk stops at the first table with no ids, for example when every parent row
            // held null in the link column. Any tables after it in the chain are skipped as well.
            while (current != null && current.records != null && !current.records.empty()) {
                final double databaseId = current.table.getDbId();
                final DatabaseConnection connection = connectionManager.
                        getConnection(databaseId, "rq:GetDirectoryRecordContents sendDirectory");
                // Only selects run here, so outside a personal session the connection is marked
                // read-only.
                if (!connectionManager.isPersonalSession()) {
                    connection.markAsReadonly();
                }
                // SQL collection is switched on per table and switched off in finally, even when
                // sendDirectory throws.
                Core.logger.setCollectSql(connection, true);
                try {
                    try {
                        sendDirectory(current, connection);
                    } finally {
                        Core.logger.setCollectSql(connection, false);
                    }
                } catch (Throwable ex) {
                    StringBuffer logInfo = new StringBuffer();
                    logInfo.append(current.logInfo).append("\r\n").append(current.sqlText).append("\r\n");
                    throw InformException.detail(ex, logInfo.toString());
                }
                current = current.next;
            }
            // The result is sent before commit, and the connection manager is released on every
            // path, including failures.
            result.sendResult();
            connectionManager.commit();
        } finally {
            connectionManager.release();
        }
    }

    /**
     * One table in the requested chain, linked through next. records keeps ids in order for
     * binding, while recordSet drops duplicates and, during sendDirectory, shrinks to the ids no
     * row matched.
     */
    private static class Directory {

        final TableDescriptor table;
        FieldDescriptor recordIdField;
        /**
         * A field of the previous table whose values are ids of this table's records; it stays
         * null for root.
         */
        FieldDescriptor parentField;
        DoubleSet recordSet;
        DoubleList records;
        Directory next;
        String logInfo;
        /**
         * The SQL of the last statement built for this table, kept only for error details.
         */
        String sqlText;

        Directory(TableDescriptor table) {
            this.table = table;
        }
    }

    /**
     * Sends the table's node id, then runs one select per frame of up to 64 ids. Each row is
     * streamed as tag 1 (id) and tag 2 (packed content), with tag 27 metadata before the first
     * row. It must finish before the next table is processed, because it fills that table's ids
     * from the link column.
     */
    private void sendDirectory(Directory directory, DatabaseConnection connection) throws Exception {
        out.putDouble(5, directory.table.getNodeId());
        int paramCount = 1;
        final DatabaseDescriptor db = directory.table.getDatabaseDescriptor();
        final StringBuilder sql = new StringBuilder();
        sql.append("select ");
        GetRecordContent.generateFieldList(sql, directory.table, "TT");
        sql.append(" from ");
        db.appendTableRawName(directory.table.getRawName(), sql);
        // The IN list gets one placeholder per id, capped at 64. With 100 ids, frameSize is 64,
        // the loop adds 63 more ",?" and paramCount ends at 64. With 3 ids the clause becomes "in
        // (?,?,?)".
        sql.append(" ").append("TT").append(" where ").append(directory.recordIdField.getRawName()).append(" in (?");
        int frameSize = directory.records.size();
        if (frameSize > 64) {
            frameSize = 64;
        }
        for (--frameSize; frameSize > 0; --frameSize) {
            sql.append(",?");
            ++paramCount;
        }
        sql.append(')');
        directory.sqlText = sql.toString();
        final PreparedStatement statement = connection.prepareStatement(getClass().getSimpleName(), directory.sqlText);
        try {
            statement.setQueryTimeout();
            final ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
            final PackedRowContent content = new PackedRowContent(0, 0, rq.client.isClientLevel(3), this,
                    rq.client.isClientLevel(6));
            ArrayList<FieldDescriptor> recordFields = null;
            int[] columnsMap = null;
            boolean needSendMetadata = true;
            // recordIndex advances only inside the binding loop, so each pass binds the next
            // frame. With 100 ids there are two passes, and the second binds ids 64 to 99 plus 28
            // padding zeros.
            for (int recordIndex = 0, recordCount = directory.records.size(); recordIndex < recordCount;) {
                idle();
                if (paramCount == 0) {
                    recordIndex = recordCount;
                } else {
                    // unused parameters of the last frame are padded with 0.0
                    for (int p = 0; p < paramCount; ++p) {
                        if (recordIndex < recordCount) {
                            statement.setDouble((p + 1), directory.records.get(recordIndex++));
                        } else {
                            statement.setDouble((p + 1), 0.0);
                        }
                    }
                }
                final ResultSet resultSet = statement.executeQuery(null);
                // Column indexes are looked up on each frame's result set. The next table's link
                // column is looked up only when a next table exists.
                final int recordIdFieldIdx = resultSet.findColumn(directory.recordIdField.getRawName());
                int j;
                int directoryFieldIndex = -1;
                if (directory.next != null) {
                    directoryFieldIndex = resultSet.findColumn(directory.next.parentField.getRawName());
                }
                try {
                    while (resultSet.next()) {
                        idle();
                        // Metadata is built from the first row of the first frame that returns
                        // rows and reused for all later frames. If no frame returns rows, no
                        // metadata is sent.
                        if (needSendMetadata) {
                            needSendMetadata = false;
                            final ResultSetMetaData metadata = resultSet.getMetaData();
                            final List<FieldDescriptor> tableFields = directory.table.getFields();
                            recordFields = new ArrayList<FieldDescriptor>();
                            for (FieldDescriptor field : tableFields) {
                                if (field.isAbstract()) {
                                    continue;
                                }
                                recordFields.add(field);
                            }
                            columnsMap = new int[recordFields.size()];
                            String columnName;
                            // Each non-abstract field is mapped to its 1-based column by a
                            // case-insensitive label match, or to -1 when the select has no such
                            // column.
                            for (int index = 0; index < columnsMap.length; ++index) {
                                final FieldDescriptor field = recordFields.get(index);
                                columnsMap[index] = -1;
                                for (j = 0; j < metadata.getColumnCount(); ++j) {
                                    columnName = metadata.getColumnLabel(j + 1);
                                    if (columnName.equalsIgnoreCase(field.getRawName())) {
                                        columnsMap[index] = j + 1;
                                        break;
                                    }
                                }
                            }
                            data.reset();
                            content.packMetadata(recordFields, data);
                            out.putRaw(27, data);
                        }
                        // When the record id field has no number presentation, every row is sent
                        // with id 0.0.
                        double rowId = 0.0;
                        if (directory.recordIdField.getType().isNumberPresentation()) {
                            rowId = resultSet.getDouble(recordIdFieldIdx);
                        }
                        out.putDouble(1, rowId);
                        // Removing the id marks it as found; whatever remains in recordSet is
                        // reported as absent after all frames.
                        directory.recordSet.remove(rowId);
                        // Non-null link values become ids of the next table, deduplicated through
                        // its recordSet. Many parent rows pointing at one record therefore add
                        // that id once, even if the request already listed it.
                        if (directory.next != null && directoryFieldIndex >= 0) {
                            double recordId = resultSet.getAsDouble(directoryFieldIndex);
                            if (!resultSet.wasNull()) {
                                if (directory.next.records == null) {
                                    directory.next.records = new DoubleList(64);
                                    directory.next.recordSet = new DoubleSet();
                                    directory.next.records.add(recordId);
                                    directory.next.recordSet.add(recordId);
                                } else if (directory.next.recordSet.add(recordId)) {
                                    directory.next.records.add(recordId);
                                }
                            }
                        }
                        data.reset();
                        content.packRecordContent(resultSet, recordFields, columnsMap, directory.table.getNodeId(),
                                rowId, data);
                        out.putRaw(2, data);
                        // Gives the result a 3072 threshold for sending a chunk mid-table, so rows
                        // go out while the table is still being read.
                        result.sendChunkIf(3072);
                    }
                } finally {
                    resultSet.close();
                }
            }
            // Ids that were requested but not returned go out as tag 51. This includes link values
            // from parent rows that match no record.
            for (Cursor.Double absent : directory.recordSet) {
                out.putDouble(51, absent.value);
            }
            // Sends whatever remains for this table before its statement is closed.
            result.sendChunk();
        } finally {
            statement.close();
        }
    }

    /**
     * The head of the table chain built while parsing, which execute walks through next.
     */
    private Directory root = null;
    /**
     * Created only once parsing finds ids for the root; sendDirectory writes every reply tag
     * through out.
     */
    RequestResult result;
    TaggedWriter out;
}
