/*
 * Stands for a typed SQL NULL literal: it always writes " NULL ", writes nothing where nulls are
 * to be left out, reports that it holds a null, and returns itself as a one-element array. The
 * four shared instances give NULL the number, string, date or untyped flavour that
 * QueryValueEvaluator.getNull picks by data type.
 */
package inform.agent.scripts.sql.expr.cnd;

import inform.agent.db.types.DataType;
import inform.agent.scripts.sql.Query;

import java.util.ArrayList;

public class QueryNullEvaluator extends QueryValueEvaluator
{
    public QueryNullEvaluator(DataType dataType)
    {
        super(null, dataType, null);
    }

    public static final QueryNullEvaluator numberNull = new QueryNullEvaluator(DataType.FLOAT);
    public static final QueryNullEvaluator stringNull = new QueryNullEvaluator(DataType.STRING);
    public static final QueryNullEvaluator dateNull = new QueryNullEvaluator(DataType.DATE_TIME);
    public static final QueryNullEvaluator Null = new QueryNullEvaluator(DataType.NONE);

    @Override
    public boolean isAggregative() { return false; }

    @Override
    public boolean isIgnored() { return false; }

    @Override
    public void generate(StringBuilder sql, Query query) {
        sql.append(" NULL ");
    }

    @Override
    public void generateExceptForNull(StringBuilder sql, Query query) throws Exception {
    }

    @Override
    public void getArray(final ArrayList<QueryValueEvaluator> values, final boolean withNull)
    {
        // Any earlier contents of the list are dropped; withNull is not checked, because the only
        // value here is the null itself.
        values.clear();
        values.add(this);
    }

    /**
     * Reads as 0 because no raw value is stored.
     */
    @Override
    public double getNumber() { return 0; }

    @Override
    public boolean hasNull() { return true; }

    @Override
    public boolean isMultipleValue() { return false; }

    @Override
    public String getAsString() {
        return null;
    }
}
