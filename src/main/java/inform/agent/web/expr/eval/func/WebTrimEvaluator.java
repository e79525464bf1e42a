/*
 * trim(): converts the first argument that is non-null and evaluates to non-null into text and
 * strips leading and trailing whitespace. The result is always typed `STRING`; later arguments are
 * not read, and with no usable argument the result is null.
 */
package inform.agent.web.expr.eval.func;

import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

/**
 * Функция trim (удаление начальных и конечных пробелов из строки)
 */
public class WebTrimEvaluator extends WebFunctionEvaluator	{
	public WebTrimEvaluator(Term term) {
		super(term);
	}
	
	public TypedValue evaluate() throws Exception {
		for (WebEvaluator arg : arguments) {
			if (arg == null)
				continue;
			TypedValue v = arg.evaluate();
			if (v == null)
				continue;
			// `ValueCaster` turns non-text values such as numbers into strings before trimming.
			String str = ValueCaster.toString(v.getValue());
			return new TypedValue(DataType.STRING, str.trim());
		}
		return null;
	}
	
	public boolean isStringType() throws Exception {
		return true;
	}
}
