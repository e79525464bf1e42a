/*
 * Reads CLOB and NCLOB columns as text and returns them as bytes in the TaggedWriter.ANSI
 * encoding, either as a byte array or wrapped in a BlobStream. Every other column type goes to the
 * generic ResultSet, and a null text value gives null.
 */
package inform.agent.db.connect.h2;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.AbstractStatement;
import inform.agent.db.connect.BlobStream;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class ResultSet extends inform.agent.db.connect.ResultSet {
    public ResultSet(java.sql.ResultSet result, AbstractStatement statement, long startTime) {
        super(result, statement, startTime);
    }

    @Override
    public byte[] getBlobBytes(int idx) throws SQLException {
        ResultSetMetaData metadata = getMetaData();
        // The column type is read from the metadata on each call, and idx is the 1-based JDBC
        // column index.
        switch (metadata.getColumnType(idx)) {
            case Types.CLOB:
            case Types.NCLOB:
                String value = getString(idx);
                return value == null ? null : value.getBytes(TaggedWriter.ANSI);
        }
        return super.getBlobBytes(idx);
    }

    @Override
    public BlobStream getBlobStream(int idx) throws SQLException {
        ResultSetMetaData metadata = getMetaData();
        switch (metadata.getColumnType(idx)) {
            case Types.CLOB:
            case Types.NCLOB:
                String value = getString(idx);
                // Null is returned rather than an empty stream, the same as getBlobBytes.
                if (value == null) {
                    return null;
                }
                return new BlobStream.Bytes(value.getBytes(TaggedWriter.ANSI));
        }
        return super.getBlobStream(idx);
    }
}
