/*
 * Releases a lock on the request's node. It reads the lock id from the request content and passes
 * it with the node id to the lock engine, sending no result from here.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.LockEngine;

public class UnlockNode extends Request {
	public UnlockNode(RequestHeader rq) {
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable {
		TaggedReader in = createRequestContentReader();
		double lockId = 0D;
		// If a tag repeats, the last value wins; with neither tag present the id stays 0.
		while (in.next()) {
			// lock id may arrive as int (tag 1) or double (tag 2)
			switch (in.getCurrentTag()) {
			case 1:
				lockId = in.getInt();
				break;
			case 2:
				lockId = in.getDouble();
				break;
			}
		}
		LockEngine.unlockNode(getNodeID(), lockId);
	}
}
