/*
 * VirtualUser builds a user node from one row of the users table, passed as an array of SQL
 * parameters. It also decodes the row's tagged binary content for extra settings and roles.
 * Instances are kept in two class-wide caches, one by id and one by name, both guarded by the
 * class lock. Lookups reuse a cached node when it is fresh or when a re-selected row matches its
 * stored columns field by field; otherwise a new node replaces it. applyUpdates writes the node
 * back through UsersTable and RolesTable and then evicts it, so the next lookup reloads from the
 * database.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.NodeType;
import inform.agent.db.connect.Connector;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.RolesTable;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.scripts.SSContext;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

public class VirtualUser extends UserNode {
	/**
	 * The raw row is kept so isAttributesEqual can compare it with a freshly selected row;
	 * createRecord asserts it has 22 entries.
	 */
	private final SqlParameter[] attributes;

	/**
	 * Wall-clock time in milliseconds when this node was built or last confirmed against the
	 * database; outdateUser sets it to 0 to force a re-select.
	 */
	private long time;

	/**
	 * Columns 0–2 feed createRecord and column 4 must be a non-null parameter object; every other
	 * column is optional and skipped when null.
	 */
	private VirtualUser(SqlParameter[] attributes) throws IOException, SQLException {
		super(createRecord(attributes));
		this.attributes = attributes;

		byte[] content = null;

		if (attributes[3] != null)
			content = attributes[3].getBlob();

		if (attributes[5] != null)
			props.setFio(attributes[5].getString());
		if (attributes[8] != null)
			props.setPhone(attributes[8].getString());
		if (attributes[9] != null)
			props.setEmail(attributes[9].getString());
		if (attributes[7] != null)
			uiImageId = attributes[7].getInteger();
		if (attributes[10] != null)
			props.setCardId(attributes[10].getDouble());
		if (attributes[11] != null)
			props.setDeleted(attributes[11].getAsBoolean());
		if (attributes[20] != null)
			props.setServerManaged(attributes[20].getAsBoolean());
		if (attributes[21] != null)
			props.setServerManagedEndDate(attributes[21].getDateTime());

		boolean useRolesTable = false;

		if (content != null) {
			TaggedReader in = new TaggedReader(content);

			Connector.Metabase connector = new Connector.Metabase();
			try {
				// CREATING makes loadModifyTag ignore tags 42 and 87 and satisfies its assert; the
				// finally block clears status even if parsing throws.
				status = NodeStatus.CREATING;
				try {
					ModifyNodeArg arg = new ModifyNodeArg(null, connector, status, null);
					arg.in = in;

					while (in.next()) {
						int tag = in.getCurrentTag();
						switch (tag) {
							// The parent (3) and name (33) already came from columns 0–2 through
							// createRecord, so these tags are skipped to keep the column values.
							case 3:
							case 4:
							case 21:
							case 24:
							case 25:
							case 33:
							case 52:
								break;
							case 38:
								int roleId = in.getInt();
								role = UserRole.get(roleId);
								break;
							case 42:
								props.loadScale(in.getRaw());
								break;
							// Tag 113 only sets a flag; the roles are read from RolesTable after
							// the tag loop and the metabase connector are finished.
							case 113:
								useRolesTable = true;
								break;
							default:
								loadModifyTag(tag, arg);
								break;
						}
					}
				}
				finally {
					status = null;
				}
			}
			finally {
				connector.close();
			}
		}

		if (useRolesTable) {
			RolesTable rolesTable = new RolesTable();
			double[] roles = rolesTable.select(null, getId());
			if (roles != null)
				loadExplicitGroups(roles);
		}
		props.loadScale(userProps);

		if (attributes[13] != null)
			activeDirectory = attributes[13].getAsBoolean();

		if (attributes[14] != null)
			inheritedStartup = attributes[14].getAsBoolean();
		if (attributes[15] != null)
			startupRootNodeId = attributes[15].getDouble();
		if (attributes[16] != null)
			startupStartNodeId = attributes[16].getDouble();
		if (attributes[17] != null)
			startupStartNodeAction = attributes[17].getInteger();
		if (attributes[18] != null)
			startupScriptId = attributes[18].getDouble();
		if (attributes[19] != null)
			webStartNodeId = attributes[19].getDouble();

		// A SQL NULL in the blocked column counts as blocked, so such a user is locked.
		boolean newBlocked = attributes[4].isNull() || attributes[4].getAsBoolean();
		try {
			trySetLock(MtdEngine.getMtdCache(), newBlocked);
		}
		catch (InterruptedException ex) {
			// The constructor declares only IOException and SQLException, so an interrupt during
			// locking is rethrown wrapped.
			throw InformException.wrap(ex);
		}
		time = System.currentTimeMillis();
	}

	@Override
	public Props props() {
		// Points the inherited propsCache at this node's own Props before delegating to the base
		// implementation.
		propsCache = props;
		return super.props();
	}

	@Override
	public void applyUpdates(SSContext context, ModifyNodeArg arg) throws SQLException, IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content);

		ServerNode.Descriptor serverNodeDescriptor = ((ServerNode)MtdEngine.getValidNode(CoreConsts.SERVER_NODE_ID)).descriptor();
		UsersTable usersTable = new UsersTable(serverNodeDescriptor);
		RolesTable rolesTable = new RolesTable(serverNodeDescriptor);

		getClientTagsContent(usersTable, rolesTable, out, true);
		out.flush();

		UsersTable.UpdateParams updateParams = new UsersTable.UpdateParams();
		updateParams.adLogin = activeDirectory;
		updateParams.inheritedStartup = inheritedStartup;
		// With inherited startup, the per-user startup fields are stored as zero, with -1 for the
		// start action.
		if (inheritedStartup) {
			updateParams.rootNode = 0;
			updateParams.startNode = 0;
			updateParams.startAction = -1;
			updateParams.startScript = 0;
			updateParams.startWebNode = 0;
		}
		else {
			updateParams.rootNode = startupRootNodeId;
			updateParams.startNode = startupStartNodeId;
			updateParams.startAction = startupStartNodeAction;
			updateParams.startScript = startupScriptId;
			updateParams.startWebNode = webStartNodeId;
		}

		// Roles are written only when the roles table is enabled; each role gets a new generated
		// primary key, and a null or empty role list leaves rolesPrimaryKeys unset.
		if (rolesTable.enabled()) {
			updateParams.roles = this.explicitGroups();
			if (updateParams.roles != null && updateParams.roles.length != 0) {
				updateParams.rolesPrimaryKeys = new double[updateParams.roles.length];
				for (int i = 0; i < updateParams.rolesPrimaryKeys.length; i++)
					updateParams.rolesPrimaryKeys[i] = Core.generateId();
			}
		}

		updateParams.props = props;
		// The backing buffer and size() are passed together so that only the written bytes count.
		updateParams.content = content.internalBuffer();
		updateParams.contentLength = content.size();
		usersTable.update(context, arg.ssHost, getId(), getName(), getParentId(), blocked, updateParams, rolesTable);

		invalidateUser(getId());
	}

	@Override
	public void loadModifyTag(int tag, ModifyNodeArg arg) throws IOException, InformException, SQLException {
		// Only valid while status is set, as during construction or a modify pass.
		assert status != null;
		TaggedReader in = arg.in;
		switch (tag) {
			case 3:
				double loadedId = arg.in.getDouble();
				Node loadedNode = null;
				// A parent id of 0, an unknown id or a node that is neither a user group nor a
				// role all leave the user without a parent.
				if (loadedId != 0) {
					loadedNode = MtdEngine.getNode(loadedId);
					if (loadedNode != null && loadedNode.getType() != NodeType.USER_GROUP && loadedNode.getType() != NodeType.ROLE) {
						loadedNode = null;
					}
				}
				internalSetParent(loadedNode);
				break;

			case 82:
				activeDirectory = in.getBooleanDef(false);
				break;

			case 42:
			case 87:
				// While the node is being built, scale tags 42 and 87 are not applied.
				if (status == NodeStatus.CREATING)
					break;
				props.modifyVirtualUserProps(arg.in.getRaw());
				break;

			case 33:
				String loadedName = arg.in.getAnsi();
				// A void name leaves the current name unchanged.
				if (!Strings.isVoid(loadedName))
					internalSetName(loadedName);
				break;

			case 101:
				props.setCardId(arg.in.getDouble());
				break;

			case 4:
			case 21:
			case 24:
			case 25:
				break;

			default:
				super.loadModifyTag(tag, arg);
				break;
		}
	}

	@Override
	public void changeParent(double newParentId, ModifyNodeArg arg) throws InformException, SQLException {
		Node newParent = null;
		if (newParentId != 0) {
			newParent = MtdEngine.getNode(newParentId);
			if (newParent != null && newParent.getType() != NodeType.USER_GROUP && newParent.getType() != NodeType.ROLE) {
				newParent = null;
			}
		}
		internalSetParent(newParent);
	}

	@Override
	protected void getClientTagsContent(UsersTable usersTable, RolesTable rolesTable, TaggedWriter out, boolean skipSomeTags) throws IOException {
		// The base class writes whatever userProps holds, so it is switched to the scale props
		// here and to the virtual-user props in getAccountInfo and getNodeInfo.
		userProps = props.getScaleProps();
		super.getClientTagsContent(usersTable, rolesTable, out, skipSomeTags);
	}

	@Override
	public void getAccountInfo(TaggedWriter out, boolean needHash) throws IOException, InformException {
		userProps = props.getVirtualUserProps();
		super.getAccountInfo(out, needHash);
		// Card id goes out under tag 101, the same tag loadModifyTag reads it from.
		out.putDouble(101, props.getCardId());
	}

	@Override
	public void getNodeInfo(NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
		userProps = props.getVirtualUserProps();
		super.getNodeInfo(arg);
	}

	@Override
	public boolean serverManaged() {
		return props.getServerManaged();
	}

	public static VirtualUser findUser(double id) {
		// Returns the cached node without any freshness check, or null.
		synchronized (VirtualUser.class) {
			return userCache.get(id);
		}
	}

	/**
	 * A node built 400 ms ago is returned without a query. At 1500 ms, or with a negative
	 * difference after a clock change, the row is re-selected. A missing row returns null and
	 * leaves the cache entry untouched.
	 */
	public static VirtualUser getUser(double id) throws IOException, SQLException {
		VirtualUser user = findUser(id);
		if (user != null) {
			long dif = System.currentTimeMillis() - user.time;
			if (dif >= 0 && dif < 1000L)
				return user;
		}

		// select from db
		UsersTable table = new UsersTable();
		SqlParameter[] attributes = table.select(null, id);
		if (attributes == null)
			return null;

		// check cache
		if (user != null && isAttributesEqual(attributes, user.attributes)) {
			user.time = System.currentTimeMillis();
			return user;
		}

		// create
		return createUser(attributes);
	}

	/**
	 * In safe mode this returns null; otherwise the row is always queried, with no time-based
	 * shortcut, and the name cache is consulted only for reuse.
	 */
	public static VirtualUser getUser(String name) throws IOException, SQLException {
		if (Ini.SafeMode)
			return null;

		// select from db
		UsersTable table = new UsersTable();
		SqlParameter[] attributes = table.select(null, name);
		if (attributes == null)
			return null;

		// check cache
		VirtualUser user;
		synchronized (VirtualUser.class) {
			user = nameCache.get(name);
		}
		if (user != null && isAttributesEqual(attributes, user.attributes)) {
			user.time = System.currentTimeMillis();
			return user;
		}

		// create
		return createUser(attributes);
	}

	/**
	 * Builds a node that is never added to either cache.
	 */
	public static VirtualUser loadTempUser(SqlParameter[] attributes) throws IOException, SQLException {
		return new VirtualUser(attributes);
	}

	/**
	 * Removes the node from both caches and invalidates security state, but only if it was cached.
	 */
	public static void invalidateUser(double userId) {
		synchronized (VirtualUser.class) {
			VirtualUser user = userCache.get(userId);
			if (user != null) {
				nameCache.remove(user.getName());
				userCache.remove(userId);
				AccountNode.invalidateSecurity();
			}
		}
	}

	public static void outdateUser(double userId) {
		synchronized (VirtualUser.class) {
			VirtualUser user = userCache.get(userId);
			if (user != null) {
				user.time = 0;
			}
		}
	}

	/**
	 * Compares columns by position: nulls at the same index match, and a null against a non-null
	 * does not. Values are compared only for the listed types, so any other type matches once the
	 * types are equal. INTEGER values are compared through getDouble.
	 */
	private static boolean isAttributesEqual(SqlParameter[] newAttributes, SqlParameter[] oldAttributes) {
		if (newAttributes == null || oldAttributes == null)
			return false;
		if (newAttributes.length != oldAttributes.length)
			return false;
		for (int i = 0; i < newAttributes.length; i++) {
			SqlParameter np = newAttributes[i];
			SqlParameter op = oldAttributes[i];
			if (np != null && op != null) {
				if (np.getType() != op.getType())
					return false;
				switch (np.getType()) {
					case BLOB:
					case GEOMETRY:
						if (!Arrays.equals(np.getBlob(), op.getBlob()))
							return false;
						break;
					case STRING:
					case UNICODE:
						if (!Strings.equals(np.getString(), op.getString()))
							return false;
						break;
					case DATE_TIME:
					case TIMESTAMP:
						if (np.getDateTime() != op.getDateTime())
							return false;
						break;
					case BOOLEAN:
						if (np.getBoolean() != op.getBoolean())
							return false;
						break;
					case INTEGER:
					case DOUBLE:
						if (np.getDouble() != op.getDouble())
							return false;
						break;
					default:
						break;
				}
			}
			else if (np != null || op != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Construction runs outside the lock, and a new node replaces any earlier entry under the same
	 * name.
	 */
	private static VirtualUser createUser(SqlParameter[] attributes) throws IOException, SQLException {
		VirtualUser user = new VirtualUser(attributes);
		synchronized (VirtualUser.class) {
			userCache.add(user);
			nameCache.put(user.getName(), user);
		}
		return user;
	}

	@SuppressWarnings("ConstantConditions")
	private static final NodeRecord createRecord(SqlParameter[] attributes) {
		assert attributes != null;
		assert attributes.length == 22;
		NodeRecord record = new NodeRecord();
		record.setId(attributes[0].getDouble());
		record.setName(attributes[1].getString());
		record.setParentId(attributes[2].getDouble());
		record.setType(NodeType.USER);
		return record;
	}

	@Override
	public VirtualUser clone(double appId, NodeStatus status) throws InformException {
		invalidateUser(getId());
		this.status = status;
		return this;
	}

	@Override
	protected boolean isDeletedImpl(LogContext.Builder cause) {
		if (props.getDeleted()) {
			if (cause != null)
				cause.append("props.deleted", true);
			return true;
		}
		return false;
	}

	@Override
	public double[] getChildren(Connector connector) throws InformException {
		return Empty.doubleArray;
	}

	private final Props props = new Props();

	/**
	 * Keyed by node id and by name respectively; access is synchronized on VirtualUser.class.
	 */
	private static final DoubleHash<VirtualUser> userCache = new DoubleHash<>();
	private static final HashMap<String, VirtualUser> nameCache = new HashMap<>();
}
