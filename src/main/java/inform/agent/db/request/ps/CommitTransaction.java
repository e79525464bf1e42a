/*
 * Commits the transaction of the request's personal session, and refuses to when the agent runs in
 * read-only mode.
 */
package inform.agent.db.request.ps;

import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;

public class CommitTransaction extends Request {

    public CommitTransaction(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable {
        // In read-only mode an error is sent back before any session is captured, so nothing is
        // committed.
        if (Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }
        ConnectionManager session = ConnectionManager.capture(this.getRequestSessionID(), this, "rq:CommitTransaction");
        // release sits in finally so the captured session is freed even when commit throws.
        try {
            session.commit(true);
        } finally {
            session.release();
        }
    }

}
