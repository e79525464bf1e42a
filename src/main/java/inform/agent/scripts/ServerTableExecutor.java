/*
 * Runs a server-side table script in-process and hands its rowset back to the caller of execute
 * instead of streaming rows to a client. execute enters a Rhino context and builds a
 * ServerSideTable whose host is this executor. It feeds in constants, bound and input parameter
 * values and optional sorting, then runs the script and its onQueryData handler, and closes the
 * node and exits the context in all cases. Identity, cancellation, logging and security queries
 * are forwarded to the wrapped ServerSideHost, while caption, text and progress updates are
 * dropped. Databases, directory rowsets, ids and closeables go to the parent task when one is
 * given; otherwise they are created lazily here.
 */
package inform.agent.scripts;

import inform.adt.Cache;
import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.RequestStatistics;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Rowset;
import inform.agent.db.SortDirection;
import inform.agent.db.SortingField;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.stat.DirectoryProfile;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ServerTableExecutor implements ServerSideHost, ScriptableHost, ITableDataResult, Task {

	/**
	 * One requested sort key. sortingInfoToSortingFields resolves path[0] as a field index of the
	 * table descriptor and passes the whole path on to SortingField.
	 */
	static public class SortInfo {
		final private int[] path;
		final private SortDirection direction;

		public SortInfo(int[] path, SortDirection direction) {
			this.path = path;
			this.direction = direction;
		}
	}

	/**
	 * Id of the table node that execute loads; nodeId() also falls back to it when there is no
	 * parent task.
	 */
	private final double nodeID;
	/**
	 * Optional parent task. When it is non-null, most resource and lookup methods below delegate
	 * to it instead of using this executor's own lazily built state.
	 */
	private final Task task;
	private final ServerSideHost ssHost;
	private final AbstractConnectionManager dbManager;

	/**
	 * Set only inside execute; setTopLevelScope ignores its argument, so this stays null until
	 * execute runs.
	 */
	private Scriptable topLevelScope = null;

	private byte[] bindedParametersContent = null;
	private byte[] constantsContent = null;
	/**
	 * Filled from the loaded node during execute and returned by getConstants only when there is
	 * no parent task.
	 */
	private Constants constants = null;

	private ParametersList inputParams = null;

	/**
	 * Optional sort request; when null, execute leaves the node's own sorting untouched.
	 */
	private Collection<SortInfo> sorting;

	private DoubleHash<Database> databases = null;
	private Cache<DirectoryRowsetCacheKey, DirectoryRowset> directoryRowsetCache = null;
	private AtomicInteger idGenerator = null;
	private Closeables closeables = null;

	protected final SSContext ssContext;
	/**
	 * Passed both to the ServerSideTable and to every SortingField built from the sort request, so
	 * null placement is consistent between them.
	 */
	private final int nullSortKind;

	public ServerTableExecutor(SSContext ssContext, double nodeID, ServerSideHost host, AbstractConnectionManager connectionManager, Task task, int nullSortKind) {
		this.nodeID = nodeID;
		this.task = task;
		this.ssHost = host;
		this.dbManager = connectionManager;
		this.ssContext = ssContext;
		this.nullSortKind = nullSortKind;
	}

	@Override
	public SSContext getRootContext() {
		return ssContext;
	}

	public void setBindedParametersContent(byte[] bindedParametersContent) {
		this.bindedParametersContent = bindedParametersContent;
	}

	public void setConstantsContent(byte[] constantsContent) {
		this.constantsContent = constantsContent;
	}

	public void setInputParams(ParametersList inputParams) {
		this.inputParams = inputParams;
	}

	public void setSorting(Collection<SortInfo> sorting) {
		this.sorting = sorting;
	}

	/**
	 * The setters above must be called before this. Any failure during loading, the script or the
	 * handler propagates after the node is closed and the context is exited.
	 */
	public Rowset execute() throws IOException, InformException, IllegalAccessException, InstantiationException, InvocationTargetException {
		Context cx = Core.asmoJsContextFactory.enterContext();

		try {

			Node nodeInfo = MtdEngine.getValidNode(nodeID);

			// The node gets this executor as its host, so host calls made from the script come
			// back through the forwarding methods below.
			ServerSideTable node = new ServerSideTable(ssContext, nullSortKind, nodeID, this, dbManager, task);

			try {
				topLevelScope = ScriptableRequest.createTopLevelScope(cx, node, ssHost, dbManager);

				// Constants content is handed over before load(), while parameter values below are
				// applied after it.
				if (constantsContent != null) {
					node.setConstantsContent(constantsContent);
				}

				node.load();

				if (bindedParametersContent != null) {
					// Values are decoded against the node's constants and written into the node's
					// own parameter list.
					node.getParameters().loadParametersValues(node.getConstants(), new TaggedReader(bindedParametersContent), ssHost);
				}
				if (inputParams != null) {
					ParametersList tableParams = node.getParameters();
					// Input parameters are matched by id; ids the table does not declare are
					// skipped without error, and matching ones take the input's binding.
					for (Parameter p : inputParams.values()) {
						Parameter tableParam = tableParams.get(p.getId());
						if (tableParam == null) {
							continue;
						}
						tableParam.applyParamBinding(p);
					}
				}
				if (sorting != null) {
					// Yields null when no requested path[0] names a field of the table, in which
					// case the node keeps its existing sorting.
					Collection<SortingField> sortings = sortingInfoToSortingFields(node.getTable().getTableDescriptor(), nullSortKind, sorting);
					if (sortings != null) {
						node.setSorting(sortings);
					}
				}
				node.setParentScope(getTopLevelScope());
				// Stores the node's constants so getConstants can return them when there is no
				// parent task.
				setConstants(node.getConstants());

				node.executeScript(cx);

                // A null or empty handler name is an error, reported with the node from
                // MtdEngine.getValidNode.
                if ((node.getOnQueryData() == null) || (node.getOnQueryData().length() <= 0)) {
                	throw new InformException(String.format("Не назначен обработчик события onQueryData для %s", nodeInfo.toLogString()));
                }
                // The handler is called by name with no arguments. Its return value is ignored,
                // and the result is read from getResultRowset.
                ScriptableObject.callMethod(node, node.getOnQueryData(), Context.emptyArgs);

				Rowset resultRowset = node.getResultRowset();
				// Sorting is applied only when the node reports it, using the node's list, which
				// may come from the sort request set above.
				if (node.isSorting()) {
					resultRowset.sort(node.getSorting());
				}
				return resultRowset;
			}
			finally {
				// Closed even when the script throws; the outer finally then exits the context,
				// releasing the two in reverse order of acquisition.
				node.close();
			}
		}
		finally {
			Context.exit();
		}
	}

	@Override
	public double getUserID() {
		return ssHost.getUserID();
	}

	public int getTimeZoneOffset() {
		return ssHost.getTimeZoneOffset();
	}

	@Override
	public double getEffectiveUserID() {
		return ssHost.getEffectiveUserID();
	}

	@Override
	public void idle() {
		ssHost.idle();
	}

	@Override
	public long getHostID() {
		return ssHost.getHostID();
	}

	@Override
	public boolean isCancelled() {
		return ssHost.isCancelled();
	}

	@Override
	public String toLogString() {
		return ssHost.toLogString();
	}

	/**
	 * Unlike the other forwarders, this one tolerates a missing host and then returns null.
	 */
	@Override
	public String getCancelReason() {
		if (ssHost == null) {
			return null;
		}
		return ssHost.getCancelReason();
	}

	/**
	 * This and the following caption, text, progress, enter and leave updates are discarded; of
	 * the request-state calls, only putRequestStateLog reaches the host.
	 */
	@Override
	public void putRequestStateCaption(String caption) throws Exception {
	}

	@Override
	public void putRequestStateText(String msg) throws Exception {
	}

	@Override
	public void putRequestStateResultText(String text) throws Exception {
	}

	@Override
	public void putRequestStateInstruction(String message) throws Exception {
		// nop
	}

	@Override
	public void putRequestStateProgressMin(int min) throws Exception {
	}

	@Override
	public void putRequestStateProgressMax(int max) throws Exception {
	}

	@Override
	public void putRequestStateProgressPosition(int pos) throws Exception {
	}

	@Override
	public void putRequestStateProgressVisible(boolean isVisible) throws Exception {
	}

	@Override
	public void putRequestStateLog(String msg) throws Exception {
		ssHost.putRequestStateLog(msg);
	}

	@Override
	public void putRequestStateEnter() throws Exception {
	}

	@Override
	public void putRequestStateLeave() throws Exception {
	}

	@Override
	public void sendTraceLabel(SSContext context, String text) throws Exception {
		if (ssHost != null) {
			ssHost.sendTraceLabel(context, text);
		}
	}

	@Override
	public void writeLog(String msg) throws Exception {
		ssHost.writeLog(msg);
	}

	@Override
	public void writeLogLine(String msg) throws Exception {
		ssHost.writeLogLine(msg);
	}

	@Override
	public Scriptable getTopLevelScope() {
		return topLevelScope;
	}

	/**
	 * Intentionally ignores the argument; the scope is owned by execute.
	 */
	@Override
	public void setTopLevelScope(Scriptable topLevelScope) {
	}

	/**
	 * Every row counts as filtered, and sendTableData below sends nothing.
	 */
	@Override
	public boolean isCurrentRowFiltered() throws Exception {
		return true;
	}

	@Override
	public void sendTableData(Rowset rowset, boolean flush, boolean alreadyFiltered) throws IOException, InformException {

	}

	public VersionInfo getClientVersion() {
		return ssHost.getClientVersion();
	}

	/**
	 * Returns the host's node id, whereas nodeId() returns the parent task's id or this executor's
	 * own nodeID.
	 */
	@Override
	public double getNodeID() {
		return ssHost.getNodeID();
	}

	@Override
	public double getSessionID() {
		return ssHost.getSessionID();
	}

	public void sendResult() throws Exception {
	}

	@Override
	public Client client() {
		return ssHost.client();
	}

	@Override
	public Security security() {
		return ssHost.security();
	}

	@Override
	public void appendToLog(String msg) throws Exception {
	}

	/**
	 * A parent task's node id takes precedence over the table node id this executor was built
	 * with.
	 */
	@Override
	public double nodeId() {
		if (task != null) {
			return task.nodeId();
		}
		return nodeID;
	}

	@Override
	public Task parentTask() {
		return task;
	}

	@Override
	public ServerSideHost getHost() {
		return ssHost;
	}

	@Override
	public AbstractConnectionManager getDBManager() {
		return dbManager;
	}

	/**
	 * Keeps one Database per id in a DoubleHash created on first use. Two calls with id 5.0 return
	 * the same object; with a parent task, the task's instances are returned instead.
	 */
	@Override
	public Database getDatabase(double dbId) {
		if (task != null)
			return task.getDatabase(dbId);
		if (databases == null) {
			databases = new DoubleHash<>();
		}
		Database db = databases.get(dbId);
		if (db == null) {
			databases.add(db = new Database(this, dbId));
		}
		return db;
	}

	/**
	 * Without a parent task this returns null; the table's parameters live on the ServerSideTable
	 * itself.
	 */
	@Override
	public ParametersList getParameters() {
		if (task != null) {
			return task.getParameters();
		}
		return null;
	}

	@Override
	public Constants getConstants() {
		if (task != null){
			return task.getConstants();
		}
		return constants;
	}

	@Override
	public byte[] getConstantsContent() {
		if (task != null) {
			return task.getConstantsContent();
		}
		return null;
	}

	/**
	 * Get-or-create per cache key: the first call for a key builds an empty DirectoryRowset, and
	 * later calls with an equal key return that same instance.
	 */
	@Override
	public DirectoryRowset getDirectoryRowset(DirectoryRowsetCacheKey cacheKey) {
		if (task != null) {
			return task.getDirectoryRowset(cacheKey);
		}
		if (directoryRowsetCache == null) {
			directoryRowsetCache = new Cache<>();
		}

		DirectoryRowset result = directoryRowsetCache.get(cacheKey);
		if (result == null) {
			result = new DirectoryRowset(cacheKey);
			directoryRowsetCache.put(cacheKey, result);
		}
		return result;
	}

	/**
	 * The local counter starts at 0 and is pre-incremented, so the first id handed out is 1.
	 */
	@Override
	public int generateId() {
		if (task != null) {
			return task.generateId();
		}
		if (idGenerator == null) {
			idGenerator = new AtomicInteger();
		}
		return idGenerator.incrementAndGet();
	}

	/**
	 * Unlike generateId, this forwards to the parent task and also raises the local counter. For
	 * example, with the counter at 3, updateId(10) makes the next local generateId return 11,
	 * while updateId(2) changes nothing.
	 */
	@Override
	public void updateId(int id) {
		if (task != null) {
			task.updateId(id);
		}
		if (idGenerator == null) {
			idGenerator = new AtomicInteger();
		}
		int current = idGenerator.get();
		if (current < id) {
			idGenerator.compareAndSet(current, id);
		}
	}

	@Override
	public void detach(Object o) {
	}

	/**
	 * Registers with the parent task when present, otherwise with a local Closeables list created
	 * on first use.
	 */
	@Override
	public void registerCloseable(Closeable closeable) {
		if (task != null) {
			task.registerCloseable(closeable);
		}
		else {
			if (closeables == null) {
				closeables = new Closeables();
			}
			closeables.register(closeable);
		}
	}

	@Override
	public void detachCloseable(Closeable closeable) {
		// Detaches from the parent task and also from the local list if one exists, so a closeable
		// registered either way is removed.
		if (task != null) {
			task.detachCloseable(closeable);
		}
		if (closeables != null) {
			closeables.detach(closeable);
		}
	}

	@Override
	public void setDatasourceProfile() {
	}

	@Override
	public boolean isDatasourceProfile() {
		if (task != null) {
			return task.isDatasourceProfile();
		}
		return false;
	}

	@Override
	public DatasourceProfile addDatasourceProfile(int uid, double nodeId, double filterId, double moduleId) {
		if (task != null) {
			return task.addDatasourceProfile(uid, nodeId, filterId, nodeId());
		}
		return null;
	}

	@Override
	public DirectoryProfile addDirectory(double nodeId, double moduleId) {
		if (task != null) {
			return task.addDirectory(nodeId, nodeId());
		}
		return null;
	}

	@Override
	public String getProfile() {
		if (task != null) {
			return task.getProfile();
		}
		return null;
	}

	@Override
	public void setConstants(Constants constants) {
		this.constants = constants;
	}

	/**
	 * Returns null when there is no host to supply the login.
	 */
	@Override
	public DatabaseDescriptor getDBLogin(DatabaseDescriptor db) throws SQLException {
		if (ssHost == null) {
			return null;
		}
		return ssHost.getDBLogin(db);
	}

	@Override
	public ComponentList getComponents() {
		if (task != null) {
			return task.getComponents();
		}
		return null;
	}

	@Override
	public Collection<ScriptableObject> getDynamical() {
		return null;
	}

	@Override
	public RequestStatistics.Value rqstat() {
		return ssHost.rqstat();
	}

	@Override
	public void rqstat(RequestStatistics.Value value) {
		ssHost.rqstat(value);
	}

	@Override
	public void personalSessionCreated(ConnectionManager cm) {
		ssHost.personalSessionCreated(cm);
	}

	@Override
	public void personalSessionClosed(ConnectionManager cm) {
		ssHost.personalSessionClosed(cm);
	}

	@Override
	public void standing(long time) {
		ssHost.standing(time);
	}

	@Override
	public SSContext getSSContext() {
		return ssContext;
	}

	/**
	 * Builds the SortingField list in request order. Entries whose path[0] has no field descriptor
	 * are skipped. Null comes back for a null or empty request, or when every entry is skipped.
	 * Example: paths {2} and {9} on a table that only has field 2 give a one-element list. Each
	 * path needs at least one element.
	 */
	static public Collection<SortingField> sortingInfoToSortingFields(TableDescriptor tableDescriptor, int nullSortKind, Collection<SortInfo> sortInfoFields) {
		if (sortInfoFields == null || sortInfoFields.isEmpty()) {
			return null;
		}

		ArrayList<SortingField> sorting = new ArrayList<>();

		for (SortInfo sf : sortInfoFields) {

			FieldDescriptor fieldToSort = tableDescriptor.getFieldDescriptor(sf.path[0]);

			if (fieldToSort == null) {
				continue;
			}

			SortingField field = new SortingField(tableDescriptor, nullSortKind, fieldToSort, sf.direction, sf.path);
			sorting.add(field);
		}

		if (sorting.isEmpty()) {
			return null;
		}
		return sorting;
	}

}
