/*
 * Ends a scheme edit by releasing the scheme lock held on the request's node under the calling
 * client's session id.
 */
package inform.agent.mtd.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeLock;

public class UnregSchemeEdit extends Request {
	public UnregSchemeEdit(RequestHeader rq) {
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable {
		NodeLock lock = new NodeLock(getNodeID(), client().getSessionId());
		MtdEngine.unlockScheme(lock);
	}
}
