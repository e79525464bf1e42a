/*
 * Placeholder evaluator that is always ignored. It stands in for parts of an expression that must
 * produce no SQL, so every enclosing evaluator skips it.
 */
package inform.agent.scripts.sql.expr.cnd;

import inform.agent.scripts.sql.DatasourceUsage;
import inform.agent.scripts.sql.Query;

public class QueryIgnoredEvaluator extends QueryEvaluator {

	public QueryIgnoredEvaluator() {
		// No term is attached; isIgnored is overridden so the null term is never read.
		super(null);
	}

	@Override
	public void generate(StringBuilder sql, Query query) throws Exception {
		// Reaching generate means a caller skipped the isIgnored check, so this is treated as an
		// illegal state.
		throw new IllegalStateException();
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
	public boolean isIgnored() {
		return true;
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
	public boolean isStringType() throws Exception {
		return false;
	}

	@Override
	public boolean isAggregative() {
		return false;
	}

	@Override
	public void getDatasourceUsage(DatasourceUsage usage) {
	}
}
