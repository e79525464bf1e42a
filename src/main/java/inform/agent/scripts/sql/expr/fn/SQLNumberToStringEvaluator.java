/*
 * Converts the single numeric argument to text by wrapping it in the number-to-string prefix and
 * suffix supplied by the query's DatabaseCaps.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;

public class SQLNumberToStringEvaluator extends OneArgFunctionEvaluator
{
    public SQLNumberToStringEvaluator(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;

        if (arguments.size() < 1) throw new IllegalStateException();

        DatabaseCaps caps = query.getDatabaseCaps();

        target.append(caps.numberToStringFunction());
        // Argument 0 is written directly, because the inherited isIgnored has already confirmed
        // that it is the only argument and is active.
        arguments.get(0).generate(target, query);
        target.append(caps.numberToStringSuffix());
    }
}
