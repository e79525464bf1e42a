/*
 * Refreshes the statistics of the table named by the request node, running SQL that the database's
 * caps build for that table. The statement runs on a connection from a ConnectionManager created
 * without a session and is then committed. The connection and the manager are closed in finally
 * blocks, and no result data is sent.
 */
package inform.agent.db.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Statement;

public class GatherTableStats extends Request {

	public GatherTableStats(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable 
	{
		double tableId = getTranslatedNodeID();
		TableDescriptor table = TableDescriptor.get(tableId);
		DatabaseDescriptor database = table.getDatabaseDescriptor();

		String sql = database.getDatabaseType().caps().g_gatherTableStatsSQL(database, table);
		
		ConnectionManager connectionManager = new ConnectionManager(null, "GatherTableStats");
		try {
			// The connection is looked up by the table's database node id, not by the table id.
			DatabaseConnection connection = connectionManager.getConnection(database.getNodeId(), "GatherTableStats");
			try {
				Statement statement = connection.createStatement();
				statement.execute(null, sql);
				connection.commit();
			} finally {
				connection.close();
			}
        } finally {
        	connectionManager.release();
        }
	}
}
