/*
 * Reads the metadata of a zip-based exchange package and turns it into the node lists that the
 * import works from. loadNodesFromPex loads the metadata entry and the .TreeFolders entry into
 * memory. It parses the first into node, database and table lists plus header values and import
 * settings, and the second into the folder list and hierarchy root. It then calls buildTree. Both
 * parsers walk a tagged stream while filling one pending NodeRecord, which becomes a node only
 * when its name tag arrives. The settings given to the constructor are shared, so values read from
 * the package overwrite them.
 */
package inform.agent.exchange;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.mtd.NodeRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Класс, инкапсулирующий в себе операции по загрузке информации об иерархии папок дерева импортируемых данных.
public class ImportNodesTree extends NodesTree
{
    // Код экспорта данных.
    private double _exportId;
    
    // Комментарий для импорта данных.
    private String _comment;
    
    // Общее количество узлов для импорта.
    private int _nodeCount;
    
    // Признак того, что пакет обмена содержит настройку аудита данных в базе.
    private boolean _containsAuditSetting = false;
    
    // Признак того, что пакет содержит константы.
    private boolean _containsConst = false;
    
    // Признак того, что пакет обмена содержит данные базы.
    private boolean _containsData = false;
    
    /**
     * Folders read from the .TreeFolders entry, indexed by id; this list stays empty until
     * parseTreeFoldersBuffer runs.
     */
    private ExportNodesList _folders;
    
    /**
     * Id taken from the start-folder tag; it remains 0 if the package has no such tag.
     */
    private double _hierarchyRoot;

// Конструктор.
    public ImportNodesTree(ExchangeSettings sett)
    {
        // The settings object is kept by reference, so the import type, audit, constants, move and
        // data-only values parsed from the package are written straight into the caller's
        // instance.
        _settings = sett;
        _folders = new ExportNodesList();
        _comment = "";
    }
    
    /**
     * Stays 0 until the export id tag has been parsed.
     */
    public double exportId()
    {
        return _exportId;
    }
    
    public String comment()
    {
        return _comment;
    }
    
    // Возвращает список папок.
	public	ExportNodesList folders()
    {
        return _folders;
    }
    
	//Идентификатор корня иерархии, в которой находились импортируемые узлы.
    public double exportedHierarchyRoot()
    {
        return _hierarchyRoot;
    }
    
    
    // Загружает список данных для обновления/импорта из содержимого поля с файлом метаданных (.FileData).
    public void parseFileDataBuffer(byte[] content, ServerSideHost host) throws IOException
    {
        // Минимальная версия сервера, поддерживающая данные, разбитые на части.
        final int MIN_PEX_SERVER_VERSION = 83886105;
        
        TaggedReader reader = new TaggedReader(content);
        // 150 - тег сигнатуры буфера.
        if (reader.getNextTag() != 150)
            throw new TaggedReaderException("Отсутствует сигнатура");
        // Chunk count for the node being read; it is copied into the node when its name tag
        // arrives and then reset to 0, so a count belongs to the next node name that follows it.
        int chuckCount = 0;
        VersionInfo info = new VersionInfo();
        // The server version is built from its major, minor and release numbers.
        VersionInfo serverVers = new VersionInfo(Core.serverVersionMajor, Core.serverVersionMinor, Core.serverVersionRelease);
        VersionInfo clientVers = host.getClientVersion();
        VersionInfo checkServerVers = new VersionInfo();
        checkServerVers.setNumber(MIN_PEX_SERVER_VERSION);
        // Минимально допустимый номер версии клиентского приложения для импорта данного файла. Если == 0, то проверка не производится.
        long minClientVersion = 0;
        // Минимально допустимый номер версии сервера для импорта данного файла. Если == 0, то проверка не производится.
        long minServerVersion = 0;
        // Not reset after a node is created, so a node whose record has no entry-name tag of its
        // own gets the entry path of the previous node.
        String entryName ="";
        // Fields of the current node collect here in any order; the node name tag must come last
        // because it closes the record and starts a new one.
        NodeRecord curNodeInfo = new NodeRecord();
        // Значения типа double предваряются тегом 151.
        while (reader.next())
        {
            switch (reader.getCurrentTag())
            {
                case ExchangeConsts.TAG_ENTRY_NAME:
                    entryName = reader.getAnsi();
                    break;
                case ExchangeConsts.TAG_ENTRY_NODE_ID:
                    reader.skip();
                    curNodeInfo.setId(reader.getDouble(151));
                    break;
                case ExchangeConsts.TAG_ENTRY_PARENT_ID:
                    reader.skip();
                    curNodeInfo.setParentId(reader.getDouble(151));
                    break;
                case ExchangeConsts.TAG_ENTRY_NODE_TYPE:
                    curNodeInfo.setType(reader.getInt());
                    // 7 - тип узла константы.
                    if (curNodeInfo.getType() == NodeType.CONST)
                        _containsConst = true;
                    break;
                case ExchangeConsts.TAG_ENTRY_NODE_NAME:
                    curNodeInfo.setName(reader.getAnsi());
                    // A fresh record replaces the finished one so that later tags cannot change
                    // the node just stored.
                    ExchangeNode curNode = new ExchangeNode(curNodeInfo);
                    curNodeInfo = new NodeRecord();
                    curNode.entryPath(entryName);
                    curNode.dataEntryCount(chuckCount);
                    chuckCount = 0;
                    // addNode keys by id, so a repeated id keeps the first node. Symlink records
                    // carry replication id 1.0, so only non-link databases and tables reach the
                    // selective lists below.
                    _nodes.addNode(curNode);
                    // Для выборочного экспорта настройки БД (тип узла 10).
                    if (curNode.nodeRecord().getType() == NodeType.DATABASE 
                            && curNode.nodeRecord().getReplId() == 0.0)
                        _databaseNodes.addNode(curNode);
                    // Для выборочного экспорта настройки таблицы БД (тип узла 12).
                    if (curNode.nodeRecord().getType() == NodeType.TABLE 
                            && curNode.nodeRecord().getReplId() == 0.0)
                        _tableNodes.addNode(curNode);
                    break;
                case ExchangeConsts.TAG_ENTRY_COUNT:
                    _nodeCount = reader.getInt();
                    break;
                case ExchangeConsts.TAG_ENTRY_ISSYMLINK:
                    // Marks the pending record as a symlink, which keeps it out of the database
                    // and table lists when its name tag is processed.
                    curNodeInfo.setReplId(1.0);
                    break;
                case ExchangeConsts.TAG_ENTRY_DATABASE_ID:
                    // A database section discards any fields gathered so far for the pending
                    // record and forces its type to DATABASE.
                    curNodeInfo.clear();
                    reader.skip();
                    curNodeInfo.setId(reader.getDouble(151));
                    curNodeInfo.setType(NodeType.DATABASE);
                    break;
                case ExchangeConsts.TAG_ENTRY_DATABASE_NAME:
                    curNodeInfo.setName(reader.getAnsi());
                    // Database sections are finalized into the database list only; they are not
                    // added to the main node list.
                    ExchangeNode curDNode = new ExchangeNode(curNodeInfo);
                    curNodeInfo = new NodeRecord();
                    // Для выборочного экспорта добавляем список БД.
                    _databaseNodes.addNode(curDNode);
                    break;
                case ExchangeConsts.TAG_ENTRY_DATA_EXP:
                    _containsData = true;
                    break;

                case ExchangeConsts.TAG_ENTRY_DATA_IMPORT_TYPE:
                    int dataImportAction = reader.getInt();
                    // Unknown codes fall back to itNone through create; a package asking for
                    // itReplace is stored as is and later refused by logAndCheckSettings.
                    _settings.dataImportAction = ExchangeSettings.DataImportType.create(dataImportAction);
                    break;
                case ExchangeConsts.TAG_ENTRY_DATA_CHUNK_COUNT:
                    chuckCount = reader.getInt();
                    // The check runs whenever the chunk-count tag appears, whatever its value, and
                    // aborts parsing with InformException when the running server is older than
                    // the fixed minimum.
                    if (serverVers.lessThen(checkServerVers))
                        throw new InformException("Для загрузки данного файла требуется сервер версии более " + VersionInfo.toString(checkServerVers.toNumber()));
                    break;
                case ExchangeConsts.TAG_EXPORT_ID:
                    _exportId = reader.getDouble();
                    break;
                case ExchangeConsts.TAG_EXPORT_COMMENT:
                    _comment = reader.getAnsi();
                    break;
                case ExchangeConsts.TAG_EXPORT_DATA_AUDIT:
                    _containsAuditSetting = true;
                    // Unknown codes become datNone, and anything other than datAudit is later
                    // rejected by logAndCheckSettings.
                    _settings.dataAuditAction = ExchangeSettings.DataAuditType.create(reader.getInt());
                    break;	
                case ExchangeConsts.TAG_ENTRY_IMPORT_CONSTANTS:
                    // icaReplace is accepted here but rejected afterwards by logAndCheckSettings;
                    // unknown codes become icaNone.
                    _settings.importConstantsAction = ExchangeSettings.ImportConstantsAction.create(reader.getInt());
                    break;
                case ExchangeConsts.TAG_ENTRY_IMPORT_MOVE_NODES:
                    _settings.importMoveNodes = reader.getBoolean();
                    break;
                case ExchangeConsts.TAG_ENTRY_IMPORT_DATA_ONLY:
                    _settings.importOnlyData = reader.getBoolean();
                    break;
                case ExchangeConsts.TAG_EXPORT_MIN_CLIENT_VERSION:
                    // Read as a long so the full unsigned range is kept; the shared info object is
                    // cleared before each reuse.
                    minClientVersion = reader.getUnsignedInt();
                    info.clear();
                    info.setNumber(minClientVersion);
                    if (minClientVersion > 0 &&	clientVers.lessThen(info))
                        throw new InformException("Для загрузки данного файла требуется клиент версии более " + VersionInfo.toString(info.toNumber()));
                    break;
                case ExchangeConsts.TAG_EXPORT_MIN_SERVER_VERSION:
                    minServerVersion = reader.getUnsignedInt();
                    info.clear();
                    info.setNumber(minServerVersion);
                    if (minServerVersion > 0 &&	serverVers.lessThen(info))
                        throw new InformException("Для загрузки данного файла требуется сервер версии более " + VersionInfo.toString(info.toNumber()));
                    break;
                case ExchangeConsts.TAG_ENTRY_MOD_USER:
                    curNodeInfo.setModificationUserId(reader.getDouble());
                    break;
	            case ExchangeConsts.TAG_ENTRY_DATE_TIME_MODIFICATION:
                    // The value read in the server time zone is stored through its getTime()
                    // result on the pending record, so it applies to the node whose name tag
                    // follows.
                    curNodeInfo.setModificationContentTime(reader.getDate(Core.serverTimeZoneHost).getTime());
                    break;
                case ExchangeConsts.TAG_ENTRY_SYMLINK_ID:
                    reader.skip();
                    curNodeInfo.setReplNodeId(reader.getDouble(151));
                    break;
                 // Tags without a case, such as TAG_ENTRY_NONE_PAR, TAG_ENTRY_ALL_START,
                 // TAG_ENTRY_DELETE_TABLES and TAG_ENTRY_ACL_LIST, are ignored.
                 default:
                     break;
            }
        }
    }
    
    
    
    // Загружает список папок для импорта из поля с файлом (.TreeFolders).
    public void parseTreeFoldersBuffer(byte[] content) throws IOException
    {
        // The folder entry has its own tag numbering, which overlaps the metadata tags, so it
        // needs this separate parser.
        TaggedReader reader = new TaggedReader(content);
        NodeRecord nodeInfo = new NodeRecord();
        while (reader.next())
        {
            switch (reader.getCurrentTag()){
                case ExchangeConsts.TAG_TREE_NODE_ID:
                    // A node id tag opens a new folder record; type, parent and modification time
                    // attach to it until the name tag adds it to the folder list.
                    nodeInfo.clear();
                    reader.skip();
                    nodeInfo.setId(reader.getDouble(151));
                    break;
                case ExchangeConsts.TAG_TREE_NODE_TYPE:
                    nodeInfo.setType(reader.getInt());
                    break;
                case ExchangeConsts.TAG_TREE_PARENT_ID:
                    reader.skip();
                    nodeInfo.setParentId(reader.getDouble(151));
                    break;
                case ExchangeConsts.TAG_TREE_NODE_NAME:
                    nodeInfo.setName(reader.getAnsi());
                    ExchangeNode node = new ExchangeNode(nodeInfo);
                    nodeInfo = new NodeRecord();
                    // A folder with an id already in the list is not added again.
                    _folders.addNode(node);
                    break;
                case ExchangeConsts.TAG_TREE_START_FOLDER:
                    reader.skip();
                    // The root id is kept on its own and does not create a folder.
                    _hierarchyRoot = reader.getDouble(151);
                    break;
		        case ExchangeConsts.TAG_ENTRY_DATE_TIME_MODIFICATION:
                    nodeInfo.setModificationContentTime(reader.getDate(Core.serverTimeZoneHost).getTime());
                    break;
                    
                 default:
                     break;
            }
        }
    }
    
    // Загружает информацию об узлах, которые нужно импортировать из пакета обмена данными.
	public	void loadNodesFromPex(ZipFile zip, ServerSideHost host) throws IOException
    {
        // Получим данные из пакета обмена.
        String pexMetadataEntry = getPexMetadataEntryName(zip);
        // Order matters: the metadata entry is parsed first, then the folders, and buildTree runs
        // only after both lists are filled.
        ZipEntry entry = zip.getEntry(pexMetadataEntry);
        // Each entry is read fully into memory and its stream closed before parsing starts.
        InputStream stream = zip.getInputStream(entry);
        byte[] fileData = readZipInputStreamData(stream);
        stream.close();
        // Загрузка файлов.
        parseFileDataBuffer(fileData, host);
        
        entry = zip.getEntry(ExchangeConsts.TREE_FOLDERS_ENTRY);
        stream = zip.getInputStream(entry);
        byte[] treeFolder = readZipInputStreamData(stream);
        stream.close();
        // Загрузка папок.
        parseTreeFoldersBuffer(treeFolder);
        
        buildTree();
        // Set only after buildTree returns without an exception.
        _isBuild = true;
    }
	
	/**
	 * Copies the stream into a byte array in 4096-byte blocks until read returns -1; it closes
	 * only its own output buffer and leaves the input stream for the caller to close.
	 */
	private byte[] readZipInputStreamData(InputStream is) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        byte[] data;
        try
        {
            while ((n = is.read(buf)) > -1)
                output.write(buf, 0, n);
            data = output.toByteArray();
        }
        finally
        {
            output.close();
        }
        return data;
    }
 }
