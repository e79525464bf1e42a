/*
 * min(): skips null, ignored and null-valued arguments. The first value kept chooses string or
 * double comparison for all the rest, and the smallest argument's original `TypedValue` is
 * returned, or null when none qualifies.
 */
package inform.agent.web.expr.eval.func;

import inform.agent.db.types.ValueCaster;
import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

/**
 * Формулы - min() - минимум - функция.
 */
public class WebMinEvaluator extends WebFunctionEvaluator {
	public WebMinEvaluator(Term term) {
		super(term);
	}

	public TypedValue evaluate() throws Exception {
		TypedValue value = null;
		String str = null;
		double num = 0.0;
		boolean isString = false;
		for (WebEvaluator arg : arguments) {
			if (arg == null || arg.isIgnored())
				continue;
			TypedValue v = arg.evaluate();
			if (v == null)
				continue;
			if (value == null) {
				value = v;
				// The mode is fixed here. For min(30, '4'), '4' is cast to 4.0 and wins; for
				// min('30', 4), "30" is below "4" as text and stays.
				if (isStringable(v.getType())) {
					str = ValueCaster.toString(v.getValue());
					isString = true;
				} else {
					num = ValueCaster.toDouble(v.getValue());
					isString = false;
				}
			} else if (isString) {
				String a = ValueCaster.toString(v.getValue());
				if (str.compareTo(a) > 0) {
					value = v;
					str = a;
				}
			} else {
				double a = ValueCaster.toDouble(v.getValue());
				// The comparison is strict, so among equal values the first one is kept.
				if (num > a) {
					value = v;
					num = a;
				}
			}
		}
		return value;
	}

	/**
	 * True if any argument is string-like, regardless of which comparison mode `evaluate` used.
	 */
	public boolean isStringType() throws Exception {
		for (WebEvaluator arg : arguments) {
			if (arg.isStringType())
				return true;
		}
		return false;
	}
}
