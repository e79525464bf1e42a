/*
 * Fixed-value leaf: wraps a literal, parameter or constant into one `TypedValue` at construction
 * and returns that same object from every `evaluate`. String typing comes from the stored type.
 */
package inform.agent.web.expr.eval;

import inform.agent.db.types.DataType;
import inform.agent.expr.ConstantTerm;
import inform.agent.expr.ParameterTerm;
import inform.agent.expr.Term;
import inform.agent.expr.ValueTerm;
import inform.agent.scripts.Constant;
import inform.agent.scripts.Parameter;
import inform.agent.web.utils.TypedValue;

public class WebValueEvaluator extends WebEvaluator {
	public WebValueEvaluator(Term term, DataType dataType, Object value) {
		super(term);
		this.value = new TypedValue(dataType, value);
	}

	public WebValueEvaluator(ValueTerm term) {
		this(term, term.getType(), term.getValue());
	}

	/**
	 * The parameter's value is read here, not in `evaluate`. It stays current only because
	 * `WebExpression.evaluate` recompiles on every call.
	 */
	public WebValueEvaluator(ParameterTerm term) {
		super(term);
		Parameter p = term.getParameter();
		value = new TypedValue(p.getDataType(), p.getValue());
	}

	/**
	 * As with parameters, the constant's type and value are captured when the node is built.
	 */
	public WebValueEvaluator(ConstantTerm term) {
		super(term);
		Constant c = term.getConstant();
		value = new TypedValue(c.getDataType(), c.getValue());
	}

	@Override
	public boolean isIgnored() {
		return term.isIgnored();
	}

	@Override
	public TypedValue evaluate() throws Exception {
		return value;
	}

	public boolean isStringType() throws Exception {
		return isStringable(value.getType());
	}

	private final TypedValue value;
}
