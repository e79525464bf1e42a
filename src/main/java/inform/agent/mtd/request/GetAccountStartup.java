/*
 * Looks up the request's account, writes any message from the startup root check to the request's
 * system log, and replies with the account's startup.
 */
package inform.agent.mtd.request;

import inform.adt.Strings;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;

/**
 * Returns startup information associated with the account node identified by the request's node id.
 */
public class GetAccountStartup extends Request {

	public GetAccountStartup(RequestHeader rq) {
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable {
		AccountNode account = MtdEngine.getValidAccountNode(getNodeID());
		String logMessage = account.checkStartupRootNodeAssigned();
		// Only a non-void message is logged.
		if(!Strings.isVoid(logMessage))
			putRequestStateSysLogInfo(logMessage);
		sendResult(account.findStartup());
	}
}
