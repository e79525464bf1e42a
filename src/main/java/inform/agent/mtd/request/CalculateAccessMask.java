/*
 * Loads an access control list from the request and replies with the mask that the request's
 * security context grants for it, under one tag.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.Acl;

/**
 * Calculates the access mask of the specified access control list.
 *
 */
public class CalculateAccessMask extends Request {
  private static final int TAG_CAM_ACL = 1;

  private static final int TAG_CAM_ACCESS_MASK = 2;

  public CalculateAccessMask(RequestHeader rq) {
    super(rq, RequestDuration.SHORT);
  }

  public void execute() throws Throwable {
    Acl acl = new Acl();

    TaggedReader in = createRequestContentReader();
    while ( in.getNextTag() != 0 ) {
      if ( in.getCurrentTag() == TAG_CAM_ACL ) {
        acl.load(in);
        // Only the first ACL tag is read; if none arrives, an empty Acl is evaluated.
        break;
      }
    }

    RequestResult result = new RequestResult(this);
    result.getWriter().putInt32(TAG_CAM_ACCESS_MASK,
                                security().accessMask(acl));
    result.sendResult();
  }
}
