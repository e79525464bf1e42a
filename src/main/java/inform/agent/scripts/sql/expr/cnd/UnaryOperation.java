/*
 * Writes a unary NOT, minus or plus in front of the SQL of its single operand. Ignored state,
 * aggregation, string type and null or multi-value checks are all taken from that operand, and
 * datasource usage is collected from it as well.
 */
package inform.agent.scripts.sql.expr.cnd;

import inform.agent.expr.OperationTerm;
import inform.agent.scripts.sql.DatasourceUsage;
import inform.agent.scripts.sql.Query;

public class UnaryOperation extends QueryEvaluator
{
    private final QueryEvaluator right;

    public UnaryOperation(OperationTerm term, QueryEvaluator right)
    {
        super(term);
        this.right = right;
    }

    @Override
    public void generate(StringBuilder sql, Query query) throws Exception
    {
        if(isIgnored())
            return;

        // The token comes from the operation term; unary plus writes no prefix, and any other
        // token throws IllegalStateException.
        switch(term.getToken())
        {
            case not:
                sql.append("NOT ");
                break;
            case sub:
                sql.append('-');
                break;
            case add:
                break;
            default: throw new IllegalStateException();
        }

        // The operand writes its own SQL right after the prefix with no parentheses added, so it
        // must add its own when precedence needs them.
        right.generate(sql, query);
    }

    @Override
    public QueryValueEvaluator getValue() { return null; }

    @Override
    public void getDatasourceUsage(DatasourceUsage usage)
    {
        if(isIgnored())
            return;

        right.getDatasourceUsage(usage);
    }

    /**
     * The operation is aggregative only when it is not ignored and its operand is aggregative.
     */
    @Override
    public boolean isAggregative() { return !isIgnored() && right.isAggregative(); }

    @Override
    public boolean isIgnored() {
        // Ignoring either the term or the operand drops the whole operation, so generate then
        // writes nothing.
        return term.isIgnored() || right.isIgnored();
    }

    @Override
    public boolean isStringType() throws Exception { return right.isStringType(); }

    /**
     * Null and multi-value checks pass straight through to the operand, and a missing operand
     * counts as neither.
     */
    @Override
    public boolean hasNull() { return right != null && right.hasNull(); }

    @Override
    public boolean isMultipleValue() { return right != null && right.isMultipleValue(); }

    @Override
    public QuerySubjectEvaluator getSubject() { return null; }
}
