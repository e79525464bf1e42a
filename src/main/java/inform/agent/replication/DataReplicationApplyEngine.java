/*
 * Applies a replicated stream of table data, read as nested tagged records, to local databases.
 * For each table, beginUploadTableData picks or opens a per-database Connection and can empty the
 * table first. updateTableData then routes each tag: rows go to ModifyCommand, removals to a
 * per-connection DeleteEngine, links to link SQL, and blob chunks to the blob replica.
 * endUploadTableData flushes pending deletes, modifications and audit entries. The fields
 * currentTable, currentConnection, userId and the datalog owner/event ids are set per tag and read
 * by the audit writer and delete engine. commit then runs deferred deletes and integrity checks on
 * every connection before committing them all.
 */
package inform.agent.replication;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.TimeZoneHost;
import inform.adt.TimeZoneOffsetHost;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.PhenixLinks;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.DeleteEngine;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlCommand;
import inform.agent.db.utils.SqlExecutor;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.db.utils.UnpackedRowContent;
import inform.agent.files.BFS;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

public class DataReplicationApplyEngine
{
    /**
     * Message thrown by checkConnection whenever no connection is current.
     */
    private static final String INVALID_CONNECTION = "Невозможно установить соединение с БД при репликации информации";
    /**
     * Limit used by checkAutoCommit: a commit happens once the counter exceeds it, so on the
     * 8193rd counted row since the last reset.
     */
    private static final int MAX_UNCOMMITED_ROWS = 8192;

    /**
     * Row ids removed from the current table during this upload, or null until the first removal;
     * reset per table and handed to modifyCommand on every modifyRow.
     */
    private DoubleSet deletedRecords = null;

    /**
     * Makes the table current for all following tags, then selects its database connection. It can
     * wipe existing rows, and it chooses whether rows are forced to be inserts.
     */
    void beginUploadTableData(TableDescriptor table) throws InformException, SQLException
    {
        currentTable = table;
        deletedRecords = null;
        // For a non-real table the connection and force-insert flag are left as they were by the
        // previous table.
        if(!currentTable.isRealTable()) return;
        initConnection();
        // Replace mode empties the table before any row arrives, which is why force-insert is also
        // set for it below.
        if(replaceData) dropTableData();
        modifyCommand.setForceInsert(replaceData || insertData || !currentTable.isOperableTable());
    }

    boolean isRealCurrentTable()
    {
        return currentTable != null && currentTable.isRealTable();
    }

    /**
     * Finishing order matters: queued deletes first, then pending modifications, then buffered
     * audit entries, so the audit flush sees everything the table produced.
     */
    void endUploadTableData() throws InformException, SQLException
    {
        idle();
        if(currentTable != null && currentTable.isRealTable()) {
            applyDelete();
            idle();
            modifyCommand.flush(true);
            idle();
            if(currentConnection != null && currentConnection.auditWriter != null) currentConnection.auditWriter.flush();
        }
        if(verbose && ssHost != null) {
            try { ssHost.putRequestStateText("Загружено " + recordCount + " записей"); } catch(Exception e) { Core.logger.error(null, e); verbose = false; }
        }
        // Cleared so datalog ids from this table are not attached to entries of the next one.
        dataLogOwnerId = dataLogEventId = 0;
        idle();
    }

    /**
     * Handles the single tag at the reader's current position; tag numbers here are top-level ones
     * and differ in meaning from the same numbers inside a record.
     */
    void updateTableDataTag(IntegerSet fieldFilter, TaggedReader in, String detailing) throws InformException, SQLException, IOException, NoSuchAlgorithmException
    {
        idle();
        switch(in.getCurrentTag()) {
        // A new table description finishes the previous table's pending deletes and progress
        // report before the field list is replaced and the counter restarts.
        case 1: // описание таблицы
            if(currentTable != null) {
                applyDelete();
                if(verbose && ssHost != null) {
                    try { ssHost.putRequestStateText("Загружено " + recordCount + " записей"); } catch(Exception e) { Core.logger.error(null, e); verbose = false; }
                }
            }
            // The nested field descriptions are read from a sub-reader.
            loadMetadata(in.getStreamReader(), fieldFilter);
            recordCount = 0;
            break;
        // Removal: reads the row id and the user id (subtag 9), queues the delete and registers it
        // with the current owner/event ids, then clears those ids.
        case 2: //remove record
            {
                double rowId = in.getDouble();

                readUserId(in);

                // Requires a current table; the delete goes through the DeleteEngine queue and is
                // executed later by applyDelete or commit.
                deleteRow(currentTable.getNodeId(), rowId);
                registerModification(currentTable, rowId, AuditModification.DELETE, true, 0, 0, 0);

                dataLogOwnerId = dataLogEventId = 0;
            }
            break;
        // Record: optional subtags must come in this order: 9 user, 14 owner, 15 event, 21/22
        // parent, 23 linked parents. Content (5 or 10) comes last. Each optional subtag is tested
        // only after the previous skipNextTag, so an out-of-order tag reaches the content switch
        // and is rejected there.
        case 4: // запись
            {
                // A blob file opened by tag 11 must be closed by tag 13 before another record may
                // start.
                if(rbf != null) throw new IllegalStateException();
                // Queued deletions are pushed to the database before this row is written.
                if(currentTable != null) applyDelete();
                double rowId = in.getDouble();
                in.skipNextTag();

                // Without subtag 9 the record is attributed to the user of the current connection.
                userId = connectedUserId;
                if(in.getCurrentTag() == 9) {
                    readUserId(in);
                    in.skipNextTag();
                }

                dataLogOwnerId = 0;
                if(in.getCurrentTag() == 14) {
                    dataLogOwnerId = in.getDouble();
                    in.skipNextTag();
                }

                dataLogEventId = 0;
                if(in.getCurrentTag() == 15) {
                    dataLogEventId = in.getDouble();
                    in.skipNextTag();
                }

                double parentTableId = 0;
                double parentRowId = 0;

                if(in.getCurrentTag() == 21) {
                    parentTableId = in.getDouble(21);
                    parentRowId = in.getDouble(22);
                    in.skipNextTag();
                }

                if(in.getCurrentTag() == 23) {
                    applyLinked(in.getStreamReader(), rowId);
                    in.skipNextTag();
                }

                // The unpacked row carries the parent ids, user, time-zone host and datalog ids to
                // ModifyCommand.
                UnpackedRowContent unpacked = new UnpackedRowContent(rowId, parentTableId, parentRowId, userId, timeZoneHost);
                unpacked.dataLogOwnerId = dataLogOwnerId;
                unpacked.dataLogEventId = dataLogEventId;
                switch(in.getCurrentTag()) {
                case 5: // содержимое записи
                    // Plain row content is decoded against the field list loaded by tag 1.
                    unpacked.unpack(in.getRaw(), metadata, currentTable);
                    break;
                case 10: // реплика операции
                    // Operation replica content is decoded with the detailing value passed in by
                    // the caller.
                    unpacked.unpackReplica(in.getRaw(), currentTable, detailing);
                    break;
                default:
                    TaggedReader.throwInvalidTag();
                }
                // Queues the row, then lets the batch flush and auto-commit run after each record.
                modifyRow(rowId, unpacked, parentTableId, parentRowId);
                checkBatchFlush();
                checkAutoCommit();

                // Cleared so these ids do not leak into tags that follow the record.
                dataLogOwnerId = 0;
                dataLogEventId = 0;
            }
            break;
        // Only replaces the host when time-zone conversion is on and the offset differs; e.g.
        // current offset 180 and incoming 180 keep the existing host.
        case 5: // смещение часового пояса
            {
                int offset = in.getInt();
                if(Core.isTimeZoneConversionUsed && (timeZoneHost == null || timeZoneHost.getTimeZoneOffset() != offset)) {
                    timeZoneHost = new TimeZoneOffsetHost(offset);
                }
            }
            break;
        // Standalone owner/event ids stay set until a removal or record clears them, and a removal
        // attaches them to its audit entry.
        case 14:
            dataLogOwnerId = in.getDouble();
            break;
        case 15:
            dataLogEventId = in.getDouble();
            break;
        // Primary key change: subtag 6 is the new id, 7 the previous id, 9 the user; queued
        // deletes go first.
        case 6: // смена первичного ключа
            {
                if(currentTable != null) applyDelete();
                double rowId = in.getDouble(6);
                double prevRowId = in.getDouble(7);
                readUserId(in);
                changeRowPrimaryKey(rowId, prevRowId);
            }
            break;
        // The link record is decoded from raw bytes; makeLink replaces or drops the link.
        case 8: // связь
            {
                if(currentTable != null) applyDelete();
                PhenixLinks.LinkRecord link = new PhenixLinks.LinkRecord();
                link.setBinary(in.getRaw());
                makeLink(link);
            }
            break;
        // Slice periods are only written to the log; nothing is applied.
        case 40:
            logSlicePeriods(in.getStreamReader());
            break;
        // Blob tags are ignored when no blob replica is set. The header's first id must match the
        // current table or the stream is rejected.
        case 11: // заголовок блоб файла
            {
                if(bfsReplica == null) break;
                double[] ids = LittleEndian.toDoubleArray(in.getRaw());
                if(ids[0] != currentTable.getNodeId()) throw new IllegalMonitorStateException();
                // ids[1] and ids[2] are passed through to the replica unchanged.
                rbf = bfsReplica.addFile(currentTable, (int)ids[1], ids[2]);
            }
            break;
        case 12: // данные блоб файла
            // Chunks are appended to the file opened by tag 11; a chunk with no open file is
            // rejected.
            if(bfsReplica == null) break;
            if(rbf == null) throw new IllegalStateException();
            rbf.writeFile(in.getRaw());
            break;
        // Closes the blob file; when the tag has a payload it must equal the file's computed
        // digest. Clearing rbf allows the next record.
        case 13: // конец блоб файла
            if(bfsReplica == null) break;
            if(rbf == null) throw new IllegalStateException();
            rbf.endWrite();
            // An empty end tag skips digest verification.
            if(in.getCurrentTagSize() != 0) {
                byte[] digest = in.getRaw();
                if(!MessageDigest.isEqual(digest, rbf.digest)) throw new InformException("Не совпадают контролные суммы блоб файла").detail(rbf.logInfo());
            }
            rbf = null;
            break;
        }
        idle();
    }

    /**
     * Collects the period subtags, ignoring unknown ones, and logs them for the current table,
     * which must be set. Zero times print as "-", and sampleMode stays -1 when subtag 4 is absent.
     */
    void logSlicePeriods(TaggedReader in) throws IOException
    {
        double minChangesTime = 0;
        double minTransTime = 0;
        double maxTransTime = 0;
        int sampleMode = -1;
        while(in.next()) {
            switch(in.getCurrentTag()) {
            case 1:
                minChangesTime = in.getDouble();
                break;
            case 2:
                minTransTime = in.getDouble();
                break;
            case 3:
                maxTransTime = in.getDouble();
                break;
            case 4:
                sampleMode = in.getInt();
                break;
            }
        }
        Core.logger.info("Table Data Slice - repl-sample-mode: {} tableId: {}, minChangeTime: {}, minTransTime: {}, maxTransTime: {}",
                sampleMode, NumberConverter.doubleToString(currentTable.getNodeId()),
                minChangesTime == 0 ? "-" : DateTime.toString(minChangesTime),
                minTransTime == 0 ? "-" : DateTime.toString(minTransTime),
                maxTransTime == 0 ? "-" : DateTime.toString(maxTransTime)
                );
    }

    /**
     * Processes every top-level tag of the stream in order.
     */
    void updateTableData(IntegerSet fieldFilter, TaggedReader in, String detailing) throws InformException, IOException, SQLException, NoSuchAlgorithmException
    {
        while(in.next()) {
            updateTableDataTag(fieldFilter, in, detailing);
            idle();
        }
    }

    /**
     * Two passes: first every connection runs its queued deletes and integrity check, then every
     * connection commits. An integrity failure therefore throws before any database connection is
     * committed. The connection manager and the blob stores commit last.
     */
    public void commit() throws SQLException, IOException
    {
        idle();
        for(Connection c: connections) {
            if(c.deleter != null) {
                c.deleter.applyReplica();
                c.deleter.checkReplicationReferringIntegrity();
            }
        }
        for(Connection c: connections) {
            c.connection.commit();
            idle();
        }
        connectionManager.commit();
        if(bfsReplica != null) bfsReplica.commit();
        if(bfs != null) bfs.commit();
        idle();
    }

    /**
     * The finally block releases the connection manager even if closing modifyCommand or a
     * connection throws.
     */
    public void close()
    {
        try {
            modifyCommand.close();
            for(Connection c: connections) c.connection.close();
        } finally {
            connectionManager.release();
        }
    }

    /**
     * Only the blob stores are rolled back here; database connections are left to close.
     */
    public void rollback()
    {
        if(bfsReplica != null) bfsReplica.rollback();
        if(bfs != null) bfs.rollback();
    }

    void setAutoCommit(boolean autoCommit)
    {
        this.autoCommit = autoCommit;
    }

    void setDatalogEnabled(boolean datalogEnabled)
    {
        this.datalogEnabled = datalogEnabled;
    }

    /**
     * Returns false whenever replace mode is on, whatever the flag holds.
     */
    public boolean isAuditAutoDetectFieldChanges()
    {
        return auditAutoDetectFieldChanges && !replaceData;
    }

    /**
     * Turning detection on also forces datalog on; turning it off leaves datalog unchanged.
     */
    void setAuditAutoDetectFieldChangesEnabled(boolean value)
    {
        if(value) {
            datalogEnabled = true;
            auditAutoDetectFieldChanges = true;
        } else {
            auditAutoDetectFieldChanges = false;
        }
    }

    /**
     * Replace implies insert; turning replace off does not clear insertData.
     */
    void setReplaceData(boolean replaceData)
    {
        this.replaceData = replaceData;
        if(replaceData) insertData = true;
    }

    /**
     * Acts as a latch: false is ignored, so once set insertData stays true.
     */
    void setInsertData(boolean insertData)
    {
        if(insertData) this.insertData = true;
    }

    /**
     * Read only when initConnection opens a new Connection, so it affects only connections opened
     * after it is set.
     */
    void setDeferredCheckConstraints(boolean deferredCheckConstraints)
    {
        this.deferredCheckConstraints = deferredCheckConstraints;
    }

    /**
     * Counts rows only while autoCommit is on and commits just the current connection. E.g. after
     * 8193 rows it commits, logs 8193 and resets to 0.
     */
    private void checkAutoCommit() throws SQLException, InformException
    {
        if(!autoCommit) return;
        ++modificationCount;
        if(modificationCount > MAX_UNCOMMITED_ROWS && currentConnection != null) {
            // A database without transactions turns auto-commit off for the rest of the run,
            // leaving the counter as it is.
            if(!currentConnection.connection.isTransactionSupported()) {
                autoCommit = false;
                return;
            }
            currentConnection.connection.commit();
            idle();
            String tableId = "";
            if(currentTable != null) tableId = "[" + currentTable.getLogNodeId() + "]";
            Core.logger.info("auto commit {} {} rows", tableId, modificationCount);
            modificationCount = 0;
        }
    }

    /**
     * Requires a connection, then lets modifyCommand flush, passing the VerboseReplication
     * setting.
     */
    private void checkBatchFlush() throws SQLException, InformException
    {
        checkConnection();
        modifyCommand.flush(Ini.VerboseReplication);
    }

    /**
     * Appends a WHERE fragment matching either the alternative key or the primary key. E.g. keys a
     * and b with b null give " (a = ? AND b IS NULL) OR pk=?" with parameters [a value, rowId].
     * With no alternative keys only " pk=?" is appended.
     */
    private void generateAlternativeWhere(SqlCommand command, UnpackedRowContent unpacked, double rowId, FieldDescriptor pkField)
    {
        assert unpacked.altKeyFields.size() == unpacked.altKeyValues.size();
        idle();
        int count = unpacked.altKeyFields.size();
        String delimiter = " (";
        for(int i = 0; i < count; ++i) {
            String name = unpacked.altKeyFields.get(i);
            SqlParameter param = unpacked.altKeyValues.get(i);
            command.sqlText.append(delimiter).append(name);
            delimiter = " AND ";
            // Null key values become IS NULL and add no parameter, keeping placeholders and
            // parameters aligned.
            if(param.isNull()) {
              command.sqlText.append(" IS NULL");
            } else {
              command.sqlText.append(" = ?");
              command.params.add(param);
            }
        }
        if(count > 0) command.sqlText.append(") OR");
        command.sqlText.append(' ').append(pkField).append("=?");
        command.params.add(new SqlParameter().setDouble(rowId));
    }

    /**
     * Expects the caller to have consumed the first matching row, whose id is rowId. Any further
     * row means two local records match one remote row, which is logged and thrown.
     */
    private void checkAlternativeKeyConflict(double remoteRowId, double rowId, ResultSet resultSet) throws SQLException, InformException
    {
        idle();
        if(!resultSet.next()) return;
        double rowID2 = resultSet.getDouble(1);
        StringBuilder msg = new StringBuilder();
        msg.append("Конфликт альтернативных ключей, две записи подходят для обновления");
        if(currentTable != null) msg.append(" table: [").append(currentTable.getLogNodeId()).append("] ").append(currentTable.getRawName());
        msg.append(" id:").append(NumberConverter.doubleToString(remoteRowId));
        msg.append(" конфликтует с (").append(NumberConverter.doubleToString(rowId)).append(", ").append(NumberConverter.doubleToString(rowID2)).append(")");
        Core.logger.error(msg.toString());
        throw new InformException(msg.toString());
    }

    /**
     * Rows with no fields are skipped. Otherwise the row is queued on modifyCommand, and a link to
     * the parent is inserted if none exists yet.
     */
    private void modifyRow(double rowId, UnpackedRowContent unpacked, double parentTableId, double parentRowId) throws InformException, IOException, SQLException
    {
        if(unpacked.fields.isEmpty()) return;
        checkConnection();

        // recordCount grows only in verbose mode with a host, and progress is reported every 1000
        // rows.
        if(verbose && ssHost != null) {
            ++recordCount;
            if(recordCount % 1000 == 0) {
                try { ssHost.putRequestStateText("Загружено " + recordCount + " записей"); } catch(Exception e) { Core.logger.error(null, e); verbose = false; }
            }
        }
        // Table, audit writer and connection are set on every row because any of them may have
        // changed since the last row.
        modifyCommand.setTable(currentTable, currentAuditWriter(), currentConnection.connection);
        modifyCommand.setDeletedRows(deletedRecords);
        modifyCommand.add(unpacked, isAuditAutoDetectFieldChanges());

        // Parameters are parent table, parent row, this table, this row; the link is inserted only
        // when the select finds none, and no audit entry is written here.
        if(parentTableId > 0 && parentRowId > 0) {
            SqlExecutor select = PhenixLinks.createSelectLeftTableExecutor(ssContext, 1, currentConnection.connection);
            try {
                select.params.get(0).setDouble(parentTableId);
                select.params.get(1).setDouble(parentRowId);
                select.params.get(2).setDouble(currentTable.getNodeId());
                select.params.get(3).setDouble(rowId);
                ResultSet resultSet = select.executeQueryCached();
                try {
                    if(!resultSet.next()) {
                        SqlExecutor insert = PhenixLinks.createInsertExecutor(ssContext, 1, currentConnection.connection);
                        try {
                            insert.params.get(0).setDouble(parentTableId);
                            insert.params.get(1).setDouble(parentRowId);
                            insert.params.get(2).setDouble(currentTable.getNodeId());
                            insert.params.get(3).setDouble(rowId);
                            insert.executeUpdateCached();
                            idle();
                        } finally {
                            insert.close();
                        }
                    }
                } finally {
                    resultSet.close();
                }
            } finally {
                select.close();
            }
        }
    }

    /**
     * Any existing link between the pair is deleted first, so a re-sent link replaces rather than
     * duplicates. It is then reinserted unless marked dropped, and the audit entry is made against
     * the current table with the left side as master.
     */
    private void makeLink(PhenixLinks.LinkRecord link) throws InformException, SQLException
    {
        checkModifyAccess();
        checkConnection();
        SqlExecutor drop = PhenixLinks.createDeleteExecutor(ssContext, 2, currentConnection.connection);
        drop.params.get(0).setDouble(link.left.table);
        drop.params.get(1).setDouble(link.left.row);
        drop.params.get(2).setDouble(link.right.table);
        drop.params.get(3).setDouble(link.right.row);
        try {
            drop.executeUpdateCached();
            if(!link.dropped) {
                SqlExecutor insert = PhenixLinks.createInsertExecutor(ssContext, 2, currentConnection.connection);
                insert.params.get(0).setDouble(link.left.table);
                insert.params.get(1).setDouble(link.left.row);
                insert.params.get(2).setDouble(link.right.table);
                insert.params.get(3).setDouble(link.right.row);
                try {
                    insert.executeUpdateCached();
                    idle();
                } finally {
                    insert.close();
                }
                registerModification(currentTable, link.right.row, AuditModification.LINK_CREATE, false, 0, link.left.table, link.left.row);
            } else {
                registerModification(currentTable, link.right.row, AuditModification.LINK_DROP, false, 0, link.left.table, link.left.row);
            }
        } finally {
            drop.close();
        }
    }

    /**
     * The child side (parameters 2 and 3) is fixed once. Each nested entry changes only the parent
     * side, and a missing link is inserted and audited as LINK_CREATE.
     */
    private void applyLinked(TaggedReader in, double rowId) throws InformException, SQLException, IOException
    {
        checkConnection();
        SqlExecutor select = PhenixLinks.createSelectLeftTableExecutor(ssContext, 2, currentConnection.connection);
        try {
            SqlExecutor insert = PhenixLinks.createInsertExecutor(ssContext, 2, currentConnection.connection);
            try {
               select.params.get(2).setDouble(currentTable.getNodeId());
               select.params.get(3).setDouble(rowId);
               insert.params.get(2).setDouble(currentTable.getNodeId());
               insert.params.get(3).setDouble(rowId);
               while(in.next()) {
                   double parentTableId = in.getDouble(21);
                   double parentRowId = in.getDouble(22);
                   select.params.get(0).setDouble(parentTableId);
                   select.params.get(1).setDouble(parentRowId);
                   ResultSet resultSet = select.executeQueryCached();
                   try {
                       if(!resultSet.next()) {
                        idle();
                        insert.params.get(0).setDouble(parentTableId);
                        insert.params.get(1).setDouble(parentRowId);
                        insert.executeUpdateCached();
                        registerModification(currentTable, rowId, AuditModification.LINK_CREATE, false, 0, parentTableId, parentRowId);
                       }
                   } finally {
                       resultSet.close();
                   }
               }
            } finally {
                insert.close();
            }
        } finally {
            select.close();
        }
    }

    /**
     * The id becomes the user for later audit entries and the delete engine.
     */
    private void readUserId(TaggedReader in) throws IOException, TaggedReaderException
    {
        userId = in.getDouble(9);
        // -1 означает пользователя текущего соединения
        if(userId == -1.0) userId = connectedUserId;
    }

    /**
     * Rebuilds the field list from nested tags; unknown tags are ignored. Tag 10 starts a field
     * with unsupported type and no alternative key, and it is used when the filter is empty or
     * lists it. Tags 12 and 56 apply to the latest field and are ignored before the first one.
     */
    private void loadMetadata(TaggedReader in, IntegerSet fieldFilter) throws IOException, TaggedReaderException
    {
        metadata.clear();
        TableDataIO.FieldMetadata column = null;
        while(in.next()) {
            switch(in.getCurrentTag()) {
            case 10: // поле
                {
                    int columnId = in.getInt();
                    column = new TableDataIO.FieldMetadata();
                    metadata.add(column);
                    column.id = columnId;
                    column.type = SqlDataType.UNSUPPORTED;
                    column.used = fieldFilter.empty() || fieldFilter.contains(columnId);
                    column.alternativeKey = false;
                }
                break;
            case 12: // тип поля
                if(column == null) continue;
                column.type = DataType.getDataTypeById(in.getInt()).toSqlDataType();
                break;
            case 56: // альтернативный ключ
                if(column != null) column.alternativeKey = true;
                continue;
            }
        }
    }

    /**
     * Creates one DeleteEngine per connection on first use. The id comes from the fixed apply
     * account, else the account looked up for userId, else the raw userId; it is refreshed on each
     * call because userId changes per tag.
     */
    private void checkDeleteEngine() throws InformException
    {
        checkConnection();
        AccountNode account = getApplyAccount();
        double accountId = account == null ? userId : account.getId();
        if(currentConnection.deleter == null) {
            currentConnection.deleter = new DeleteEngine(ssContext, connectionManager , null, accountId, ssHost);
            currentConnection.deleter.setDisableRelatedDelete(true);
            currentConnection.deleter.setDisableChecking(Ini.SkipCheckReferringIntegrityReplication);
            currentConnection.deleter.setLogDeletingRecords(true);
        }
        currentConnection.deleter.setUserID(accountId);
    }

    /**
     * Executes the deletes queued on the current connection's engine.
     */
    private void applyDelete() throws InformException, SQLException
    {
        checkDeleteEngine();
        currentConnection.deleter.applyReplica();
        idle();
    }

    private void deleteRow(double tableId, double rowId) throws InformException, SQLException
    {
        checkDeleteEngine();
        currentConnection.deleter.deleteRow(tableId, rowId);
        idle();
        
        // Also records the id so modifyCommand can see which rows of this table were removed.
        if (deletedRecords == null) {
            deletedRecords = new DoubleSet();
        }
        deletedRecords.add(rowId);
    }

    /**
     * Reuses the current connection when it serves the table's database. Otherwise it searches the
     * open ones by database id, and opens a new one only when none matches, so each database gets
     * one connection.
     */
    private void initConnection() throws InformException, SQLException
    {
        if(currentTable == null) {
            currentConnection = null;
            return;
        }
        double databaseId = currentTable.getDbId();
        if(currentConnection != null && currentConnection.database.getNodeId() == databaseId) return;
        for(Connection c: connections) {
            if(c.database.getNodeId() == databaseId) {
                currentConnection = c;
                return;
            }
        }
        currentConnection = new Connection(currentTable, connectionManager, ssContext, deferredCheckConstraints);
        connections.addFirst(currentConnection);
        idle();
    }

    private void checkConnection() throws InformException
    {
        if(currentConnection == null) {
            // A missing connection for a viewable table without a standard primary key gets a more
            // specific message.
            if(currentTable != null && currentTable.isViewable() && !currentTable.hasStandartPrimaryKey()) {
                throw new InformException("Загрузка таблиц с составным первичным ключом не подерживается").detail(currentTable.toString());
            }
            throw new InformException(INVALID_CONNECTION);
        }
        idle();
    }

    /**
     * Returns null when datalog is off. It creates the connection's batch-mode writer on first use
     * and stamps it with the current user, owner and event ids on every call.
     */
    private TableDataAudit currentAuditWriter() throws InformException
    {
        if(!datalogEnabled) return null;
        checkConnection();
        if(currentConnection.auditWriter == null) {
            DatabaseConnection c = currentConnection.connection;
            currentConnection.auditWriter = new TableDataAudit(ssContext, c, userId, 0, receivingId, replicaId, sessionId);
            currentConnection.auditWriter.setBatchMode(true);
        }
        currentConnection.auditWriter.setUserID(userId);
        currentConnection.auditWriter.setOwnerId(dataLogOwnerId);
        currentConnection.auditWriter.setAuditEventId(dataLogEventId);
        return currentConnection.auditWriter;
    }

    /**
     * Like currentAuditWriter, but owner and event ids are refreshed only for an actual owner.
     * Otherwise the writer keeps the ids it last received.
     */
    private void registerModification(TableDescriptor tableInfo, double rowId, AuditModification modification, boolean isActualOwner, double prevRowId, double masterTableId, double masterRowId) throws InformException, SQLException
    {
        idle();
        if(!datalogEnabled) return;
        checkConnection();
        if(currentConnection.auditWriter == null) {
            DatabaseConnection c = currentConnection.connection;
            currentConnection.auditWriter = new TableDataAudit(ssContext, c, userId, 0, receivingId, replicaId, sessionId);
            currentConnection.auditWriter.setBatchMode(true);
        }
        currentConnection.auditWriter.setUserID(userId);
        if(isActualOwner) {
            currentConnection.auditWriter.setOwnerId(dataLogOwnerId);
            currentConnection.auditWriter.setAuditEventId(dataLogEventId);
        }
        currentConnection.auditWriter.registrateModification(tableInfo, rowId, modification, prevRowId);
        idle();
    }

    /**
     * Truncates only INTERNAL or EXTERNAL tables and returns false for other kinds. It checks
     * delete rights through the supplied security, uses the database's own truncate prefix and
     * writes a DROP_TABLE audit entry. It commits the connector's connection at once, independent
     * of the engine's transaction.
     */
    public static boolean truncateTableRecords(SSContext ssContext, Connector connector, TableNode tableNode, double userId, double receivingId, double replicaId, double sessionId, Security security) throws SQLException
    {
        TableDescriptor tableDescriptor = tableNode.getDescriptor();
        DatabaseDescriptor databaseDescriptor = tableDescriptor.getDatabaseDescriptor();
        switch(tableDescriptor.getKind()) {
        case INTERNAL:
        case EXTERNAL:
            break;
        default:
            return false;
        }
        DatabaseCaps caps = databaseDescriptor.getDatabaseType().caps();
        int accessMask = security == null ? 0 : security.accessMask(tableNode);
        if(AccessMask.accessDenied(AccessMask.DELETE_DATA, accessMask)) {
            double id = security == null ? userId : security.id;
            StringBuilder msg = new StringBuilder();
            msg.append("Пользователю "); MtdEngine.appendUserNameForLog(msg, id);
            msg.append(" запрещено удаление данных из таблицы ");
            MtdEngine.appendNodeNameForLog(msg, tableDescriptor.getNodeId());
            throw new InformException(msg.toString());
        }
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append(caps.truncateTableRecords()).appendFull(tableDescriptor);
        DatabaseConnection connection = connector.connection();
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        try {
            statement.executeUpdate(ssContext);
            Core.logger.ddl("{}: truncated", tableDescriptor.toString());
        } finally {
            statement.close();
        }
        TableDataAudit auditWriter = new TableDataAudit(ssContext, connection, userId, 0, receivingId, replicaId, sessionId);
        auditWriter.registrateModification(tableDescriptor, 0, AuditModification.DROP_TABLE, 0);
        auditWriter.flush();
        connection.commit();
        return true;
    }

    /**
     * Empties the table inside the current transaction, which is left uncommitted, after a
     * delete-right check, and audits it as DROP_TABLE with row 0.
     */
    private void dropTableData() throws SQLException, InformException
    {
        checkDeleteAccess();
        checkConnection();
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("delete from ").appendFull(currentTable);
        PreparedStatement statement = currentConnection.connection.prepareStatement(sql.toString());
        try {
            statement.executeUpdate(ssContext);
        } finally {
            statement.close();
        }
        registerModification(currentTable, 0, AuditModification.DROP_TABLE, false, 0, 0, 0);
    }

    /**
     * A fixed apply account overrides everything. Otherwise the last lookup is reused while userId
     * is unchanged, and the result may be null for an unknown user.
     */
    private AccountNode getApplyAccount()
    {
        if(applyAccount != null) return applyAccount;

        if(lastAccount != null && lastAccount.getId() == userId) return lastAccount;
        return lastAccount = MtdEngine.getAccountNode(userId);
    }

    /**
     * Cached by table id. Switching tables clears the insert and modify permission caches, since
     * they hold results for one table.
     */
    private Node getTableNode()
    {
        if(lastTableNode != null && lastTableNode.getId() == currentTable.getNodeId()) return lastTableNode;
        insertAccess = modifyAccess = null;
        lastTableNode = MtdEngine.getValidNode(currentTable.getNodeId());
        return lastTableNode;
    }

    /**
     * Not cached: checked on every call, and a missing account yields mask 0.
     */
    private void checkDeleteAccess()
    {
        if(currentTable == null) return;
        Node node = getTableNode();
        AccountNode account = getApplyAccount();
        int accessMask = account == null ? 0 : Security.calculateAccessMask(node, account, account.effectiveGroups());
        if(AccessMask.accessDenied(AccessMask.DELETE_DATA, accessMask)) {
            double id = account == null ? userId : account.getId();
            StringBuilder msg = new StringBuilder();
            msg.append("Пользователю "); MtdEngine.appendUserNameForLog(msg, id);
            msg.append(" запрещено удаление данных из таблицы ");
            MtdEngine.appendNodeNameForLog(msg, currentTable.getNodeId());
            if(account == null) msg.append(", так как пользователь [").append(NumberConverter.doubleToString(userId)).append("] не существует");
            throw new InformException(msg.toString());
        }
    }

    /**
     * modifyAccess holds accounts already checked for the current table node. A repeated id
     * returns early, while a null account is never cached and is checked each time.
     */
    void checkModifyAccess()
    {
        if(currentTable == null) return;
        Node node = getTableNode();
        AccountNode account = getApplyAccount();
        if(modifyAccess == null) modifyAccess = new DoubleSet();
        if(account != null && !modifyAccess.add(account.getId())) return;
        int accessMask = account == null ? 0 : Security.calculateAccessMask(node, account, account.effectiveGroups());
        if(AccessMask.accessDenied(AccessMask.MODIFY_DATA, accessMask)) {
            double id = account == null ? userId : account.getId();
            StringBuilder msg = new StringBuilder();
            msg.append("Пользователю "); MtdEngine.appendUserNameForLog(msg, id);
            msg.append(" запрещено изменение данных таблицы ");
            MtdEngine.appendNodeNameForLog(msg, currentTable.getNodeId());
            if(account == null) msg.append(", так как пользователь [").append(NumberConverter.doubleToString(userId)).append("] не существует");
            throw new InformException(msg.toString());
        }
    }

    /**
     * Same caching scheme as checkModifyAccess, applied to the add-data right.
     */
    void checkInsertAccess()
    {
        if(currentTable == null) return;
        Node node = getTableNode();
        AccountNode account = getApplyAccount();
        if(insertAccess == null) insertAccess = new DoubleSet();
        if(account != null && !insertAccess.add(account.getId())) return;
        int accessMask = account == null ? 0 : Security.calculateAccessMask(node, account, account.effectiveGroups());
        if(AccessMask.accessDenied(AccessMask.ADD_DATA, accessMask)) {
            double id = account == null ? userId : account.getId();
            StringBuilder msg = new StringBuilder();
            msg.append("Пользователю "); MtdEngine.appendUserNameForLog(msg, id);
            msg.append(" запрещено добавление данных в таблицу ");
            MtdEngine.appendNodeNameForLog(msg, currentTable.getNodeId());
            if(account == null) msg.append(", так как пользователь [").append(NumberConverter.doubleToString(userId)).append("] не существует");
            throw new InformException(msg.toString());
        }
    }

    /**
     * Issues "update T set pk=? where pk=?" with the new and previous ids, then audits MODIFY with
     * the previous id.
     */
    private void changeRowPrimaryKey(double newRowId, double prevRowId) throws InformException, SQLException
    {
        checkModifyAccess();
        checkConnection();
        SqlCommand command = new SqlCommand();
        FieldDescriptor pkField = currentTable.getValidRecordIdField();
        command.sqlText.append("update ").appendFull(currentTable).append(" set ").append(pkField).append("=? where ").append(pkField).append("=?");
        command.params.add(new SqlParameter().setDouble(newRowId));
        command.params.add(new SqlParameter().setDouble(prevRowId));
        command.executeUpdate(ssContext, currentConnection.connection);
        registerModification(currentTable, newRowId, AuditModification.MODIFY, false, prevRowId, 0, 0);
    }

    /**
     * Hands control to the host between steps; does nothing without a host.
     */
    private void idle()
    {
        if(ssHost == null) return;
        ssHost.idle();
    }

    /**
     * One database's connection plus its lazily created audit writer and delete engine, shared by
     * every table of that database.
     */
    private static class Connection
    {
        final DatabaseDescriptor database;
        final DatabaseConnection connection;
        TableDataAudit auditWriter = null;
        DeleteEngine deleter = null;

        Connection(TableDescriptor table, AbstractConnectionManager connectionManager, SSContext ssContext, boolean deferredConstraints) throws InformException, SQLException
        {
            connection = connectionManager.getConnection(table.getDbId(), "DataReplicationApplyEngine:Connection");
            // Deferred constraints are applied when the connection opens; the descriptor is what
            // initConnection matches database ids against.
            connection.setPendingDirty();
            if(deferredConstraints) connection.setAllConstraintsDeferred(ssContext);
            database = connection.getDescriptor();
        }
    }

    /**
     * ssHost must be non-null here because its security and session are read. Both userId and
     * connectedUserId start as the host's user; the ConnectionManager created here is released by
     * close.
     */
    DataReplicationApplyEngine(SSContext context, double receivingId, double replicaId, ServerSideHost ssHost, TimeZoneHost timeZoneHost, AccountNode applyAccount) throws InformException
    {
        this.ssHost = ssHost;
        this.timeZoneHost = timeZoneHost;
        this.ssContext = context;
        this.applyAccount = applyAccount;
        this.receivingId = receivingId;
        this.replicaId = replicaId;
        connectedUserId = userId = ssHost.security().id;
        modifyCommand = new ModifyCommand(this, ssHost);
        sessionId = ssHost.getSessionID();
        connectionManager = new ConnectionManager(context, "DataReplicationApplyEngine", true);
    }

    /**
     * Set on both engine and modifyCommand; the engine commits or rolls back the store.
     */
    public void setBfs(BFS bfs)
    {
        this.bfs = bfs;
        modifyCommand.setBfs(bfs);
    }

    /**
     * Required for blob tags 11 to 13, which are ignored without it.
     */
    void setBfsReplica(BFS.Replica bfsReplica)
    {
        this.bfsReplica = bfsReplica;
        modifyCommand.setBfsReplica(bfsReplica);
    }

    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    public final ServerSideHost ssHost;
    public TimeZoneHost timeZoneHost;
    public final SSContext ssContext;
    public final double receivingId;
    public final double replicaId;

    private boolean datalogEnabled = true;
    private boolean auditAutoDetectFieldChanges = false;
    private boolean replaceData = false;
    private boolean deferredCheckConstraints = false;
    private boolean insertData = false;
    private boolean autoCommit = false;
    /**
     * Changes per record, removal or key change and is read by audit writers and the delete
     * engine.
     */
    private double userId;
    /**
     * Datalog ids of the tag being applied; zero when none was sent.
     */
    private double dataLogOwnerId = 0;
    private double dataLogEventId = 0;
    private final double sessionId;
    /**
     * Default user for records without subtag 9, and the user substituted for -1.
     */
    private final double connectedUserId;
    /**
     * Field list of the current table, rebuilt by each table description tag.
     */
    private final ArrayList<TableDataIO.FieldMetadata> metadata = new ArrayList<TableDataIO.FieldMetadata>();
    private final AccountNode applyAccount;

    // кэширование учётной записи, узла таблицы и проверенных прав
    private AccountNode lastAccount = null;
    /**
     * The two sets hold account ids already checked for lastTableNode.
     */
    private Node lastTableNode = null;
    private DoubleSet modifyAccess = null;
    private DoubleSet insertAccess = null;
    // закончено кэширование

    private final AbstractConnectionManager connectionManager;
    /**
     * Table that all record, removal, link and blob tags apply to.
     */
    private TableDescriptor currentTable = null;
    private Connection currentConnection = null;
    /**
     * All connections opened so far, each for a different database; commit and close walk every
     * one.
     */
    private final LinkedList<Connection> connections = new LinkedList<Connection>();
    private final ModifyCommand modifyCommand;
    /**
     * Rows counted since the last auto-commit.
     */
    private int modificationCount = 0;
    private BFS bfs = null;
    private BFS.Replica bfsReplica = null;
    /**
     * Blob file open between tags 11 and 13; while non-null a record tag is rejected.
     */
    private BFS.ReplicationBlobFile rbf = null;
    /**
     * Rows reported in progress text; reset by each table description tag.
     */
    private long recordCount;
    private boolean verbose = false;
}
