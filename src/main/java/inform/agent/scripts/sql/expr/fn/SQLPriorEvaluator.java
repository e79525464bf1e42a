/*
 * Writes the PRIOR keyword used in hierarchical queries, followed by the single active argument
 * without parentheses. Nothing is written when the term or that argument is ignored.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;

public class SQLPriorEvaluator extends OneArgFunctionEvaluator
{
    public SQLPriorEvaluator(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;

        target.append("Prior ");

        for (QueryEvaluator arg : arguments)
        {
            if (!arg.isIgnored())
            {
                arg.generate(target, query);
                break;
            }
        }
    }
}
