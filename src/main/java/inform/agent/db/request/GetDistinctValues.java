/*
 * Serves a request for the values stored in one or more table fields, optionally only the distinct
 * ones, and returns them as a tagged binary stream. The tagged request is parsed first. Field
 * paths (chains of table and field hops) are collected and each table is checked for read access.
 * An optional filter becomes a parameterised WHERE clause, and an optional formula is compiled.
 * The collected paths are registered with a DirectoriesCollection, which hands out aliases and
 * holds the FROM and WHERE text used to assemble the SELECT. The query runs on a connection
 * captured for the request session, and the rows are written out as tagged values before the
 * buffered result is sent back in one call.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.expr.DVEvaluator;
import inform.agent.db.expr.DVExpression;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.DirectoriesCollection;
import inform.agent.db.utils.FieldLocation;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.SqlParameterList;
import inform.agent.db.utils.ValueFieldLocation;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.format.FormatManager;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Request handler whose parsing, SQL building and streaming all happen within one call to execute.
 */
public class GetDistinctValues extends Request {
    
    /**
     * Tags of the top-level stream, used both for reading request parameters and for writing
     * values back; for example, TAG_VALUE_DATA_TYPE announces the column type ahead of the values.
     */
    private static final int TAG_VALUE_TABLE_ID = 1;
    private static final int TAG_VALUE_FIELD_ID = 2;
    private static final int TAG_VALUE_DATA_TYPE = 3;
    private static final int TAG_VALUE_NULL = 4;
    private static final int TAG_VALUE_INTEGER = 5;
    private static final int TAG_VALUE_DOUBLE = 6;
    private static final int TAG_VALUE_STRING = 7;
    private static final int TAG_VALUE_FLITER = 8;
    private static final int TAG_VALUE_OPTIONS = 9;
    private static final int TAG_VALUE_ROW_ID = 10;
    private static final int TAG_VALUE_FIELD_PATH = 11;
    private static final int TAG_VALUE_DATA_TYPES = 12;
    private static final int TAG_VALUE_BEGIN = 13;
    private static final int TAG_VALUE_END = 14;
    private static final int TAG_VALUE_ACTUAL_POINT = 15;
    private static final int TAG_VALUE_UNICODE = 51;
    private static final int TAG_VALUE_EXPRESSION = 52;
    
    /**
     * Tags inside the filter sub-stream read by loadDistinctFilter; they are numbered separately
     * from the value tags, so tag 1 here means a field id, not a table id.
     */
    private static final int TAG_FILTER_FIELD_ID = 1;
    private static final int TAG_FILTER_NULL = 2;
    private static final int TAG_FILTER_INTEGER = 3;
    private static final int TAG_FILTER_DOUBLE = 4;
    private static final int TAG_FILTER_DATE_TIME = 5;
    private static final int TAG_FILTER_STRING = 6;
    private static final int TAG_FILTER_DIRETORY_ID = 7;
    private static final int TAG_FILTER_REF_FIELD_ID = 8;
    private static final int TAG_FILTER_FIELD_COUNT = 10;
    private static final int TAG_FILTER_TABLE_ID = 11;
    private static final int TAG_FILTER_GROUP_INDEX = 12;
    private static final int TAG_FILTER_DATE_TIME_P2 = 13;

    /**
     * Bit flags of the options value. With DVO_GET_ALL_VALUES clear, the query uses DISTINCT; with
     * it set, every row is returned together with the top table's record id.
     */
    private static final int DVO_DISTINCT_DEFAULT = 0;
    private static final int DVO_GET_ALL_VALUES = 1;
    private static final int DVO_GET_VALUE_REF = 2;

    public GetDistinctValues(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable {
        // The request's node ID is passed as the database id; the overload below also accepts a
        // table id and maps it to that table's database.
        TaggedReader in = createRequestContentReader();
        execute(getNodeID(), in);
    }

    /**
     * All output goes through here, so a subclass can override where the encoded buffer goes;
     * bufferLen bounds the valid bytes because the buffer may be larger.
     */
    protected void returnResult(byte[] buffer, int bufferLen) throws Exception {
        sendResult(buffer, bufferLen);
    }

    /**
     * Tags are handled strictly in arrival order. OPTIONS therefore turns only the paths read
     * before it into output columns, and EXPRESSION sees only the currentPath set by earlier tags.
     */
    protected void execute(double databaseId, TaggedReader in) throws Throwable {
        DirectoriesCollection directoriesCollection = new DirectoriesCollection(this);
        ArrayList<ValueFieldLocation> valueFieldLocations = new ArrayList<>();
        // Stays null until a table id or field path arrives; it is both the path handed to a
        // formula and the check that at least one field was requested.
        ArrayList<FieldLocation> currentPath = null;
        ArrayList<ArrayList<FieldLocation>> fieldPathList = new ArrayList<>();
        SqlParameterList parameters = new SqlParameterList();
        int options = DVO_DISTINCT_DEFAULT;
        DVEvaluator expression = null;

        //--- Анализируем параметры
        while (in.getNextTag() != 0) {
            switch(in.getCurrentTag()) {
                // A bare table id opens one implicit path on first use and appends a hop each
                // time, so repeated table-id tags build a chain of joins, each hop with a fresh
                // alias.
                case TAG_VALUE_TABLE_ID:
                    if (currentPath == null) {
                        currentPath = new ArrayList<>();
                        fieldPathList.add(currentPath);
                    }
                    FieldLocation loc = new FieldLocation();
                    currentPath.add(loc);
                    loc.tableId = in.getDouble(1);
                    //--- Обеспечиваем наличие привилегий на таблицу
                    Node node = getNode(loc.tableId);
                    checkNodeAccess(node, AccessMask.READ_DATA, "Вам запрещено чтение данных данной таблицы");
                    // The field id is read from the tag that follows, so each table-id tag must be
                    // followed by its field-id tag.
                    loc.fieldId = in.getInt(TAG_VALUE_FIELD_ID);
                    loc.alias = directoriesCollection.newAlias();
                    break;
                // An explicit path is read from its own sub-stream, and tags other than table id
                // inside it are skipped. Afterwards currentPath points at the first path in the
                // list, not the one just read.
                case TAG_VALUE_FIELD_PATH:
                    TaggedReader stream = in.getSubStreamReader();
                    ArrayList<FieldLocation> path = new ArrayList<>();
                    fieldPathList.add(path);
                    while (stream.getNextTag() != 0) {
                        if (stream.getCurrentTag() == TAG_VALUE_TABLE_ID) {
                            FieldLocation loc2 = new FieldLocation();
                            path.add(loc2);
                            loc2.tableId = stream.getDouble(1);
                            //--- Обеспечиваем наличие привилегий на таблицу
                            Node node2 = getNode(loc2.tableId);
                            checkNodeAccess(node2, AccessMask.READ_DATA, "Вам запрещено чтение данных данной таблицы");
                            loc2.fieldId = stream.getInt(TAG_VALUE_FIELD_ID);
                            loc2.alias = directoriesCollection.newAlias();
                        }
                    }
                    if (!fieldPathList.isEmpty())
                        currentPath = fieldPathList.get(0);
                    break;
                // An empty expression payload leaves the formula off; otherwise it is loaded
                // against currentPath and compiled, so the path tags must come before it.
                case TAG_VALUE_EXPRESSION:
                    byte[] exprContent = in.getRaw();
                    if (exprContent != null && exprContent.length != 0) {
                        DVExpression expr = new DVExpression(currentPath, getUserID());
                        expr.load(new TaggedReader(exprContent));
                        expression = expr.compile();
                    }
                    break;
                // The filter adds joins and WHERE text to directoriesCollection and appends its
                // bound values to parameters in placeholder order.
                case TAG_VALUE_FLITER:
                    TaggedReader reader = in.getStreamReader();
                    loadDistinctFilter(reader, directoriesCollection, parameters);
                    break;
                // Each path collected so far is registered for joining and becomes an output
                // column described by its last hop's field: its type, format and raw column name.
                // Paths arriving after this tag are not added as output columns.
                case TAG_VALUE_OPTIONS:
                    for (ArrayList<FieldLocation> path2 : fieldPathList) {
                        directoriesCollection.add(path2);
                        ValueFieldLocation loc2 = new ValueFieldLocation();
                        valueFieldLocations.add(loc2);
                        loc2.fieldInfo = path2.get(path2.size() - 1);
                        loc2.tableInfo = TableDescriptor.get(loc2.fieldInfo.tableId);
                        FieldDescriptor f = loc2.tableInfo.getExistingFieldDescriptor(loc2.fieldInfo.fieldId);
                        loc2.type = f.getType();
                        loc2.format = f.getFormat();
                        loc2.name = f.getRawName();
                    }
                    options = in.getInt();
                    break;
                case TAG_VALUE_ACTUAL_POINT:
                    directoriesCollection.setActualPoint(in.getDouble());
                    break;
            }
        }
        // Runs only after every tag is read, so directoriesCollection already holds all registered
        // paths and the filter text.
        if (expression != null)
            expression.afterLoad(directoriesCollection);
        if (currentPath == null)
            throw new InformException("Не заданы поля для выбора");

        //--- Формируем sql запрос
        StringBuilder sql = new StringBuilder();
        // The first hop of the first path is the top table; its alias anchors the record-id
        // column, and it may not be virtual.
        FieldLocation topFieldLoc = fieldPathList.get(0).get(0);
        TableDescriptor topTableInfo = TableDescriptor.get(topFieldLoc.tableId);
        if (topTableInfo.getKind() == TableDescriptor.Kind.VIRTUAL)
            throw new InformException("Производится выбор из таблицы, которая является виртуальной");
        sql.append("select ");
        // With options 0 the bit test yields 0 and DISTINCT is added; with options 1 all rows are
        // returned, duplicates included.
        if ((options & DVO_GET_ALL_VALUES) == DVO_DISTINCT_DEFAULT)
            sql.append("distinct ");

        //--- Определяем базу данных чтобы получить ее возможности
        Node nodeInfo = MtdEngine.getValidNode(databaseId);
        // When the request node is a table, its database id is looked up so that the connection
        // and capabilities come from the database.
        if (nodeInfo.getType() == NodeType.TABLE)
            databaseId = TableDescriptor.get(databaseId).getDbId();
        boolean addComma = false;
        if (expression != null) {
            //--- Выборка данных с фомулой
            DatabaseDescriptor databaseDescriptor = ((DatabaseNode)MtdEngine.getValidNode(databaseId)).getDescriptor();
            DatabaseCaps caps = databaseDescriptor.getDatabaseType().caps();
            StringBuilder value = new StringBuilder();
            expression.generate(value, caps);
            ValueFieldLocation loc = valueFieldLocations.get(0);
            sql.append(loc.fieldInfo.alias).append('.').append(loc.name).append(',').append(value);

            //--- Добавляем условия где поле определено
            StringBuilder additionalWhere = new StringBuilder();
            // When all values are requested, the top table's record id is added as a column and
            // must be non-null; otherwise the first output field must be non-null.
            if ((options & DVO_GET_ALL_VALUES) != 0) {
                FieldDescriptor primaryKeyField = topTableInfo.getRecordIdField();
                sql.append(',').append(topFieldLoc.alias).append('.').append(primaryKeyField.getRawName());
                additionalWhere.append(topFieldLoc.alias).append('.').append(primaryKeyField.getRawName());
            } else
                additionalWhere.append(loc.fieldInfo.alias).append('.').append(loc.name);
            additionalWhere.append(" IS NOT NULL");

            //--- Добавляем окончание сформированного запроса
            sql.append(" from ").append(directoriesCollection.from);
            // The NOT NULL condition is ANDed onto any join or filter text, giving for example
            // "where (<filter>) and <alias>.<field> IS NOT NULL".
            if (directoriesCollection.where.length() > 0)
                sql.append(" where ").append(directoriesCollection.where).append(" and ").append(additionalWhere);
            else
                sql.append(" where ").append(additionalWhere);
            // Rows are ordered by the formula value, then by record id when all values are
            // requested.
            sql.append(" order by ").append(value);
            if ((options & DVO_GET_ALL_VALUES) != 0) {
                FieldDescriptor primaryKeyField = topTableInfo.getRecordIdField();
                sql.append(',').append(topFieldLoc.alias).append('.').append(primaryKeyField.getRawName());
            }

            //--- Выполняем запрос
            AbstractConnectionManager connectionManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:GetDistinctValues1");
            try {
                // Connections outside a personal session are marked read only before any statement
                // runs.
                DatabaseConnection db = connectionManager.getConnection(databaseId, "rq:GetDistinctValues");
                //--- Если не персональная сессия, то помечаем соединение как read only
                if (!connectionManager.isPersonalSession())
                    db.markAsReadonly();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                TaggedWriter out = new TaggedWriter(result);

    			PreparedStatement statement = db.prepareStatement("GetDistinctValues.run", sql.toString());
                try {
    				statement.setQueryTimeout();
                    // Parameters are bound in the order the filter appended them, which matches
                    // the order of the ? placeholders in the WHERE text.
                    parameters.applyTo(statement);

    			    ResultSet resultSet = statement.executeQuery(getSSContext());
                    try {
                        // The formula stream announces a single type, taken from types[1], and
                        // that type decodes column 2 of every row.
                        int types[] = resultSet.getColumnTypes();
                        DataType dataType = DataType.getDataTypeBySqlTypeId(types[1]);
                        out.putInt32(TAG_VALUE_DATA_TYPE, dataType.getTypeId());
                        while (resultSet.next()) {
                            idle();
                            // Column 1 is written under the row-id tag as a double; column 2 is
                            // written as a value tagged by dataType.
                            out.putDouble(TAG_VALUE_ROW_ID, resultSet.getDouble(1));
                            putFieldValue(resultSet, 2, dataType, loc.format, out);
                        }
                    } finally {
                        resultSet.close();
                    }
                } finally {
                    statement.close();
                }

                // Commit and flush happen only after the result set is fully read, and the whole
                // response is buffered and sent in one call.
                connectionManager.commit();
                out.flush();
                returnResult(result.internalBuffer(), result.size());
            } finally {
                connectionManager.release();
            }
        } else {
            //--- Выборка данных без формулы
            //--- Задаем список полей, по которым идет отбор
            for (ValueFieldLocation loc : valueFieldLocations) {
                if (addComma)
                    sql.append(',');
                // Plain branch: one select column per output field, comma-separated in the order
                // OPTIONS registered them.
                sql.append(loc.fieldInfo.alias).append('.').append(loc.name);
                addComma = true;
            }

            //--- Добавляем условия где поле определено
            StringBuilder additionalWhere = new StringBuilder();
            // With all values requested, the record-id column comes last, after the output fields.
            if ((options & DVO_GET_ALL_VALUES) != 0) {
                FieldDescriptor primaryKeyField = topTableInfo.getValidRecordIdField();
                sql.append(',').append(topFieldLoc.alias).append('.').append(primaryKeyField.getRawName());
                additionalWhere.append(topFieldLoc.alias).append('.').append(primaryKeyField.getRawName());
            } else
                additionalWhere.append(valueFieldLocations.get(0).fieldInfo.alias).append('.').append(valueFieldLocations.get(0).name);
            additionalWhere.append(" IS NOT NULL");

            //--- Добавляем окончание сформированного запроса
            sql.append(" from ").append(directoriesCollection.from);
            if (directoriesCollection.where.length() > 0)
                sql.append(" where ").append(directoriesCollection.where).append(" and ").append(additionalWhere);
            else
                sql.append(" where ").append(additionalWhere);
            // Rows are ordered by the output fields in selection order.
            sql.append(" order by ");
            addComma = false;
            for (ValueFieldLocation loc : valueFieldLocations) {
                if (addComma)
                    sql.append(',');
                sql.append(loc.fieldInfo.alias).append('.').append(loc.name);
                addComma = true;
            }

            //--- Выполняем запрос
            AbstractConnectionManager connectionManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:getDistinctValues2");
            try {
                DatabaseConnection db = connectionManager.getConnection(databaseId, "rq:GetDistinctValues");
                if (!connectionManager.isPersonalSession())
                    db.markAsReadonly();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                TaggedWriter out = new TaggedWriter(result);

    			PreparedStatement statement = db.prepareStatement("GetDistinctValues.run", sql.toString());
                try {
    				statement.setQueryTimeout();
                    parameters.applyTo(statement);

    			    ResultSet resultSet = statement.executeQuery(getSSContext());
                    try {
                        ResultSetMetaData metadata = resultSet.getMetaData();
                        // The record-id column index is 1-based and sits right after the output
                        // fields: with 2 fields it is column 3. It stays -1, so no row ids are
                        // written, unless all values are requested and the result really has that
                        // extra column.
                        int primaryKeyField = -1;
                        if (metadata.getColumnCount() > valueFieldLocations.size() && (options & DVO_GET_ALL_VALUES) != 0)
                            primaryKeyField = valueFieldLocations.size() + 1;

                        // Output fields typed as primary key are announced and read as FLOAT.
                        for (ValueFieldLocation loc : valueFieldLocations) {
                            if (loc.type == DataType.PRIMARY_KEY)
                                loc.type = DataType.FLOAT;
                        }

                        // A single field announces one DATA_TYPE tag; several fields announce one
                        // DATA_TYPES tag each, in column order.
                        if (valueFieldLocations.size() == 1)
                            out.putInt32(TAG_VALUE_DATA_TYPE, valueFieldLocations.get(0).type.getTypeId());
                        else {
                            for (ValueFieldLocation loc : valueFieldLocations)
                                out.putInt32(TAG_VALUE_DATA_TYPES, loc.type.getTypeId());
                        }

                        while (resultSet.next()) {
                            // Each row writes its optional row id and then its values; with
                            // several fields the values are bracketed by BEGIN and END tags, while
                            // a single field writes a bare value.
                            idle();

                            //--- Cтавим ключ записи
                            if (primaryKeyField > 0) {
                                // A null record id writes no row-id tag for that row.
                                double value = resultSet.getDouble(primaryKeyField);
                                if (!resultSet.wasNull())
                                    out.putDouble(TAG_VALUE_ROW_ID, value);
                            }

                            //--- Если в массиве больше одного поля, добавляем begin
                            if (valueFieldLocations.size() > 1)
                                out.putEmpty(TAG_VALUE_BEGIN);

                            //--- Получаем значения
                            for (int valueIndex = 0; valueIndex < valueFieldLocations.size(); valueIndex++) {
                                ValueFieldLocation loc = valueFieldLocations.get(valueIndex);
                                // Value columns are 1-based, so the field at index 0 reads column
                                // 1.
                                putFieldValue(resultSet, valueIndex + 1, loc.type, loc.format, out);
                            }

                            //--- Если в массиве больше одного поля, добавляем end
                            if (valueFieldLocations.size() > 1)
                                out.putEmpty(TAG_VALUE_END);
                        }
                    } finally {
                        resultSet.close();
                    }
                } finally {
                    statement.close();
                }

                connectionManager.commit();
                out.flush();
                returnResult(result.internalBuffer(), result.size());
            } finally {
                connectionManager.release();
            }
        }
    }
    
    /**
     * Reads one column by its declared type and writes exactly one tag. That tag is the value tag,
     * or NULL when the column is SQL NULL, the type is null or its SQL kind is not one of those
     * listed. Returns true only when a value was written.
     */
    private boolean putFieldValue(ResultSet resultSet, int colIndex, DataType type, int format, TaggedWriter out) throws SQLException, IOException {
        if (type != null) {
            switch (type.toSqlDataType()) {
                case BOOLEAN:
                    boolean boolValue = resultSet.getBoolean(colIndex);
                    if (!resultSet.wasNull()) {
                        // Booleans are sent as the integers 1 or 0.
                        out.putInt32(TAG_VALUE_INTEGER, boolValue ? 1 : 0);
                        return true;
                    }
                    break;
                case INTEGER:
                    int intValue = resultSet.getInt(colIndex);
                    if (!resultSet.wasNull()) {
                        out.putInt32(TAG_VALUE_INTEGER, intValue);
                        return true;
                    }
                    break;
                case DOUBLE:
                    double value = resultSet.getDouble(colIndex);
                    if (!resultSet.wasNull()) {
                        out.putDouble(TAG_VALUE_DOUBLE, value);
                        return true;
                    }
                    break;
                case STRING:
                case UNICODE:
                    String strValue = resultSet.getString(colIndex);
                    if (!resultSet.wasNull()) {
                        // STRING and UNICODE share the read; the tag depends on whether the
                        // declared type is UNICODE itself.
                        if (type == DataType.UNICODE)
                            out.putUnicode(TAG_VALUE_UNICODE, strValue);
                        else
                            out.putAnsi(TAG_VALUE_STRING, strValue);
                        return true;
                    }
                    break;
                case DATE_TIME:
                case TIMESTAMP:
                    double dateTimeValue = resultSet.getDateTime(colIndex);
                    if (!resultSet.wasNull()) {
                        // Date and time values are converted from server time using the field's
                        // format and sent under the double tag, like plain doubles.
                        dateTimeValue = FormatManager.fromServerTime(dateTimeValue, format, this);
                        out.putDouble(TAG_VALUE_DOUBLE, dateTimeValue);
                        return true;
                    }
                    break;
            }
        }
        out.putEmpty(TAG_VALUE_NULL);
        return false;
    }

    /**
     * Turns a filter sub-stream into grouped conditions and ANDs them onto
     * directoriesCollection.where. Each FIELD_COUNT tag starts a condition on a new path, and the
     * value tag that follows completes it with a comparison and binds its parameters.
     */
    private void loadDistinctFilter(TaggedReader reader, DirectoriesCollection directoriesCollection, SqlParameterList parameters) throws IOException, InformException {
        // Sentinel that keeps the first condition from matching a previous group.
        final int INVALID_GROUP_INDEX = -100;
        int prevGroupIndex = INVALID_GROUP_INDEX;
        FieldDescriptor field = null;
        StringBuilder where = new StringBuilder();
        FieldLocation filterField = null;
        boolean isInterval = false;
        // Holds the second date bound from DATE_TIME_P2 until the DATE_TIME tag that uses it.
        double intervalEnd = 0;

        //--- Сначала формируем where ограничение
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                // Starting a new condition resets interval mode, so a second bound applies only to
                // the condition it follows.
                case TAG_FILTER_FIELD_COUNT:
                    isInterval = false;
                    int count = reader.getInt();
                    ArrayList<FieldLocation> path = new ArrayList<>(count);
                    // The path's hops are read as count pairs of table-id and field-id tags; a
                    // count of 0 gives an empty path.
                    while (count > 0) {
                        FieldLocation fl = new FieldLocation();
                        path.add(fl);
                        fl.tableId = reader.getDouble(TAG_FILTER_TABLE_ID);
                        fl.fieldId = reader.getInt(TAG_FILTER_FIELD_ID);
                        fl.alias = directoriesCollection.newAlias();
                        count--;
                    }
                    //--- В тегах xml всегда идет после группы счетчика групп, поэтому допускаем что он идет после
                    int groupIndex = reader.getInt(TAG_FILTER_GROUP_INDEX);
                    filterField = directoriesCollection.add(path);
                    TableDescriptor tableInfo = TableDescriptor.get(filterField.tableId);
                    // Consecutive conditions with the same group index are ORed, and a new index
                    // closes the group and opens another ANDed one. For example, groups 1,1,2 give
                    // "(f1=? OR f2=?) AND (f3=?", and the closing ")" is added at the end.
                    if (prevGroupIndex != INVALID_GROUP_INDEX && groupIndex == prevGroupIndex)
                        where.append(" OR ");
                    else if (where.length() > 0)
                        where.append(") AND (");
                    else
                        where.append('(');
                    field = tableInfo.getFieldDescriptor(filterField.fieldId);
                    where.append(filterField.alias).append('.').append(field.getRawName());
                    prevGroupIndex = groupIndex;
                    break;
                case TAG_FILTER_STRING:
                    where.append("=?");
                    SqlParameter param = new SqlParameter();
                    parameters.add(param);
                    param.setString(reader.getAnsi());
                    break;
                case TAG_FILTER_DOUBLE:
                    where.append("=?");
                    param = new SqlParameter();
                    parameters.add(param);
                    param.setDouble(reader.getDouble());
                    break;
                // For an interval this bound must come before its DATE_TIME tag and after the
                // FIELD_COUNT that set field; it is stored already converted to server time.
                case TAG_FILTER_DATE_TIME_P2:
                    //--- Время рассматриваем как интервал
                    isInterval = true;
                    intervalEnd = FormatManager.toServerTime(reader.getDouble(), field.getFormat(), this);
                    break;
                case TAG_FILTER_DATE_TIME:
                    param = new SqlParameter();
                    parameters.add(param);
                    param.setDateTime(FormatManager.toServerTime(reader.getDouble(), field.getFormat(), this));
                    // In interval mode the condition becomes a half-open range, field >= start AND
                    // field < end, binding start and then end so that the parameter order matches
                    // the placeholders.
                    if (isInterval) {
                        assert filterField != null;
                        assert field != null;
                        where.append(">=? AND ")
                                .append(filterField.alias).append('.').append(field.getRawName())
                                .append("<?");
                        param = new SqlParameter();
                        parameters.add(param);
                        param.setDateTime(intervalEnd);
                    } else
                        where.append("=?");
                    break;
                case TAG_FILTER_NULL:
                    where.append(" is NULL");
                    break;
                case TAG_FILTER_INTEGER:
                    where.append("=?");
                    param = new SqlParameter();
                    parameters.add(param);
                    // An integer compared with a BOOLEAN field is bound as a boolean, with any
                    // nonzero value meaning true.
                    if (field != null && field.getType() == DataType.BOOLEAN)
                        param.setBoolean(reader.getInt() != 0);
                    else
                        param.setInteger(reader.getInt());
                    break;
            }
        }
        // The closing parenthesis pairs with the "(" of the first condition or the last ") AND (";
        // nothing is added when the filter produced no conditions.
        if (where.length() > 0) {
            if (directoriesCollection.where.length() > 0)
                directoriesCollection.where.append(" AND ");
            directoriesCollection.where.append(where).append(')');
        }
    }
}
