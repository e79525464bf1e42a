/*
 * Evaluates the comparison and like operators to a BOOLEAN. calc chooses a string comparison when
 * the left value's type is stringable or the token is like or notLike. Otherwise it compares the
 * two values as toNumberSilent doubles. Both helpers switch on the term's token to pick the test.
 */
package inform.agent.web.expr.eval.op;

import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.expr.Expression;
import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

public class WebCompareEvaluator extends WebBinaryEvaluator
{
        public WebCompareEvaluator(Term term, WebEvaluator left, WebEvaluator right)
        {
                super(term, left, right);
        }

                @Override
                protected TypedValue calc(TypedValue left, TypedValue right)
                {
                        // like and notLike always take the string path, so numeric operands are
                        // compared by their text.
                        boolean value = isStringable(left.getType()) || term.getToken() == Expression.Token.like || term.getToken() == Expression.Token.notLike ?
                                evaluateString(ValueCaster.toString(left.getValue()), ValueCaster.toString(right.getValue())) :
                                evaluateNumber(toNumberSilent(left.getValue()), toNumberSilent(right.getValue()));
                        return new TypedValue(DataType.BOOLEAN, Boolean.valueOf(value));
                }

        @Override
        protected TypedValue calcNumber(double left, double right)
        {
                return null;
        }

        boolean evaluateString(String left, String right)
        {
                // String.compareTo orders by UTF-16 code unit and is case-sensitive, so "10" is
                // less than "9" and "B" is less than "a".
                int code = left.compareTo(right);
                switch (term.getToken())
                {
                        case equal:
                                return code == 0;
                        case notEqual:
                                return code != 0;
                        case less:
                                return code < 0;
                        case lessEqual:
                                return code <= 0;
                        case greater:
                                return code > 0;
                        case greaterEqual:
                                return code >= 0;
                        case like:
                                // Containment is tested in both directions, so "abc" like "b" and
                                // "b" like "abc" are both true. An empty string on either side
                                // always matches.
                                return left.contains(right) || right.contains(left);
                        case notLike:
                                // The exact negation of the like test above.
                                return !left.contains(right) && !right.contains(left);
                        default:
                                // Any token not listed here yields false instead of raising an
                                // error.
                                return false;
                }
        }

        boolean evaluateNumber(double left, double right)
        {
                switch (term.getToken())
                {
                        case equal:
                                // These are double comparisons, so NaN on either side makes every
                                // test false except notEqual, which is true.
                                return left == right;
                        case notEqual:
                                return left != right;
                        case less:
                                return left < right;
                        case lessEqual:
                                return left <= right;
                        case greater:
                                return left > right;
                        case greaterEqual:
                                return left >= right;
                        default:
                                return false;
                }
        }
}
