/*
 * Returns the change log of one table record, newest operation first, to admins or to users whose
 * interface allows viewing data history. For anyone else it returns without sending a result. The
 * table and record ids from the request are resolved through TableDescriptor to the table's
 * database. The name of that database's audit change-log table is then built into the query. Each
 * result row becomes a run of tagged values. If the row lists changed fields, a nested block of
 * their captions follows. The result set, statement and connection are closed in nested finally
 * blocks.
 */
package inform.agent.mtd.request;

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
import inform.agent.mtd.nodes.UserRole;
import inform.agent.net.Security;

public class GetRecordHistory extends Request {

    private static final int TAG_RHISTORY_TABLE_ID = 1;
    private static final int TAG_RHISTORY_REC_ID = 2;
    private static final int TAG_RHISTORY_OPERATION = 3;
    private static final int TAG_RHISTORY_OPERATION_TIME = 4;
    private static final int TAG_RHISTORY_USER = 5;

    private static final int TAG_RHISTORY_TABLE_NAME = 6;

    private static final int TAG_RHISTORY_FIELDS = 7;

    private static final int TAG_RHISTORY_FIELD_NAME = 8;

    private static final int TAG_RHISTORY_MASTER_TABLE = 9;

    private static final int TAG_RHISTORY_TRANS_ID = 10;

    private static final int TAG_RHISTORY_EVENT_ID = 11;

    private static final int TAG_RHISTORY_SESSION_ID = 12;

    private static final int TAG_RHISTORY_REPL_NODE_ID = 13;

    private static final int TAG_RHISTORY_REPLICA_ID = 14;

    public GetRecordHistory(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable {
        Security security = security();
        // The access check runs before the request body is read, so a refused caller's request
        // content is never parsed.
        if (security.role() != UserRole.ADMIN && !security.getUserInterface().canViewDataHistory) return;

        // -1 marks an id that was not sent. If either id is missing, the method returns without
        // querying or sending anything.
        double recordId = -1;
        double tableId = -1;
        TaggedReader reader = createRequestContentReader();
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case TAG_RHISTORY_TABLE_ID:
                    tableId = reader.getDouble();
                    break;
                case TAG_RHISTORY_REC_ID:
                    recordId = reader.getDouble();
                    break;
            }
        }
        if (tableId == -1 || recordId == -1) return;
        TableDescriptor tDesc = new TableDescriptor(tableId, false);
        DatabaseDescriptor databaseDescriptor = tDesc.getDatabaseDescriptor();
        DatabaseConnection conn = databaseDescriptor.connect(this, "rq:GetRecordHistory");
        StringBuilder rawTableName = new StringBuilder();
        // The database descriptor builds the audit table's name, so the same query works with that
        // database's naming rules. The ids go in as bound parameters, not as text.
        conn.getDescriptor().appendAuditTableRawName("PHX_CHANGELOG", rawTableName);
        try {
            String sql = "SELECT OP_CODE, OP_TIME, USER_ID, FLDS, MASTER_TABLE_ID, TRANS_ID, EVENT_ID, "
                    + "SESSION_ID, REPL_NODE_ID, MASTER_RECORD_ID, RECORD_ID FROM " + rawTableName + " WHERE TABLE_ID = ? AND " +
                    "RECORD_ID = ? ORDER BY OP_TIME DESC";
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setDouble(1, tableId);
            stmt.setDouble(2, recordId);
            try {
                ResultSet result = stmt.executeQuery(null);
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    TaggedWriter writer = new TaggedWriter(output);

                    // The table caption is written once, before any rows, so the client gets it
                    // even when the record has no history.
                    writer.putString(TAG_RHISTORY_TABLE_NAME, tDesc.getCaption());

                    while (result.next()) {
                        // Every read moves the column counter forward by one, so the reads must
                        // stay in the same order as the SELECT list. Adding a column to the SQL
                        // shifts every value read after it onto a different tag.
                        byte column = 1;
                        writer.putInt32(TAG_RHISTORY_OPERATION, result.getInt(column++));
                        writer.putDouble(TAG_RHISTORY_OPERATION_TIME, result.getDateTime(column++));
                        writer.putDouble(TAG_RHISTORY_USER, result.getDouble(column++));
                        // semicolon-separated hex ids of the changed fields
                        String str = result.getString(column++);

                        // The changed-field string was read in its column position, but its nested
                        // block is written only after the other values. This puts it at the end of
                        // each row's group of tags.
                        writer.putDouble(TAG_RHISTORY_MASTER_TABLE, result.getDouble(column++));

                        writer.putDouble(TAG_RHISTORY_TRANS_ID, result.getDouble(column++));
                        writer.putDouble(TAG_RHISTORY_EVENT_ID, result.getDouble(column++));
                        writer.putDouble(TAG_RHISTORY_SESSION_ID, result.getDouble(column++));
                        writer.putDouble(TAG_RHISTORY_REPL_NODE_ID, result.getDouble(column++));
                        writer.putDouble(TAG_RHISTORY_REPLICA_ID, result.getDouble(column++));

                        if (str != null) {
                            ByteArrayOutputStream subAr = new ByteArrayOutputStream();
                            TaggedWriter subWriter = new TaggedWriter(subAr);
                            // Each entry is parsed as base 16 and cast to int. For example, "1A;3"
                            // gives field ids 26 and 3. An entry that is not hex throws
                            // NumberFormatException, which ends the request.
                            String[] hexFields = str.split(";");
                            for (int i = 0; i < hexFields.length; i++) {
                                FieldDescriptor fDesc = tDesc.getFieldDescriptor((int) Long.parseLong(hexFields[i], 16));
                                // Ids with no field descriptor, and fields without a caption, are
                                // skipped. The nested block is still written even when it ends up
                                // holding no names.
                                if (fDesc != null) {
                                    String caption = fDesc.getCaption();
                                    if (caption != null)
                                        subWriter.putString(TAG_RHISTORY_FIELD_NAME, fDesc.getCaption());
                                }
                            }
                            subWriter.flush();
                            // The nested tagged stream goes in as raw bytes under one FIELDS tag,
                            // so the client reads it as a sub-stream.
                            writer.putRaw(TAG_RHISTORY_FIELDS, subAr);
                        }
                    }
                    writer.flush();
                    sendResult(output.internalBuffer(), output.size());
                } finally {
                    result.close();
                }
            } finally {
                // An error while closing the statement is only logged. That way the outer finally
                // still closes the connection, and an exception already in flight is not replaced.
                try {
                    stmt.close();
                } catch (Throwable e) {
                    Core.logger.error(null, e);
                }
            }
        } finally {
            conn.close();
        }
    }


}
