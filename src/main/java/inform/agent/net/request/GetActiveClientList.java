/*
 * Answers with the clients listed by AlertingEngine.enumerateImClients, which writes its entries
 * into a tagged in-memory buffer that is flushed and sent back as a single result; the entry
 * layout is whatever that method writes.
 */
package inform.agent.net.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.net.AlertingEngine;

public class GetActiveClientList extends Request {

    public GetActiveClientList(RequestHeader rh) {
        super(rh, RequestDuration.SHORT);
    }

    @Override
    public void execute() throws Throwable {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(result);

        AlertingEngine.enumerateImClients(writer);

        writer.flush();
        sendResult(result.internalBuffer(), result.size());
    }
}
