/*
 * Tests a replication network channel for the request's node by loading its settings from the
 * request content and trying to connect, closing the channel even if connecting fails.
 */
package inform.agent.replication.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.replication.NetChannel;

public class CheckReplicationChanel extends Request
{
	public CheckReplicationChanel(RequestHeader rq)
	{
		super(rq, RequestDuration.LONG);
	}

	@Override
	public void execute()
	throws Throwable
	{
		NetChannel chanel = new NetChannel(getNodeID(), this);
		chanel.load(createRequestContentReader());
		try {
			chanel.connect(0);
		}
		finally {
			chanel.close();
		}
	}
}
