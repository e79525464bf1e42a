/*
 * Rewrites the references that one table holds to a single directory record, so that they point at
 * another record, or become NULL when the new id is 0, and reports how many rows changed. execute
 * reads the four ids from the tagged request body, passes them to replaceRecordsRefs and writes
 * the count back. replaceRecordsRefs picks the table's matching directory fields. For each field,
 * getRecords collects the primary keys of rows holding the old id, and updateRecords rewrites
 * those rows in batched UPDATEs with audit entries. getRecords and updateRecords each build their
 * own TableDescriptor and open and close their own connection.
 */
package inform.agent.db.request;

import inform.adt.NumberConverter;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;

/**
 * Заменяет ссылки на записи в справичнике при его полном редактировании
 * Например при загрузке полного справочника стран, ссылка на записть
 * которая удалена заменяется на новую запись
 * 
 *         +----------------------------------------+
 *         |ID - справочника на который ссылаются   |
 *         | TAG_DIR_TABLE_ID = 1, double value     |
 *         +----------------------------------------+
 *         |RecordID - ID удаленной записи          |
 *                     (Все ссылки на эту запись
 *                     будут заменены на запись с
 *                     NewRecordID)
 *         | TAG_REC_ID = 3, double value           |
 *         +----------------------------------------+
 *         |NewRecordID - ID записи на которую будут|
 *                        заменены все старые ссылки
 *         | TAG_NEW_REC_ID = 5, double value       |
 *         +----------------------------------------+
 *         |Таблица где ссылаются на удаленную      |
 *         |запись                                  |
 *         | TAG_TABLE_ID = 2, double value         |
 *         +----------------------------------------+
 * Возвращает:
 * 
 * TAG_REC_COUNT - количество измененных строк
 **/


public class ReplaceRecordRefsRequest extends Request {
    
    private final static int TAG_DIR_TABLE_ID = 0x01;
    private final static int TAG_TABLE_ID = 0x02;
    private final static int TAG_REC_ID = 0x03;
    
    /**
     * Tag 4 is used only for the reply count, so the input tags jump from 3 to 5.
     */
    private final static int TAG_REC_COUNT = 0x04;
    private final static int TAG_NEW_REC_ID = 0x05;
    /**
     * Largest number of primary keys put into one IN list; updateRecords runs and commits a
     * separate UPDATE each time this many keys have been collected.
     */
    private static final int IN_COUNT_LIMIT = 1000;
    
    public ReplaceRecordRefsRequest(RequestHeader rq) {
        // DATA_ACCESS duration, since the work runs queries and updates against the table's
        // database.
        super(rq, RequestDuration.DATA_ACCESS);
    }
    
    @Override
    public void execute() throws Throwable {
        int count = 0;
        // Each id stays 0 if its tag is absent; replaceRecordsRefs then does nothing for a missing
        // directory, table or old record id, while a missing new id makes the references NULL.
        double tableID = 0;
        double fkRefsTableID = 0;
        double recordID = 0;
        double newRecordID = 0;
        TaggedReader reader = createRequestContentReader();
        // Tags are read until getNextTag returns 0; unknown tags are skipped and a repeated tag
        // keeps its last value.
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case TAG_DIR_TABLE_ID:
                    tableID = reader.getDouble();
                    break;
                
                case TAG_TABLE_ID:
                    fkRefsTableID = reader.getDouble();
                    break;
                case TAG_REC_ID:
                    recordID = reader.getDouble();
                    break;
                case TAG_NEW_REC_ID:
                    newRecordID = reader.getDouble();
                    break;
            }
        }
        count = replaceRecordsRefs(this, tableID, recordID, newRecordID, fkRefsTableID);
        ByteArrayOutputStream ar = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(ar);
        // The reply carries only the row count, as a 32-bit int.
        writer.putInt32(TAG_REC_COUNT, count);
        writer.flush();
        sendResult(ar.internalBuffer(), ar.size());
    }
    
    /**
     * Static so other server-side code can call it with any host; returns 0 without touching the
     * database when the host is null or tableID, fkRefsTableID or recordID is 0. The result sums
     * matches over fields, e.g. two referencing fields matching 3 and 5 rows give 8, and a row
     * matching in both fields counts twice.
     */
    public static int replaceRecordsRefs(ServerSideHost ssHost, double tableID, double recordID, double newRecordID,
            double fkRefsTableID) throws Throwable {
        int count = 0;
        if (ssHost != null && tableID != 0 && fkRefsTableID != 0 && recordID != 0) {
            //Находим все поля в таблице в которых есть ссылки на tableID
            IntegerSet Fields = new IntegerSet();
            TableDescriptor tDesc = new TableDescriptor(fkRefsTableID, false);
            for (FieldDescriptor f : tDesc.getFields()) {
                // Only DIRECTORY fields whose reference target is tableID qualify; virtual fields
                // are excluded, as the UPDATE needs a real column.
                if (!f.isVirtual() && f.getType() == DataType.DIRECTORY && f.getReferenceId() == tableID) {
                    Fields.add(f.getId());
                }
            }
            if (!Fields.empty()) {
                //Заменяем
                for (Cursor.Integer c : Fields) {
                    //Находим записи для замены
                    DoubleSet Recs = getRecords(ssHost, fkRefsTableID, recordID, c.value);
                    if (!Recs.empty()) count += Recs.size();
                    //Обновляем ссылки
                    updateRecords(ssHost, fkRefsTableID, Recs, newRecordID, c.value);
                }
            }
        }
        return count;
    }
    
    /**
     * Returns the primary key values of rows in fkRefsTableID whose FieldID column equals
     * recordId; the set is empty when the table has no raw name, no record-id field or no such
     * field.
     */
    private static DoubleSet getRecords(ServerSideHost ssHost, double fkRefsTableID, double recordId, int FieldID)
            throws Throwable {
        DoubleSet Recs = new DoubleSet();
        TableDescriptor tDesc = new TableDescriptor(fkRefsTableID, false);
        String tName = tDesc.getRawName();
        if (tName == null) return Recs;
        FieldDescriptor PrimaryKeyFieldDesc = tDesc.getRecordIdField(); //Primary Key Field
        FieldDescriptor FieldDesc = tDesc.getFieldDescriptor(FieldID);
        if (PrimaryKeyFieldDesc != null && FieldDesc != null) {
            DatabaseDescriptor databaseDescriptor = tDesc.getDatabaseDescriptor();
            DatabaseConnection conn = databaseDescriptor.connect(ssHost, "rq:ReplaceRecordRefsRequest");
            try {
                StringBuilder SelectStr = new StringBuilder();
                SelectStr.append(PrimaryKeyFieldDesc.getRawName());
                SelectStr.append(", ").append(FieldDesc.getRawName());
                StringBuilder WhereStr = new StringBuilder();
                // recordId is put into the SQL as text from NumberConverter.doubleToString rather
                // than bound as a parameter.
                WhereStr.append(FieldDesc.getRawName()).append("=").append(NumberConverter.doubleToString(recordId));
                // The key is selected first, so getDouble(1) below reads the primary key; the
                // referencing column is selected but not read.
                String sql = String.format("SELECT %s FROM %s WHERE %s", SelectStr.toString(),
                        databaseDescriptor.getTableRawName(tName), WhereStr.toString());
                PreparedStatement stmt = conn.prepareStatement(sql);
                try {
                    ResultSet result = stmt.executeQuery(ssHost.getSSContext());
                    try {
                        while (result.next()) {
                            Recs.add(result.getDouble(1));
                        }
                    } finally {
                        result.close();
                    }
                } finally {
                    // A failure while closing the statement is logged instead of thrown, so it
                    // cannot replace an exception raised by the query.
                    try {
                        stmt.close();
                    } catch (Throwable e) {
                        Core.logger.error(null, e);
                    }
                }

            } finally {
                conn.close();
            }
        } else {
            return Recs;
        }
        return Recs;
    }
    
    /**
     * Sets the FieldID column to newRecordID, or to NULL when newRecordID is 0, for every row
     * whose primary key is in Recs, and registers an audit MODIFY entry for each row.
     */
    private static void updateRecords(ServerSideHost ssHost, double fkRefsTableID, DoubleSet Recs, double newRecordID,
            int FieldID) throws Throwable {
        if (Recs.empty())
            return;
        TableDescriptor tDesc = new TableDescriptor(fkRefsTableID, false);
        String tName = tDesc.getRawName();
        if (tName == null)
            return;
        FieldDescriptor PrimaryKeyFieldDesc = tDesc.getRecordIdField();//Primary Key Field
        FieldDescriptor FieldDesc = tDesc.getFieldDescriptor(FieldID);
        if (PrimaryKeyFieldDesc != null && FieldDesc != null) {
            DatabaseDescriptor databaseDescriptor = tDesc.getDatabaseDescriptor();
            DatabaseConnection conn = databaseDescriptor.connect(ssHost, "rq:ReplaceRecordRefsRequest");
            try {
                TableDataAudit audit = new TableDataAudit(ssHost.getSSContext(), conn, ssHost.getUserID(), 0.0, 0.0,
                        0.0, ssHost.getSessionID());
                // Entries registered below are written out by the audit.flush call after each
                // UPDATE.
                audit.setBatchMode(true);
                StringBuilder SetStr = new StringBuilder();
                SetStr.append(FieldDesc.getRawName()).append("=");
                // 0 is the marker for clearing the reference.
                if (newRecordID == 0) {
                    SetStr.append("NULL");
                } else {
                    SetStr.append(NumberConverter.doubleToString(newRecordID));
                }
                StringBuilder WhereStr = new StringBuilder();
                WhereStr.append(PrimaryKeyFieldDesc.getRawName());
                StringBuilder InStr = new StringBuilder();
                int counter = 0;
                int count = Recs.size();
                // Keys are added to the IN list and audited one by one; with 2500 keys, UPDATEs
                // run after keys 1000, 2000 and 2500, each covering only its own chunk.
                for (Cursor.Double c : Recs) {
                    if (InStr.length() > 0)
                        InStr.append(",");
                    InStr.append(NumberConverter.doubleToString(c.value));
                    audit.registrateModification(tDesc, c.value, AuditModification.MODIFY);
                    counter++;
                    //Если набралось 1000 элементов или это последний элемент
                    if ((counter % IN_COUNT_LIMIT == 0) || (counter == count)) {
                        String sql = String.format("UPDATE %s SET %s WHERE %s IN (%s)",
                                databaseDescriptor.getTableRawName(tName), SetStr.toString(), WhereStr.toString(),
                                InStr.toString());
                        PreparedStatement stmt = conn.prepareStatement(sql);
                        try {
                            stmt.execute(ssHost.getSSContext());
                        } finally {
                            try {
                                stmt.close();
                            } catch (Throwable e) {
                                Core.logger.error(null, e);
                            }
                        }
                        // The chunk's audit entries are flushed and the chunk is committed
                        // together, so earlier chunks stay committed if a later one fails.
                        audit.flush();
                        conn.commit();
                        // Emptying the list starts the next chunk; the comma check above relies on
                        // its length being 0 there.
                        InStr.setLength(0);
                    }
                }
            } finally {
                conn.close();
            }
        } else {
            return;
        }
    }
}
