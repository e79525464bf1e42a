/*
 * Counts the distinct records of one table that refer to a given record of a directory table. The
 * request supplies the directory table, the referring table and the record id. The table's
 * non-virtual directory fields that point at that directory are collected, then one query selects
 * rows where any of those fields equals the record id. The primary keys found go into a set, and
 * its size is returned. Missing input or no matching fields give zero. All state lives in instance
 * fields that are reset at the start of each execute.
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
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;

//подсчет ссылок на запись.
public class RecordRefsCountRequest extends Request {

    private static final int TAG_DIR_TABLE_ID = 1;
    private static final int TAG_TABLE_ID = 2;
    private static final int TAG_REC_ID = 3;
    private static final int TAG_REC_COUNT = 4;
    private final DoubleSet Recs = new DoubleSet(); //записи, которые ссылаются
    private double dir_tableId; //id таблицы справочника
    private double tableId; //таблицы, которая содержит ссылки на данный справочник
    /**
     * The directory record whose references are counted; it stays -1 until read from the request.
     */
    private double recordId;
    /**
     * Ids of the table's fields that reference the directory table.
     */
    private final IntegerSet Fields = new IntegerSet();

    public RecordRefsCountRequest(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable {
        // The instance fields persist between calls, so they are reset here. The value -1 marks an
        // id as not supplied.
        Recs.clear();
        dir_tableId = -1;
        tableId = -1;
        recordId = -1;
        Fields.clear();
        int count = 0;
        // getRecords runs only when all three ids were given and at least one referencing field
        // exists.
        if (readInput()) {
            getRecords();
            // Recs is a set, so a row is counted once even when several of its fields match.
            if (!Recs.empty()) {
                count = Recs.size();
            }
        }

        //передаем ответ
        ByteArrayOutputStream ar = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(ar);
        // The count is always sent, and it is zero when input was incomplete or nothing refers to
        // the record.
        writer.putInt32(TAG_REC_COUNT, count);
        writer.flush();
        sendResult(ar.internalBuffer(), ar.size());
    }

    private boolean readInput() throws Throwable {
        boolean res = false;
        TaggedReader reader = createRequestContentReader();
        // Unknown tags are skipped, and a repeated tag keeps its last value.
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case TAG_DIR_TABLE_ID:
                    dir_tableId = reader.getDouble();
                    break;
                case TAG_TABLE_ID:
                    tableId = reader.getDouble();
                    break;
                case TAG_REC_ID:
                    recordId = reader.getDouble();
                    break;
            }
        }

        // Because -1 is the sentinel, an id that really equals -1 is treated as missing.
        res = dir_tableId != -1 && tableId != -1 && recordId != -1;

        //Проверить поля-ссылки на справочник в таблице
        if (res) {
            TableDescriptor tDesc = new TableDescriptor(tableId, false);
            for (FieldDescriptor f : tDesc.getFields()) {
                if (f.isVirtual()) continue;
                // Only directory-typed fields whose reference id equals the directory table are
                // collected.
                if (f.getType() == DataType.DIRECTORY) {
                    if (f.getReferenceId() == dir_tableId) {
                        Fields.add(f.getId());
                    }
                }
            }
            res = !Fields.empty();
        }
        return res;
    }

    private void getRecords() throws Throwable {
        Recs.clear();
        TableDescriptor tDesc = new TableDescriptor(tableId, false);
        String tName = tDesc.getRawName();
        // Without a table name or a record id field the set stays empty, so the reply count is
        // zero.
        if (tName == null) {
            return;
        }
        FieldDescriptor PrimaryKeyFieldDesc = tDesc.getRecordIdField();
        if (PrimaryKeyFieldDesc == null) {
            return;
        }
        DatabaseDescriptor databaseDescriptor = tDesc.getDatabaseDescriptor();
        DatabaseConnection conn = databaseDescriptor.connect(this, "rq:RecordRefsCountRequest");
        try {
            StringBuilder SelectStr = new StringBuilder();
            SelectStr.append(PrimaryKeyFieldDesc.getRawName());
            StringBuilder WhereStr = new StringBuilder();
            // Each collected field adds its column to the select list and an equality test to the
            // condition, joined by OR. Example: fields F1 and F2 with record id 42 give "WHERE
            // F1=42 OR F2=42", with the number formatted by NumberConverter. The id is written
            // into the SQL text rather than bound. Ids that no longer resolve to a descriptor are
            // skipped.
            for (Cursor.Integer c : Fields) {
                FieldDescriptor FieldDesc = tDesc.getFieldDescriptor(c.value);
                if (FieldDesc != null) {
                    SelectStr.append(", ").append(FieldDesc.getRawName());
                    if (!WhereStr.toString().equals("")) {
                        WhereStr.append(" OR ");
                    }
                    WhereStr.append(FieldDesc.getRawName()).append("=").append(NumberConverter.doubleToString(recordId));
                }
            }
            String sql = String.format("SELECT %s FROM %s WHERE %s", SelectStr.toString(), databaseDescriptor.getTableRawName(tName), WhereStr.toString());
            PreparedStatement stmt = conn.prepareStatement(sql);
            try {
                ResultSet result = stmt.executeQuery(ssContext);
                try {
                    while (result.next()) {
                        // Only column 1, the primary key, is read into the set.
                        Recs.add(result.getDouble(1));
                    }
                }
                finally {
                    result.close();
                }
            }
            finally {
                // A failure while closing the statement is logged rather than thrown, so it does
                // not replace an exception from the query and the connection is still closed.
                try {
                    stmt.close();
                }
                catch (Throwable e) {
                    Core.logger.error(null, e);
                }
            }
        }
        finally {
            conn.close();
        }
    }

}
