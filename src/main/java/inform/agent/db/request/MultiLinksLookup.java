/*
 * For a set of right-table records, fetches the left-table records linked to them through a system
 * link table, together with the left records' stored field values. The request names the link
 * table, both table ids and a repeated list of right record ids, and each id becomes one bind
 * placeholder in an IN list. Read access to the left table is checked before any SQL is built.
 * Each result row is written as the right id, the left id and a packed blob of the left record's
 * fields. The first row is preceded once by a header giving those fields' ids and types.
 */
package inform.agent.db.request;

import inform.adt.LittleEndian;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.PackedRowContent;
import inform.agent.mtd.AccessMask;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

public class MultiLinksLookup extends Request {
    public MultiLinksLookup(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable {
        TaggedReader in = createRequestContentReader();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(result);

        int links_table = in.getInt(0);
        double l_table_id = in.getDouble(2);
        double r_table_id = in.getDouble(4);
        // The access check comes first, so if it throws, no connection is captured.
        checkAccess(getNode(l_table_id), AccessMask.READ_DATA);
        TableDescriptor lTableDesc = new TableDescriptor(l_table_id, true);
        StringBuilder sql = new StringBuilder();

        // Result columns 1 and 2 are the link table's record ids, which are read by position
        // below. After them come the non-virtual left-table fields in field-list order. Virtual
        // fields have no column and are skipped here and in recordFields, so both lists stay in
        // step.
        sql.append("select L0.RECORD_ID,L0.LNK_RECORD_ID");
        List<FieldDescriptor> fields = lTableDesc.getFields();
        for(int i = 0; i < fields.size(); i++){
            FieldDescriptor fd = fields.get(i);
            if(!fd.isVirtual()){
                sql.append(",T0.").append(fd.getRawName());
            }
        }

        ConnectionManager connectionManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:MultiLinksLookup");
        try {
            DatabaseConnection connection = connectionManager.getConnection(lTableDesc.getDbId(), "rq:MultiLinksLookup");
            // Both branches join the left table to the link table as an outer join, one with right
            // outer join syntax and one with a comma join and the (+) marker. In both, only the
            // link table name carries the scheme prefix. That name is taken from
            // LinksLookup.SYSTEM_TABLES at the index sent in the request.
            if (DatabaseType.getMetabaseType().isOracle()) {
                sql.append(" from ").append(connection.getDescriptor().getScheme()).append(".").append(LinksLookup.SYSTEM_TABLES[links_table]);
                sql.append(" L0 right outer join ").append(lTableDesc.getRawName());
                sql.append(" T0 on T0.").append(lTableDesc.getPrimaryKeyFields().get(0).getRawName()).append("=L0.RECORD_ID");
                sql.append(" where L0.TABLE_ID=? and L0.LNK_TABLE_ID=? and L0.LNK_RECORD_ID in (");
            } else {
                sql.append(" from ").append(lTableDesc.getRawName()).append(" T0, ");
                sql.append(connection.getDescriptor().getScheme()).append(".").append(LinksLookup.SYSTEM_TABLES[links_table]).append(" L0");
                sql.append(" where T0.").append(lTableDesc.getPrimaryKeyFields().get(0).getRawName());
                sql.append("=L0.RECORD_ID(+) and L0.TABLE_ID=? and L0.LNK_TABLE_ID=? and L0.LNK_RECORD_ID in (");
            }

            // Each remaining request tag adds one id, read from tag 5, and one placeholder. sep
            // starts as a space so the first placeholder has no comma before it; three ids give
            // "in ( ?,?,?)".
            DoubleList rowsId = new DoubleList(4);
            char sep = ' ';
            while (in.getNextTag() != 0) {
                rowsId.add(in.getDouble(5));
                sql.append(sep).append("?");
                sep = ',';
            }
            sql.append(')');

            PreparedStatement stmt = connection.prepareStatement(sql.toString());
            try {
                // Parameters 1 and 2 bind TABLE_ID and LNK_TABLE_ID. The ids then fill indexes
                // from 3 upward in the order they were read, which matches the placeholder order.
                stmt.setDouble(1, l_table_id);
                stmt.setDouble(2, r_table_id);
                int pIndex = 3;
                for(int i = 0; i < rowsId.size(); i++) {
                    stmt.setDouble(pIndex++, rowsId.get(i));
                }
                ResultSet resultSet = stmt.executeQuery(null);
                try{
                    ArrayList<FieldDescriptor> recordFields = new ArrayList<FieldDescriptor>();
                    for(int i = 0; i < fields.size(); i++){
                        FieldDescriptor fd = fields.get(i);
                        if(!fd.isVirtual()){
                            recordFields.add(fd);
                        }
                    }
                    PackedRowContent content = new PackedRowContent(1,  0, rq.client.isClientLevel(3), this,  rq.client.isClientLevel(6));
                    boolean putLinkRecordsFields = true;

                    ResultSetMetaData metadata = resultSet.getMetaData();
                    // Each record field maps to its 1-based result column, found by a
                    // case-insensitive label match, with the first match winning. A field with no
                    // column of that name keeps -1.
                    int[] columnsMap = new int[recordFields.size()];
                    for (int index = 0; index < columnsMap.length; index++) {
                        FieldDescriptor field = recordFields.get(index);
                        columnsMap[index] = -1;

                        for (int i = 0; i < metadata.getColumnCount(); i++) {
                            String columnName = metadata.getColumnLabel(i + 1);
                            if (columnName.equalsIgnoreCase(field.getRawName())) {
                                columnsMap[index] = i + 1;
                                break;
                            }
                        }
                    }

                    ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
                    while(resultSet.next()) {
                        // The tag 17 header is written once, before the first row, and only if
                        // there is a result row and at least one non-virtual field. Each entry is
                        // two little-endian ints, field id then type id, so n fields take 8n
                        // bytes.
                        if(!recordFields.isEmpty() && putLinkRecordsFields){
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            for(int i = 0; i < recordFields.size(); i++){
                                buffer.write(LittleEndian.intToBinary(recordFields.get(i).getId()));
                                buffer.write(LittleEndian.intToBinary(recordFields.get(i).getType().getTypeId()));
                            }
                            buffer.flush();
                            writer.putRaw(17, buffer);
                            putLinkRecordsFields = false;
                        }

                        double l_row_id = resultSet.getDouble(1);
                        double r_row_id = resultSet.getDouble(2);
                        // The same data buffer is reused for every row, so it is reset before each
                        // record is packed.
                        data.reset();
                        content.packRecordContent(resultSet,
                                recordFields,
                                columnsMap,
                                l_table_id,
                                l_row_id,
                                data);
                        // For each row the order is right id (tag 5), left id (tag 3), then the
                        // packed fields (tag 2).
                        writer.putDouble(5, r_row_id);
                        writer.putDouble(3, l_row_id);
                        writer.putRaw(2, data);
                    }
                }finally {
                    resultSet.close();
                }
            } finally {
                stmt.close();
            }
        }finally {
            connectionManager.release();
        }
        writer.flush();
        sendResult(result.internalBuffer(), result.size());
    }
}
