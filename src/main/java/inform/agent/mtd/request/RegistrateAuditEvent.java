/*
 * Records the opening or closing of an audit event for a node in the event journal. The request
 * tags are read first. A request carrying an operation code (tag 3) opens a new event and gets its
 * journal id back in tag 7. A request without it closes the event whose id came in tag 7. Nothing
 * is written when the journal is off or the node does not audit events, yet a plain result is
 * still sent.
 */
package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

/**
 * REQ_REGISTRATE_AUDIT_EVENT
 * in TR_TIME_BEGIN_OPERATION
 * in TR_TIME_END_OPERATION
 * in TR_OPERATION_CODE
 * in TR_OPERATION_TYPE
 * in TR_SUB_OPERATION_NAME
 * in TR_RECORD_ID
 * in TR_AUDIT_ID
 * in TR_LOADING_TIME1
 * in TR_LOADING_TIME2
 */



public class RegistrateAuditEvent extends Request
{
    private static final int TAG_RAE_START_TIME = 1;
    private static final int TAG_RAE_STOP_TIME = 2;
    private static final int TAG_RAE_CODE = 3;
    private static final int TAG_RAE_KIND = 4;
    private static final int TAG_RAE_REMARK = 6;
    private static final int TAG_RAE_ROW_ID = 7;
    private static final int TAG_RAE_TROWID = 8;
    private static final int TAG_RAE_LOADING_TIME1 = 9;
    private static final int TAG_RAE_LOADING_TIME2 = 10;

    public RegistrateAuditEvent(RequestHeader rq)
    {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable
    {
        if(Ini.ReadonlyMode)
        {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }

        TaggedReader in = this.createRequestContentReader();

        AuditJournal.EventParams params = new AuditJournal.EventParams();
        AuditJournal.UpdateEventParams uParams = new AuditJournal.UpdateEventParams();
        // Stays true unless tag 3 is present, so the mode depends only on the code tag and not on
        // tag order.
        boolean updateMode = true;
        double auditId = 0;
        double recId = 0;

        while( in.next() )
        {
            switch(in.getCurrentTag())
            {
                case TAG_RAE_START_TIME:
                    // Client times are converted to Unix time and shifted by the server time-zone
                    // offset for this request.
                    params.startTime = DateTime.toUnixTime(in.getDouble()) + DateTime.serverTimeZoneOffset(this);
                    break;

                case TAG_RAE_STOP_TIME:
                    // The stop time is stored in both parameter sets, since the mode is known only
                    // after all tags are read.
                    params.stopTime = uParams.stopTime = DateTime.toUnixTime(in.getDouble()) + DateTime.serverTimeZoneOffset(this);
                    break;

                case TAG_RAE_CODE:
                    params.code = in.getInt();
                    updateMode = false;
                    break;

                case TAG_RAE_KIND:
                    params.kind = in.getInt();
                    break;

                case TAG_RAE_REMARK:
                    params.remark = in.getString();
                    break;

                case TAG_RAE_ROW_ID:
                    auditId = in.getDouble();
                    break;

                case TAG_RAE_TROWID:
                    recId = in.getDouble();
                    break;

                case TAG_RAE_LOADING_TIME1:
                    params.loadingTime1 = in.getDouble();
                    break;

                case TAG_RAE_LOADING_TIME2:
                    params.loadingTime2 = in.getDouble();
                    break;

            }
        }

        Node node = MtdEngine.getValidNode(getNodeID());

        if(recId == 0)
        {
            // Ids are cast to long only for the log line; the record id is shown only when tag 8
            // gave a nonzero value.
            Core.logger.info("{} [node:{},user:{}]", updateMode ? "close" : "open", (long) node.getId(), (long) getUserID());
        }
        else
        {
            Core.logger.info("{} [node:{},rec:{},user:{}]", updateMode ? "close" : "open", (long) node.getId(), (long) recId, (long) getUserID());
        }

        AuditJournal journal = new AuditJournal(AuditJournal.Journal.EVENTS);
        if( journal.isEnabled() )
        {
        	if( !node.isAuditEvents() ) 
        	{
        		sendResult();
        		return;
        	}
        	
            if(updateMode)
            {
                uParams.auditId = auditId;
                // The loading times are copied over because tags 9 and 10 are parsed only into
                // params.
                uParams.loadingTime1 = params.loadingTime1;
                uParams.loadingTime2 = params.loadingTime2;

                // A stop time still at zero falls back to the current clock in milliseconds.
                if(uParams.stopTime == 0)
                {
                    uParams.stopTime = System.currentTimeMillis();
                }

                journal.updateEvent(ssContext, uParams, getUserID(), getSessionID());
                sendResult();
            }
            else
            {
                params.auditId = auditId;
                params.nodeId = node.getId();
                params.userId = getUserID();
                params.loginId = getSessionID();

                if(params.startTime == 0)
                {
                    // Likewise a start time still at zero falls back to the current clock.
                    params.startTime = System.currentTimeMillis();
                }

                journal.registrateEvent(ssContext, params);

                ByteArrayOutputStream result = new ByteArrayOutputStream();
                TaggedWriter out = new TaggedWriter(result);

                // The value in params.auditId after registrateEvent is sent back under tag 7, the
                // tag a closing request uses to name the event.
                out.putDouble(TAG_RAE_ROW_ID, params.auditId);
                out.flush();
                // Only the written bytes of the buffer are sent.
                sendResult(result.internalBuffer(), result.size());
            }
        }
        else
        {
            sendResult();
        }
    }
}
