/*
 * Exposes metadata operations to server-side JavaScript as an object whose class name is
 * "Metadata": node content and text, users and roles, access masks, table foreign-key
 * dependencies, record reference replacement, table restructuring and H2 backups. The
 * script-facing functions are static methods with Rhino's (Context, Scriptable, Object[],
 * Function) signature, and each one casts thisObj back to the library instance to reach its state.
 * Instance state is a set of caches that fill lazily: script node wrappers held through soft
 * references, the ids of known users, the global constants bytes and one access-rights history
 * object. Lookups go through getNode, which builds wrappers from MetadataNodeReader via
 * createNode. Long loops call idle() so the host can run its idle handling.
 */
package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.ClosableResult;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.Statement;
import inform.agent.db.request.ReplaceRecordRefsRequest;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.Restructure;
import inform.agent.db.types.ValueCaster;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.RolesTable;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.obj.DForm;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.mtd.obj.search.DSearch;
import inform.agent.mtd.obj.table.DTable;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableHost;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class MetadataLibrary extends SmartScriptableObject {

    /**
     * Cache entry for DoubleHash, keyed by node id, that holds its script node only softly so the
     * garbage collector can drop it under memory pressure; a dropped node is rebuilt from metadata
     * on the next lookup. When notfound is set the entry records an id that has no metadata node,
     * and getNode then returns null without querying again.
     */
    static private class ScriptNodeEntry extends SoftReference<ScriptNode>
            implements DoubleHash.Entry {
        private final double key;
        private boolean notfound;

        ScriptNodeEntry(double key, ScriptNode referent) {
            super(referent);
            this.key = key;
        }

        @Override
        public double key() {
            return key;
        }
    }

    /**
     * Names handed to defineFunctionProperties in the constructor. Each name must match a public
     * static method of this class with Rhino's function signature, and that method becomes
     * callable from scripts under the same name.
     */
    static private final String[] jsMethods = {
            "getNodeContent",
            "getUsersWithRole",
            "getNodeByID",
            "getUserByID",
            "isUserHasRole",
            "getAccessMask",
            "getUsersWithPermissions",
            "createUserAccessRightsHistory",
            "loadUser",
            "getTableFkDependencies",
            "replaceRecordsRefs",
            "backupDatabase",
            "createTableUser",
            "getNodeContentAsText",
            "getRuntimeNodeContent",
            "getDslSpec"
    };

    private ServerSideHost ssHost;
    private final AbstractConnectionManager dbManager;
    /**
     * Lazily created cache of users read from the users table, separate from nodeCache, so the
     * same id can have one entry in each.
     */
    private DoubleHash<ScriptNodeEntry> userInTableCache;
    private DoubleHash<ScriptNodeEntry> nodeCache;
    /**
     * Ids of every known user. A non-null value means loadAccountNodesToCache has already run, so
     * the list is filled only once per library instance.
     */
    private DoubleList userIdCache;
    /**
     * Bytes of the global constants node, read on first request and then returned unchanged for
     * the life of this object.
     */
    private byte[] globalConstantsContent = null;
    /**
     * Single access-rights history object, created on the first createUserAccessRightsHistory call
     * and returned by every later call.
     */
    private UserAccessRightsHistory hObj = null;
    private UsersTable usersTable;
    private RolesTable rolesTable;
    private final SSContext ssContext;

    /**
     * Binds the library to its script scope and host. The root script context is taken only from a
     * ScriptableHost; any other host, or none, leaves ssContext null, and that null is then passed
     * to every database call made here.
     */
    public MetadataLibrary(
            Scriptable scope
            , ServerSideHost ssHost
            , AbstractConnectionManager databaseManager) {
        setParentScope(scope);
        this.ssHost = ssHost;
        this.dbManager = databaseManager;
        SSContext context;
        if (ssHost != null && ssHost instanceof ScriptableHost) {
            context = ((ScriptableHost) ssHost).getRootContext();
        } else {
            context = null;
        }
        ssContext = context;

        // Users and roles tables are built from the server node's descriptor; if reading that node
        // fails, the error is logged and usersTable is set to null.
        try {
            // node 2 is the server node
            ServerNode.Descriptor descriptor = ((ServerNode)
                    MtdEngine.getValidNode(CoreConsts.SERVER_NODE_ID)).descriptor();
            usersTable = new UsersTable(descriptor, false);
            rolesTable = new RolesTable(descriptor, false);
        } catch (IOException e) {
            Core.logger.error(null, e);
            usersTable = null;
        }

        // Registers every name in jsMethods as a script function on this object.
        defineFunctionProperties(jsMethods, MetadataLibrary.class, 0);

        // The access-level and node-type constants reach scripts as strings such as "0" and "12",
        // not as numbers.
        putConstProperty(this, "ACCESS_LEVEL_USER", "0");
        putConstProperty(this, "ACCESS_LEVEL_ADMIN", "1");
        putConstProperty(this, "ACCESS_LEVEL_OBSERVER", "2");

        putConstProperty(this, "NODE_FOLDER", "0");
        putConstProperty(this, "NODE_TRASH", "1");
        putConstProperty(this, "NODE_SYMLINK", "2");
        putConstProperty(this, "NODE_USER", "3");
        putConstProperty(this, "NODE_USER_GROUP", "4");
        putConstProperty(this, "NODE_DELETED_NODE", "5");
        putConstProperty(this, "NODE_SERVER", "6");
        putConstProperty(this, "NODE_CONST", "7");
        putConstProperty(this, "NODE_AUDIT", "8");
        putConstProperty(this, "NODE_GUI_STYLES", "9");
        putConstProperty(this, "NODE_DATABASE", "10");
        putConstProperty(this, "NODE_FORM", "11");
        putConstProperty(this, "NODE_TABLE", "12");
        putConstProperty(this, "NODE_UNHAPPY_NODE", "13");
        putConstProperty(this, "NODE_SCRIPT", "14");
        putConstProperty(this, "NODE_REPORT", "15");
        putConstProperty(this, "NODE_REPORT", "15");
        putConstProperty(this, "NODE_CONFIG", "16");
        putConstProperty(this, "NODE_BUILDUP", "17");
        putConstProperty(this, "NODE_PICTURE", "18");
        putConstProperty(this, "NODE_FIND", "19");
        putConstProperty(this, "NODE_RUN_NODE", "20");
        putConstProperty(this, "NODE_REPAIR", "21");
        putConstProperty(this, "NODE_REPLICA", "22");
        putConstProperty(this, "NODE_IMPORT", "23");
        putConstProperty(this, "NODE_SCRIPT_DATA", "24");
        putConstProperty(this, "NODE_FILES", "25");
        putConstProperty(this, "NODE_SCHEME", "26");
        putConstProperty(this, "NODE_SCHEME_LIBRARY", "27");
        putConstProperty(this, "NODE_SCHEME_LIBRARY_GROUP", "28");
        putConstProperty(this, "NODE_SCHEME_DATABIND", "29");
        putConstProperty(this, "NODE_SCHEME_LAYER", "30");
        putConstProperty(this, "NODE_SCHEME_LIBRARY_STYLES", "31");
        putConstProperty(this, "NODE_STYLE_THEME", "32");
        putConstProperty(this, "NODE_CLASSIFICATOR_PRIMITIVE", "33");

        putConstProperty(this, "NODE_TOPOLOGY", "40");
        putConstProperty(this, "NODE_AGREEMENT", "41");
        putConstProperty(this, "NODE_DOCUMENT", "42");
        putConstProperty(this, "NODE_SQL_SCRIPT", "43");
        putConstProperty(this, "NODE_EXTERNAL_APP", "44");
        putConstProperty(this, "NODE_WEB_FORM", "45");
        putConstProperty(this, "NODE_ALERTING", "46");
        putConstProperty(this, "NODE_SERVER_TASK", "47");
        putConstProperty(this, "NODE_SERVERSIDE_TABLE", "48");
        putConstProperty(this, "NODE_QUERY", "49");
        putConstProperty(this, "NODE_DOC_STYLE", "50");
        putConstProperty(this, "NODE_JOB", "51");
        putConstProperty(this, "NODE_SCHEME_KEEP_SETTINGS", "52");
        putConstProperty(this, "NODE_CHANNEL_OF_REPLICA", "53");
        putConstProperty(this, "NODE_WEB_REPORT", "54");
        putConstProperty(this, "NODE_WEB_STYLE", "55");
        putConstProperty(this, "NODE_WEB_QUERY", "56");
        putConstProperty(this, "NODE_ROLE", "57");
        putConstProperty(this, "NODE_COLLECTION_ICONS", "58");
        putConstProperty(this, "NODE_FORM_STYLE", "59");
        putConstProperty(this, "NODE_SOAP_QUERY", "60");

        // The two restructure strategies are published as the enum values themselves, so a script
        // can pass them straight back to restructureIndices, which casts its argument to
        // Restructure.Strategy.
        putConstProperty(this, "RESTRUCTURE_UPDATE", Restructure.Strategy.UPDATE);
        putConstProperty(this, "RESTRUCTURE_RECREATE", Restructure.Strategy.RECREATE);
    }

    public SSContext getSsContext() {
        return ssContext;
    }

    /**
     * Lets the host idle first, then returns the constants node content, reading it through
     * MtdEngine only on the first call.
     */
    public byte[] getGlobalConstantsContent() throws InformException {
        idle();
        if (globalConstantsContent == null) {
            globalConstantsContent = MtdEngine.getNodeContent(CoreConsts.CONSTANTS_NODE_ID);
        }
        return globalConstantsContent;
    }

    /**
     * Returns the stored content of the node whose id is the first argument, wrapped in a
     * BinaryObject. With no arguments nothing is read and the wrapper holds null data.
     */
    public static Object getNodeContent(
            Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws InformException {

        byte[] data = null;
        if (args.length > 0) {
            double nodeId = ValueCaster.toDouble(args[0]);
            data = MtdEngine.getNodeContent(nodeId);
        }
        return new BinaryObject(data);
    }

    /**
     * Renders a form, table or search node as text. The first argument is the node id, and an
     * optional second argument supplies content bytes to render in place of the stored content;
     * the node type is still taken from the stored node. Any other node type is reported as an
     * error through MtdEngine.throwDetailError.
     */
    public static Object getNodeContentAsText(
            Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws Exception {
        if (args.length == 0) {
            throw new InformException("Не задан идентификатор (ID) узла");
        }
        double nodeId = ValueCaster.toDouble(args[0]);
        byte[] content;
        if (args.length >= 2) {
            content = ValueCaster.toBytes(args[1]);
        } else {
            content = MtdEngine.getNodeContent(nodeId);
        }
        Node node = MtdEngine.getValidNode(nodeId);
        StringBuilder textContent = new StringBuilder();
        switch (node.getType()) {
            case NodeType.FORM: { // form
                DForm form = new DForm();
                form.loadTaggedContent(new TaggedReader(content));
                form.storeTextContent(0, textContent, 0, false);
                break;
            }
            case NodeType.TABLE: { // table
                DTable table = new DTable();
                table.loadTaggedContent(new TaggedReader(content));
                table.storeTextContent(0, textContent, 0, false);
                break;
            }
            // A search object, unlike forms and tables, is constructed with the host of this
            // library.
            case NodeType.FIND: { // search
                DSearch search = new DSearch(((MetadataLibrary) thisObj).ssHost);
                search.loadTaggedContent(new TaggedReader(content));
                search.storeTextContent(0, textContent, 0, false);
                break;
            }
            default:
                MtdEngine.throwDetailError("Не поддерживается получение текстового представления контента узла"
                        , nodeId);
        }
        return textContent.toString();
    }

    /**
     * Returns the DSL specification text for a node type given as its first argument. Only the
     * form type produces text; every other type returns an empty string.
     */
    public static Object getDslSpec(
            Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        if (args.length == 0) {
            throw new InformException("Не задан тип (NodeType) узла");
        }
        int nodeType = ValueCaster.toInt(args[0]);
        StringBuilder textContent = new StringBuilder();
        if (nodeType == NodeType.FORM) {
            DForm f = new DForm();
            f.storeSpec(textContent);
        }
        return textContent.toString();
    }

    /**
     * Returns the runtime DSL content of a form, table or search node as a BinaryObject. The type
     * is checked first on the valid node, then the content is read from the real node with its
     * pin. When that content has no DSL part the result is an empty byte array rather than null.
     */
    public static Object getRuntimeNodeContent(
            Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws Exception {
        if (args.length == 0) {
            throw new InformException("Не задан идентификатор (ID) узла");
        }
        double nodeId = ValueCaster.toDouble(args[0]);
        Node node = MtdEngine.getValidNode(nodeId);
        switch (node.getType()) {
            case NodeType.FORM:
            case NodeType.TABLE:
            case NodeType.FIND:
                break;
            default:
                MtdEngine.throwDetailError("Не поддерживается получение текстового runtime представления контента узла"
                        , nodeId);
        }

        BasicNode basicNode = MtdEngine.getRealNode(nodeId);
        BasicNode.NodeContent content = basicNode.getNodeContent(
                MtdEngine.getPin(nodeId), false);
        byte[] result = new byte[0];
        if (content.dslContent != null) {
            result = DslRuntime.getContent(((MetadataLibrary) thisObj).ssHost
                    , basicNode, content.dslContent);
        }
        return new BinaryObject(result);
    }

    /**
     * Java-side helper with the same effect as getNodeContent; it is not in jsMethods, so scripts
     * cannot call it by that name.
     */
    public static BinaryObject _getNodeContent(
            double nodeid)
            throws InformException {

        byte[] data = MtdEngine.getNodeContent(nodeid);
        return new BinaryObject(data);
    }

    /**
     * Builds a user object from the current row of a RowsetAccessor given as the first argument.
     * It returns null when the argument is missing, is not a RowsetAccessor, or yields no fields
     * from the users table. The new user is initialised but not stored in any cache.
     */
    public static Object loadUser(
            Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws Exception {
        if (args.length < 1) {
            return null;
        }
        Object arg = args[0];
        if (arg == null || !(arg instanceof RowsetAccessor)) {
            return null;
        }
        MetadataLibrary lib = (MetadataLibrary) thisObj;
        RowsetAccessor ra = (RowsetAccessor) arg;
        SqlParameter[] fields = lib.usersTable.selectFromDatasource(ra);
        if (fields == null) {
            return null;
        }
        ScriptTableUserNode user = new ScriptTableUserNode(
                lib, fields, lib.usersTable, lib.rolesTable);
        user.init();
        return user;
    }

    /**
     * Returns the access mask the user in the second argument has on the node in the first. The
     * result is 0 when fewer than two arguments are given or the node is not a ScriptCustomNode,
     * so a missing node and a node without rights look the same to the caller.
     */
    public static Object getAccessMask(Context cx, Scriptable thisObj,
                                       Object[] args, Function funObj)
            throws IOException, TaggedReaderException, InformException, SQLException {

        if (args.length < 2) {
            return 0;
        }

        double nodeId = ValueCaster.toDouble(args[0]);
        double userId = ValueCaster.toDouble(args[1]);
        MetadataLibrary lib = (MetadataLibrary) thisObj;
        lib.idle();
        ScriptNode node = lib.getNode(nodeId);
        if (!(node instanceof ScriptCustomNode)) {
            return 0;
        }
        ScriptCustomNode customNode = (ScriptCustomNode) node;
        lib.idle();
        return customNode.calculateAccessMask(userId);
    }

    /**
     * Adds every row of the users table to userInTableCache and its id to userIdCache. It does
     * nothing when the table is disabled. The caller must have created userIdCache already, which
     * loadAccountNodesToCache does before calling it.
     */
    private void loadUsersInTable() throws IOException, SQLException {
        if (usersTable.enabled()) {
            if (this.userInTableCache == null) {
                this.userInTableCache = new DoubleHash<ScriptNodeEntry>();
            }
            ClosableResult userInTable = usersTable.selectAll(
                    this.ssContext);

            if (userInTable != null) {
                try {
                    ResultSet resultSet = userInTable.getResultSet();
                    while (resultSet.next()) {
                        SqlParameter[] fields = usersTable.getValues(resultSet);
                        if (fields == null) {
                            continue;
                        }

                        // The first selected column holds the user id, which serves as the cache
                        // key.
                        double nodeId = fields[0].getDouble();
                        ScriptTableUserNode user = new ScriptTableUserNode(
                                this, fields, usersTable, rolesTable);
                        userInTableCache.add(new ScriptNodeEntry(nodeId, user));
                        this.userIdCache.add(nodeId);
                    }
                } finally {
                    // The result is closed even when reading a row fails, so the cursor and its
                    // statement are not left open.
                    userInTable.close();
                }
            }
        }
    }

    /**
     * Fills the account caches once: every user, user group and role node is read in a single
     * typed query and wrapped in nodeCache, then users from the users table are added. Only user
     * ids go into userIdCache; groups and roles are cached as nodes but are not listed. Later
     * calls return at once because userIdCache is then non-null.
     */
    private void loadAccountNodesToCache()
            throws InformException, SQLException, IOException {
        idle();
        if (userIdCache != null) {
            return;
        }
        if (nodeCache == null) {
            nodeCache = new DoubleHash<ScriptNodeEntry>();
        }
        userIdCache = new DoubleList(16);
        // users, user groups and roles
        int[] types = {NodeType.USER, NodeType.USER_GROUP, NodeType.ROLE};

        DatabaseConnection connection = this.dbManager.getConnection(2.0, "JS:MetadataLibrary");
        ClosableResult closableResult = MetadataNodeReader.getResultSetForTypedNode(
                ssContext, types, connection, false);
        try {
            ResultSet resultSet = closableResult.getResultSet();
            idle();
            while (resultSet.next()) {
                idle();
                double nodeId = resultSet.getDouble(resultSet.findColumn("ID"));
                ScriptNode node = null;
                // A wrapper still held in the cache is reused; a missing or collected one is
                // rebuilt from the current row, so no extra query per node is needed.
                SoftReference<ScriptNode> item = nodeCache.get(nodeId);
                if (item != null) {
                    node = item.get();
                }
                if (node == null) {
                    MetadataNodeReader metaNode = MetadataNodeReader.createNode(nodeId, resultSet);
                    node = createNode(metaNode);
                    nodeCache.add(new ScriptNodeEntry(nodeId, node));
                }

                switch (node.getType()) {
                    case NodeType.USER:
                        userIdCache.add(nodeId);
                        break;
                }
            }
            idle();
        } finally {
            closableResult.close();
        }
        loadUsersInTable();
    }

    /**
     * Returns the script node for the id in the first argument, or null when no argument is given
     * or no such node exists.
     */
    public static Object getNodeByID(
            Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws IOException, TaggedReaderException, InformException, SQLException {

        MetadataLibrary lib = (MetadataLibrary) thisObj;
        if (args.length == 0) {
            return null;
        }
        double nodeId = ValueCaster.toDouble(args[0]);
        return lib.getNode(nodeId);
    }

    /**
     * Returns the ids of all nodes of the given type. The ID column index is looked up once before
     * the loop, and the result is closed in the finally block even when reading fails.
     */
    @FunctionTag
    public double[] findNodesByType(int type) throws SQLException {
        DatabaseConnection connection = this.dbManager.getConnection(2.0, "JS:MetadataLibrary:findNodesByType");
        ClosableResult cr = MetadataNodeReader.getResultSetForTypedNode(
                this.ssContext, new int[]{type}, connection, false);
        try {
            ResultSet rs = cr.getResultSet();
            int fid = rs.findColumn("ID");
            idle();
            DoubleList result = new DoubleList(64);
            while (rs.next()) {
                idle();
                result.add(rs.getDouble(fid));
            }
            return result.toArray();
        } finally {
            cr.close();
        }
    }

    /**
     * Looks up a user by id. When the server is configured to use the users table, that table is
     * tried first; if it has no such user, or the setting is off, the metadata node with that id
     * is returned instead.
     */
    public static Object getUserByID(
            Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws IOException, TaggedReaderException, InformException, SQLException {

        MetadataLibrary lib = (MetadataLibrary) thisObj;
        if (args.length == 0) {
            return null;
        }
        double nodeId = ValueCaster.toDouble(args[0]);
        if (MtdEngine.serverNode().descriptor().useUsersTable) {
            ScriptNode node = lib.getUserInTable(nodeId);
            if (node != null) {
                return node;
            }
        }
        return lib.getNode(nodeId);
    }

    /**
     * Reports whether the user in the first argument has the role in the second. Only metadata
     * user nodes are checked here, not users-table users; fewer than two arguments, an unknown id
     * or a non-user node all give false.
     */
    public static Object isUserHasRole(
            Context cx
            , Scriptable thisObj
            , Object[] args
            , Function funObj)
            throws SQLException
            , IOException
            , TaggedReaderException
            , InformException {

        if (args.length < 2) {
            return false;
        }
        MetadataLibrary lib = (MetadataLibrary) thisObj;
        double userId = ValueCaster.toDouble(args[0]);
        double roleId = ValueCaster.toDouble(args[1]);

        ScriptNode node = lib.getNode(userId);
        if (node != null && node instanceof ScriptUserNode) {
            ScriptUserNode userNode = (ScriptUserNode) node;
            return userNode.containsRole(roleId);
        }
        return false;
    }

    /**
     * Returns the ids of all users that have the given role, after making sure the account caches
     * are loaded. Ids whose node lookup returns null are skipped.
     */
    public static Object getUsersWithRole(
            Context cx
            , Scriptable thisObj
            , Object[] args
            , Function funObj)
            throws SQLException
            , IOException
            , TaggedReaderException
            , InformException {

        if (args.length == 0) {
            return null;
        }
        MetadataLibrary lib = (MetadataLibrary) thisObj;

        lib.loadAccountNodesToCache();
        double roleId = ValueCaster.toDouble(args[0]);
        DoubleList users = new DoubleList(2);

        for (Cursor.Double c : lib.userIdCache) {
            lib.idle();
            ScriptNode node = lib.getNode(c.value);
            if (node == null) {
                continue;
            }
            ScriptUserNode userNode = (ScriptUserNode) node;
            if (userNode.containsRole(roleId)) {
                users.add(userNode.getId());
            }
        }
        // shrink trims spare capacity so the internal array holds exactly the matching ids; it is
        // returned without copying.
        users.shrink();
        return users.internalArray();
    }

    /**
     * Returns the ids of known users whose access mask on the node in the first argument covers
     * every bit of the mask in the second argument. The result is null when fewer than two
     * arguments are given or the node is missing or not a ScriptCustomNode.
     */
    public static Object getUsersWithPermissions(
            Context cx
            , Scriptable thisObj
            , Object[] args
            , Function funObj)
            throws SQLException
            , IOException
            , TaggedReaderException
            , InformException {

        if (args.length < 2) {
            return null;
        }
        MetadataLibrary lib = (MetadataLibrary) thisObj;
        lib.loadAccountNodesToCache();

        double nodeId = ValueCaster.toDouble(args[0]);
        int accessMask = ValueCaster.toInt(args[1]);
        ScriptNode aNode = lib.getNode(nodeId);
        if (aNode == null || !(aNode instanceof ScriptCustomNode)) {
            return null;
        }

        ScriptCustomNode node = (ScriptCustomNode) aNode;
        DoubleList users = new DoubleList(2);

        for (Cursor.Double c : lib.userIdCache) {
            lib.idle();
            int nodeMask = node.calculateAccessMask(c.value);
            // A user is included when the user's mask is a superset of the requested mask. For
            // example, with accessMask 0b110, a user mask of 0b111 matches, while 0b010 and 0
            // (no rights) do not.
            if ((accessMask & nodeMask) == accessMask) {
                users.add(c.value);
            }
        }
        users.shrink();
        return users.internalArray();
    }

    /**
     * Returns the ids of the tables referenced by foreign keys of the table in the first argument.
     * A referenced id is kept only if its table descriptor exists and is not virtual; for example,
     * references to tables 5 and 7 where 7 is virtual give [5]. The result is null when there are
     * no references at all.
     */
    public static Object getTableFkDependencies(
            Context cx
            , Scriptable thisObj
            , Object[] args
            , Function funObj)
            throws SQLException
            , IOException
            , TaggedReaderException
            , InformException {
        if (args.length < 1) {
            return null;
        }
        double tableId = ValueCaster.toDouble(args[0]);

        TableDescriptor tDesc = new TableDescriptor(tableId, false);

        double[] refTables = tDesc.getReferences(((MetadataLibrary) thisObj).ssHost);

        if (refTables != null && refTables.length > 0) {
            DoubleList res = new DoubleList(0);
            for (double refNodeId : refTables) {
                TableDescriptor refTable = TableDescriptor.getIfExists(refNodeId);
                if (refTable != null && refTable.getKind() != TableDescriptor.Kind.VIRTUAL) {
                    res.add(refNodeId);
                }
            }
            res.shrink();
            return res.internalArray();
        }
        return null;
    }

    /**
     * Hands the table, old record, new record and referring table ids to ReplaceRecordRefsRequest
     * and returns the count it reports. With fewer than four arguments nothing happens and 0 is
     * returned.
     */
    public static int replaceRecordsRefs(
            Context cx
            , Scriptable thisObj
            , Object[] args
            , Function funObj)
            throws SQLException
            , IOException
            , TaggedReaderException
            , InformException
            , Throwable {
        if (args.length < 4) {
            return 0;
        }
        int count = 0;
        double tableID = ValueCaster.toDouble(args[0]);
        double recordID = ValueCaster.toDouble(args[1]);
        double newRecordID = ValueCaster.toDouble(args[2]);
        double fkRefsTableID = ValueCaster.toDouble(args[3]);
        MetadataLibrary lib = (MetadataLibrary) thisObj;

        count = ReplaceRecordRefsRequest.replaceRecordsRefs(
                lib.ssHost
                , tableID
                , recordID
                , newRecordID
                , fkRefsTableID);

        return count;
    }

    /**
     * Returns the library's single access-rights history object, creating it with the root script
     * context on first use.
     */
    public static Object createUserAccessRightsHistory(
            Context cx
            , Scriptable thisObj
            , Object[] args
            , Function funObj)
            throws SQLException
            , IOException
            , TaggedReaderException
            , InformException {

        MetadataLibrary lib = (MetadataLibrary) thisObj;

        if (lib.hObj == null) {
            lib.hObj = new UserAccessRightsHistory(lib.ssContext);
        }
        return lib.hObj;
    }

    /**
     * Creates a table-user object for the id in the first argument; with no argument, or a null
     * argument array, the id is 0.
     */
    public static Object createTableUser(
            Context cx
            , Scriptable thisObj
            , Object[] args
            , Function funObj) {
        double userId = (args == null || args.length == 0) ? 0d : ValueCaster.toDouble(args[0]);
        MetadataLibrary lib = (MetadataLibrary) thisObj;
        return new ScriptTableUser(lib, lib.ssHost, lib.usersTable, lib.rolesTable, userId);
    }

    @Override
    public String getClassName() {
        return "Metadata";
    }

    /**
     * Reads one metadata node through a connection from the manager, turning SQL failures into
     * InformException so callers see a single exception type. It returns whatever the reader
     * returns, and getNode treats null as a node that does not exist.
     */
    MetadataNodeReader getMetadataNode(double nodeId) throws InformException {
        idle();
        try {
            DatabaseConnection connection = dbManager.getConnection(2.0, "JS:MetadataLibrary");
            return MetadataNodeReader.createNode(this.ssContext, nodeId, connection);
        } catch (SQLException e) {
            throw InformException.wrap(e);
        }
    }

    /**
     * Chooses the script wrapper class from the metadata node type: symbolic links and users get
     * their own classes, user groups and roles share ScriptUserGroupNode, and every other type
     * becomes a ScriptCustomNode. init runs before the node is returned, so callers always receive
     * an initialised wrapper.
     */
    ScriptNode createNode(MetadataNodeReader metaNode)
            throws IOException, TaggedReaderException {
        idle();

        ScriptNode node = null;
        switch (metaNode.getType()) {
            case NodeType.SYMLINK: // symbolic link
                node = new ScriptSymLinkNode(this, metaNode);
                break;
            case NodeType.USER: // user
                node = new ScriptUserNode(this, metaNode);
                break;
            case NodeType.USER_GROUP: // user group
            case NodeType.ROLE: // role
                node = new ScriptUserGroupNode(this, metaNode);
                break;
            default:
                node = new ScriptCustomNode(this, metaNode);
        }
        if (node != null) {
            node.init();
        }
        return node;
    }

    /**
     * Returns a user from the users table by id, or null when the table is disabled or has no such
     * user. A found user is cached softly. A missing user is not remembered, so each later lookup
     * of that id queries the table again.
     */
    ScriptNode getUserInTable(double userId) throws SQLException, IOException {
        if (usersTable.enabled()) {
            if (this.userInTableCache == null) {
                this.userInTableCache = new DoubleHash<ScriptNodeEntry>();
            }
            ScriptNode node = null;
            SoftReference<ScriptNode> item = userInTableCache.get(userId);
            if (item != null) {
                node = item.get();
            }
            if (node != null) {
                return node;
            }

            SqlParameter[] userInTable = usersTable.select(this.ssContext, userId);
            if (userInTable != null) {
                node = new ScriptTableUserNode(this, userInTable, usersTable, rolesTable);
                node.init();
                userInTableCache.add(new ScriptNodeEntry(userId, node));
            }
            idle();
            return node;
        }
        return null;
    }

    /**
     * Central lookup used by the script functions: returns the cached wrapper if it is still held,
     * otherwise reads the metadata node, builds the wrapper and caches it. An id with no metadata
     * node is remembered through the notfound flag, so repeated lookups of that id return null
     * without another query.
     */
    ScriptNode getNode(double nodeId) throws SQLException, IOException {
        idle();

        ScriptNode node = null;
        ScriptNodeEntry item;
        if (nodeCache == null) {
            nodeCache = new DoubleHash<ScriptNodeEntry>();
            item = null;
        } else {
            item = nodeCache.get(nodeId);
            if (item != null) {
                if (item.notfound) {
                    return null;
                }
                node = item.get();
            }
        }
        if (node == null) {
            MetadataNodeReader metaNode = getMetadataNode(nodeId);

            // A new entry with no node is created only when none exists; if an entry exists whose
            // node was collected, that entry is reused and marked instead.
            if (metaNode == null) {
                if (item == null) {
                    nodeCache.add(item = new ScriptNodeEntry(nodeId, null));
                }
                item.notfound = true;
                return null;
            }
            node = createNode(metaNode);
            nodeCache.add(new ScriptNodeEntry(nodeId, node));
        }
        idle();
        return node;
    }

    public ServerSideHost getServerSideHost() {
        return ssHost;
    }

    /**
     * Forwards to the host's idle handling; without a host it does nothing. It is called before
     * and inside long loops so the host gets control between steps.
     */
    public void idle() {
        if (ssHost != null) {
            ssHost.idle();
        }
    }

    /**
     * Brings the physical table of a table node in line with its descriptor using the UPDATE
     * strategy and returns the restructure log as text. With inTransaction the connection comes
     * from the manager for the table's database and is neither committed nor closed here.
     * Otherwise a new connection is opened from the database descriptor, committed after the
     * update and closed in the finally block.
     */
    @FunctionTag
    public String updateTableStructure(
            double nodeId
            , boolean inTransaction
    ) throws SQLException {
        TableDescriptor descriptor = TableDescriptor.get(nodeId);
        DatabaseConnection connection;
        if (inTransaction) {
            connection = this.dbManager.getConnection(descriptor.getDbId(),
                    "js:Metadata.updateTableStructure");
        } else {
            connection = descriptor.getDatabaseDescriptor()
                    .connect(ssHost, "js:Metadata.updateTableStructure");
        }
        try {
            DbScheme scheme = connection.openScheme();
            Statement statement = connection.createStatement();
            try {
                StringBuilderLogger logger = new StringBuilderLogger();
                // The same descriptor is passed twice, so the table is compared with and updated
                // to its own current definition.
                Restructure.updateTable(this.ssContext, scheme, statement, descriptor
                        , descriptor, logger, Restructure.Strategy.UPDATE);

                if (!inTransaction) {
                    connection.commit();
                }
                return logger.log.toString().trim();
            } finally {
                statement.close();
            }
        } finally {
            if (!inTransaction) {
                connection.close();
            }
        }
    }

    /**
     * Rebuilds the indices of a table node with the given strategy on a new connection, commits,
     * and returns the log. The strategy must be a Restructure.Strategy, such as the
     * RESTRUCTURE_UPDATE or RESTRUCTURE_RECREATE constants, or the cast fails. Progress is
     * reported through the host.
     */
    @FunctionTag
    public String restructureIndices(
            double nodeId
            , Object strategy
    ) throws SQLException {
        TableDescriptor descriptor = TableDescriptor.get(nodeId);
        DatabaseConnection connection = descriptor.getDatabaseDescriptor()
                .connect(ssHost, "js:Metadata.restructureIndices");
        try {
            DbScheme scheme = connection.openScheme();
            Statement statement = connection.createStatement();
            try {
                StringBuilderLogger logger = new StringBuilderLogger();
                Restructure.restructureIndices(this.ssContext, scheme, statement, descriptor
                        , descriptor, logger, (Restructure.Strategy) strategy, null
                        , new Restructure.Progress.FromSSHost(this.ssHost));
                connection.commit();
                return logger.log.toString().trim();
            } finally {
                statement.close();
            }
        } finally {
            connection.close();
        }
    }

    /**
     * Logger that keeps the normal RealLogger output and also collects each line followed by a
     * newline; the callers trim the text so it does not end with a newline.
     */
    private static class StringBuilderLogger extends Restructure.RealLogger {
        final StringBuilder log = new StringBuilder();

        @Override
        public void log(TableDescriptor context, String line) {
            super.log(context, line);
            log.append(line).append('\n');
        }
    }

    /**
     * Accepts a name that is, as a whole, an optional leading slash, one or more word characters,
     * a colon, then anything. For example "C:/backup.zip" and "/C:/backup.zip" pass, while
     * "backup.zip" and "/home/backup.zip" fail because no colon follows the first run of word
     * characters.
     */
    public static boolean checkFileName(String fileName) {
        Pattern pattern = Pattern.compile("/?\\w+:.*");
        return pattern.matcher(fileName).matches();
    }

    /**
     * Runs an H2 backup statement on the connection for the chosen database node and reports the
     * outcome as a message string. The first argument must be a Number and the second is used as
     * the file name; backupDatabase checks both before calling this.
     */
    private static Object backupH2(
            Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws SQLException, IOException, InformException {

        MetadataLibrary mdLib = (MetadataLibrary) thisObj;
        double databaseId = ((Number) args[0]).doubleValue();
        String fileName = args[1].toString();
        MetadataNodeReader node = mdLib.getMetadataNode(databaseId);
        // 10 is the database connection node type
        if (node.getType() != NodeType.DATABASE) {
            return "Выбранный узел не является узлом подключения к базе данных!";
        }

        try {
            DatabaseConnection localConnection = mdLib.dbManager.getConnection(databaseId, "backupH2");
            // Single quotes in the name are doubled so the name stays inside the SQL string
            // literal of the backup statement.
            PreparedStatement statement = localConnection.prepareStatement(
                    "backup to '" + fileName.replace("'", "''") + "'");
            // A non-zero result from execute is reported as a failed backup.
            if (statement.execute(mdLib.ssContext) != 0) {
                return "Резервная копия не может быть сделана!";
            }
            statement.close();
            return "Резервная копия успешна сохранена в файл '" + fileName + "'";

        } catch (SQLException e) {
            // SQL errors are logged and turned into a message string instead of being thrown to
            // the script.
            Core.logger.error(null, e);
            return "Не возможно сделать резервное копирование указанной базы данных! "
                    + "Возможно, что файл заблокирован другим процессом.";
        }
    }

    /**
     * Script entry point for backups. It checks the arguments in order (count, a Double node id, a
     * file name accepted by checkFileName) and returns a message string for the first check that
     * fails. Only an H2 metabase kind in the configuration leads to a backup; any other kind
     * returns a message saying the method is not defined.
     */
    public static Object backupDatabase(
            Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws SQLException, IOException, InformException {

        if (args.length < 2) {
            return "Недостаточное количество аргументов!";
        }
        if (!(args[0] instanceof Double)) {
            return "Указан некорректный идентификатор узла базы данных!";
        }
        if (!checkFileName(args[1].toString())) {
            return "Указано некорректное имя файла для резервной копии!";
        }

        if (DatabaseType.get(Ini.MetabaseDBKind) == DatabaseType.H2) {
            return backupH2(cx, thisObj, args, funObj);
        }
        return "Метод резервного копирования не определен для данного типа базы данных!";

    }

    /**
     * Backs up the metabase to the file name set in the configuration, outside any script. It
     * returns false and logs the reason when the name fails checkFileName or the metabase kind is
     * not H2.
     */
    public static boolean coldBackupDatabase() {
        String fileName = Ini.BackupFileName;
        if (!checkFileName(fileName)) {
            Core.logger.info("File name is not correct!");
            return false;
        }

        if (DatabaseType.get(Ini.MetabaseDBKind) == DatabaseType.H2) {
            return coldBackupH2(fileName);
        }
        Core.logger.info("Backup method is not defined for this database type!");
        return false;
    }

    /**
     * Runs the H2 backup statement on a privileged metabase connection and returns true once it
     * has executed. The statement is closed in the finally block even when execution fails. SQL
     * errors and any other exceptions are logged under different messages, and both cases return
     * false.
     */
    private static boolean coldBackupH2(String fileName) {
        try {
            DatabaseConnection connection = DatabaseDescriptor.getMetabase()
                    .connectPrivileged("MtdEngine::coldBackupH2");
            PreparedStatement statement = connection.prepareStatement(
                    "backup to '" + fileName.replace("'", "''") + "'");
            try {
                statement.execute(null);
            } finally {
                statement.close();
            }
            connection.close();
            return true;
        } catch (SQLException e) {
            Core.logger.info("Backup aborted! Database file is locked.", e);
            return false;
        } catch (Exception e) {
            Core.logger.info("Backup aborted! Unknown error.", e);
            return false;
        }
    }

}
