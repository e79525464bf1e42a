/*
 * Computes the access mask that an ACL sent in the request grants to an account, using the
 * account's effective groups, and returns the mask under tag 156.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.net.Security;

public class GetAccountPermissions extends Request {

	public GetAccountPermissions(RequestHeader rq) {
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable {
		TaggedReader in = this.createRequestContentReader();
		Acl acl = new Acl();
		double accountId = 0;
		while(in.getNextTag() != 0) {
			switch(in.getCurrentTag()) {
				case 1:
					accountId = in.getDouble();
					break;
				case 154:
					// The ACL is read from the tag-154 entry; without one the empty Acl is used.
					acl.load(in);
					break;
				default:
					break;
			}
		}
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		// Ids 0 and -1 get a mask of 0 without any account lookup.
		if(accountId != 0 && accountId != -1) {
			AccountNode account = MtdEngine.getValidAccountNode(accountId);
			out.putInt32(156, Security.calculateAccessMask(acl, accountId, account.effectiveGroups()));
		} else {
			out.putInt32(156, 0);
		}
		out.flush();
		this.sendResult(result.internalBuffer(), result.size());
	}

}
