/*
 * Deletes or updates the rows of one table that an MTD search selects, and returns how many rows
 * were processed. execute reads the tagged request body, which gives the command, the search and
 * the values. It then resolves the search's root table, checks access to it, and has SqlGenerator
 * build the search SQL. Only the part from " from " onward is kept and wrapped into "DELETE ...
 * WHERE pk IN (SELECT T1.pk ...)" or "UPDATE ... SET ... WHERE pk IN (...)". The statement runs on
 * a connection taken from ConnectionManager and is committed. The row count is sent back under tag
 * 7, and deletes that remove rows are also written to the table data audit.
 */
package inform.agent.db.request;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.DataType;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.Node;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Выполнение sql запроса заданного в виде поиска MTD.
 */
public class ExecuteSql extends AbstractDataRequest {
    /**
     * Tags of the top-level request body read in execute; tag 7 is used only in the response.
     */
    private static final int TAG_ESQL_COMMAND                   = 1;

    private static final int TAG_ESQL_FIND_ID                   = 2;
    private static final int TAG_ESQL_FIND_PARAMS               = 3;
    private static final int TAG_ESQL_FIND_CONTENT              = 4;

    private static final int TAG_ESQL_FIELD_VALUES              = 5;
    private static final int TAG_ESQL_OWNER_NODE                = 6;

    private static final int TAG_ESQL_PROCESSED_ROW_COUNT       = 7;

    /**
     * Tags inside the TAG_ESQL_FIELD_VALUES block. They reuse numbers from the outer tags, but a
     * separate reader parses them, so the two sets never mix.
     */
    private static final int TAG_ESQL_FIELD_VALUE_FIELD_ID      = 1;
    private static final int TAG_ESQL_FIELD_VALUE_FIELD_NAME    = 2;
    private static final int TAG_ESQL_FIELD_VALUE_NULL          = 3;
    private static final int TAG_ESQL_FIELD_VALUE_INT           = 4;
    private static final int TAG_ESQL_FIELD_VALUE_DOUBLE        = 5;
    private static final int TAG_ESQL_FIELD_VALUE_STRING        = 6;
    private static final int TAG_ESQL_FIELD_VALUE_DATETIME      = 7;

    /**
     * With ESCMD_NONE the command switch matches no case, so the connection is taken and committed
     * and an empty result is sent.
     */
    private static final int ESCMD_NONE                         = 0;
    private static final int ESCMD_DELETE                       = 1;
    private static final int ESCMD_UPDATE                       = 2;

    public ExecuteSql(final RequestHeader rq) {
        super(rq);
    }

    @Override
    public void execute() throws Throwable {
        // Refuses before the body is read, so a read-only agent never touches the database.
        if( Ini.ReadonlyMode ) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }
        int command = ESCMD_NONE;
        double findId = 0.0;
        // The owner node id is stored in rqstat here and later passed to the delete audit.
        double ownerId = 0;
        byte[] findParams = null;
        byte[] findContent = null;
        byte[] fieldValues = null;
        byte[] findParamsEx = null;

        // Unknown tags are skipped. If a tag repeats, its last value wins.
        TaggedReader reader = createRequestContentReader();
        while( reader.next() ) {
            switch(reader.getCurrentTag()) {
                case TAG_ESQL_COMMAND:
                    command = reader.getInt();
                    break;

                case TAG_ESQL_FIND_ID:
                    findId = reader.getDouble();
                    break;

                case TAG_ESQL_FIND_PARAMS:
                    // The raw parameters sent at top level are loaded with loadEx later, and they
                    // take precedence over parameters found inside inline search content (inner
                    // tag 15).
                    findParamsEx = reader.getRaw();
                    break;

                case TAG_ESQL_FIND_CONTENT:
                    findContent = reader.getRaw();
                    break;

                case TAG_ESQL_OWNER_NODE:
                    ownerId = reader.getDouble();
                    rqstat.ownerId = ownerId;
                    break;

                case TAG_ESQL_FIELD_VALUES:
                    fieldValues = reader.getRaw();
                    break;
            }
        }

        // An update with no field values returns before any SQL is built, with neither sendResult
        // nor sendError called.
        if( command == ESCMD_UPDATE && (fieldValues == null || fieldValues.length == 0) ) {
            return;
        }

        SqlGenerator.Method generationMethod = SqlGenerator.Method.DEFAULT;
        SqlGenerator sqlGenerator = new SqlGenerator(this, this);
        double tableId = 0.0;
        // The search comes either from a stored FindNode id or from inline content. With an id,
        // the node's runtime content replaces any FIND_CONTENT the client sent. With neither, the
        // request fails.
        if( findId != 0.0 ) {
            rqstat.nodeId = findId;
            sqlGenerator.setSearchId(findId);
            Node mtdNode = MtdEngine.getValidNode(findId);
            if( !(mtdNode instanceof FindNode) ) {
                throw new InformException("Неверный тип узла поиска(" + NumberConverter.doubleToString(findId) + ')');
            }

            FindNode node = (FindNode)mtdNode;
            findContent = MtdEngine.getRuntimeContent(this, findId);
            FindNode.Descriptor fd = node.getDescriptor();
            // A descriptor of kind 1 is an extended query, and it is rejected for delete and
            // update.
            if( fd.getKind() == 1 ) {
                throw new IllegalArgumentException(
                    "Расширенный запрос невозможно использовать для изменения/удаления записей"
                );
            }
            tableId = fd.getRootTableId();
        }
        else if( findContent != null && findContent.length > 0 ) {
            // Inline content gives the table id under tag 5, the nested search content under tag
            // 14 and parameters under tag 15. findContent is replaced by the nested block, and the
            // generation method is taken from that block.
            TaggedReader rdr = new TaggedReader(findContent);
            while( rdr.next() ) {
                switch( rdr.getCurrentTag() ) {
                    case 5:
                        tableId = rdr.getDouble();
                        rqstat.nodeId = tableId;
                        break;

                    case 14:
                        findContent = rdr.getRaw();
                        generationMethod = SqlGenerator.extractSearchGenerationMethod(findContent);
                        break;

                    case 15:
                        findParams = rdr.getRaw();
                        break;
                }
            }
        }
        else {
            throw new InformException("Не задан поиск");
        }

        // Delete needs DELETE_DATA on the table node. Update, and also a command of none, need
        // MODIFY_DATA.
        TableDescriptor td = checkTable(tableId);
        checkAccess(getNode(tableId), command == ESCMD_DELETE ? AccessMask.DELETE_DATA : AccessMask.MODIFY_DATA);
        sqlGenerator.setNestedSql();
        if( findParamsEx != null ) {
            sqlGenerator.getParameters().loadEx(findParamsEx);
        }
        else if( findParams != null ) {
            sqlGenerator.getParameters().load(findParams);
        }

        sqlGenerator.setTableId(tableId);
        sqlGenerator.setSearchContent(findContent);

        GeneratedSql generatedSql = sqlGenerator.getGeneratedSql(generationMethod, -500);
        // A generation error is raised with its detail, before any connection is taken.
        if( generatedSql.isHasError() ) {
            throw new InformException(generatedSql.getError()).detail(generatedSql.getErrorDetailing());
        }

        String sqlText = generatedSql.getSqlText();
        // The leading space is kept so the tail can follow "T1.<pk>" directly. For example,
        // "select T1.ID, T1.NAME from TBL T1 where X=?" becomes " from TBL T1 where X=?". If "
        // from " is missing, the whole generated text becomes the error message.
        int fromBegin = sqlText.indexOf(" from ");
        if( fromBegin < 0 ) {
            throw new InformException(sqlText);
        }
        sqlText = sqlText.substring(fromBegin);
        FieldDescriptor pk = td.getRecordIdField();

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);

        // The manager is released in the outer finally on every path, but commit runs only if the
        // statement work finished without throwing.
        ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:ExecuteSql");
        try {
            DatabaseConnection connection = cm.getConnection(td.getDbId(), "rq:ExecuteSql");
            PreparedStatement statement = null;
            try {
                switch( command ) {
                    case ESCMD_DELETE:
                        SqlStringBuilder sql = new SqlStringBuilder();
                        // the generator names the root entry of the search T1
                        sql.append("DELETE FROM ").appendFull(td)
                            .append(" WHERE ").append(pk)
                            .append(" IN (SELECT T1.").append(pk).append(sqlText).append(')');
                        // Only the search parameters are bound here, because DELETE has no values
                        // of its own.
                        statement = connection.prepareStatement(sql.toString());
                        statement.setLogDangerSQL();
                        statement.setSqlInfo(generatedSql);
                        generatedSql.setParametersTo(statement);

                        int rowCount = statement.executeUpdate(null);
                        // One EXTERNAL_DELETE is registered for the table with record id 0.0, and
                        // only when at least one row was removed.
                        if( rowCount > 0 ) {
                            TableDataAudit audit = new TableDataAudit(
                                ssContext, connection, getUserID(), 0, 0, 0, getSessionID()
                            );
                            audit.setOwnerId(ownerId);
                            audit.registrateModification(td, 0.0, AuditModification.EXTERNAL_DELETE);
                            audit.flush();
                        }

                        out.putInt32(TAG_ESQL_PROCESSED_ROW_COUNT, rowCount);
                        Core.logger.info(
                            "Удаление записей(row count:{}) из таблицы(node: {}, user: {})",
                            rowCount,
                            NumberConverter.doubleToString(tableId),
                            NumberConverter.doubleToString(getUserID())
                        );
                        break;

                    case ESCMD_UPDATE:
                        // SET values are collected in the order they appear and bound first. The
                        // search parameters are appended after them, which matches placeholder
                        // order because SET comes before WHERE.
                        Collection<Object> paramValues = new ArrayList<>();
                        sql = new SqlStringBuilder();
                        sql.append("UPDATE ").appendFull(td).append(" SET ");
                        TaggedReader rdr = new TaggedReader(fieldValues);
                        // sep is a space before the first assignment and a comma after it, giving
                        // "SET  A=?,B=?".
                        char sep = ' ';
                        FieldDescriptor fieldDescriptor = null;
                        while( rdr.next() ) {
                            switch( rdr.getCurrentTag() ) {
                                // Each field tag is expected to be followed by one value tag. For
                                // example, FIELD_NAME "QTY" then INT 5 appends " QTY=?" and adds
                                // parameter 5. An unknown field id or name fails the request.
                                case TAG_ESQL_FIELD_VALUE_FIELD_ID:
                                case TAG_ESQL_FIELD_VALUE_FIELD_NAME:
                                    Object x = null;
                                    if( rdr.getCurrentTag() == TAG_ESQL_FIELD_VALUE_FIELD_ID ) {
                                        int id = rdr.getInt();
                                        fieldDescriptor = td.getFieldDescriptor(id);
                                        x = id;
                                    }
                                    else {
                                        String n = rdr.getAnsi();
                                        fieldDescriptor = td.getField(n);
                                        x = n;
                                    }

                                    if( fieldDescriptor == null ) {
                                        throw new IllegalArgumentException(
                                            "Ошибка при выполнении обновления данных SQL опретора: " +
                                            "не найдено поле '" + x + "' в таблице '" + td.getRawName() + '\''
                                        );
                                    }

                                    sql.append(sep).append(fieldDescriptor.getRawName()).append('=');
                                    sep = ',';
                                    break;

                                // NULL is written as a literal, so it adds no placeholder and no
                                // parameter value.
                                case TAG_ESQL_FIELD_VALUE_NULL:
                                    sql.append("NULL");
                                    break;

                                case TAG_ESQL_FIELD_VALUE_INT:
                                    assert fieldDescriptor != null;
                                    sql.append('?');
                                    int intVal = rdr.getInt();
                                    // For BOOLEAN fields the int is sent as a Boolean: 0 becomes
                                    // false and any other value true.
                                    if( fieldDescriptor.getType() == DataType.BOOLEAN ) {
                                        paramValues.add(intVal != 0);
                                    }
                                    else {
                                        paramValues.add(intVal);
                                    }
                                    break;

                                // Double, string and date-time values do not look at the field's
                                // type.
                                case TAG_ESQL_FIELD_VALUE_DOUBLE:
                                    sql.append('?');
                                    paramValues.add(rdr.getDouble());
                                    break;

                                case TAG_ESQL_FIELD_VALUE_STRING:
                                    sql.append('?');
                                    paramValues.add(rdr.getAnsi());
                                    break;

                                case TAG_ESQL_FIELD_VALUE_DATETIME:
                                    sql.append('?');
                                    // The wire date-time double is converted with
                                    // DateTime.toSqlTime before binding.
                                    paramValues.add(DateTime.toSqlTime(rdr.getDouble()));
                                    break;
                            }
                        }
                        // the generator names the root entry of the search T1
                        sql.append(" WHERE ").append(pk).append(" IN (SELECT T1.").append(pk).append(sqlText)
                            .append(')');

                        statement = connection.prepareStatement(sql.toString());
                        statement.setLogDangerSQL();
                        statement.setSqlInfo(generatedSql);
                        // Indexes are 1-based and incremented just before each bind. A value of a
                        // type not listed below is skipped without advancing the index.
                        int idx = 0;
                        for( Object pv : paramValues ) {
                            if( pv == null ) {
                                idx++;
                                statement.setNull(idx, SqlDataType.UNSUPPORTED);
                            }
                            else if( pv instanceof Boolean ) {
                                idx++;
                                statement.setBoolean(idx, (Boolean)pv);
                            }
                            else if( pv instanceof Integer ) {
                                idx++;
                                statement.setInt(idx, (Integer)pv);
                            }
                            else if( pv instanceof Double ) {
                                idx++;
                                statement.setDouble(idx, (Double)pv);
                            }
                            else if( pv instanceof String ) {
                                idx++;
                                statement.setString(idx, (String)pv);
                            }
                            else if( pv instanceof Timestamp ) {
                                idx++;
                                statement.setTimestamp(idx, (Timestamp)pv);
                            }
                        }
                        // Search parameters continue numbering after the SET parameters.
                        generatedSql.appendParametersTo(statement);
                        rowCount = statement.executeUpdate(null);

                        // Unlike delete, update writes no audit record here.
                        out.putInt32(TAG_ESQL_PROCESSED_ROW_COUNT, rowCount);

                        Core.logger.info(
                            "Изменение записей(row count:{}) из таблицы(node: {}, user: {})",
                            rowCount,
                            NumberConverter.doubleToString(tableId),
                            NumberConverter.doubleToString(getUserID())
                        );
                        break;

                }
            }
            finally {
                // The statement is closed before the commit or before the exception propagates.
                if( statement != null ) {
                    statement.close();
                }
            }
            cm.commit();
        }
        finally {
            cm.release();
        }

        // The writer is flushed so every tag reaches the buffer. data.size() then limits how much
        // of the internal buffer is sent.
        out.flush();
        sendResult(data.internalBuffer(), data.size());
    }
}
