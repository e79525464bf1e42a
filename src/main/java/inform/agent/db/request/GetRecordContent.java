/*
 * Answers a client request for the content of a list of records, given by identifiers, from one
 * table. execute reads the tagged request, checks read access, rejects virtual tables and picks
 * the field that holds record identifiers. It then captures a connection manager and runs
 * runPeriodic for tables with periodic storage, where each frame's SQL comes from SqlGenerator, or
 * runStandard, which builds one select with an in-list that is rebound for each frame. Both walk
 * records through the shared recordIndex at most RECORDS_IN_FRAME ids per query. Both write one
 * metadata block before the first row, then each row's id and packed content.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Memory;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SearchFilterExpressionBuilder;
import inform.agent.db.SearchParameters;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.db.utils.PackedRowContent;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.Node;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetRecordContent extends Request {
    /**
     * Bounds the placeholders bound per query; for example 150 ids give frames of 64, 64 and 22 in
     * runPeriodic, while runStandard executes three times with 64 placeholders each.
     */
    public static final int RECORDS_IN_FRAME = 64; // количество записей, отрабатываемое одним запросом
    private static final String MSG_GET_RECORDS_INTERNAL_ERROR = "Получение контента записи: внутренняя ошибка";
    public static final String MSG_DENIED_VIRTUAL_TABLE = "Производится выбор из таблицы, которая является виртуальной";

    /**
     * Prefix that runStandard puts on every selected column and on the table in its from clause.
     */
    static final String TABLE_ALIAS = "TT";

    private double userNodeId; // идентификатор пользователя
    private double[] records; // идентификаторы записей, контент которых следует вернуть
    private double tableNodeId; // идентификатор таблицы, из которой  следует получить записи
    /**
     * Count from tag 6; the tag 7 payload must be exactly this many doubles, and both run loops
     * stop once recordIndex reaches it.
     */
    private int recordCount;
    private double workPeriod;
    /**
     * Set only when tag 33 arrives, so a zero workPeriod is still forwarded to the SQL generator
     * when it was sent.
     */
    private boolean hasWorkPeriod;
    /**
     * Raw tag 32 content, handed to SqlGenerator only when it is not void.
     */
    private byte[] constants;
    /**
     * Echoed back to the client under tag 39 before the metadata and given to PackedRowContent.
     */
    private int blobReceiving;
    private int geoFormat;

    private TableDescriptor tableDescriptor;
    /**
     * Set in execute to the table's record id field or, failing that, to a sole string primary key
     * field; a STRING type makes ids be bound as strings rather than doubles.
     */
    private FieldDescriptor recordIdField; // поле, содержащее идентификатор записи
    private double databaseId;

    private StringBuilder logInfo;

    public GetRecordContent(RequestHeader rq) {super(rq, RequestDuration.MIDDLE);}

    /**
     * Appends a comma-separated column list that starts with a space, putting ID first for
     * INTERNAL tables and skipping abstract, BLOB and FILE fields. For an internal table with
     * string field A and BLOB field B under alias TT it appends " TT.ID,TT.A"; with a null alias
     * the columns are unqualified.
     */
    public static void generateFieldList(StringBuilder sql, TableDescriptor tableDescriptor, String tableAlias) {
        char sep = ' ';
        if(tableDescriptor.getKind() == TableDescriptor.Kind.INTERNAL) {
            sql.append(' ');
            if (tableAlias != null) sql.append(tableAlias).append('.');
            sql.append("ID");
            sep = ',';
        }

        for(FieldDescriptor f: tableDescriptor.getFields()) {
            if(f.isAbstract() || DataType.BLOB==f.getType() || DataType.FILE==f.getType()) continue;
            sql.append(sep);
            if(tableAlias != null) sql.append(tableAlias).append('.');
            sql.append(f.getRawName());
            sep = ',';
        }
    }

    /**
     * Text of the last statement prepared; execute appends it to the error detail when anything
     * fails.
     */
    private String sqlText = null;
    private ConnectionManager connectionManager;
    /**
     * Cursor into records shared by runPeriodic and nextPeriodicStatement, advanced once for each
     * id bound.
     */
    private int recordIndex;

    /**
     * Returns null once every id is consumed; otherwise encodes the next frame for SqlGenerator as
     * a tagged stream and prepares a fresh statement on a connection from connectionManager. Tag 5
     * carries the table, parameter 1 carries the frame's ids, tag 33 the optional work period and
     * tag 35 a customization block with a filter expression. The caller owns and must close the
     * returned statement.
     */
    private PreparedStatement nextPeriodicStatement() throws Throwable {
        if(recordIndex>=records.length) return null;
        PreparedStatement statement = null;
        ByteArrayOutputStream sqlGeneratorInput = new ByteArrayOutputStream();
        TaggedWriter sqlGeneratorWriter = new TaggedWriter(sqlGeneratorInput);
        sqlGeneratorWriter.putDouble(5,tableNodeId);
        SearchParameters searchParameters = new SearchParameters();
        int recordsParamId = 1;
        searchParameters.addParameter(1);
        // Remaining ids capped at the frame size; with 150 ids and recordIndex at 128 this frame
        // takes 22.
        int paramCount = records.length-recordIndex;
        if(paramCount>RECORDS_IN_FRAME) paramCount = RECORDS_IN_FRAME;
        if(recordIdField.getType() == DataType.STRING) {
            for (int i = 0; i < paramCount; i++)
                searchParameters.addString(NumberConverter.doubleToString(records[recordIndex++]));
        }
        else {
            for (int i = 0; i < paramCount; i++)
                searchParameters.addDouble(records[recordIndex++]);
        }
        searchParameters.storeAs(sqlGeneratorWriter);
        if(hasWorkPeriod) sqlGeneratorWriter.putDouble(33,workPeriod);
        ByteArrayOutputStream customization = new ByteArrayOutputStream();
        TaggedWriter customizationWriter = new TaggedWriter(customization);
        SearchFilterExpressionBuilder expr = new SearchFilterExpressionBuilder();
        // The filter expression references parameter 1, the one filled above with this frame's
        // ids.
        expr.addExpression(0,1,0);
        expr.addFieldOperand(0,-1,false);
        expr.addParamId(1);
        expr.storeAs(1, customizationWriter);
        customizationWriter.putEmpty(2);
        // Flushes each writer before its buffer is copied, so buffered tags are not lost from the
        // generator input.
        customizationWriter.flush();
        sqlGeneratorWriter.putRaw(35,customization);
        sqlGeneratorWriter.flush();
        SqlGenerator sqlGenerator = new SqlGenerator(this,this);
        sqlGenerator.setTableId(tableNodeId);
        // Constants only reach the generator when the request carried a non-void tag 32.
        if (!Memory.isVoid(constants)) sqlGenerator.setConstantsContent(constants,this);

        GeneratedSql sql = sqlGenerator.getGeneratedSql(SqlGenerator.Method.DEFAULT,-500,sqlGeneratorInput.toByteArray());
        sqlText = sql.getSqlText();
        DatabaseConnection conn = connectionManager.getConnection(databaseId, "rq:GetRecordContent::nextPeriodicStatememt");
        // Outside a personal session the connection is marked read-only.
        if(!connectionManager.isPersonalSession()) conn.markAsReadonly();
        statement = conn.prepareStatement(this.getClass().getSimpleName(), sqlText);
        statement.setQueryTimeout();
        statement.setSqlInfo(sql);
        // Binds the generated SQL's parameter values to the statement before it is returned.
        sql.setParametersTo(statement);
        return statement;
    }

    /**
     * Runs one generated query per frame and streams the rows found; each statement and result set
     * is closed in finally blocks even on failure. The field list and column map are built once,
     * from the first row of the first frame that returns data.
     */
    private void runPeriodic() throws Throwable {
        RequestResult result = new RequestResult(this, 8192);
        TaggedWriter out = result.getWriter();

        ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
        PackedRowContent content = new PackedRowContent(blobReceiving, geoFormat, rq.client.isClientLevel(3), this, rq.client.isClientLevel(6));

        ArrayList<FieldDescriptor> recordFields = null;
        int columnsMap[] = null;
        boolean needSendMetadata = true;
        recordIndex = 0;
        while(recordIndex < recordCount) {
            idle();
            PreparedStatement statement = nextPeriodicStatement();
            // A null statement means no ids are left, which also ends the loop when records holds
            // fewer ids than recordCount.
            if(statement == null) break;
            try {
                ResultSet resultSet = statement.executeQuery(null);
                try {
                    // The id column is looked up once per result set, not per row.
                    int recordIdFieldIdx = resultSet.findColumn(recordIdField.getRawName());
                    while (resultSet.next()) {
                        idle();
                        if (needSendMetadata) {
                            needSendMetadata = false;
                            out.putInt32(39, blobReceiving);
                            ResultSetMetaData metadata = resultSet.getMetaData();
                            List<FieldDescriptor> tableFields = tableDescriptor.getFields();

                            // Only abstract fields are dropped here, so BLOB and FILE fields stay
                            // in the packed metadata even when the query has no column for them.
                            recordFields = new ArrayList<>();
                            for (FieldDescriptor field : tableFields) {
                                if (field.isAbstract())
                                    continue;

                                recordFields.add(field);
                            }

                            columnsMap = new int[recordFields.size()];
                            for (int index = 0; index < columnsMap.length; index++) {
                                FieldDescriptor field = recordFields.get(index);

                                // -1 marks a field with no column whose label matches its raw name
                                // case-insensitively; otherwise the entry holds the 1-based column
                                // index.
                                columnsMap[index] = -1;
                                for (int i = 0; i < metadata.getColumnCount(); i++) {
                                    String columnName = metadata.getColumnLabel(i + 1);
                                    if (columnName.equalsIgnoreCase(field.getRawName())) {
                                        columnsMap[index] = i + 1;
                                        break;
                                    }
                                }
                            }
                            data.reset();
                            content.packMetadata(recordFields, data);
                            out.putRaw(27, data);
                        }

                        // rowId stays 0 when the id field is neither a double-presented type nor
                        // STRING; string ids are converted back to doubles.
                        double rowId = 0;
                        if (recordIdField.getType().isDoublePresentation())
                            rowId = resultSet.getDouble(recordIdFieldIdx);
                        else if (recordIdField.getType() == DataType.STRING)
                            rowId = ValueCaster.toDouble(resultSet.getString(recordIdFieldIdx));

                        out.putDouble(1, rowId);

                        data.reset();

                        content.packRecordContent(resultSet, recordFields, columnsMap, tableNodeId, rowId, data);
                        out.putRaw(2, data);

                        // Called after every row so output can go out in chunks rather than only
                        // at the end.
                        result.sendChunkIf(3072);
                    }
                } finally {
                    resultSet.close();
                }
            } finally {
                statement.close();
            }
        }
        // Sent even when no row was found, in which case no metadata or rows were written.
        result.sendResult();
    }

    /**
     * Prepares a single select with min(records.length, 64) placeholders and rebinds it for each
     * frame, so the statement text stays the same across frames. The last short frame is padded
     * with empty strings or 0.0; for 150 ids the third execution binds 22 ids and 42 pad values.
     */
    private void runStandard() throws Throwable {
        // собираем текст запроса
        int paramCount = 1;
        DatabaseDescriptor db = tableDescriptor.getDatabaseDescriptor();

        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        generateFieldList(sql, tableDescriptor, TABLE_ALIAS);
        sql.append(" from ");
        db.appendTableRawName(tableDescriptor.getRawName(), sql);
        sql.append(" ").append(TABLE_ALIAS).append(" where ").append(recordIdField.getRawName()).append(" in (?");

        int frameSize = records.length;
        if (frameSize > RECORDS_IN_FRAME) frameSize = RECORDS_IN_FRAME;
        // Adds one ",?" and one count per extra placeholder; for three ids the clause becomes "in
        // (?,?,?)" and paramCount ends at 3.
        for (--frameSize; frameSize > 0; --frameSize, ++paramCount) sql.append(",?");
        sql.append(')');
        sqlText = sql.toString();
        DatabaseConnection conn = connectionManager.getConnection(databaseId, "rq:GetRecordContent::runStandard");
        if(!connectionManager.isPersonalSession()) conn.markAsReadonly();
        PreparedStatement statement = conn.prepareStatement(this.getClass().getSimpleName(), sqlText);
        try {
            statement.setQueryTimeout();

            RequestResult result = new RequestResult(this, 8192);
            TaggedWriter out = result.getWriter();

            ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
            PackedRowContent content = new PackedRowContent(blobReceiving, geoFormat, rq.client.isClientLevel(3), this, rq.client.isClientLevel(6));

            ArrayList<FieldDescriptor> recordFields = null;
            int columnsMap[] = null;
            boolean needSendMetadata = true;
            recordIndex = 0;
            while(recordIndex < recordCount) {
                idle();
                if(paramCount==0) recordIndex = records.length;
                else { // недостающие в последнем кадре параметры заполняются пустыми значениями
                    // Ids are bound as strings only for a STRING id field, converted with
                    // NumberConverter.doubleToString, and as doubles for every other type.
                    if (recordIdField.getType() == DataType.STRING) {
                        for (int p = 0; p < paramCount; p++) {
                            if(recordIndex<records.length) statement.setString(p + 1, NumberConverter.doubleToString(records[recordIndex++]));
                            else statement.setString(p + 1, "");
                        }
                    } else {
                        for(int p = 0; p < paramCount; p++) {
                            if(recordIndex<records.length) statement.setDouble(p + 1, records[recordIndex++]);
                            else statement.setDouble(p + 1, 0.0);
                        }
                    }
                }

                ResultSet resultSet = statement.executeQuery(null);
                int recordIdFieldIdx = resultSet.findColumn(recordIdField.getRawName());
                try {
                    while (resultSet.next()) {
                        idle();
                        if (needSendMetadata) {
                            needSendMetadata = false;
                            out.putInt32(39, blobReceiving);
                            ResultSetMetaData metadata = resultSet.getMetaData();
                            List<FieldDescriptor> tableFields = tableDescriptor.getFields();

                            // Only abstract fields are dropped, while generateFieldList also
                            // leaves out BLOB and FILE columns, so those fields map to -1 below.
                            recordFields = new ArrayList<>();
                            for (FieldDescriptor field : tableFields) {
                                if (field.isAbstract())
                                    continue;

                                recordFields.add(field);
                            }

                            columnsMap = new int[recordFields.size()];
                            for (int index = 0; index < columnsMap.length; index++) {
                                FieldDescriptor field = recordFields.get(index);

                                columnsMap[index] = -1;
                                for (int i = 0; i < metadata.getColumnCount(); i++) {
                                    String columnName = metadata.getColumnLabel(i + 1);
                                    if (columnName.equalsIgnoreCase(field.getRawName())) {
                                        columnsMap[index] = i + 1;
                                        break;
                                    }
                                }
                            }
                            data.reset();
                            content.packMetadata(recordFields, data);
                            out.putRaw(27, data);
                        }

                        // Unlike runPeriodic, this path tests isNumberPresentation to decide
                        // whether the id is read as a double.
                        double rowId = 0;
                        if (recordIdField.getType().isNumberPresentation())
                            rowId = resultSet.getDouble(recordIdFieldIdx);
                        else if (recordIdField.getType() == DataType.STRING)
                            rowId = ValueCaster.toDouble(resultSet.getString(recordIdFieldIdx));

                        out.putDouble(1, rowId);

                        data.reset();

                        content.packRecordContent(resultSet, recordFields, columnsMap, tableNodeId, rowId, data);
                        out.putRaw(2, data);

                        result.sendChunkIf(3072);
                    }
                } finally {
                    resultSet.close();
                }
            }
            // The result is completed inside the try so the shared statement is closed only after
            // all frames.
            result.sendResult();
        } finally {
            statement.close();
        }
    }

    @Override
    public void execute() throws Throwable {
        TaggedReader in = createRequestContentReader();
        userNodeId = getUserID();
        records = null;
        tableNodeId = 0.0;
        recordCount = 0;
        workPeriod = 0.0;
        hasWorkPeriod = false;
        constants = null;
        blobReceiving = 0;
        while (in.getNextTag() != 0) {
            switch (in.getCurrentTag()) {
                case 5:
                    tableNodeId = in.getDouble();
                    // The access check happens as soon as tag 5 is read, before later tags are
                    // parsed.
                    Node node = getNode(tableNodeId);
                    ssContext.nodeId = tableNodeId;
                    if(AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(node))) {
                        sendResult();
                        return;
                    }
                    break;
                case 6:
                    recordCount = in.getInt();
                    break;
                case 7:
                    if(recordCount*Double.SIZE/Byte.SIZE != in.getCurrentTagSize()) {
                        sendError(MSG_GET_RECORDS_INTERNAL_ERROR,"GetRecordContentRequest");
                        return;
                    }
                    records = LittleEndian.toDoubleArray(in.getRaw());
                    break;
                case 33:
                    workPeriod = in.getDouble();
                    hasWorkPeriod = true;
                    break;
                case 32:
                    constants = in.getRaw();
                    break;
                case 39:
                    blobReceiving = in.getInt();
                    break;
                case 41:
                    ownerNodeId = in.getDouble();
                    ssContext.ownerId = ownerNodeId;
                    break;
                case 42:
                    ownerDatasourceId = in.getInt();
                    ssContext.uid = ownerDatasourceId;
                    break;
                case 43:
                    geoFormat = in.getInt();
                    break;
            }
        }
        // No ids means an empty result without touching the database.
        if(records == null || records.length == 0) {
            sendResult();
            return;
        }

        logInfo = new StringBuilder();
        logInfo.append("rq: ").append(30);
        logInfo.append(" u: ").append(NumberConverter.doubleToString(getUserID()));
        logInfo.append(" d: ").append(NumberConverter.doubleToString(databaseId));
        logInfo.append(" t: ").append(NumberConverter.doubleToString(tableNodeId));
        if(ownerNodeId!=0.0) logInfo.append(" o:").append((long)ownerNodeId);
        if(ownerDatasourceId!=0) logInfo.append(" uid:").append(ownerDatasourceId);

        rqstat.nodeId = tableNodeId;
        rqstat.ownerId = ownerNodeId;
        rqstat.ownerDatasourceId = ownerDatasourceId;
        tableDescriptor = TableDescriptor.get(tableNodeId);

        // нельзя получить данные из виртуальной таблицы
        if(tableDescriptor.getKind()== TableDescriptor.Kind.VIRTUAL) throw new InformException(GetRecordContent.MSG_DENIED_VIRTUAL_TABLE).detail(logInfo.toString());

        // Without a declared record id field, only a table whose primary key is a single STRING
        // field can be served; any other table fails with a not-found error.
        recordIdField = tableDescriptor.getRecordIdField();
        if(recordIdField==null) {
            ArrayList<FieldDescriptor> primaryKeyFields = tableDescriptor.getPrimaryKeyFields();
            if(primaryKeyFields!=null && primaryKeyFields.size()==1) {
                FieldDescriptor pk = primaryKeyFields.get(0);
                if(pk.getType()==DataType.STRING) recordIdField = pk;
            }
            if(recordIdField==null) {
                StringBuilder msg = new StringBuilder();
                msg.append("Первичный ключ для таблицы [").append(Core.idstr(tableDescriptor.getNodeId())).append("] ").append(tableDescriptor.getRawName()).append(" не найден");
                throw new InformException(msg.toString()).detail(logInfo.toString());
            }
        }
        // The database comes from the table descriptor and must be set before the run methods
        // request connections.
        this.databaseId = tableDescriptor.getDbId();
        connectionManager = ConnectionManager.capture(getRequestSessionID(),this,"rq:GetRecordContent");
        DatabaseConnection conn = null;

        try {
            try {
                // SQL collection is switched on for this connection during the run and switched
                // off in the finally block, even after a failure.
                conn = connectionManager.getConnection(databaseId,"rq:GetRecordContent:logger");
                if(!connectionManager.isPersonalSession()) conn.markAsReadonly();
                Core.logger.setCollectSql(conn,true);
                if(tableDescriptor.isHasPeriodicStorage()) runPeriodic();
                else runStandard();
                // Commit only follows a successful run, while release always happens.
                connectionManager.commit();
            } finally {
                if(conn != null) Core.logger.setCollectSql(conn,false);
                connectionManager.release();
            }
        }
        catch (Throwable ex) {
            // sqlText is null when the failure came before any statement was prepared.
            logInfo.append("\r\n").append(sqlText).append("\r\n");
            throw InformException.detail(ex, logInfo.toString());
        }
    }

    @Override
    public void contextMessage(LogContext.Builder out) {
        super.contextMessage(out);
        out.append("d", (long)databaseId);
        out.append("t",(long)tableNodeId);
        if(ownerNodeId!=0.0) out.append("o",(long)ownerNodeId);
        if(ownerDatasourceId!=0) out.append("uid",ownerDatasourceId);

    }

    /**
     * Set from tags 41 and 42 and copied into ssContext, rqstat and the log text; zero means none
     * was sent.
     */
    double ownerNodeId =0.0;
    int ownerDatasourceId =0;
}
