/*
 * Evaluates multiplication on the doubles the base class produces and returns the product as a
 * FLOAT.
 */
package inform.agent.web.expr.eval.op;

import inform.agent.db.types.DataType;
import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

public class WebMulEvaluator extends WebBinaryEvaluator
{
        public WebMulEvaluator(Term term, WebEvaluator left, WebEvaluator right)
        {
                super(term, left, right);
        }

        @Override
        protected TypedValue calcNumber(double left, double right)
        {
                // An infinite or NaN operand yields null; finite operands multiply normally, so
                // 2.5 * 4 gives 10.0.
                return Double.isInfinite(right) || Double.isNaN(right) || Double.isInfinite(left) || Double.isNaN(left) ?
                        null :
                        new TypedValue(DataType.FLOAT, Double.valueOf(left * right));
        }
}
