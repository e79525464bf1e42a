/*
 * Handles a request that permanently removes nodes held in the metadata trash. execute picks the
 * root trashed nodes (every child of the trash node for an admin, otherwise only those the caller
 * owns) and expands them to all their descendants. It then re-parents each root to its computed
 * undelete parent, and records an operation for each node before deleting it. All of this runs on
 * one metabase connection that is committed once the work returns. emptySingleNode runs the same
 * steps for one given node, using a connector and request supplied by the caller.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;
import inform.common.Empty;

import java.util.Arrays;

public class EmptyTrash extends Request {

    /**
     * The %s placeholder in each SQL template is filled with the metadata tree table name through
     * String.format before the statement is prepared.
     */
    private static final String selectSql =
            "select ID from %s where PARENT_ID = ? and OWNER_ID = ?";

    private static final String restoreSql =
            "update %s set PARENT_ID = ? where ID = ?";

    private static final String deleteSql =
            "delete from %s where ID = ?";

    public EmptyTrash(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    /**
     * Looks the node up in the engine only to pass its type to the operation log; a node the
     * engine cannot find is reported as -1.
     */
    private static int nodeTypeByNodeId(double nodeId) throws InformException {
        Node node = MtdEngine.getNode(nodeId);
        return node != null ? node.getType() : -1;
    }

    /**
     * Callback for work done inside a prepared statement that executeInStatement closes
     * afterwards; it may throw any Throwable, which propagates unchanged.
     */
    private interface ExecuteInStatement {
        void execute(PreparedStatement ps) throws Throwable;
    }

    /**
     * Returns the ids of direct children of the trash node whose OWNER_ID equals user_id, or the
     * shared empty array when there are none.
     */
    private static double[] getTrashedNodeIdsForCurrentUser(DatabaseConnection connection, final double user_id) throws Throwable {
        PreparedStatement ps = connection.prepareStatement(String.format(selectSql, MetadataNodeReader.mtdTreeTableName));
        try {
            ps.setDouble(1, CoreConsts.TRASH_NODE_ID);
            ps.setDouble(2, user_id);
            ResultSet rs = ps.executeQuery(null);
            try {
                // The buffer starts at 32 slots and grows by 32 whenever it fills; for example, 40
                // rows grow it to 64 at the 33rd row, and it is then trimmed to 40.
                double[] ids = new double[32];
                int count = 0;
                while (rs.next()) {
                    if (count >= ids.length) {
                        ids = Arrays.copyOf(ids, ids.length + 32);
                    }
                    ids[count++] = rs.getDouble(1);
                }
                if (count == 0) {
                    return Empty.doubleArray;
                }
                // An exactly full buffer is returned as is, which avoids one more copy.
                if (count == ids.length) {
                    return ids;
                }
                return Arrays.copyOf(ids, count);
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    private interface ExecuteInConnection {
        void execute(DatabaseConnection connection) throws Throwable;
    }

    /**
     * Returns the given ids plus all their descendants, with each generation placed in front of
     * its parents, so deeper nodes come before the ones above them.
     */
    private static double[] getTrashedNodeIdsWithChilds(DatabaseConnection connection, double[] NodeIds) throws Throwable {
        double[] result = Arrays.copyOf(NodeIds, NodeIds.length);
        int limit = result.length;
        int offset;
        // Each pass visits only the children added by the previous pass. Example: [A,B] where A
        // has a1,a2 and B has b1 becomes [b1,a1,a2,A,B], and the next pass visits b1, a1 and a2.
        // The loop stops when a pass adds nothing.
        while (limit > 0) {
            offset = 0;
            for (int i = 0; i < limit; i++) {
                // Every prepend shifts the unvisited entries right, so offset (the number of ids
                // added so far in this pass) is added to i to reach the next id of the current
                // generation.
                double[] childIds = MetadataNodeReader.getNodeChildrenIds(null, connection, result[i + offset]);
                if (childIds.length != 0) {
                    double[] newNodeIds = new double[result.length + childIds.length];
                    System.arraycopy(childIds, 0, newNodeIds, 0, childIds.length);
                    System.arraycopy(result, 0, newNodeIds, childIds.length, result.length);
                    offset += childIds.length;
                    result = newNodeIds;
                }
            }
            limit = offset;
        }
        return result;
    }

    /**
     * Prepares the template against the metadata tree table and closes the statement even if the
     * callback throws.
     */
    private static void executeInStatement(DatabaseConnection connection, String statementSql, ExecuteInStatement executor) throws Throwable {
        PreparedStatement ps = connection.prepareStatement(String.format(statementSql, MetadataNodeReader.mtdTreeTableName));
        try {
            executor.execute(ps);
        } finally {
            ps.close();
        }
    }

    /**
     * Commits only after the callback returns normally. When it throws, the commit is skipped, and
     * closing the connector is left to the caller.
     */
    private static void executeInConnector(Connector connector, ExecuteInConnection executor) throws Throwable {
        executor.execute(connector.connection());
        connector.commit();
    }

    /**
     * Empties a single trashed node and its subtree within the given connector, logging each
     * deletion under the user and session of req.
     */
    public static void emptySingleNode(Request req, Connector connector, final double nodeId) throws Throwable {
        executeInConnector(connector, new ExecuteInConnection() {
            @Override
            public void execute(DatabaseConnection connection) throws Throwable {
                // GET NODE PATH, CALCULATE, SET
                executeInStatement(connection, EmptyTrash.restoreSql, new ExecuteInStatement() {
                    @Override
                    public void execute(PreparedStatement ps) throws Throwable {
                        // CHANGE PARENT_ID FOR THE CORRECT CALCULATED PARENT
                        ps.setDouble(1, MtdEngine.getValidNode(nodeId).getUndeletePatentId());
                        ps.setDouble(2, nodeId);
                        ps.executeUpdate(null);
                    }
                });
                double[] node_ar = new double[1];
                node_ar[0] = nodeId;
                // The children are collected after the re-parenting. The returned array ends with
                // nodeId itself.
                final double[] allTrashedNodeIds = EmptyTrash.getTrashedNodeIdsWithChilds(connection, node_ar);
                executeInStatement(connection, EmptyTrash.deleteSql, new ExecuteInStatement() {
                    @Override
                    public void execute(PreparedStatement ps) throws Throwable {
                        // One statement is reused for every id. The operation is registered before
                        // each row is deleted, and node types come from the engine cache.
                        for (double node_id : allTrashedNodeIds) {
                            ps.setDouble(1, node_id);
                            MtdEngine.registerMtdOperation(null, connection, node_id, req.getUserID(), req.getSessionID(), null, 3, true, EmptyTrash.nodeTypeByNodeId(node_id));
                            ps.executeUpdate(null);
                        }
                    }
                });
                executeInStatement(connection, EmptyTrash.deleteSql, new ExecuteInStatement() {
                    @Override
                    public void execute(PreparedStatement ps) throws Throwable {
                        ps.setDouble(1, nodeId);
                        MtdEngine.registerMtdOperation(null, connection, nodeId, req.getUserID(), req.getSessionID(), null, 3, true, EmptyTrash.nodeTypeByNodeId(nodeId));
                        ps.executeUpdate(null);
                    }
                });
            }
        });
    }

    @Override
    public void execute() throws Throwable {
        // In read-only mode an error is sent and nothing touches the database.
        if (Ini.ReadonlyMode) {
            sendError("\u0410\u0433\u0435\u043d\u0442 \u0437\u0430\u043f\u0443\u0449\u0435\u043d \u0432 \u0440\u0435\u0436\u0438\u043c\u0435 \u0442\u043e\u043b\u044c\u043a\u043e \u0434\u043b\u044f \u0447\u0442\u0435\u043d\u0438\u044f!", "");
            return;
        }
        Connector.Metabase connector = new Connector.Metabase();
        try {
            executeInConnector(connector, new ExecuteInConnection() {
                public void execute(DatabaseConnection connection) throws Throwable {
                    // FIND ALL CHILDREN, REMOVE, TRACKING
                    double[] rootTrashedNodeIds;
                    // Admins empty the whole trash, while other users get only the trashed roots
                    // they own.
                    if (EmptyTrash.this.security().role() == UserRole.ADMIN) {
                        rootTrashedNodeIds = MetadataNodeReader.getNodeChildrenIds(null, connection, CoreConsts.TRASH_NODE_ID);
                    } else {
                        rootTrashedNodeIds = EmptyTrash.getTrashedNodeIdsForCurrentUser(connection, EmptyTrash.this.getUserID());
                    }
                    // Descendants are collected before the roots are re-parented.
                    final double[] allTrashedNodeIds = EmptyTrash.getTrashedNodeIdsWithChilds(connection, rootTrashedNodeIds);
                    EmptyTrash.executeInStatement(connection, EmptyTrash.restoreSql, new ExecuteInStatement() {
                        @Override
                        public void execute(PreparedStatement ps) throws Throwable {
                            // Only the roots are re-parented; descendants keep their PARENT_ID
                            // until they are deleted.
                            for (double nodeId : rootTrashedNodeIds) {
                                // CHANGE PARENT_ID FOR THE CORRECT CALCULATED PARENT
                                ps.setDouble(1, MtdEngine.getValidNode(nodeId).getUndeletePatentId());
                                ps.setDouble(2, nodeId);
                                ps.executeUpdate(null);
                            }
                        }
                    });
                    EmptyTrash.executeInStatement(connection, EmptyTrash.deleteSql, new ExecuteInStatement() {
                        @Override
                        public void execute(PreparedStatement ps) throws Throwable {
                            // Deletes children before their parents, following the order built by
                            // getTrashedNodeIdsWithChilds.
                            for (double nodeId : allTrashedNodeIds) {
                                ps.setDouble(1, nodeId);
                                MtdEngine.registerMtdOperation(null, connection, nodeId, EmptyTrash.this.getUserID(), EmptyTrash.this.getSessionID(), null, 3, true, EmptyTrash.nodeTypeByNodeId(nodeId));
                                ps.executeUpdate(null);
                            }
                        }
                    });
                }
            });
        } finally {
            // The connector is closed whether or not the work succeeded.
            connector.close();
        }

        // The trash node's cached child list is dropped after the commit so later reads reload it.
        // If an exception occurred, this step and the reply are skipped.
        MtdEngine.getValidNode(CoreConsts.TRASH_NODE_ID).dropChildrenCache();

        sendResult();
    }
}
