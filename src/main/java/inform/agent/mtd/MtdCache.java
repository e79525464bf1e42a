/*
 * Holds the in-memory metadata tree: a NodeHashTable of nodes keyed by id, plus a map from symlink
 * ids to target ids, with lookups by id, ident, account and user name. Node records become typed
 * Node subclasses through a switch on the record type. While loading, nodes that arrive through
 * syncNewNode and putModifiedNode are queued. afterLoad then creates any missing system nodes and
 * an admin account, builds the children cache, sets loaded and replays the queues. putNode also
 * registers symlinks and invalidates table dependency data.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.NodeType;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.ConstantsNode;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.ExtFilesNode;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.GroupNode;
import inform.agent.mtd.nodes.JobNode;
import inform.agent.mtd.nodes.LostFoundNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.NodeHashTable;
import inform.agent.mtd.nodes.RoleNode;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.SqlScriptNode;
import inform.agent.mtd.nodes.SymLinkNode;
import inform.agent.mtd.nodes.SymLinkNodeCache;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.mtd.nodes.TrashNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.WebFormNode;
import inform.agent.mtd.request.NodeStatus;

import java.sql.SQLException;
import java.util.ArrayList;

public class MtdCache {
    /**
     * Backing table keyed by node id; it is built with a reference to this cache, and initialized
     * against it again in afterLoad.
     */
    private final NodeHashTable nodes;

    public MtdCache() {
        nodes = new NodeHashTable(this);
        symlinkCache = new SymLinkNodeCache();
    }

    /**
     * Returns null when no node has this id; getValidNode and getValidTranslatedNode build on
     * this.
     */
    public Node getNode(final double id) {
        return nodes.get(id);
    }
    /**
     * A missing id is reported through MtdEngine.throwError with the id and a not-found message.
     */
    public Node getValidNode(final double id) throws InformException {
        final Node ret = getNode(id);
        if (ret == null)
            MtdEngine.throwError(id, "не найден");
        return ret;
    }
    /**
     * Resolves the node first, then its getRefNode result; a missing node and a null reference are
     * both reported with the original id.
     */
    public BasicNode getValidTranslatedNode(final double id) throws InformException {
        final Node node = getValidNode(id);
        final BasicNode ret = node.getRefNode();
        if (ret == null)
            MtdEngine.throwError(id, "не найден");
        return ret;
    }
    /**
     * The node is stored before initNode runs with this cache, so it is already visible by id
     * during its own initialization and createContentAttr.
     */
    public void syncNode(final Node newNode) throws InformException, InterruptedException {
        putNode(newNode);
        newNode.initNode(this);
        newNode.createContentAttr();
    }
    /**
     * Before afterLoad sets loaded, the node is only queued under the cache lock and not stored;
     * afterLoad replays the queue through this method. After loading, an id already in the table
     * is ignored, so a duplicate never replaces the existing entry.
     */
    public void syncNewNode(final Node newNode) throws InformException {
        synchronized(this) {
            if (!loaded) {
                if (syncNewNodes == null)
                    syncNewNodes = new ArrayList<>();
                syncNewNodes.add(newNode);
                return;
            }
        }
        if (getNode(newNode.getId()) == null) {
            putNode(newNode);
            // Dropping the parent's children cache makes its child list pick up the new node; a
            // parent not in the table is skipped.
            final Node parent = getNode(newNode.getParentId());
            if (parent != null)
                parent.dropChildrenCache();
        }
    }

    /**
     * Returns the NodeHashTable.put result; a SYMLINK-typed node also gets its id-to-target
     * mapping recorded, and a TableNode invalidates cached directory dependencies for its id.
     */
    public boolean putNode(final Node node) {
        final boolean ret = nodes.put(node);
        if (node.getType() == NodeType.SYMLINK) {
            final SymLinkNode sln = (SymLinkNode) node;
            putSymlink(sln.getId(), sln.getRefNodeId());
        }
        if (node instanceof TableNode)
            TableDirectoryDependencis.invalidate(node.getId());
        return ret;
    }

    /**
     * Nodes are collected only while loading; after afterLoad sets loaded the call does nothing,
     * and afterLoad passes the collected ones to putNode.
     */
    public synchronized void putModifiedNode(final Node node) {
        synchronized(this) {
            if (!loaded) {
                if (modifiedNodes == null)
                    modifiedNodes = new ArrayList<>();
                modifiedNodes.add(node);
            }
        }
    }

    public DoubleHash<AccountNode> getAccountsWithName(final String name) {
        return nodes.getAccountsWithName(name);
    }
    public UserNode getUserNodeByName(final String name, final boolean external) throws InformException {
        return nodes.getUserNodeByName(name, external);
    }

    /**
     * найти именно нашу учетную запись Active Directory
     * @param name имя учетной записи
     * @return найденный узел с учетной записью или null
     */
    UserNode getAcitiveDirectoryUserNodes(final String name) throws InformException {
        // The local array shadows the field; the search ignores case.
        final UserNode[] nodes = getNodes().findUsersIgnoreCase(name);
        if (nodes == null)
            return null;
        // A single match is returned as is, without checking trash, blocked or authorization
        // state.
        if (nodes.length == 1)
            return nodes[0];
        // ищем учетную запись, которая не заблокирована, аутентификация у которой через Active Directory
        UserNode ret = null;
        // With several matches, only one that is not in the trash, not blocked and authorized
        // through Active Directory qualifies. A second qualifying one raises a conflict listing
        // both; none qualifying gives null. Example: three matches, one in trash, one blocked, one
        // AD-authorized gives the third.
        for (final UserNode node : nodes)
            if (!MtdEngine.isNodeInTrash(node.getId()) && !node.isBlocked() && node.isActiveDirectoryAuthorization()) {
                if (ret != null)
                    throw new InformException("Конфликт учетных записей: найдено более одного пользователя с таким именем:\n" + node.toLogString() + "\n" + ret.toLogString());
                ret = node;
            }
        return ret;
    }

    /**
     * Unknown names yield 0, so callers must read id 0 as not found; the lookup passes external as
     * false.
     */
    public double getUserIdByName(final String name) throws InformException {
        final UserNode node = nodes.getUserNodeByName(name, false);
        if (node == null)
            return 0;
        return node.getId();
    }
    public void putSymlink(final double symId, final double refId) {
        symlinkCache.put(symId, refId);
    }

    public Node getNodeByIdent(final String ident) {
        return nodes.getByIdent(ident);
    }

    public AccountNode[] getAccounts() throws InformException {
        return nodes.getAccounts();
    }

    public NodeHashTable getNodes() {
        return nodes;
    }

    public SymLinkNodeCache getSymlinkCache() {
        return symlinkCache;
    }


    /**
     * If another node already holds the record's ident, the ident is cleared to an empty string,
     * which keeps idents unique in the table; a null or empty ident is left unchanged.
     */
    public void checkNodeRecord(final NodeRecord nodeRecord) {
        final String ident = nodeRecord.getIdentName();
        if (ident == null || ident.isEmpty())
            return;
        if (getNodeByIdent(ident) != null)
            nodeRecord.setIdentName("");
    }
    /**
     * The lost-and-found id is checked before the type switch, so that id always gets a
     * LostFoundNode whatever its type; types without a case get a plain BasicNode.
     */
    static public Node createNodeInstance(final NodeRecord nodeRecord) {
        Node newNode;
        if (nodeRecord.getId() == CoreConsts.LOSTFOUND_NODE_ID)
            newNode = new LostFoundNode(nodeRecord);
        else
            switch(nodeRecord.getType()) {
                case NodeType.TRASH:
                    newNode = new TrashNode(nodeRecord);
                    break;
                case NodeType.SYMLINK:
                    newNode = new SymLinkNode(nodeRecord);
                    break;
                case NodeType.USER:
                    newNode = new UserNode(nodeRecord);
                    break;
                case NodeType.USER_GROUP:
                    newNode = new GroupNode(nodeRecord);
                    break;
                case NodeType.ROLE:
                    newNode = new RoleNode(nodeRecord);
                    break;
                case NodeType.SERVER:
                    newNode = new ServerNode(nodeRecord);
                    break;
                case NodeType.CONST:
                    newNode = new ConstantsNode(nodeRecord);
                    break;
                case NodeType.SQL_SCRIPT:
                    newNode = new SqlScriptNode(nodeRecord);
                    break;
                case NodeType.JOB:
                    newNode = new JobNode(nodeRecord);
                    break;
                case NodeType.DATABASE:
                    newNode = new DatabaseNode(nodeRecord);
                    break;
                case NodeType.TABLE:
                    newNode = new TableNode(nodeRecord);
                    break;
                case NodeType.FIND:
                    newNode = new FindNode(nodeRecord);
                    break;
                case NodeType.WEB_FORM:
                    newNode = new WebFormNode(nodeRecord);
                    break;
                case NodeType.FILES:
                    newNode = new ExtFilesNode(nodeRecord);
                    break;
                default:
                    newNode = new BasicNode(nodeRecord);
            }
        return newNode;
    }

    /**
     * Group, role and user records are built directly, so unlike createNodeInstance the
     * lost-and-found id check does not apply to them; every other type goes through
     * createNodeInstance.
     */
    public Node createTypedNode(final NodeRecord nodeRecord) throws InformException {
        final Node ret;
        switch(nodeRecord.getType()) {
            case NodeType.USER_GROUP:
                ret = new GroupNode(nodeRecord);
                break;
            case NodeType.ROLE:
                ret = new RoleNode(nodeRecord);
                break;
            case NodeType.USER:
                ret = new UserNode(nodeRecord);
                break;
            default:
                ret = createNodeInstance(nodeRecord);
                break;
        }
        return ret;
    }

    /**
     * @param connector соединитель
     * @param id ID создаваемого узла
     * @param parentId ID родительского узла создаваемого узла
     * @param type тип создаваемого узла
     * @param name наименование создаваемого узла
     * @return true, если узел был создан, false - если узел уже существовал
     * @throws InformException
     * @throws SQLException
     */
    private boolean checkNodeCreated(final Connector connector, final double id, final double parentId, final int type, final String name) throws InformException, SQLException {
        // An existing node means nothing is created or written.
        Node node = getNode(id);
        if (node != null)
            return false;
        // The record is marked MODIFIED, and all three timestamps share one clock reading.
        final NodeRecord nodeRecord = new NodeRecord(NodeStatus.MODIFIED);
        nodeRecord.setId(id);
        nodeRecord.setType(type);
        nodeRecord.setParentId(parentId);
        nodeRecord.setName(name);
        final long time = System.currentTimeMillis();
        nodeRecord.setCreationTime(time);
        nodeRecord.setModificationContentTime(time);
        nodeRecord.setModificationAttributeTime(time);
        // The node is prepared with checkLoaded and afterCreateSystem, stored in the cache,
        // written through the connector by MetadataNodeReader.createNode, and only then has
        // applyChanges called.
        node = createNodeInstance(nodeRecord);
        node.checkLoaded();
        node.afterCreateSystem();
        putNode(node);
        MetadataNodeReader.createNode(null, connector, node, null);
        node.applyChanges();
        return true;
    }

    /**
     * @return таблица неинициализированных узлов метаданных
     */
    public DoubleHash<Node> getUnsettedContentAttrNodes() {
        return nodes.getUnsettedContentAttrNodes();
    }

    /**
     * Called once the stored tree has been read; it seeds the system nodes before building the
     * children cache, so they appear in it.
     */
    void afterLoad(final Connector connector, final boolean checkTree) throws InformException, InterruptedException, SQLException {
        nodes.init(this);
        // системные узлы дерева метаданных
        checkNodeCreated(connector, CoreConsts.ROOT_NODE_ID, 0, NodeType.FOLDER, "/");
        // The metadata database node is only created when the server node was created in this same
        // call; an existing server without it gets none here.
        if (checkNodeCreated(connector, CoreConsts.SERVER_NODE_ID, CoreConsts.ROOT_NODE_ID, NodeType.SERVER, "Сервер"))
            checkNodeCreated(connector, CoreConsts.METABASE_NODE_ID, CoreConsts.SERVER_NODE_ID, NodeType.DATABASE, "БД Метаданных");

        checkNodeCreated(connector, CoreConsts.TRASH_NODE_ID, CoreConsts.ROOT_NODE_ID, NodeType.TRASH, "Корзина");
        checkNodeCreated(connector, CoreConsts.CONSTANTS_NODE_ID, CoreConsts.SERVER_NODE_ID, NodeType.CONST, "Константы");
        checkNodeCreated(connector, CoreConsts.AUDIT_NODE_ID, CoreConsts.SERVER_NODE_ID, NodeType.AUDIT, "Аудит");
        checkNodeCreated(connector, CoreConsts.THEME_SETTINGS_NODE, CoreConsts.SERVER_NODE_ID, NodeType.SCRIPT, "theme.ini");
        // An admin account is added only when checkTree is set and the table has none; if another
        // node already holds the reserved admin id, a fresh id from Core.generateId is used.
        if (checkTree && !nodes.containsAdminAccount()) {
            double id = CoreConsts.ADMIN_NODE_ID;
            if (getNode(id) != null)
                id = Core.generateId();
            final UserNode node = UserNode.createAdminNode(id);
            putNode(node);
            MetadataNodeReader.createNode(null, connector, node, null);
            node.applyChanges();
        }
        nodes.buildChildrenCache();
        // loaded is set inside the lock before the replay, so syncNewNode takes its storing branch
        // rather than queueing again; Java locks are reentrant, so its own synchronized block does
        // not block here. Each queue field is cleared before its list is walked.
        synchronized(this) {
            loaded = true;
            ArrayList<Node> als = syncNewNodes;
            syncNewNodes = null;
            if (als != null)
                for (final Node node: als)
                    syncNewNode(node);
            als = modifiedNodes;
            modifiedNodes = null;
            if (als != null)
                for (final Node node: als)
                    putNode(node);
        }
    }

    /**
     * Starts as an empty list, is filled only before loading, and is set to null once afterLoad
     * has replayed it.
     */
    private ArrayList<Node> modifiedNodes = new ArrayList<>();
    private final SymLinkNodeCache symlinkCache;
    /**
     * Read and written only inside synchronized(this) blocks in this class; afterLoad sets it
     * once.
     */
    private boolean loaded = false;
    /**
     * Created on the first queued node and set back to null by afterLoad.
     */
    private ArrayList<Node> syncNewNodes = null;
}
