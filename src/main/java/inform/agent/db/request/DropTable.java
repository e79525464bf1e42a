/*
 * Drops the physical table behind a table node. It refuses when the agent is read-only, and it
 * requires DELETE_DATA on the node. After the DROP it records a DROP_TABLE audit entry on the same
 * connection, commits, closes the connection, logs the user and node, and sends an empty result.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbTable;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.TableNode;

public class DropTable extends Request {

	public DropTable(RequestHeader rq){
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		// In read-only mode the request gets an error reply, not an exception, before any node
		// lookup.
		if (Ini.ReadonlyMode){
			sendError("Агент запущен в режиме только для чтения!", "");
			return;
		}

		double tableId = getNodeID();
		TableNode node = getNode(tableId, TableNode.class);
		checkAccess(node, AccessMask.DELETE_DATA);
		TableDescriptor td = node.getDescriptor();
		// The table must have a physical name before any connection is opened.
		if (td.urawnamed()) throw new InformException("Таблица не имеет физического имени");
		// The database comes from the descriptor's DB id, not from the request node.
		DatabaseDescriptor dd = DatabaseDescriptor.getDatabase(td.getDbId());
		DatabaseConnection connection = dd.connect(this, "rq:DropTable");
		try{
			DbTable table = connection.openScheme().getTable(null, td.getRawName());
			if (table==null) throw new InformException(String.format("Таблица [%s] отсутствует в БД", td.getRawName()));
			Statement statement = connection.createStatement();
			try{
				// The full name is taken before the drop so that the DDL log can still name the
				// table.
				String tableName = table.fullName();
				table.drop(null, statement);
				Restructure.DDL_LOGGER.log(td, "удалена таблица из БД %s", tableName);

			}finally {
				// The statement is closed even if the drop throws. In that case the audit and the
				// commit are never reached.
				statement.close();
			}

			// The audit entry is flushed before commit on the same connection, so the commit
			// covers it as well.
			TableDataAudit audit = new TableDataAudit(ssContext, connection, getUserID(), 0.0, 0.0, 0.0, getSessionID());
			audit.registrateModification(td, 0.0, AuditModification.DROP_TABLE);
			audit.flush();

			connection.commit();
		}finally{
			connection.close();
		}

		// This is logged only after a successful commit and close.
		Core.logger.info("Удаление физической таблицы (node: {} user: {})",
									NumberConverter.doubleToString(tableId),
									NumberConverter.doubleToString(getUserID()));

		sendResult();
	}

}
