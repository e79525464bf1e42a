/*
 * Evaluates the plus operator: when the left operand's type counts as stringable, both values are
 * turned into text and joined into a STRING. Otherwise the base class converts both values to
 * doubles, and calcNumber adds them into a FLOAT.
 */
package inform.agent.web.expr.eval.op;

import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

public class WebAddEvaluator extends WebBinaryEvaluator
{
        public WebAddEvaluator(Term term, WebEvaluator left, WebEvaluator right)
        {
                super(term, left, right);
        }

        @Override
        protected TypedValue calc(TypedValue left, TypedValue right)
        {
                // Only the left operand's type chooses concatenation, and the right operand's type
                // is never checked.
                return isStringable(left.getType()) ?
                        new TypedValue(DataType.STRING, ValueCaster.toString(left.getValue()) + ValueCaster.toString(right.getValue())) : super.calc(left, right);
        }

        @Override
        protected TypedValue calcNumber(double left, double right)
        {
                // An infinite or NaN operand on either side yields null instead of a FLOAT, and
                // that null is what evaluate hands back to its caller.
                return Double.isInfinite(right) || Double.isNaN(right) || Double.isInfinite(left) || Double.isNaN(left) ?
                        null :
                        new TypedValue(DataType.FLOAT, Double.valueOf(left + right));
        }
}
