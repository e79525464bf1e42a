/*
 * PostgreSQL geometry value that keeps the raw bytes read from a tagged stream and writes them
 * back unchanged.
 */
package inform.agent.db.connect.postgresql;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.common.Empty;

import java.io.IOException;

public class Geometry
        extends inform.agent.db.types.Geometry {
    private final byte[] data;

    public Geometry(TaggedReader reader)
            throws IOException, TaggedReaderException {
        super(2);
        // The raw item is read under tag 2 when the reader has a next item. Otherwise an empty
        // array is kept, which store then skips.
        data = reader.next() ? reader.getRaw(2) : Empty.byteArray;
    }

    @Override
    protected void store(TaggedWriter out)
            throws IOException {
        if (data.length != 0) {
            out.putRaw(2, data);
        }
    }

    @Override
    public byte[] toWKB() {
        // The stored array itself is returned, with no copy.
        return data;
    }
}
