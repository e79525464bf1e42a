/*
 * Reports whether an account is temporarily locked out after failed logins and, on request, clears
 * that lock. It resolves the account node from the users table when the server descriptor enables
 * it, otherwise from the metadata tree, and demands write access to it. It then reads one tag from
 * the request content. A get-state tag answers with the current flag. An unlock tag resets
 * login-failure tracking, invalidates the security and metadata caches, clears the node's lock and
 * answers with the recomputed flag.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.LogContext;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.net.LoginController;
import inform.agent.net.Security;

public class TemporaryLockUserStatus extends Request
{
    private final static int TAG_TLUS_GET_IS_LOCKED = 1;
    private final static int TAG_TLUS_IS_LOCKED = 2;
    private final static int TAG_TLUS_ULOCK = 3;

    public TemporaryLockUserStatus(RequestHeader rq)
    {
        super(rq, RequestDuration.SHORT);
    }

    @Override public void execute() throws Throwable {
        getUserID();

        Security security = security();
        double nodeId = getTranslatedNodeID();

        AccountNode accountNode = null;
        if(MtdEngine.serverNode().descriptor().useUsersTable) {
            accountNode = VirtualUser.getUser(nodeId);
        }
        // The metadata lookup is used when the users table is off or has no entry for this id.
        if(accountNode == null) accountNode = MtdEngine.getValidAccountNode(getTranslatedNodeID());
        int accessMask = security.accessMask(accountNode);
        // right to change node attributes
        if (AccessMask.accessDenied(AccessMask.WRITE, accessMask)) {
            throw new InformException("Недостаточно прав для изменения атрибутов узла");
        }

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        // Groups and roles are answered with false at once, before the request content is read.
        if(accountNode.getType() != NodeType.USER) {
            out.putBool(TAG_TLUS_IS_LOCKED, false);
            out.flush();
            sendResult(result.internalBuffer(), result.size());
            return;
        }

        LogContext.Builder blockCause = new LogContext.Builder();
        // The account counts as locked if the login controller currently blocks the id or the
        // failed-login counter is over its limit. blockCause collects the reason through the
        // counter check.
        boolean hasTemporaryLock = LoginController.isBlocked(nodeId) != null
            || MtdEngine.isFailedLoginCountExceed(nodeId, blockCause);

        TaggedReader in = createRequestContentReader();
        // Only the first tag is examined. An empty body or an unrecognised tag falls through to an
        // empty result.
        if(in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_TLUS_GET_IS_LOCKED:
                    out.putBool(TAG_TLUS_IS_LOCKED, hasTemporaryLock);
                    out.flush();
                    sendResult(result.internalBuffer(), result.size());
                    return;
                case TAG_TLUS_ULOCK:
                    if(hasTemporaryLock) {
                        // Both lock sources are reset first. The cached security and metadata are
                        // then dropped before the node's own lock flag is cleared.
                        LoginController.successLogin(nodeId);
                        MtdEngine.registerFailedLoginCount(nodeId, true);
                        AccountNode.invalidateSecurity();
                        MtdEngine.invalidate();
                        accountNode.trySetLock(MtdEngine.getMtdCache(), false);
                        // The flag is recomputed so the reply shows whether the unlock actually
                        // cleared both sources.
                        hasTemporaryLock = LoginController.isBlocked(nodeId) != null
                            || MtdEngine.isFailedLoginCountExceed(nodeId, blockCause);
                    }
                    // When no lock existed, nothing is changed and the reply is false.
                    out.putBool(TAG_TLUS_IS_LOCKED, hasTemporaryLock);
                    out.flush();
                    sendResult(result.internalBuffer(), result.size());
                    return;
                }
        }

        sendResult();
    }
}
