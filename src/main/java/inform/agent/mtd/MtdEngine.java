/*
 * Keeps the whole metadata node tree in memory as one shared MtdCache and answers lookups by id,
 * ident, name or account from it. initNodeCache builds the first cache with reload, which fills a
 * new MtdCache from the metabase and publishes it under nodesMutex, waking threads blocked in
 * getMtdCache. startNodeCache then runs a daemon loop that, about once a second, reloads, syncs
 * recently changed rows or runs housekeeping. Write paths store changes through
 * MetadataNodeReader, then put the nodes into the live cache and also into any cache reload is
 * still building.
 */
package inform.agent.mtd;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleDoubleMap;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.NodeType;
import inform.agent.PhaThread;
import inform.agent.ServerSideHost;
import inform.agent.db.ClosableResult;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.NodeHashTable;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.SymLinkNodeCache;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Client;
import inform.agent.scripts.SSContext;
import inform.common.Base64BinString;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * All members are static, so the cache, timing fields and counters are shared by every thread of
 * the agent; cache publication, reloadCache and the reload and sync times are guarded by
 * nodesMutex.
 */
public class MtdEngine {

	/**
	 * Must complete before callers can rely on getMtdCache, which blocks until the first reload
	 * publishes a cache. In read-only mode the system tables are neither created nor upgraded. The
	 * duration is logged in whole seconds by integer division, so a 1999 ms load reports 1.
	 */
	public static void initNodeCache() throws Exception {
		if (!Ini.ReadonlyMode) {
			// проверка актуального состояния системных таблиц
			createSystemTables();
		}

		Core.getApplicationId();
		Core.logger.info("Loading metadata tree ...");
		long time = System.currentTimeMillis();
		int nodeCount = reload();
		time = (System.currentTimeMillis() - time) / 1000;
		// Saved for runUpdateNodes, which takes this set and clears the field under nodesMutex on
		// its next pass.
		unsettedContentAttrNodes = getMtdCache().getUnsettedContentAttrNodes();
		Core.logger.info("Metadata tree loaded {} nodes by {} seconds", nodeCount, time);
	}

	/**
	 * MtdUpdater loops until the agent stops, so each call starts one more polling loop on a
	 * daemon thread.
	 */
	public static void startNodeCache() {
		PhaThread.daemonize(new MtdUpdater());
	}

	/**
	 * The fast path reads the volatile engineCache without locking. Only before the first
	 * publication does a caller wait on nodesMutex, where reload assigns engineCache and calls
	 * notifyAll. The while loop re-checks after every wakeup, so a spurious wakeup just waits
	 * again. Interruption is rethrown wrapped, so this method never returns null.
	 */
	public static MtdCache getMtdCache() throws InformException {
		MtdCache cache = engineCache;
		if (cache != null)
			return cache;

		synchronized (nodesMutex) {
			while (engineCache == null) {
				try {
					nodesMutex.wait();
				} catch (InterruptedException ex) {
					throw InformException.wrap(ex);
				}
			}
			return engineCache;
		}
	}

	/**
	 * Returns null for an unknown id instead of throwing; every Throwable, including one from
	 * waiting on the first load, is wrapped in InformException.
	 */
	public static Node getNode(double id) throws InformException {
		try {
			MtdCache mtdCache = getMtdCache();
			NodeHashTable cache = mtdCache.getNodes();
			return cache.get(id);
		} catch (Throwable ex) {
			throw InformException.wrap(ex);
		}
	}

	/**
	 * Unlike getNode, a missing node becomes an InformException whose message carries the id.
	 */
	public static Node getValidNode(double id) throws InformException {
		Node node = getNode(id);
		if (node == null) {
			throwError(id, "не найден");
		}
		return node;
	}

	/**
	 * On a cache miss, reads the single row from the metabase, builds the typed node the same way
	 * reload does and inserts it into the live cache. An id with no row throws.
	 */
	public static Node getValidNodeSync(SSContext ssContext, double id)
			throws InformException, SQLException {
		MtdCache mtdCache = getMtdCache();
		NodeHashTable cache = mtdCache.getNodes();
		Node node = cache.get(id);
		if (node != null) {
			return node;
		}

		{
			NodeRecord record = new NodeRecord();
			// The connection is closed in the finally before any cache work, so no database
			// resource is held while the node is built.
			DatabaseConnection connection = DatabaseDescriptor.getMetabase()
					.connectPrivileged("MetadataNodeReader.checkNodeExists");
			try {
				if (!MetadataNodeReader.loadNodeRecord(ssContext, connection, id, record)) {
					throwError(id, "не найден");
				}
			} finally {
				connection.close();
			}

			// Same record check reload applies before a node is created from a record.
			mtdCache.checkNodeRecord(record);

			node = mtdCache.createTypedNode(record);
			// Attribute parsing is skipped when the record carries no attributes.
			if (!record.isAttributesEmpty()) {
				node.load(mtdCache, record.createAttributesReader());
			}
			mtdCache.putNode(node);
			node.setLoadNodeTime(System.currentTimeMillis());
			// The parent's cached child list was built without this node, so it is dropped; a
			// parent not in the cache needs nothing.
			Node parent = cache.get(node.getParentId());
			if (parent != null) {
				parent.dropChildrenCache();
			}
			// Account nodes get checkLoaded, as reload does for them after cacheAccountContents.
			if (node instanceof AccountNode) {
				node.checkLoaded();
			}
		}

		return node;

	}

	/**
	 * Returns null only when the id is unknown; otherwise it returns whatever getRefNode yields
	 * for the node.
	 */
	public static BasicNode getTranslatedNode(double id) throws InformException {
		Node node = getNode(id);
		if (node == null) {
			return null;
		}
		return node.getRefNode();
	}

	/**
	 * Throws both for an unknown id (inside getValidNode) and when the reference resolves to null.
	 */
	public static BasicNode getValidTranslatedNode(double id) throws InformException {
		BasicNode node = getValidNode(id).getRefNode();
		if (node == null) {
			throwError(id, "не найден");
		}
		return node;
	}

	/**
	 * Order: the fixed server id returns the built-in server user without a cache lookup. Next,
	 * when no safe-mode user exists, the cached node is absent or of type USER, and the server
	 * descriptor enables the users table, VirtualUser is tried first. Otherwise the cached node is
	 * returned if it is an AccountNode. Example: a USER id with useUsersTable on yields the
	 * VirtualUser if found, else the cached UserNode.
	 */
	public static AccountNode getAccountNode(double id) throws InformException {
		if (id == CoreConsts.SERVER_NODE_ID) {
			return UserNode.SystemUsersHelper.SERVER_USER;
		}

		Node node = getNode(id);
		// serverNode() is evaluated last, so it is not reached while safe mode is active or when
		// the cached node is of another type.
		if (safeModeUser == null && (node == null || node.getType() == NodeType.USER) && serverNode().descriptor().useUsersTable) {
			try {
				VirtualUser virtualUser = VirtualUser.getUser(id);
				if (virtualUser != null) {
					return virtualUser;
				}
			} catch (IOException | SQLException e) {
				throw InformException.wrap(e);
			}
		}

		if (!(node instanceof AccountNode)) {
			return null;
		}
		return (AccountNode) node;
	}

	/**
	 * A null from getAccountNode becomes an exception whose detail carries the id.
	 */
	public static AccountNode getValidAccountNode(double id) throws InformException {
		AccountNode node = getAccountNode(id);
		if (node == null) {
			throwDetailError("Пользователь или группа не найдены", id);
		}
		return node;
	}

	/**
	 * Looks only at the metadata cache: no server-user shortcut and no VirtualUser lookup, unlike
	 * getValidAccountNode.
	 */
	public static AccountNode getValidAccountMetadataNode(double id) throws InformException {
		Node node = getNode(id);
		if (node == null || !(node instanceof AccountNode)) {
			throwDetailError("Пользователь или группа не найдены", id);
		}
		return (AccountNode) node;
	}

	/**
	 * getNode can throw InformException although no throws clause is declared here, which compiles
	 * only because InformException is unchecked; null is returned for an unknown id and for a
	 * non-account node alike.
	 */
	public static AccountNode.StartupInfo getGroupStartupInfo(double id) {
		Node node = getNode(id);
		if (node == null) {
			return null;
		}

		if (!(node instanceof AccountNode)) {
			return null;
		}
		return ((AccountNode) node).findStartupInfo();
	}

	/**
	 * With the users table enabled, VirtualUser wins over the cache whatever the cached node's
	 * type; unlike getAccountNode there is no safe-mode check and no server-id shortcut.
	 */
	public static UserNode getUserNode(double id) throws InformException {
		if (serverNode().descriptor().useUsersTable) {
			try {
				VirtualUser node = VirtualUser.getUser(id);
				if (node != null) {
					return node;
				}
			} catch (IOException | SQLException e) {
				throw InformException.wrap(e);
			}
		}
		Node node = getNode(id);
		if (!(node instanceof UserNode)) {
			return null;
		}
		return (UserNode) node;
	}

	public static Node getNodeByIdent(String ident) throws InformException {
		return getMtdCache().getNodeByIdent(ident);
	}

	public static DoubleHash<AccountNode> getAccountsWithName(String name) {
		return getMtdCache().getAccountsWithName(name);
	}

	public static UserNode getUserNodeByName(String name) throws InformException {
		// Passes !Ini.SafeMode as the flag, so in safe mode MtdCache gets false.
		return getMtdCache().getUserNodeByName(name, !Ini.SafeMode);
	}

	/**
	 * The user is created at most once under nodesMutex, so concurrent callers share one instance;
	 * the put into the cache runs outside the lock on every call. Once set, getAccountNode stops
	 * consulting VirtualUser.
	 */
	public static UserNode createSafeModeUser() {
		synchronized (nodesMutex) {
			if (safeModeUser == null) {
				safeModeUser = UserNode.createSafeModeUser();
			}
		}
		getMtdCache().putNode(safeModeUser);
		return safeModeUser;
	}

	//Поиск узла пользователя в AD
	public static UserNode getAcitiveDirectoryUserNodes(String name) throws InformException {
		return getMtdCache().getAcitiveDirectoryUserNodes(name);
	}

	public static double getUserIdByName(String name) throws InformException {
		return getMtdCache().getUserIdByName(name);
	}

	/**
	 * Looked up on each call, so it follows the cache currently published; throws if the server id
	 * is absent or holds a node of another type.
	 */
	public static ServerNode serverNode() throws InformException {
		Node node = getNode(CoreConsts.SERVER_NODE_ID);
		if (!(node instanceof ServerNode)) {
			throwDetailError("Узел \"Сервер\" не найден", CoreConsts.SERVER_NODE_ID);
		}
		return (ServerNode) node;
	}

	public static SymLinkNodeCache getSymlinkCache() throws InformException {
		MtdCache cache = getMtdCache();
		return cache.getSymlinkCache();
	}

	public static AccountNode[] getAccounts() throws InformException {
		MtdCache cache = getMtdCache();
		return cache.getAccounts();
	}

	/**
	 * Validation applied before building a node from a record, for example by restoreDeletedNode.
	 */
	public static void checkNodeRecord(NodeRecord record) throws InformException {
		MtdCache cache = getMtdCache();
		cache.checkNodeRecord(record);
	}

	/**
	 * The main message stays fixed and the id goes into the detail, formatted by
	 * NumberConverter.doubleToString inside brackets.
	 */
	public static void throwDetailError(String msg, double id) throws InformException {
		throw new InformException(msg).detail("узел [" + NumberConverter.doubleToString(id) + "] ");
	}

	/**
	 * The message is built as the word for node, the bracketed id, then msg; callers here pass the
	 * text for not found.
	 */
	public static void throwError(double id, String msg) throws InformException {
		throw new InformException("Узел [" + NumberConverter.doubleToString(id) + "] " + msg);
	}

	/**
	 * Persists all changes through MetadataNodeReader first; if that throws, no node in arg is
	 * applied or put into the cache. Each node is then applied, stamped with one shared load time,
	 * and published.
	 */
	public static void updateNodes(SSContext ctx, Node.ModifyNodeArg arg)
			throws SQLException, InformException {
		MtdCache cache = getMtdCache();
		MetadataNodeReader.updateNodes(ctx, arg);

		long loadTime = System.currentTimeMillis();
		for (Node node : arg.modifiedNodes) {
			// Decided before applyChanges runs, from the node's state before the change is
			// applied.
			boolean needInvalidateSecurity = false;
			if (node.hasSignificantChanges()) {
				needInvalidateSecurity = true;
			}
			node.applyChanges();
			node.setLoadNodeTime(loadTime);

			// When reload is building a separate cache (reloadCache differs from the cache fetched
			// above), the node is also passed to it, so the new cache does not lose this change
			// when it replaces the current one.
			synchronized (nodesMutex) {
				cache.putNode(node);
				if (cache != reloadCache && reloadCache != null) {
					reloadCache.putModifiedNode(node);
				}
			}
			// Runs outside the lock, once for each node with significant changes.
			if (needInvalidateSecurity) {
				AccountNode.invalidateSecurity();
			}
		}

		// Parents whose set of children changed drop their child caches; each parent found in the
		// cache also triggers a security invalidation.
		for (Cursor.Double modifiedParent : arg.modifiedParents) {
			Node node = cache.getNode(modifiedParent.value);
			if (node != null) {
				node.dropChildrenCache();
				AccountNode.invalidateSecurity();
			}
		}
	}

	/**
	 * Creates the node through MetadataNodeReader.createNode, then publishes it. Unlike
	 * updateNodes, a parallel reload cache receives it through syncNewNode, and no security
	 * invalidation is done here.
	 */
	public static void createNewNode(SSContext ctx, Connector cn, Node node, String comment) throws InformException, SQLException {
		MtdCache cache = getMtdCache();
		MetadataNodeReader.createNode(ctx, cn, node, comment);
		Node parentNode = cache.getNode(node.getParentId());
		if (parentNode != null) {
			parentNode.dropChildrenCache();
		}
		long loadTime = System.currentTimeMillis();
		node.applyChanges();
		node.setLoadNodeTime(loadTime);

		synchronized (nodesMutex) {
			cache.putNode(node);
			if (cache != reloadCache && reloadCache != null) {
				reloadCache.syncNewNode(node);
			}
		}
	}

	/**
	 * Scheme-editing locks live in the in-memory SchemesLocks list; these wrappers only delegate
	 * to it.
	 */
	public static boolean lockScheme(NodeLock lock) {
		return SchemesLocks.lock(lock);
	}

	public static ArrayList<NodeLock> getUsersSchemeEdit(Double schemeId) {
		return SchemesLocks.getUsersSchemeEdit(schemeId);
	}

	public static void unlockScheme(NodeLock lock) {
		SchemesLocks.unlock(lock);
	}

	public static void unlockClientSchemeLocks(Client client) {
		SchemesLocks.unlockAll(client);
	}

	public static Client getSchemeLocker(NodeLock lock) {
		return SchemesLocks.getClient(lock);
	}

	public static boolean isSchemeLockes(double schemeId, double sessionId) {
		return SchemesLocks.isLocked(schemeId, sessionId);
	}

	/**
	 * Walks parent links up to the root and returns true at the first node on the path flagged as
	 * in trash. A node missing from the cache ends the walk with false, and the root itself is
	 * never tested. Example: for 7 → 5 → root with only 5 in trash, the loop checks 7, then 5, and
	 * returns true.
	 */
	public static boolean isNodeInTrash(double id) throws InformException {
		while (id != CoreConsts.ROOT_NODE_ID) {
			Node node = getNode(id);
			if (node == null) {
				return false;
			}
			if (node.isInTrash()) {
				return true;
			}
			id = node.getParentId();
		}
		return false;
	}

	/**
	 * Loads raw and DSL content for every row with NODE_TYPE 3 or 4 in one query rather than one
	 * per node. Rows whose id is not in the cache are skipped, and a null content time is passed
	 * as 0.
	 */
	private static void cacheAccountContents(DatabaseConnection cn, MtdCache cache) throws InformException, SQLException {
		PreparedStatement ps = cn.prepareStatement("getContent",
				"SELECT ID,MOD_CONTENT_TIME,RAW_CONTENT,DSL_CONTENT  FROM " + MetadataNodeReader.mtdTreeTableName
						+ " WHERE NODE_TYPE IN (3,4)");
		try {
			ResultSet rs = ps.executeQuery(null);
			try {
				while (rs.next()) {
					double nodeId = rs.getDouble(1);
					Timestamp t = rs.getTimestamp(2);
					long time = t == null ? 0 : t.getTime();
					byte[] content = rs.getBlobBytes(3);
					String dslContent = rs.getString(4);

					Node node = cache.getNode(nodeId);
					if (node != null && node instanceof BasicNode) {
						((BasicNode) node).cacheContent(time, content, dslContent);
					}
					// instanceof is false for null, so ids missing from the cache are ignored here
					// as well.
					if (node instanceof AccountNode) {
						node.checkLoaded();
					}
				}
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}

	/**
	 * Fills a brand-new MtdCache while readers keep using the old one, then swaps it in under
	 * nodesMutex. checkTree is true only for the very first load and is passed to afterLoad.
	 * reloadCache is set first so concurrent writers also feed the cache under construction. If
	 * the agent stops midway, returns -1 and leaves the old cache published.
	 */
	private static int reload(DatabaseConnection cn) throws InformException, SQLException,
			InterruptedException {
		MtdCache cache = new MtdCache();
		boolean checkTree;
		synchronized (nodesMutex) {
			checkTree = engineCache == null;
			reloadCache = cache;
		}

		int nodeCount = 0;
		// One NodeRecord is reused for all rows and cleared before each one.
		NodeRecord record = new NodeRecord();
		// Taken before the query, so every node of this pass shares one timestamp, which later
		// becomes both reloadTime and syncTime.
		long loadTime = System.currentTimeMillis();

		ClosableResult closableResult = MetadataNodeReader.getReloadNodesResultSet(null, cn);
		try {
			ResultSet fetch = closableResult.getResultSet();

			// Column positions are resolved once from fetch and reused for every row.
			MetadataNodeReader.FieldsIndexes fidxs = new MetadataNodeReader.FieldsIndexes(fetch);
			while (fetch.next()) {
				nodeCount++;
				record.clear();
				MetadataNodeReader.loadNodeRecord(fetch, fidxs, record);
				cache.checkNodeRecord(record);

				Node node = cache.createTypedNode(record);
				if (!record.isAttributesEmpty()) {
					node.load(cache, record.createAttributesReader());
				}
				if (cache.putNode(node)) {

				}
				node.setLoadNodeTime(loadTime);

				// Checked per row so shutdown need not wait for the whole tree; the finally still
				// closes the result.
				if (Core.isAgentStopped())
					return -1;
			}
		} finally {
			closableResult.close();
		}

		// Content is attached only after every node exists, because cacheAccountContents looks
		// nodes up in the new cache.
		cacheAccountContents(cn, cache);
		if (Core.isAgentStopped())
			return -1;

		cache.afterLoad(cn, checkTree);
		if (Core.isAgentStopped())
			return -1;
		// The built-in service user is created once and re-put into each rebuilt cache, so every
		// cache holds the same instance.
		if (builtInServiceUser != null) {
			cache.putNode(builtInServiceUser);
		} else if (Ini.builtInServiceUser) {
			builtInServiceUser = UserNode.createBuiltInServiceUser();
			cache.putNode(builtInServiceUser);
		}

		// Publishes the new cache and wakes threads blocked in getMtdCache; setting both times to
		// loadTime postpones the next reload and sync by their full intervals.
		synchronized (nodesMutex) {
			engineCache = cache;
			reloadTime = syncTime = loadTime;
			nodesMutex.notifyAll();
		}

		// Runs after publication, so security and roles are rebuilt against the new cache.
		AccountNode.invalidateSecurity();
		cache.getNodes().buildRoles();

		return nodeCount;
	}

	/**
	 * Uses its own privileged metabase connection, commits after the load returns (also when it
	 * returns -1) and always closes it.
	 */
	private static int reload() throws SQLException, InformException, InterruptedException {
		DatabaseConnection cn = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::reload");
		try {
			int reloadNodeCount = reload(cn);
			cn.commit();
			return reloadNodeCount;
		} finally {
			cn.close();
		}
	}

	/**
	 * Published cache; volatile so the unlocked read in getMtdCache sees the reference assigned by
	 * reload. Null until the first reload completes.
	 */
	private static volatile MtdCache engineCache = null;
	/**
	 * Cache built by the latest reload; after that reload publishes, it equals engineCache, so
	 * writers pass changes to it only while a newer cache is being built.
	 */
	private static MtdCache reloadCache = null;
	/**
	 * Monitor guarding cache publication, reloadCache, the timing fields and safe-mode user
	 * creation; also the wait and notify object for getMtdCache.
	 */
	private static final Object nodesMutex = new Object();
	/**
	 * Millisecond time of the last full reload; 0 means not loaded yet or invalidated, which
	 * forces a reload on the next updater pass.
	 */
	private static long reloadTime = 0;
	/**
	 * Millisecond time of the last sync or reload, from which the next sync deadline is computed.
	 */
	private static long syncTime = 0;
	/**
	 * Lower bound of the sync query; allocated on first use and then only reset, and only sync
	 * touches it.
	 */
	private static Timestamp syncTimestamp = null;
	/**
	 * Millisecond times of the last housekeeping runs; runUpdateNodes adds the matching timeout to
	 * each to decide when it is due again.
	 */
	private static long checkAgentAppTime = 0;
	private static long checkAgentActivityTime = 0;
	private static long checkLocksTime = 0;
	/**
	 * Read and written by runUpdateNodes outside nodesMutex.
	 */
	private static long checkConnectionPoolTime = 0;
	private static final SchemeLockList SchemesLocks = new SchemeLockList();
	//узлы, для которых фоновый поток должен записать атрибуты контента в метабазу
	private static DoubleHash<Node> unsettedContentAttrNodes = null;

	/**
	 * Per-node failed-login counters used by registerFailedLoginCount and
	 * isFailedLoginCountExceed.
	 */
	private static final FailedLogins failedLogins = new FailedLogins();

	/**
	 * Session id to pin id map; every access synchronizes on the map itself, not on nodesMutex.
	 */
	private static final DoubleDoubleMap pinCache = new DoubleDoubleMap();

	/**
	 * Once set, never cleared here; while it is non-null getAccountNode skips VirtualUser.
	 */
	private static UserNode safeModeUser = null;
	/**
	 * Created by reload on first need when Ini.builtInServiceUser is on.
	 */
	private static UserNode builtInServiceUser = null;


	public static final int MAX_PATH_SIZE = 1024;
	public static final String NO_NODE_ERROR = "Узел не найден";
	public static final String NO_ROOT_NODE_ERROR = "Корневой узел для данного пользователя не найден";
	public static final String OBSERVER_DENY_ERROR = "Обозреватели не имеют прав для изменений";
	public static final String MODIFY_NODE_DENY_ERROR = "Недостаточно прав для изменения атрибутов узла";
	/**
	 * Operation code values; registerMtdOperation writes whatever opCode it receives into the
	 * log's OP_CODE column.
	 */
	public static final int MHOP_CREATE_NODE = 1;
	public static final int MHOP_UPDATE_NODE = 2;
	public static final int MHOP_DELETE_NODE = 3;
	public static final int MHOP_SET_CONTENT = 4;
	public static final double AGENT_APP_OBSOLETE_INTERVAL = 0.008333333333333333;
	/**
	 * Milliseconds added to checkAgentAppTime in runUpdateNodes; AGENT_APP_ACTIVITY_TIMEOUT and
	 * LOCK_OBSOLETE_TIMEOUT below play the same role for the activity and lock tasks.
	 */
	public static final long AGENT_APP_OBSOLETE_TIMEOUT = 1920000L;
	public static final long AGENT_APP_ACTIVITY_TIMEOUT = 150000L;
	public static final double LOCK_OBSOLETE_INTERVAL = 0.008333333333333333;
	public static final long LOCK_OBSOLETE_TIMEOUT = 1200000L;

	//**********************************************************************************
	//**                         Запросы по обновлению                                 *
	//**********************************************************************************
	private static final long RELOAD_NODES_INTERVAL_MSEC = 51L * 60 * 1000;
	/**
	 * A sync is due once more than this has passed since syncTime; with one poll per second the
	 * real spacing is slightly over a minute.
	 */
	private static final long SYNC_NODES_INTERVAL_MSEC = 1L * 60 * 1000;
	/**
	 * How far back each sync query reaches from now; being longer than the sync interval,
	 * consecutive windows overlap, so a change is seen by several passes.
	 */
	private static final long SYNC_NODES_DELTA_MSEC = 15L * 60 * 1000;
	private static final long GET_NODE_TIME_MSEC = 10L * 1000;

	/**
	 * Incremental refresh restricted to rows selected for userName, reusing the sync routine of
	 * the periodic pass. Does nothing before the first load. Unlike sync, it neither advances
	 * syncTime nor skips H2, and its time bound is a DateTime value rather than a Timestamp. A
	 * change notification is sent after the connection is closed, only when content changed and
	 * the agent is running.
	 */
	public static void syncUser(String userName) throws SQLException, InformException, InterruptedException, IOException {
		boolean hasContentChanges = false;

		DatabaseConnection cn = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::syncUser");
		try {
			cn.markAsReadonly();
			if (engineCache == null) {
				return;
			}

			long loadTime = System.currentTimeMillis();
			// The local syncTime shadows the static field, so the shared sync time is left
			// unchanged here.
			double syncTime = DateTime.currentDateTime() - 0.0416666666666666666666666666 / 4;
			MtdCache cache = getMtdCache();

			ClosableResult closableResult = MetadataNodeReader.syncUserResultSet(null, userName, cn,
					syncTime, Core.getApplicationId());

			try {
				hasContentChanges = sync(closableResult, loadTime, cache);
			} finally {
				closableResult.close();
			}

			cn.commit();
		} finally {
			cn.close();
		}


		if (hasContentChanges && !Core.isAgentStopped())
			AlertingEngine.sendChangeNotification(null, NOTIFICATION_INVALIDATE_NODE_CACHE, NOTIFICATION_INVALIDATE_NODE_CACHE.length, 0);

	}

	/**
	 * Skipped on an H2 metabase. Selects rows changed since SYNC_NODES_DELTA_MSEC before now,
	 * feeds them to the record-level sync, then stores loadTime as syncTime. Example: at time T ms
	 * the lower bound is T − 900000.
	 */
	private static void sync() throws SQLException, InformException, InterruptedException, IOException {
		if (DatabaseType.get(Core.getMetadataDBKind()) == DatabaseType.H2)
			return;

		DatabaseConnection cn = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::sync");

		boolean hasContentChanges = false;

		try {
			if (engineCache == null) {
				return;
			}

			long loadTime = System.currentTimeMillis();


			if (syncTimestamp == null) {
				syncTimestamp = new Timestamp(loadTime - SYNC_NODES_DELTA_MSEC);
			} else {
				syncTimestamp.setTime(loadTime - SYNC_NODES_DELTA_MSEC);
			}
			MtdCache cache = getMtdCache();

			ClosableResult closableResult = MetadataNodeReader.getSyncNodesResultSet(null, cn,
					syncTimestamp, Core.getApplicationId());

			try {
				hasContentChanges = sync(closableResult, loadTime, cache);
			} finally {
				closableResult.close();
			}

			// Not reached when the pass throws, so the shared time stays old and the sync is due
			// again on the next poll.
			synchronized (nodesMutex) {
				syncTime = loadTime;
			}

			cn.commit();
		} finally {
			cn.close();
		}

		if (hasContentChanges && !Core.isAgentStopped())
			AlertingEngine.sendChangeNotification(null, NOTIFICATION_INVALIDATE_NODE_CACHE, NOTIFICATION_INVALIDATE_NODE_CACHE.length, 0);
	}

	/**
	 * Two phases. First each row is read with only its time columns and classified as new,
	 * modified (times differ) or content-only change; the remaining columns are read only for new
	 * and modified rows. Then typed nodes are built from the collected records and synced into the
	 * cache, and finally every affected parent drops its child cache. Returns whether content
	 * changed, or false if the agent stops midway.
	 */
	public static boolean sync(ClosableResult closableResult, long loadTime,
								MtdCache cache) throws SQLException,
			InformException, InterruptedException, IOException {
		boolean hasContentChanges = false;

		int nodeCount = 0;
		NodeRecord record = new NodeRecord();
		ArrayList<NodeRecord> newNodes = new ArrayList<>();
		ArrayList<SyncNodeRecord> modifiedNodes = new ArrayList<>();
		ResultSet fetch = closableResult.getResultSet();

		while (fetch.next()) {
			nodeCount++;

			record.clear();
			MetadataNodeReader.loadNodeRecordTime(fetch, record);

			Node node = cache.getNode(record.getId());
			if (node != null) {
				if (node.dropContentIfNeed(record)) {
					hasContentChanges = true;
				}
			}
			// Unknown id: the other columns are read and the record is copied, because the scratch
			// record is reused for the next row.
			if (node == null) {
				MetadataNodeReader.loadNodeRecordExceptTime(fetch, record);
				newNodes.add(new NodeRecord(record));
			} else if (!node.isSameTime(record)) {
				MetadataNodeReader.loadNodeRecordExceptTime(fetch, record);
				modifiedNodes.add(new SyncNodeRecord(node, record));

				// Only a changed content time counts as a content change; a change of attributes
				// alone does not.
				if (node.getModificationContentTime() != record.getModificationContentTime()) {
					hasContentChanges = true;
				}
			} else if (node.dropContentIfNeed(record)) { // Запись пришла - контент обновился, но node времени не поменяла
				hasContentChanges = true;

				// Table nodes with such a change also drop their directory-dependency entry.
				if (node.getType() == NodeType.TABLE) {
					TableDirectoryDependencis.invalidate(node.getId());
				}
			}

			if (Core.isAgentStopped()) {
				return false;
			}
		}

		// A set, so a parent shared by many changed children is handled once.
		DoubleSet parents = new DoubleSet();

		for (SyncNodeRecord r : modifiedNodes) {
			Node node = cache.createTypedNode(r);
			if (!r.isAttributesEmpty()) {
				node.load(cache, r.createAttributesReader());
			}
			cache.syncNode(node);
			node.setLoadNodeTime(loadTime);
			AccountNode.invalidateSecurity();

			// Both the new and the previous parent are collected, so a node moved between parents
			// drops both child caches.
			parents.add(node.getParentId());
			parents.add(r.node.getParentId());

			if (node instanceof AccountNode) {
				node.checkLoaded();
			}

			if (node.getType() == NodeType.TABLE) {
				TableDirectoryDependencis.invalidate(node.getId());
			}

			if (Core.isAgentStopped()) {
				return false;
			}
		}

		// New nodes go in after the modified ones; they have only their current parent to refresh.
		for (NodeRecord r : newNodes) {
			Node node = cache.createTypedNode(r);

			if (!r.isAttributesEmpty()) {
				node.load(cache, r.createAttributesReader());
			}

			cache.syncNode(node);
			node.setLoadNodeTime(loadTime);
			AccountNode.invalidateSecurity();

			parents.add(node.getParentId());

			if (node.getType() == NodeType.TABLE) {
				TableDirectoryDependencis.invalidate(node.getId());
			}

			if (Core.isAgentStopped()) {
				return false;
			}
		}

		// Runs after every changed node is in the cache.
		for (Cursor.Double c : parents) {
			Node node = cache.getNode(c.value);
			if (node != null) {
				node.dropChildrenCache();
				AccountNode.invalidateSecurity();
			}
		}

		return hasContentChanges;
	}

	/**
	 * Appends " [id] " and then the node name, or "???" when the id is not in the cache.
	 */
	public static void appendNodeNameForLog(StringBuilder msg, double nodeId) throws InformException {
		msg.append(" [").append(NumberConverter.doubleToString(nodeId)).append("] ");
		Node info = getNode(nodeId);
		if (info == null)
			msg.append("???");
		else
			msg.append(info.getName());
	}

	/**
	 * Same format, but the name comes from getUserNode, so virtual users are named too.
	 */
	public static void appendUserNameForLog(StringBuilder msg, double nodeId) throws InformException {
		msg.append(" [").append(NumberConverter.doubleToString(nodeId)).append("] ");
		Node info = getUserNode(nodeId);
		if (info == null) {
			msg.append("???");
		} else {
			msg.append(info.getName());
		}
	}

	//**********************************************************************************
	//**                         Функции работы с контентом узла                       *
	//**********************************************************************************


	public static byte[] getNodeContent(double nodeId) throws InformException {
		// Throws for an unknown id; the content belongs to the node getRealNode resolves to, not
		// necessarily the node with this id.
		return getValidNode(nodeId).getRealNode().getContent();
	}

	/**
	 * Reads the real node through getNodeContent(0, true) and returns only the DSL part, which may
	 * be null.
	 */
	public static String getNodeDslContent(double nodeId) throws InformException {
		BasicNode node = getRealNode(nodeId);
		BasicNode.NodeContent nodeContent = node.getNodeContent(0, true);
		return nodeContent.dslContent;
	}

	/**
	 * Without DSL content the raw bytes are returned as they are; otherwise DslRuntime produces
	 * the bytes from the DSL text, and any failure there is wrapped.
	 */
	public static byte[] getRuntimeContent(ServerSideHost ssHost, double nodeId) throws InformException {
		BasicNode node = getRealNode(nodeId);
		BasicNode.NodeContent nodeContent = node.getNodeContent(0, true);
		if (nodeContent.dslContent == null)
			return nodeContent.content;
		try {
			return DslRuntime.getContent(ssHost, node, nodeContent.dslContent);
		} catch (Exception e) {
			throw InformException.wrap(e);
		}
	}

	public static byte[] getRuntimeNodeContent(double nodeId) throws InformException {
		// Same as getRuntimeContent with no server-side host.
		return getRuntimeContent(null, nodeId);
	}

	/**
	 * Lenient variant: an unknown id yields the shared empty array instead of an exception.
	 */
	public static byte[] getNodeContentForce(double nodeId) throws InformException {
		Node node = getNode(nodeId);
		if (node != null) {
			return node.getRealNode().getContent();
		}
		return Empty.byteArray;
	}

	public static BasicNode getRealNode(double nodeId) {
		// Throws for an unknown id even though nothing is declared, since InformException is
		// unchecked.
		return getValidNode(nodeId).getRealNode();
	}

	/**
	 * Content is written through the normal modification path: a lock barrier for the session, the
	 * node returned by modifyNode gets the new content and attribute time, and updateNodes
	 * persists and publishes it. The metabase connector is closed whether the update succeeds or
	 * fails.
	 */
	public static void setNodeContent(SSContext ctx, ServerSideHost ssHost, double nodeId, long contentStamp, byte[] content, String dslContent,
										   double modUserId, double sessionId, inform.agent.net.Security security)
			throws InformException, SQLException {
		BasicNode node = getValidNode(nodeId).getRealNode();
		node.lockBarrier(sessionId);

		Connector.Metabase connector = new Connector.Metabase();
		try {
			Node.ModifyNodeArg arg = new Node.ModifyNodeArg(ssHost, connector, NodeStatus.MODIFIED, security);
			arg.userId = modUserId;
			arg.sessionId = sessionId;
			arg.ssContext = ctx;
			arg.contentStamp = contentStamp;
			node = arg.<BasicNode>modifyNode(node);
			node.setContent(content, dslContent, arg);
			// The attribute modification time is taken from the content modification time held in
			// arg.
			node.setModificationAttributeTime(arg.contentModificationTime);

			updateNodes(ctx, arg);
		} finally {
			connector.close();
		}
	}

	/**
	 * Creates or upgrades each system metadata table in turn, committing after every table so a
	 * later failure keeps the earlier ones.
	 */
	public static void createSystemTables() throws Exception {
		DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
		DatabaseConnection cn = dd.connectPrivileged("MtdEngine::createSystemTables");

		try {
			Statement ds = cn.createStatement();
			try {
				Restructure.upcreateTable(null, cn.openScheme(), ds,
						TableDescriptor.getSystemMtdTree(), Restructure.DDL_LOGGER, false);
				cn.commit();

				Restructure.upcreateTable(null, cn.openScheme(), ds,
						TableDescriptor.getSystemMtdConfNodes(), Restructure.DDL_LOGGER, false);
				cn.commit();

				Restructure.upcreateTable(null, cn.openScheme(), ds,
						TableDescriptor.getSystemMtdConf(), Restructure.DDL_LOGGER, false);
				cn.commit();

				{
					// The tree log table goes into the configured metadata log scheme, or into the
					// metabase's own scheme when that setting is null or empty.
					String logScheme = Core.getMetadataLogScheme();
					if (logScheme == null || logScheme.isEmpty()) {
						logScheme = dd.getScheme();
					}
					Restructure.upcreateTable(null, cn.openScheme(logScheme), ds,
							TableDescriptor.getSystemMtdTreeLog(), Restructure.DDL_LOGGER, false);
					cn.commit();
				}
				Restructure.upcreateTable(null, cn.openScheme(), ds,
						TableDescriptor.getSystemMtdAgents(), Restructure.DDL_LOGGER, false);
				cn.commit();

				Restructure.upcreateTable(null, cn.openScheme(), ds,
						TableDescriptor.getSystemMtdLocks(), Restructure.DDL_LOGGER, false);
				cn.commit();

				Restructure.upcreateTable(null, cn.openScheme(), ds,
						TableDescriptor.getSystemMtdTickets(), Restructure.DDL_LOGGER, false);
				cn.commit();
				Restructure.upcreateTable(null, cn.openScheme(), ds,
						TableDescriptor.getSystemMtdPersistentSessions(), Restructure.DDL_LOGGER, false);
				cn.commit();
			} finally {
				ds.close();
			}
		} finally {
			cn.close();
		}
	}


	//**********************************************************************************
	//**                                  История                                      *
	//**********************************************************************************

	public static String getMtdTableName(boolean history) {
		// The log table for history queries, the live tree table otherwise.
		return history ? MetadataNodeReader.mtdTreeLogTableName : MetadataNodeReader.mtdTreeTableName;
	}

	/**
	 * Adds a history row by copying the node's current row from the tree table into the log table
	 * with INSERT ... SELECT, so the history shows the state already stored. Content columns are
	 * copied only when isContentChanged. CONFIG nodes are never logged. If no tree row has this
	 * id, the insert adds nothing.
	 */
	public static void registerMtdOperation(SSContext ctx, DatabaseConnection cn, double nodeId, double userId,
													 double sessionId, String comment, int opCode, boolean isContentChanged, int nodeType)
			throws SQLException, InformException {
		if (nodeType == NodeType.CONFIG)
			return;

		// Generated up front because the follow-up comment UPDATE must address the same row.
		double logId = Core.generateId();
		String mtdLog = MetadataNodeReader.mtdTreeLogTableName;
		StringBuilder sql = new StringBuilder();

		sql.append("insert into ").append(mtdLog);
		sql.append(" (ID,OP_CODE,OP_TIME,USER_ID, SESSION_ID, NODE_ID,PARENT_ID,NODE_TYPE,NODE_NAME,IDENT_NAME,NODE_DESCRIPTION,OWNER_ID,ORDER_NO,CREATION_TIME,MOD_ATTRS_TIME,MOD_CONTENT_TIME,ATTRS_B64,MOD_USER_ID,REPL_ID,REPL_NODE_ID");

		if (isContentChanged) {
			sql.append(",RAW_CONTENT,DSL_CONTENT");
		}

		sql.append(") select ");
		sql.append('?');
		// opCode is written into the SQL as a literal; the ? marks bind log id, operation time,
		// user and session, with the node id in the WHERE clause.
		sql.append(',').append(opCode);
		sql.append(',').append('?');
		sql.append(',').append('?');
		sql.append(',').append('?');
		sql.append(",ID,PARENT_ID,NODE_TYPE,NODE_NAME,IDENT_NAME,NODE_DESCRIPTION,OWNER_ID,ORDER_NO,CREATION_TIME,MOD_ATTRS_TIME,MOD_CONTENT_TIME,ATTRS_B64,MOD_USER_ID,REPL_ID,REPL_NODE_ID");

		if (isContentChanged) {
			sql.append(",RAW_CONTENT,DSL_CONTENT ");
		}

		sql.append(" from ").append(MetadataNodeReader.mtdTreeTableName).append(" where ID=?");
		PreparedStatement ps = cn.prepareStatement("Metadata.registerMtdOperation", sql.toString());
		try {
			ps.setDouble(1, logId);
			ps.setDateTime(2, DateTime.currentDateTime());
			ps.setDouble(3, userId);
			ps.setDouble(4, sessionId);
			ps.setDouble(5, nodeId);
			ps.executeUpdate(ctx);
		} finally {
			ps.close();
		}

		// An empty or null comment skips the second statement; longer comments are cut, e.g. a
		// 600-character comment keeps its first 512.
		if (comment != null && !comment.isEmpty()) {
			if (comment.length() > 512) {
				comment = comment.substring(0, 512);
			}
			sql = new StringBuilder();
			sql.append("update ").append(mtdLog).append(" set ENTRY_COMMENT=? where ID=?");
			ps = cn.prepareStatement("Metadata.registerMtdOperation comment", sql.toString());
			try {
				ps.setString(1, comment);
				ps.setDouble(2, logId);
				ps.executeUpdate(ctx);
			} finally {
				ps.close();
			}
		}
	}

	//**********************************************************************************
	//**                                   Пулинг                                      *
	//**********************************************************************************
	private static void runUpdateNodes() throws SQLException, InformException, InterruptedException, IOException {
		// One polling pass. If reloadTime is 0 (never loaded or invalidated) it reloads,
		// broadcasts the cache invalidation and returns. Otherwise it writes pending content
		// attributes, then reloads or syncs depending on elapsed time, checks connection pools and
		// runs any due housekeeping.
		boolean forceReload = false;
		synchronized (nodesMutex) {
			if (reloadTime == 0) {
				forceReload = true;
			}
		}
		if (forceReload) {
			Core.logger.info("Reloading metadata tree ...");
			reload();
			Core.logger.info("Metadata tree loaded");
			AlertingEngine.sendChangeNotification(null, NOTIFICATION_INVALIDATE_NODE_CACHE,
					NOTIFICATION_INVALIDATE_NODE_CACHE.length, 0);
			return;
		}

		// The pending set is taken and its field cleared under the lock, so it is written by one
		// pass only; a failing write does not put the set back.
		DoubleHash<Node> unsetted;
		synchronized (nodesMutex) {
			unsetted = unsettedContentAttrNodes;
			unsettedContentAttrNodes = null;
		}
		if (unsetted != null) {
			DatabaseConnection cn = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::runUpdateNodes");
			try {
				MetadataNodeReader.createContentAttributes(unsetted, cn, null);
				cn.commit();
			} finally {
				cn.close();
			}
		}

		long nextCheckConnectionPoolTime = checkConnectionPoolTime + Ini.ConnectionCheckInterval;

		long nextTime;
		long nextSyncTime;
		long nextCheckApp;
		long nextCheckActivity;
		long nextCheckLocks;

		// Times are snapshotted under the lock and deadlines computed outside it. Example:
		// syncTime 1,000,000 gives nextSyncTime 1,060,000, so a poll at 1,060,001 syncs.
		synchronized (nodesMutex) {
			nextTime = reloadTime;
			nextSyncTime = syncTime;
			nextCheckApp = checkAgentAppTime;
			nextCheckActivity = checkAgentActivityTime;
			nextCheckLocks = checkLocksTime;
		}
		nextTime += RELOAD_NODES_INTERVAL_MSEC;
		nextSyncTime += SYNC_NODES_INTERVAL_MSEC;
		nextCheckApp += AGENT_APP_OBSOLETE_TIMEOUT;
		nextCheckActivity += AGENT_APP_ACTIVITY_TIMEOUT;
		nextCheckLocks += LOCK_OBSOLETE_TIMEOUT;

		long time = System.currentTimeMillis();
		// A due reload replaces the sync in the same pass, since reload also resets syncTime.
		if (time > nextTime) {
			reload();
			AlertingEngine.sendChangeNotification(null, NOTIFICATION_INVALIDATE_NODE_CACHE,
					NOTIFICATION_INVALIDATE_NODE_CACHE.length, 0);
		} else if (time > nextSyncTime) {
			sync();
		}

		if (time > nextCheckConnectionPoolTime) {
			DatabaseDescriptor.checkPools();
			checkConnectionPoolTime = System.currentTimeMillis();
		}

		// One metabase connector serves all due tasks and is opened only if at least one is due.
		if (time > nextCheckActivity || time > nextCheckLocks || time > nextCheckApp) {
			Connector.Metabase connector = new Connector.Metabase();
			try {
				try {
					if (time > nextCheckActivity) {
						MetadataNodeReader.updateAgentApplicationActivity(connector.connection(),
								Core.getApplicationId());
						// time is refreshed after each task, so later checks use the clock after
						// that task, and each next deadline counts from its own completion.
						time = System.currentTimeMillis();
						synchronized (nodesMutex) {
							checkAgentActivityTime = time;
						}
					}
					if (time > nextCheckApp) {
						MetadataNodeReader.deleteObsoleteAgentApplications(connector.connection(),
								Core.getApplicationId());
						time = System.currentTimeMillis();
						synchronized (nodesMutex) {
							checkAgentAppTime = time;
						}
					}
					if (time > nextCheckLocks) {
						LockEngine.deleteObsoleteLocks(connector.connection());
						time = System.currentTimeMillis();
						synchronized (nodesMutex) {
							checkLocksTime = time;
						}
					}
				} finally {
					connector.close();
				}
			} catch (SQLException e) {
				throw InformException.wrap(e);
			}
		}
	}

	/**
	 * Payload sent with sendChangeNotification after a reload, or after a sync with content
	 * changes.
	 */
	private static final byte NOTIFICATION_INVALIDATE_NODE_CACHE[] = {5, 0};


	/**
	 * Calls runUpdateNodes about once a second until the agent stops. A Throwable from a pass is
	 * logged and the loop goes on; only an interruption during the sleep ends the thread.
	 */
	private static class MtdUpdater implements Runnable {
		//**********************************************************************************
		//**                                   Пулинг                                      *
		//**********************************************************************************
		public void run() {
			try {
				while (!Core.isAgentStopped()) {
					try {
						runUpdateNodes();
					} catch (Throwable ex) {
						Core.logger.error("MtdUpdater", ex);
					}

					if (Core.isAgentStopped()) {
						return;
					}
					TimeUnit.SECONDS.sleep(1);
				}
			} catch (InterruptedException ex) {
				Core.logger.error("MtdUpdater interrupt", ex);
			}
		}
	}




	/**
	 * Обновить строку записи в истории изменений.
	 *
	 * @param entry        - обновляемая запись.
	 * @param changeFields - Изменяемы поля.
	 * @throws InformException
	 * @throws SQLException
	 */
	public static void updateNodeHistoryEntry(MetadataNodeReader.NodeHistoryEntry entry,
													   int changeFields) throws InformException,
			SQLException {
		// A null entry is a no-op. Only ENTRY_COMMENT is written, from entry.comment, for the log
		// row entry.id, and committed on its own connection.
		if (entry == null) {
			return;
		}

		DatabaseConnection conn = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::UpdateNodeHistoryEntry");
		String sql = String.format("UPDATE %s SET ENTRY_COMMENT = ? WHERE ID = ?",
				MetadataNodeReader.mtdTreeLogTableName);
		PreparedStatement stmt = conn.prepareStatement(sql);

		try {
			stmt.setString(1, entry.comment);
			stmt.setDouble(2, entry.id);
			stmt.executeUpdate(null);

			conn.commit();
		} finally {
			stmt.close();
			conn.close();
		}
	}

	/**
	 * Returns 1 when the node or an ancestor is in trash, -1 when the id is not cached, 0
	 * otherwise; isNodeInTrash gives false for an unknown id, so such an id falls through to -1.
	 */
	public static int getNodePlacement(double id) throws InformException {
		if (isNodeInTrash(id)) {
			return 1;
		}
		Node node = getNode(id);
		if (node == null)
			return -1;

		return 0;
	}

	public static String getNodeName(double id) throws InformException {
		Node node = getNode(id);
		if (node == null)
			return null;
		return node.getName();
	}

	/**
	 * InformException is logged and mapped to null, the same result as an unknown id.
	 */
	public static String tryGetNodeName(double id) {
		try {
			return getNodeName(id);
		} catch (InformException ex) {
			Core.logger.error(null, ex);
			return null;
		}
	}

	/**
	 * Like tryGetNodeName but resolved through getUserNode, so virtual users are found too.
	 */
	public static String tryGetUserName(double id) {
		try {
			Node node = getUserNode(id);
			if (node == null)
				return null;
			return node.getName();
		} catch (InformException ex) {
			Core.logger.error(null, ex);
			return null;
		}
	}

	/**
	 * Forces a full reload on the next updater pass; the current cache keeps serving until then,
	 * and wasLoaded returns false meanwhile.
	 */
	public static void invalidate() {
		synchronized (nodesMutex) {
			reloadTime = 0;
		}
	}

	/**
	 * False until the first reload finishes, and again after invalidate until the next reload.
	 */
	public static boolean wasLoaded() {
		boolean result = false;
		synchronized (nodesMutex) {
			result = reloadTime != 0;
		}
		return result;
	}

	/**
	 * id is a log entry id: the log row's stored NODE_ID becomes the tree row's ID under the given
	 * parent and user, then the same log row is re-read into a MODIFIED NodeRecord. Each step uses
	 * its own privileged connection. Returns null when the log row is not found at read time.
	 */
	private static NodeRecord innerRestoreDeletedNode(double id, double parent, double user_id) throws InformException, SQLException {
		NodeRecord nr = null;
		DatabaseConnection conn = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::InnerRestoreDeletedNode #0");

		//Вставка в основную таблицу узлов записи восстанавливаемого узла
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT into ").append(MetadataNodeReader.mtdTreeTableName);
		sql.append(" (ID, PARENT_ID, NODE_TYPE, NODE_NAME, IDENT_NAME,");
		sql.append(" NODE_DESCRIPTION, OWNER_ID, ORDER_NO, CREATION_TIME, MOD_ATTRS_TIME, MOD_CONTENT_TIME,");
		// The first two ? are the new parent and the modifying user; the third binds the log row
		// id in the WHERE clause.
		sql.append(" MOD_USER_ID, ATTRS_B64, RAW_CONTENT, DSL_CONTENT) select NODE_ID, ?,");
		sql.append(" NODE_TYPE, NODE_NAME, IDENT_NAME, NODE_DESCRIPTION, OWNER_ID, ORDER_NO, CREATION_TIME,");
		sql.append(" MOD_ATTRS_TIME, MOD_CONTENT_TIME, ?, ATTRS_B64, RAW_CONTENT, DSL_CONTENT from ");
		sql.append(MetadataNodeReader.mtdTreeLogTableName).append(" where ID = ?");

		PreparedStatement ps = conn.prepareStatement("Metadata.innerRestoreDeletedNode", sql.toString());
		try {
			ps.setDouble(1, parent);
			ps.setDouble(2, user_id);
			ps.setDouble(3, id);
			ps.executeUpdate(null);
		} finally {
			ps.close();
			conn.close();
		}

		//Считывание обратно записи восстановленного узла в объект NodeRecord
		conn = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::innerRestoreDeletedNode #1");
		sql = new StringBuilder();
		sql.append("SELECT NODE_ID, PARENT_ID, NODE_TYPE, NODE_NAME, IDENT_NAME, NODE_DESCRIPTION, ");
		sql.append("OWNER_ID, ORDER_NO, CREATION_TIME, MOD_ATTRS_TIME, MOD_CONTENT_TIME, ATTRS_B64, ");
		sql.append("RAW_CONTENT, DSL_CONTENT FROM ").append(MetadataNodeReader.mtdTreeLogTableName);
		sql.append(" where ID = ?");

		ps = conn.prepareStatement("Metadata.innerRestoreDeletedNode #2", sql.toString());
		try {
			ps.setDouble(1, id);
			ResultSet rs = ps.executeQuery(null);
			try {
				if (rs.next()) {
					nr = new NodeRecord(NodeStatus.MODIFIED);
					int index = 1;
					nr.setId(rs.getDouble(index++));
					// PARENT_ID is skipped; the record takes the parent passed in, matching what
					// was inserted.
					index++;
					nr.setParentId(parent);
					nr.setType(rs.getInt(index++));
					nr.setName(rs.getString(index++));
					nr.setIdentName(rs.getString(index++));
					nr.setDescription(rs.getString(index++));
					nr.setOwnerId(rs.getDouble(index++));
					nr.setOrderNo(rs.getInt(index++));
					Timestamp time;
					time = rs.getTimestamp(index++);
					// A null time is replaced by the current time.
					nr.setCreationTime(time == null ? System.currentTimeMillis() : time.getTime());
					time = rs.getTimestamp(index++);
					nr.setModificationAttributeTime(time == null ? System.currentTimeMillis() : time.getTime());
					time = rs.getTimestamp(index++);
					nr.setModificationContentTime(time == null ? System.currentTimeMillis() : time.getTime());

					// Attributes are stored base64 in ATTRS_B64 and decoded back to raw bytes.
					nr.setRawAttributes(Base64BinString.Decode(rs.getString(index++)));

					byte[] content = rs.getBlobBytes(index++);
					String dslContent = rs.getString(index++);
					nr.setContent(content, dslContent);
				}
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
			conn.close();
		}
		return nr;
	}


	public static Node restoreDeletedNode(double id, double parent, ServerSideHost ssHost) throws InformException, SQLException {
		// Rebuilds a node from a history entry: the tree row is restored, a node is made from the
		// re-read record and published through createNewNode, then content is written via
		// setNodeContent as the host's user and session. Returns null when the history entry is
		// missing.
		NodeRecord record = innerRestoreDeletedNode(id, parent, ssHost.getUserID());
		if(record != null)
		{
			checkNodeRecord(record);
			//для восстановленного узла создаем объект, которыми работает агент и загоняем его в таблицу.
			Node node = MtdCache.createNodeInstance(record);

			Connector.Metabase connector = new Connector.Metabase();

			try {
				//создаем запись узла в таблице, но еще без контента
				createNewNode(null, connector, node, null);

				//заполняем контент выбранной разновидности
				if(record.getRawContent() != null)
				{
					// Both null and zero-length content skip the write, so setNodeContent runs
					// only for a non-empty array.
					if(record.getRawContent().length != 0)
					{
						setNodeContent(null, ssHost, node.getId(), 0, record.getRawContent(),record.getDslContent(),
									ssHost.getUserID(), ssHost.getSessionID(), ssHost.security());
					}
				}

			} finally {
				connector.close();
			}
			return node;
		}
		return null;
	}

	//Подпрограмма для извлечения данных извлекаемого из корзины узла для анализа окружения
	public static NodeRecord getLogEntryAttrs(double id) throws InformException, SQLException
	{
		// Reads only id, type, name and parent of one history entry found by its log ID; returns
		// null when no such entry exists.
		NodeRecord rec= null;

		DatabaseConnection cn = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::GetLogEntryAttrs");
		StringBuilder sql = new StringBuilder();
		sql.append("select NODE_ID, NODE_TYPE, NODE_NAME, PARENT_ID ");
		sql.append(" from ").append(MetadataNodeReader.mtdTreeLogTableName).append(" where ID = ?");

		PreparedStatement ps = cn.prepareStatement("Metadata.InnerRestoreDeletedNode2", sql.toString());
		try {
			ps.setDouble(1, id);
			ResultSet rs = ps.executeQuery(null);
			try {
				if (rs.next()) {
					rec = new NodeRecord();
					int i = 1;
					rec.setId(rs.getDouble(i++));
					rec.setType(rs.getInt(i++));
					rec.setName(rs.getString(i++));
					rec.setParentId(rs.getDouble(i++));
				}
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
			cn.close();
		}
		return rec;
	}

	public static void registerFailedLoginCount(double nodeId, boolean success) {
		// A success clears the node's counter; a failure registers one more failed attempt.
		if (success)
			failedLogins.dropLogin(nodeId);
		else
			failedLogins.registerLogin(nodeId);
	}

	/**
	 * Empty counters allow a quick false. A non-positive limit disables the check and clears all
	 * counters, and an error reading the server node is logged and treated as not exceeded.
	 * Example: limit 3, timeout 60000, count 3, last failure 30000 ms ago: blocked, and cause gets
	 * the block-until time; at 70000 ms the counter is dropped and false returned.
	 */
	public static boolean isFailedLoginCountExceed(double nodeId, LogContext.Builder cause) {
		if (failedLogins.isEmpty())
			return false;

		int flc;
		long timeout;
		try {
			ServerNode.Descriptor descriptor = serverNode().descriptor();
			flc = descriptor.failedLoginCount;
			timeout = descriptor.delayAfterFailedLoginTimeout;
		} catch (InformException e) {
			Core.logger.error(null, e);
			return false;
		}

		if (flc <= 0) {
			failedLogins.clear();
			return false;
		}

		FailedLogins.Props props = failedLogins.getCount(nodeId, flc);

		if (props.count <= 0) {
			return false;
		}

		if (props.count >= flc) {
			// A non-positive timeout keeps the block until a successful login or a disabled limit
			// clears the counter.
			if (timeout <= 0 || System.currentTimeMillis() - props.time <= timeout) {
				if (cause != null) {
					if (timeout > 0)
						cause.append("failed-login-count-exceed", props.count)
							.append(" blocked-until", DateTime.toString(props.time + timeout));
					else
						cause.append("failed-login-count-exceed", props.count);
				}
				return true;
			}

			failedLogins.dropLogin(nodeId);
		}

		return false;
	}

	public static void setPin(double sessionId, double pinId) {
		synchronized (pinCache) {
			// A pin id of 0 removes the entry, matching getPin's default of 0.0 for sessions with
			// no pin.
			if (pinId == 0) {
				pinCache.remove(sessionId);
			} else {
				pinCache.put(sessionId, pinId);
			}
		}
	}

	public static double getPin(double sessionId) {
		synchronized (pinCache) {
			return pinCache.get(sessionId, 0.0);
		}
	}

}
