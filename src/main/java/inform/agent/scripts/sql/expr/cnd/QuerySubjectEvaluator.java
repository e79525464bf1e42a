/*
 * Turns a field into a subquery that selects that field from its query node, optionally wrapped in
 * parentheses. It also reports which datasource entry and field the subquery reads, and for data
 * nodes the datasource usage bound to parameters.
 */
package inform.agent.scripts.sql.expr.cnd;

import inform.agent.db.sql.SqlBuilder;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.DataQueryNode;
import inform.agent.scripts.sql.DatasourceUsage;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryNode;

public class QuerySubjectEvaluator extends QueryFieldEvaluator
{
    public QuerySubjectEvaluator(Term term, QueryNode node, int fieldId)
    {
        super(term, node, fieldId, false);
    }

    @Override
    public void generate(StringBuilder sql, Query query) throws Exception
    {
        // The subject field id tells the node which field the generated SELECT returns.
        SqlBuilder.GenerateParams params = new SqlBuilder.GenerateParams();
        params.subjectFieldId = field.getId();

        if(addBraces)
            sql.append('(');

        node.generateSelect(sql, params);

        if(addBraces)
            sql.append(')');
    }

    /**
     * Set by callers when the subquery sits inside a larger expression and needs its own
     * parentheses; false by default.
     */
    public boolean addBraces = false;

    @Override
    public QuerySubjectEvaluator getSubject() { return this; }

    @Override
    public void getDatasourceUsage(DatasourceUsage usage)
    {
        // Ignored, unbound or field-less subjects add nothing to the usage.
        if(isIgnored() || node == null || field == null)
            return;

        usage.add(node.getEntryId(), field.getId());

        if(node instanceof DataQueryNode)
            ((DataQueryNode)node).getDatasourceUsageBindedToParam(usage);
    }
}
