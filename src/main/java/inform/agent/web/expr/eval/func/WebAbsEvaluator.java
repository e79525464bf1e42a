package inform.agent.web.expr.eval.func;

import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

/**
 * Функция abs (абсолютное значение) - операция.
 */
public class WebAbsEvaluator extends WebFunctionEvaluator {
	public WebAbsEvaluator(Term term) {
		super(term);
	}

	/**
	 * Вычисление функции.
	 * @return TypedValue с абсолютным значением первого аргумента или null
	 * @throws Exception любая сбойная ситуация
	 */
	public TypedValue evaluate() throws Exception {
		// Only the first argument counts; the result is always FLOAT, e.g. abs(-3) gives 3.0.
		if (arguments.isEmpty())
			return null;
		WebEvaluator webEvaluator = arguments.get(0);
		if (webEvaluator == null)
			return null;
		TypedValue v = webEvaluator.evaluate();
		if (v == null)
			return null;
		return new TypedValue(DataType.FLOAT, Double.valueOf(Math.abs(ValueCaster.toDouble(v.getValue()))));
	}

	public boolean isStringType() throws Exception {
		return false;
	}
}
