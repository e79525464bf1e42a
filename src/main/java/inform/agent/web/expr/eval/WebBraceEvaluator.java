/*
 * Parenthesised sub-expression: evaluation and string typing pass straight to the inner evaluator.
 * The node counts as ignored when either the bracket's own term or the inner node is ignored.
 */
package inform.agent.web.expr.eval;

import inform.agent.expr.Term;
import inform.agent.web.utils.TypedValue;

public class WebBraceEvaluator extends WebEvaluator {
	public WebBraceEvaluator(Term term, WebEvaluator evaluator) {
		super(term);
		this.evaluator = evaluator;
	}

	@Override
	public TypedValue evaluate() throws Exception {
		return evaluator.evaluate();
	}

	public boolean isStringType() throws Exception {
		return evaluator.isStringType();
	}

	@Override
	public boolean isIgnored() {
		return term.isIgnored() || evaluator.isIgnored();
	}

	private final WebEvaluator evaluator;
}
