/*
 * Loads a stored query definition from tagged metadata, runs its optional script, and produces SQL
 * text plus bound parameters through a builder chosen by the query kind. The static
 * generateSqlText entry builds a Query from a QueryDescriptor, loads it with loadFromMetadata and
 * load, binds the caller's parameter values, then calls the instance generateSqlText, which
 * prepares the script, calls onInitialize and hands off to the SqlBuilder. During generation the
 * builder calls back into the value generators here. Each one either inlines a literal or appends
 * a placeholder and records the value in sqlParameters, depending on inlineParams. Nested queries
 * reach the outermost query through parentQuery, so they share its alias counter, debug builder
 * and error context.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.LinkDescriptor;
import inform.agent.db.LinkField;
import inform.agent.db.SortField;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.sql.ISqlBuilderState;
import inform.agent.db.sql.SqlBuilder;
import inform.agent.db.sql.ValueSqlGenerator;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.Constants;
import inform.agent.scripts.DataTypesLibrary;
import inform.agent.scripts.DateLibrary;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.StringsLibrary;
import inform.agent.scripts.sql.expr.Condition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Query is a Rhino scriptable object, so scripts see it as "module" and see each registered source
 * as a read-only property named by its script name.
 */
public class Query extends ScriptableObject implements ValueSqlGenerator{
    /**
     * Names of the Java methods that initScript exposes to scripts as functions.
     */
    private static final String[] availJSFunctionsNames = {"toString"};


    public final ServerSideHost ssHost;
    /**
     * Set by tag 15 in load, or to SIMPLE by the parameterized-table setup. It selects the
     * SqlBuilder and changes how ORDER BY and onInitialize behave.
     */
    protected QueryKind kind = null;

    /**
     * Metadata node of this query; it stays null until a load or parameterized-table call sets it,
     * and getNodeId then reports 0.
     */
    private Node nodeInfo = null;

    /**
     * Indexes registered sources by entry id; findNodeById and loadSorting depend on registerNode
     * having filled it.
     */
    private IntegerHash<GenericQueryNode> nodeByEntryIdHash = new IntegerHash<GenericQueryNode>();
    protected HashMap<String, GenericQueryNode> nodeByNameHash = new HashMap<String, GenericQueryNode>();

    /**
     * The result source. It is created once per query by createRootNode, and registered under its
     * script name when loaded.
     */
    final RootQueryNode root;

    private String scriptText = null;
    private String sqlText = null;

    private final ParametersList inputParams;
    private Constants constants;
    /**
     * Raw bytes last passed to setConstantsContent or taken from the descriptor, kept beside the
     * parsed constants.
     */
    private byte[] constansContent;

    private QueryMetadataPool metadataPool = new QueryMetadataPool();

    /*––– Генерация ─—*/

    protected transient QueryParameterList sqlParameters = null;

    /**
     * Link conditions from the caller's data relations. They are rendered against the root with no
     * parent source by getTableRelationsSql and generateTableRelations.
     */
    private LinkDescriptor relations = null;
    private QuerySortFieldList sortFields = null;

    /**
     * Non-null only between beginGenerate and endGenerate. While it is set, writeDetailing adds
     * the builder's current state to error texts.
     */
    private ISqlBuilderState builderState = null;
    /**
     * Enclosing query for a nested query. When it is set, nextAlias, processDebugBuilder and
     * writeDetailing delegate or recurse upward.
     */
    private Query parentQuery = null;

    private String caption = null;
    private int entryId = -1;

    private String onInitialize;
    private String onGetData;
    private ResultKind resultKind = ResultKind.DEFAULT;
    private QueryNode proxyNode = null;
    private String procedureName = null;
    private boolean inlineParams = false;
    private StringBuilder debugBuilder = null;
    /**
     * A value of -1 or 0 means no limit, because setPagedFetch turns paging on only for positive
     * values.
     */
    private int fetchLimit = -1;
    private boolean pagedFetch = false;
    private GeneratedSql.Sorting sortingGeneration = GeneratedSql.Sorting.DEFAULT;

    /**
     * Passed in from the descriptor; only stored and exposed here.
     */
    private int blobReceiving = 0;

    /**
     * Alias counter used only on the outermost query, since nested queries forward nextAlias to
     * their parent.
     */
    private int aliasGenerator = 0;

    private QueryOptimizerHint optimizerHint = null;

    /**
     * Reset to false at the start of each load and set only by the presence of tag 35.
     */
    private boolean hierarchical = false;

    public void setInlineParams(boolean inlineParams) {
        this.inlineParams = inlineParams;
    }

    public boolean isInlineParams() {
        return inlineParams;
    }

    public StringBuilder getDebugBuilder() {
        return debugBuilder;
    }

    public void setDebugBuilder(StringBuilder debugBuilder) {
        this.debugBuilder = debugBuilder;
    }

    /**
     * Appends this query's entry id and its parent's node id to the shared debug builder, then
     * repeats on the parent. The result is a chain such as ": [id:4, f: 120]: [id:2, f: 90]" that
     * ends at the outermost query. That query has no parent and appends nothing. The parent node
     * id is cast to long so it prints without a fraction.
     */
    public void processDebugBuilder() {
        if (parentQuery != null) {

            if (debugBuilder != null) {
                debugBuilder.append(": [id:")
                        .append(entryId)
                        .append(", f: ")
                        .append((long) parentQuery.getNodeId())
                        .append(']');
                parentQuery.processDebugBuilder();

            }

        }
    }

    /**
     * Set from tag 31 during load; it is public and only written here.
     */
    public double overriderDatabaseID = 0;


    /**
     * Result mode stored as tag 25. Each constant carries its stored integer, so the stored value
     * does not depend on declaration order.
     */
    public static enum ResultKind{
        DEFAULT(0),
        EDITABLE(1),
        VIRTUAL(2);

        private int kind;

        private ResultKind(int kind){
            this.kind = kind;
        }

        public int value() {
            return kind;
        }

        /**
         * Scans every constant for a matching stored value. An unknown value such as 5 falls back
         * to DEFAULT instead of failing.
         */
        public static ResultKind valueById(int kind) {
            for (ResultKind k : ResultKind.values()) {
                if (k.kind == kind) {
                    return k;
                }
            }

            return DEFAULT;
        }
    }

    public DatabaseCaps getDatabaseCaps() {
        return root.getDatabaseCaps();
    }

    public DatabaseType getDatabaseType() {
        return root.getDatabaseType();
    }

    /**
     * Takes the capabilities from the database of the result table's descriptor. Every inline
     * literal and ORDER BY formatter here uses these capabilities, so the result metadata must be
     * available before values are generated.
     */
    private DatabaseCaps getRootTableDBCaps() throws InformException {
        return getResultMetadata().tableDescriptor.getDatabaseDescriptor().getDatabaseType().caps();
    }

    /**
     * Publishes the input parameters as "parameters", this query as "module", and toString as a
     * script function. Both constructors call it last, after inputParams exists, so the constant
     * points at the live list.
     */
    private void initScript() {
        putConstProperty(this, "parameters", inputParams);
        putConstProperty(this, "module", this);
        defineFunctionProperties(availJSFunctionsNames, Query.class, 0);
    }

    /**
     * Builds a top-level query for the given user. It gets fresh constants and an empty parameter
     * list, and nullSortKind sets how nulls are ordered in ORDER BY.
     */
    public Query(ServerSideHost ssHost, int nullSortKind) {
        this.ssHost = ssHost;

        root = createRootNode();

        constants = new Constants(ssHost.getUserID());
        inputParams = new ParametersList();
        inputParams.setParentScope(this);
        this.nullSortKind = nullSortKind;
        initScript();
    }

    protected RootQueryNode createRootNode() {
        return new RootQueryNode(this);
    }

    /**
     * Builds a nested or descriptor-driven query. The descriptor supplies the returned fields,
     * constants, title, entry id, script scope, sort fields and null ordering.
     */
    private Query(ServerSideHost ssHost, QueryDescriptor descriptor) {
        this.parentQuery = descriptor.getParentQuery();
        this.ssHost = ssHost;

        root = createRootNode();

        root.returnedFields.setReturnedFields(descriptor.getReturnedFields());
        constants = descriptor.getConstants();
        constansContent = descriptor.getConstantsContent();
        caption = descriptor.getTitle();
        entryId = descriptor.getEntryId();
        setParentScope(descriptor.getParentScope());
        inputParams = new ParametersList();
        inputParams.setParentScope(this);
        sortFields = descriptor.getSortFields();
        nullSortKind = descriptor.getNullSortKind();

        // A nested query generates into the parent's SQL, so it takes over the parent's inline
        // mode and debug output.
        if (parentQuery != null) {
            inlineParams = parentQuery.isInlineParams();
            debugBuilder = parentQuery.getDebugBuilder();
        }
        initScript();
    }

    public int getNullSortKind() {
        return nullSortKind;
    }

    public void setNullSortKind(int nullSortKind) {
        this.nullSortKind = nullSortKind;
    }

    public ServerSideHost getHost() {
        return ssHost;
    }

    public boolean isHierarchical() {
        return hierarchical;
    }


    /**
     * Returns the current counter and then increments it, so successive calls give 0, 1, 2 and so
     * on. Forwarding to the parent keeps aliases unique across an outer query and all of its
     * subqueries.
     */
    public int nextAlias() {
        if (parentQuery != null) {
            return parentQuery.nextAlias();
        }
        return aliasGenerator++;
    }


    public QueryNode getProxyNode() {
        return proxyNode;
    }



    public RootQueryNode getRootNode() {
        return root;
    }

    public int getBlobReceiving() {
        return blobReceiving;
    }

    public void setBlobReceiving(int blobReceiving) {
        this.blobReceiving = blobReceiving;
    }

    public String getProcedureName() {
        return procedureName;
    }

    public void setProcedureName(String procedureName) {
        this.procedureName = procedureName;
    }

    public int getFetchLimit() {
        return fetchLimit;
    }

    public void setFetchLimit(int fetchLimit) {
        this.fetchLimit = fetchLimit;
    }

    public boolean isPagedFetch() {
        return pagedFetch;
    }

    /**
     * Must be called after setFetchLimit: a limit of 50 turns paging on, while the default -1 or 0
     * turns it off.
     */
    public void setPagedFetch() {
        this.pagedFetch = fetchLimit > 0;
    }

    public QuerySortFieldList getSortFields() {
        return sortFields;
    }

    public void setSortFields(QuerySortFieldList sortFields) {
        this.sortFields = sortFields;
    }

    public GenericQueryNode findNodeByName(String scriptName) {
        return nodeByNameHash.get(scriptName);
    }

    public GenericQueryNode findNodeById(int entryId) {
        return nodeByEntryIdHash.get(entryId);
    }



    /**
     * throwError always throws, so a missing id never yields a null return. Callers can use the
     * result directly, unlike findNodeById.
     */
    public GenericQueryNode getNodeById(int entryId) throws InformException {
        GenericQueryNode node = findNodeById(entryId);

        if (node == null) {
            throwError(String.format("Источник (entryId: %d) не найден", entryId));
        }

        return node;
    }

    public String getSqlText() {
        return sqlText;
    }

    public String getScriptText() {
        return scriptText;
    }

    public String getOnInitialize() {
        return onInitialize;
    }

    public String getOnGetData() {
        return onGetData;
    }

    public boolean hasOnGetData() {
        return !Strings.isVoid(onGetData);
    }

    /**
     * Returns 0 before any node is loaded, so toString and debug output can run at any time.
     */
    public double getNodeId() {
        if (nodeInfo == null) {
            return 0;
        }

        return nodeInfo.getId();
    }

    public QueryKind getQueryKind() {
        return kind;
    }



    public ResultKind getResultKind() {
        return resultKind;
    }

    public GeneratedSql.Sorting getSortingGeneration() {
        return sortingGeneration;
    }

    public void setSortingGeneration(GeneratedSql.Sorting sortingGeneration) {
        this.sortingGeneration = sortingGeneration;
    }

    public ParametersList getInputParameters() {
        return inputParams;
    }

    /**
     * Stores the raw bytes, then parses them into the current Constants object. If the constants
     * are replaced with setConstants, that must happen first, or the content is parsed into the
     * old object.
     */
    public void setConstantsContent(byte[] content) throws IOException, TaggedReaderException {
        this.constansContent = content;
        constants.load(content, ssHost);
    }

    public byte[] getConstansContent() {
        return constansContent;
    }

    public Constants getConstants() {
        return constants;
    }

    public void setConstants(Constants constants) {
        this.constants = constants;
    }

    public QueryNodeMetadata getResultMetadata(){
        return root.getMetadata();
    }

    /**
     * Metadata for other tables is fetched through the per-query metadata pool.
     */
    public QueryNodeMetadata getTableMetadata(double tableNodeId) throws IOException, InformException {
        return metadataPool.getNodeMetadata(tableNodeId);
    }

    /**
     * Only the listed source kinds are indexed; nodes of any other kind are ignored. A registered
     * node can be found by entry id and by script name, and is exposed to scripts as a constant
     * property of that name. A second node with the same script name replaces the first in the
     * name map.
     */
    void registerNode(GenericQueryNode node) {
        switch(node.getKind()) {
            case DIRECTORY:
            case QUERY:
            case SEARCH:
            case TABLE:
            case ROOT:
            case SUBJECT_SOURCE:
                nodeByEntryIdHash.add(node);
                nodeByNameHash.put(node.getScriptName(), node);

                putConstProperty(this, node.getScriptName(), node);
                break;
        }
    }


    public QueryParameterList getSqlParameters() {
        return sqlParameters;
    }

    public void setTableRelations(LinkDescriptor relations) {
        this.relations = relations;
    }

    /*********************** SQL генерация ************************/
    public boolean hasExtraFields() {
        return extraFields != null && !extraFields.isEmpty();
    }

    private ArrayList<ExtraField> extraFields = null;

    public Collection<ExtraField> getExtraFields() {
        return extraFields;
    }

    private ExpressionFilterQuery expressionFilter = null;

    public ExpressionFilterQuery getExpressionFilter() {
        return expressionFilter;
    }

    public void setExpressionFilter(ExpressionFilterQuery expressionFilter) {
        this.expressionFilter = expressionFilter;
    }

    /**
     * Starts a generation pass with an empty parameter list, so placeholders are counted from
     * scratch each time. In non-inline mode the value generators below write into this list, so
     * they need this call first.
     */
    public void beginGenerate(ISqlBuilderState builderState) {
        this.sqlParameters = new QueryParameterList();
        this.builderState = builderState;
    }

    /**
     * Clears only the builder state. The collected sqlParameters stay readable, and the static
     * generateSqlText returns them after generation.
     */
    public void endGenerate() {
        builderState = null;
    }

    /**
     * Resolves a parameter by id for the builder and always lets the inline mode decide binding,
     * since needInline is passed as false.
     */
    public void generateParameter(int paramId, StringBuilder sql) throws InformException {
        Parameter param = inputParams.get(paramId);

        if (param == null) {
            throwError(String.format("Параметр (id: %d) не найден", paramId));
        }

        generateParameter(param, false, sql);
    }

    /**
     * Renders one value of a multi-value parameter as a literal using the root table's database
     * formatters. Integers are concatenated directly without a formatter.
     */
    private String generateParamSQLValue(Parameter param, int index, DatabaseCaps caps) throws InformException{
        switch (param.getDataType()) {
            case FLOAT:
            case PRIMARY_KEY:
            case INTERVAL:
            case DIRECTORY:
            case METATREE_NODE:
                return caps.c_float2sql(param.getAsNumberByIndex(index));
            case DATE_TIME:
                return caps.c_dateTime2sql(param.getAsDateValueByIndex(index));
            case BOOLEAN:
                return caps.c_bool2sql(param.getAsBooleanByIndex(index));
            case INTEGER:
                return "" + param.getAsIntNumberByIndex(index);
            case BIG_NUMBER:
            case STRING:
            case UNICODE:
                return caps.c_string2sql(param.getAsStringByIndex(index));
            // Types with no literal form fall back to binding: the parameter is recorded and a
            // placeholder is returned, even inside an inline pass.
            default:
                sqlParameters.addParam(param);
                return "?";
        }
    }

    /**
     * Emits a parameter as a comma-separated list of literals or placeholders, one per value, with
     * a leading space.
     */
    @Override
    public void generateParameter(Parameter param, boolean needInline, StringBuilder sql) throws InformException {
        // Query-wide inline mode overrides the caller's choice, so a nested query compiled inline
        // never emits placeholders.
        if(inlineParams)
            needInline = true;

        // An ignored parameter becomes a single SQL null when inlined, or a single placeholder
        // bound to the parameter when not.
        if (param.getIsIgnored()) {
            if (needInline)
                sql.append("null");
            else {
                sqlParameters.addParam(param);
                sql.append('?');
            }

            return;
        }

        // In bound mode the parameter is recorded once, while the loop below may write several
        // placeholders. For example, three values give " ?,?,?" with one addParam call.
        if(!needInline){
            sqlParameters.addParam(param);
        }

        int valueCount = param.getValueCount();

        char comma = ' ';
        DatabaseCaps caps = getRootTableDBCaps();

        // Zero values append nothing at all. In inline mode the first value is preceded by a space
        // and later ones by commas, e.g. " 1,2".
        for (int i = 0; i < valueCount; i++) {
            sql.append(comma);

            sql.append(needInline ? generateParamSQLValue(param, i, caps) : "?");
            comma = ',';
        }
    }

    /**
     * In inline mode the bare words true or false are written; otherwise the value is bound and a
     * placeholder is written.
     */
    @Override
    public void generateBoolValueSql(boolean value, StringBuilder sql) {
        if(inlineParams)
            sql.append(value ? "true" : "false");
        else {
            sqlParameters.addBool(value);
            sql.append("?");
        }
    }

    /**
     * Records the value for binding before writing the placeholder, or writes the decimal text
     * directly when inlined.
     */
    @Override
    public void generateIntValueSql(int value, StringBuilder sql) {
        if(!inlineParams)
            sqlParameters.addInt(value);
        if (inlineParams)
            sql.append(value);
        else
            sql.append('?');
    }

    /**
     * An inline double uses the database's number formatter rather than Java's toString, so the
     * output fits that database's syntax.
     */
    @Override
    public void generateDoubleValueSql(double value, StringBuilder sql) throws InformException {
        if(inlineParams){
            DatabaseCaps caps = getRootTableDBCaps();
            sql.append(caps.c_number2sql(value));
        } else {
            sqlParameters.addDouble(value);
            sql.append('?');
        }
    }

    /**
     * The value is in days. Inline mode converts it to whole seconds, so 1.5 days gives 1.5 × 24 ×
     * 60 × 60 = 129600 and the text "interval '129600' second".
     */
    @Override
    public void generateInterval(double value, StringBuilder sql) {
        DatabaseCaps caps =  getRootTableDBCaps();
        if (inlineParams) {
            sql.append("interval '")
                    .append(caps.c_number2sql((long) (value * 24 * 60 * 60)))
                    .append("' second");
        }
        else {
            // In bound mode the capability object receives the SQL builder and returns the value
            // to bind. The value is recorded as an ANSI string or as a double, according to the
            // returned type.
            SqlParameter p = caps.intervalParameter(sql, value);
            if (p.getType() == SqlDataType.STRING)
                sqlParameters.addAnsiString(p.getString());
            else
                sqlParameters.addDouble(p.getDouble());
        }
    }

    /**
     * Dates are always written as a literal from the database formatter, whatever the inline mode,
     * so no parameter is recorded for them.
     */
    @Override
    public void generateDateValueSql(double value, StringBuilder sql) throws InformException {
        DatabaseCaps caps =  getRootTableDBCaps();
        sql.append(caps.c_dateTime2sql(value));
    }

    @Override
    public void generateAnsiStringValueSql(String value, StringBuilder sql) throws InformException {
        if(inlineParams){
            DatabaseCaps caps = getRootTableDBCaps();
            sql.append(caps.c_string2sql(value));
        } else {
            sqlParameters.addAnsiString(value);
            sql.append('?');
        }
    }

    @Override
    public void generateUTFStringValueSql(String value, StringBuilder sql) throws InformException {
        if(inlineParams){
            DatabaseCaps caps = getRootTableDBCaps();
            sql.append(caps.c_string2sql(value));
        } else {
            sqlParameters.addUTFString(value);
            sql.append('?');
        }
    }

    /**
     * Builds an AND-joined condition from link fields. Type 1 compares the node's field with
     * constants, type 2 with a field of the parent source, type 3 with the parent's record id, and
     * type 4 tests the field for NULL. Types 0 and unknown types produce no condition.
     */
    void generateLinkExpression(QueryNode node, QueryNode parentDatasouce, LinkDescriptor link, StringBuilder sql) throws InformException {
        boolean generated = false;

        for(LinkField field : link.getFields()){
            // link type 0: no link
            if (field.getLinkType() == 0)
                continue;

            if (generated) {
                sql.append(" AND ");
            }

            switch (field.getLinkType()){
                // Constant values are compared with "=" when there is exactly one, and with "IN
                // (...)" otherwise. Null values are left out of the list and turned into a
                // separate "IS NULL" alternative. For example, the integers [5, null] in bound
                // mode give "(alias IN (?) OR alias IS NULL)".
                case 1: // field equals constant value(s)
                    sql.append('(');
                    node.generateFieldAlias(sql, field.getFieldId(), false);
                    int vc = field.getValueCount();
                    sql.append(vc == 1 ? " = " : " IN (");

                    boolean has_null = false;
                    boolean has_gen = false;

                    for(int i = 0; i < vc; i++){
                        Object v = field.getValueByIndex(i);

                        // has_gen puts commas only between the non-null values that were actually
                        // written.
                        if(v == null)
                            has_null = true;
                        else {
                            if (has_gen)
                                sql.append(',');
                            has_gen = true;

                            switch (field.getConstType()) {
                                case FLOAT:
                                    generateDoubleValueSql(((Number) v).doubleValue(), sql);
                                    break;
                                case DATE_TIME:
                                    generateDateValueSql(((Number) v).doubleValue(), sql);
                                    break;
                                case INTEGER:
                                    generateIntValueSql(((Number) v).intValue(), sql);
                                    break;
                                case STRING:
                                    generateAnsiStringValueSql((String) v, sql);
                                    break;
                                case UNICODE:
                                    generateUTFStringValueSql((String) v, sql);
                                    break;
                                default:
                                    node.throwNodeError("Неизвестный тип константы для связи");
                                    break;
                            }
                        }
                    }

                    // Closes the IN list; the single-value "=" form has nothing to close.
                    if(vc != 1)
                        sql.append(')');

                    if(has_null){
                        sql.append(" OR ");
                        node.generateFieldAlias(sql, field.getFieldId(), false);
                        sql.append(" IS NULL");
                    }

                    sql.append(')');
                    break;
                case 2: // field equals a field of the parent source
                    // A field id of -1 asks the parent source for its record-id column.
                    assert(parentDatasouce != null);

                    node.generateFieldAlias(sql, field.getFieldId(), false);
                    sql.append(" = ");
                    parentDatasouce.generateFieldAlias(sql, field.getLinkField(), false);
                    break;
                case 3: // field equals the record id of the parent source
                    assert(parentDatasouce != null);

                    node.generateFieldAlias(sql, field.getFieldId(), false);
                    sql.append(" = ");
                    parentDatasouce.generateFieldAlias(sql, -1, false);
                    break;
                // Type 4 restricts the node's field to NULL and needs no value and no parent.
                case 4:
                    node.generateFieldAlias(sql, field.getFieldId(), false);
                    sql.append(" IS NULL");
                    break;
                default:
                    continue;
            }

            generated = true;
        }

    }

    /**
     * Returns the relation condition as text, or null when there are no relations or none produced
     * output. Only an empty result counts as nothing generated.
     */
    public String getTableRelationsSql() throws InformException {
        if(relations == null)
            return null;

        StringBuilder relationStringBuilder = new StringBuilder();

        generateLinkExpression(root, null, relations, relationStringBuilder);

        String relationSql = relationStringBuilder.toString();
        if(relationSql.isEmpty())
            return null;

        return relationSql;
    }

    /**
     * Same rendering as getTableRelationsSql, but wraps a non-empty condition in parentheses and
     * appends it to the caller's SQL. This keeps the conditions joined by AND from binding loosely
     * with surrounding conditions.
     */
    public void generateTableRelations(StringBuilder sql) throws InformException {
        if(relations == null)
            return;

        StringBuilder relationStringBuilder = new StringBuilder();

        generateLinkExpression(root, null, relations, relationStringBuilder);

        String relationSql = relationStringBuilder.toString();
        if(relationSql.isEmpty())
            return;

        sql.append('(');
        sql.append(relationSql);
        sql.append(')');
    }

    // 0 - no null ordering, 1 - nulls first, 2 - nulls last
    private int nullSortKind;

    /**
     * Appends one ORDER BY item with null placement. Where the database supports NULLS FIRST/LAST,
     * the keyword is added after the direction. Otherwise a CASE key that ranks nulls is written
     * first, followed by a comma and the field itself.
     */
    private void appendOrderByField(String field, boolean ascending, StringBuilder sql, DatabaseCaps caps) {
        String suffix = null;
        if (nullSortKind != 0) {
            if (caps.isNullSortSupport()) {


                // nullSortKind describes ascending order, so descending mirrors it. With 1 (nulls
                // first) and a descending field the suffix becomes NULLS LAST; any value other
                // than 1 becomes 1 when descending.
                int nsk = nullSortKind;
                if (!ascending) {
                    if (nsk == 1)
                        nsk = 2;
                    else
                        nsk = 1;
                }

                switch (nsk) {
                    case 1:
                        suffix = " NULLS FIRST ";
                        break;
                    case 2:
                        suffix = " NULLS LAST ";
                        break;
                }
            } else {
                // The CASE key uses the same direction as the field, so the mirroring happens on
                // its own. With kind 1 and DESC, nulls rank 0, sort after the 1s, and end up last,
                // matching the supported branch.
                switch (nullSortKind) {
                    case 1:
                        sql.append("case when ").append(field).append(" is null then 0 else 1 end");
                        break;
                    case 2:
                        sql.append("case when ").append(field).append(" is null then 1 else 0 end");
                        break;
                }
                if (ascending)
                    sql.append(" ASC ");
                else
                    sql.append(" DESC ");
                sql.append(',');

            }
        }

        sql.append(field);


        if (ascending)
            sql.append(" ASC ");
        else
            sql.append(" DESC ");

        if (suffix != null) {
            sql.append(suffix);
        }
    }


    /**
     * Builds the ORDER BY clause and records in sortingGeneration whether it succeeded. Nothing is
     * appended when sortFields is null. An unusable sort marks FAILED and returns without
     * appending.
     */
    public void generateOrderBy(StringBuilder sql) throws InformException {
        if (sortFields == null)
            return;

        DatabaseCaps caps = getRootTableDBCaps();

        StringBuilder orderSql = new StringBuilder();

        // Without query-level sort fields, the plain sort list is used. This only works for
        // non-ADVANCED queries, and each entry must name exactly one field, which is resolved
        // against the root.
        if (sortFields.querySortFields.isEmpty()) {
            if (kind == QueryKind.ADVANCED) {
                sortingGeneration = GeneratedSql.Sorting.FAILED;
                return;
            }
            // Checked before anything is written, so one multi-field entry fails the whole clause
            // instead of leaving a partial clause.
            for (SortField sortField : sortFields.fields()) {
                if(sortField.size() != 1){
                    sortingGeneration = GeneratedSql.Sorting.FAILED;
                    return;
                }
            }

            boolean comma = false;
            for(SortField sortField : sortFields.fields()) {
                if(comma)
                    orderSql.append(',');

                StringBuilder orderField = new StringBuilder();

                root.generateFieldAlias(orderField, sortField.get(0).fieldId, false);
                appendOrderByField(orderField.toString(), sortField.isAscending(), orderSql, caps);

                comma = true;
            }
        } else {
            // The first item is preceded by a space and later ones by commas. In SIMPLE queries
            // every field is ordered through its source alias.
            char comma = ' ';
            if(kind == QueryKind.SIMPLE) {
                for (QuerySortFieldList.QuerySortField field : sortFields.querySortFields) {
                    FieldDescriptor fieldDescriptor = field.node.getFieldById(field.fieldId);
                    orderSql.append(comma);

                    StringBuilder orderField = new StringBuilder();
                    // Right-padded fields are wrapped in the database's left-pad to their declared
                    // size, so values of different lengths sort by the padded text.
                    if (fieldDescriptor != null && fieldDescriptor.isRightPadded()) {
                        StringBuilder alias = new StringBuilder();
                        field.node.generateFieldAlias(alias, field.fieldId, false);
                        caps.lpad(orderField, alias.toString(), fieldDescriptor.getSize());
                    } else {
                        field.node.generateFieldAlias(orderField, field.fieldId, false);
                    }
                    appendOrderByField(orderField.toString(), field.ascending, orderSql, caps);
                    comma = ',';
                }
            } else {
                // For other query kinds, fields come from their generated SQL expression when it
                // can be used, otherwise from their select-list position.
                for (QuerySortFieldList.QuerySortField field : sortFields.querySortFields) {
                    FieldDescriptor fieldDescriptor = field.node.getFieldById(field.fieldId);
                    if (fieldDescriptor != null && fieldDescriptor.isRightPadded() && field.fieldSql != null) {
                        StringBuilder orderField = new StringBuilder();
                        caps.lpad(orderField, field.fieldSql, fieldDescriptor.getSize());
                        orderSql.append(comma);
                        appendOrderByField(orderField.toString(), field.ascending, orderSql, caps);
                    } else if (nullSortKind != 0) {
                        if(field.fieldSql == null)
                            continue;
                        orderSql.append(comma);
                        appendOrderByField(field.fieldSql, field.ascending, orderSql, caps);
                    } else {
                        // A negative position means the field is not in the select list, and
                        // positional ordering is impossible, so the sort is marked FAILED.
                        if (field.fieldPosition < 0) {
                            sortingGeneration = GeneratedSql.Sorting.FAILED;
                            return;
                        }

                        orderSql.append(comma).append(field.fieldPosition);
                        if (field.ascending)
                            orderSql.append(" ASC");
                        else
                            orderSql.append(" DESC");
                    }

                    comma = ',';
                }
            }
        }

        // GENERATED is set only when some text was produced. Otherwise the state set earlier, such
        // as FAILED from generateSqlText, is kept.
        if (orderSql.length() != 0) {
            sql.append(" ORDER BY ").append(orderSql);

            sortingGeneration = GeneratedSql.Sorting.GENERATED;
        }
    }

    /*********************** Загрузка запроса ************************/

    public void loadFromMetadata(double nodeId, Node nodeInfo) throws InformException, IOException {
        // Uses the caller's node if given, else looks it up. The node must exist and be of QUERY
        // type, since throwError aborts otherwise. The tagged content is then read from the
        // runtime store for that node.
        if (nodeInfo == null)
            this.nodeInfo = MtdEngine.getNode(nodeId);
        else
            this.nodeInfo = nodeInfo;

        // 49 - query node type
        if (this.nodeInfo == null) {
            throwError(String.format("Узел запроса не найден (узел: %s)",  NumberConverter.doubleToString(nodeId)));
            return;
        } else if (this.nodeInfo.getType() != NodeType.QUERY) {
            throwError(String.format("Неверный тип узла (узел: %s, тип: %d)",
                    NumberConverter.doubleToString(nodeId), this.nodeInfo.getType()));
            return;
        }

        TaggedReader reader = new TaggedReader(MtdEngine.getRuntimeContent(ssHost, nodeId));
        load(reader);
    }

    /**
     * Same validation as loadFromMetadata, but reads the definition from the caller's reader
     * instead of the runtime store.
     */
    public void loadFromStream(double nodeId, Node nodeInfo, TaggedReader reader) throws IOException, InformException {
        if (nodeInfo == null)
            this.nodeInfo = MtdEngine.getNode(nodeId);
        else
            this.nodeInfo = nodeInfo;

        // 49 - query node type
        if (this.nodeInfo == null) {
            throwError(String.format("Узел запроса не найден (узел: %s)",  NumberConverter.doubleToString(nodeId)));
            return;
        } else if (this.nodeInfo.getType() != NodeType.QUERY) {
            throwError(String.format("Неверный тип узла (узел: %s, тип: %d)",
                    NumberConverter.doubleToString(nodeId), this.nodeInfo.getType()));
            return;
        }

        load(reader);
    }

    /**
     * Replaces any existing sort list with the sorting section. Tags 1 and 2 set the current entry
     * and field ids, and tag 3 completes one sort field with those ids. Ids carry over, so an
     * entry that omits tag 1 reuses the previous entry id.
     */
    private void loadSorting(TaggedReader in) throws IOException {
        sortFields = new QuerySortFieldList();

        final int TAG_FS_SORTING_ENTRY_ID = 1;
        final int TAG_FS_SORTING_FIELD_ID = 2;
        final int TAG_FS_SORTING_ASCENDING = 3;

        int entryId = 0;
        int fieldId = 0;

        while(in.next()){
            switch(in.getCurrentTag()){
                case TAG_FS_SORTING_ENTRY_ID:
                    entryId = in.getInt();
                    break;
                case TAG_FS_SORTING_FIELD_ID:
                    fieldId = in.getInt();
                    break;
                case TAG_FS_SORTING_ASCENDING:
                    int ascending = in.getInt();

                    QuerySortFieldList.QuerySortField sortField = new QuerySortFieldList.QuerySortField();
                    // Lookup by entry id only finds sources registered earlier in the same stream.
                    // A sorting section read before the root node (tag 2) therefore drops its
                    // fields.
                    GenericQueryNode node = findNodeById(entryId);

                    if(node != null && node instanceof QueryNode){
                        sortField.ascending = ascending != 0;
                        sortField.fieldId = fieldId;
                        sortField.node = (QueryNode) node;
                        sortFields.querySortFields.add(sortField);
                    }

                    break;
            }
        }
    }

    /**
     * Reads the query definition tag by tag; unknown tags are ignored. Later tags see state set by
     * earlier ones, so stream order matters: the root must come before sorting, and constants must
     * be set before the input parameters.
     */
    public void load(TaggedReader in) throws IOException, InformException {
        this.hierarchical = false;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 15: // query kind
                    int kindId = in.getInt();
                    kind = QueryKind.fromInt(kindId);

                    // Only relations already set when this tag is read are checked against the SQL
                    // kind.
                    if(relations != null && kind == QueryKind.SQL)
                        throwError("Связь и связь по полям с источником с запросом в виде SQL не поддерживаются");
                    break;
                case 22: // sql text
                    sqlText = in.getAnsi();
                    break;
                case 20: // script
                    scriptText = in.getAnsi();
                    break;
                case 2: // root node
                    in.skip();

                    // The root reads its own sub-stream and is registered at once, so the sources
                    // are indexed before later sections refer to them.
                    root.load(new TaggedReader(in.getSubStream()));
                    registerNode(root);
                    break;
                case 24:
                    onInitialize = in.getAnsi();
                    break;
                case 25:
                    resultKind = ResultKind.valueById(in.getInt());
                    break;
                case 26:
                    procedureName = in.getAnsi();
                    break;
                case 28:
                    fetchLimit = in.getInt();
                    break;
                case 153: // input parameters
                    in.skip();

                    // Parameters are parsed with the query's current constants, which the
                    // constructor or descriptor supplied.
                    inputParams.load(constants, new TaggedReader(in.getSubStream()), ssHost);
                    break;
                case 29: // sorting
                    in.skip();

                    loadSorting(in.getSubStreamReader());
                    break;

                case 31:
                    // Reads a node id value for overriderDatabaseID.
                    overriderDatabaseID = in.getNodeID();
                    break;

                case 32:
                    if (extraFields == null)
                        extraFields = new ArrayList<ExtraField>();
                    // Each tag 32 adds one extra field, and the list is created on first use, so
                    // hasExtraFields stays false when none were stored.
                    extraFields.add(new ExtraField(in.getSubStreamReader()));
                    break;

                case 33:
                    onGetData = in.getAnsi();
                    break;
                case 35:
                    hierarchical = true;
                    break;

                case 36:
                    if(optimizerHint == null)
                        optimizerHint = new QueryOptimizerHint();
                    // Repeated tag 36 sections load into one shared hint object instead of
                    // replacing it.
                    optimizerHint.load(in);
                    break;

                default:
                    break;
            }
        }

        // For procedure queries, Rhino exposes procedureName to scripts through the matching
        // getProcedureName and setProcedureName bean methods.
        if (kind == QueryKind.PROCEDURE) {
            defineProperty("procedureName", getClass(), 0);
        }


    }





    /**
     * Returns the stored hint for the metabase's database type, or null when no hints were loaded.
     */
    public QueryOptimizerHint.OptimizerHint getOptimizerHint() {
        if (optimizerHint == null)
            return null;

        return optimizerHint.getOptimizer(DatabaseType.getMetabaseType());
    }

    /**
     * Sort fields from the stream (tag 19) are added only if no query-level sort fields exist yet.
     * Sort fields loaded from the definition take precedence and make this a no-op.
     */
    public void addSortField(TaggedReader reader) throws IOException, TaggedReaderException {
        if (sortFields == null) {
            sortFields = new QuerySortFieldList();
        } else if (!sortFields.querySortFields.isEmpty()) {
            return;
        }

        sortFields.addFromStream(19, reader);
    }

    @Override
    public String getClassName() {
        return "Query";
    }

    @Override
    public String toString() {
        return getClassName() + "(" + NumberConverter.doubleToString(getNodeId()) + ")";
    }

    /**
     * Needs a loaded nodeInfo; it reads the name and id without a null check.
     */
    public String toLogString() {
        StringBuilder log = new StringBuilder();
        log.append("Запрос '").append(nodeInfo.getName());
        log.append("'(узел: ").append(NumberConverter.doubleToString(nodeInfo.getId()));
        log.append(")");

        return log.toString();
    }

    /**
     * Writes the error context from the outermost query down to this one, one line per query.
     * Nested queries show their caption, entry id and node, the top query shows its name and node,
     * and a SQL-generation line follows when a builder state is active.
     */
    private void writeDetailing(StringBuilder detailing) {
        if (parentQuery != null) {
            parentQuery.writeDetailing(detailing);
            detailing.append("Запрос '").append(caption);
            detailing.append("'(entryId: ").append(entryId);
            detailing.append(" ,узел: ").append(NumberConverter.doubleToString(nodeInfo.getId()));
            detailing.append(")\n");
        } else if (nodeInfo != null) {
            detailing.append("Запрос '").append(nodeInfo.getName());
            detailing.append("'(узел: ").append(NumberConverter.doubleToString(nodeInfo.getId()));
            detailing.append(")\n");
        }

        if (builderState != null) {
            detailing.append("Генерация SQL\n");
            detailing.append(builderState.getCurrentState()).append(":\n");
        }
    }

    /**
     * Every throwError overload builds the query chain context and always throws InformException,
     * so code after a call is never reached.
     */
    public void throwError(Throwable cause) {
        StringBuilder detailing = new StringBuilder();

        writeDetailing(detailing);

        throw InformException.detail(cause, detailing.toString());
    }
    public void throwError(String message) {
        StringBuilder detailing = new StringBuilder();

        writeDetailing(detailing);

        throw new InformException(message).detail(detailing.toString());
    }

    public void throwError(String message,String adetailing) {
        StringBuilder detailing = new StringBuilder();

        writeDetailing(detailing);
        detailing.append('\n').append(adetailing);

        throw new InformException(message).detail(detailing.toString());
    }

    /**
     * Appends the query context to the caller's own detailing builder before throwing, so the
     * caller's lines come first.
     */
    public void throwDetailingError(String message, StringBuilder detailing) {
        writeDetailing(detailing);

        throw new InformException(message).detail(detailing.toString());
    }

    public Node getNodeInfo() {
        return nodeInfo;
    }

    /**
     * Only a non-empty script gets the Dates, Strings, DataTypes and database helper libraries,
     * placed in the parent scope so script code can reach them. The return value tells the caller
     * whether onInitialize should run.
     */
    protected boolean prepareScript(Context context) throws IOException, InformException {
        if (!Strings.isVoid(scriptText)) {
            ScriptableObject.putConstProperty(getParentScope(), "Dates", new DateLibrary(getParentScope()));
            ScriptableObject.putConstProperty(getParentScope(), "Strings", new StringsLibrary(getParentScope()));
            ScriptableObject.putConstProperty(getParentScope(), "DataTypes", new DataTypesLibrary(getParentScope(), ssHost));
            ScriptableObject.putConstProperty(getParentScope(), "database", new DatabaseTypesLibrary(getParentScope(), getDatabaseType()));
            return true;
        }
        return false;
    }

    /**
     * Without a handler, PROXY queries fail and all other kinds return null. With one, the script
     * text is evaluated in this object's scope so its functions are defined, and the handler is
     * called by name with no arguments.
     */
    protected Object callOnInitialize(Context context) {
        if (Strings.isVoid(onInitialize)) {
            if (kind == QueryKind.PROXY) {
                throwError("Не назначен обработчик onInitialize для запроса");
            }
            return null;
        }

        // Simple queries with a root filter expose it to the script as "condition" before the
        // handler runs.
        if (kind == QueryKind.SIMPLE && root.getWhere() != null) {
            putConstProperty(this, "condition", root.getWhere());
        }

        context.evaluateString(this, getScriptText(), nodeInfo.toLogString(), 1, null);

        Object rootObject;
       rootObject = ScriptableObject.callMethod(context, this, onInitialize, Context.emptyArgs);

        // A proxy query's handler must return a source over the same table as the root. That
        // source is kept as proxyNode; any other result aborts generation.
        if (kind == QueryKind.PROXY) {
            if (rootObject != null &&  rootObject instanceof  QueryNode) {
                proxyNode =  (QueryNode) rootObject;
                if (proxyNode.tableNodeId!= root.tableNodeId) {
                    throwError("Обработчик onInitialize запроса возвратил источник не совпадающий с результирующим источником");
                }
            }
            else
                throwError("Обработчик onInitialize запроса не возвратил источник");
        }

        return rootObject;
    }

    /**
     * Sets the sorting state, runs the script setup, then lets the kind-specific builder generate
     * the SQL. With non-empty sort fields the state starts as FAILED and changes only if
     * generateOrderBy emits a clause.
     */
    public String generateSqlText(Context context,
                                  SqlBuilder.GenerateParams generateParams)
            throws Exception
    {
        if (sortFields != null && !sortFields.isEmpty()) {
            sortingGeneration = GeneratedSql.Sorting.FAILED;
        } else
            sortingGeneration = GeneratedSql.Sorting.DEFAULT;

        if (prepareScript(context)) {
            callOnInitialize(context);
        }

        SqlBuilder sqlBuilder = getQueryKind().createSqlBuilder(this);

        return sqlBuilder.generate(generateParams);
    }

    /**
     * Builds a query from the descriptor, loads its definition, applies caller settings over the
     * loaded ones, and generates SQL. The result holds the query, the SQL text and the parameters
     * collected during generation.
     */
    static QueryGeneratedSql generateSqlText(Context context, double nodeId, ServerSideHost ssHost, QueryDescriptor descriptor, SqlBuilder.GenerateParams generateParams) throws Exception {
        Node nodeInfo = MtdEngine.getValidNode(nodeId);
        Query query = new Query(ssHost, descriptor);
        query.setBlobReceiving(descriptor.getBlobReceiving());
        query.loadFromMetadata(nodeId, nodeInfo);

        // Copies caller values into matching input parameters; descriptor parameters with unknown
        // ids are skipped. A nonzero binding points at another of this query's parameters as the
        // source. For example, descriptor parameter 7 with binding 3 takes its value from query
        // parameter 3, not from the descriptor.
        if (descriptor.getParameters() != null) {
            for (Parameter p : descriptor.getParameters().values()) {
                Parameter queryParam = query.inputParams.get(p.getId());

                if (queryParam == null)
                    continue;

                if (p.getParamBinding() != 0) {
                    Parameter rootParam = query.inputParams.get(p.getParamBinding());

                    if (rootParam != null) {
                        queryParam.applyParamBinding(rootParam);
                    }
                } else {
                    queryParam.applyParamBinding(p);
                }
            }
        }

        // Relations arrive as tagged bytes and are set after loading, so they apply to the
        // relation SQL of this run.
        if (descriptor.getDataRelations() != null) {
            LinkDescriptor relations = new LinkDescriptor();
            relations.loadRelations(new TaggedReader(descriptor.getDataRelations()));
            query.setTableRelations(relations);
        }

        if (descriptor.getParentQuery() != null) {
            query.setInlineParams(descriptor.getParentQuery().inlineParams);
        }
        // Descriptor sort fields, when present, replace any sorting loaded from tag 29.
        if (descriptor.getSortFields() != null) {
            query.setSortFields(descriptor.getSortFields());
        }

        // The descriptor's limit overrides tag 28 from the definition, including a -1 meaning
        // none.
        query.setFetchLimit(descriptor.getFetchLimit());

        return new QueryGeneratedSql(query, query.generateSqlText(context, generateParams), query.sqlParameters);
    }

    /**
     * Public entry point: enters a Rhino context and gives the descriptor a fresh standard-object
     * scope, which the query takes as its parent scope. It then generates and always exits the
     * context.
     */
    public static QueryGeneratedSql generateSqlText(double nodeId, ServerSideHost ssHost, QueryDescriptor descriptor, SqlBuilder.GenerateParams generateParams) throws Exception {
        Context context = Core.asmoJsContextFactory.enterContext();


        try {
            descriptor.setParentScope(context.initStandardObjects());
            return generateSqlText(context, nodeId, ssHost, descriptor, generateParams);
        } finally {
            // A failure while leaving the context is logged, not thrown, so it cannot replace the
            // generated result or the original exception.
            try {
                Context.exit();
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
        }
    }

    /**
     * Turns this query into a SIMPLE query over one table, with one input parameter per usable
     * field. The record-id field, if any, gets parameter id -1.
     */
    public void createParameterizedTable(double nodeId) throws IOException {
        this.nodeInfo = MtdEngine.getNode(nodeId);
        this.kind = QueryKind.SIMPLE;
        this.resultKind = ResultKind.DEFAULT;

        root.setParameterizedTable(nodeId);
        registerNode(root);

        FieldDescriptor pkFieldDescriptor = root.getMetadata().getRecordIdField();
        if (pkFieldDescriptor != null) {
            inputParams.createParameter(-1, pkFieldDescriptor.getType());
        }
        for (FieldDescriptor field : root.getMetadata().getFields()) {
            if (field.isAbstract())
                continue;

            // Variant, blob, geometry and file fields get no parameter, and abstract fields were
            // skipped above.
            switch (field.getType()) {
                case VARIANT:
                case BLOB:
                case GEOMETRY:
                case FILE:
                    continue;
            }

            inputParams.createParameterByField(field);
        }

        // Runs after all parameters exist, so the root can use them when it builds its table
        // setup.
        root.createParameterizedTable();
    }

    /**
     * Same setup as createParameterizedTable but creates no input parameters, and returns the
     * condition built by the root.
     */
    public Condition createParameterizedTableCondition(double nodeId) throws IOException {
        this.nodeInfo = MtdEngine.getNode(nodeId);
        this.kind = QueryKind.SIMPLE;
        this.resultKind = ResultKind.DEFAULT;

        root.setParameterizedTable(nodeId);
        registerNode(root);

        return  root.createParameterizedTableCondition();
    }

}
