package inform.agent.db.connect;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream over the content of a blob column that also knows the blob's length.
 */
public abstract class BlobStream extends FilterInputStream {

    protected BlobStream(InputStream in) {
        super(in);
    }

    /** Full length of the blob in bytes, whatever has been read already */
    public abstract long length() throws IOException;

    /**
     * Blob whose content has already been read into memory.
     */
    public static class Bytes extends BlobStream {
        private final int length;

        public Bytes(byte[] bytes) {
            super(new ByteArrayInputStream(bytes));
            // The length is taken at creation because ByteArrayInputStream.available() shrinks as
            // bytes are read.
            length = bytes.length;
        }

        @Override
        public long length() {
            return length;
        }
    }
}
