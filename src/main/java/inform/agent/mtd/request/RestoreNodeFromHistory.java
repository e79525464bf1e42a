/*
 * Restores a metadata node from a history log record. After a read-only check and a WRITE access
 * check on the node named in the request header, it reads the log row matching both the history ID
 * and the node ID. It writes that row's content, DSL text, content time and user back into the
 * node table, and also the node attributes when the flag tag is present. It then records the
 * operation, commits, and re-reads the node to sync the metadata cache. All steps share one
 * metabase connection, which the outer finally closes.
 */
package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.TableNode;
import inform.common.Base64BinString;
import inform.common.Empty;

/**
 Восстановление узла по записи журнала истории
 */
public class RestoreNodeFromHistory extends Request {

    /**
     <h1>Тэги входного потока<h1>
     */
    private static final int TAG_HISTORY_ID      = 1;   //ID записи в журнале истории (double)
    /**
     * This tag carries no value; its mere presence in the stream turns attribute restoring on.
     */
    private static final int TAG_RESTORE_ATTRIBUTES  = 2;   //Признак восстановления атрибутов





    public RestoreNodeFromHistory(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {
        // In read-only mode the request answers with an error before reading the input or touching
        // the database.
        if (Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }

        TaggedReader in = createRequestContentReader();
        // Unknown tags are skipped; if no history ID tag arrives, the ID stays 0 and is used in
        // the select as is.
        double historyId = 0;
        boolean restoreAttributes = false;

        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_HISTORY_ID:
                    historyId = in.getDouble();
                    break;
                case TAG_RESTORE_ATTRIBUTES:
                    restoreAttributes = true;
                    break;

            }
        }

        double nodeId = getNodeID();
        // The node ID comes from the request header, not from the stream, and access is checked
        // before any SQL runs.
        checkRequestAccess(MtdEngine.getValidNode(nodeId), AccessMask.WRITE);
        double userId = getUserID();
        double sessionId = getSessionID();


        // The row must match both ID and NODE_ID, so a history record that belongs to another node
        // yields no row.
        StringBuilder historySql = new StringBuilder();
        historySql.append("select ").append("ATTRS_B64").append(',').
                append("RAW_CONTENT").append(',').
                append("DSL_CONTENT").append(',').
                append("MOD_CONTENT_TIME").append(',').
                append("MOD_USER_ID").append(',').
                append("NODE_TYPE").
                append(" from ").append(MetadataNodeReader.mtdTreeLogTableName).append(" H").
                append(" where H.").append("ID").append("=? and H.").
                append("NODE_ID").append("=?");


        StringBuilder updateSql = new StringBuilder();

        updateSql.append("update ").append(MetadataNodeReader.mtdTreeTableName).append(" set ").
                append("CNT_ATTR_B64").append("=?,");

        updateSql.append("RAW_CONTENT").append("=?,").
                append("DSL_CONTENT").append("=?,").
                append("MOD_CONTENT_TIME").append("=?,").
                append("MOD_USER_ID").append("=?,").
                append("MOD_ATTRS_TIME").append("=?");

        // The optional attribute column sits just before the WHERE key, so the binding below must
        // follow the same order. With restoring on there are 8 placeholders, otherwise 7, and the
        // node ID is last in both cases.
        if (restoreAttributes) updateSql.append(',').append("ATTRS_B64").append("=?");

        updateSql.append(" where ").append("ID").append("=?");

        idle();

        Connector.Metabase connector = new Connector.Metabase();

        try {
            DatabaseConnection connection = connector.connection();
            String attrsB64;
            byte[] content;
            String dslContent;
            double modContentTime;
            double modUserId;
            int nodeType;
            PreparedStatement statement = connection.prepareStatement("RestoreNodeFromHistory select", historySql.toString());

            try {
                statement.setDouble(1, historyId);
                statement.setDouble(2, nodeId);

                ResultSet resultSet = statement.executeQuery(null);
                try {
                    // When no history row matches, the method returns without updating or
                    // committing anything, and the outer finally still closes the connector.
                    if (!resultSet.next()) return;
                    attrsB64 = resultSet.getString(1);
                    content = resultSet.getBlobBytes(2);
                    dslContent = resultSet.getString(3);
                    modContentTime = resultSet.getDateTime(4);
                    modUserId = resultSet.getDouble(5);
                    nodeType = resultSet.getAsInteger(6);


                } finally {
                    resultSet.close();
                }
            } finally {
                statement.close();
            }
            // A null blob becomes an empty array, so content attribute generation and setBlob both
            // receive a non-null value.
            if (content == null) content = Empty.byteArray;
            idle();

            // атрибуты содержимого формируются только для табличных узлов
            byte[] contentAttr = nodeType == NodeType.TABLE ?
                    TableNode.generateContentAttr(nodeId, MtdEngine.tryGetNodeName(nodeId),
                    modContentTime, content, dslContent) :
                    null;

            // For non-table nodes this stays null and is stored as NULL through the isVoid branch
            // below.
            String contentAttrB64 = null;

            if (contentAttr != null) contentAttrB64 = Base64BinString.Encode(contentAttr);

            statement = connection.prepareStatement("RestoreNodeFromHistory update", updateSql.toString());
            try {

                // The index walks the placeholders in updateSql order. For example, with restoring
                // on, attrsB64 is bound at 7 and nodeId at 8.
                int index = 1;


                 if(Strings.isVoid(contentAttrB64)) {
                     statement.setNull(index++, SqlDataType.STRING);
                } else statement.setString(index++, contentAttrB64);


                statement.setBlob(index++, content);

                // Null DSL text is written as NULL; otherwise the text is bound as a string.
                if(dslContent == null) statement.setNull(index++, SqlDataType.BLOB);
                else statement.setString(index++, dslContent);

                statement.setDateTime(index++, modContentTime);
                statement.setDouble(index++, modUserId);
                // MOD_ATTRS_TIME gets the current time, while MOD_CONTENT_TIME above keeps the
                // time taken from the history row.
                statement.setDateTime(index++, DateTime.currentDateTime());
                if (restoreAttributes) statement.setString(index++,attrsB64);
                statement.setDouble(index++, nodeId);



                statement.executeUpdate(null);
            } finally {
                statement.close();
            }

            String commentStr = "Восстановление";
            // The operation comment tells a full restore apart from a content-only restore.
            if (!restoreAttributes) commentStr = "Восстановление содержимого";

            MtdEngine.registerMtdOperation(null, connection, nodeId, userId, sessionId, commentStr,
                    4, true, 0);
			// Committing here makes the update and the operation record durable before the node is
			// re-read for syncing.
			connection.commit();

            idle();

            // The restored node row is re-read through the same connection and passed to sync with
            // the current time, which refreshes the metadata cache. A second commit follows the
            // sync.
            ClosableResult closableResult = MetadataNodeReader.getResultSetForNode(null, nodeId, connection, false);
            try {
                MtdEngine.sync(closableResult, System.currentTimeMillis(), MtdEngine.getMtdCache());
                idle();
                connection.commit();
            } finally {
                closableResult.close();
            }


        } finally {
            // Closing the connector releases the connection on every exit path, including the
            // early return when no history row exists.
            connector.close();
        }


    }
}
