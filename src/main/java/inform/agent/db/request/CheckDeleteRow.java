/*
 * Checks, without deleting, whether rows of one table could be deleted. It runs
 * DeleteEngine.checkDeleteRow row by row on a connection captured for the request session.
 * Checking stops at the first row that fails. The reply carries the failed row with its message
 * and details, followed by the ids of the rows checked successfully before it.
 */
package inform.agent.db.request;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.commit.DeleteEngine;
import inform.agent.db.commit.DeleteEngineException;
import inform.agent.db.connect.ConnectionManager;

public class CheckDeleteRow extends Request {

    private static final int TAG_CHECKING_TABLE_ID = 1;
    private static final int TAG_CHECKING_ROWS = 2;
    private static final int TAG_DELETED_ROWS = 3;
    private static final int TAG_FAIL_ROW = 4;
    private static final int TAG_FAIL_MESSAGE = 5;
    private static final int TAG_CHECK_REFERENCES_MESSAGE = 6;
    private static final int TAG_FAIL_DETAILING = 7;

    public CheckDeleteRow(RequestHeader rq) {
        super(rq, RequestDuration.LONG);
    }

    /**
     * The user id is taken from the request before the engine is built, and DeleteEngine receives
     * it as the acting user.
     */
    private double userNodeId;

    @Override
    public void execute() throws Throwable {
        TaggedReader in = createRequestContentReader();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        double tableId = in.getDouble(TAG_CHECKING_TABLE_ID);
        double[] checkingRows = LittleEndian.toDoubleArray(in.getRaw(TAG_CHECKING_ROWS));
        String checkReferencesMessage = null;
        // The reference-check message tag is optional and is looked for only right after the row
        // list.
        if (in.getNextTag() == TAG_CHECK_REFERENCES_MESSAGE)
            checkReferencesMessage = in.getAnsi();
        // Sized for every row, but only the first checkedLength slots are filled and sent.
        double checked[] = new double[checkingRows.length];
        int checkedLength = 0;
        this.userNodeId = getUserID();
        ConnectionManager connectionManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:CheckDeleteRow");
        try {
            DeleteEngine deleteEngine = new DeleteEngine(null, connectionManager, null, this.userNodeId, this);
            deleteEngine.setCheckReferencesMessage(checkReferencesMessage);
            for (double rowId : checkingRows) {
                try {
                    deleteEngine.checkDeleteRow(tableId, rowId);
                    checked[checkedLength++] = rowId;
                } catch (DeleteEngineException failed) {
                    Core.logger.error(null, failed);
                    StringBuilder details = new StringBuilder();
                    for (String s : failed.details())
                        details.append("\n ").append(s);
                    out.putDouble(TAG_FAIL_ROW, rowId);
                    out.putAnsi(TAG_FAIL_DETAILING, details.toString());
                    out.putAnsi(TAG_FAIL_MESSAGE, failed.getMessage());
                    // Example: rows 10, 11, 12 with 11 failing give TAG_FAIL_ROW 11 and
                    // TAG_DELETED_ROWS holding only 10; row 12 is never checked.
                    break;
                }
            }
            // Written on every run that reaches here, and empty when the first row fails.
            out.putRaw(TAG_DELETED_ROWS, LittleEndian.doubleArrayToBinary(checked, checkedLength));
            out.flush();
            sendResult(result.internalBuffer(), result.size());
        } finally {
            connectionManager.release();
        }
    }

}
