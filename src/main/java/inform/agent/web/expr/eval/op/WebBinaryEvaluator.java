/*
 * Base for the two-operand evaluators. evaluate runs the left child and then the right child, and
 * returns null if either child or either result is null. Otherwise it hands both TypedValues to
 * calc. The default calc converts both values with toNumberSilent and delegates to calcNumber,
 * which each subclass implements. Subclasses that handle text override calc instead.
 */
package inform.agent.web.expr.eval.op;

import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

public abstract class WebBinaryEvaluator extends WebEvaluator
{
        final WebEvaluator left;
        final WebEvaluator right;

        public WebBinaryEvaluator(Term term, WebEvaluator left, WebEvaluator right)
        {
                super(term);
                this.left = left;
                this.right = right;
        }

        @Override
        public boolean isIgnored()
        {
                return term.isIgnored() || left.isIgnored() || right.isIgnored();
        }

        @Override
        public TypedValue evaluate() throws Exception
        {
                if (left == null || right == null)
                        return null;
                TypedValue l = left.evaluate();
                TypedValue r = right.evaluate();
                // Both operands are evaluated before the null check, so there is no short-circuit
                // and any side effects of the right child still happen.
                return l == null || r == null ? null : calc(l, r);
        }

        @Override
        public boolean isStringType() throws Exception
        {
                return left.isStringType() || right.isStringType();
        }

        protected TypedValue calc(TypedValue left, TypedValue right)
        {
                return calcNumber(toNumberSilent(left.getValue()), toNumberSilent(right.getValue()));
        }

        protected abstract TypedValue calcNumber(double left, double right);
}
