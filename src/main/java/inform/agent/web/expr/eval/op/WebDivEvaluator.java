/*
 * Evaluates division on the doubles the base class produces and returns the quotient as a FLOAT.
 */
package inform.agent.web.expr.eval.op;

import inform.agent.db.types.DataType;
import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

public class WebDivEvaluator extends WebBinaryEvaluator
{
        public WebDivEvaluator(Term term, WebEvaluator left, WebEvaluator right)
        {
                super(term, left, right);
        }

        @Override
        protected TypedValue calcNumber(double left, double right)
        {
                // A zero divisor or an infinite or NaN operand yields null instead of Infinity or
                // NaN; for example 5 / 0 gives null and 5 / 2 gives 2.5.
                return right == 0 || Double.isInfinite(right) || Double.isNaN(right) || Double.isInfinite(left) || Double.isNaN(left) ?
                        null :
                        new TypedValue(DataType.FLOAT, Double.valueOf(left / right));
        }
}
