/*
 * Writes the SQL aggregates SUM, AVG, COUNT, MIN, MAX and COUNT(*), chosen by the term's token. It
 * reports itself as aggregative so callers can tell it apart from plain functions. COUNT(*) takes
 * no argument, and every other aggregate requires exactly one.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.expr.Expression;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryFunctionEvaluator;

public class SQLAggregativeFunction extends QueryFunctionEvaluator
{
    public SQLAggregativeFunction(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public boolean isAggregative()
    {
        return true;
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;

        // COUNT(*) is handled before the argument-count check because it is written with no
        // argument at all.
        if (term.getToken() == Expression.Token.functionAgrCountAll)
        {
            target.append("COUNT(*)");
            return;
        }

        if (arguments.size() != 1) throw new IllegalStateException();

        // The token picks the opening text. A token that is not an aggregate throws, so each new
        // aggregate needs its own case here.
        switch (term.getToken())
        {
            case functionAgrSum:
                target.append("SUM(");
                break;

            case functionAgrAvg:
                target.append("AVG(");
                break;

            case functionAgrCount:
                target.append("COUNT(");
                break;

            case functionAgrCountAll:
                target.append("COUNT(*)");
                return;

            case functionAgrMin:
                target.append("MIN(");
                break;

            case functionAgrMax:
                target.append("MAX(");
                break;

            default:
                throw new IllegalStateException();
        }

        // Writes the first active argument inside the parentheses. The size check above leaves
        // only one candidate.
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

    @Override
    public boolean isIgnored()
    {
        // A COUNT(*) term with no arguments depends only on its own term. In every other case,
        // including COUNT(*) given arguments, the inherited rule decides.
        if (term.getToken() == Expression.Token.functionAgrCountAll)
        {
            if (arguments.isEmpty()) return term.isIgnored();
        }
        return super.isIgnored();
    }
}
