/*
 * Represents one view of a schema; columns come from the shared superclass, and dropping runs DROP
 * VIEW on its full name.
 */
package inform.agent.db.schema;

import inform.agent.db.connect.Statement;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

public class DbView extends DbColumnable
{

	public DbView(String name, DbScheme scheme)
	{
		super(name, scheme);
	}

	@Override
	protected void internal_drop(SSContext ssContext, Statement statement) throws SQLException
	{
		statement.execute(ssContext, "DROP VIEW " + fullName());
	}

}
