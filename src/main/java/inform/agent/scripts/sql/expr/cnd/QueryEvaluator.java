package inform.agent.scripts.sql.expr.cnd;

import inform.agent.expr.AbstractEvaluator;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.DatasourceUsage;
import inform.agent.scripts.sql.Query;

/**
 * Base of all SQL condition evaluators; each node appends its own SQL and reports types and used
 * datasources.
 */
public abstract class QueryEvaluator extends AbstractEvaluator {

	protected QueryEvaluator(Term term) {
		super(term);
	}

	/**
	 * Appends the SQL text of the expression to sql.
	 */
	public abstract void generate(StringBuilder sql, Query query) throws Exception;

	/**
	 * Like generate except the resulting expression text must be a
	 * string.
	 */
	public void generateAsString(StringBuilder sql, Query query) throws Exception {
		generate(sql, query);
	}

	/**
	 * Default LIKE generation ignores the wildcard flags and returns null.
	 */
	public String generateLike(StringBuilder sql, Query query,
			boolean leftLike, boolean rightLike) throws Exception {
		generate(sql, query);
		return null;
	}

	public void generateExceptForNull(StringBuilder sql, Query query) throws Exception {
		generate(sql, query);
	}

	/**
	 * No-op hooks here; only value evaluators that hold lists have something to compact.
	 */
	public void compactNonNullValues(boolean findMin,
			boolean ignoreCase, String tokenAsString) throws Exception {
	}

	public void compactNullValues() throws Exception {
	}

	public abstract boolean hasNull();

	public abstract boolean isMultipleValue();

	/**
	 * Возвращает значение этого выражения, если оно значение; для оператора
	 * метод возвращает null.
	 */
	public abstract QueryValueEvaluator getValue();

	public abstract QuerySubjectEvaluator getSubject();

	public abstract boolean isAggregative();

	public abstract void getDatasourceUsage(DatasourceUsage usage);
}
