/*
 * Locks the scheme of the requested node for the calling client session by handing
 * MtdEngine.lockScheme a NodeLock built from the node id, session id and client.
 */
package inform.agent.mtd.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeLock;

public class RegSchemeEdit extends Request
{
    public RegSchemeEdit(RequestHeader rq)
    {
        super(rq, RequestDuration.NORMAL);
    }
    //-------------------------------------------------------------------------

    @Override
    public void execute() throws Throwable
    {
        NodeLock lock = new NodeLock( getNodeID(), client().getSessionId(), client() );
        MtdEngine.lockScheme( lock );
    }
}
