/*
 * Reports who holds scheme-edit locks on the request's node. For each lock, it resolves the
 * locking client and writes user id, user name and session id. A reply is sent only when at least
 * one lock exists. Locks without a client add nothing, so the reply can hold no entries.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeLock;
import inform.agent.net.Client;

import java.util.ArrayList;

public class CheckSchemeEdit extends Request {

  public static final int TAG_LOCKING_USER_ID = 1;

  public static final int TAG_LOCKING_CLIENT_ID = 2;

  public static final int TAG_LOCKING_USER_NAME = 3;

  public CheckSchemeEdit(RequestHeader rq) {
    super(rq, RequestDuration.LONG);
  }

  @Override
  public void execute() throws Throwable {
    ArrayList<NodeLock> locks = MtdEngine.getUsersSchemeEdit(getNodeID());
    int count = locks.size();

    if (count > 0) {
      RequestResult result = new RequestResult(this);
      TaggedWriter out = result.getWriter();
      Client locker = null;

      for (int i = 0; i < count; i++) {
        locker = MtdEngine.getSchemeLocker(locks.get(i));
        if (locker != null) {
          out.putDouble(TAG_LOCKING_USER_ID, locker.getUserId());
          out.putAnsi(TAG_LOCKING_USER_NAME, locker.getUserName());
          // The three values go out in tag order 1, 3, 2.
          out.putDouble(TAG_LOCKING_CLIENT_ID, locker.getSessionId());
        }
      }

      out.flush();
      result.sendResult();
    }
  }
}
