/*
 * Reads a dataset column's available value, tagged with the column's data type.
 */
package inform.agent.web.expr.eval;

import inform.agent.scripts.DatasetField;
import inform.agent.web.expr.WebFieldTerm;
import inform.agent.web.utils.TypedValue;

public class WebFieldEvaluator extends WebEvaluator {
	public WebFieldEvaluator(WebFieldTerm term) {
		super(term);
		// The field is captured once at construction, so a later `setField` on the term is not
		// seen until the expression is compiled again.
		field = term.getField();
	}

	public TypedValue evaluate() throws Exception {
		// An unresolved field yields null, which case, min, max and when treat as "no value".
		if (field == null) {
			return null;
		} else {
			return new TypedValue(field.getDataType(), field.getAvailableValue());
		}
	}

	public boolean isStringType() throws Exception {
		return isStringable(field.getDataType());
	}

	public boolean isIgnored() {
		return term.isIgnored();
	}

	private final DatasetField field;
}
