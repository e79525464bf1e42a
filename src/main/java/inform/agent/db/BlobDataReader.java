/*
 * Reads one binary column of a single table row, found by its record id, and returns it as a
 * stream, or as a File for file-backed fields. The constructor captures a connection manager for
 * the session. Each read first closes any earlier query, then builds and runs a one-row select.
 * The statement and result set stay in fields, so the caller reads the returned data while they
 * are still open. getBlobSize reports the size found by the last read. Callers finish with
 * close(), or with release(), which also gives back the manager.
 */
package inform.agent.db;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.BlobValueId;
import inform.agent.db.types.DataType;
import inform.agent.db.types.Geometry;
import inform.agent.files.BFS;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BlobDataReader {

    /**
     * Captured once in the constructor and given back only by release(), so one reader can serve
     * many reads.
     */
    private AbstractConnectionManager dbManager;

    /**
     * This field and resultSet stay open after a read returns and are closed by close() or by the
     * start of the next read.
     */
    private PreparedStatement statement = null;
    private ResultSet resultSet = null;
    /**
     * When true, each query for a field that is not a FILE gets a second column holding the
     * database's blob length, and readData stores it in blobSize.
     */
    private final boolean needLength;
    /**
     * Stays -1 until a read sets it. A read that finds no row, or a non-FILE read with needLength
     * false, leaves the previous value.
     */
    private long blobSize = -1;
    public BlobDataReader(int sessionId, ServerSideHost ssHost, boolean needLength) throws InformException, InterruptedException {
        dbManager = ConnectionManager.capture(sessionId, ssHost, "BlobDataReader");
        this.needLength = needLength;
    }

    public BlobDataReader(int sessionId, ServerSideHost ssHost) throws InformException, InterruptedException {
        this(sessionId, ssHost, false);
    }

    /**
     * Looks up the table from the id's table part, then reads the id's field and row.
     */
    public InputStream readData(SSContext ssContext, double databaseId, BlobValueId blobId) throws SQLException, IOException, InformException {
        TableDescriptor tableInfo = TableDescriptor.get(blobId.getTableId());
        return readData(ssContext, databaseId, tableInfo, blobId.getFieldId(), blobId.getRowId());
    }

    /**
     * Builds and runs the query shared by readData and getBlobFile, leaving its cursor in
     * resultSet. With field DATA, key ID and length function f, the text is "select DATA,f(DATA)
     * from <table> where ID=?".
     */
    private FieldDescriptor prepareReadData(SSContext ssContext, double databaseId, TableDescriptor tableInfo, int fieldID, double recordID) throws SQLException, IOException, InformException {
        // Frees the previous read's statement, so the reader never holds more than one at a time.
        close();

        if (tableInfo.getKind()==TableDescriptor.Kind.VIRTUAL) {
            throw new InformException("Производится выбор из таблицы, которая является виртуальной");
        }

        FieldDescriptor fieldInfo = tableInfo.getExistingFieldDescriptor(fieldID);
        DatabaseDescriptor dbInfo = tableInfo.getDatabaseDescriptor();

        DatabaseConnection database = dbManager.getConnection(databaseId, "BlobDataReader::readData");

        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(fieldInfo.getRawName());

        // FILE fields store a path string, so their size is taken from the file, not from the
        // database.
        if (needLength && fieldInfo.getType() != DataType.FILE) {
            DatabaseCaps caps = dbInfo.getDatabaseType().caps();
            sql.append(',').append(caps.blobLengthFunction).append('(').append(fieldInfo.getRawName()).append(')');
        }

        sql.append(" from ");
        dbInfo.appendTableRawName(tableInfo.getRawName(), sql);

        // Without a record id field a single row cannot be addressed, so the read stops here
        // before any query runs.
        FieldDescriptor recId = tableInfo.getRecordIdField();
        if (recId == null) {
            throw new InformException("У таблицы (node:" + (long) tableInfo.getNodeId() + ") не настроен первичный ключ. Отложенное получение BLOB-полей невозможно");
        }
        sql.append(" where ").append(recId.getRawName()).append("=?");

        statement = database.prepareStatement("GetBlobData Request", sql.toString());
        statement.setQueryTimeout();
        // The record id is bound as a double, matching how ids are passed in.
        statement.setDouble(1, recordID);

        resultSet = statement.executeQuery(ssContext);
        return fieldInfo;
    }


    /**
     * Returns null when no row matches. A null database value, or an empty path for FILE fields,
     * also gives null.
     */
    public InputStream readData(SSContext ssContext, double databaseId, TableDescriptor tableInfo, int fieldID, double recordID) throws SQLException, IOException, InformException {
        FieldDescriptor fieldInfo = prepareReadData(ssContext, databaseId, tableInfo, fieldID, recordID);
        InputStream is;
        if (resultSet.next()) {
            switch (fieldInfo.getType()) {
               case FILE:
                    String blobPoint = resultSet.getString(1);
                    // A null or empty stored path means no file. blobSize then becomes 0.
                    if (resultSet.wasNull() || Strings.isVoid(blobPoint)) {
                        is = null;
                    } else {
                        is = BFS.getFileStream(fieldInfo,blobPoint);
                    }
                    if (is != null) {
                        // The stream's available() count is used as the file size.
                        blobSize = is.available();
                    } else {
                        blobSize = 0;
                    }
                    break;
                case GEOMETRY:
                    Geometry g = resultSet.getGeometry(1);
                    if (g == null) {
                        is = null;
                    } else {
                        // The geometry is serialized into memory, and the returned stream reads
                        // the first size() bytes of that buffer.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        g.serialize(out);
                        is = new ByteArrayInputStream(out.internalBuffer(), 0, out.size());
                    }
                    if (needLength) {
                        blobSize = resultSet.getLong(2);
                    }
                    break;
                default:
                    is = resultSet.getBlobStream(1);
                    if (needLength) {
                        blobSize = resultSet.getLong(2);
                    }
            }
            return is;
        }
        else {
            return null;
        }
    }

    /**
     * Same query as readData, but only FILE fields are accepted; any other type throws after the
     * query has run. The stored path is prefixed with the field's blob store name and ":/" and
     * then resolved to a local path.
     */
    public File getBlobFile(SSContext ssContext, double databaseId, TableDescriptor tableInfo, int fieldID, double recordID) throws SQLException, IOException, InformException {
        FieldDescriptor fieldInfo = prepareReadData(ssContext, databaseId, tableInfo, fieldID, recordID);
        File is;
        if (resultSet.next()) {
            switch (fieldInfo.getType()) {
                case FILE:
                    String blobPath = resultSet.getString(1);
                    String filePath = Core.blobfs.resolvePath(fieldInfo.getBlobFS() + ":/" + blobPath);
                    if (resultSet.wasNull() || Strings.isVoid(blobPath)) {
                        is = null;
                    } else {
                        is = new File(filePath);
                    }
                    if (is != null) {
                        // File.length() gives 0 for a file that does not exist.
                        blobSize = is.length();
                    } else {
                        blobSize = 0;
                    }
                    break;
                default:
                    throw new InformException("Поле не является BLOB-файлом");
            }
            return is;
        }
        else {
            return null;
        }
    }

    public void close() throws SQLException {
        // The statement is closed whether or not a result set was open, and the fields are cleared
        // before that close, so a failure there still leaves the reader reset.
        PreparedStatement statementToClose = statement;

        if (resultSet != null) {
            resultSet.close();
        }

        statement = null;
        resultSet = null;

        if (statementToClose != null) {
            statementToClose.close();
        }
    }

    /**
     * The manager is released even when close() fails, and the failure is rethrown wrapped as an
     * InformException.
     */
    public void release() throws InformException, SQLException {
        try {
            close();
        }
        catch (Throwable e) {
            dbManager.release();
            throw InformException.wrap(e);
        }

        dbManager.release();
    }

    public long getBlobSize() {
        return blobSize;
    }
}
