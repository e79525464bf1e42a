/*
 * Holds the state of one node upload and applies it in two kinds of step: attribute blocks and
 * table data. applyAttribute replays buffered attribute tags through apply, which modifies the
 * node, loads replication tags, sets content where allowed and saves the changes through
 * MtdEngine.updateNodes. upload opens a TableDataIO upload on the first data block and streams
 * every block into it. Both paths go through truncateData, which on replacement drops indexes and
 * truncates records once, then switches params to insert mode. Callers must set node, arg, params
 * and tableData before calling either method.
 */
package inform.agent.replication.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.TimeZoneOffsetHost;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.replication.DataReplicationApplyEngine;
import inform.agent.replication.TableDataIO;
import inform.agent.replication.UploadParams;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

public class UploadNodeSet
{
    private SSContext _ssContext;
    private ServerSideHost _host;
    
    /**
     * Created on first use and reused across blocks to find out whether the target node is the
     * users table.
     */
    private UsersTable usersTable = null;
    
    public Node node;
    public TableDataIO tableData;
    /**
     * Stays null until the first data block for a real table arrives, and is reset to null when
     * the target turns out not to be one.
     */
    public TableDataIO.Upload upload = null;
    public Node.ModifyNodeArg arg;
    public UploadParams params;
    public double replicaId = 0;
    /**
     * Raw attribute block waiting to be applied; cleared after it is applied.
     */
    public byte[] attributes = null;
    public boolean moveNodes;
    public final IntegerSet fields = new IntegerSet();
    public boolean securityChanged;
    
    public UploadNodeSet(SSContext ssContext, ServerSideHost host,
        boolean securityChanged)
    {
        _ssContext = ssContext;
        _host = host;
    }
    
    /**
     * Runs only once per replacement: replaceData is cleared and insertData set before any other
     * check, so later calls return at once. Non-table nodes and tables that are not real get
     * insert mode but no truncation. For real tables all indexes are dropped first and
     * recreateIndexes is set, so uploadNode rebuilds the indexes after the load.
     */
    private void truncateData(Node.ModifyNodeArg arg) throws SQLException
    {
        if(!params.replaceData)
            return;
        params.replaceData = false;
        params.insertData = true;
        
        if(node == null || node.getType() != NodeType.TABLE)
            return;
        TableDescriptor tableDescriptor =
            ((TableNode)node).getDescriptor();
        if(!tableDescriptor.isRealTable())
            return;
        params.recreateIndexes = true;
        
        boolean mtdConnection = tableDescriptor.getDbId() ==
            2.0;
        DatabaseConnection connection = mtdConnection ?
            arg.connector.connection() :
            tableDescriptor.getDatabaseDescriptor().connect(_host,
            "UploadNode");
        try
        {
            Statement statement = connection.createStatement();
            try
            {
                Restructure.tryDropAllIndices(_ssContext,
                    connection.openScheme(), statement, tableDescriptor,
                    Restructure.DDL_LOGGER);
            }
            finally { statement.close(); }
            // Records are truncated only when the table already exists in the schema.
            if(Restructure.isTableExists(_ssContext,
                connection.openScheme(), tableDescriptor))
            {
                DataReplicationApplyEngine.truncateTableRecords(_ssContext,
                    connection, (TableNode)node, arg.userId,
                    params.receivingId, params.replicaId, arg.sessionId, 
                    _host.security());
            }
        }
        finally
        {
            if(!mtdConnection)
                connection.close();
        }
    }
    
    private void apply(Node.ModifyNodeArg arg, Node node,
        TaggedReader in, int mask) throws IOException, InformException, SQLException
    {
        // Set first so that modifyNode and loadReplicationTag read from this block's reader.
        arg.in = in;
        node = arg.modifyNode(node);
        byte[] content = null;
        String dslContent = null;
        // The default is the request user; tag 32 overrides it, and the value is used only while
        // content is being set.
        double contentUserId = arg.userId;
        while(in.next())
        {
            int tag = in.getCurrentTag();
            switch(tag)
            {
            case 20:
                break;
            // Content tags 14 and 124 are kept only when the mask has the content bit, which
            // applyAttribute always passes.
            case 14:
                if((mask & APPLYATTR_CONTENT) != 0)
                    content = in.getRaw();
                break;
            case 124:
                if((mask & APPLYATTR_CONTENT) != 0)
                    dslContent = new String(in.getRaw(), TaggedWriter.UTF8);
                break;
            case 22:
                // Parent-changing tag 22 is honoured only while moveNodes is set, and the new
                // parent id is recorded in modifiedParents.
                if(moveNodes)
                {
                    node.loadReplicationTag(tag, arg, 13);
                    arg.modifiedParents.add(node.getParentId());
                }
                break;
            case 32:
                contentUserId = in.getDouble();
                break;
            case 123:
                int offset = in.getInt();
                // A new offset host is built only when conversion is enabled and the offset
                // differs, so a repeated offset keeps the existing host.
                if(Core.isTimeZoneConversionUsed)
                    if(arg.timeZoneHost == null ||
                        arg.timeZoneHost.getTimeZoneOffset() != offset)
                            arg.timeZoneHost = new TimeZoneOffsetHost(offset);
                break;
            default: node.loadReplicationTag(tag, arg, 13);
            }
        }
        node.setModificationAttributeTime(System.currentTimeMillis());
        arg.contentModificationTime = node.getModificationContentTime();
        // Content is applied only when the node accepts content; truncation runs before setContent
        // so that replaced data is cleared before the new content is written.
        if((content != null || dslContent != null) && node.isContentApplicable())
        {
            node.lockBarrier(0);
            truncateData(arg);
            double userId = arg.userId;
            // The user id is swapped to the content author only for this call and restored in the
            // finally block even if setting content throws.
            arg.userId = contentUserId;
            try
            {
                if(node instanceof TableNode)
                    ((TableNode)node).setContentEx(content, dslContent, arg, params.recreateIndexes);
                else
                    ((BasicNode)node).setContent(content, dslContent, arg);
            }
            finally {  arg.userId = userId; }
        }
        // replId must be set before setNodeChangingProps runs for each modified node.
        arg.replId = replicaId;
        for(Node n: arg.modifiedNodes)
            n.setNodeChangingProps(arg);
        MtdEngine.updateNodes(_ssContext, arg);
    }
    
    /**
     * Does nothing when no attributes are buffered; afterwards the node is reloaded by id so that
     * later data uploads work on its updated state.
     */
    public void applyAttribute(Node.ModifyNodeArg arg) throws IOException,
        SQLException
    {
        if(attributes == null)
            return;
        apply(arg, node, new TaggedReader(attributes), APPLYATTR_CONTENT);
        attributes = null;
        node = MtdEngine.getValidNode(node.getId());
    }
    
    void upload(TaggedReader in) throws InformException, SQLException,
        IOException, NoSuchAlgorithmException
    {
        // Marks security as changed when the node id equals the id of the enabled users table;
        // this check stops once the flag is set.
        if(!securityChanged && node != null)
        {
            if(usersTable == null) usersTable = new UsersTable();
            if(usersTable.enabled() && usersTable.getTableID() == node.getId())
                securityChanged = true;
        }
        
        if(upload == null)
        {
            truncateData(arg);
            upload = tableData.beginUpload((BasicNode)node,
                params, fields);
            // A target that is not a real table is closed and dropped without reading this block,
            // so the next block tries beginUpload again.
            if(!upload.isRealCurrentTable())
            {
                tableData.closeUpload(upload);
                upload = null;
                return;
            }
            // Progress label in the form "[id] name" built from the node's id and name.
            upload.detailing = "[" + NumberConverter.doubleToString(node.getId()) +
                "] " + node.getName();
        }
        tableData.processUpload(upload, in);
    }
    
    /**
     * Bit 3 of the mask, value 8, enables the content tags in apply.
     */
    private static final int APPLYATTR_CONTENT = 1 << 3;
    
}
