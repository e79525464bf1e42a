/*
 * Renders TRUNC(value) or TRUNC(value, scale). Unlike ROUND, an absent or ignored scale is simply
 * left out instead of being replaced by 0. A present scale is written with inline parameters
 * switched on, so it appears as a literal rather than a bind placeholder.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryFunctionEvaluator;

public class SQLTruncEvaluator extends QueryFunctionEvaluator {
    public SQLTruncEvaluator(Term t) {
        super(t);
    }

    public void generate(StringBuilder sql, Query q) throws Exception {
        if (isIgnored())
            return;
        if (arguments.size() < 1 || arguments.size() > 2)
            throw new IllegalStateException();
        sql.append("TRUNC(");
        arguments.get(0).generate(sql, q);
        if (arguments.size() > 1) {
            // prevent generating parameter placeholder since
            // second arg is used directly.
            QueryEvaluator scale = arguments.get(1);
            if (!scale.isIgnored()) {
                sql.append(',');
                // Saving the flag and restoring it in finally keeps the inline mode confined to
                // the scale even when its generation throws.
                boolean prevInlineParams = q.isInlineParams();
                try {
                    q.setInlineParams(true);
                    scale.generate(sql, q);
                } finally {
                    q.setInlineParams(prevInlineParams);
                }
            }
        }
        sql.append(")");
    }

    @Override
    public boolean isIgnored() {
        if (super.isIgnored())
            return true;
        // Only the value argument decides whether the call is dropped; an ignored scale just
        // yields the one-argument form.
        return arguments.get(0).isIgnored();
    }
}
