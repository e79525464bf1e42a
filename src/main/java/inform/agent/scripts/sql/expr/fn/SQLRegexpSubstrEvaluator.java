/*
 * Emits a two-argument regular-expression substring call as SQL text, with the opening, separating
 * and closing fragments taken from the query's DatabaseCaps so each database dialect supplies its
 * own syntax. The whole call is dropped when either argument is ignored or fewer than two are
 * present.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.db.connect.DatabaseCaps;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryFunctionEvaluator;

public class SQLRegexpSubstrEvaluator extends QueryFunctionEvaluator {
    public SQLRegexpSubstrEvaluator(Term t) {
        super(t);
    }

    public void generate(StringBuilder sql, Query q) throws Exception {
        if (isIgnored())
            return;
        // Fewer than two arguments already made isIgnored return true, so this check only rejects
        // extra arguments.
        if (arguments.size() != 2)
            throw new IllegalStateException();
        DatabaseCaps caps = q.getDatabaseCaps();
        sql.append(caps.regexpSubstrBegin());
        arguments.get(0).generate(sql, q);
        sql.append(caps.regexpSubstrMiddle());
        arguments.get(1).generate(sql, q);
        sql.append(caps.regexpSubstrEnd());
    }

    @Override
    public boolean isIgnored() {
        if (super.isIgnored())
            return true;
        return arguments.size() < 2
                || arguments.get(0).isIgnored()
                || arguments.get(1).isIgnored();
    }
}
