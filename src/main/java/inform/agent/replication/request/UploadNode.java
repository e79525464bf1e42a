/*
 * Loads a node's attributes and table data from a tagged, partly deflate-compressed request stream
 * into the metabase, then tells clients that the node changed. execute checks read-only mode, the
 * upload permission and node access, builds an UploadNodeSet and hands the request content to the
 * static uploadNode. uploadNode walks the tags, applies buffered attributes before each data
 * section and feeds rows through the set's upload. Data can also arrive as later input chunks,
 * which processInputChunk inflates into the same _upParams, so that field must be set before
 * chunked input is processed. The reply carries the server time captured when the request object
 * was built.
 */
package inform.agent.replication.request;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.AlertingEngine;
import inform.agent.replication.TableDataIO;
import inform.agent.replication.UploadParams;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.zip.InflaterInputStream;

public class UploadNode extends Request
{
    /**
     * Taken in the constructor, so the reply reports when the request was received rather than
     * when the upload finished.
     */
    private final double serverTime;
    
    public static final int TAG_RQ_UPLOADNODE_SERVER_TIME = 1;
    
    public UploadNode(RequestHeader rq)
    {
        super(rq, RequestDuration.COMPLEX);
        serverTime = DateTime.currentDateTime();
    }

    /**
     * Each chunk is inflated on its own and read as a separate tagged stream; chunks that arrive
     * while _upParams is still null are read into nothing and have no effect.
     */
    @Override
    protected void processInputChunk(byte[] chunk) throws InformException,
        SQLException, IOException, NoSuchAlgorithmException
    {
        ByteArrayInputStream input = new ByteArrayInputStream(chunk);
        InflaterInputStream compression = new InflaterInputStream(input);
        if(_upParams != null)
            _upParams.upload(new TaggedReader(compression));
    }
    
    /**
     * Public wrappers let the static uploadNode reach these protected Request methods, since it
     * sees the host only as a ServerSideHost.
     */
    public void proxyProcessInputChunk(byte[] chunk) throws InformException,
        SQLException, IOException, NoSuchAlgorithmException
    {
        processInputChunk(chunk);
    }
    
    public void proxyProcessChunkedInput() throws Throwable
    {
        processChunkedInput();
    }
    
    /**
     * Attribute blocks under tag 2 are only buffered; applyAttribute runs before every data tag
     * (3, 11, 17) and once more after the loop, so each attribute set is flushed before the next
     * one replaces it and before any rows are loaded. Flag tags only change params, so they affect
     * only the data sections that come after them.
     */
    public static void uploadNode(double requestNodeId, UploadNodeSet upParams,
        SSContext context, ServerSideHost host, TaggedReader in) throws SQLException, IOException, Throwable
    {
        // Starts true; tag 18 clears it, and UploadNodeSet.apply then ignores tag 22 in attribute
        // blocks.
        upParams.moveNodes = true;
        upParams.node = MtdEngine.getValidNode(requestNodeId);
        // Rejects the upload when the node or any of its ancestors is in the trash.
        if(upParams.node.isInTrashRecursive())
            MtdEngine.throwDetailError("Невозможно загрузить узел, " +
                "так как он находится в корзине", upParams.node.getId());
        
        // Owned here and closed in the outer finally, after the upload has been closed by the
        // inner finally.
        Connector.Metabase connector = new Connector.Metabase();
        try
        {
            upParams.arg = new Node.ModifyNodeArg(host, connector,
                NodeStatus.MODIFIED, host.security());
            upParams.arg.userId = host.getUserID();
            upParams.arg.sessionId = host.getSessionID();
            upParams.params = new UploadParams(0.0, null);
            upParams.params.verbose = true;
            upParams.tableData = new TableDataIO(null, host, host);
            try
            {
                while(in.next())
                {
                    switch(in.getCurrentTag())
                    {
                    case 2: 
                        upParams.applyAttribute(upParams.arg);
                        upParams.attributes = in.getRaw();
                        break;
                    case 3:
                        upParams.applyAttribute(upParams.arg);
                        upParams.upload(in.getStreamReader());
                        break;
                    case 7:
                        // The tag holds a packed little-endian int array of field ids, for example
                        // 8 bytes give two ids, which beginUpload receives through
                        // upParams.fields.
                        byte[] tagContent = in.getRaw();
                        int[] ids = LittleEndian.toIntArray(tagContent);
                        for(int id: ids)
                            upParams.fields.add(id);
                        break;
                    case 8:
                        upParams.params.replaceData = true;
                        break;
                    case 11:
                        upParams.applyAttribute(upParams.arg);
                        // When the host is an UploadNode it routes the block through
                        // processInputChunk, which works on the host's _upParams; when called from
                        // execute that is the same object as upParams.
                        if(host instanceof UploadNode)
                            ((UploadNode)host).proxyProcessInputChunk(in.getRaw());
                        else
                        {
                            ByteArrayInputStream input = new ByteArrayInputStream(in.getRaw());
                            InflaterInputStream compression = new InflaterInputStream(input);
                            upParams.upload(new TaggedReader(compression));
                        }
                        break;
                    case 14:
                        upParams.params.auditData = true;
                        break;
                    case 16:
                        // Also builds a default audit comment from the replica id; a later tag 20
                        // overwrites it, so the order of these two tags decides the final comment.
                        upParams.replicaId = upParams.params.replicaId = in.getDouble();
                        upParams.arg.auditComment = "pex-файл " + NumberConverter.doubleToString(upParams.replicaId);
                        break;
                    case 17:
                        upParams.applyAttribute(upParams.arg);
                        // This only switches the host to chunked input; the chunks themselves are
                        // consumed after the loop by proxyProcessChunkedInput.
                        if(host instanceof Request)
                            ((Request)host).setChunkedInput();
                        break;
                    case 18:
                        upParams.moveNodes = false;
                        break;
                    case 20:
                        upParams.arg.auditComment = in.getString();
                        break;
                    case 21:
                        upParams.params.detailedAuditData = true;
                        break;
                    }
                }
                // Flushes attributes that were not followed by a data tag, for example in a stream
                // that carries only attributes.
                upParams.applyAttribute(upParams.arg);
                if(host instanceof UploadNode)
                    ((UploadNode)host).proxyProcessChunkedInput();
                // upload stays null when no data came or the target was not a real table, because
                // UploadNodeSet.upload discards such uploads.
                if(upParams.upload != null)
                    upParams.tableData.finalizeUpload(upParams.upload);
                // recreateIndexes is set only by UploadNodeSet.truncateData after it dropped the
                // table's indexes for data replacement.
                if(upParams.params.recreateIndexes)
                {
                    // индексы были удалены при замене данных, восстанавливаем их
                    TableDescriptor td =
                        ((TableNode)upParams.arg.getNode(requestNodeId)).getDescriptor();
                    // When the table's database id equals 2.0 the metabase connector's connection
                    // is reused and left open; otherwise a separate connection is opened here and
                    // closed in the finally below.
                    boolean mtdConnection = td.getDbId() == 2.0;
                    DatabaseConnection connection = mtdConnection ?
                        connector.connection() : td.getDatabaseDescriptor() .
                        connect(host, "UploadNode");
                    try
                    {
                        Statement statement = connection.createStatement();
                        try
                        {
                            Restructure.restructureIndices(context,
                                connection.openScheme(), statement, td, td,
                                Restructure.DDL_LOGGER, Restructure.Strategy.UPDATE,
                                null, new Restructure.Progress.FromSSHost(host));
                            connection.commit();
                        }
                        finally { statement.close(); }
                    }
                    finally
                    {
                        if(!mtdConnection)
                            connection.close();
                    }
                }
            }
            catch(Throwable e)
            {
                // The apply engine is rolled back on any failure, and errors from the rollback are
                // only logged so that the original exception is what gets rethrown.
                if(upParams.upload != null)
                    try { upParams.upload.applyEngine.rollback(); }
                    catch(Throwable ex) { Core.logger.error(null, ex); }
                throw e;
            }
            finally
            {
                // Runs on both success and failure so the upload's resources are released.
                if(upParams.upload != null)
                    upParams.tableData.closeUpload(upParams.upload);
            }
        }
        finally
        {
            connector.close();
        }
        // Set by UploadNodeSet.upload when the target is the users table; cached security is
        // invalidated only after the connector is closed.
        if(upParams.securityChanged)
            AccountNode.invalidateSecurity();
        
        // The notification payload holds only the node id under tag 3.
        ByteArrayOutputStream notification = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(notification);
        stream.putDouble(3,
            requestNodeId);
        stream.flush();
        AlertingEngine.sendChangeNotification(null,
            notification.internalBuffer(), notification.size(), 0L);
    }
    
    @Override
    public void execute() throws Throwable
    {
        // In read-only mode an error reply is sent and the method returns normally instead of
        // throwing.
        if(Ini.ReadonlyMode)
        {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }
        
        // Administrators skip the check; other users need canUploadPex, and the exception message
        // names the user and their id.
        if(security().role() != UserRole.ADMIN)
        {
            AccountNode.UserInterface ui = security().getUserInterface();
            if(!ui.canUploadPex)
            {
                double userId = getUserID();
                String userName = MtdEngine.tryGetUserName(userId);
                throw new InformException("Пользователю " +
                    userName + " [" + NumberConverter.doubleToString(userId) +
                    "] запрещено загружать пекс");
            }
        }
        
        checkNodeAccess(MtdEngine.getValidNode(getNodeID()), AccessMask.READ,
            "Недостаточно прав для изменения узла");
        
        TaggedReader in = createRequestContentReader();
        // Assigned before uploadNode runs so that chunks processed during or after the tag loop
        // reach the same set.
        _upParams = new UploadNodeSet(ssContext, this, false);
        UploadNode.uploadNode(getNodeID(), _upParams, ssContext, this, in);
        
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        out.putDouble(TAG_RQ_UPLOADNODE_SERVER_TIME, serverTime);
        out.flush();
        sendResult(result.internalBuffer(), result.size());
    }
    
    private UploadNodeSet _upParams = null;
}
