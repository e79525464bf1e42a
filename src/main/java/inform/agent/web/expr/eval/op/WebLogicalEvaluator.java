/*
 * Evaluates and/or over two child evaluators to a BOOLEAN, handling missing and ignored operands
 * before any evaluation. A missing operand makes and false and reduces or to the other side. An
 * ignored operand is dropped, and the other side's result is returned as it stands; if both are
 * ignored, the result is true. Otherwise left() evaluates the left side first and reaches the
 * right side only when the token needs it.
 */
package inform.agent.web.expr.eval.op;

import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.expr.Expression;
import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

public class WebLogicalEvaluator extends WebEvaluator
{
        private static final TypedValue falseValue = new TypedValue(DataType.BOOLEAN, false);
        private static final TypedValue trueValue = new TypedValue(DataType.BOOLEAN, true);
        final WebEvaluator left;
        final WebEvaluator right;

        public WebLogicalEvaluator(Term term, WebEvaluator left, WebEvaluator right)
        {
                super(term);
                this.left = left;
                this.right = right;
        }

        @Override
        public TypedValue evaluate() throws Exception
        {
                // Examples: a null left with or gives the right side as a boolean, and two null
                // children give false whatever the token. The ignored-operand branches return the
                // child's result unconverted, so it can be null or non-boolean, unlike the
                // branches wrapped in toBoolean.
                return left == null ? (right == null || term.getToken() == Expression.Token.and ? falseValue : toBoolean(right.evaluate())) :
                        right == null ? (term.getToken() == Expression.Token.and ? falseValue : toBoolean(left.evaluate())) :
                                left.isIgnored() ? (right.isIgnored() ? trueValue : right.evaluate()) :
                                        right.isIgnored() ? left.evaluate() : toBoolean(left(right));
        }

        // Short-circuit evaluation of the left operand, falling through to the right one when needed
        private TypedValue left(WebEvaluator right) throws Exception
        {
                TypedValue typedValue = left.evaluate();
                switch (term.getToken())
                {
                        case or:
                                // A null or false left value makes or depend on the right value,
                                // which is returned unconverted; a true left value skips the right
                                // side entirely.
                                return typedValue == null || !ValueCaster.toBoolean(typedValue.getValue()) ? right.evaluate() : trueValue;
                        case and:
                                // and mirrors this: a null or false left value gives false without
                                // evaluating the right side.
                                return typedValue == null || !ValueCaster.toBoolean(typedValue.getValue()) ? falseValue : right.evaluate();
                        default:
                                return falseValue;
                }
        }

        private static TypedValue toBoolean(TypedValue typedValue)
        {
                // Maps null to false and any other value through ValueCaster.toBoolean, always
                // returning one of the two shared constants.
                return typedValue == null ? falseValue : ValueCaster.toBoolean(typedValue.getValue()) ? trueValue : falseValue;
        }

        @Override
        public boolean isIgnored()
        {
                return term.isIgnored() || left != null && right != null && left.isIgnored() && right.isIgnored();
        }

        @Override
        public boolean isStringType() throws Exception
        {
                return false;
        }
}
