package inform.agent.web.expr.eval.func;

import inform.agent.db.types.DataType;
import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

/**
 * Функция roundTo (округление до ближайшего целого) - операция.
 */
public class WebRoundToEvaluator extends WebFunctionEvaluator {
	public WebRoundToEvaluator(Term term) {
		super(term);
	}

	/**
	 * Uses the first non-null argument; adding 0.5 then flooring rounds half up,
	 * e.g. 2.5 gives 3.0, and -2.5 gives -2.0.
	 */
	public TypedValue evaluate() throws Exception {
		for (WebEvaluator arg : arguments) {
			if (arg == null)
				continue;
			TypedValue v = arg.evaluate();
			if (v == null)
				continue;
			return new TypedValue(DataType.FLOAT, Double.valueOf((long)Math.floor(toNumberSilent(v.getValue()) + 0.5)));
		}
		return null;
	}
	
	public boolean isStringType() throws Exception {
		return false;
	}
}
