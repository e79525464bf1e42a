/*
 * Returns the replica nodes of the request's translated node as tagged data in a single response,
 * and refuses to run in read-only mode.
 */
package inform.agent.replication.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.replication.Replication;

public class GetReplicaNodes extends Request {

    public GetReplicaNodes(RequestHeader rq) {
        super(rq, RequestDuration.MIDDLE);
    }

    @Override
    public void execute() throws Throwable {
        if (Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }

        boolean needIncludeFilter = false;
        TaggedReader in = createRequestContentReader();
        while (in.next()) {
            switch (in.getCurrentTag()) {
                // The presence of tag 6 turns on the include filter; any other tag is ignored.
                case 6:
                    needIncludeFilter = true;
                    break;
                default:
                    break;
            }
        }

        // No channel is passed because only the node list is wanted, not a transfer.
        Replication replication = new Replication(ssContext, this, getTranslatedNodeID(), null);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        replication.getReplicaNodes(out, needIncludeFilter);
        out.flush();
        sendResult(result.internalBuffer(), result.size());
    }
}
