/*
 * Turns a QueryInlineTerm into SQL by writing its raw text straight into the statement. It has no
 * value, subject, datasource use or aggregation of its own. Only the term's ignored flag controls
 * whether anything is written.
 */
package inform.agent.scripts.sql.expr.cnd;

import inform.agent.scripts.sql.DatasourceUsage;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.QueryInlineTerm;

public class InlineEvaluator extends QueryEvaluator {

	public InlineEvaluator(QueryInlineTerm term) {
		super(term);
		// The term is kept with its specific type so generate can reach getInlineText.
		this.term = term;
	}

	@Override
	public void generate(StringBuilder sql, Query query) throws Exception {
		if (isIgnored()) { return; }
		// Spaces on both sides keep the raw text from fusing with neighbouring SQL tokens.
		sql.append(' ').append(term.getInlineText()).append(' ');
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
		return false;
	}

	@Override
	public boolean isAggregative() {
		return false;
	}

	@Override
	public void getDatasourceUsage(DatasourceUsage usage) {
	}

	@Override
	public boolean isIgnored() {
		return term.isIgnored();
	}

	private final QueryInlineTerm term;
}
