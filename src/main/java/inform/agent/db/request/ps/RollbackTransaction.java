/*
 * Rolls back the transaction of the request's personal session: it captures the session by the
 * request session ID and releases it afterwards.
 */
package inform.agent.db.request.ps;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;

public class RollbackTransaction extends Request {

    public RollbackTransaction(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    @Deprecated
    public void execute() throws Throwable {
        ConnectionManager session = ConnectionManager.capture(this.getRequestSessionID(), this, "rq:RollbackTransaction");
        try {
            session.rollback();
        } finally {
            session.release();
        }
    }

}
