/*
 * Oracle flavour of the generic result set. It reads BLOB and CLOB columns as bytes or streams,
 * decodes seven-byte DATE values back into the numeric date-time form that
 * PreparedStatement.setDateTime encodes, and wraps raw geometry bytes in Geometry.New.
 */
package inform.agent.db.connect.oracle;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.AbstractStatement;

import java.sql.Blob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleResultSet;
import oracle.sql.DATE;

public class ResultSet extends inform.agent.db.connect.ResultSet {
    private final OracleResultSet rs;

    ResultSet(OracleResultSet result, AbstractStatement statement, long startTime) {
        super(result, statement, startTime);
        rs = result;
    }

    @Override
    public byte[] getBlobBytes(int idx) throws SQLException {
        ResultSetMetaData metadata = getMetaData();
        // The column's SQL type decides the path: CLOB and NCLOB text is encoded to bytes with the
        // ANSI charset from TaggedWriter, and every other type is read as a Blob.
        switch (metadata.getColumnType(idx)) {
            case Types.CLOB:
            case Types.NCLOB: {
                String value = getString(idx);
                return value == null ? null : value.getBytes(TaggedWriter.ANSI);
            }

            default: {
                Blob blob = rs.getBlob(idx);
                // Blob positions start at 1; the long length is cast to int, so the whole value is
                // read in one array.
                return blob == null ? null : blob.getBytes(1, (int) blob.length());
            }
        }
    }

    @Override
    public inform.agent.db.connect.BlobStream getBlobStream(int idx) throws SQLException {
        ResultSetMetaData metadata = getMetaData();
        switch (metadata.getColumnType(idx)) {
            case Types.CLOB:
            case Types.NCLOB: {
                String value = getString(idx);
                if (value == null)
                    return null;
                return new inform.agent.db.connect.BlobStream.Bytes(value.getBytes(TaggedWriter.ANSI));
            }

            default: {
                Blob blob = rs.getBlob(idx);
                // A null column yields null rather than an empty stream.
                return blob == null ? null : new BlobStream(blob);
            }
        }
    }

    @Override
    public double getDateTime(int idx) throws SQLException {
        DATE date = rs.getDATE(idx);
        // A SQL NULL is returned as 0.
        if (date==null)
            return 0;

        byte[] bytes = date.shareBytes();
        // This reverses setDateTime's encoding. For example the bytes {120, 123, 5, 17, 11, 31, 1}
        // give year (120-100)*100+123-100 = 2023, month 5, day 17, and 10:30:00.
        return DateTime.createDateTime(((bytes[0] & 0xFF) - 100) * 100 + (bytes[1] & 0xFF) - 100,
                bytes[2],
                bytes[3],

                bytes[4]-1,
                bytes[5]-1,
                bytes[6]-1, 0);
    }

    @Override
    public Geometry getGeometry(int idx) throws SQLException {
        byte[] bytes = rs.getBytes(idx);
        // Both a NULL and a zero-length value yield null, so Geometry.New is never built with
        // empty data from here.
        if (bytes==null || bytes.length==0)
            return null;
        return new Geometry.New(bytes);
    }
}
