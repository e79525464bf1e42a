/*
 * Builds a database-specific expression that adds a number of days to a date. It joins the begin,
 * middle and end fragments from the query's DatabaseCaps, with the date argument written first and
 * the day count second.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryFunctionEvaluator;

public class SQLAddDaysEvaluator extends QueryFunctionEvaluator
{
    public SQLAddDaysEvaluator(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;

        if (arguments.size() != 2) throw new IllegalStateException();

        DatabaseCaps caps = query.getDatabaseCaps();

        target.append(caps.addDaysBegin());
        arguments.get(0).generate(target, query);
        target.append(caps.addDaysMiddle());
        arguments.get(1).generate(target, query);
        target.append(caps.addDaysEnd());
    }

    @Override
    public boolean isIgnored()
    {
        // Both operands must be present and active. If either one is ignored, the whole call is
        // dropped instead of being written with a missing operand, so the size check in generate
        // only fails when more than two arguments were added.
        if (super.isIgnored()) return true;

        return (arguments.size() < 2)
        || arguments.get(0).isIgnored()
        || arguments.get(1).isIgnored();
    }
}
