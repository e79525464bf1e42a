/*
 * Stores error and warning text sent by a client in the client log audit journal, stamped with the
 * current time, user and session. It throws when that journal is disabled. Tag 1 supplies error
 * bytes and tag 2 warning bytes; a repeated tag replaces the earlier value.
 */
package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;

public class SendClientLogs extends Request {

    public static final int TAG_SEND_CLIENTLOG_ERR = 1;
    public static final int TAG_SEND_CLIENTLOG_WARN = 2;

    public SendClientLogs(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {
        AuditJournal clientLogJournal = new AuditJournal(AuditJournal.Journal.CLIENTLOG);
        if (!clientLogJournal.isEnabled()) {
            throw new InformException("Журнал клиентских логов отключен");
        }
        AuditJournal.ClientLogParams params = new AuditJournal.ClientLogParams();
        params.time = DateTime.currentDateTime();
        params.userId = getUserID();
        params.sessionId = getSessionID();

        TaggedReader in = createRequestContentReader();
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_SEND_CLIENTLOG_ERR:
                    params.error = in.getRaw();
                    break;

                case TAG_SEND_CLIENTLOG_WARN:
                    params.warn = in.getRaw();
                    break;
            }
        }
        // Nothing is recorded when both texts are missing or empty; one non-empty text is enough.
        if ((params.warn == null || params.warn.length == 0) && (params.error == null || params.error.length == 0))
            return;
        clientLogJournal.registerClientLog(params);
    }

}
