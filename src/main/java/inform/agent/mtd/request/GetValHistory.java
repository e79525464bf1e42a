/*
 * Returns the value-level change history of one field of a record, or of all its fields when the
 * field id is -2. It applies the same access check as the record history request. After reading
 * the table, record and field ids, it queries the database's detail audit table, newest first.
 * Single-field mode sends the field caption once and then each change. All-field mode puts each
 * row's field id before its values. Value columns that are SQL NULL are left out of the output.
 * The result set, statement and connection are closed in nested finally blocks.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.net.Security;

public class GetValHistory extends Request {

    private static final int TAG_VHISTORY_TABLE_ID = 1;
    private static final int TAG_VHISTORY_REC_ID = 2;
    private static final int TAG_VHISTORY_FIELD_ID = 3;
    private static final int TAG_VHISTORY_OPERATION = 4;
    private static final int TAG_VHISTORY_OPERATION_TIME = 5;
    private static final int TAG_VHISTORY_USER = 6;
    private static final int TAG_VHISTORY_NUM_VAL = 7;
    private static final int TAG_VHISTORY_STR_VAL = 8;
    private static final int TAG_VHISTORY_DT_VAL = 9;
    private static final int TAG_VHISTORY_UNICODE_VAL = 10;
    private static final int TAG_VHISTORY_FIELD_NAME = 11;

    public GetValHistory(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable {
        Security security = security();
        if (security.role() != UserRole.ADMIN && !security.getUserInterface().canViewDataHistory) return;

        double recordId = -1;
        double tableId = -1;
        int fieldId = -1;
        TaggedReader reader = createRequestContentReader();
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case TAG_VHISTORY_TABLE_ID:
                    tableId = reader.getDouble();
                    break;
                case TAG_VHISTORY_REC_ID:
                    recordId = reader.getDouble();
                    break;
                case TAG_VHISTORY_FIELD_ID:
                    fieldId = reader.getInt();
                    break;
            }
        }
        // -1 means the tag was absent, and any of the three being absent ends the request with
        // nothing sent. A field id of -2 passes this check.
        if (tableId == -1 || recordId == -1 || fieldId == -1) return;
        String fieldName = "";
        TableDescriptor tDesc = new TableDescriptor(tableId, false);
        // The lookup also runs for -2. In that mode the caption is never sent, and fieldName stays
        // empty whenever no descriptor is found.
        FieldDescriptor fDesc = tDesc.getFieldDescriptor(fieldId);
        if (fDesc != null)
            fieldName = fDesc.getCaption();
        DatabaseDescriptor databaseDescriptor = tDesc.getDatabaseDescriptor();
        StringBuilder sql = new StringBuilder();
        // fieldId -2 requests the history of all fields of the record
        if (fieldId == -2) {
            // The two SELECT lists differ only in the leading FIELD_ID. In all-field mode it is
            // column 1, and the op code moves to column 2, which the column counter in the row
            // loop follows.
            sql.append("SELECT FIELD_ID, OP_CODE, OP_TIME, USER_ID, NUM_VAL, STR_VAL, DT_VAL, UNICODE_VAL FROM ");
        } else {
            sql.append("SELECT OP_CODE, OP_TIME, USER_ID, NUM_VAL, STR_VAL, DT_VAL, UNICODE_VAL FROM ");
        }
        // The table name is appended right after FROM, and the WHERE clause is added after it.
        databaseDescriptor.appendDetailAuditTableRawName("PHX_CHANGELOG_VAL", sql);
        if (fieldId == -2) {
            sql.append(" WHERE  TABLE_ID = ? AND  RECORD_ID = ? ORDER BY OP_TIME DESC");
        } else {
            sql.append(" WHERE  TABLE_ID = ? AND  RECORD_ID = ? AND FIELD_ID = ? ORDER BY OP_TIME DESC");
        }
        DatabaseConnection conn = databaseDescriptor.connect(this, "rq:GetValHistory");
        try {
            PreparedStatement stmt = conn.prepareStatement(sql.toString());
            try {
                stmt.setDouble(1, tableId);
                stmt.setDouble(2, recordId);

                // The third placeholder exists only in the single-field SQL, so it is bound only
                // in that mode.
                if (fieldId != -2)
                    stmt.setInt(3, fieldId);

                ResultSet result = stmt.executeQuery(null);
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    TaggedWriter writer = new TaggedWriter(output);
                    if (fieldId != -2)
                        writer.putString(TAG_VHISTORY_FIELD_NAME, fieldName);
                    while (result.next()) {
                        // The counter starts at 1 for each row. The field-id read in all-field
                        // mode moves every later read one column along.
                        byte column = 1;
                        if (fieldId == -2)
                            writer.putInt32(TAG_VHISTORY_FIELD_ID, result.getInt(column++));
                        writer.putInt32(TAG_VHISTORY_OPERATION, result.getInt(column++));
                        writer.putDouble(TAG_VHISTORY_OPERATION_TIME, result.getDateTime(column++));
                        writer.putDouble(TAG_VHISTORY_USER, result.getDouble(column++));
                        double dVal = result.getDouble(column++);
                        // wasNull tells a stored 0 apart from SQL NULL. A row with NUM_VAL 5 and
                        // the other value columns NULL writes only the NUM_VAL tag of the four.
                        if (!result.wasNull()) writer.putDouble(TAG_VHISTORY_NUM_VAL, dVal);
                        String strVal = result.getString(column++);
                        // For strings a null return already marks SQL NULL, so the check is made
                        // on the value itself.
                        if (strVal != null) writer.putString(TAG_VHISTORY_STR_VAL, strVal);
                        double dateVal = result.getDateTime(column++);
                        if (!result.wasNull()) writer.putDouble(TAG_VHISTORY_DT_VAL, dateVal);
                        String uVal = result.getString(column++);
                        if (!result.wasNull()) writer.putString(TAG_VHISTORY_UNICODE_VAL, uVal);
                    }
                    writer.flush();
                    sendResult(output.internalBuffer(), output.size());
                } finally {
                    result.close();
                }
            } finally {
                stmt.close();
            }
        } finally {
            conn.close();
        }
    }
}
