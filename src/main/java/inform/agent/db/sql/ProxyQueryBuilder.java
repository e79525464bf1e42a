/*
 * Generates SQL from a query's proxy node. It flags the node as a proxy, opens generation on the
 * query with this builder as the state, and writes the node's SELECT into a buffer.
 */
package inform.agent.db.sql;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryNode;

import java.io.IOException;

public class ProxyQueryBuilder extends QueryBuilder implements ISqlBuilderState
{
	public ProxyQueryBuilder(Query query)
	{
		super(query);
	}

	@Override
	public String getCurrentState()
	{
		return "";
	}

	@Override
	public String generate() throws IOException, InformException
	{
		QueryNode node = query.getProxyNode();

		assert node != null;

		node.isProxyNode = true;

		StringBuilder result = new StringBuilder();

		query.beginGenerate(this);
		try
		{
			node.generateSelect(result, null);
		}
		catch (InformException ex)
		{
			throw ex;
		}
		catch (Throwable ex)
		{
			query.throwError(ex);
		}
		finally
		{
			// Generation is always ended; a failure here is logged rather than thrown.
			try
			{
				query.endGenerate();
			}
			catch (Throwable e)
			{
				Core.logger.error(null, e);
			}
		}

		return result.toString();
	}
}
