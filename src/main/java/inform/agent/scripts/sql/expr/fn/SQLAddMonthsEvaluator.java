/*
 * Builds a database-specific expression that adds a number of months to a date. It uses the begin,
 * middle and end fragments of the query's DatabaseCaps and places the date and the count in
 * whichever order those caps require.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryFunctionEvaluator;

public class SQLAddMonthsEvaluator extends QueryFunctionEvaluator
{
    public SQLAddMonthsEvaluator(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;

        if (arguments.size() != 2) throw new IllegalStateException();

        // Each argument is rendered into its own buffer first so the two texts can be swapped.
        // When addMonthsDateFirstArg is false, the count (argument 1) is written before the date
        // (argument 0).
        StringBuilder date1 = new StringBuilder();
        StringBuilder date2 = new StringBuilder();

        arguments.get(0).generate(date1, query);
        arguments.get(1).generate(date2, query);

        DatabaseCaps caps = query.getDatabaseCaps();

        target.append(caps.addMonthsBegin());
        target.append(caps.addMonthsDateFirstArg() ? date1 : date2);
        target.append(caps.addMonthsMiddle());
        target.append(caps.addMonthsDateFirstArg() ? date2 : date1);
        target.append(caps.addMonthsEnd());
    }

    @Override
    public boolean isIgnored()
    {
        // The call is ignored unless both arguments exist and are active, so generate never writes
        // the expression with a missing operand.
        if (super.isIgnored()) return true;

        return (arguments.size() < 2)
            || arguments.get(0).isIgnored()
            || arguments.get(1).isIgnored();
    }
}
