/*
 * Emits a date truncation at the granularity held in truncType, letting DatabaseCaps.truncDate
 * decide the surrounding syntax. The argument is supplied as a callback that writes straight into
 * the same buffer, so the dialect chooses where it falls among its own fragments.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.adt.InformException;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryFunctionEvaluator;

public class SQLTruncDateEvaluator extends QueryFunctionEvaluator {
    private final DatabaseCaps.TruncDateType truncType;

    public SQLTruncDateEvaluator(DatabaseCaps.TruncDateType truncType, Term t) {
        super(t);
        this.truncType = truncType;
    }

    public void generate(StringBuilder sql, Query q) throws Exception {
        if (isIgnored())
            return;
        if (arguments.size() < 1)
            throw new IllegalStateException();
        QueryEvaluator arg = arguments.get(0);
        // The callback cannot throw checked exceptions, so any failure from argument generation is
        // rewrapped with InformException.wrap and propagates out of truncDate.
        q.getDatabaseCaps().truncDate(sql, () -> {
            try {
                arg.generate(sql, q);
            } catch (Exception e) {
                throw InformException.wrap(e);
            }
        }, truncType);
    }

    @Override
    public boolean isIgnored() {
        if (super.isIgnored())
            return true;
        // The size test comes first so get(0) is only reached when an argument exists; with no
        // arguments the call is dropped instead of failing.
        return arguments.size() < 1
                || arguments.get(0).isIgnored();
    }
}
