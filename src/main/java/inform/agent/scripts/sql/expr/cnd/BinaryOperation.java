/*
 * Emits a binary arithmetic or logical expression as SQL: left operand, operator symbol, right
 * operand. No parentheses are added, so grouping depends on enclosing BraceEvaluators. The node is
 * treated as ignored, and contributes nothing, when its term or either operand is ignored.
 * Subclasses reuse the operands and override that rule.
 */
package inform.agent.scripts.sql.expr.cnd;

import inform.agent.expr.OperationTerm;
import inform.agent.scripts.sql.DatasourceUsage;
import inform.agent.scripts.sql.Query;

public class BinaryOperation extends QueryEvaluator {

	public BinaryOperation(OperationTerm term, QueryEvaluator left, QueryEvaluator right) {
		super(term);
		this.left = left;
		this.right = right;
	}

	@Override
	public void generate(StringBuilder sql, Query query) throws Exception {
		if (isIgnored()) { return; }
		left.generate(sql, query);
		// Tokens outside the listed set throw, so new operators must be added here or handled by a
		// subclass.
		switch (term.getToken()) {
		case add:
			// Addition becomes string concatenation through the database's own operator when
			// either side is a string.
			if (isStringType()) {
				sql.append(query.getDatabaseCaps().concatOperator);
			} else {
				sql.append('+');
			}
			break;
		case sub:
			sql.append('-');
			break;
		case mul:
			sql.append('*');
			break;
		case div:
			sql.append('/');
			break;
		case mod:
			sql.append('%');
			break;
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

	@Override
	public boolean hasNull() {
		return false;
	}

	@Override
	public boolean isMultipleValue() {
		return false;
	}

	@Override
	public QueryValueEvaluator getValue() {
		return null;
	}

	@Override
	public QuerySubjectEvaluator getSubject() {
		return null;
	}

	@Override
	public boolean isStringType() throws Exception {
		return left.isStringType() || right.isStringType();
	}

	@Override
	public boolean isAggregative() {
		if (isIgnored()) { return false; }
		return left.isAggregative() || right.isAggregative();
	}

	@Override
	public void getDatasourceUsage(DatasourceUsage usage) {
		if (isIgnored()) { return; }
		left.getDatasourceUsage(usage);
		right.getDatasourceUsage(usage);
	}

	@Override
	public boolean isIgnored() {
		// Dropping either operand would leave a dangling operator, so one ignored side hides the
		// whole expression.
		return term.isIgnored() || left.isIgnored() || right.isIgnored();
	}

	protected final QueryEvaluator left;
	protected final QueryEvaluator right;
}
