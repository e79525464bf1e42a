/*
 * Writes the database-specific expression that extracts one part of a date from the single
 * argument: day, month, quarter, year, hour, minute, second or the date part. The token picks an
 * index into DatabaseCaps.function and DatabaseCaps.functionSuffix. The argument is written
 * between that index's prefix and suffix, so both switches must map each token to the same index.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;

public class SQLDateExtractEvaluator extends OneArgFunctionEvaluator
{
    public SQLDateExtractEvaluator(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;

        DatabaseCaps caps = query.getDatabaseCaps();

        // The indices run day 0, month 1, year 2, hour 3, minute 4, second 5 and date 6. The
        // quarter reuses the month index.
        switch (term.getToken())
        {
            case functionDayOf:
                target.append(caps.function(0));
                break;

            case functionMonthOf:
                target.append(caps.function(1));
                break;

            case functionQuarterOf:
                // The quarter opens an SQL simple CASE on the month extraction. The matching
                // branch of the second switch adds the WHEN list and closes it.
                target.append("(case ").append(caps.function(1));
                break;

            case functionYearOf:
                target.append(caps.function(2));
                break;

            case functionHourOf:
                target.append(caps.function(3));
                break;

            case functionMinuteOf:
                target.append(caps.function(4));
                break;

            case functionSecondOf:
                target.append(caps.function(5));
                break;

            case functionDateOf:
                target.append(caps.function(6));
                break;

            default:
                // A token that is not a date part stops generation here, before any argument is
                // written.
                throw new IllegalStateException();
        }

        for (QueryEvaluator arg : arguments)
        {
            if (!arg.isIgnored())
            {
                arg.generate(target, query);
                break;
            }
        }

        switch (term.getToken())
        {
            case functionDayOf:
                target.append(caps.functionSuffix(0));
                break;

            case functionMonthOf:
                target.append(caps.functionSuffix(1));
                break;

            case functionQuarterOf:
            {
                target.append(caps.functionSuffix(1));
                // Maps each month number to its quarter, so 5 becomes 2 and 11 becomes 4. Any
                // other value, including NULL, falls to the ELSE branch and gives null.
                target.append(" WHEN  1 THEN 1 WHEN  2 THEN 1 WHEN  3 THEN 1");
                target.append(" WHEN  4 THEN 2 WHEN  5 THEN 2 WHEN  6 THEN 2");
                target.append(" WHEN  7 THEN 3 WHEN  8 THEN 3 WHEN  9 THEN 3");
                target.append(" WHEN 10 THEN 4 WHEN 11 THEN 4 WHEN 12 THEN 4");
                target.append(" ELSE null END)");
                break;
            }

            case functionYearOf:
                target.append(caps.functionSuffix(2));
                break;

            case functionHourOf:
                target.append(caps.functionSuffix(3));
                break;

            case functionMinuteOf:
                target.append(caps.functionSuffix(4));
                break;

            case functionSecondOf:
                target.append(caps.functionSuffix(5));
                break;

            case functionDateOf:
                target.append(caps.functionSuffix(6));
                break;

            default:
                throw new IllegalStateException();
        }
    }
}
