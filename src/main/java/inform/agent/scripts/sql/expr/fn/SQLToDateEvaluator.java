/*
 * Converts the first non-ignored argument into a date expression: the argument is rendered into
 * its own buffer, and that text is handed to DatabaseCaps.stringToDate, which writes the
 * dialect-specific conversion into the output.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;

public class SQLToDateEvaluator extends OneArgFunctionEvaluator {
    public SQLToDateEvaluator(Term t) {
        super(t);
    }

    public void generate(StringBuilder sql, Query q) throws Exception {
        if (isIgnored())
            return;
        // A separate buffer is needed because stringToDate takes the argument as a finished
        // string, not as output already placed in sql.
        StringBuilder date = new StringBuilder();
        for (QueryEvaluator arg : arguments) {
            if (!arg.isIgnored()) {
                arg.generate(date, q);
                break;
            }
        }
        q.getDatabaseCaps().stringToDate(sql, date.toString());
    }
}
