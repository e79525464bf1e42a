/*
 * Answers a ping with a configurable payload. The request gives a chunk size (default 0) and a
 * chunk count (default 1), and the reply is count-1 intermediate chunks followed by a final
 * result, each filled with a running byte counter.
 */
package inform.agent.net.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

public class Ping extends Request {

    public Ping(RequestHeader rq) {
        super(rq, RequestDuration.SHORT);
    }

    @Override
    public void execute() throws Throwable {

        TaggedReader in = createRequestContentReader();
        int size = 0;
        int count = 1;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_CHUNK_SIZE:
                    size = in.getInt();
                    break;
                case TAG_CHUNK_COUNT:
                    count = in.getInt();
                    break;
            }
        }
        // One buffer is reused for every chunk and refilled before each send. A count of 0 or less
        // sends an empty result.
        byte[] result = new byte[size];
        // Each ping starts counting from 0, and the counter carries on across chunks: size 3 with
        // count 2 sends 0,1,2 then 3,4,5. After 127 the byte wraps to -128.
        id = 0;
        for (int x = 0; x < count - 1; x++) {
            fillArray(result);
            sendChunk(result);
        }
        if (count > 0) {
            fillArray(result);
            sendResult(result);
        } else {
            sendResult();
        }
    }

    private void fillArray(byte[] arr) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = id++;
        }
    }

    private static final int TAG_CHUNK_SIZE  = 1;
    private static final int TAG_CHUNK_COUNT = 2;

    private byte id;
}
