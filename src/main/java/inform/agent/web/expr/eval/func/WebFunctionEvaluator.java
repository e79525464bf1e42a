/*
 * Base of function evaluators: holds the argument nodes in call order, filled by `addArgument`. A
 * function is ignored when its own term is ignored or when every argument is ignored.
 */
package inform.agent.web.expr.eval.func;

import inform.agent.expr.AbstractEvaluator;
import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;

import java.util.ArrayList;

public abstract class WebFunctionEvaluator extends WebEvaluator {
	public WebFunctionEvaluator(Term term) {
		super(term);
	}

	public void addArgument(AbstractEvaluator evaluator) {
		// A node that is not a `WebEvaluator` fails this cast with `ClassCastException`.
		arguments.add((WebEvaluator) evaluator);
	}

	@Override
	public boolean isIgnored() {
		if (term.isIgnored())
			return true;
		// With no arguments the loop is skipped, so the function counts as ignored.
		for (WebEvaluator arg : arguments) {
			if (!arg.isIgnored())
				return false;
		}
		return true;
	}

	protected final ArrayList<WebEvaluator> arguments = new ArrayList<WebEvaluator>();
}
