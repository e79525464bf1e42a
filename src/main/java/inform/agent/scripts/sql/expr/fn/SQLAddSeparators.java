package inform.agent.scripts.sql.expr.fn;

import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryFunctionEvaluator;

import java.util.ArrayList;

/**
 * Joins the arguments as alternating value and separator, skipping nulls: a separator follows a
 * value only if some later value is non-null.
 */
public class SQLAddSeparators extends QueryFunctionEvaluator
{
    public SQLAddSeparators(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;
        if (arguments.isEmpty()) return;

        ArrayList<String> args = new ArrayList<String>();

        for (QueryEvaluator arg: arguments)
        {
            // Ignored arguments are dropped before pairing, so a dropped value shifts every later
            // value and separator by one slot.
            if (arg.isIgnored()) continue;

            StringBuilder argSql = new StringBuilder();

            arg.generate(argSql, query);
            args.add(argSql.toString());
        }

        int count = args.size();

        for (int index=0; index < count; )
        {
            if (index != 0) target.append(" || ");

            final String arg = args.get(index++);

            target.append("case when ").append(arg).append(" is not null then ");

            if (index < count)
            {
                String sep = args.get(index++);

                target.append("case when ");

                // Values sit at every second slot after the separator; with args a,s,b,t,c this
                // tests b and c after a.
                for (int i=index; i < count; i += 2)
                {
                    if (i != index) target.append(" or ");

                    target.append(args.get(i)).append(" is not null");
                }

                // The leading '' forces a string concatenation context.
                target.append(" then ''||").append(arg).append(" || ").append(sep);
                target.append(" else ''||").append(arg).append(" end");
            }
            else target.append("''||").append(arg);

            target.append(" else '' end");
        }
    }
}
