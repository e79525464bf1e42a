/*
 * Writes SQL EXISTS( ) around the single active argument, and writes nothing when the term or that
 * argument is ignored.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;

public class SQLExists extends OneArgFunctionEvaluator
{
    public SQLExists(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;

        target.append("EXISTS(");

        // Only the first active argument is written, because the base class rejects a second one.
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
