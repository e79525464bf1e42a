/*
 * PostgreSQL result set that rejects geometry reads. For VARCHAR columns it supplies BLOB reads by
 * encoding the string value with TaggedWriter.ANSI; other column types use the inherited BLOB
 * handling.
 */
package inform.agent.db.connect.postgresql;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.AbstractStatement;
import inform.agent.db.connect.BlobStream;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

class ResultSet
        extends inform.agent.db.connect.ResultSet {
    ResultSet(java.sql.ResultSet result, AbstractStatement statement, long startTime) {
        super(result, statement, startTime);
    }

    @Override
    public Geometry getGeometry(int idx)
            throws SQLException {
        // Every call throws, whatever the column holds.
        throw new InformException("Тип поля \"Геометрия\" не поддерживается сервером (начиная с версии 5.2.2001)");
    }

    @Override
    public byte[] getBlobBytes(int idx)
            throws SQLException {

        ResultSetMetaData metadata = getMetaData();
        // The JDBC column type chooses the path. A VARCHAR value is converted to bytes, and a null
        // string gives a null result rather than an empty array.
        switch (metadata.getColumnType(idx)) {
            case Types.VARCHAR:
                String value = getString(idx);
                return (value == null) ? null : value.getBytes(TaggedWriter.ANSI);
            default:
                return super.getBlobBytes(idx);
        }
    }

    @Override
    public BlobStream getBlobStream(int idx)
            throws SQLException {

        ResultSetMetaData metadata = getMetaData();
        // The same VARCHAR rule as getBlobBytes applies, with the encoded bytes wrapped in a
        // BlobStream.Bytes. A null string gives a null stream.
        switch (metadata.getColumnType(idx)) {
            case Types.VARCHAR:
                String value = getString(idx);
                return (value == null) ? null : new BlobStream.Bytes(value.getBytes(TaggedWriter.ANSI));
            default:
                return super.getBlobStream(idx);
        }
    }
}
