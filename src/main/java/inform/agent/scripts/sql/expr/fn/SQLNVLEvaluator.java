/*
 * Writes SQL COALESCE over all active arguments in their original order, which gives the first
 * non-null value at run time. Nothing is written when the inherited check reports the call as
 * ignored.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryFunctionEvaluator;

public class SQLNVLEvaluator extends QueryFunctionEvaluator
{
    public SQLNVLEvaluator(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;

        // This starts as a space so the first argument gets no comma: arguments a, an ignored one
        // and b produce COALESCE( a,b).
        char comma = ' ';

        target.append("COALESCE(");

        for (QueryEvaluator arg : arguments)
        {
            if (arg.isIgnored()) continue;

            target.append(comma);
            comma = ',';

            arg.generate(target, query);
        }
        target.append(')');
    }
}
