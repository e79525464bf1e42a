/*
 * A binary node with no operator of its own. It writes its present, non-ignored operands one after
 * another. Either operand may be null, and each method checks for null before using it.
 */
package inform.agent.scripts.sql.expr.cnd;

import inform.agent.expr.OperationTerm;
import inform.agent.scripts.sql.DatasourceUsage;
import inform.agent.scripts.sql.Query;

public class NopEvaluator extends BinaryOperation {

	public NopEvaluator(OperationTerm term, QueryEvaluator left, QueryEvaluator right) {
		super(term, left, right);
	}

	@Override
	public void generate(StringBuilder sql, Query query) throws Exception {
		if (isIgnored()) { return; }
		if ((left != null) && (!left.isIgnored())) {
			left.generate(sql, query);
		}
		if ((right != null) && (!right.isIgnored())) {
			right.generate(sql, query);
		}
	}

	@Override
	public boolean isIgnored() {
		if (term.isIgnored()) { return true; }
		// With no operands at all there is nothing to emit.
		if ((left == null) && (right == null)) { return true; }
		// The node counts as ignored only when every present operand is ignored.
		if (((left == null) || left.isIgnored()) && ((right == null) || right.isIgnored())) { return true; }
		return false;
	}

	@Override
	public boolean isStringType() throws Exception {
		// A string type on either present side makes the node string typed.
		return ((left != null) && left.isStringType()) || ((right != null) && right.isStringType());
	}

	@Override
	public void getDatasourceUsage(DatasourceUsage usage) {
		if (isIgnored()) { return; }
		if (left != null) { left.getDatasourceUsage(usage); }
		if (right != null) { right.getDatasourceUsage(usage); }
	}

	@Override
	public boolean isAggregative() {
		if (isIgnored()) { return false; }
		return ((left != null) && left.isAggregative()) || ((right != null) && right.isAggregative());
	}
}
