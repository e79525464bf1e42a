/*
 * Evaluates the remainder operator on the doubles the base class produces and returns the result
 * as a FLOAT.
 */
package inform.agent.web.expr.eval.op;

import inform.agent.db.types.DataType;
import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

public class WebModEvaluator extends WebBinaryEvaluator
{
        public WebModEvaluator(Term term, WebEvaluator left, WebEvaluator right)
        {
                super(term, left, right);
        }

        @Override
        protected TypedValue calcNumber(double left, double right)
        {
                // Java's % on doubles keeps the dividend's sign, so -7 % 3 gives -1.0. A zero
                // divisor or an infinite or NaN operand yields null.
                return right == 0 || Double.isInfinite(right) || Double.isNaN(right) || Double.isInfinite(left) || Double.isNaN(left) ?
                        null :
                        new TypedValue(DataType.FLOAT, Double.valueOf(left % right));
        }
}
