/*
 * Placeholder node that is always ignored. Its `evaluate` throws `IllegalStateException`, so any
 * parent must check `isIgnored` before evaluating it.
 */
package inform.agent.web.expr.eval;

import inform.agent.expr.Term;
import inform.agent.web.utils.TypedValue;

public class WebIgnoredEvaluator extends WebEvaluator {
	public WebIgnoredEvaluator(Term term) {
		super(term);
	}

	@Override
	public TypedValue evaluate() throws Exception {
		throw new IllegalStateException();
	}

	public boolean isStringType() throws Exception {
		return false;
	}

	@Override
	public boolean isIgnored() {
		return true;
	}
}
