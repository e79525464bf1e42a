/*
 * Sends the ids of accounts filtered by lock state. The presence of each request tag switches on
 * one filter. Every account from MtdEngine is then checked against the filters that are on. With
 * neither tag the result is empty. With both tags, every account is listed under one of the two.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;

public class GetUserListFor extends Request {

    private static final int TAG_GETUSERLISTFOR_LOCKED_USERS = 1;

    private static final int TAG_GETUSERLISTFOR_UNLOCKED_USERS = 2;

    public GetUserListFor(RequestHeader rq) {

        super(rq, RequestDuration.NORMAL);

    }

    @Override
    public void execute() throws Throwable {

        TaggedReader in = createRequestContentReader();

        boolean locked = false, unlocked = false;

        // Only a tag's presence matters; its value is never read.
        while (in.getNextTag() != 0) {

            switch (in.getCurrentTag()) {

                case TAG_GETUSERLISTFOR_LOCKED_USERS:
                    locked = true;
                    break;

                case TAG_GETUSERLISTFOR_UNLOCKED_USERS:
                    unlocked = true;
                    break;

            }

        }

        RequestResult result = new RequestResult(this);

        TaggedWriter out = result.getWriter();

        AccountNode[] accounts = MtdEngine.getAccounts();

        for (AccountNode account : accounts) {

            boolean blocked = account.isBlocked();

            // each matching account id is sent under the tag of the flag it matches
            if (locked && blocked) {

                out.putDouble(TAG_GETUSERLISTFOR_LOCKED_USERS, account.getId());

            } else if (unlocked && !blocked) {

                out.putDouble(TAG_GETUSERLISTFOR_UNLOCKED_USERS, account.getId());

            }

        }

        result.sendResult();

    }
}
