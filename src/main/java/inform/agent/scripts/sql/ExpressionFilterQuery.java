/*
 * Builds a single-table query whose root stands for the rowset being filtered, taking the table id
 * and returned fields either from another Query or from a SqlGenerator. load reads a filter
 * condition, points its top-level field and block terms at the reserved root entry, and then
 * prepares expressions. getDirectorySQL walks the join tree from the root to write the FROM joins.
 * The requiredFilterField methods report the TEXT fields that the root recorded while fields were
 * resolved.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.SqlGenerator;
import inform.agent.expr.ConditionBlockTerm;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.expr.FilterCondition;
import inform.agent.scripts.sql.expr.QueryFieldTerm;

import java.io.IOException;
import java.util.ArrayList;

public class ExpressionFilterQuery extends Query {

    static final public String ALIAS = "FILTER";
    static final public String ALIAS_PREFIX = "FILTER.";
    /**
     * The root gets this entry id, and every top-level field or block term of the loaded condition
     * is pointed at it.
     */
    static final public int DATAFILTER_ROWSET_ID = 1;

    /**
     * Exactly one of baseQuery and baseSearch is non-null, depending on which constructor ran.
     */
    private final Query baseQuery;
    private final SqlGenerator baseSearch;

    public ExpressionFilterQuery(ServerSideHost ssHost, Query baseQuery) throws IOException {
        super(ssHost, baseQuery.getNullSortKind());
        this.baseQuery = baseQuery;
        this.baseSearch = null;
        initRootNode(baseQuery.root.getTableId(), baseQuery.root.returnedFields);
    }

    public ExpressionFilterQuery(ServerSideHost ssHost, SqlGenerator baseSearch) throws IOException {
        super(ssHost, baseSearch.getNullSortKind());
        this.baseQuery = null;
        this.baseSearch = baseSearch;
        initRootNode(baseSearch.getTableId(), baseSearch.getReturnedFields());
    }

    @Override
    public void load(TaggedReader in) throws IOException, InformException {
        // Only the terms returned by terms() are rewritten below, and they must point at entry 1
        // before afterLoad and prepareExpressions resolve them.
        root.where = new FilterCondition(this, false);
        root.where.load(in);
        for (Term t : root.where.terms()) {
            if (t instanceof QueryFieldTerm queryFieldTerm) {
                queryFieldTerm.replaceDatasourceID(DATAFILTER_ROWSET_ID);
            } else if (t instanceof ConditionBlockTerm block) {
                block.replaceDatasourceID(DATAFILTER_ROWSET_ID);
            }

        }
        root.afterLoad();
        root.prepareExpressions();
    }

    @Override
    protected RootQueryNode createRootNode() {
        return new ExpressionFilterRoot(this);
    }

    /**
     * The cast holds as long as root came from createRootNode. internalSetEntryID also raises the
     * shared maximum entry id to at least 1, so ids generated later are larger.
     */
    private void initRootNode(final double tableId, final ReturnedFields returnedFields) throws IOException {
        kind = QueryKind.SIMPLE;

        //initialize ROOT
        ExpressionFilterRoot root = (ExpressionFilterRoot) this.root;
        root.internalSetEntryID(DATAFILTER_ROWSET_ID); //set reserved entry id
        root.datasourceNodeId = tableId; //target script
        root.tableNodeId = tableId; //target table id
        root.nodeType = NodeType.TABLE;
        root.initMetadata();

        // A null or empty set leaves the root's default returned fields in place.
        if (returnedFields != null && !returnedFields.empty()) {
            root.setReturnedFields(returnedFields);
        }
        registerNode(root);
    }

    /**
     * Writes joins depth-first. Each join whose parent is node is written and marked generated, so
     * it is never written twice, and then its own child joins follow. For example, with join 2
     * under root 1 and join 3 under join 2, the output is join 2 and then join 3.
     */
    private void generateJoin(QueryNode node, ArrayList<QueryNode> joins, StringBuilder sql) throws Exception {
        for (QueryNode join : joins) {
            if (join.generated || (join.getParentEntryId() != node.getEntryId())) {
                continue;
            }
            join.generated = true;
            join.generateJoin(sql, null);
            generateJoin(join, joins, sql);
        }
    }

    public String getDirectorySQL() throws Exception {
        // Parameters added while joins are generated go into a fresh list. The finally block then
        // merges the filter's earlier parameters into that list, even when generation throws.
        QueryParameterList filterParameter = sqlParameters;
        sqlParameters = new QueryParameterList();
        try {
            ArrayList<QueryNode> joins = new ArrayList<>();
            ArrayList<QueryNode> nonjoins = new ArrayList<>();
            root.enumFromTables(joins, nonjoins);
            StringBuilder fromSql = new StringBuilder();
            generateJoin(root, joins, fromSql);
            return fromSql.toString();
        } finally {
            if (filterParameter != null) {
                sqlParameters.addFrom(filterParameter);
            }
        }
    }

    public int requiredFilterFieldCount() {
        // The array is cached on the first call, so TEXT fields resolved later are not reflected.
        // Until this has run, requiredFilterFields returns null and requiredFilterField throws
        // NullPointerException.
        if (filterFields == null) {
            filterFields = ((ExpressionFilterRoot) root).getRequiredFilterFields();

        }
        return filterFields.length;
    }

    public int requiredFilterField(final int index) {
        return filterFields[index];
    }

    public int[] requiredFilterFields() {
        return filterFields;
    }

    private int[] filterFields = null;
}
