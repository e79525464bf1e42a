/*
 * Hands the client an identifier template from IdGenerator.generateTemplate and a fixed maximum
 * counter, written as a double and a 32-bit integer in one tagged result; the request body is not
 * read.
 */
package inform.agent.net.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.common.IdGenerator;

public class GetIDTemplate extends Request {

    public GetIDTemplate(RequestHeader rq) {
        super(rq, RequestDuration.SHORT);
    }

    @Override
    public void execute() throws Throwable {

        double templateId = IdGenerator.generateTemplate();
        int maxCounter = 0x63; // 99

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        out.putDouble(TAG_IDTEMPLATE_VALUE, templateId);
        out.putInt32(TAG_IDTEMPLATE_MAXCOUNTER, maxCounter);

        out.flush();
        sendResult(result.internalBuffer(), result.size());
    }

    public static final int TAG_IDTEMPLATE_VALUE = 1;
    public static final int TAG_IDTEMPLATE_MAXCOUNTER = 2;
}
