/*
 * Answers a request for the account node at the request's node id. It reads option tags from the
 * request body and replies with a tagged stream of the account's inherited constants, name,
 * account info and startup data. The option tags decide whether the metadata form of the node is
 * loaded and whether a hash goes into the account info. They also decide whether a missing or
 * non-account node yields an empty reply instead of using the valid-node lookups.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;

public class GetAccountNode extends Request {

    private static final int TAG_GET_USER_NODE_NEED_HASH = 1;
    private static final int TAG_GET_USER_NODE_NEED_METADATANODE = 2;
    private static final int TAG_GET_USER_NODE_REQUESTING_PARENT = 3;

    public GetAccountNode(RequestHeader rq) {
        super(rq, RequestDuration.SHORT);
    }

    @Override
    public void execute() throws Throwable {
        TaggedReader in = createRequestContentReader();
        boolean needHash = false;
        boolean needMetadata = false;
        boolean requestingParent = false;
        // Tags may come in any order; unknown ones are ignored. Asking for the hash or the parent
        // also turns on metadata loading.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_GET_USER_NODE_NEED_HASH:
                    needHash = true;
                    needMetadata = true;
                    break;
                case TAG_GET_USER_NODE_NEED_METADATANODE:
                    needMetadata = true;
                    break;
                case TAG_GET_USER_NODE_REQUESTING_PARENT:
                    requestingParent = true;
                    needMetadata = true;
                    break;
            }
        }
        AccountNode account;
        // In parent mode a missing node or one that is not an account gets an empty successful
        // reply.
        if (requestingParent) {
            Node node = MtdEngine.getNode(getNodeID());
            if (node == null || !(node instanceof AccountNode)) {
                sendResult();
                return;
            }
            account = (AccountNode) node;
        } else {
            // The metadata variant is used whenever any option tag asked for it.
            account = needMetadata ? MtdEngine.getValidAccountMetadataNode(getNodeID()) : MtdEngine.getValidAccountNode(getNodeID());
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        // The output order is fixed: constants, name, account info, then startup data.
        out.putRaw(84, account.getInheritedActualConstants());
        out.putAnsi(4, account.getName());
        account.getAccountInfo(out, needHash);
        out.putRaw(83, account.findStartup());
        out.flush();
        // The size is passed so only the bytes actually written are sent from the internal buffer.
        sendResult(result.internalBuffer(), result.size());
    }
}
