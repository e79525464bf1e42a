package inform.agent.db;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.CopyStatement;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.postgresql.CopyManagerStatement;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.files.BFS;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.Datasource;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.List;

import org.postgresql.copy.CopyManager;

public class BatchInsertEnginePGSQL extends BatchInsertEngine {

    private static final String SQL_COLUMNS
            = "SELECT column_name "
            + "FROM information_schema.columns "
            + "WHERE LOWER(table_schema) = LOWER(?) AND LOWER(table_name) = LOWER(?) "
            + "ORDER BY ordinal_position";

    private static final String MESSAGE_BAD_TABLE_STRUCTURE_EXCEPTION
            = "Не совпадают метаданные полей "
            + " и структура колонок в базе данных для таблицы %s";
    private static final String NULL_VALUE = "\\N";
    private static final String DLM = "\t";
    private final CopyManager cpManager;
    private static final char[][] OCTAL_VALUES = new char[256][5];

    // escaped octal form of every byte value for the COPY text format
    static {
        for (int ii = 0; ii < 256; ii++) {
            OCTAL_VALUES[ii] = String.format("\\\\%03o", ii).toCharArray();
        }
    }

    public BatchInsertEnginePGSQL(final AbstractConnectionManager connectionManager, final DatabaseConnection database, final CopyManager cpManager) {
        super(connectionManager, database);
        this.cpManager = cpManager;
    }

    @Override
    public void batchInsert(final SSContext context, final Datasource ds, final double modifierUserID, final double sessionId, final double ownerId, final double effectiveUserId, final DatabaseConnection tableDatabase) throws SQLException, Exception {
        final TableDescriptor tableDescriptor = ds.getTableDescriptor();
        final int[] fieldsOrder = getFieldsOrderFromDatabase(context, tableDescriptor, tableDatabase);
        if (fieldsOrder == null) {
            super.batchInsert(context, ds, modifierUserID, sessionId, ownerId, effectiveUserId, tableDatabase);
            return;
        }
        final List<Row> rows = ds.getInsertedRows();
        if (rows != null && !rows.isEmpty()) {
            final ServerSideHost ssHost = connectionManager.getSSHost();

            TableDataAudit audit = tableDatabase.getTableDataAudit();
            if (audit == null) {
                audit = new TableDataAudit(context, tableDatabase, modifierUserID, effectiveUserId, 0, 0, sessionId);
                audit.setBatchMode(true);
            }
            audit.setOwnerId(ownerId);
            AbstractConnectionManager.SaveParams saveParams = new AbstractConnectionManager.SaveParams();
            saveParams.databaseConnection = tableDatabase;
            saveParams.table = tableDescriptor;
            saveParams.audit = audit;
            final String sql = String.format("copy %s from STDIN", tableDatabase.getDescriptor().getTableRawName(tableDescriptor.getRawName()));
            final StringBuilder sb = new StringBuilder();
            for (final Row r : rows) {
                FieldDescriptor fd;
                String dlm = "";
                for (int i = 0; i < fieldsOrder.length; i++) {
                    sb.append(dlm);
                    fd = tableDescriptor.getFieldDescriptor(fieldsOrder[i]);
                    if (fd == null) {
                        throw new NullPointerException("fd is null");
                    }
                    if (!fd.isPrimaryKey() && r.getNullFlag(fd.getIndex())) {
                        if (fd.getType() == DataType.FILE) {
                            if (saveParams.bfs == null) {
                                saveParams.bfs = new BFS();
                            }
                            saveParams.bfs.delete(context, database.connection(), saveParams.table, fd, r.getId());
                            if (saveParams.modify) {
                                saveParams.audit.registrateSetNull(saveParams.table, r.getId(), AuditModification.MODIFY, fd.getId());
                            } else {
                                saveParams.audit.registrateSetNull(saveParams.table, r.getId(), AuditModification.APPEND, fd.getId());
                            }
                        }
                        sb.append(NULL_VALUE);
                    } else {
                        switch (fd.getType()) {
                            case BOOLEAN:
                                sb.append(r.getNumeric(fd.getIndex()) == 0 ? 'f' : 't');
                                break;
                            case DATE_TIME:
                                sb.append(DateTime.toSqlTime(r.getNumeric(fd.getIndex())));
                                break;
                            case DIRECTORY:
                            case FLOAT:
                            case INTERVAL:
                            case METATREE_NODE:
                                sb.append(r.getNumeric(fd.getIndex()));
                                break;
                            case PRIMARY_KEY:
                                sb.append(r.getId());
                                break;
                            case INTEGER:
                                sb.append((int) r.getNumeric(fd.getIndex()));
                                break;
                            case BIG_NUMBER:
                            case STRING:
                            case UNICODE:
                                addWrappedValue(sb, (String) r.getComplex(fd.getIndex()));
                                break;
                            case BLOB:
                                byte[] blobData = null;
                                final Object blobValue = r.getComplex(fd.getIndex());
                                if (fd.blobRawType == FieldDescriptor.BlobRawType.TEXT
                                        || fd.getPostgreSQLReviewType() == FieldDescriptor.PostgreSQLReviewType.TSVECTOR) {
                                    addWrappedValue(sb, ValueCaster.toString(blobValue));
                                } else {
                                    if (blobValue instanceof BinaryObject) {
                                        blobData = ((BinaryObject) blobValue).toByteArray();
                                    } else if (blobValue instanceof String) {
                                        blobData = ((String) blobValue).getBytes(TaggedWriter.ANSI);
                                    }
                                    addWrappedValue(sb, blobData);
                                }
                                break;
                            case FILE:
                                BFS.checkBlobFSField(saveParams.table, fd);
                                if (saveParams.bfs == null) {
                                    saveParams.bfs = new BFS();
                                }
                                final Object value = r.getComplex(fd.getIndex());
                                if (value == null) {
                                    saveParams.bfs.delete(context, database.connection(), saveParams.table, fd, r.getId());
                                    sb.append(NULL_VALUE);
                                    if (saveParams.modify) {
                                        saveParams.audit.registrateSetNull(saveParams.table, r.getId(), AuditModification.MODIFY, fd.getId());
                                    } else {
                                        saveParams.audit.registrateSetNull(saveParams.table, r.getId(), AuditModification.APPEND, fd.getId());
                                    }
                                    break;
                                }
                                if (value instanceof BinaryObject) {
                                    final byte[] blob = ((BinaryObject) value).toByteArray();
                                    String blobPoint;
                                    try {
                                        if (saveParams.modify) {
                                            blobPoint = saveParams.bfs.modify(context, database.connection(), r.getId(), saveParams.table, fd, blob);
                                        } else {
                                            blobPoint = saveParams.bfs.insert(saveParams.table.getNodeId(), fd, r.getId(), blob);
                                        }
                                    } catch (IOException e) {
                                        throw InformException.wrap(e);
                                    }
                                    addWrappedValue(sb, blobPoint);
                                    if (saveParams.modify) {
                                        saveParams.audit.registrateSetString(saveParams.table, r.getId(), AuditModification.MODIFY, fd.getId(), blobPoint);
                                    } else {
                                        saveParams.audit.registrateSetString(saveParams.table, r.getId(), AuditModification.APPEND, fd.getId(), blobPoint);
                                    }

                                } else if (value instanceof String) {
                                    final String text = (String) value;
                                    final byte[] blob = text.getBytes(TaggedWriter.ANSI);
                                    String blobPoint;
                                    try {
                                        if (saveParams.modify) {
                                            blobPoint = saveParams.bfs.modify(context, database.connection(), r.getId(), saveParams.table, fd, blob);
                                        } else {
                                            blobPoint = saveParams.bfs.insert(saveParams.table.getNodeId(), fd, r.getId(), blob);
                                        }
                                    } catch (IOException e) {
                                        throw InformException.wrap(e);
                                    }
                                    addWrappedValue(sb, blobPoint);
                                    if (saveParams.modify) {
                                        saveParams.audit.registrateSetString(saveParams.table, r.getId(), AuditModification.MODIFY, fd.getId(), blobPoint);
                                    } else {
                                        saveParams.audit.registrateSetString(saveParams.table, r.getId(), AuditModification.APPEND, fd.getId(), blobPoint);
                                    }
                                } else {
                                    assert value instanceof BFS.BlobDigest;
                                    final BFS.BlobDigest blobDigest = (BFS.BlobDigest) value;
                                    String fieldValue;
                                    try {
                                        fieldValue = saveParams.bfs.upload(context, ssHost, saveParams.databaseConnection, saveParams.modify, r.getId(), saveParams.table, fd, blobDigest.digest);
                                    } catch (IOException e) {
                                        throw InformException.wrap(e);
                                    }
                                    addWrappedValue(sb, fieldValue);
                                    if (saveParams.modify) {
                                        saveParams.audit.registrateSetString(saveParams.table, r.getId(), AuditModification.MODIFY, fd.getId(), fieldValue);
                                    } else {
                                        saveParams.audit.registrateSetString(saveParams.table, r.getId(), AuditModification.APPEND, fd.getId(), fieldValue);
                                    }
                                }
                                break;
                            case GEOMETRY:
                                throw new InformException("Тип GEOMETRY не поддерживается для COPY");
                            default:
                                break;
                        }
                    }
                    dlm = DLM;
                }
                sb.append('\n');
                audit.registrateAllFieldsRow(r);
            }
            final StringReader reader = new StringReader(sb.toString());
            final CopyStatement stmt = new CopyManagerStatement(database, cpManager, sql);
            try {
                stmt.executeCopy(context, reader);
            } finally {
                stmt.close();
            }
            rows.clear();
            audit.flush();
        }
    }

    private int[] getFieldsOrderFromDatabase(final SSContext context, final TableDescriptor td, final DatabaseConnection tableDatabase) throws SQLException {
        if (td.getValueGeneratorCount() > 0) {
            return null;
        }
        final String idFieldName = td.getKind() == TableDescriptor.Kind.INTERNAL
                ? td.getRecordIdField().getRawName() : null;

        int cntFields = idFieldName == null ? td.getFields().size() : (td.getFields().size() + 1);
        for (final FieldDescriptor fd : td.getFields()) {
            if (fd.getType() == DataType.VARIANT) {
                cntFields--;
            }
        }
        final int[] fieldsOrder = new int[cntFields];
        PreparedStatement stmt = null;
        try {
            stmt = database.prepareStatement("BatchInsertEnginePGSQL.getFieldsOrderFromDatabase", SQL_COLUMNS);
            stmt.setTableDesc(td);
            stmt.setQueryTimeout();
            stmt.setString(1, tableDatabase.getDescriptor().getScheme());
            stmt.setString(2, td.getRawName());
            ResultSet rs = null;
            try {
                rs = stmt.executeQuery(context);
                for (int i = 0; i < fieldsOrder.length; i++) {
                    if (!rs.next()) {
                        throw new InformException(String.format(
                                BatchInsertEnginePGSQL.MESSAGE_BAD_TABLE_STRUCTURE_EXCEPTION,
                                td.getRawName()
                        ));
                    }
                    final String fieldName = rs.getString(1);
                    final FieldDescriptor fd = td.getField(fieldName);
                    if (fd == null) {
                        throw new InformException(String.format(
                                BatchInsertEnginePGSQL.MESSAGE_BAD_TABLE_STRUCTURE_EXCEPTION,
                                td.getRawName()
                        ));
                    }
                    if (((fd.isHasDefValue() || fd.isAutoFill())
                            || ((fd.hasExtractionText() || (fd.getType() == DataType.GEOMETRY))))) {
                        return null;
                    }
                    fieldsOrder[i] = fd.getId();
                }
                if (rs.next()) {
                    throw new InformException(String.format(
                            BatchInsertEnginePGSQL.MESSAGE_BAD_TABLE_STRUCTURE_EXCEPTION,
                            td.getRawName()
                    ));
                }
                return fieldsOrder;
            } finally {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            stmt = null;
        }
    }

    private void addWrappedValue(final StringBuilder sb, final String data) {
        if (data == null) {
            sb.append(NULL_VALUE);
        } else {
            for (final char c : data.toCharArray()) {
                switch (c) {
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    case '\b':
                        sb.append("\\b");
                        break;
                    case '\u000B':
                        sb.append("\\v");
                        break;
                    case '\f':
                        sb.append("\\f");
                        break;
                    case '\\':
                        sb.append("\\\\");
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }
        }
    }

    private void addWrappedValue(final StringBuilder sb, final byte[] data) {
        if (data == null) {
            sb.append(NULL_VALUE);
        } else {
            for (final byte b : data) {
                sb.append(OCTAL_VALUES[b & 0xFF]);
            }
        }
    }
}
