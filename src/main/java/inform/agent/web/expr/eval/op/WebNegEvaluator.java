/*
 * Evaluates unary minus by converting the single child's value with toNumberSilent and negating it
 * into a FLOAT, so 3 becomes -3.0. A missing child or a null child result gives null.
 */
package inform.agent.web.expr.eval.op;

import inform.agent.db.types.DataType;
import inform.agent.expr.Term;
import inform.agent.web.expr.eval.WebEvaluator;
import inform.agent.web.utils.TypedValue;

public class WebNegEvaluator extends WebEvaluator
{
        private final WebEvaluator evaluator;

        public WebNegEvaluator(Term term, WebEvaluator evaluator)
        {
                super(term);
                this.evaluator = evaluator;
        }


        @Override
        public boolean isIgnored()
        {
                return term.isIgnored() || evaluator.isIgnored();
        }

        @Override
        public TypedValue evaluate() throws Exception
        {
                if (evaluator == null)
                        return null;
                TypedValue value = evaluator.evaluate();
                // Unlike the binary operators, this does not filter out infinite or NaN values,
                // which pass through negated.
                return value == null ? null : new TypedValue(DataType.FLOAT, Double.valueOf(-toNumberSilent(value.getValue())));
        }

        @Override
        public boolean isStringType() throws Exception
        {
                // The result is always a FLOAT, never text.
                return false;
        }
}
