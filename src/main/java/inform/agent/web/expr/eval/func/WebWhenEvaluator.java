/*
 * when(condition, value): gives value's result only when the condition is non-null and casts to
 * true, and null otherwise. Fewer than two arguments give null, and arguments past the second are
 * not used by `evaluate`.
 */
package inform.agent.web.expr.eval.func;

import inform.agent.db.types.ValueCaster;
import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

/**
 * Формулы - when() - следует ли выдавать X исходя из условия Y.
 */
public class WebWhenEvaluator extends WebFunctionEvaluator {
	public WebWhenEvaluator(Term term) {
		super(term);
	}

	public TypedValue evaluate() throws Exception {
		if (arguments.size() < 2)
			return null;
		WebEvaluator condition = arguments.get(0);
		if (condition == null)
			return null;
		TypedValue c = condition.evaluate();
		if (c == null)
			return null;
		// The condition is cast to boolean, so non-boolean condition values also decide the
		// outcome through `ValueCaster`.
		if (!ValueCaster.toBoolean(c.getValue()))
			return null;
		WebEvaluator result = arguments.get(1);
		if (result == null)
			return null;
		return result.evaluate();
	}
	
	public boolean isStringType() throws Exception {
		if (arguments.size() < 2)
			return false;
		// Every argument, the condition and any extras included, is evaluated here. The result is
		// true if any non-ignored argument that evaluates to non-null is string-like.
		for (WebEvaluator arg : arguments) {
			if (arg == null || arg.isIgnored())
				continue;
			TypedValue v = arg.evaluate();
			if (v == null)
				continue;
			if (arg.isStringType())
				return true;
		}
		return false;
	}
}
