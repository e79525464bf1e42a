/*
 * Turns a query entry whose source is a stored search, a stored query or a table node into SQL,
 * resolving that source's type, table and parameters from its metadata runtime content.
 * determineNode runs when the source id is set, either from the constructor or from tag 3 in
 * loadTag, and it must run before generation so that nodeType and tableNodeId are filled.
 * generateSelect and generateRaw dispatch on nodeType. Searches go through SqlGenerator, with
 * values pushed into SearchParameters by addParamValue and addDate; queries go through
 * Query.generateSqlText; other types fall back to QueryNode. Generated text is appended to the
 * caller's builder, while its bind parameters are added to the query's shared SQL parameter list.
 */
package inform.agent.scripts.sql;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.collections.Cursor;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SearchParameters;
import inform.agent.db.SqlGenerator;
import inform.agent.db.sql.SqlBuilder;
import inform.agent.db.types.DateTimeFormat;
import inform.agent.db.types.DateTimeInterval;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class DataQueryNode extends QueryNode {

    /**
     * Metadata node id of the source, 0 until it is set by the constructor or by tag 3. It is also
     * passed to SqlGenerator as the search id and returned by getFilterID.
     */
    double datasourceNodeId = 0;
    // 19 - search node, 49 - query node
    int nodeType = NodeType.FIND;
    /**
     * Parameters of the source node, filled by determineNode from the source's content and by tag
     * 13. Being final, every generation step and the script property share this one list.
     */
    final ParametersList nodeParams = new ParametersList();

    /**
     * Creates an unresolved node: nodeType keeps its FIND default and the source id stays 0 until
     * loadTag reads tag 3.
     */
    DataQueryNode(Query query, GenericQueryNode parentNode) {
        super(query, parentNode);

        // The parent scope lets script lookups on the list resolve through this node, and the
        // constant property exposes it to scripts as parameters without letting it be replaced.
        nodeParams.setParentScope(this);
        putConstProperty(this, "parameters", nodeParams);
    }

    /**
     * Builds a node for a known source id and resolves it at once; a missing source or one of an
     * unsupported type is reported as a node error.
     */
    DataQueryNode(Query query, GenericQueryNode parentNode, double filterId) throws IOException {
        this(query, parentNode);
        this.datasourceNodeId = filterId;

        determineNode();
    }

    /**
     * Before determineNode runs, the FIND default reports SEARCH; a table source falls back to
     * QueryNode's kind.
     */
    @Override
    public QueryNodeKind getKind() {
        switch(nodeType) {
            case NodeType.QUERY:
                return QueryNodeKind.QUERY;
            case NodeType.FIND:
                return QueryNodeKind.SEARCH;
            default: 
                return super.getKind();
        }
    }

    /**
     * Adds a date parameter widened to the whole period that its display format shows. Formats
     * that drop smaller units add a start and end pair covering that period, where each end is the
     * first instant of the following period; the remaining formats add the single value.
     */
    private void addDate(double value, DateTimeFormat format, SearchParameters params) throws IOException, InformException {
        Calendar cal = DateTime.toCalendar(value);

        switch (format) {
            // Minute precision: the seconds are cleared, so 14:37:25 on a given day gives a pair
            // from 14:37 to 14:38 of that day.
            case DD_MM_YYYY_HH_mm:
                cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                Date startDate = cal.getTime();

                cal.add(Calendar.MINUTE, 1);
                cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                Date endDate = cal.getTime();

                params.addDatePair(startDate, endDate);
                break;
            // Day precision: the time is reset to midnight and one day is added, so 5 Mar 10:15
            // gives 5 Mar 00:00 to 6 Mar 00:00.
            case DD_MM_YYYY:
                cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                startDate = cal.getTime();

                cal.add(Calendar.DAY_OF_MONTH, 1);
                endDate = cal.getTime();

                params.addDatePair(startDate, endDate);
                break;
            // Month precision: the time and day are reset before the month is added, so 20 Mar
            // 09:00 gives a start of 1 Mar 00:00.
            case MM_YYYY:
                cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = cal.getTime();

                // The end is the start of the next month, e.g. 1 Mar to 1 Apr.
                cal.add(Calendar.MONTH, 1);
                endDate = cal.getTime();

                params.addDatePair(startDate, endDate);
                break;
            // Year precision: every field below the year is reset, so any moment in a year maps to
            // 1 Jan 00:00 of that year.
            case YYYY:
                cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
                startDate = cal.getTime();

                // The end is 1 Jan 00:00:00 of the next year.
                cal.add(Calendar.YEAR, 1);
                endDate = cal.getTime();

                params.addDatePair(startDate, endDate);
                break;
            case QUARTER_YYYY:
                cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                // The day is set to 1 before the month is changed below, so a date such as 31 May
                // cannot roll past the end of a shorter target month like June.
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));

                // Calendar months run from 0 for January to 11, so 15 May has month 4. It takes
                // the second branch, which starts the range on 1 Apr and leaves cal on June for
                // the end step below.
                int month = cal.get(Calendar.MONTH);
                if (month <= 2) {
                    cal.set(Calendar.MONTH, Calendar.JANUARY);
                    startDate = cal.getTime();
                    cal.set(Calendar.MONTH, Calendar.MARCH);
                } else if (month <=5) {
                    cal.set(Calendar.MONTH, Calendar.APRIL);
                    startDate = cal.getTime();
                    cal.set(Calendar.MONTH, Calendar.JUNE);
                } else if (month <=8) {
                    cal.set(Calendar.MONTH, Calendar.JULY);
                    startDate = cal.getTime();
                    cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
                } else if (month <=11) {
                    cal.set(Calendar.MONTH, Calendar.OCTOBER);
                    startDate = cal.getTime();
                    cal.set(Calendar.MONTH, Calendar.DECEMBER);
                } else {
                    startDate = null;
                    query.throwError("Странная дата: " + cal.getTime().toString());
                }

                // The end is the first day of the month after the quarter, at 00:00:00, e.g. Q1
                // gives 1 Jan to 1 Apr, Q4 gives 1 Oct to 1 Jan of the next year.
                cal.add(Calendar.MONTH, 1);
                endDate = cal.getTime();

                params.addDatePair(startDate, endDate);
                break;
            // These formats are passed on as the single raw value, with no range.
            case HH_mm:
            case HH_mm_SS:
            case HH:
            case DD_MM_YYYY_HH_mm_SS:
                params.addDate(value);
                break;
        }

    }

    /**
     * Pushes a parameter's raw value into params in the form its data type needs. A null raw value
     * adds one null. An Object[] value adds one entry per element, in order, with null elements
     * added as nulls, so a list parameter expands into several values.
     */
    private void addParamValue(Parameter p, SearchParameters params) throws IOException, InformException {
        Object v = p.getRawValue();
        if (v == null) {
            params.addNull();
        } else {
            switch (p.getDataType()) {
                case STRING:
                case BIG_NUMBER:
                    if (v instanceof Object[]) {
                        for (Object o : (Object[]) v) {
                            if (o == null) {
                                params.addNull();
                            } else {
                                params.addString(ValueCaster.toString(o));
                            }
                        }
                    } else {
                        params.addString(ValueCaster.toString(v));
                    }
                    break;
                case UNICODE:
                    if (v instanceof Object[]) {
                        for (Object o : (Object[]) v) {
                            if (o == null) {
                                params.addNull();
                            } else {
                                params.addUnicode(ValueCaster.toString(o));
                            }
                        }
                    } else {
                        params.addUnicode(ValueCaster.toString(v));
                    }
                    break;
                // Booleans are sent as integers: 1 for true and 0 for false.
                case BOOLEAN:
                    if (v instanceof Object[]) {
                        for (Object o : (Object[]) v) {
                            if (o == null) {
                                params.addNull();
                            } else {
                                params.addInt(ValueCaster.toBoolean(o) ? 1 : 0);
                            }
                        }
                    } else {
                        params.addInt(ValueCaster.toBoolean(v) ? 1 : 0);
                    }
                    break;
                case INTEGER:
                    if (v instanceof Object[]) {
                        for (Object o: (Object[]) v) {
                            if (o == null) {
                                params.addNull();
                            } else {
                                params.addInt(ValueCaster.toInt(o));
                            }
                        }
                    } else {
                        params.addInt(ValueCaster.toInt(v));
                    }
                    break;
                case FLOAT:
                case PRIMARY_KEY:
                case INTERVAL:
                case METATREE_NODE:
                case DIRECTORY:
                    if (v instanceof Object[]) {
                        for (Object o: (Object[]) v) {
                            if (o == null) {
                                params.addNull();
                            } else {
                                params.addDouble(ValueCaster.toDouble(o));
                            }
                        }
                    } else {
                        params.addDouble(ValueCaster.toDouble(v));
                    }
                    break;
                // Blob values are read through getAsBinary and are not expanded as arrays.
                case BLOB:
                    params.addBlob(p.getAsBinary());
                    break;
                case DATE_TIME:
                    // An interval value already holds both bounds, so it is added as a pair
                    // without consulting the format.
                    if (v instanceof DateTimeInterval) {
                        params.addDatePair(((DateTimeInterval) v).getStartDate(), ((DateTimeInterval) v).getEndDate());
                    } else {
                        // The parameter's format id decides how far addDate widens each plain date
                        // value.
                        DateTimeFormat format = DateTimeFormat.getFormatById(p.getFormatId());

                        if (v instanceof Object[]) {
                            for (Object o: (Object[]) v) {
                                if (o == null) {
                                    params.addNull();
                                } else {
                                    addDate(ValueCaster.toDouble(o), format, params);
                                }
                            }
                        } else {
                            addDate(ValueCaster.toDouble(v), format, params);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Generates the SQL of a stored search. The generator receives the returned fields, the table
     * and search ids, the search content and the query's settings, then the parameters changed on
     * this node. The result's text, sorting and parameters are then copied into sql and the query.
     * It runs only for a FIND source, after determineNode has set tableNodeId.
     */
    private void generateSearch(StringBuilder sql, SqlBuilder.GenerateParams generateParams) throws IOException, InformException {

        assert nodeType == NodeType.FIND;

        SqlGenerator sqlGen = new SqlGenerator(query.getHost(), Core.serverTimeZoneHost);

        // Only the fields this node returns are registered as used.
        for (Cursor.Integer returnedField : returnedFields) {
            sqlGen.addUsedField(returnedField.value);
        }

        sqlGen.setTableId(tableNodeId);
        sqlGen.setSearchId(datasourceNodeId);

        // The search node's runtime content is read once. It is used both to choose the generation
        // method and as the generator's search definition.
        byte[] searchContent = MtdEngine.getRuntimeContent(query.ssHost, datasourceNodeId);
        SqlGenerator.Method generationMethod = SqlGenerator.extractSearchGenerationMethod(searchContent);

        sqlGen.setSearchContent(searchContent);
        sqlGen.setInlineParams(query.isInlineParams());
        sqlGen.setDebugMode(query.getDebugBuilder() != null);
        sqlGen.setConstantsContent(query.getConstansContent(), query.getHost());

        // Only a proxy node carries the query's own sort fields into the search's SQL.
        if (isProxyNode && query.getSortFields() != null) {
            sqlGen.getSortFields().addAll(query.getSortFields().fields());
        }

        // When generate params are given, their subject field id is passed to the generator as the
        // custom subject field.
        if (generateParams !=null) {
            sqlGen.setCustomSubjectFieldId(generateParams.subjectFieldId);
        }

        SearchParameters params = sqlGen.getParameters();

        if (nodeParams != null) {
            // The query's input parameters are applied to the node parameters before any of their
            // values are read.
            nodeParams.applyParamBinding(query.getInputParameters());

            for (Parameter p : nodeParams.values()) {
                // A parameter bound to a field of another datasource is reported as an error,
                // because searches do not accept a field as a parameter value.
                if (p.getDatasourceBinding() != 0 && p.getFieldBinding() != 0) {
                    throwNodeError("Передача поля в параметр поиска не поддерживается");
                }

                // Each parameter's binding is reset once the input parameters have been applied.
                p.setParamBinding(0);
            }

            // Only parameters marked as modified are sent. Each one's id is added first, followed
            // by either the ignored flag or its values.
            for (Parameter p: nodeParams.values()) {
                if (p.isModified()) {
                    params.addParameter(p.getId());
                    if (p.getIsIgnored()) {
                        params.setIgnored();
                    } else {
                        addParamValue(p,params);
                    }
                }
            }
        }

        GeneratedSql generatedSql = sqlGen.getGeneratedSql(generationMethod, -500);

        // A generation error is reported through the query together with its detail.
        if (generatedSql.isHasError()) {
            query.throwError(generatedSql.getError(), generatedSql.getErrorDetailing());
        }

        sql.append(generatedSql.getSqlText());

        // Along with the text, the generated sorting setting and the parameters read from the
        // generator's stream are handed to the query.
        query.setSortingGeneration(generatedSql.getSortingGeneration());
        query.getSqlParameters().addFromStream(generatedSql.getParamersReader());

    }

    /**
     * Generates the SQL of a stored query. It describes this node's returned fields, parameters,
     * caption, entry id and null sorting to Query.generateSqlText, then appends the text and
     * copies its parameters into the query's list. It runs only for a QUERY source.
     */
    private void generateQuery(StringBuilder sql, SqlBuilder.GenerateParams generateParams) throws Exception {

        nodeParams.applyParamBinding(query.getInputParameters());

        // As in generateSearch, each binding is reset once the input parameters have been applied.
        for(Parameter p : nodeParams.values()) {
            p.setParamBinding(0);
        }

        assert nodeType == NodeType.QUERY;

        QueryDescriptor descriptor = new QueryDescriptor(
            query,
            returnedFields,
            nodeParams,
            getDescription(),
            getEntryId(),
            query.getNullSortKind()
        );

        QueryGeneratedSql generatedSql = Query.generateSqlText(datasourceNodeId, query.getHost(), descriptor, generateParams);

        sql.append(generatedSql.getSqlText());

        query.getSqlParameters().addFrom(generatedSql.getSqlParameters());

    }

    /**
     * For each parameter bound to another query entry, records that entry and the bound field in
     * usage. Unbound parameters, whose datasource binding is 0, are skipped. DatasourceUsage.add
     * also marks the entry's parents as used.
     */
    public void getDatasourceUsageBindedToParam(DatasourceUsage usage) {
        for (Parameter p: nodeParams.values()) {
            int entryId = p.getDatasourceBinding();
            if (entryId != 0) {
                usage.add(entryId, p.getFieldBinding());
            }
        }
    }


    /**
     * Links parameters to their source entries, then emits a SELECT for this node according to its
     * source type.
     */
    @Override
    public void generateSelect(StringBuilder sql, SqlBuilder.GenerateParams generateParams) throws Exception {

        nodeParams.applyParamBinding(query.getInputParameters());

        // Each parameter with a datasource binding is linked, before generation, to the query node
        // that holds that entry id.
        for(Parameter p : nodeParams.values()) {
            int entryId = p.getDatasourceBinding();
            if (entryId !=0) {
                GenericQueryNode node = query.getNodeById(entryId);
                p.setBindedToQueryNode((QueryNode)node);
            }
        }

        switch(nodeType) {
            case NodeType.FIND:
                generateSearch(sql, generateParams);
                break;
            case NodeType.QUERY:
                generateQuery(sql, generateParams);
                break;
            default:
                super.generateSelect(sql, generateParams);
                break;
        }

    }

    /**
     * Like generateSelect, except that a search or query source is wrapped in parentheses, so its
     * SELECT forms one bracketed expression in the enclosing text. Other types use QueryNode's raw
     * output together with fieldsUsage.
     */
    @Override
    public void generateRaw(StringBuilder sql, IntegerSet fieldsUsage, SqlBuilder.GenerateParams generateParams) throws Exception {

        switch(nodeType) {
            case NodeType.FIND: {
                sql.append('(');
                generateSearch(sql, generateParams);
                sql.append(')');
                break;
            }
            case NodeType.QUERY: {
                sql.append('(');
                generateQuery(sql, generateParams);
                sql.append(')');
                break;
            }
            default:
                super.generateRaw(sql, fieldsUsage, generateParams);
                break;
        }
    }

    /**
     * Looks up the source node, fills nodeType, tableNodeId and the node parameters from it, then
     * initialises metadata. A table source is its own table, and a search or query source names
     * its table and parameters in its runtime content. Any other type, or a missing node, is
     * reported as a node error.
     */
    protected void determineNode() throws InformException, IOException {
        Node nodeInfo = MtdEngine.getNode(datasourceNodeId);

        if (nodeInfo == null) {
            throwNodeError("Узел источника не найден");
        } else {
            // nodeType takes the source's type before the type check, so getKind and the generate
            // methods follow it.
            nodeType = nodeInfo.getType();
            // Cleared first, so resolving again through tag 3 never keeps the previous source's
            // table.
            tableNodeId = 0;
            switch (nodeInfo.getType()) {
                case NodeType.TABLE:
                    tableNodeId = datasourceNodeId;
                    break;
                case NodeType.FIND:
                case NodeType.QUERY:
                    TaggedReader reader = new TaggedReader(MtdEngine.getRuntimeContent(query.ssHost, datasourceNodeId));
                    // Reads tags until getNextTag returns 0; tags not listed here get no handling.
                    while (reader.getNextTag() != 0) {
                        switch (reader.getCurrentTag()) {
                            case 15:
                                reader.skipInt();
                                break;
                            // This tag gives the table that the search or query reads from.
                            case 1:
                                tableNodeId = reader.getNodeID();
                                break;
                            // The parameter block is read as a nested stream and loaded into
                            // nodeParams with the query's constants and the server time zone.
                            case 0x99:
                                reader.skip();
                                TaggedReader stream = new TaggedReader(reader.getSubStream());
                                nodeParams.load(query.getConstants(), stream, Core.serverTimeZoneHost);
                                break;
                        }
                    }
                    break;
                default:
                    throwNodeError("Ошибка в структуре запроса: тип узла источника должен быть поиск или запрос");
            }


            // Metadata is initialised only after the type and table are known, and not when the
            // node is missing.
            initMetadata();
        }

    }

    /**
     * Reads this node's own tags and passes any other tag to QueryNode.
     */
    @Override
    protected void loadTag(int tag, TaggedReader reader) throws InformException, IOException {
        switch(tag) {
            case 3:
                datasourceNodeId = reader.getNodeID();
                // Setting the source id resolves the node at once, so tags handled later see the
                // resolved type and parameters.
                determineNode();
                break;
            case 13:
                if (nodeParams == null)
                    break;
                reader.skip();
                TaggedReader stream = new TaggedReader(reader.getSubStream());
                // Unlike the load in determineNode, this one passes true as its last argument. It
                // fills the same list that was already loaded from the source's content if tag 3
                // came first.
                nodeParams.load(query.getConstants(), stream, Core.serverTimeZoneHost, true);
                break;
            default:
                super.loadTag(tag, reader);
        }
    }

    /**
     * After QueryNode's content, writes what is needed to fetch this node's table record
     * references. For a query source, that is its parameters, with input bindings applied, under
     * tag 36. Otherwise it is the source id, its runtime content and the parameter values as
     * SearchParameters.
     */
    @Override
    public void writeGetTableRecordsRefsContent(TaggedWriter out) throws InformException, IOException {
        super.writeGetTableRecordsRefsContent(out);

        if (getKind()==QueryNodeKind.QUERY) {
            if (nodeParams != null) {
                final ParametersList inputParams = getQuery().getInputParameters();
                ByteArrayOutputStream bindContent = new ByteArrayOutputStream();
                TaggedWriter bindOut = new TaggedWriter(bindContent);
                for (final Parameter param: nodeParams.values()) {
                    if (inputParams != null) {
                        // A bound input parameter is assigned onto the node's own parameter before
                        // that parameter is stored.
                        int bindId = param.getParamBinding();
                        if (bindId != 0) {
                            Parameter bind = inputParams.get(bindId);
                            if (bind != null) {
                                param.assignParameter(bind);
                            }
                        }
                    }
                    nodeParams.storeParameter(bindOut, param);
                }
                bindOut.flush();
                out.putRaw(36, bindContent);

            }
        }
        else {
            if (datasourceNodeId != 0) {
                out.putDouble(31, datasourceNodeId);
                out.putRaw(14, MtdEngine.getRuntimeContent(query.ssHost, datasourceNodeId));

                if (nodeParams != null) {
                    final ParametersList inputParams = getQuery().getInputParameters();
                    SearchParameters parameters=new SearchParameters();
                    // Unlike in generateSearch, every parameter is sent here, modified or not. A
                    // bound input parameter is read in place of the node's own, without assigning
                    // it onto the node's parameter.
                    for (final Parameter param : nodeParams.values()) {
                        Parameter p = param;
                        parameters.addParameter(p.getId());
                        if (inputParams != null) {
                            int bindId = p.getParamBinding();
                            if (bindId != 0) {
                                Parameter bind = inputParams.get(bindId);
                                if (bind != null) {
                                    p = bind;
                                }
                            }
                        }
                        if (p.getIsIgnored()) {
                            parameters.setIgnored();
                        } else {
                            addParamValue(p,parameters);
                        }
                    }
                    // Stored once, after all parameters are added.
                    parameters.storeAs(out);
                }
            }
        }
    }

    @SmartScriptableObject.PropertyTag
    @Override
    public String getCaption() {
        // The caption is computed once and cached in description: it is empty when no metadata is
        // loaded, and otherwise the source node's name.
        if (description == null) {
            if (metadata == null)
                description = "";
            else
                description = MtdEngine.getNodeName(datasourceNodeId);
        }
        return description;
    }

    /**
     * Exposed to scripts as the source node id.
     */
    @SmartScriptableObject.PropertyTag
    @Override
    public double getFilterID() {
        return datasourceNodeId;
    }

}
