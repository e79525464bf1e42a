/*
 * Writes SQL ABS( ) around the single active argument, and writes nothing when the term or that
 * argument is ignored.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;

public class SQLAbsEvaluator extends OneArgFunctionEvaluator
{
    public SQLAbsEvaluator(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;

        target.append("ABS(");

        // The base class allows only one argument, so this loop writes at most that one and stops
        // at it.
        for (QueryEvaluator arg : arguments)
        {
            if (!arg.isIgnored())
            {
                arg.generate(target, query);
                break;
            }
        }
        target.append(')');
    }
}
