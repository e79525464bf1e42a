/*
 * Handles a request to close the personal session named by the request's session ID, passing the
 * request itself to ConnectionManager.close.
 */
package inform.agent.db.request.ps;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;

public class ClosePersonalSession extends Request {

    public ClosePersonalSession(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {
        ConnectionManager.close(this.getRequestSessionID(), this);
    }

}
