/*
 * Answers whether one master-table row has at least one linked row in a child table, following one
 * numbered link of the master table. The request supplies the master table, master row, child
 * table and link index. The code resolves the child column that the link points at, then runs a
 * join that returns the master key only if a child row refers to it. A match adds the child table
 * id and a zero to the reply, no match leaves the reply empty, and an unresolved link sends an
 * error. The captured connection manager is released on every path.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.LinkDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.TableLinkList;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;

public class LookupHasDataLink extends Request {
    public LookupHasDataLink(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable {
        TaggedReader in = createRequestContentReader();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(result);

        // Tags 2, 3, 4 and 8 of the request carry the master table, master row, child table and
        // link index, in that order.
        double master_table_id = in.getDouble(2);
        double master_row_id = in.getDouble(3);
        double child_table_id = in.getDouble(4);
        int data_link = in.getInt(8);

        TableDescriptor masterTDesc = new TableDescriptor(master_table_id, true);
        TableDescriptor childTDesc = new TableDescriptor(child_table_id, true);

        // The request node normally identifies the database. When it is a table node, its owning
        // database id is used instead, so a request addressed to a table still connects to the
        // right database.
        double databaseId = getNodeID();
        Node requestNode = MtdEngine.getNode(databaseId);
        if(requestNode != null && requestNode instanceof TableNode) databaseId = ((TableNode) requestNode).getDescriptor().getDbId();
        ConnectionManager connectionManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:LookupHasDataLink");
        try {
            DatabaseConnection connection = connectionManager.getConnection(databaseId, "rq:LookupHasDataLink");
            // Only the first primary key field of the master table takes part in the join and the
            // filter.
            String masterPKName = masterTDesc.getPrimaryKeyFields().get(0).getRawName();
            String schemeName = connection.getDescriptor().getScheme();
            String masterTName = masterTDesc.getRawName();
            String childTName = childTDesc.getRawName();
            String childLinkField = "";
            TableLinkList linkList = masterTDesc.getLinkList();
            // The link is found by its index in the master table's link list. It is used only when
            // it targets the requested child table and has at least one field. The first link
            // field's id is then matched against the child's field ids to get the column name; if
            // several matched, the last would win.
            LinkDescriptor lDesc = linkList.getLink(data_link);
            if(lDesc != null){
                if(lDesc.getTable() == childTDesc.getNodeId() && lDesc.getFields().size() > 0){
                    for(int i = 0; i < childTDesc.getFields().size(); i++){
                        FieldDescriptor fDesc = childTDesc.getFields().get(i);
                        if(lDesc.getFields().get(0).getFieldId() == fDesc.getId()){
                            childLinkField = fDesc.getRawName();
                        }
                    }
                }
            }
            // An empty name means the link was missing, pointed at another table or had no
            // matching field. The error is sent and the method returns, and the finally block
            // still releases the connection manager.
            if(childLinkField.isEmpty()){
                sendError("Не удалось найти поле связи у таблиц", "");
                return;
            }
            // Example: master key ID, scheme S, tables M and C and link column M_ID give "select
            // DISTINCT T0.ID from S.M T0  inner join S.C T1 on (T1.M_ID=T0.ID) where T0.ID = ?".
            // Only the row id is bound as a parameter.
            StringBuilder sql = new StringBuilder();
            sql.append("select  DISTINCT T0.").append(masterPKName);
            sql.append(" from ").append(schemeName).append(".").append(masterTName).append(" T0 ");
            sql.append(" inner join ").append(schemeName).append(".").append(childTName).append(" T1 on ");
            sql.append("(T1.").append(childLinkField).append("=T0.").append(masterPKName);
            sql.append(") where T0.").append(masterPKName).append(" = ?");
            String sqlText = sql.toString();

            PreparedStatement statement = connection.prepareStatement(sqlText);
            try{
                statement.setDouble(1, master_row_id);
                ResultSet resultSet = statement.executeQuery(null);
                try{
                    // One row is enough to answer, so further rows are not read. The child table
                    // id under tag 6 and zero under tag 7 signal that linked data exists.
                    if(resultSet.next()) {
                            writer.putDouble(6, child_table_id);
                            writer.putDouble(7, 0);
                    }
                }finally {
                    resultSet.close();
                }
            }finally {
                statement.close();
            }
        }finally {
            connectionManager.release();
        }
        writer.flush();
        sendResult(result.internalBuffer(), result.size());
    }
}
