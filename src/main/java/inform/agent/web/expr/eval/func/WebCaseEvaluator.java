/*
 * case(): returns the first argument, in order, that is neither null nor ignored and that
 * evaluates to non-null; it returns null if none qualifies. For example, case(emptyField, 'x', 5)
 * gives 'x'.
 */
package inform.agent.web.expr.eval.func;

import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

/**
 * Формулы - case() - выбор первого определенного результата.
 */
public class WebCaseEvaluator extends WebFunctionEvaluator {
	public WebCaseEvaluator(Term term) {
		super(term);
	}

	public TypedValue evaluate() throws Exception {
		for (WebEvaluator arg : arguments) {
			if (arg != null && !arg.isIgnored()) {
				TypedValue v = arg.evaluate();
				if (v != null)
					return v;
			}
		}
		return null;
	}

	/**
	 * The arguments are evaluated again to find the same one `evaluate` would pick, and that
	 * argument's type decides. If none qualifies, the result is false.
	 */
	public boolean isStringType() throws Exception {
		for (WebEvaluator arg : arguments) {
			if (arg != null && !arg.isIgnored()) {
				TypedValue v = arg.evaluate();
				if (v != null)
					return arg.isStringType();
			}
		}
		return false;
	}
}
