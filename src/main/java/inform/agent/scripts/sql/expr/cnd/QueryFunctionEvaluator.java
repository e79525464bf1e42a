/*
 * Base for SQL function calls. It holds the argument evaluators added during parsing, and
 * subclasses do the generation. The function is treated as ignored when its term is ignored, when
 * it has no arguments, or when every argument is ignored. Its datasource usage is the union of its
 * arguments' usage.
 */
package inform.agent.scripts.sql.expr.cnd;

import inform.agent.expr.AbstractEvaluator;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.DatasourceUsage;

import java.util.ArrayList;

public abstract class QueryFunctionEvaluator extends
		QueryEvaluator {

	public QueryFunctionEvaluator(Term term) {
		super(term);
	}
	
	@Override
	public void addArgument(AbstractEvaluator evaluator) {
		// Arguments must be QueryEvaluator instances; any other evaluator fails the cast here.
		arguments.add((QueryEvaluator) evaluator);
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
		if (isIgnored()) { return; }
		for (QueryEvaluator arg : arguments) {
			arg.getDatasourceUsage(usage);
		}
	}

	@Override
	public boolean isIgnored() {
		if (term.isIgnored()) { return true; }
		// A call with no arguments counts as ignored.
		if (arguments.isEmpty()) { return true; }
		for (QueryEvaluator arg : arguments) {
			// A single remaining argument is enough to keep the function.
			if (!arg.isIgnored()) { return false; }
		}
		return true;
	}

	protected final ArrayList<QueryEvaluator> arguments = new ArrayList<QueryEvaluator>();
}
