/*
 * Counts the bytes of every tag header and payload written, and calls the host once that count
 * reaches a set threshold.
 */
package inform.adt.taggedio;

import java.io.IOException;
import java.io.OutputStream;

public class SendReadyTaggedWriter extends TaggedWriter {

    public final long getInputSize() {
        return inputSize;
    }

    public long getNotifySize() {
        return notifySize;
    }

    public final void setNotifySize(long notifySize) {
        this.notifySize = notifySize;
    }

    public SendReadyTaggedWriter(OutputStream dataStream, SendReadyResponse host) {
        super(dataStream);
        this.host = host;
    }

    @Override
    protected void writeTagHeader(int tag, int dataSize) throws IOException {
        super.writeTagHeader(tag, dataSize);
        if (dataSize <= 240) {
            inputSize += 2L;
        } else {
            inputSize += 6L;
        }
        inputSize += dataSize;
    }

    @Override
    public void reset(OutputStream dataStream) throws IOException {
        super.reset(dataStream);
        inputSize = 0;
    }

    @Override
    public void notifyReady() throws Exception {
        if (host != null && notifySize > 0 && notifySize <= inputSize) {
            host.notifyReadyToSend();
        }
    }
    private final SendReadyResponse host;
    private long inputSize = 0;
    private long notifySize = 0;
}
