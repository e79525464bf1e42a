/*
 * Runs a server-side table for one request and streams the resulting rows back to the client.
 * execute enters a script context and captures a connection manager. It then builds the
 * ServerSideTable node, fills request fields from tagged input, checks read access, runs the table
 * script and its onQueryData handler, and passes the result rowset to sendTableData. sendTableData
 * can also be called for further batches: it applies the optional row filter, writes the metadata
 * header once, then sends each row as a tagged record. The manager is committed only after the
 * whole result has been sent and no modified rows remain.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.utils.PackedRowContent;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.expr.SSTableEvaluator;
import inform.agent.scripts.expr.SSTableExpression;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Executes server-side table and sends its data. <br>
 *
 */
public class GetServerSideTableDataRequest extends ScriptableRequest implements ITableDataResult
{
    /**
     * Created in execute before the request content is read, so loadRequestContent and
     * sendTableData can use it.
     */
    private ServerSideTable node = null;

    private final RequestResult result;
    /**
     * Counts rows sent over all sendTableData calls; while it is zero, the metadata header has not
     * been written.
     */
    private int sendedRecords = 0;
    private long sendedDataSize = 0;
    /**
     * Raw tagged bodies copied from the request content; each stays null when its tag is absent,
     * and the matching load step is then skipped.
     */
    private byte[] bindedParametersContent = null;
    private byte[] constantsContent = null;
    private byte[] ssTableContent = null;
    private int blobReceiving = 0;
    private int geoFormat;
    private AbstractConnectionManager dbManager = null;
    private int nullSortKind = 0;

    double userNodeId = 0, tableNodeId = 0;
    double ownerNodeId = 0;
    int ownerDatasourceId = 0;

    /**
     * Raw filter expression from tag 46; execute compiles it into filter, which stays null when
     * there is no expression or compilation yields none.
     */
    private byte filterContent[] = null;
    /**
     * Stays -1 unless the request supplies tag 23; copied to the node's table before the script
     * runs.
     */
    private int fetchLimit = -1;
    private SSTableExpression filterExpression = null;
    private SSTableEvaluator filter = null;


    @Override
    public boolean isCurrentRowFiltered() throws Exception
    {
        // With no filter every row passes; otherwise the compiled filter is evaluated against the
        // current row.
        return filter == null || filter.execute();
    }


    public GetServerSideTableDataRequest(RequestHeader rq) {
        super(rq);
        result = new RequestResult(this);
    }

    /**
     * Request details for the error message.
     */
    private StringBuilder getLogInfo() {
        // Built only when an exception leaves execute, so the rethrown error carries the user,
        // table, query and optional owner ids.
        StringBuilder logInfo = new StringBuilder();
        logInfo.append("rq: ").append(504)
               .append(" u: ").append(NumberConverter.doubleToString(userNodeId))
               .append(" t: ").append(NumberConverter.doubleToString(tableNodeId));
        logInfo.append(" q: ").append(NumberConverter.doubleToString(rq.nodeId));
        if (ownerNodeId != 0.0)
            logInfo.append(" o:").append((long) ownerNodeId);
        if (ownerDatasourceId != 0)
            logInfo.append(" uid:").append(ownerDatasourceId);
        return logInfo;
    }

    @Override
    public void execute() throws Throwable {
        userNodeId = getUserID();

        // Entered before the try block so the outer finally can always pair it with Context.exit.
        Context cx = Core.asmoJsContextFactory.enterContext();

        String options = "rq:GetServerSideTableDataRequest";

        try {
            // The manager is captured inside the try block, so the outer finally always exits the
            // context entered above and releases the manager once captured.
            dbManager = ConnectionManager.capture(getRequestSessionID(), this, options);
            double nodeID = this.getNodeID();
            Node nodeInfo = MtdEngine.getValidNode(nodeID);
            node = new ServerSideTable(ssContext, nullSortKind, nodeID, this, this.dbManager, null);

            try {
                topLevelScope = ScriptableRequest.createTopLevelScope(cx, node, this, this.dbManager);
                // Must follow node creation, because tag 50 in the request content calls
                // node.setNullSortKind.
                loadRequestContent(node, createRequestContentReader());
                node.table.fetchLimit = fetchLimit;
                rqstat.ownerId = ownerNodeId;
                rqstat.ownerDatasourceId = ownerDatasourceId;
                node.setBlobReceiving(blobReceiving);
                if (constantsContent != null)
                    node.setConstantsContent(constantsContent);
                // When the request carries tag 14 content, the node is loaded from it instead of
                // by the no-argument load.
                if (ssTableContent != null)
                    node.load(new TaggedReader(new ByteArrayInputStream(ssTableContent), ssTableContent.length));
                else node.load();

                setServerSideExecutable(node);

                tableNodeId = node.getTableId();
                // On denied read access an empty result is sent and the method returns; the
                // finally blocks still close the node and release the manager.
                if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(nodeInfo))) {
                    sendResult();
                    return;
                }

                if (bindedParametersContent != null)
                    node.getParameters().loadParametersValues(node.getConstants(), new TaggedReader(bindedParametersContent), this);

                node.setParentScope(getTopLevelScope());

                // The null check on filterExpression keeps the filter from being compiled a second
                // time.
                if (filterContent != null && filterExpression == null) {
                    filterExpression = new SSTableExpression(node, topLevelScope);
                    filterExpression.load(new TaggedReader(filterContent));
                    filterExpression.afterLoad();
                    filter = filterExpression.compile();
                    if (filter != null)
                        filter.afterLoad(node);
                }

                // псевдоним для числовых констант
                setConstants(node.getConstants());

                node.executeScript(cx);

                TableDescriptor td = TableDescriptor.getIfExists(tableNodeId);
                // A missing result table descriptor aborts the run with an error naming the
                // calculated table and the missing table node.
                if (td == null) {
                    StringBuilder msg = new StringBuilder();

                    msg.append("Ошибка запуска расчетной таблицы '").
                        append(nodeInfo.getName()).
                        append("' [").
                        append(NumberConverter.doubleToString(nodeID)).
                        append("]").
                        append(": не найден узел результирующей таблицы [узел: ").
                        append(NumberConverter.doubleToString(tableNodeId)).
                        append(']');

                    throw new InformException(msg.toString());

                }

                DatabaseDescriptor dd = td.getDbDescIfExists();
                // A result table with no database descriptor aborts the run with an error naming
                // its connection id and the table.
                if (dd == null) {
                    StringBuilder msg = new StringBuilder();

                    msg.append("Ошибка запуска расчетной таблицы '").
                        append(nodeInfo.getName()).
                        append("' [").
                        append(NumberConverter.doubleToString(nodeID)).
                        append("]").
                        append(": не найден узел подключения[").
                        append(NumberConverter.doubleToString(td.getDbId())).
                        append("] результирующей таблицы '").
                        append(td.getCaption()).
                        append("' [").
                        append(NumberConverter.doubleToString(tableNodeId)).
                        append(']');

                    throw new InformException(msg.toString());

                }
                double databaseId = dd.getNodeId();
                // The connection for the result table's database comes from the captured manager
                // and supplies the statistics used below.
                DatabaseConnection conn = this.dbManager.getConnection(databaseId, "ServerSideTableDataRequest::execute");

                if (node.isDebugMode())
                    conn.getDescriptor().statistics.startDSStatistics();

                // The script must name an onQueryData method; an empty or missing name aborts the
                // request with an error naming the node.
                if (node.getOnQueryData() != null && node.getOnQueryData().length() > 0)
                    ScriptableObject.callMethod(node, node.getOnQueryData(), Context.emptyArgs);
                else
                    throw new InformException(String.format("Не назначен обработчик события onQueryData для %s", nodeInfo.toLogString()));

                Rowset content = node.getResultRowset();

                // Statistics are cleared after the handler in every mode, but started and stopped
                // only in debug mode.
                conn.getDescriptor().statistics.clearDSStatistics();

                if (node.isDebugMode())
                    conn.getDescriptor().statistics.stopDSStatistics();

                // send result if any
                if (content != null)
                    sendTableData(content, true, false);

                // если есть модифицированные строки - ругаемся
                if (this.dbManager.hasModifications()) {
                    // Rows still modified after the handler are an error. Table names go into a
                    // set so each appears once, and the wording switches to the plural only when
                    // the set holds more than one name; two modified rows in one table give the
                    // singular form with one name.
                    StringBuilder message = new StringBuilder("Имеются несохраненные модификации ");
                    String delimeter = "";
                    Set<String> dsNames = new HashSet<String>();
                    for (Row r : this.dbManager.getModifiedRows())
                        dsNames.add(MtdEngine.getValidNode(r.getTableDescriptor().getNodeId()).toLogString());
                    if (dsNames.size() > 1)
                        message.append("в таблицах "); // несколько таблиц
                    else
                        message.append("в таблице "); // одна таблица
                    for (String name : dsNames) {
                        message.append(delimeter).append(name);
                        delimeter = ", ";
                    }
                    throw new InformException(message.toString());
                }

                // A non-null profile is sent as a separate request state under tag 13, before the
                // final result.
                String profile = node.getProfile();
                if (profile != null) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    TaggedWriter writer = new TaggedWriter(output);
                    writer.putAnsi(13, profile);
                    writer.flush();
                    sendRequestState(output.internalBuffer(), output.size());
                }

                // The result is sent before commit, so a failing commit is still wrapped by the
                // catch below after the data went out.
                result.sendResult();
                this.dbManager.commit();

                // Large transfers are only logged, never refused: more than 30000 rows or more
                // than 67108864 bytes, which is 64 MiB.
                if (sendedRecords > 30000 ||sendedDataSize > 67108864L) {
                    Core.logger.warn("Получение большого количества данных: {} записей, {} байт", sendedRecords, sendedDataSize);
                }
            }
            finally {
                // Closes the node and the objects it created, even when the script or the checks
                // above throw.
                node.close();
            }
        }
        catch (Throwable e) {
            // Any failure, including the errors thrown above, is rethrown with the request details
            // attached.
            throw InformException.detail(e, getLogInfo().toString());
        }
        finally {
            // Cleanup errors are logged, not thrown, so they never replace the exception raised in
            // the try block.
            try {
                if (dbManager != null)
                    dbManager.release();
                Context.exit();
            }
            catch (Throwable e) {
                Core.logger.error(null, e);
            }
        }
    }

    /**
     * Reads tags until tag 0. Unknown tags are skipped by the default case, and a repeated tag
     * overwrites the earlier value.
     */
    private void loadRequestContent(final Task task, TaggedReader in) throws IOException, InformException
    {
        int tag;
        do {
            tag = in.getNextTag();
            switch (tag) {
                case 36:
                {
                    bindedParametersContent  = new byte[in.getCurrentTagSize()];
                    in.getRaw(bindedParametersContent, bindedParametersContent.length);
                    break;
                }
                case 32:
                {
                    constantsContent  = new byte[in.getCurrentTagSize()];
                    in.getRaw(constantsContent, constantsContent.length);
                    break;
                }
                case 14:
                {
                    ssTableContent  = new byte[in.getCurrentTagSize()];
                    in.getRaw(ssTableContent, ssTableContent.length);
                    break;
                }
                case 23:
                {
                    fetchLimit = in.getInt();
                    break;
                }
                case 39:
                    blobReceiving = in.getInt();
                    break;

                // Owner node id and datasource id are also stored on the shared context, besides
                // the fields used for logging and statistics.
                case 41: {
                    ownerNodeId = in.getDouble();
                    ssContext.ownerId = ownerNodeId;
                    break;
                }
                case 42: {
                    ownerDatasourceId  = in.getInt();
                    ssContext.uid = ownerDatasourceId;
                    break;
                }
                case 43: {
                    geoFormat = in.getInt();
                    break;
                }
                // No value is read for tag 47; its presence alone calls setDatasourceProfile on
                // the task.
                case 47: {
                    task.setDatasourceProfile();
                    break;
                }

                case 46:
                    filterContent = in.getRaw();
                    break;

                case 50:
                    nullSortKind = in.getInt();
                    node.setNullSortKind( nullSortKind );
                    break;

                default:
                    break;

            } // switch
        } while (tag != 0);
    }


    @Override
    public void sendTableData(Rowset content, boolean last, boolean contentIsFiltered) throws Exception
    {
        // Rows failing the filter are marked deleted, then removed by compact. execute passes
        // false, so its final rowset is always filtered here.
        if (filter != null && !contentIsFiltered) {
            content.reset();
            while (content.next()) {
                if (!filter.execute()) {
                    Row row = content.getCurrentRow();
                    if (row == null)
                        throw new InformException("Can not get current record for delete");
                    row.markDelete();
                }
            }
            content.compact();
        }

        // With sorting, only the last call sends, and earlier calls return without clearing the
        // rowset. Without sorting, an empty non-final batch is skipped, but an empty final one
        // still goes out, so the header is written even when there are no rows.
        if (node.isSorting()) {
            if (!last) return;
            content.sort(node.getSorting());
        } else {
            if (content.isEmpty() && !last) return;
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream(4096);
        PackedRowContent packer = new PackedRowContent(blobReceiving, geoFormat,
                                                       client().isClientLevel(3),
                                                       this, rq.client.isClientLevel(6));
        TaggedWriter writer = result.getWriter();
        // The blob mode, a true flag and the packed column metadata come before the first row and
        // are written only once.
        if (sendedRecords == 0) {
            writer.putInt32(39, blobReceiving);
            writer.putBool(44, true);
            packer.packMetadata(content.getTableDescriptor(), data);
            writer.putRaw(27, data);
        }

        content.clearFilter();
        content.reset();
        while (content.next()) {
            Row row = content.getCurrentRow();

            if (row == null)
                throw new InformException("Can not get current record");
            data.reset();

            packer.packRecordContent(row, data);

            // Each row becomes an empty tag 21, then its id and its packed content; the size
            // returned by sendChunkIf is added to sendedDataSize.
            writer.putEmpty(21);
            writer.putDouble(1, row.getId());
            writer.putRaw(2, data);
            writer.flush();

            sendedDataSize += result.sendChunkIf(4032);
            sendedRecords++;
        }

        // Clearing after sending makes the next batch start from an empty rowset.
        content.clearFilter();
        content.clear();
        content.reset();
    }


    @Override
    public void contextMessage(LogContext.Builder out) {
       // Adds the same ids as getLogInfo to the log context, with the owner fields only when they
       // are non-zero.
       super.contextMessage(out);
       out.append("u", NumberConverter.doubleToString(userNodeId))
          .append("t", NumberConverter.doubleToString(tableNodeId));
       out.append("q", NumberConverter.doubleToString(rq.nodeId));
       if (ownerNodeId != 0)
           out.append("o", (long)ownerNodeId);
       if (ownerDatasourceId != 0)
           out.append("uid", ownerDatasourceId);
    }
}
