/*
 * Wraps another evaluator in parentheses in the generated SQL and passes every other query through
 * to it. The brace's own term can also mark it ignored. In that case the value, subject,
 * aggregation and datasource queries report nothing.
 */
package inform.agent.scripts.sql.expr.cnd;

import inform.agent.expr.Term;
import inform.agent.scripts.sql.DatasourceUsage;
import inform.agent.scripts.sql.Query;

public class BraceEvaluator extends QueryEvaluator {

	/**
	 * Заключает выражение evaluator в скобки; term - элемент выражения,
	 * которому соответствуют скобки.
	 */
	public BraceEvaluator(Term term, QueryEvaluator evaluator) {
		super(term);
		this.evaluator = evaluator;
	}

	@Override
	public void generate(StringBuilder sql, Query query) throws Exception {
		sql.append('(');
		// The inner expression is written without its own ignored check at this level, so callers
		// decide on isIgnored before generating.
		evaluator.generate(sql, query);
		sql.append(')');
	}

	@Override
	public boolean hasNull() {
		return evaluator.hasNull();
	}

	@Override
	public boolean isMultipleValue() {
		return evaluator.isMultipleValue();
	}

	@Override
	public QueryValueEvaluator getValue() {
		if (isIgnored()) { return null; }
		return evaluator.getValue();
	}

	@Override
	public QuerySubjectEvaluator getSubject() {
		if (isIgnored()) { return null; }
		return evaluator.getSubject();
	}

	@Override
	public boolean isStringType() throws Exception {
		return evaluator.isStringType();
	}

	@Override
	public boolean isAggregative() {
		if (isIgnored()) { return false; }
		return evaluator.isAggregative();
	}

	@Override
	public void getDatasourceUsage(DatasourceUsage usage) {
		if (isIgnored()) { return; }
		evaluator.getDatasourceUsage(usage);
	}

	@Override
	public boolean isIgnored() {
		// The brace is ignored if its own term is, or if the wrapped expression has nothing to
		// show.
		return term.isIgnored() || evaluator.isIgnored();
	}

	private final QueryEvaluator evaluator;
}
