/*
 * Imports an archive of metadata nodes into the running metadata tree and records the run in the
 * replication audit journal. beforeExecute runs first: it maps each database node in the archive
 * to an existing database node, registers the databases to process, logs how often this replica
 * was loaded before, and logs the field changes each table would undergo. doExecute then builds
 * the archive-to-system database id map, walks the import tree depth-first, creates or moves each
 * node and its missing parents, and uploads its attributes and table data with ifNode references
 * rewritten. Failures are collected into _errors, and an audit record is written in a finally
 * block.
 */
package inform.agent.exchange;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.types.DataType;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.mtd.request.AddNode;
import inform.agent.mtd.request.ModifyNode;
import inform.agent.replication.request.UploadNode;
import inform.agent.replication.request.UploadNodeSet;
import inform.agent.scripts.SSContext;
import inform.common.Exceptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Each instance carries the state of one import run, shared between beforeExecute and doExecute;
 * beforeExecute appends to lists held by the shared settings object rather than replacing them.
 */
public class PexImportProcess {

    private ImportNodesTree _importTree;
    private ExchangeSettings _settings;
    /**
     * Parent used for nodes flagged moveToHierarchyRoot and for existing parents found in the
     * trash; createNodePath also stops climbing when it reaches this id.
     */
    private double _hierarchyRoot=0;
    /**
     * Stays null until doExecute catches a failure; auditImport treats null as a successful
     * import.
     */
    private ArrayList<ExchangeError> _errors;
    private double _startTime;
    private double _minServerTime;
    private SSContext _ssContext;
    ServerSideHost _host;
    /**
     * Read only by canMoveNode: database nodes whose ids are in this set may be moved even when
     * moving is disabled in the settings.
     */
    private HashSet<Double> _createdDatabases;
    /**
     * Server-side records of nodes that skipConflictNodes passed over because they were newer;
     * auditImport reports them and copies the list into _warnings.
     */
    private ArrayList<NodeRecord> _conflictNodes;
    /**
     * Filled by setupDatabases from the enabled correspondence lines and read by translateStream
     * when rewriting ifNode (151) values.
     */
    private HashMap<Double,Double> _nodesCorrespondence;  // ИД в пекс -> в системе
    /**
     * Set from the tree's export id in beforeExecute; when nonzero it is written as tag 29 into
     * move requests, and it is always passed as replicaId to created nodes.
     */
    double _exportReplicaId;
    String _pexFilePath;
    /**
     * Label used in logs and audit whenever _pexFilePath is null or empty, as for an archive that
     * comes from a blob.
     */
    String _markFile;
    /**
     * Id returned by registerReplication; stays 0 if auditImport returns early in read-only mode
     * or has not run yet.
     */
    double _auditRecordId=0;
    String _warnings = null;

    /**
     * Only stores its arguments and creates empty working collections; the tree, the settings and
     * the hierarchy root must be ready before beforeExecute is called.
     */
    public PexImportProcess(SSContext context, ServerSideHost host, ImportNodesTree tree, ExchangeSettings sett, double root) {

        _ssContext = context;
        _host = host;

        _importTree = tree;
        _settings = sett;

        _hierarchyRoot = root;
        _createdDatabases = new HashSet<Double>();
        _nodesCorrespondence = new HashMap<Double,Double>();
        _exportReplicaId = 0;
        _pexFilePath = null;
        _markFile = null;
        _conflictNodes = new ArrayList<NodeRecord>();
        _warnings = "";
    }

    public double getExportID(){ return _importTree.exportId(); }
    public double getAuditRecordId(){ return _auditRecordId; }
    public String getWarnings(){ return _warnings; }

    /**
     * Throws on the first node of type DATABASE found in nodes(). This aborts beforeExecute before
     * any database is added to databasesToProcess.
     */
    private void filterDatabaseNodes() {
        for(ExchangeNode node: _importTree.nodes()) {
            if(node.nodeRecord().getType() == NodeType.DATABASE) {
                throw new InformException("Загружать узлы с БД запрещено.");
            } // if
        }
    }

    /**
     * Collects database node ids from every root subtree in depth-first pre-order, so a parent
     * database is listed before databases nested under it.
     */
    private ArrayList<Double> fillDatabasesFromExchangeTree() {
        ArrayList<Double> nodeIds = new ArrayList<Double>();
        for(int i=0;i<_importTree.rootNodes().size();i++)
            nodeIds.addAll(fillEntry(_importTree.rootNodes().get(i)));

        return nodeIds;
    }
    
    /**
     * Recursive step of the collection; a null or empty children list ends the descent at this
     * node.
     */
    private ArrayList<Double> fillEntry(ExchangeNode node) {

        ArrayList<Double> nodeIds = new ArrayList<Double>();

        if(node.nodeRecord().getType()==NodeType.DATABASE)
            nodeIds.add(node.nodeRecord().getId());

        if (node.children()!=null && !node.children().isEmpty()) {
            for(int j=0;j<node.children().size();j++)
                nodeIds.addAll(fillEntry(node.children().get(j)));
        }// if            

        return nodeIds;
    }

    /**
     * Builds one enabled correspondence line per archive database node. A line is matched only
     * when the metadata tree already holds a node with the same id and that node is of type
     * DATABASE; otherwise phenixNodeId keeps the value createDSCorLine gave it. Any enabled line
     * left with phenixNodeId 0 aborts the import, so an archive database with no same-id database
     * on the server stops beforeExecute here.
     */
    private void setImportDBsCorrespondence(){

        for(ExchangeNode node: _importTree.databaseNodes()) {
            ExchangeSettings.DSCorLine line = _settings.createDSCorLine();
            line.fileNodeId = node.nodeRecord().getId();
            line.fileNodeFullName = "/"+node.nodeRecord().getName();

            line.enabled = true;
            Node mtdNode = MtdEngine.getNode(node.nodeRecord().getId());
            if (mtdNode!=null) {
                NodeRecord mtdNodeInfo = new NodeRecord();
                mtdNode.getNodeRecord(mtdNodeInfo);

                StringBuilder nodePath = new StringBuilder();
                // Builds the slash-separated path of the existing node from the metadata root; the
                // archive name is appended to it for the log.
                mtdNode.getNodeStringPath(CoreConsts.ROOT_NODE_ID,nodePath);

                if(mtdNodeInfo.getType()==NodeType.DATABASE) {
                    line.phenixNodeId = mtdNodeInfo.getId();
                    line.phenixNodeFullName = nodePath.toString()+"/"+node.nodeRecord().getName();
                } // if
            } // if
            _settings.importDBsCorrespondence.add(line);
        }
        // Every line created above is enabled, so the check throws for the first unmatched
        // database before the log line is written.
        if (!_settings.importDBsCorrespondence.isEmpty()) {
            StringBuilder dbsLog = new StringBuilder("Соответствия между загружаемыми БД и существующими: ");
            for(ExchangeSettings.DSCorLine line : _settings.importDBsCorrespondence) {
                if(line.enabled && line.phenixNodeId==0) {
                    throw new InformException("Невозможно настроить соответствие к базе данных: "+line.fileNodeFullName);
                } // if
                dbsLog.append(line.fileNodeFullName).append(" -> ").append(line.phenixNodeFullName).append("\n"); 
            }
            Core.logger.info(dbsLog.toString());
        } // if
    }

    /**
     * Rejects the archive if it contains database nodes, then registers every database id from the
     * tree as enabled. dependsOnProhibitedDBs only reacts to entries whose enabled flag is false.
     */
    private void setDatabasesToProcess(){
        filterDatabaseNodes();
        ArrayList<Double> dbsIds = fillDatabasesFromExchangeTree();

        for( Double d : dbsIds )
        {
            ExchangeSettings.ExportDatabaseInfo info = _settings.createExportDatabaseInfo();
            info.nodeId = d;
            info.enabled = true;

            _settings.databasesToProcess.add(info);
        }
    }

    /**
     * Builds the log line about repeated loads. The trailing word depends on count: count 3 gives
     * mod1 3 and ends with "раза."; count 12 gives mod1 2, count above 10 and mod2 12 within
     * 10..20, so it ends with "раз."; count 5 ends with "раз.". A null or empty file name produces
     * the blob wording.
     */
    private String replicaInfo(String fileName, int count)
    {
        String res;
        if (fileName==null || fileName.isEmpty()) {
            res = "Файл из блоба уже загружался "+count;
        } else {
            res = "Файл "+ fileName +" уже загружался "+count;
        }

        int mod1,mod2;
        mod1 = count%10;
        mod2 = count%100;

        if(mod1==2 || mod1==3 || mod1==4) {
            if(count>10 && (mod2>=10 && mod2<=20))
                res+=" раз.";
            else
                res+=" раза.";
        } else {
            res+=" раз.";
        }

        return res;
    }

    /**
     * Asks the REPLICATION journal how many times this export id was registered before. Nothing is
     * logged when the count is zero or negative. Requires _exportReplicaId and the path fields to
     * be set first.
     */
    private void logReplicaId() throws SQLException
    {
        AuditJournal journal = new AuditJournal(AuditJournal.Journal.REPLICATION );
        int replicaCount = journal.getRegisteredReplicaIdCount(_ssContext, _exportReplicaId);
        if (replicaCount<=0)
            return;

        String infoPath = _pexFilePath;
        if (infoPath==null || infoPath.isEmpty())
            infoPath = _markFile;

        Core.logger.info( replicaInfo(infoPath, replicaCount) );
    }

    /**
     * Tags read by parseDangerTable from a table's structural content.
     */
    private static final int TAG_TBL_FIELD_ID = 10;
    private static final int TAG_TBL_FIELD_TYPE = 12;
    private static final int TAG_TBL_FIELD_NAME = 13;
    private static final int TAG_TABLE_KIND = 27;
    /**
     * One field of a table structure. type -1 and name null mean the matching tags were not seen
     * after the field id.
     */
    private static class TableFieldPart {
        int fieldId;
        int type=-1;
        String name=null;
    }

    /**
     * Reads a flat tag stream to its end. Each field-id tag starts a new entry, and type and name
     * tags fill the most recent entry; such tags that appear before any field id are ignored.
     * Returns the last table-kind value, or 0 if there is none. Example: 10=5, 12=3, 13="A", 10=7
     * gives two entries: {5,3,"A"} and {7,-1,null}.
     */
    private int parseDangerTable(TaggedReader in, ArrayList<TableFieldPart> part) throws IOException
    {
        int kind = 0;
        TableFieldPart p = null;

        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_TBL_FIELD_ID:
                    p = new TableFieldPart();
                    p.fieldId = in.getInt();
                    part.add(p);
                    break;
                case TAG_TBL_FIELD_TYPE:
                    if (p!=null)
                        p.type = in.getInt();
                    break;
                case TAG_TBL_FIELD_NAME:
                    if (p!=null)
                        p.name = in.getAnsi();
                    break;
                case TAG_TABLE_KIND:
                    kind = in.getInt();
                    break;

                default:

            } // switch
        } // while

        return kind;
    }

    /**
     * Reads the node's content entry from the archive and keeps the last tag 2 value (the node
     * attributes). Then it parses every tag 14 inside that value into clientPart. A missing entry
     * or empty attributes return silently with clientPart left empty, and isChangedFields then
     * reports every server field as deleted.
     */
    private void fillClientPart(ZipFile zip, ExchangeNode node, ArrayList<TableFieldPart> clientPart) throws IOException
    {
        byte[] content = null;
        byte[] nodeContent = null;

        ZipEntry contentEntry = zip.getEntry(node.contentEntryPath());
        if (contentEntry == null)
            return;

        try (InputStream is = zip.getInputStream(contentEntry)) {
            content = readZipInputStreamData(is);
        } // try

        if (content == null)
            return;

        TaggedReader reader = new TaggedReader(content);
        while (reader.next()) {
            if (reader.getCurrentTag() == 2) {
                nodeContent = reader.getRaw();
            }
        }

        if (nodeContent == null || nodeContent.length == 0)
            return;

        TaggedReader clReader = new TaggedReader(nodeContent);
        while (clReader.next()) {
            if (clReader.getCurrentTag() == 14) {
                byte[] inData = clReader.getRaw();
                TaggedReader dataReader = new TaggedReader(inData);

                parseDangerTable(dataReader, clientPart);
            } // if
        } // while

    }

    /**
     * Maps a data type to the Russian display name used in the structure-change log; any type not
     * listed gives the "unknown" label.
     */
    private String getNameType(DataType t)
    {
        String name = "";
        switch(t) {
        	case PRIMARY_KEY: name = "Первичный ключ"; break;
        	case INTEGER: name = "Целое"; break;
        	case FLOAT: name = "Дробное"; break;
        	case STRING: name = "Строка"; break;
        	case DATE_TIME: name = "Дата и время"; break;
        	case INTERVAL: name = "Временной интервал"; break;
        	case DIRECTORY: name = "Элемент справочника"; break;
        	case BOOLEAN: name = "Логическое"; break;
        	case BLOB: name = "BLOB"; break;
        	case FILE: name = "BLOB ссылка"; break;
        	case METATREE_NODE: name = "Узел метадерева"; break;
        	case VARIANT: name = "Вариант"; break;
        	case BIG_NUMBER: name = "Большое число"; break;
        	case UNICODE: name = "Unicode"; break;
        	case GEOMETRY: name = "Геометрия"; break;
        	default : name = "Неизвестный"; 
        } // switch
        
        return name;
    }

    /**
     * Logs, without blocking the import, the changes that loading an archive table would make to
     * the existing table. Fields are matched by fieldId; a server field absent from the archive is
     * reported as deleted, and a differing type is reported as a type change. Fields that exist
     * only in the archive are not reported. Example: server {1:INTEGER, 2:STRING} and archive
     * {1:FLOAT} report field 1 as type changed and field 2 as deleted.
     */
    private void isChangedFields(ZipFile zip, ExchangeNode node) throws IOException, InformException
    {
	    int VIRTUAL_KIND = 2;
        if (node.nodeRecord().getType()!=NodeType.TABLE) // table
            return;
        
        Node snode = MtdEngine.getNode(node.nodeRecord().getId());
        if(snode==null)
        	return;
        
        // The checks apply to the node returned by getRealNode, not to the node found by the
        // archive id.
        BasicNode mtdNode = snode.getRealNode();
        if(mtdNode==null)
        	return;
        
        if (mtdNode.getType()!=NodeType.TABLE)
            return;
        // The server content is parsed directly as the structural tag stream, whereas the archive
        // side is unwrapped from tag 2 and then tag 14 by fillClientPart.
        BasicNode.NodeContent mtdContent = mtdNode.getNodeContent(0,true);

        ArrayList<TableFieldPart> serverPart = new ArrayList<>();

        TaggedReader reader = new TaggedReader(mtdContent.content);
        int serverKind = parseDangerTable(reader, serverPart);
        // Tables of kind 2 are skipped entirely, so no comparison is made for them.
        if (serverKind == VIRTUAL_KIND)
            return;

        ArrayList<TableFieldPart> clientPart = new ArrayList<>();
        fillClientPart(zip, node, clientPart);
        
        int clientType = 0;
        String logTable = "";
        boolean isTableChanged = false;
        boolean isFieldDeleted = false;
        boolean isFieldTypeChanged = false;
        for(int i=0; i<serverPart.size();i++) { // перебор серверных полей
            clientType = 0;
            isFieldDeleted = true;
            isFieldTypeChanged = false;
            for(int j=0; j<clientPart.size();j++) { // перебор клиентских полей
                if( serverPart.get(i).fieldId == clientPart.get(j).fieldId ) // нашли
                {
                    isFieldDeleted = false;
                    isFieldTypeChanged = (serverPart.get(i).type != clientPart.get(j).type);
                    clientType = clientPart.get(j).type;
                    
                    break;
                }
            } // for j

            if( isFieldDeleted || isFieldTypeChanged ) {
            	if( !isTableChanged ) {
                	// "%.0f" prints the double id without a fraction or exponent, e.g. 1234.0
                	// becomes "1234".
                	logTable += "В таблице " + String.format("%.0f",node.nodeRecord().getId()) + " будут структурные изменения. ";
                	isTableChanged = true;
                }
            	
                if( isFieldDeleted ) {
                    logTable += "Поле ["+ serverPart.get(i).fieldId +"] "+serverPart.get(i).name+" будет удалено. ";
                }
                if( isFieldTypeChanged ) {
                    DataType clType = DataType.getDataTypeById(clientType);
                    DataType sType = DataType.getDataTypeById(serverPart.get(i).type);
                    logTable += "В поле ["+ serverPart.get(i).fieldId +"] "+serverPart.get(i).name+" будет изменен тип. Был тип " + getNameType(sType) + ", стал " + getNameType(clType) + ". ";
                }            	
            } // if
        } // for i

        if (!logTable.isEmpty())
        	Core.logger.info(logTable);
    }
    
    private void dangerTables(ZipFile zip) throws IOException, InformException {
        for(int i=0;i<_importTree.tableNodes().size();i++)
        	isChangedFields(zip, _importTree.tableNodes().get(i));
    }
    
    /**
     * Must precede doExecute: it sets the export id and the path fields that uploadNode and
     * auditImport read, and it fills the correspondence list that setupDatabases consumes. The
     * order matters because an unmatched database aborts the run before databases are registered,
     * replica counts are logged, or tables are inspected.
     */
    public void beforeExecute(ZipFile zip, String filePath, String mark) throws IOException, InformException, SQLException {

        _exportReplicaId = _importTree.exportId();
        _pexFilePath = filePath;
        _markFile = mark;

        setImportDBsCorrespondence();
        setDatabasesToProcess();

        logReplicaId();
        
        dangerTables(zip);
    }

    /**
     * Turns each enabled correspondence line into an archive-id to system-id entry; disabled lines
     * are left out, so their ids are not rewritten. A duplicate fileNodeId keeps the last line's
     * target. Returns true whenever it does not throw.
     */
    private boolean setupDatabases() {

        for(int i=0; i<_settings.importDBsCorrespondence.size(); i++) {

            ExchangeSettings.DSCorLine line = _settings.importDBsCorrespondence.get(i);
            if (!line.enabled)
                continue;

            if( line.phenixNodeId==0)
                throw new InformException("Невозможно настроить соответствие к базе данных: "+line.fileNodeFullName);

            _nodesCorrespondence.put(line.fileNodeId,line.phenixNodeId);

        } // for i

        return true;
    }

    /**
     * Scans the whole stream and returns the last tag 2 value, or null when there is none.
     */
    private byte[] extractNodeAttrs(TaggedReader reader) throws IOException {
        byte[] attrs = null;

        while (reader.next()) {
            int tag = reader.getCurrentTag();

            if (tag == 2) {
                attrs = reader.getRaw();
            }
        }

        return attrs;
    }

    private byte[] readNodeAttrs(InputStream is) throws IOException {
        TaggedReader contentReader = new TaggedReader(is);
        return extractNodeAttrs(contentReader);
    }

    /**
     * Returns true as soon as an ifNode (151) value equals the node id of a disabled
     * databasesToProcess entry or the fileNodeId of a disabled correspondence line. Container tags
     * (202) are searched recursively through a sub-reader, and all other tags are skipped.
     */
    private boolean dependsOnProhibitedDBs(ExchangeNode node, TaggedReader reader) throws IOException
    {
        while( reader.next()) {
            switch(reader.getCurrentTag()) {
                case 151: {  // ifNode
                        double dependency = reader.getDouble();
                        for(int i=0;i<_settings.databasesToProcess.size();i++) {
                            if(_settings.databasesToProcess.get(i).nodeId == dependency && !_settings.databasesToProcess.get(i).enabled)
                                return true;
                        } // for i
                        for(int i=0;i<_settings.importDBsCorrespondence.size();i++) {
                            if(_settings.importDBsCorrespondence.get(i).fileNodeId == dependency && !_settings.importDBsCorrespondence.get(i).enabled)
                                return true;
                        } // for i
                    } break;
                case 202: { // контейнер
                        TaggedReader subReader = reader.getStreamReader();
                        if(dependsOnProhibitedDBs(node, subReader))
                            return true;
                    } break;

                default:
            } // switch
        } // while

        return false;
    }

    /**
     * Null attributes, which occur when importOnlyData is set or the content entry is missing,
     * never block a node.
     */
    private boolean dependsOnProhibitedDBs(ExchangeNode node, byte[] nodeContent) throws IOException {

        if(nodeContent==null)
            return false;
        TaggedReader reader = new TaggedReader(nodeContent);
        return dependsOnProhibitedDBs(node, reader);
    }

    /**
     * Sends a modify request with tag 3 set to the new parent. Tag 4 carries a new name only when
     * one is given, and tag 29 carries the export replica id when it is nonzero.
     */
    private void changeNodeParent(double id, double newParentId, String newName, ExchangeNode node) throws Exception, IOException
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(stream);
        writer.putDouble(3, newParentId);

        if(newName!=null)
            writer.putString(4,newName);

        if(_exportReplicaId!=0)
            writer.putDouble(29, _exportReplicaId);

        writer.flush();
        ModifyNode.modifyNode(_ssContext, _host, stream.toByteArray(), false,  id);
    }
    /**
     * Databases in _createdDatabases may always be moved; every other node follows the
     * importMoveNodes setting.
     */
    private boolean canMoveNode(NodeRecord record)
    {
        if (record.getType()==NodeType.DATABASE && _createdDatabases.contains(record.getId()))
            return true;

        return _settings.importMoveNodes;
    }
    /**
     * Creates the node under the archive's own id, so that references to that id in other imported
     * nodes resolve to it. The parameters are validated by checkParams before addNodeImpl runs.
     */
    private void createIdentifiedNode(double nodeId, double parentId, int typeId, String name, double replicaId) throws Exception {
        AddNode.AddNodeParams params = new AddNode.AddNodeParams();

        params.nodeId = nodeId;
        params.parentId = parentId;
        params.typeId = typeId;
        params.name = name;
        params.replicaId = replicaId;
        AddNode.checkParams(params,_host);

        AddNode.addNodeImpl(params, _host, null);
    }
    /**
     * Makes sure that every ancestor of the node, up to the hierarchy root or the metadata root,
     * exists. Climbing stops early when the parent is an imported node flagged
     * moveToHierarchyRoot. A parent that is missing from folders() aborts the import.
     */
    private void createNodePath(ExchangeNode node) throws Exception // рекурсивное создание всего пути
    {
        if (node.nodeRecord().getParentId()==_hierarchyRoot || node.nodeRecord().getParentId()==CoreConsts.ROOT_NODE_ID)
            return;

        ExchangeNode parentNode;

        parentNode = _importTree.nodes().findNode(node.nodeRecord().getParentId());
        if (parentNode!=null && parentNode.moveToHierarchyRoot)
            return;

        parentNode = _importTree.folders().findNode(node.nodeRecord().getParentId());
        if(parentNode==null)
            throw new InformException("Не найдена информация по узлу ["+node.nodeRecord().getParentId()+"] необходимая для построения ["+node.nodeRecord().getId()+"]");

        Node parentN = MtdEngine.getNode(node.nodeRecord().getParentId());
        if (parentN!=null) { // есть такой узел
            NodeRecord nodeParentInfo = new NodeRecord();
            parentN.getNodeRecord(nodeParentInfo);

            // A parent found in the trash is moved to the hierarchy root. The comparison below
            // still uses the record read before that move, so the parent can then be moved again
            // to its archive parent if moving is allowed.
            if (nodeParentInfo.getParentId()==CoreConsts.TRASH_NODE_ID) // переносим в hierarchyRoot
                changeNodeParent(nodeParentInfo.getId(), _hierarchyRoot,null,node);

            if (parentNode.nodeRecord().getParentId()!=nodeParentInfo.getParentId()) {
                if (canMoveNode(nodeParentInfo))
                    changeNodeParent(nodeParentInfo.getId(), parentNode.nodeRecord().getParentId(),null,node);
            } // if
        } else {
            // Ancestors are created top-down: the recursion builds the grandparents first, because
            // createIdentifiedNode needs an existing parent.
            createNodePath(parentNode);
            createIdentifiedNode(parentNode.nodeRecord().getId(), parentNode.nodeRecord().getParentId(), parentNode.nodeRecord().getType(),
                        parentNode.nodeRecord().getName(), _exportReplicaId);
        } // если узла нет то добавим

    } // createNodePath

    /**
     * A missing node is created under the hierarchy root or, once its path is built, under its
     * archive parent. An existing node is moved to that parent only if its current parent differs
     * and canMoveNode allows it; the archive name is sent only when it differs from the current
     * name.
     */
    private void ensureNodeExists(ExchangeNode node) throws Exception {
        NodeRecord nodeInfo = new NodeRecord();
        Node n = MtdEngine.getNode(node.nodeRecord().getId());
        if (n == null) {
            double parentId;
            if(node.moveToHierarchyRoot) {
                parentId = _hierarchyRoot;
            } else {
                createNodePath(node);
                parentId = node.nodeRecord().getParentId();
            }
            createIdentifiedNode(node.nodeRecord().getId(), parentId, node.nodeRecord().getType(), node.nodeRecord().getName(), _exportReplicaId);

        } else {
            double parentId;

            if (node.moveToHierarchyRoot)
            {
                parentId=_hierarchyRoot;
            } else {
                createNodePath(node);
                parentId = node.nodeRecord().getParentId();
            }

            n.getNodeRecord(nodeInfo);
            if (nodeInfo.getParentId() != parentId && canMoveNode(nodeInfo)) {
                String newName = node.nodeRecord().getName();
                if (nodeInfo.getName().equals(newName))
                    newName = null;

                changeNodeParent(node.nodeRecord().getId(), parentId, newName,node);
            }
        }
    } // ensureNodeExists

    // в процессе трансляции пекс заменяем ifNode(151) и в контейнерах(202) аналогично и для attrs STRUCTURAL_KIND 14
    private void translateBuffer(int tag, TaggedWriter writer, byte [] buffer, int depth) throws IOException {
        // Translates the nested buffer with a fresh writer one level deeper and writes the result
        // back under the same tag, so the nesting is kept.
        TaggedReader subReader = new TaggedReader(buffer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(out);
        translateStream(subReader, subWriter, depth+1 );
        subWriter.flush();
        writer.putRaw(tag, out);
    }

    /**
     * Copies tags unchanged except in three cases. A top-level tag 14 is translated only if it
     * contains tag 150 and is otherwise copied raw. Containers (202) are always translated. An
     * ifNode (151) value is replaced through _nodesCorrespondence, and unmapped ids are kept.
     * Example: with 100→250 mapped, 151=100 becomes 151=250. Deeper tag 14 values are copied like
     * any other tag.
     */
    private void translateStream(TaggedReader reader, TaggedWriter writer, int depth) throws IOException {
        byte[] buffer = null;
        while( reader.next()) {
            int tag = reader.getCurrentTag();
            if (tag == 14 && depth==0) {
                buffer = reader.getRaw();
                if (TaggedReader.containsTag(150,buffer))
                    translateBuffer(tag, writer, buffer, depth);
                else
                    writer.putRaw(tag, buffer);

                continue;
            }

            if (tag==202) {
                buffer = reader.getRaw();
                translateBuffer(tag, writer, buffer, depth);
                continue;
            }

            if(tag==151) {
                double nodeId = reader.getDouble();
                if (_nodesCorrespondence.containsKey(nodeId))
                    nodeId=_nodesCorrespondence.get(nodeId);

                writer.putDouble(151, nodeId);
                continue;
            }

            reader.transferTag(writer);
        } // while
    }

    /**
     * Non-admin users need canUploadPex. The request holds: 16 export id, 20 file name, 18 when
     * moves are disallowed, 2 attributes (translated for TABLE, FIND and QUERY), 14 for data audit
     * and 21 for detailed audit. For tables with data it also holds 8 in replace mode and one tag
     * 11 per data chunk in chunk order. The request is then handed to UploadNode.
     */
    private void uploadNode(ZipFile zip, ExchangeNode node, byte[] attrs, byte[] tableData) throws Throwable
    {
        // _pexFilePath must be non-null here, since the File constructor throws
        // NullPointerException on null.
        File f = new File(_pexFilePath);
        if( _host.security().role() != UserRole.ADMIN ) {
            AccountNode.UserInterface ui = _host.security().getUserInterface();
            if( !ui.canUploadPex ) {
                double userId = _host.getUserID();
                String userName = MtdEngine.tryGetUserName(userId);
                throw new InformException("Пользователю "+userName+" ["+NumberConverter.doubleToString(userId)+"] запрещено загружать пекс");
            }
        }

        double uploadNodeId = 0;

        uploadNodeId =  node.nodeRecord().getId();

        ByteArrayOutputStream uploadContent = new ByteArrayOutputStream();

        TaggedWriter writer = new TaggedWriter(uploadContent);

        if(_importTree.exportId()!=0)
            writer.putDouble(16, _importTree.exportId());

        if( !f.getName().isEmpty() )
            writer.putString( 20, f.getName() );

        if(!_settings.importMoveNodes)
            writer.putEmpty(18);

        if(attrs!=null && attrs.length>0) {
            if (node.nodeRecord().getType()==NodeType.TABLE || node.nodeRecord().getType()==NodeType.FIND || node.nodeRecord().getType()==NodeType.QUERY) { // команда и таблица для дирекивы ifnode
                TaggedReader translatorReader = new TaggedReader(attrs);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                TaggedWriter translatorWriter = new TaggedWriter(out);
                translateStream(translatorReader, translatorWriter, 0);
                translatorWriter.flush();
                writer.putRaw(2, out);
            }
            else {
                writer.putRaw(2, attrs);
            }
        }

        if(_settings.dataAuditAction == ExchangeSettings.DataAuditType.datAudit)
            writer.putEmpty(14);

        if(_settings.detailedAudit)
            writer.putEmpty(21);

        // запоним данные таблицы
        if(node.nodeRecord().getType()==NodeType.TABLE && tableData!=null) { // таблица

            if(_settings.dataImportAction == ExchangeSettings.DataImportType.itReplace)
                writer.putEmpty(8);      // установить теги перезагрузки

            if(_settings.dataImportAction == ExchangeSettings.DataImportType.itReplace)
                Core.logger.info("Загрузка данных таблицы через pex: режим ЗАМЕЩЕНИЯ данных["+node.nodeRecord().getName()+"] "+node.nodeRecord().getId());
            else
                Core.logger.info("Загрузка данных таблицы через pex: режим обновления данных["+node.nodeRecord().getName()+"] "+node.nodeRecord().getId());

            writer.putRaw(11, tableData);

            // Chunk 0 arrives as tableData from importEntry; here chunks 1 to dataEntryCount-1 are
            // appended, e.g. with a count of 3 entries 1 and 2 are read. Missing entries are
            // skipped. With a null zip, as in importConstants, no extra chunks are added.
            if( node.dataEntryCount()>1 && zip!=null ) { // есть хвосты...
                for( int chunkNo=1; chunkNo < node.dataEntryCount(); chunkNo++ ) {
                    String s = node.getDataEntryPath(chunkNo);
                    ZipEntry entry = zip.getEntry(s);
                    if(entry==null)
                        continue;
                    InputStream is = zip.getInputStream(entry);
                    byte[] chunkData = readZipInputStreamData(is);
                    is.close();
                    if(chunkData!=null) { // есть хвост
                        writer.putRaw(11,chunkData);
                    }
                }
            }
        }

        writer.flush();

        TaggedReader reader = new TaggedReader(uploadContent.toByteArray());
        UploadNodeSet upParams = new UploadNodeSet(_ssContext, _host, false);

        UploadNode.uploadNode(uploadNodeId, upParams, _ssContext, _host, reader);
    }

    /**
     * Returns the first tag 14 value in the attributes, or null if there is none or the attributes
     * are null.
     */
    private byte[] extractContent(byte[] attrs) throws IOException
    {
        if (attrs==null)
            return null;

        byte[] content = null;
        TaggedReader attrsReader = new TaggedReader(attrs);
        while (attrsReader.next()) {
            if (attrsReader.getCurrentTag()==14) {
                content = attrsReader.getRaw();
                break;
            }
        }

        return content;
    }

    /**
     * In replace mode the constants node is uploaded as-is, without table data or extra chunks. In
     * merge mode the archive's constants are merged into the current set, which is then saved and
     * written back. Any other action imports nothing for this node.
     */
    private void importConstants(ExchangeNode node, byte[] attrs) throws Throwable {

        if(_settings.importConstantsAction == ExchangeSettings.ImportConstantsAction.icaReplace) {
            uploadNode(null, node, attrs,null);
            return;
        }
        if(_settings.importConstantsAction != ExchangeSettings.ImportConstantsAction.icaMerge)
            return;

        byte[] nodeContent = extractContent(attrs);
        ConstantsSet existingConstSet = new ConstantsSet();
        ConstantsSet importSet = new ConstantsSet();
        importSet.open(nodeContent);

        if(!existingConstSet.open())
            throw new InformException("Не удалось получить содержимое констант");
        existingConstSet.merge(importSet);

        ByteArrayOutputStream newContent = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(newContent);
        existingConstSet.save(out);

        existingConstSet.setContent(_ssContext,_host,newContent.toByteArray(),null);
    }

    /**
     * Imports one node and then, recursively, all of its children. Children are visited even when
     * this node was skipped because of its type, a conflict or a prohibited database dependency.
     * children() must be non-null here, unlike in fillEntry. Attributes are not read when
     * importOnlyData is set, and data is not read in itNone mode.
     */
    private void importEntry(ZipFile zip, ExchangeNode node) throws IOException, Exception, Throwable {

        int SERVER_VERSION_5_1 = 0x05010000; // сервер 5.1 Отчёты подсистема
        Core.logger.info("load ["+String.format("%.0f",node.nodeRecord().getId())+"] "+node.nodeRecord().getName());

        String s = node.getDataEntryPath(0);
        ZipEntry dataEntry = zip.getEntry(s);

        byte[] nodeAttrs = null;
        byte[] data = null;

        // если отчет, то на сервере должна быть версия для загрузки
        VersionInfo serverVers = new VersionInfo(Core.serverVersionMajor,Core.serverVersionMinor,Core.serverVersionRelease);
        VersionInfo serverVers51 = new VersionInfo();
        serverVers51.setNumber(SERVER_VERSION_5_1);

        // CONFIG nodes are imported only on servers older than 5.1. Because of short-circuit
        // evaluation, skipConflictNodes runs, and records a conflict, only for nodes that pass the
        // type and version check.
        if((node.nodeRecord().getType()!=NodeType.CONFIG || serverVers.lessThen(serverVers51)) && !skipConflictNodes(node)) {

            if(!_settings.importOnlyData) {

                ZipEntry contentEntry = zip.getEntry(node.contentEntryPath());
                if (contentEntry != null) {
                    InputStream is = zip.getInputStream(contentEntry);
                    nodeAttrs = readNodeAttrs(is);
                    is.close();
                }
            }

            if(!dependsOnProhibitedDBs(node, nodeAttrs)) {

                if(_settings.dataImportAction!= ExchangeSettings.DataImportType.itNone) {
                    if (dataEntry!=null) {
                        InputStream is = zip.getInputStream(dataEntry);
                        data = readZipInputStreamData(is);
                        is.close();
                    }
                } // if

                ensureNodeExists(node);

                if(node.nodeRecord().getType()==NodeType.CONST)
                    importConstants(node, nodeAttrs);
                else
                    uploadNode(zip,node, nodeAttrs,data);

            } // if
        } // if версия сервера ок а игнорируем конфликты или все ок

        for(int i=0;i<node.children().size();i++)
            importEntry(zip,node.children().get(i));
    } // importEntry

    /**
     * With the skip option on, an existing node whose content modification time is later than the
     * archive's copy is skipped and recorded. New nodes and nodes with equal or older times are
     * loaded.
     */
    private boolean skipConflictNodes(ExchangeNode node)
    {
        if (!_settings.jsSkipConflictNodes)
            return false;

        if (node==null || node.nodeRecord()==null)
            return false;

        Node n = MtdEngine.getNode(node.nodeRecord().getId());
        if (n==null)
            return false;   // новый узел

        NodeRecord nodeInfo = new NodeRecord();
        n.getNodeRecord(nodeInfo);
        if (nodeInfo!=null && nodeInfo.getModificationContentTime() > node.nodeRecord().getModificationContentTime()) {
            _conflictNodes.add(nodeInfo);
            return true;
        }
        return false;
    } // skipConflictNodes

    /**
     * In read-only mode it only logs, so no journal record is made and _auditRecordId stays 0.
     * Otherwise the journal entry gets the start and end times, the export id, the size, the file
     * name without its directory, the readme note, and a result message built from the errors and
     * the skipped conflict nodes.
     */
    private void auditImport(String note, long replicaSize, String file_path) {
        if( Ini.ReadonlyMode ) {
            Core.logger.error("Агент запущен в режиме только для чтения!");
            return;
        }
        AuditJournal.ReplicationParams params = new AuditJournal.ReplicationParams();

        if( _errors==null )
            params.successfullyResult = true;

        params.timeBeginOperation = _startTime;
        params.timeEndOperation = DateTime.currentDateTime();
        params.replicaId = _importTree.exportId();
        params.opCode = 3;
        params.replNodeId = (double)2;          // загружается пекс
        params.replicaSize = replicaSize;

        if( file_path!=null && !file_path.isEmpty() ) {
            File f = new File(file_path);
            params.fileName = f.getName();
        }

        params.note = note;

        String comment;
        if(_errors==null) {
            comment = "";
        } else {
            String comma = "\n";
            StringBuilder text = new StringBuilder("Узлы ");
            text.append(comma).append( "Ошибки: " );
            for (int i=0; i<_errors.size(); i++)
                text.append(comma).append(_errors.get(i).details);
            comment = text.toString();
        }

        if(!_conflictNodes.isEmpty()) {
            String message = "Пропущены конфликтные узлы:\n";
            boolean oneNode = true;
            for (int i=0; i<_conflictNodes.size(); i++) {
                NodeRecord nr = _conflictNodes.get(i);
                if (nr!=null) {
                    if (!oneNode)
                        message += "\n";

                    message += "[" + String.format("%.0f", nr.getId()) + "] " + nr.getName();
                    oneNode = false;
                }
            }
            if (!comment.isEmpty())
                comment += "\n";
            comment += message;

            // The same conflict text is appended to _warnings for callers of getWarnings.
            if (!_warnings.isEmpty())
                _warnings += "\n";
            _warnings += message;
        }

        // With a real file path a heading is added only on failure; a blob import always carries
        // its own heading. The comment text follows on a new line.
        StringBuilder msg = new StringBuilder();
        if( file_path!=null && !file_path.isEmpty() ) {
                if(!params.successfullyResult)
                    msg.append( "Ошибка загрузки файла" );
        } else {
            msg.append("Загрузка файла из блоба");
        }

        if(!comment.isEmpty()) {
            if(msg.length()>0)
                msg.append("\n");

            msg.append(comment);
        }

        params.resultMessage = msg.toString();
        params.userNodeId = _host.getUserID();

        AuditJournal journal = new AuditJournal( AuditJournal.Journal.REPLICATION );
        _auditRecordId = journal.registerReplication( _ssContext, params );
    }

    /**
     * The \A delimiter makes the whole stream one token, decoded as Cp1251; an empty stream yields
     * "". Closing the Scanner also closes the stream passed in.
     */
    private String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is,"Cp1251").useDelimiter("\\A");
        String res = s.hasNext() ? s.next() : "";
        s.close();

        return res;
    }

    /**
     * Catches any Throwable from the import in the inner block and records it in _errors, so the
     * readme note is still read. The outer finally writes the audit record even if reading the
     * readme fails. The first failing root node stops the loop, so later roots are not imported.
     */
    public void doExecute(ZipFile zip, long replicaSize) throws IOException, Throwable {

        _startTime = DateTime.currentDateTime();

        String note = "";

        try {
            try {

                setupDatabases();

                // This exception is caught just below and ends up as an error entry in the audit
                // record.
                if( _importTree.nodes().isEmpty() )
                    throw new java.lang.NegativeArraySizeException("Нет узлов для импорта");

                for(int i=0;i<_importTree.rootNodes().size();i++)
                    importEntry(zip,_importTree.rootNodes().get(i));

            } catch (Throwable e) {

                StringBuilder detailing = new StringBuilder();
                StringBuilder callstack = new StringBuilder();
                String errorMessage = Exceptions.toString(e, detailing,callstack);
                String fullError = errorMessage+"\nDetails:\n"+detailing+"\nStack trace:\n"+callstack;
                Core.logger.error("PexImportProcess: error in doExecute:\n" + fullError);

                if(_errors==null)
                    _errors = new ArrayList<ExchangeError>();

                ExchangeError er = new ExchangeError();
                er.details = fullError;
                _errors.add(er);

            } // try-catch

            ZipEntry noteEntry = zip.getEntry("readme.txt");
            if (noteEntry!=null) {
                InputStream is = zip.getInputStream(noteEntry);
                note = convertStreamToString(is);
                is.close();
            }
        }  finally {
            String infoPath = _pexFilePath;
            if(infoPath==null || infoPath.isEmpty())
                infoPath = _markFile;

            auditImport(note, replicaSize, infoPath);
        } // try-finally

    } // doExecute

    /**
     * Reads until end of stream in 4 KB steps. On success it returns a possibly empty array, never
     * null. The stream passed in is left open for the caller to close.
     */
    private byte[] readZipInputStreamData(InputStream is) throws IOException {
        byte[] data = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int n = 0;
        byte[] buf = new byte[4096];
        try {
            while( (n = is.read(buf)) > -1)
                output.write(buf, 0, n);
            data = output.toByteArray();
        } finally {
            output.close();
        }
        return data;
    }

    /**
     * Holds the full text of one caught failure (message, details and stack trace) for the audit
     * comment.
     */
    private static class ExchangeError {
        public String details;
    } // class ExchangeError

}
