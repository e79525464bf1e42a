/*
 * Writes the database's blob-length function applied to the single active argument; a function
 * name L and argument c give L(c). The name comes from the blobLengthFunction field of the query's
 * DatabaseCaps, and nothing is written when the term or the argument is ignored.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;

public class SQLBlobSizeEvaluator extends OneArgFunctionEvaluator
{
    public SQLBlobSizeEvaluator(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;

        DatabaseCaps caps = query.getDatabaseCaps();

        target.append(caps.blobLengthFunction).append('(');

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
