/*
 * Switches the client's effective user to the user node given by the request node id, after
 * checking through MtdEngine that the node exists, then sends an empty reply.
 */
package inform.agent.mtd.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.UserNode;

public class SetEffectiveUser extends Request {

    public SetEffectiveUser(RequestHeader rq) {
        super(rq, RequestDuration.SHORT);
    }

    @Override
    public void execute() throws Throwable {
        double effectiveUserId = getNodeID();
        UserNode userNode = MtdEngine.getUserNode(effectiveUserId);
        if (userNode == null) {
            MtdEngine.throwDetailError("Пользователь не найден", effectiveUserId);
        }
        client().setEffectiveUserId(effectiveUserId);
        sendResult();
    }

}
