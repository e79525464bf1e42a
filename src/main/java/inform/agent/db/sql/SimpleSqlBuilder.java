/*
 * Builds the text of one SQL select statement from a Query, including UNION branches, joins,
 * expression columns, sorting, paging, hierarchy conditions, grouping and an optional outer
 * expression filter. generate() opens generation on the query and picks the branches by union
 * count. It runs generateSql for each branch, applies the trailing fetch limit and any paged order
 * by, and closes generation in a finally block. generateSql resolves sort fields, marks which
 * datasources are used, spreads the ignored state across node references, and then writes the
 * select list, from, where, connect by, group by, having, order by and the filter wrap in that
 * order. The stage field names the current step for getCurrentState, and subject, once set by
 * generate(GenerateParams), narrows which columns and clauses are written.
 */
package inform.agent.db.sql;

import inform.adt.Strings;
import inform.adt.collections.Cursor;
import inform.adt.collections.IntegerSet;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SortField;
import inform.agent.db.SortFieldPath;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;
import inform.agent.scripts.sql.DatasourceUsage;
import inform.agent.scripts.sql.ExpressionFilterQuery;
import inform.agent.scripts.sql.ExtraField;
import inform.agent.scripts.sql.GenericQueryNode;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryKind;
import inform.agent.scripts.sql.QueryNode;
import inform.agent.scripts.sql.QueryNodeMetadata;
import inform.agent.scripts.sql.QueryOptimizerHint;
import inform.agent.scripts.sql.QuerySortFieldList;
import inform.agent.scripts.sql.ReturnedFields;
import inform.agent.scripts.sql.RootQueryNode;
import inform.agent.scripts.sql.UnionQueryNode;
import inform.agent.scripts.sql.expr.Condition;
import inform.agent.scripts.sql.expr.FieldExpression;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds per-builder state in two fields, stage and subject; all other state lives in the Query,
 * its nodes and an InternalParams instance created per generate call.
 */
@SuppressWarnings("OverlyComplexClass")
public class SimpleSqlBuilder extends QueryBuilder implements ISqlBuilderState {
    /**
     * Label of the generation step currently running, updated before each major clause, so
     * getCurrentState still names the failing step if an exception escapes.
     */
    private String stage;

    public SimpleSqlBuilder(Query query) {
        super(query);
    }

    /**
     * Writes "source alias" for one from-list entry; the raw source is given the set of fields
     * used from that node, or null when datasourceUsage is null, as for the SIMPLE root table.
     */
    private void appendTable(QueryNode node, DatasourceUsage datasourceUsage, StringBuilder sql) throws Exception {
        node.generateRaw(sql, datasourceUsage == null ? null : datasourceUsage.getFieldsUsage(node.getEntryId()), null);
        sql.append(' ');
        node.generateAlias(sql, false);
    }

    /**
     * Writes a column qualified by the node alias to both fieldSql and sql, so fieldSql must
     * arrive empty because it is appended to sql whole. For BIG_NUMBER, fieldSql gets
     * "CAST(alias.NAME) " and sql also gets NAME as the column label. The filter list gets
     * "FILTER.NAME" with no separator, so callers write the comma themselves.
     */
    private void appendField(QueryNode node, FieldDescriptor field, StringBuilder sql, StringBuilder exprFilterFields, StringBuilder fieldSql) throws IOException {
        if (field.getType() == DataType.BIG_NUMBER) {
            fieldSql.append("CAST(");
            node.generateAlias(fieldSql, false);
            fieldSql.append('.').append(field.getRawName()).append(") ");
            sql.append(fieldSql).append(field.getRawName());
            if (exprFilterFields != null) {
                exprFilterFields.append("FILTER.").append(field.getRawName());
            }
        } else {
            node.generateAlias(fieldSql, false);
            fieldSql.append('.').append(field.getRawName());
            sql.append(fieldSql);
            if (exprFilterFields != null) {
                exprFilterFields.append("FILTER.").append(field.getRawName());
            }
        }
    }

    /**
     * Accumulates, over one generateSql call, whether any expression column is aggregate and the
     * ids of non-aggregate ones, together with the usage collector and the union-wide required
     * field set.
     */
    private static class FieldExprInfo {
        boolean hasAggregative = false;
        IntegerSet noneAggregative = null;
        final DatasourceUsage datasourceUsage;
        final IntegerSet requiredFields;

        private FieldExprInfo(DatasourceUsage datasourceUsage, IntegerSet requiredFields) {
            this.datasourceUsage = datasourceUsage;
            this.requiredFields = requiredFields;
        }

        /**
         * GROUP BY is needed only when aggregate and non-aggregate expressions are mixed: SUM(x)
         * with y gives group by y, while SUM(x) alone gives none.
         */
        boolean needGenerateGroupBy() {
            return hasAggregative && noneAggregative != null && !noneAggregative.empty();
        }
    }

    /**
     * Emits ", null" only when the field id is in requiredFields. This keeps column lists
     * of UNION branches equal even when a branch has no expression for a field. Returns false when
     * nothing was written, which lets the caller skip the " as " suffix.
     */
    private boolean appendNullFieldExpr(char comma, int fieldId, String rawName, StringBuilder sql, FieldExprInfo info) throws Exception {
        // A null info or null requiredFields means no placeholder column is written and false is
        // returned.
        if (info != null) {
            if (info.requiredFields != null) {
                if (info.requiredFields.contains(fieldId)) {
                    sql.append(comma).append(" null");
                    return true;
                }
            }
        }
        return false;
    }

    private boolean appendFieldExpression(char comma, RootQueryNode node, FieldDescriptor field, StringBuilder sql, FieldExprInfo info, StringBuilder fieldSql) throws Exception {
        return appendFieldExpression(comma, node, field.getId(), field.getRawName(), sql, info, fieldSql);
    }

    /**
     * Emits the root node's expression for fieldId as ", expr" into sql, while fieldSql receives
     * the bare expression so callers can reuse it as the column's sort text. A missing expression,
     * one that compiles to null or ignored, or one that generates empty text all fall back to the
     * null placeholder rules. True means some column text was written and the caller must add " as
     * name".
     */
    private boolean appendFieldExpression(char comma, RootQueryNode node, int fieldId, String rawName, StringBuilder sql, FieldExprInfo info, StringBuilder fieldSql) throws Exception {
        FieldExpression expression = node.getFieldExpression(fieldId);
        if (expression == null) {
            return appendNullFieldExpr(comma, fieldId, rawName, sql, info);
        }
        QueryEvaluator evaluator = expression.compile();
        if (evaluator != null && !evaluator.isIgnored()) {
            evaluator.generate(fieldSql, query);
            // Empty generated text is handled like a missing expression, so no column without text
            // is ever emitted.
            if (fieldSql.length() == 0) {
                return appendNullFieldExpr(comma, fieldId, rawName, sql, info);
            }
            // comma is ' ' for the first column of the select list and ',' afterwards.
            sql.append(comma).append(fieldSql);
            if (info != null) {
                // Aggregate results set the shared flag, and non-aggregate field ids become the
                // GROUP BY keys read later from the same FieldExprInfo.
                boolean isAggregative = evaluator.isAggregative();
                if (isAggregative) {
                    info.hasAggregative = true;
                }
                if (!isAggregative) {
                    if (info.noneAggregative == null) {
                        info.noneAggregative = new IntegerSet();
                    }
                    info.noneAggregative.add(fieldId);
                }
                // Records the tables and fields this expression reads, so the later canExclude
                // checks keep those sources in the from clause.
                evaluator.getDatasourceUsage(info.datasourceUsage);
            }
            // Cached so the GROUP BY step can reuse the exact select expression without compiling
            // it again.
            expression.sqlCache = fieldSql.toString();
            return true;
        }
        return appendNullFieldExpr(comma, fieldId, rawName, sql, info);
    }

    @Override
    public String generate(SqlBuilder.GenerateParams generateParams) throws Exception {
        if (generateParams != null) {
            if (generateParams.subjectFieldId != 0) {
                subject = generateParams;
            }
        }
        return generate();
    }

    /**
     * Depth-first: every not-yet-generated join whose parent entry is this node is marked
     * generated, written with its used fields, and followed by its own children. The generated
     * flag stops a join from being written a second time when the outer loop later meets it again.
     */
    private void generateJoin(QueryNode node, ArrayList<QueryNode> joins, DatasourceUsage datasourceUsage, StringBuilder sql) throws Exception {
        for (QueryNode join : joins) {
            if (!join.generated) {
                if (join.getParentEntryId() == node.getEntryId()) {
                    join.generated = true;
                    IntegerSet fieldsUsage;
                    if (datasourceUsage == null) {
                        fieldsUsage = null;
                    } else {
                        fieldsUsage = datasourceUsage.getFieldsUsage(join.getEntryId());
                    }
                    join.generateJoin(sql, fieldsUsage);
                    generateJoin(join, joins, datasourceUsage, sql);
                }
            }
        }
    }

    /**
     * Records, on every resolved sort entry with this field id, the 1-based select-list position
     * and the column's SQL text; duplicate entries for one field all receive the same values.
     */
    private void updateFieldPosition(QuerySortFieldList querySortFields, int fieldPosition, FieldDescriptor field, String fieldSql) {
        if (querySortFields == null || querySortFields.querySortFields == null) {
            return;
        }
        for (QuerySortFieldList.QuerySortField querySortField : querySortFields.querySortFields) {
            if (querySortField.fieldId == field.getId()) {
                querySortField.fieldPosition = fieldPosition;
                querySortField.fieldSql = fieldSql;
            }
        }
    }

    /**
     * Returns one branch's statement, starting with "select", and adjusts gp.canSort as sorting
     * turns out to be impossible. requiredFields is non-null only for ADVANCED union branches and
     * is shared by all of them.
     */
    private StringBuilder generateSql(RootQueryNode rootNode, IntegerSet requiredFields, InternalParams gp) throws Exception {
        StringBuilder sql = new StringBuilder();
        rootNode.prepareExpressions();
        DatasourceUsage datasourceUsage = new DatasourceUsage(query);
        StringBuilder fromSql = new StringBuilder();
        StringBuilder whereSql = null;
        Condition where = rootNode.getWhere();
        Condition hierarchy = rootNode.getHierarchy();
        Condition hierarchyRoot = rootNode.getHierarchyRoot();
        Condition having = rootNode.getHaving();
        ArrayList<QueryNode> joins = new ArrayList<>();
        ArrayList<QueryNode> nonjoins = new ArrayList<>();
        ExpressionFilterQuery expressionFilterQuery = query.getExpressionFilter();
        // Sort fields are resolved only while sorting is still allowed and no subject restricts
        // the columns.
        if (gp.canSort && (subject == null || subject.subjectFieldId == 0)) {

            QuerySortFieldList querySortFields = query.getSortFields();
            if (querySortFields == null) {
                gp.canSort = false;
            } else if (!querySortFields.querySortFields.isEmpty()) {
                query.setSortingGeneration(GeneratedSql.Sorting.FAILED);
            } else {
                if (!querySortFields.isEmpty()) {
                    // In SIMPLE queries each sort field is a path: element 0 names the target
                    // field, and elements size-1 down to 1 are directory hops from the root. For a
                    // path of size 3, get(2) is the hop from the root, get(1) the hop from that
                    // node, and the field get(0).fieldId is read on the last node; each node
                    // reached is marked used.
                    if (query.getQueryKind() == QueryKind.SIMPLE) {
                        for (SortField sortField : querySortFields.fields()) {
                            QueryNode node = rootNode;
                            int fieldId = sortField.get(0).fieldId;
                            for (int i = sortField.size() - 1; i > 0; i--) {
                                SortFieldPath path = sortField.get(i);
                                node = node.createDirectory(path.tableId, path.fieldId);
                                if (node == null) {
                                    break;
                                }
                                datasourceUsage.add(node.getEntryId());
                            }
                            // A hop that cannot be created ends the whole loop, so this sort field
                            // and all later ones are dropped while earlier ones remain.
                            if (node == null) {
                                break;
                            }
                            QuerySortFieldList.QuerySortField querySortField = new QuerySortFieldList.QuerySortField();
                            querySortField.ascending = sortField.isAscending();
                            querySortField.node = node;
                            querySortField.fieldId = fieldId;
                            querySortFields.querySortFields.add(querySortField);
                            datasourceUsage.add(node.getEntryId(), fieldId);
                        }
                    } else {
                        // Other query kinds can sort only by root columns, so a single multi-step
                        // path turns sorting off entirely.
                        boolean canSort = true;
                        for (SortField sortField : querySortFields.fields()) {
                            if (sortField.size() != 1) {
                                canSort = false;
                                gp.canSort = false;
                                break;
                            }
                        }
                        if (canSort) {
                            for (SortField sortField : querySortFields.fields()) {
                                int fieldId = sortField.get(0).fieldId;
                                QuerySortFieldList.QuerySortField querySortField = new QuerySortFieldList.QuerySortField();
                                querySortField.ascending = sortField.isAscending();
                                querySortField.node = rootNode;
                                querySortField.fieldId = fieldId;
                                querySortFields.querySortFields.add(querySortField);
                                datasourceUsage.add(rootNode.getEntryId(), fieldId);
                            }
                            // A position of -1 means the field has no select-list column yet.
                            // Adding the sort fields to requiredFields makes every union branch
                            // emit a column for them.
                            for (QuerySortFieldList.QuerySortField querySortField : querySortFields.querySortFields) {
                                querySortField.fieldPosition = -1;
                                datasourceUsage.add(rootNode.getEntryId(), querySortField.fieldId);
                                if (requiredFields != null) {
                                    requiredFields.add(querySortField.fieldId);
                                }
                            }
                        }
                    }
                } else {
                    gp.canSort = false;
                }
            }
        } else {
            gp.canSort = false;
        }

        // Splits the sources into joins, which generateJoin writes under their parent entry, and
        // nonjoins, which become comma-separated from entries; calculateReference fills each
        // node's getReferencedTo set used below.
        rootNode.enumFromTables(joins, nonjoins);
        for (QueryNode n : joins) {
            n.calculateReference();
        }
        for (QueryNode n : nonjoins) {
            n.calculateReference();
        }

        // Repeats until a pass finds nothing new. Each pass moves ignored nodes into excludedNodes
        // and collects the ids they reference. For example, if A is ignored and references B, pass
        // one excludes A and marks B ignored, pass two excludes B, and the pass after that breaks.
        IntegerSet excludedNodes = new IntegerSet();
        //noinspection InfiniteLoopStatement
        while (true) {

            IntegerSet exclude = null;
            for (QueryNode n : joins) {
                if (!excludedNodes.contains(n.getEntryId())) {
                    if (n.isIgnored()) {
                        excludedNodes.add(n.getEntryId());
                        IntegerSet refs = n.getReferencedTo();
                        if (refs != null) {
                            for (Cursor.Integer id : refs) {
                                if (!excludedNodes.contains(id.value)) {
                                    if (exclude == null) {
                                        exclude = new IntegerSet();
                                    }
                                    exclude.add(id.value);
                                }
                            }
                        }
                    }
                }
            }

            for (QueryNode n : nonjoins) {
                if (!excludedNodes.contains(n.getEntryId())) {
                    if (n.isIgnored()) {
                        excludedNodes.add(n.getEntryId());
                        IntegerSet refs = n.getReferencedTo();
                        if (refs != null) {
                            for (Cursor.Integer id : refs) {
                                if (!excludedNodes.contains(id.value)) {
                                    if (exclude == null) {
                                        exclude = new IntegerSet();
                                    }
                                    exclude.add(id.value);
                                }
                            }
                        }
                    }
                }
            }

            if (exclude == null) {
                break;
            }
            // Newly found nodes are only marked ignored here, so the next pass adds them to
            // excludedNodes and also picks up nodes that depend on them.
            for (Cursor.Integer id : exclude) {
                GenericQueryNode node = query.findNodeById(id.value);
                if (node != null) {
                    if (node instanceof QueryNode) {
                        ((QueryNode) node).setIgnored(true);
                    }
                }
            }
        }

        QueryNodeMetadata metadata = rootNode.getMetadata();

        stage = "Генерация полей(select)";
        // Besides the root's own distinct flag, SIMPLE queries force distinct when there is any
        // comma-joined source, or when a join reports distinct table relations.
        boolean needDistinct = rootNode.isDistinct();
        //noinspection IfMayBeConditional
        if (query.getQueryKind() == QueryKind.SIMPLE) {
            if (nonjoins.isEmpty()) {
                for (QueryNode node : joins) {
                    if (node.isDistinctTableRelations()) {
                        needDistinct = true;
                        break;
                    }
                }
            } else {
                needDistinct = true;
            }
        }
        if (needDistinct) {
            sql.append(" distinct ");
        }

        // A non-negative limit lets the database caps write the leading form of the row limit
        // here; generate adds the trailing form through fetchLimitEnding.
        if (gp.fetchLimit >= 0) {
            rootNode.getDatabaseCaps().fetchLimitBeginning(gp.fetchLimit, sql);
        }
        // Blob and geometry columns, and their filter names, are gathered separately and appended
        // after every other column, so they never shift the recorded sort positions.
        StringBuilder blobFields = null;
        StringBuilder blobFilterFields = expressionFilterQuery != null ? new StringBuilder() : null;
        char comma = ' ';
        FieldExprInfo fieldExprInfo = null;
        // Counts the columns whose positions are recorded for sorting; it is incremented before
        // each updateFieldPosition call, so the first column is position 1.
        int fieldPosition = 0;
        StringBuilder exprFilterFields;
        if (expressionFilterQuery != null) {
            exprFilterFields = new StringBuilder();
        } else {
            exprFilterFields = null;
        }

        // For INTERNAL tables the record id column comes first, but only when no subject is set or
        // the subject asks for it with -1. ADVANCED queries take it from the root's expression,
        // while SIMPLE queries use the plain column.
        if (metadata.getKind() == TableDescriptor.Kind.INTERNAL) {
            FieldDescriptor recordId = metadata.getRecordIdField();
            if (subject == null || subject.subjectFieldId == -1) {
                if (query.getQueryKind() == QueryKind.ADVANCED) {
                    fieldExprInfo = new FieldExprInfo(datasourceUsage, requiredFields);
                    StringBuilder fieldSql = new StringBuilder();
                    if (appendFieldExpression(comma, rootNode, recordId, sql, fieldExprInfo, fieldSql)) {
                        sql.append(" as ").append(recordId.getRawName());
                        if (exprFilterFields != null) {
                            // This is the first filter column, so no separator is written.
                            exprFilterFields.append("FILTER.").append(recordId.getRawName());
                        }
                        comma = ',';
                        QuerySortFieldList sortFields = query.getSortFields();
                        fieldPosition++;
                        updateFieldPosition(sortFields, fieldPosition, recordId, fieldSql.toString());
                    }
                } else {
                    StringBuilder fieldSql = new StringBuilder();
                    appendField(rootNode, recordId, sql, exprFilterFields, fieldSql);
                    comma = ',';
                    QuerySortFieldList sortFields = query.getSortFields();
                    fieldPosition++;
                    updateFieldPosition(sortFields, fieldPosition, recordId, fieldSql.toString());
                }
            }
        }

        // Only returned fields are considered. In SIMPLE queries, kind-2 fields try their
        // expression first, and any field not written that way falls through to the plain-column
        // code below. In ADVANCED queries every field is expression-only and always continues.
        ReturnedFields returnedFields = query.getRootNode().getReturnedFields();
        for (FieldDescriptor field : metadata.getFields()) {
            if (!returnedFields.contains(field.getId()))
                continue;
            StringBuilder fieldSql = new StringBuilder();
            switch (query.getQueryKind()) {
                case SIMPLE:
                    if (field.getKind() != 2)
                        break;
                    if (fieldExprInfo == null) {
                        fieldExprInfo = new FieldExprInfo(datasourceUsage, requiredFields);
                    }
                    if (appendFieldExpression(comma, rootNode, field, sql, fieldExprInfo, fieldSql)) {
                        sql.append(" as ").append(field.getRawName());
                        if (exprFilterFields != null) {
                            exprFilterFields.append(comma).append("FILTER.").append(field.getRawName());
                        }
                        comma = ',';
                        QuerySortFieldList sortFields = query.getSortFields();
                        fieldPosition++;
                        updateFieldPosition(sortFields, fieldPosition, field, fieldSql.toString());
                        continue;
                    }
                    break;
                case ADVANCED:
                    if (fieldExprInfo == null) {
                        fieldExprInfo = new FieldExprInfo(datasourceUsage, requiredFields);
                    }
                    if (appendFieldExpression(comma, rootNode, field, sql, fieldExprInfo, fieldSql)) {
                        sql.append(" as ").append(field.getRawName());
                        if (exprFilterFields != null) {
                            exprFilterFields.append(comma).append("FILTER.").append(field.getRawName());
                        }
                        comma = ',';
                        QuerySortFieldList sortFields = query.getSortFields();
                        fieldPosition++;
                        updateFieldPosition(sortFields, fieldPosition, field, fieldSql.toString());
                        continue;
                    } else {
                        // A null requiredFields means this is not a union branch; there, a sort
                        // field with no expression still needs a "null as NAME" column so it has a
                        // select-list position.
                        if (requiredFields == null && gp.canSort) {
                            if (query.getSortFields() != null && query.getSortFields().contains(field.getId())) {
                                sql.append(comma).append("null as ").append(field.getRawName());
                                comma = ',';
                                QuerySortFieldList sortFields = query.getSortFields();
                                fieldPosition++;
                                updateFieldPosition(sortFields, fieldPosition, field, "null");
                            }
                        }
                    }
                    continue;
            }

            if (!field.isAbstract()) {
                // With a subject set, only the field whose id equals subjectFieldId gets a plain
                // column here.
                if (subject == null || subject.subjectFieldId == field.getId()) {
                    switch (field.getType()) {
                        case BLOB:
                        case GEOMETRY: {
                            // getBlobReceiving selects how large values are returned: 0 omits
                            // blob, geometry and FILE columns, 1 returns LENGTH(col) under the
                            // field name, and 2 returns the value itself.
                            if (query.getBlobReceiving() == 0)
                                continue;
                            // The first blob column has no leading comma and later ones do;
                            // blobFilterFields receives matching separators so both lists stay
                            // aligned.
                            if (blobFields == null) {
                                blobFields = new StringBuilder();
                            } else {
                                blobFields.append(',');
                                if (blobFilterFields != null) {
                                    blobFilterFields.append(',');
                                }
                            }
                            switch (query.getBlobReceiving()) {
                                case 1:
                                    blobFields.append("LENGTH(");
                                    appendField(rootNode, field, blobFields, blobFilterFields, fieldSql);
                                    blobFields.append(") ").append(field.getRawName());
                                    break;
                                case 2:
                                    appendField(rootNode, field, blobFields, blobFilterFields, fieldSql);
                                    break;
                            }
                            continue;
                        }
                        // FILE columns are written as ordinary columns unless blob receiving is 0.
                        case FILE: {
                            if (query.getBlobReceiving() == 0)
                                continue;
                            break;
                        }
                    }

                    sql.append(comma);
                    if (field.isAbstract()) {
                        sql.append("null as ").append(field.getRawName());
                        if (exprFilterFields != null) {
                            exprFilterFields.append(comma).append("FILTER.").append(field.getRawName());
                        }
                    } else {
                        // appendField writes no separator into the filter list, so the comma goes
                        // in first.
                        if (exprFilterFields != null) {
                            exprFilterFields.append(comma);
                        }
                        appendField(rootNode, field, sql, exprFilterFields, fieldSql);
                        QuerySortFieldList sortFields = query.getSortFields();
                        fieldPosition++;
                        updateFieldPosition(sortFields, fieldPosition, field, fieldSql.toString());
                    }
                    comma = ',';
                }
            }
        }

        // Every extra field yields a column, either its expression or " null", so the column list
        // always includes them; they come after the positioned columns and are not counted for
        // sorting.
        if (query.hasExtraFields()) {
            for (ExtraField f : query.getExtraFields()) {
                if (fieldExprInfo == null) {
                    fieldExprInfo = new FieldExprInfo(datasourceUsage, requiredFields);
                }
                StringBuilder fieldSql = new StringBuilder();
                if (!appendFieldExpression(comma, rootNode, f.id, f.getRawName(), sql, fieldExprInfo, fieldSql)) {
                    sql.append(comma).append(" null");
                }
                sql.append(" as ").append(f.getRawName());
                comma = ',';
            }
        }

        // A resolved sort field that still has no column text gets a hidden column TMPSRT1,
        // TMPSRT2 and so on, named by its node's field alias, and that name becomes its fieldSql.
        if (gp.canSort) {
            QuerySortFieldList sortFields = query.getSortFields();
            if (sortFields != null) {
                int no = 1;
                for (QuerySortFieldList.QuerySortField querySortField : sortFields.querySortFields) {
                    if (querySortField.fieldSql == null) {
                        String name = "TMPSRT" + no;
                        querySortField.fieldSql = name;
                        sql.append(comma);
                        querySortField.node.generateFieldAlias(sql, querySortField.fieldId, false);
                        sql.append(" as ").append(name);
                        comma = ',';
                        no++;
                    }
                }
                // Paged sorting exposes each sort expression again as TMPPGSRTn and stores that
                // name as its fieldSql, so the outer order by that generate writes after the fetch
                // limit refers to names only. The names also enter the filter list so they survive
                // the FILTER wrap. If no entry got a name, no is still 1 and sorting is turned
                // off.
                if (gp.pagedSort) {
                    no = 1;
                    for (QuerySortFieldList.QuerySortField querySortField : sortFields.querySortFields) {
                        if (querySortField.fieldSql != null) {
                            String name = "TMPPGSRT" + no;
                            sql.append(comma).append(querySortField.fieldSql).append(" as ").append(name);
                            if (exprFilterFields != null) {
                                exprFilterFields.append(comma).append(name);
                            }
                            querySortField.fieldSql = name;
                            comma = ',';
                            no++;
                        }
                    }
                    if (no == 1) {
                        gp.canSort = false;
                    }
                }
            } else {
                gp.canSort = false;
            }
        }

        if (blobFields != null && blobFields.length() != 0) {
            sql.append(comma).append(blobFields);
            if (exprFilterFields != null) {
                exprFilterFields.append(comma).append(blobFilterFields);
            }
        }

        // The where and hierarchy conditions are compiled here only to record the sources they
        // read before the from clause is built. If either hierarchy part compiles to null or
        // ignored, both are cleared so no partial start with or connect by is written.
        stage = "Проверка использования источников в условиях";
        if (where != null) {
            QueryEvaluator evaluator = where.compile();
            if (evaluator != null && !evaluator.isIgnored()) {
                evaluator.getDatasourceUsage(datasourceUsage);
            }
        }
        if (hierarchyRoot != null && hierarchy != null) {
            QueryEvaluator evaluatorRoot = hierarchyRoot.compile();
            if (evaluatorRoot != null && !evaluatorRoot.isIgnored()) {
                evaluatorRoot.getDatasourceUsage(datasourceUsage);
                QueryEvaluator evaluator = hierarchy.compile();
                if (evaluator != null && !evaluator.isIgnored()) {
                    evaluator.getDatasourceUsage(datasourceUsage);
                } else {
                    hierarchyRoot = null;
                    hierarchy = null;
                }
            } else {
                hierarchyRoot = null;
                hierarchy = null;
            }
        }
        // "select" and the optimizer hint are placed in front only now, because the hint is given
        // the datasource usage, which is complete only after the select list and conditions have
        // been scanned.
        StringBuilder sqlWithoutSelect = sql;
        sql = new StringBuilder();
        sql.append("select ");
        QueryOptimizerHint.OptimizerHint optimizerHint = query.getOptimizerHint();
        if (optimizerHint != null) {
            optimizerHint.generateAfterSelectKeyword(query, datasourceUsage, sql);
        }
        sql.append(sqlWithoutSelect);

        stage = "Генерация источников(from)";
        // Joins that canExclude reports as unused are dropped. In SIMPLE queries the root table
        // comes first, with its joins written through generateJoin. ADVANCED queries do not write
        // the root table here, so their from list holds only the nonjoins that are not excluded.
        comma = ' ';
        for (Iterator<QueryNode> it = joins.iterator(); it.hasNext(); ) {
            QueryNode node = it.next();
            if (node.canExclude(datasourceUsage)) {
                it.remove();
            }
        }
        if (query.getQueryKind() == QueryKind.SIMPLE) {
            appendTable(rootNode, null, fromSql);
            generateJoin(rootNode, joins, datasourceUsage, fromSql);
            comma = ',';
        }
        for (QueryNode node : nonjoins) {
            if (!node.canExclude(datasourceUsage)) {
                fromSql.append(comma);
                appendTable(node, datasourceUsage, fromSql);
                generateJoin(node, joins, datasourceUsage, fromSql);
                comma = ',';
            }
        }
        sql.append(" from ").append(fromSql);

        stage = "Генерация условия(where)";
        if (where != null) {
            QueryEvaluator evaluator = where.compile();
            if (evaluator != null && !evaluator.isIgnored()) {
                whereSql = new StringBuilder();
                evaluator.generate(whereSql, query);
            }
        }
        // The where clause merges the condition and the table relations: with both it is "(cond)
        // and (relations)", with one it is that one alone, and with neither no where is written.
        String relationSql = query.getTableRelationsSql();
        if (whereSql == null || whereSql.length() == 0) {
            if (relationSql != null) {
                sql.append(" where ").append(relationSql);
            }
        } else {
            sql.append(" where ");
            if (relationSql != null) {
                sql.append('(').append(whereSql).append(") and (").append(relationSql).append(')');
            } else {
                sql.append(whereSql);
            }
        }

        if (hierarchy != null && hierarchyRoot != null) {
            stage = "Генерация условия иерархии";
            // Both hierarchy conditions are compiled again and written only if each still compiles
            // to a non-ignored evaluator.
            QueryEvaluator evaluatorRoot = hierarchyRoot.compile();
            QueryEvaluator evaluator = hierarchy.compile();
            if (evaluator != null && !evaluator.isIgnored() && evaluatorRoot != null && !evaluatorRoot.isIgnored()) {
                sql.append(" start with ");
                evaluatorRoot.generate(sql, query);
                sql.append(" connect by ");
                evaluator.generate(sql, query);
            }
        }

        // GROUP BY and HAVING are written only for ADVANCED queries. GROUP BY reuses the cached
        // select expressions of the non-aggregate fields and skips any whose cache is void.
        if (query.getQueryKind() == QueryKind.ADVANCED) {
            if (fieldExprInfo != null) {
                if (fieldExprInfo.needGenerateGroupBy()) {
                    StringBuilder groupBySql = new StringBuilder();
                    stage = "Генерация группировки(group by)";
                    comma = ' ';
                    for (Cursor.Integer field : fieldExprInfo.noneAggregative) {
                        FieldExpression expression = rootNode.getFieldExpression(field.value);
                        if (expression != null) {
                            if (!Strings.isVoid(expression.sqlCache)) {
                                groupBySql.append(comma).append(expression.sqlCache);
                                comma = ',';
                            }
                        }
                    }
                    if (groupBySql.length() > 0) {
                        sql.append(" group by ").append(groupBySql);
                    }
                }
            }
            if (having != null) {
                StringBuilder havingSql = new StringBuilder();
                QueryEvaluator evaluator = having.compile();
                if (evaluator != null && !evaluator.isIgnored()) {
                    evaluator.generate(havingSql, query);
                }
                if (havingSql.length() > 0) {
                    sql.append(" having ").append(havingSql);
                }
            }
        }

        // Order by and the filter wrap are written only when no subject restricts the columns.
        // Here order by is written only without paged sorting; the paged form is added by
        // generate.
        if (subject == null || subject.subjectFieldId == 0) {
            stage = "Генерация сортировки(order by)";
            if (gp.canSort && !gp.pagedSort) {
                query.generateOrderBy(sql);
            }
            // The filter wraps the statement as "select <filter list> from (<statement>)
            // FILTER<directory sql> where <condition>". If the filter condition compiles to null
            // or ignored, the statement stays unwrapped, but the filter's SQL parameters are
            // merged either way. beginGenerate and endGenerate bracket this work on the filter
            // query.
            if (expressionFilterQuery != null) {
                expressionFilterQuery.beginGenerate(this);
                StringBuilder filterSql = new StringBuilder();
                filterSql.append("select ").append(exprFilterFields).append(" from (").append(sql).append(") ").append("FILTER");
                filterSql.append(expressionFilterQuery.getDirectorySQL());
                filterSql.append(" where ");
                Condition filter = expressionFilterQuery.getRootNode().getWhere();
                if (filter != null) {
                    QueryEvaluator evaluator = filter.compile();
                    if (evaluator != null && !evaluator.isIgnored()) {
                        evaluator.generate(filterSql, expressionFilterQuery);
                        sql = filterSql;
                    }
                }
                query.getSqlParameters().addFrom(expressionFilterQuery.getSqlParameters());
                expressionFilterQuery.endGenerate();
            }

        }

        return sql;
    }

    /**
     * Returns the filter query's condition text on its own, or null when there is no filter, no
     * condition, an evaluator that is null or ignored, or empty generated text.
     */
    public static String getExpressionFilterCondition(ExpressionFilterQuery expressionFilterQuery) throws Exception {
        if (expressionFilterQuery == null) {
            return null;
        }
        Condition filter = expressionFilterQuery.getRootNode().getWhere();
        if (filter == null) {
            return null;
        }
        expressionFilterQuery.beginGenerate(null);
        QueryEvaluator evaluator = filter.compile();
        if (evaluator != null && !evaluator.isIgnored()) {
            StringBuilder filterSql = new StringBuilder();
            evaluator.generate(filterSql, expressionFilterQuery);
            if (filterSql.length() == 0) {
                return null;
            }
            return filterSql.toString();
        }
        return null;
    }

    /**
     * Adds the id of every field, and of the record id when it would be emitted, whose ref field
     * has an expression in this branch. Run over all branches, the set holds every column that any
     * branch provides, so branches without one emit null in its place.
     */
    private void getRequiredFields(RootQueryNode rootNode, IntegerSet requiredFields) {
        QueryNodeMetadata metadata = rootNode.getMetadata();
        if (metadata.getKind() == TableDescriptor.Kind.INTERNAL) {
            FieldDescriptor recordId = metadata.getRecordIdField();
            if (subject == null || subject.subjectFieldId == -1) {
                if (rootNode.getFieldExpression(recordId.getRefFieldId()) != null) {
                    requiredFields.add(recordId.getId());
                }
            }
        }

        for (FieldDescriptor field : metadata.getFields()) {
            if (rootNode.getFieldExpression(field.getRefFieldId()) != null) {
                requiredFields.add(field.getId());
            }
        }
    }

    @Override
    public String generate() throws Exception {
        IntegerSet requiredFields = null;
        stage = "Инициализация";
        query.beginGenerate(this);
        InternalParams gp = new InternalParams();
        StringBuilder sql = new StringBuilder();
        try {
            DatabaseCaps caps = query.getDatabaseCaps();
            int fetchLimit = query.getFetchLimit();
            gp.pagedSort = query.isPagedFetch();
            gp.fetchLimit = fetchLimit;

            if (caps.canLogNodeID()) {
                sql.append("/*q:").append(query.getNodeId()).append("*/ ");
            }
            RootQueryNode rootNode = query.getRootNode();

            // With 0 unions the root itself is generated, and with 1 the single branch is used
            // instead. With more branches, sorting and the leading limit are turned off, and
            // ADVANCED queries first collect the union-wide required fields. Each branch is
            // wrapped in parentheses and joined with " union (" if the root is distinct, otherwise
            // with " union all (": for two non-distinct branches this gives "(select ...) union
            // all (select ...)".
            switch (rootNode.getUnionCount()) {
                case 0:
                    sql.append(generateSql(rootNode, requiredFields, gp));
                    sql = caps.fetchLimitEnding(fetchLimit, sql);
                    break;
                case 1:
                    sql.append(generateSql(rootNode.firstUnion(), requiredFields, gp));
                    sql = caps.fetchLimitEnding(fetchLimit, sql);
                    break;
                default:
                    gp.canSort = false;
                    gp.fetchLimit = -1;
                    if (query.getQueryKind() == QueryKind.ADVANCED) {
                        requiredFields = new IntegerSet();
                        for (UnionQueryNode union : rootNode.getUnions()) {
                            getRequiredFields(union, requiredFields);
                        }
                    }

                    String separator = "(";
                    for (UnionQueryNode union : rootNode.getUnions()) {
                        sql.append(separator);
                        sql.append(generateSql(union, requiredFields, gp));
                        sql.append(')');
                        if (rootNode.isDistinct()) {
                            separator = " union (";
                        } else {
                            separator = " union all (";
                        }
                    }
                    query.setSortingGeneration(GeneratedSql.Sorting.FAILED);
                    // The trailing limit uses the query's own fetchLimit, not gp.fetchLimit, which
                    // was set to -1 only to suppress the leading form inside the branches.
                    sql = caps.fetchLimitEnding(fetchLimit, sql);
                    break;
            }

            // The paged order by uses the TMPPGSRT names left in fieldSql and comes after
            // fetchLimitEnding; two entries give " order by  TMPPGSRT1 asc,TMPPGSRT2 desc".
            if (gp.canSort) {
                if (gp.pagedSort) {
                    QuerySortFieldList sortFields = query.getSortFields();
                    if (sortFields != null) {
                        sql.append(" order by ");
                        char sep = ' ';
                        for (QuerySortFieldList.QuerySortField querySortField : sortFields.querySortFields) {
                            if (querySortField.fieldSql != null) {
                                sql.append(sep).append(querySortField.fieldSql);
                                sep = ',';
                                if (querySortField.ascending) {
                                    sql.append(" asc");
                                } else {
                                    sql.append(" desc");
                                }
                            }
                        }
                    }
                }
            }
            stage = "Завершена генерация";
        } finally {
            query.endGenerate();
        }

        return sql.toString();
    }

    @SuppressWarnings("FieldMayBeStatic")
    private static class InternalParams {
        int fetchLimit = -1;
        boolean canSort = true;
        boolean sendCannotSort = false;
        boolean pagedSort = false;
    }

    @Override
    public String getCurrentState() {
        return stage;
    }

    /**
     * Column restriction set by generate(GenerateParams); null means all returned fields are
     * emitted and sorting is allowed.
     */
    private SqlBuilder.GenerateParams subject = null;
}
