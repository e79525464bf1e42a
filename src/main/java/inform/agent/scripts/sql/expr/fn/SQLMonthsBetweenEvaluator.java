/*
 * Writes the database-specific number of months between two dates. Both arguments are rendered to
 * text in order and passed to DatabaseCaps.monthsBetween, which writes the expression into the
 * target.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryFunctionEvaluator;

public class SQLMonthsBetweenEvaluator extends QueryFunctionEvaluator
{
    public SQLMonthsBetweenEvaluator(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;

        if (arguments.size() != 2) throw new IllegalStateException();

        StringBuilder date1 = new StringBuilder();
        StringBuilder date2 = new StringBuilder();

        arguments.get(0).generate(date1, query);
        arguments.get(1).generate(date2, query);

        query.getDatabaseCaps()
             .monthsBetween(target , date1.toString(), date2.toString());
    }

    @Override
    public boolean isIgnored()
    {
        if (super.isIgnored()) return true;

        // With fewer than two arguments, or with either one ignored, the call is dropped and
        // generate writes nothing. The size check in generate therefore only fails when more than
        // two arguments were added.
        return (arguments.size() < 2)
            || arguments.get(0).isIgnored()
            || arguments.get(1).isIgnored();
    }
}
