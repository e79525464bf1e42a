/*
 * Buffers a request's reply in memory as tagged output and hands it to the Request, either whole
 * or in chunks. Callers write through getWriter(), may stream parts with sendChunk or sendChunkIf,
 * and finish with sendResult. Each send flushes the writer first so that everything written so far
 * has reached the byte buffer before its size is read.
 */
package inform.agent;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

public class RequestResult {

    private final Request request;
    private final ByteArrayOutputStream buffer;
    private final TaggedWriter writer;
    
    public RequestResult(Request request) {
        this.request = request;
        this.buffer = new ByteArrayOutputStream();
        this.writer = new TaggedWriter(buffer);
    }

    public RequestResult(Request request, int size) {
        this.request = request;
        this.buffer = new ByteArrayOutputStream(size);
        this.writer = new TaggedWriter(buffer);
    }
    
    public TaggedWriter getWriter() {
        return writer;
    }
    
    public void sendResult() throws Exception {
        writer.flush();
        // An empty buffer is sent through the no-argument sendResult instead of as a zero-length
        // payload.
        if (buffer.size() == 0)
            request.sendResult();
        else
            request.sendResult(buffer.internalBuffer(), buffer.size());
    }
    
    public void sendChunk() throws Exception {
        writer.flush();
        if (buffer.size() != 0) {
            request.sendChunk(buffer.internalBuffer(), buffer.size());
            // The buffer is emptied and the writer re-attached, so the next chunk starts at offset
            // zero.
            buffer.reset();
            writer.reset(buffer);
        }
    }

    /**
     * Sends only once at least size bytes are buffered and returns the number sent, or 0. Example:
     * size 4096 with 5000 bytes buffered sends all 5000 bytes and returns 5000; with 3000 bytes
     * buffered it returns 0 and keeps them.
     */
    public int sendChunkIf(int size) throws Exception {
        writer.flush();
        if (buffer.size() >= size) {
            int sendSize = buffer.size();
            request.sendChunk(buffer.internalBuffer(), sendSize);
            buffer.reset();
            writer.reset(buffer);
            return sendSize;
        } else {
            return 0;
        }
    }

} // class RequestResult
