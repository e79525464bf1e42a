package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.files.BFS;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Reads a deferred BLOB or FILE value of one record through the rowset's own connection manager,
 * so the read sees the rowset's transaction.
 */
public class BlobReader {

    /**
     * Returns null when no row has the record id or the value is NULL. A FILE field gives the
     * content of its stored file; a BLOB kept as text gives its ANSI bytes.
     */
    public static BinaryObject read(SSContext ssContext, AbstractConnectionManager dbManager, TableDescriptor table, FieldDescriptor field, double recordId) throws SQLException, IOException {
        FieldDescriptor recId = table.getRecordIdField();
        // Without a record id field the row cannot be addressed.
        if (recId == null)
            throw new InformException("У таблицы (node:" + (long) table.getNodeId() + ") не настроен первичный ключ. Отложенное получение BLOB-полей невозможно");
        StringBuilder sql = new StringBuilder();
        // Column and table names go into the SQL text as raw names; only the record id is bound as
        // a parameter.
        sql.append("select ").append(field.getRawName()).append(" from ");
        // The database descriptor writes the table name in the form its database expects.
        table.getDatabaseDescriptor().appendTableRawName(table.getRawName(), sql);
        sql.append(" where ").append(recId.getRawName()).append("=?");

        DatabaseConnection connection = dbManager.getConnection(table.getDbId(), "BlobReader.read");
        PreparedStatement statement = connection.prepareStatement("BlobReader.read", sql.toString());
        try {
            statement.setQueryTimeout();
            statement.setDouble(1, recordId);
            ResultSet rs = statement.executeQuery(ssContext);
            try {
                // Only the first matching row is read.
                if (!rs.next())
                    return null;
                if (field.getType() == DataType.FILE) {
                    String blobPath = rs.getString(1);
                    // A void path means the record has no file.
                    return Strings.isVoid(blobPath) ? null : new BinaryObject(BFS.getFileBytes(field, blobPath));
                }
                // Text BLOBs are encoded with ANSI, the same encoding BlobField uses for text
                // values.
                if (field.getBlobRawType() == FieldDescriptor.BlobRawType.TEXT) {
                    String s = rs.getString(1);
                    return s == null ? null : new BinaryObject(s.getBytes(TaggedWriter.ANSI));
                }
                byte[] bytes = rs.getBlobBytes(1);
                return bytes == null ? null : new BinaryObject(bytes);
            } finally {
                // The finally blocks close the result set and then the statement, even when
                // reading throws.
                rs.close();
            }
        } finally {
            statement.close();
        }
    }
}
