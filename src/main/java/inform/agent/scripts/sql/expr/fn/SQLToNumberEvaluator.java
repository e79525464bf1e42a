/*
 * Wraps its first argument in the database's number-conversion syntax, with both the prefix and
 * the suffix fragments supplied by DatabaseCaps.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;

public class SQLToNumberEvaluator extends OneArgFunctionEvaluator {

    public SQLToNumberEvaluator(Term t) {
        super(t);
    }

    public void generate(StringBuilder sql, Query q) throws Exception {
        if (isIgnored())
            return;
        // Only the first argument is rendered; any further arguments are silently left out of the
        // SQL.
        if (arguments.size() < 1)
            throw new IllegalStateException();
        DatabaseCaps caps = q.getDatabaseCaps();
        sql.append(caps.toNumberFunction());
        arguments.get(0).generate(sql, q);
        sql.append(caps.toNumberSuffix());
    }
}
