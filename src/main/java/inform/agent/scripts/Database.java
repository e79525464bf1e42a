/*
 * Exposes one database node to Rhino scripts as a "Database" object with a constant id, the lazily
 * resolved properties type, scheme and auditScheme, and functions that create SQL and callable
 * statements bound to the owning task and node id. The three property getters share one cached
 * lookup that runs on first use and is never repeated. The object is also a DoubleHash entry keyed
 * by the node id.
 */
package inform.agent.scripts;

import inform.adt.collections.DoubleHash;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;

import java.sql.SQLException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Database extends ScriptableObject implements DoubleHash.Entry
{
	private Task task;
	private final double nodeId;

	public Database(Task task, double dbId)
	{
		this.task = task;
		nodeId = dbId;
		// The id is fixed at construction; type, scheme and auditScheme are bound by Rhino to the
		// getType/getScheme/getAuditScheme getters, and there are no setters.
		putConstProperty(this, "id", nodeId);
		defineProperty("type", getClass(), 0);
		defineProperty("scheme", getClass(), 0);
		defineProperty("auditScheme", getClass(), 0);
		defineFunctionProperties(availableJSMethods, Database.class, 0);
	}

	@Override
	public String getClassName()
	{
		return "Database";
	}

	public Scriptable createSqlStatement() throws SQLException
	{
		return new SqlStatement(task, nodeId);
	}

	public Scriptable createCallableStatement() throws SQLException
	{
		return new CallableStatement(task, nodeId);
	}

	@Override
	public double key()
	{
		return nodeId;
	}

	private void updateDatabaseProps()
	{
		// The cache flag is set before any lookup, so a failed lookup (id 0, unknown node,
		// non-database node, null descriptor) stays cached as type -1 with null schemes.
		if (!isActualDatabaseProps) {
			databaseType = -1;
			scheme = null;
			auditScheme = null;
			isActualDatabaseProps = true;
			if (nodeId == 0)
				return;
			DatabaseDescriptor descriptor;
			// Id 2 is resolved through DatabaseDescriptor.getMetabase() instead of the metadata
			// node tree.
			if (nodeId == 2)
				descriptor = DatabaseDescriptor.getMetabase();
			else {
				Node node = MtdEngine.getNode(nodeId);
				if (node == null)
					return;
				if (!(node instanceof DatabaseNode))
					return;
				descriptor = ((DatabaseNode)node).getDescriptor();
			}
			if (descriptor == null)
				return;
			scheme = descriptor.getScheme();
			auditScheme = descriptor.getAuditScheme();
			DatabaseType dt = descriptor.getDatabaseType();
			// Scripts see ORACLE_ODBC as plain ORACLE, so both report the same type ordinal.
			if (dt == DatabaseType.ORACLE_ODBC)
				dt = DatabaseType.ORACLE;
			databaseType = dt.ordinal();
		}
	}

	public int getType()
	{
		updateDatabaseProps();
		return databaseType;
	}

	public String getScheme()
	{
		updateDatabaseProps();
		return scheme;
	}

	public String getAuditScheme()
	{
		updateDatabaseProps();
		return auditScheme;
	}

	private boolean isActualDatabaseProps = false;
	private int databaseType;
	private String scheme;
	private String auditScheme;

	private static final String[] availableJSMethods = {
			"createSqlStatement",
			"createCallableStatement",
	};
}
