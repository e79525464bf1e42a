/*
 * Renders ROUND(value, scale), using a scale of 0 when the second argument is absent or ignored.
 * The scale is written with the query's inline-parameter mode switched on, so its value lands in
 * the SQL text rather than as a bind placeholder.
 */
package inform.agent.scripts.sql.expr.fn;

import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;
import inform.agent.scripts.sql.expr.cnd.QueryFunctionEvaluator;

public class SQLRoundToEvaluator extends QueryFunctionEvaluator {
    private final Query query;

    public SQLRoundToEvaluator(Query q, Term t) {
        super(t);
        this.query = q;
    }

    public void generate(StringBuilder sql, Query q) throws Exception {
        if (isIgnored())
            return;
        if (arguments.size() < 1 || arguments.size() > 2)
            throw new IllegalStateException();
        sql.append("ROUND(");
        arguments.get(0).generate(sql, q);
        if (arguments.size() > 1) {
            // prevent generating parameter placeholder since
            // second arg is used directly.
            QueryEvaluator scale = arguments.get(1);
            if (scale.isIgnored())
                sql.append(", 0");
            else {
                sql.append(',');
                // The previous inline flag is saved and restored in finally, so an exception while
                // writing the scale cannot leave the query inlining parameters for everything
                // generated after it.
                boolean prevInlineParams = q.isInlineParams();
                try {
                    q.setInlineParams(true);
                    scale.generate(sql, q);
                } finally {
                    q.setInlineParams(prevInlineParams);
                }
            }
        } else {
            sql.append(", 0");
        }
        sql.append(")");
    }

    @Override
    public boolean isIgnored() {
        if (super.isIgnored())
            return true;
        // Only the value argument decides whether the call is dropped; an ignored scale just falls
        // back to ", 0" in generate.
        return arguments.get(0).isIgnored();
    }
}
