/*
 * Base of the web evaluator tree: each node computes its result as a `TypedValue`, with subclasses
 * using null for "no value".
 */
package inform.agent.web.expr.eval;

import inform.agent.expr.AbstractEvaluator;
import inform.agent.expr.Term;
import inform.agent.web.utils.TypedValue;

public abstract class WebEvaluator extends AbstractEvaluator {
	public WebEvaluator(Term term) {
		super(term);
	}

	public abstract TypedValue evaluate() throws Exception;
}
