/*
 * Computes, entirely in generated SQL, the last day of the month that contains the single date
 * argument. The date is truncated to the first of its month, one month is added, and one day is
 * subtracted. Each step uses the DatabaseCaps fragments for truncation, adding months and adding
 * days, so the result follows the target database's syntax.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.adt.InformException;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;
import inform.agent.expr.Term;
import inform.agent.expr.ValueTerm;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryFunctionEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryValueEvaluator;

public class SQLMonthEndDateEvaluator extends QueryFunctionEvaluator
{
    public SQLMonthEndDateEvaluator(Term thatTerm)
    {
        super(thatTerm);
    }

    @Override
    public void generate(StringBuilder target, Query query) throws Exception
    {
        if (isIgnored()) return;

        if (arguments.size() != 1) throw new IllegalStateException();

        DatabaseCaps caps = query.getDatabaseCaps();

        // The constants 1 and -1 are wrapped as integer value terms of this expression, so
        // QueryValueEvaluator renders them the same way as other values.
        ValueTerm oneMonthTerm = new ValueTerm(term.getExpression());
        oneMonthTerm.setValue(DataType.INTEGER, 1);
        QueryValueEvaluator oneMonthArg = new QueryValueEvaluator(oneMonthTerm);

        ValueTerm oneDayTerm = new ValueTerm(term.getExpression());
        oneDayTerm.setValue(DataType.INTEGER, -1);
        QueryValueEvaluator oneDayArg = new QueryValueEvaluator(oneDayTerm);

        StringBuilder beginMonth = new StringBuilder();

        // generate throws checked exceptions that this callback cannot pass on, so they are
        // wrapped with InformException.wrap.
        caps.truncDate(beginMonth, () -> {
            try
            {
                arguments.get(0).generate(beginMonth, query);
            }
            catch (Exception e) {throw InformException.wrap(e);}
        }, DatabaseCaps.TruncDateType.month);

        StringBuilder oneMonth = new StringBuilder();

        oneMonthArg.generate(oneMonth, query);

        // The argument order follows addMonthsDateFirstArg, as in SQLAddMonthsEvaluator, with the
        // month start as the date and 1 as the count.
        String nextMonth =
            (caps.addMonthsBegin() + (caps.addMonthsDateFirstArg() ? beginMonth : oneMonth)
            + caps.addMonthsMiddle() + (caps.addMonthsDateFirstArg() ? oneMonth : beginMonth)
            + caps.addMonthsEnd());

        target.append(caps.addDaysBegin());
        target.append(nextMonth);
        target.append(caps.addDaysMiddle());
        // Adding -1 days steps back from the first of the next month to the last day of the
        // original month, so any day of a 30-day month yields its 30th.
        oneDayArg.generate(target, query);
        target.append(caps.addDaysEnd());
    }

    @Override
    public boolean isIgnored()
    {
        if (super.isIgnored()) return true;

        return (arguments.size() < 1)
            || arguments.get(0).isIgnored();
    }
}
