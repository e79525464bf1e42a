/*
 * Represents a table datasource in a script query tree. It holds the table id and its metadata,
 * and it records how the table joins to its parent datasource: a data link, a directory link field
 * or field binds, plus a join type and an optional periodic bind. loadTag reads each serialized
 * tag, and afterLoad then drops all join settings when no parent datasource exists. During SQL
 * generation, enumFromTablesThis sorts nodes into joins and non-joins. generateJoin then writes
 * the join keyword, the source from generateRaw, the alias and an ON clause built from link and
 * bind expressions. Script code reads fields through get, which caches QueryField wrappers. Usage
 * tracking and calculateReference record which nodes depend on which.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.Cursor;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.LinkDescriptor;
import inform.agent.db.LinkField;
import inform.agent.db.SqlGenerator;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.sql.SqlBuilder;
import inform.agent.db.sql.TableSqlGenerator;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.Parameter;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.Scriptable;

public class QueryNode extends GenericQueryNode {

    QueryNode(Query query, GenericQueryNode parentNode){
        super(query, parentNode);
    }

    /**
     * Sets the table id and loads its metadata right away through the query; a table id of 0
     * leaves the node reporting ERROR from getKind.
     */
    QueryNode(Query query, GenericQueryNode parentNode, double tableId) throws IOException {
        super(query, parentNode);
        this.tableNodeId = tableId;
        initMetadata();
    }

    // double tableId = 0 - means that table is not set (error)
    double tableNodeId = 0;
    /**
     * Id of a link in the parent datasource's link list, where 0 means none. loadTag keeps this
     * and directoryLink exclusive: reading a nonzero value for one zeroes the other.
     */
    private int dataLink = 0;

    /**
     * Id of a field in the parent datasource that must reference this table;
     * generateDirectoryLinkSqlExpression compares it with this table's field -1.
     */
    protected int directoryLink = 0;
    protected JoinType joinType = JoinType.INNER;
    /**
     * Null means there are no binds; it is created when tag 12 is loaded or on the first
     * addFieldLink call.
     */
    private FieldBindList fieldBinds;
    /**
     * Supplies the actual point for periodic storage; generateRaw and setActualPoint create it on
     * demand when none was loaded.
     */
    private PeriodicBind periodicBind;

    /**
     * Filled together with fieldMap by the two getScriptField overloads: this one is keyed by
     * field id, fieldMap by name.
     */
    private final IntegerHash<QueryField> fields = new IntegerHash<>();
    private final HashMap<String, QueryField> fieldMap = new HashMap<>();

    protected final ReturnedFields returnedFields = new ReturnedFields();
    /**
     * Cleared when tag 18 is loaded, after which canExclude returns false for this node.
     */
    private boolean excludable = true;
    private boolean ignored = false;
    /**
     * Entry ids of nodes that link or bind to this node, added by calculateReference running on
     * those other nodes.
     */
    private final IntegerSet referencedTo = new IntegerSet();

    /**
     * Makes internalGenerateAlias write its debug line only on the first alias of a pass;
     * calculateReference resets it.
     */
    protected boolean debugBuilderProcessed = false;

    public boolean generated = false;
    public boolean isProxyNode = false;

    public double getTableId(){
        return tableNodeId;
    }

    public void setReturnedFields(ReturnedFields fields){
        returnedFields.setReturnedFields(fields);
    }

    /**
     * Records in usage every (datasource entry, field) pair the join needs. For each FIELD bind,
     * both this node's field and the bound datasource's field are recorded; other bind types add
     * nothing.
     */
    public void updateDatasourceUsage(DatasourceUsage usage) throws IOException {
        if(fieldBinds != null){
            for(FieldBind bind : fieldBinds){
                if(bind.type == FieldBind.BindType.FIELD){
                    usage.add(getEntryId(), bind.getFieldId());
                    usage.add(bind.getBindedDatasource(), bind.getBindedField());
                }
            }
        }
        // Link usage is gathered whether or not field binds exist.
        if(dataLink != 0){
            QueryNode parentDatasouce = getParentDatasource();
            if(parentDatasouce != null){
                LinkDescriptor link = parentDatasouce.getDataLink(this, dataLink);
                if(link != null){
                    // Link type 0 is skipped. Every other type records this node's field. Type 2
                    // also records the parent's linked field, and type 3 records the parent entry
                    // with field -1.
                    for(LinkField field : link.getFields()){
                        // link type 0 uses no field of this datasource
                        if(field.getLinkType() == 0)
                            continue;
                        usage.add(getEntryId(), field.getFieldId());
                        switch(field.getLinkType()){
                            case 2:
                                usage.add(parentDatasouce.getEntryId(), field.getLinkField());
                                break;
                            case 3:
                                usage.add(parentDatasouce.getEntryId(), -1);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reuses an existing directory child with the same table id and directory field id, so
     * repeated calls return one node. Otherwise it creates the node, generates its entry id, adds
     * it to children and registers it with the query.
     */
    public DirectoryQueryNode createDirectory(double tableId, int directoryFieldId) throws IOException {
        for(GenericQueryNode node : children){
            if(node.getKind() != QueryNodeKind.DIRECTORY)
                continue;
            DirectoryQueryNode directory = (DirectoryQueryNode) node;
            if(directory.getTableId() == tableId
                    && directory.getDirectoryFieldId() == directoryFieldId){
                return directory;
            }
        }
        DirectoryQueryNode directory = new DirectoryQueryNode(query, this, tableId, directoryFieldId);
        directory.generateEntryID();
        children.add(directory);
        query.registerNode(directory);
        return directory;
    }

    /**
     * A node is excludable only if it is not marked non-excludable, its entry is absent from
     * usage, and every QueryNode child joined by a data link or field binds is itself excludable.
     * Children with neither are skipped, and this includes directory-linked ones.
     */
    public boolean canExclude(DatasourceUsage usage){
        if(!excludable)
            return false;
        if(usage.contains(getEntryId()))
            return false;
        for(GenericQueryNode child : children){
            if(!(child instanceof QueryNode))
                continue;
            QueryNode node = (QueryNode) child;
            if(node.dataLink == 0 && node.fieldBinds == null)
                continue;
            if(!node.canExclude(usage))
                return false;
        }
        return true;
    }

    @Override
    protected void enumFromTablesThis(ArrayList<QueryNode> joins, ArrayList<QueryNode> nonjoins){
        // Resets generated for the new pass. A node with no data link, no directory link and no
        // binds goes to nonjoins; any other node goes to joins.
        generated = false;
        if(dataLink == 0 && directoryLink == 0 && fieldBinds == null){
            nonjoins.add(this);
        }else{
            joins.add(this);
        }
    }

    /**
     * Walks up the parents to the nearest node whose kind is DIRECTORY, QUERY, SEARCH, TABLE or
     * ROOT and casts it to QueryNode. Nodes of other kinds, such as ERROR, are passed over, and
     * the walk returns null past the top.
     */
    public QueryNode getParentDatasource(){
        GenericQueryNode node = parent;
        while(node != null){
            switch(node.getKind()){
                case DIRECTORY:
                case QUERY:
                case SEARCH:
                case TABLE:
                case ROOT:
                    return (QueryNode) node;
            }
            node = node.parent;
        }
        return null;
    }

    public boolean isSubject(){
        return parent instanceof QuerySubjectsNode;
    }

    @Override
    public QueryNodeKind getKind(){
        // A tableNodeId of 0 means no table is set.
        if(tableNodeId == 0)
            return QueryNodeKind.ERROR;
        return QueryNodeKind.TABLE;
    }

    protected QueryNodeMetadata metadata = null;

    public QueryNodeMetadata getMetadata() {
        return metadata;
    }

    public DatabaseCaps getDatabaseCaps() {
        // Reads metadata without a null check. By contrast, getFieldByName and getFieldById return
        // null when metadata is missing.
        return metadata.getMetadataCaps();
    }

    public boolean isDirectoryLink(){
        return this.directoryLink != 0;
    }

    /**
     * Ignored and directory-linked nodes give false, and a node with no link or binds gives true.
     * Otherwise the result is false only when every link field has type 0 or 3, and every bind is
     * on a primary-key field whose PARAM target exists and is ignored or has at most one value. At
     * least one such link field or bind must also exist. Example: a single primary-key bind to a
     * parameter holding 3 values gives true.
     */
    public boolean isDistinctTableRelations() throws IOException {
        if(isIgnored())
            return false;
        if(isDirectoryLink()){
            return false;
        }
        if(this.dataLink == 0 && this.fieldBinds == null)
            return true;
        boolean hasLink = false;
        if(dataLink != 0){
            QueryNode parentDatasouce = getParentDatasource();
            // Holds because afterLoad clears dataLink whenever no parent datasource exists.
            assert parentDatasouce != null;
            LinkDescriptor link = parentDatasouce.getDataLink(this, dataLink);
            if(link != null){
                for(LinkField field : link.getFields()){
                    switch(field.getLinkType()){
                        case 0:
                        case 3:
                            hasLink = true;
                            break;
                        default:
                            return true;
                    }
                }
            }
        }
        if(fieldBinds != null) for(FieldBind bind : fieldBinds){
            FieldDescriptor field = getFieldById(bind.getFieldId());
            if(field == null)
                return true;
            if(!field.isPrimaryKey())
                return true;
            if(bind.type == FieldBind.BindType.PARAM){
                Parameter param = query.getInputParameters().get(bind.getBindedParam());
                if(param == null)
                    return true;
                if(!param.getIsIgnored() && param.getValueCount() > 1)
                    return true;
            }
            hasLink = true;
        }
        // hasLink stays false when the link had no fields and there are no binds, and the answer
        // is then true.
        if(!hasLink)
            return true;

        return false;
    }

    @Override
    public void generateAlias(StringBuilder sql, boolean rootExpr) throws InformException {
        // Aliases requested from a root (post-condition) expression are rejected for this node
        // with a node error.
        if(rootExpr){
            throwNodeError("Запрещено использовать нерезультирующую таблицу в пост-условии");
        }
        internalGenerateAlias(sql);
    }

    /**
     * SIMPLE and ADVANCED queries alias the node as Q plus aliasNo, for example Q3; all other
     * query kinds use scriptName. Only the first call of a pass appends the debug mapping and
     * processes it.
     */
    @Override
    public void internalGenerateAlias(StringBuilder sql) {
        StringBuilder debugBuilder;
        if(debugBuilderProcessed)
            debugBuilder = null;
        else
            debugBuilder = query.getDebugBuilder();
        debugBuilderProcessed = true;
        switch(query.getQueryKind()){
            case SIMPLE:
            case ADVANCED:
                sql.append('Q').append(aliasNo);
                if(debugBuilder != null) {
                    debugBuilder
                            .append("\r\n")
                            .append('Q')
                            .append(aliasNo)
                            .append(": [id:")
                            .append(getEntryId())
                            .append(", f: ")
                            .append((long) getQuery().getNodeId())
                            .append(']');
                    query.processDebugBuilder();
                }
                break;
            default:
                sql.append(scriptName);
                if(debugBuilder != null) {
                    debugBuilder
                            .append("\r\n")
                            .append(scriptName)
                            .append(": [")
                            .append(getEntryId())
                            .append((long) getQuery().getNodeId())
                            .append(']');
                    query.processDebugBuilder();
                }
                break;
        }
    }

    @Override
    public void generateChildAlias(StringBuilder sql, String itemName) throws InformException {
        generateAlias(sql, false);
        sql.append('.');
        // A star is passed through unchanged, which gives for example Q3.*.
        if("*".equals(itemName)){
            sql.append(itemName);
            return;
        }
        FieldDescriptor field = getFieldByName(itemName);
        if(field == null){
            throwNodeError("Поле '" + itemName + "' не найдено");
            return;
        }
        sql.append(field.getRawName());
    }

    @Override
    public void generateFieldAlias(StringBuilder sql, int fieldId, boolean rootExpr) throws InformException {
        FieldDescriptor field = getFieldById(fieldId);
        if(field == null){
            throwNodeError(String.format("Поле(id: %d) не найдено", fieldId));
            return;
        }
        if(!rootExpr){
            generateAlias(sql, rootExpr);
            sql.append('.');
        }
        sql.append(field.getRawName());
    }

    /**
     * Builds a complete SELECT for this table with SqlGenerator, configured with the query's
     * constants, sort fields, subject field override and periodic actual point. It appends the
     * text and then adds the generated parameters to the query's SQL parameters.
     */
    public void generateSelect(StringBuilder sql, SqlBuilder.GenerateParams generateParams) throws Exception {
        SqlGenerator sqlGen = new SqlGenerator(query.getHost(), Core.serverTimeZoneHost);
        sqlGen.setTableId(tableNodeId);
        sqlGen.setConstantsContent(query.getConstansContent(), query.getHost());
        QuerySortFieldList sortFields = query.getSortFields();
        if(sortFields != null && !sortFields.isEmpty()){
            sqlGen.getSortFields().addAll(sortFields.fields());
        }
        if(isProxyNode && sortFields != null){
            sqlGen.getSortFields().addAll(sortFields.fields());
        }
        if(generateParams != null)
            sqlGen.setCustomSubjectFieldId(generateParams.subjectFieldId);
        if(periodicBind != null)
            sqlGen.setActualPoint(periodicBind.resolve(query, this));
        GeneratedSql generatedSql = sqlGen.getGeneratedSql(SqlGenerator.Method.DEFAULT, -500);

        // A generator error is passed to the query before any text is appended.
        if(generatedSql.isHasError()){
            query.throwError(generatedSql.getError(), generatedSql.getErrorDetailing());
        }
        sql.append(generatedSql.getSqlText());
        query.getSqlParameters().addFromStream(generatedSql.getParamersReader());
    }

    /**
     * Takes one of three paths. With periodic storage and no generateParams, it writes a
     * parenthesized periodic FROM subquery. Without periodic storage and no generateParams, it
     * writes the plain physical table name. With generateParams, it writes a parenthesized
     * generator subquery limited to the returned fields.
     */
    @Override
    public void generateRaw(StringBuilder sql, IntegerSet fieldsUsage, SqlBuilder.GenerateParams generateParams) throws Exception {
        if(metadata.hasPeriodicStorage() && generateParams == null){
            // Created so that resolve has a bind to work with even when none was loaded.
            if(periodicBind == null)
                periodicBind = new PeriodicBind();
            sql.append('(');
            TableSqlGenerator.generatePeriodicFromSql(
                    metadata.tableDescriptor
                    , periodicBind.resolve(query, this)
                    , returnedFields,
                    fieldsUsage,
                    query,
                            sql);
            sql.append(')');
            return;
        }
        if(!metadata.hasPeriodicStorage() && generateParams == null){
            // Id 2 is the metabase, which has no node of its own.
            if(metadata.getDatabaseId() == 2){
                sql.append(DatabaseDescriptor.getMetabase().getTableRawName(metadata.getRawName()));
                return;
            }
            // Any other database id must resolve to a DatabaseNode, or the lookup reports a
            // missing connection.
            Node node = MtdEngine.getValidNode(metadata.getDatabaseId());
            if(!(node instanceof DatabaseNode)){
                MtdEngine.throwDetailError("Подключение не найдено", metadata.getDatabaseId());
                return;
            }
            DatabaseNode databaseNode = (DatabaseNode) node;
            DatabaseDescriptor db = databaseNode.getDescriptor();
            sql.append(db.getTableRawName(metadata.getRawName()));
            return;
        }
        SqlGenerator sqlGen = new SqlGenerator(query.getHost(), Core.serverTimeZoneHost);

        // Each returned field is marked as used so that the generator includes it in the subquery.
        for(Cursor.Integer returnedField : returnedFields){
            sqlGen.addUsedField(returnedField.value);
        }

        sqlGen.setTableId(tableNodeId);
        sqlGen.setConstantsContent(query.getConstansContent(), query.getHost());
        if(generateParams != null)
            sqlGen.setCustomSubjectFieldId(generateParams.subjectFieldId);
        if(periodicBind != null)
            sqlGen.setActualPoint(periodicBind.resolve(query, this));
        GeneratedSql generatedSql = sqlGen.getGeneratedSql(SqlGenerator.Method.DEFAULT, -500);
        if(generatedSql.isHasError()){
            query.throwError(generatedSql.getError(), generatedSql.getErrorDetailing());
        }
        String sqlText = generatedSql.getSqlText();
        sql.append('(').append(sqlText).append(')');
        query.getSqlParameters().addFromStream(generatedSql.getParamersReader());
    }

    /**
     * Writes "this alias.field -1 = parent alias.link field". Before that, it checks that the
     * parent's link field exists, has a numeric type and references this node's table.
     */
    protected void generateDirectoryLinkSqlExpression(StringBuilder sql) throws IOException, InformException {
        assert directoryLink != 0;
        QueryNode parentDatasouce = getParentDatasource();
        assert parentDatasouce != null;
        FieldDescriptor linkField = parentDatasouce.getFieldById(directoryLink);
        if(linkField == null){
            query.throwError(String.format("Поле связь(entryId: %d, fieldId: %d) для источника(entryID: %d) не найдено", parentDatasouce.getEntryId(), directoryLink, getEntryId()));
        }else if(!linkField.getType().isNumberPresentation()) {
            query.throwError(String.format("Поле связь(entryId: %d, fieldId: %d) для источника(entryID: %d) должно быть числовым", parentDatasouce.getEntryId(), directoryLink, getEntryId()));
        }else if(linkField.getReferenceId() != getTableId()) {
            query.throwError(String.format("Поле связь(entryId: %d, fieldId: %d) для источника(entryID: %d) ссылается на другую таблицу", parentDatasouce.getEntryId(), directoryLink, getEntryId()));
        }
        generateFieldAlias(sql, -1, false);
        sql.append('=');
        parentDatasouce.generateFieldAlias(sql, directoryLink, false);
    }

    /**
     * Looks up the link on the parent datasource, which checks it against this table, and lets the
     * query build the expression.
     */
    protected void generateDataLinkSqlExpression(StringBuilder sql) throws IOException, InformException {
        assert dataLink != 0;
        QueryNode parentDatasouce = getParentDatasource();
        assert parentDatasouce != null;
        LinkDescriptor link = parentDatasouce.getDataLink(this, dataLink);
        if(link == null)
            throwNodeError(String.format("Не найдена связь(%d)", dataLink));
        query.generateLinkExpression(this, parentDatasouce, link, sql);
    }

    /**
     * Produces join keyword, source, a space, the alias, and then an optional ON clause. Example
     * with both parts present: "... Q2 ON (link expr) AND (bind expr)". When both expressions are
     * null or empty, no ON clause is written.
     */
    @Override
    public void generateJoin(StringBuilder sql, IntegerSet fieldsUsage) throws Exception {
        joinType.generateSql(sql);
        generateRaw(sql, fieldsUsage, null);
        sql.append(' ');
        generateAlias(sql, false);
        String dataLinkSql = null;
        String fieldBindsSql = null;
        // A data link takes precedence over a directory link. Empty expressions are treated like
        // absent ones, so they never produce an empty pair of parentheses.
        if(dataLink != 0){
            StringBuilder stringBuilder = new StringBuilder();
            generateDataLinkSqlExpression(stringBuilder);
            dataLinkSql = stringBuilder.toString();
            if(dataLinkSql.isEmpty())
                dataLinkSql = null;
        }else if(directoryLink != 0){
            StringBuilder stringBuilder = new StringBuilder();
            generateDirectoryLinkSqlExpression(stringBuilder);
            dataLinkSql = stringBuilder.toString();
            if(dataLinkSql.isEmpty())
                dataLinkSql = null;
        }
        if(fieldBinds != null){
            StringBuilder stringBuilder = new StringBuilder();
            fieldBinds.generateSql(query, this, stringBuilder);
            fieldBindsSql = stringBuilder.toString();
            if(fieldBindsSql.isEmpty())
                fieldBindsSql = null;
        }
        if(dataLinkSql == null && fieldBindsSql == null)
            return;
        sql.append(" ON ");
        if(dataLinkSql != null){
            sql.append('(')
                    .append(dataLinkSql)
                    .append(')');
            if(fieldBindsSql != null)
                sql.append(" AND ");
        }

        if(fieldBindsSql != null) {
            sql.append('(')
                    .append(fieldBindsSql)
                    .append(')');
        }
    }

    /**
     * Called on the parent datasource. It looks up linkId in the parent's link list and requires
     * the link's table to match the joined node's table id.
     */
    protected LinkDescriptor getDataLink(QueryNode node, int linkId) throws IOException, InformException {
        LinkDescriptor link = metadata.getLinkList().getLink(linkId);
        if(link == null){
            throwNodeError(String.format("Не найдена связь(%d)", linkId));
        }else if(link.getTable() != node.getTableId()){
            throwNodeError(String.format("Настроена неверная связь '%s'(id: %d)",  link.getName(), linkId));
        }
        return link;
    }

    /**
     * Checks the id cache first. On a miss it wraps the descriptor and stores it in both maps,
     * using the ident as the name key or the raw name when the ident is void.
     */
    protected QueryField getScriptField (int id) {
        QueryField queryField = fields.get(id);
        if(queryField != null)
            return queryField;
        FieldDescriptor fieldDescriptor = getFieldById(id);
        if(fieldDescriptor != null){
            queryField = new QueryField(fieldDescriptor, this);
            fields.add(queryField);
            String name = fieldDescriptor.getIdent();
            if(Strings.isVoid(name))
                name = fieldDescriptor.getRawName();
            this.fieldMap.put(name, queryField);
            return queryField;
        }
        return null;
    }

    /**
     * A null or empty name gives null. On a miss the new wrapper is stored under the requested
     * name, whatever the descriptor's ident is.
     */
    protected QueryField getScriptField (String name) {
        if(name == null || name.length() == 0 || fieldMap == null)
            return null;
        QueryField queryField = fieldMap.get(name);
        if(queryField != null)
            return queryField;
        FieldDescriptor fieldDescriptor = getFieldByName(name);
        if(fieldDescriptor != null){
            queryField = new QueryField(fieldDescriptor, this);
            fields.add(queryField);
            this.fieldMap.put(name, queryField);
            return queryField;
        }
        return null;
    }

    /**
     * Field names are looked up before super.get, so a table field shadows any other script
     * property with the same name.
     */
    @Override
    public Object get(String name, Scriptable start) {
        QueryField field = getScriptField(name);
        if(field != null){
            return field;
        }
        return super.get(name, start);
    }

    @Override
    public FieldDescriptor getFieldByName(String fieldName){
        if(metadata == null)
            return null;
        return metadata.getFieldByName(fieldName);
    }

    public FieldDescriptor getFieldById(int id){
        if(metadata == null)
            return null;
        return metadata.getFieldById(id);
    }

    protected void initMetadata() throws IOException, InformException {
        metadata = query.getTableMetadata(tableNodeId);
    }

    public ReturnedFields getReturnedFields(){
        return returnedFields;
    }

    /**
     * Tags 12 and 15 skip the tag header and parse a nested tagged substream. Tag 17 reads a raw
     * block into returnedFields. Loading tag 3 also reloads metadata for the new table id. Unknown
     * tags go to the superclass.
     */
    @Override
    protected void loadTag(int tag, TaggedReader reader) throws InformException, IOException {
        switch (tag){
            // table id
            case 3:
                tableNodeId = reader.getNodeID();
                initMetadata();
                break;
            // data link id
            case 10:
                dataLink = reader.getInt();
                // Keeps only one link kind active, so whichever of tags 10 and 14 is read last
                // wins.
                if(dataLink != 0)
                    directoryLink = 0;
                break;
            // join type
            case 11:
                joinType = JoinType.fromInt(reader.getInt());
                break;
            // field binds
            case 12:
                reader.skip();
                fieldBinds = new FieldBindList();
                fieldBinds.load(new TaggedReader(reader.getSubStream()));
                break;
            // directory link field id
            case 14:
                directoryLink = reader.getInt();
                if(directoryLink != 0)
                    dataLink = 0;
                break;
            // periodic bind
            case 15:
                reader.skip();
                periodicBind = new PeriodicBind();
                periodicBind.load(new TaggedReader(reader.getSubStream()));
                break;
            // returned fields
            case 17:
                reader.skip();
                returnedFields.load(reader.getRaw(202));
                break;
            // non-excludable flag
            case 18:
                excludable = false;
                break;
            default:
                super.loadTag(tag, reader);
        }
    }

    /**
     * A node without a parent datasource cannot be joined, so its link and binds are dropped. This
     * is what keeps the parent asserts in the link code true.
     */
    @Override
    protected void afterLoad(){
        super.afterLoad();
        if(getParentDatasource() == null){
            dataLink = 0;
            directoryLink = 0;
            fieldBinds = null;
        }
    }


    /**
     * Writes the table id under tag 5 unless the node reports QUERY. In this class getKind returns
     * only ERROR or TABLE.
     */
    @Override
    public void writeGetTableRecordsRefsContent(TaggedWriter out) throws InformException, IOException {
        if(getKind() != QueryNodeKind.QUERY)
            out.putDouble(5, tableNodeId);
    }

    /**
     * Adds this node's entry id to referencedTo of each node it depends on. For a data or
     * directory link that is the direct parent, if it is a QueryNode. For each FIELD bind it is
     * the bound node found by entry id. It also resets the debug flag for the next pass.
     */
    public void calculateReference(){
        debugBuilderProcessed = false;
        if(this.dataLink != 0){
            if(parent != null){
                if((parent instanceof QueryNode)){
                    ((QueryNode) parent).referencedTo.add(getEntryId());
                }
            }
        }
        if(this.directoryLink != 0){
            if(parent != null){
                if((parent instanceof QueryNode)){
                    ((QueryNode) parent).referencedTo.add(getEntryId());
                }
            }
        }
        if(fieldBinds != null){
            for(FieldBind bind : fieldBinds){
                if(bind.type == FieldBind.BindType.FIELD){
                    GenericQueryNode node = query.findNodeById(bind.getBindedDatasource());
                    if(node != null){
                        if(node instanceof QueryNode){
                            ((QueryNode) node).referencedTo.add(getEntryId());
                        }
                    }
                }
            }
        }
    }

    public boolean isIgnored(){
        return ignored;
    }

    public IntegerSet getReferencedTo(){
        return referencedTo;
    }


    @SmartScriptableObject.PropertyTag
    public boolean getIgnored() {
        return ignored;
    }

    public void setIgnored(boolean value){
        ignored = value;
    }

    /**
     * Null arguments are ignored. The two fields are swapped when needed so that left belongs to
     * this node, and an error is raised when neither does. A new bind from left to right's
     * datasource and field is then appended, and the bind list is created if needed.
     */
    @SmartScriptableObject.FunctionTag
    public void addFieldLink(QueryField left, QueryField right) {
        if(left == null || right == null)
            return;
        if(left.getEntryId() != this.getEntryId()){
            if(right.getEntryId() != this.getEntryId()){
                throwNodeError("Отсутствует поле связи из источника");
            }
            QueryField f = left;
            left = right;
            right = f;
        }
        FieldBind bind = new FieldBind(left.key());
        bind.setBindedDatasource(right.getEntryId());
        bind.bindField(right.key());
        if(fieldBinds == null)
            fieldBinds = new FieldBindList();
        fieldBinds.binds.add(bind);
        return;
    }

    /**
     * Computed once and cached in description: empty when there is no metadata, otherwise the
     * table's node name.
     */
    @SmartScriptableObject.PropertyTag
    public String getCaption(){
        if(description == null){
            if(metadata == null){
                description = "";
            }else{
                description = MtdEngine.getNodeName(tableNodeId);
            }
        }
        return description;
    }

    @SmartScriptableObject.PropertyTag
    public String getRawName(){
        if(metadata == null)
            return "";
        return metadata.getRawName();
    }

    @SmartScriptableObject.PropertyTag
    public double getFilterID(){
        return 0.0;
    }

    @SmartScriptableObject.PropertyTag
    public double getTableID(){
        return tableNodeId;
    }

    /**
     * Creates the periodic bind if needed, so that a value set from script takes effect in
     * generateSelect and generateRaw.
     */
    public void setActualPoint(double value){
        if(periodicBind == null)
            periodicBind = new PeriodicBind();
        periodicBind.setValue(value);
    }
}
