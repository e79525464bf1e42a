/*
 * Converts the single argument into a database-specific date value. The argument's SQL text is
 * rendered into a separate buffer and passed to DatabaseCaps.dateValue, which writes the final
 * expression into the target.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;

public class SQLDateValueEvaluator extends OneArgFunctionEvaluator
{
    public SQLDateValueEvaluator(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;

        StringBuilder date = new StringBuilder();

        // Only the first active argument is rendered, since the base class allows just one.
        for (QueryEvaluator arg : arguments)
        {
            if (!arg.isIgnored())
            {
                arg.generate(date, query);
                break;
            }
        }
        query.getDatabaseCaps().dateValue(target, date.toString());
    }
}
