/*
 * Exposes a JDBC Blob as a stream: reads use the blob's binary stream held by the base class,
 * close shuts that stream before freeing the blob, and length queries the blob, wrapping
 * SQLException in IOException.
 */
package inform.agent.db.connect.oracle;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

class BlobStream extends inform.agent.db.connect.BlobStream {
    private final Blob blob;

    BlobStream(Blob blob) throws SQLException {
        super(blob.getBinaryStream());
        this.blob = blob;
    }

    @Override
    public void close() throws IOException {
        super.close();
        try {
            blob.free();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public long length() throws IOException {
        try {
            return blob.length();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
