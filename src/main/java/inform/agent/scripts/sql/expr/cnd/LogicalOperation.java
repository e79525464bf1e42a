/*
 * An AND/OR operation that degrades gracefully when one side is ignored. It emits only the
 * surviving operand instead of hiding the whole expression.
 */
package inform.agent.scripts.sql.expr.cnd;

import inform.agent.expr.OperationTerm;
import inform.agent.scripts.sql.Query;

public class LogicalOperation extends BinaryOperation {

	public LogicalOperation(OperationTerm term, QueryEvaluator left, QueryEvaluator right) {
		super(term, left, right);
	}

	@Override
	public void generate(StringBuilder sql, Query query) throws Exception {
		// Example: A AND (ignored) generates just A, with no dangling AND.
		if (left.isIgnored()) {
			if (right.isIgnored()) { return; }
			right.generate(sql, query);
		} else if (right.isIgnored()) {
			left.generate(sql, query);
		} else {
			left.generate(sql, query);
			switch (term.getToken()) {
			case and:
				sql.append(" AND ");
				break;
			case or:
				sql.append(" OR ");
				break;
			default:
				throw new IllegalStateException();
			}
			right.generate(sql, query);
		}
	}

	@Override
	public boolean isIgnored() {
		// Unlike the base rule, the operation is hidden only when both operands are ignored (or
		// its own term is).
		return term.isIgnored() || left.isIgnored() && right.isIgnored();
	}
}
