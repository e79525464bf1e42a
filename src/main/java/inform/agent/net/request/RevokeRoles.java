/*
 * Revokes, one at a time through the security service, each role id sent under tag 1. It then
 * drops the account security cache and sends an empty reply.
 */
package inform.agent.net.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.nodes.AccountNode;

/**
 * Отзыв ролей<br/>
 * После отзыва сбрасывается кэш безопасности учетных записей.
 * <br/><br/>
 * Запрос  идентификаторы ролей<br/>
 * reply   пустой
 */
public class RevokeRoles extends Request {

    public RevokeRoles(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {

        TaggedReader in = createRequestContentReader();
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_REVOKE_ROLE:
                    security().revokeRoles(in.getDouble());
                    break;
            }
        }
        // Runs after the loop, so the cache is dropped once after all revocations, even when the
        // request held no role ids.
        AccountNode.invalidateSecurity();
        sendResult();
    }

    private static final int TAG_REVOKE_ROLE = 1;
}
