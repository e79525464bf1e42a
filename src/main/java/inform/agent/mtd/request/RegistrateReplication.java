/*
 * Writes a replication record to the replication journal, or updates an existing one. The request
 * tags fill a ReplicationParams. When tag 12 supplies a nonzero journal id, only that record's
 * file size and file name are updated; otherwise the whole parameter set is registered as a new
 * record. The request is refused in read-only mode and ends at once when the replication journal
 * is disabled.
 */
package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;

public class RegistrateReplication extends Request
{
    private static final int TAG_RRR_OPCODE = 1;
    private static final int TAG_RRR_BEGINTIME = 2;
    private static final int TAG_RRR_ENDTIME = 3;
    private static final int TAG_RRR_DATASLICETIME = 4;
    private static final int TAG_RRR_USER = 5;
    private static final int TAG_RRR_REPLICATION_NODE_ID = 6;

    private static final int TAG_RRR_RESULTMESSAGE = 7;
    private static final int TAG_RRR_SUCCESSFULLY = 8;
    private static final int TAG_RRR_REPLICA_ID = 9;
    private static final int TAG_RRR_REPLICA_SIZE = 10;
    private static final int TAG_RRR_FILE_NAME = 11;
    private static final int TAG_RRR_UPDATE = 12;

    public RegistrateReplication(RequestHeader rq)
    {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable
    {
        if(Ini.ReadonlyMode)
        {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }

        AuditJournal journal = new AuditJournal( AuditJournal.Journal.REPLICATION );
        if( !journal.isEnabled() ) return;

        TaggedReader in = this.createRequestContentReader();
        AuditJournal.ReplicationParams rrParams = new AuditJournal.ReplicationParams();
        // Defaults that hold when the request omits tags 1 and 8: operation code 4 and a
        // successful result; the user is always taken from the request.
        rrParams.opCode = 4;
        rrParams.successfullyResult = true;
        rrParams.userNodeId = this.getUserID();
        double auditId = 0;
        while( (in.next()) )
        {
            switch(in.getCurrentTag())
            {
                case TAG_RRR_OPCODE:
                    rrParams.opCode = in.getInt();
                    break;

                case TAG_RRR_BEGINTIME:
                    // Begin and end times are converted with DateTime.toServerTime for this
                    // request, while the data slice time in tag 4 is stored as received.
                    rrParams.timeBeginOperation = DateTime.toServerTime( in.getDouble(), this );
                    break;

                case TAG_RRR_ENDTIME:
                    rrParams.timeEndOperation = DateTime.toServerTime( in.getDouble(), this );
                    break;

                case TAG_RRR_DATASLICETIME:
                    rrParams.dataSliceEnd = in.getDouble();
                    break;

                case TAG_RRR_USER:
                    // The user tag is accepted but not read, so the user set from the request
                    // above stays in place.
                    break;

                case TAG_RRR_REPLICATION_NODE_ID:
                    rrParams.replNodeId = in.getDouble();
                    break;

                case TAG_RRR_RESULTMESSAGE:
                    // The result message is read with getAnsi, whereas the file name uses
                    // getString.
                    rrParams.resultMessage	= in.getAnsi();
                    break;
                    
                case TAG_RRR_SUCCESSFULLY:
                    rrParams.successfullyResult	= in.getBoolean();
                    break;
                    
                case TAG_RRR_REPLICA_ID:
                    rrParams.replicaId = in.getDouble();
                    break;
                    
                case TAG_RRR_REPLICA_SIZE:
                    rrParams.replicaSize = in.getLong();
                    break;

                case TAG_RRR_FILE_NAME:
                    rrParams.fileName = in.getString();
                    break;

                case TAG_RRR_UPDATE:
                    auditId = in.getDouble();
                    break;
            }
        }

        idle();
        // A zero id, including when tag 12 is absent, means a new record.
        if(auditId == 0)
            journal.registerReplication(ssContext, rrParams);
        else
        {
            AuditJournal.UpdateReplicationParams updateReplicationParams = new AuditJournal.UpdateReplicationParams();
            updateReplicationParams.auditId = auditId;
            // Only id, size and file name go into the update; times, operation code, result and
            // the other fields read above are not used in this branch.
            updateReplicationParams.fileSize = rrParams.replicaSize;
            updateReplicationParams.fileName = rrParams.fileName;
            journal.updateReplication(ssContext, updateReplicationParams);
        }
    }
}
