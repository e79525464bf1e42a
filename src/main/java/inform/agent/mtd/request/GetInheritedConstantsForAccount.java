/*
 * Sends the inherited actual constants of an account node, taking the caller's own security id
 * when the request's node id is 0.
 */
package inform.agent.mtd.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;

public class GetInheritedConstantsForAccount extends Request {
  public GetInheritedConstantsForAccount(RequestHeader rq) {
    super(rq, RequestDuration.SHORT);
  }

  public void execute() throws Throwable {

    double userId = getNodeID();
    if (userId == 0.0)
      userId = security().id;

    AccountNode accountNode = MtdEngine.getValidAccountNode(userId);

    sendResult(accountNode.getInheritedActualConstants());
  } //execute()
}
