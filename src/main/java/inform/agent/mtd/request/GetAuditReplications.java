/*
 * Reads a code and a record count from the request's tags, fetches matching entries from the
 * replication audit journal, and returns each entry as a nested tagged block. execute first parses
 * the request, then passes numRec and code with ssContext to AuditJournal.getAuditReplications. It
 * then writes each ReplicationParams into its own buffer and appends that buffer to the outer
 * response as a raw field with tag 202, keeping list order.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;

import java.sql.Timestamp;
import java.util.ArrayList;

public class GetAuditReplications extends Request
    {

    /**
     * Request tags: 1 carries the value passed to the journal as its code argument and 2 the
     * record count. A tag absent from the request leaves its value at 0.
     */
    private static final int TAG_AREPLICATIONS_CODE = 1;
    private static final int TAG_AREPLICATIONS_NUM_RECS = 2;

    /**
     * Tags 3 to 16 label the fields inside each per-entry block, so any reader of the response
     * must use the same numbers.
     */
    private static final int TAG_AREPLICATIONS_PAR_SUCCESSFUL = 3;
    private static final int TAG_AREPLICATIONS_PAR_BEGIN_TIME = 4;
    private static final int TAG_AREPLICATIONS_PAR_END_TIME = 5;
    private static final int TAG_AREPLICATIONS_PAR_FILEID = 6;
    private static final int TAG_AREPLICATIONS_PAR_RESULT_MSG = 7;
    private static final int TAG_AREPLICATIONS_PAR_SLICE_BEGIN_TIME = 8;
    private static final int TAG_AREPLICATIONS_PAR_SLICE_END_TIME = 9;
    private static final int TAG_AREPLICATIONS_PAR_FILE_SIZE = 10;
    private static final int TAG_AREPLICATIONS_PAR_FILE_NAME = 11;
    private static final int TAG_AREPLICATIONS_PAR_NOTE = 12;
    private static final int TAG_AREPLICATIONS_PAR_USER_NODE = 13;
    private static final int TAG_AREPLICATIONS_PAR_REPL_NODE = 14;
    private static final int TAG_AREPLICATIONS_PAR_CHANNEL = 15;
    private static final int TAG_AREPLICATIONS_PAR_OP_CODE = 16;


    public GetAuditReplications(RequestHeader rq)
        {
        super(rq, RequestDuration.DATA_ACCESS);
        }


//=================================================================================================

    @Override
    public void execute() throws Throwable
        {
        Timestamp startDate = null;
        Timestamp endDate = null;
        int numRec = 0;
        int code = 0;

        TaggedReader reader = createRequestContentReader();
        // The loop ends when getNextTag returns 0. Tags other than 1 and 2 are skipped, and a
        // repeated tag overwrites the earlier value.
        while (reader.getNextTag() != 0)
            {
            switch (reader.getCurrentTag())
                {
                case TAG_AREPLICATIONS_CODE:
                    code = reader.getInt();
                    break;

                case TAG_AREPLICATIONS_NUM_RECS:
                    numRec = reader.getInt();
                    break;
                }
            }
        // Получить данные из журнала
        AuditJournal audit = new AuditJournal(AuditJournal.Journal.REPLICATION);
        ArrayList<AuditJournal.ReplicationParams> paramsList = audit.getAuditReplications(ssContext, numRec, code);

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        for (AuditJournal.ReplicationParams replication : paramsList)
            {
            // Each entry gets a fresh buffer so it can be embedded whole as a single raw field.
            // The outer writer therefore sees exactly one tag-202 element per journal entry.
            ByteArrayOutputStream paramResult = new ByteArrayOutputStream();
            TaggedWriter paramOut = new TaggedWriter(paramResult);

            paramOut.putBool(TAG_AREPLICATIONS_PAR_SUCCESSFUL, replication.successfullyResult);
            paramOut.putDouble(TAG_AREPLICATIONS_PAR_BEGIN_TIME, replication.timeBeginOperation);
            paramOut.putDouble(TAG_AREPLICATIONS_PAR_END_TIME, replication.timeEndOperation);
            paramOut.putDouble(TAG_AREPLICATIONS_PAR_FILEID, replication.replicaId);
            // Null strings are written as empty strings here and for file name and note, so every
            // block carries all 14 fields.
            paramOut.putString(TAG_AREPLICATIONS_PAR_RESULT_MSG, replication.resultMessage == null ? "" : replication.resultMessage);
            paramOut.putDouble(TAG_AREPLICATIONS_PAR_SLICE_BEGIN_TIME, replication.dataSliceBegin);
            paramOut.putDouble(TAG_AREPLICATIONS_PAR_SLICE_END_TIME, replication.dataSliceEnd);
            paramOut.putDouble(TAG_AREPLICATIONS_PAR_FILE_SIZE, replication.replicaSize);
            paramOut.putString(TAG_AREPLICATIONS_PAR_FILE_NAME, replication.fileName == null ? "" : replication.fileName);
            paramOut.putString(TAG_AREPLICATIONS_PAR_NOTE, replication.note == null ? "" : replication.note);
            paramOut.putDouble(TAG_AREPLICATIONS_PAR_USER_NODE, replication.userNodeId);
            paramOut.putDouble(TAG_AREPLICATIONS_PAR_REPL_NODE, replication.replNodeId);
            paramOut.putDouble(TAG_AREPLICATIONS_PAR_CHANNEL, replication.channelId);
            // opCode is the only field written as a 32-bit int; ids, times and sizes all go out as
            // doubles.
            paramOut.putInt32(TAG_AREPLICATIONS_PAR_OP_CODE, replication.opCode);

            // The flush pushes this entry's bytes into paramResult before putRaw copies them into
            // the outer stream.
            paramOut.flush();
            out.putRaw(202, paramResult);
            }
        out.flush();
        // Only the first size() bytes of the internal buffer are sent. An empty journal result
        // gives an empty response body.
        sendResult(result.internalBuffer(), result.size());
        }
    }
