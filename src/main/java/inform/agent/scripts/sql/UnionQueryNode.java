/*
 * A child root node used for a union that increments its parent's union count when constructed.
 */
package inform.agent.scripts.sql;

public class UnionQueryNode extends RootQueryNode
	{
	public UnionQueryNode (Query query, RootQueryNode parentNode)
		{
		super (query, parentNode);
		parentNode.unionCreated ();				
		}
	}
