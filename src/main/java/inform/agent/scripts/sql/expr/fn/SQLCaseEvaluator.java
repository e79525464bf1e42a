/*
 * Turns a list of condition/value pairs, with an optional trailing default, into an SQL CASE
 * expression. argCount counts the pairs whose condition and value are both active, plus an active
 * default. isIgnored and generate both rely on that count, so a CASE with nothing left is written
 * as nothing and a lone surviving default is written bare.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryFunctionEvaluator;

public class SQLCaseEvaluator extends QueryFunctionEvaluator
{
    public SQLCaseEvaluator(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        final int argCount = argCount();

        if (argCount == 0) return;

        // A single argument is written as itself, with no CASE wrapper. argCount has already
        // returned 0 if that argument is ignored.
        if (arguments.size() == 1)
        {
            arguments.get(0).generate(target, query);
            return;
        }

        boolean hasLast = false;
        int count = arguments.size();

        // An odd count means the last argument is the ELSE value, so count is reduced to cover
        // only the pairs. With 5 arguments, the pairs are (0,1) and (2,3), and index 4 is the
        // default.
        if ((count & 1) != 0)
        {
            hasLast = true;
            count--;
        }

        // When every pair is ignored and only the default survives, that value is written alone
        // instead of as CASE ELSE x END.
        if ((argCount == 1) && hasLast && !arguments.get(count).isIgnored())
        {
            arguments.get(count).generate(target, query);
            return;
        }

        target.append("CASE ");
        for (int index=0; index < count; index += 2)
        {
            QueryEvaluator condition = arguments.get(index);
            QueryEvaluator arg = arguments.get(index+1);

            // A pair is written only when both its condition and its value are active; a
            // half-ignored pair is dropped whole.
            if (!condition.isIgnored() && !arg.isIgnored())
            {
                target.append(" WHEN ");
                condition.generate(target, query);

                target.append(" THEN ");
                arg.generate(target, query);
            }
        }

        if (hasLast && !arguments.get(count).isIgnored())
        {
            target.append(" ELSE ");
            arguments.get(count).generate(target, query);
        }
        target.append(" END");
    }

    private int argCount()
    {
        // Counts the parts that will actually appear in the output, using the same pair and
        // default layout as generate.
        if (term.isIgnored()) return 0;
        if (arguments.isEmpty()) return 0;
        if (arguments.size() == 1) return arguments.get(0).isIgnored() ? 0 : 1;

        boolean hasLast = false;
        int count = arguments.size();

        if ((count & 1) != 0)
        {
            hasLast = true;
            count--;
        }

        int result = 0;

        for (int index=0; index < count; index += 2)
        {
            QueryEvaluator condition = arguments.get(index);
            QueryEvaluator arg = arguments.get(index+1);

            if (!condition.isIgnored() && !arg.isIgnored()) result++;
        }
        if (hasLast && !arguments.get(count).isIgnored()) result++;

        return result;
    }

    @Override
    public boolean isIgnored()
    {
        return (argCount() == 0);
    }
}
