/*
 * Combines two child evaluators with the and/or token of an operation term into one boolean node
 * of an expression tree. Ignored children drop out: execute evaluates only the side that is not
 * ignored, and the node itself counts as ignored when its own term is ignored or both children
 * are. afterLoad hands the loaded table down to both children, so preparing the root prepares the
 * whole tree.
 */
package inform.agent.scripts.expr;

import inform.agent.expr.OperationTerm;
import inform.agent.scripts.ServerSideTable;

public class SSTableOperation extends SSTableEvaluator
{
	
	
	//==========================================================================
	public SSTableOperation(OperationTerm term, SSTableEvaluator left, SSTableEvaluator right)
	{
		super(term);
		this.left = left;
		this.right = right;
	}
	
	

	//==========================================================================
	@Override
	public boolean isIgnored() 
	{
		return 
			term.isIgnored() 
			|| (left.isIgnored() && right.isIgnored());
	}
	

	
	//==========================================================================
	@Override
	public boolean isStringType() throws Exception
	{
		// The combined result is string-typed as soon as either side is.
		return (left.isStringType() || right.isStringType());
	}
	
	

	//==========================================================================
	@Override
	public boolean execute() throws Exception
	{
		// An ignored node reports true without evaluating either side.
		if(isIgnored())
		{
			return true;
		}
		if(left.isIgnored())
		{
			return right.execute();
		}
		if(right.isIgnored())
		{
			return left.execute();
		}
		
		// && and || short-circuit, so the right side runs only when the left does not settle the
		// result; any token other than and/or yields false.
		switch(term.getToken())
		{
		case and:
			return (left.execute() && right.execute());
		case or:
			return (left.execute() || right.execute());
		default:
			return false;
		}
	}
	
	

	//==========================================================================
	@Override
	public void afterLoad(ServerSideTable ssTable) 
	{
		// Null children are skipped here.
		if(left != null)
		{
			left.afterLoad(ssTable);
		}
		if(right != null)
		{
			right.afterLoad(ssTable);
		}
	}
	
	

	//==========================================================================
	protected final SSTableEvaluator left;
	protected final SSTableEvaluator right;
}
