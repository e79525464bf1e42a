/*
 * Implements a symbolic-link node that stores the id of another node and delegates most queries
 * and some edits to it. The target is resolved through MtdEngine on each call to getRefNode,
 * unless setModifiedRefNode has installed a node to use in its place. Resolution is limited by a
 * loop budget and by a self-reference check. The link's own attributes, the target id and the
 * strict flag, are loaded from stored tags, from modify requests and from replication tags, and
 * written back through storeAttributes and replicationStoreAttributes. Listing children is handled
 * by the target, and enumerateChildren reports nothing for the link itself.
 */
package inform.agent.mtd.nodes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;

public class SymLinkNode extends Node {

	public SymLinkNode(NodeRecord record) {
		super(record);
	}
	
	@Override
	public double getRefNodeId() {
		return refNodeId;
	}

	@Override
	public void getNodeInfo(NodeInfoArg arg) throws IOException, InformException, SQLException, InterruptedException {
    	arg.out.putDouble(1, getId());
    	arg.out.putDouble(3, getParentId());
    	arg.out.putAnsi(4, getName());
    	
    	// The link's own identity and style come first; attributes of the target are added below
    	// only when it resolves.
    	arg.out.putDouble(7, refNodeId);
        int intProp = getUiStyle();
    	if (intProp != 0)
    		arg.out.putInt32(8, intProp);
    	intProp = getUiImageId();
    	if (intProp != 0)
    		arg.out.putInt32(9, intProp);
        arg.out.putAnsiIf(13, getIdentName());
    	intProp = getDefaultAction();
    	if (intProp != 0)
    		arg.out.putInt32(16, intProp);
    	final int accessMask = arg.security.accessMask(this);
    	arg.out.putInt32(18, accessMask);
        arg.out.putBool(19, strict);
		final BasicNode ref = getRefNode();
		if (ref != null) {
			arg.out.putInt32(2, ref.getType());
			boolean hasChildren = false;
			// A strict link, or a link in the trash, never reports children, so tag 10 is left
			// out.
			if (!strict && !isInTrash()) {
				if (arg.nodeTypeFilter == null)
					hasChildren = ref.hasChilldren(arg.connector);
				else {
					// A fresh visited set per call lets hasFilteredChildren stop on cycles of
					// links.
					final DoubleSet processedNodes = new DoubleSet();
					hasChildren = hasFilteredChildren(arg.connector, arg.nodeTypeFilter, processedNodes);
				}
				if (hasChildren)
					arg.out.putEmpty(10);
			}
			arg.out.putBool(20, ref.isInheritedAcl());
	    	arg.out.putAnsiIf(12, ref.getDescription());
	    	// Creation and attribute-modification times are the link's own, while content
	    	// modification, modifying user and last access are the target's.
	    	arg.out.putDouble(46, DateTime.fromUnixTime(getCreationTime()));
	    	arg.out.putDouble(47, DateTime.fromUnixTime(ref.getModificationContentTime()));
	    	arg.out.putDouble(54, ref.getModificationUserId());
	    	arg.out.putDouble(48, DateTime.fromUnixTime(getModificationAttributeTime()));
	    	arg.out.putDouble(49, ref.getLastAccessTime());
	    	arg.out.putBool(56, ref.isAuditEvents() || Ini.AuditAll);
		}
    	
		// Tag 43 is a raw block of three little-endian doubles (24 bytes): creation, content
		// modification and last access, all taken from the link itself.
		final ByteArrayOutputStream nodeTime = new ByteArrayOutputStream();
		final LittleEndianDataOutputStream data = new LittleEndianDataOutputStream(nodeTime);
		data.writeDouble(DateTime.fromUnixTime(getCreationTime()));
		data.writeDouble(DateTime.fromUnixTime(getModificationContentTime()));
		data.writeDouble(getLastAccessTime());
		data.flush();
		arg.out.putRaw(43, nodeTime);
		
		// The trash marker is sent if either the link or its target lies anywhere under the trash.
		if (isInTrashRecursive() || (ref != null && ref.isInTrashRecursive()))
			arg.out.putEmpty(66);
	}

	@Override
	protected void loadTag(final MtdCache mtdCache, final TaggedReader in) throws InformException, TaggedReaderException, IOException,
			InterruptedException {
		switch (in.getCurrentTag()) {
		case 4: {
			// The raw tag 4 holds little-endian doubles: the first is the target id and the second
			// is the creation time.
			final double[] data = LittleEndian.toDoubleArray(in.getRaw());
			refNodeId = data[0];
			loadedCreationTime(data[1]);
			break;
		}
		case 17:
			// An empty tag 17 reads as true, which matches storeAttributes writing an empty tag
			// when strict is set.
			strict = in.getBooleanDef(true);
			break;
		case 24:
			refNodeId = in.getDouble();
			break;
		default:
			// The cache argument is not passed on to the base loader.
			super.loadTag(null, in);
			break;
		}
	}

	/**
	 * When set, this node is returned from getRefNode instead of resolving refNodeId.
	 */
	private BasicNode modifiedRefNode = null;
	private double refNodeId;
	private boolean strict;
	
	/**
	 * @param node Modified referenced node to mount to current symlink node.  
	 */
	public void setModifiedRefNode(final BasicNode node) {
		modifiedRefNode = node;
	}

	@Override
	protected BasicNode getRefNode(final int loops) throws InformException {
		// The installed node wins even before the loop budget is checked.
		if (modifiedRefNode != null)
			return modifiedRefNode;
		if (loops < 0)
			throw new InformException("Too many resolving cycles for symlink");
		final Node node = MtdEngine.getNode(refNodeId);
		// A link that points to itself resolves to null rather than recursing; otherwise each hop
		// spends one unit of the budget, e.g. loops=1 allows a second link to be followed, and a
		// third throws.
		if (node != null && node.getId() != getId())
			return node.getRefNode(loops-1);
		return null;
	}

	@Override
	public BasicNode getRealNode(final int loops) throws InformException {
		if (loops < 0)
			throw new InformException("Too many resolving cycles for symlink");
		// Unlike getRefNode, this path uses getValidNode and has no self-reference check, so a
		// self-link ends only when the budget runs out.
		return MtdEngine.getValidNode(refNodeId).getRealNode(loops-1);
	}

	@Override
	public void getAclContent(final TaggedWriter out) throws InformException {
		final BasicNode node = getRefNode();
		if (node != null)
			node.getAclContent(out);
	}

	@Override
	public String getNewChildName(final Connector connector, final String name) throws InformException {
		final BasicNode node = getRefNode();
		if (node == null)
			return name;
		return node.getNewChildName(connector, name);
	}

	@Override
	public void enumerateChildren(final Connector connector, final BitSet nodeTypeFilter, final DoubleSet children,
								final DoubleSet excludeNodes, final DoubleList orderedChildren) throws InformException, SQLException {
		//nothing to do - children are not visible
	}

	@Override
	public void enumerateDependedOn(final double dependedId, final Connector connector, final int tag, final TaggedWriter out)
			throws IOException, SQLException, InterruptedException {
		final BasicNode node = getRefNode();
		if (node != null)
			node.enumerateDependedOn(dependedId, connector, tag, out);
	}

	@Override
	public double[] getChildren(final Connector connector) throws InformException {
		final BasicNode node = getRefNode();
		if (node == null)
		return Empty.doubleArray;
		return node.getChildren(connector);
	}

	@Override
	protected boolean hasFilteredChildren(final Connector connector, final BitSet nodeTypeFilter, final DoubleSet processedNodes)
			throws InformException, SQLException {
		if(nodeTypeFilter != null && !nodeTypeFilter.get(getType()))
			return false;
		// A node already in the visited set returns false, which breaks cycles such as two links
		// pointing at each other.
		if(!processedNodes.add(getId()))
			return false;
		final BasicNode node = getRefNode();
		if (node == null)
			return false;
		return node.hasFilteredChildren(connector, nodeTypeFilter, processedNodes);
	}

	@Override
	protected double[] getFilteredChildren(final Connector connector,
			final BitSet nodeTypeFilter) throws InformException, SQLException {
		final BasicNode node = getRefNode();
		if (node == null)
			return Empty.doubleArray;
		return node.getFilteredChildren(connector, nodeTypeFilter);
	}

	@Override
	protected void setDescription(final String description) throws InformException {
		final BasicNode node = getRefNode();
		if (node != null)
			node.setDescription(description);
	}

	@Override
	protected void replicationStoreAttributes(final int mask, final TaggedWriter out, final Connector connector, final Client client) throws InformException, IOException {
		// Both link attributes are always written here, unlike storeAttributes, which leaves out
		// default values.
		super.replicationStoreAttributes(mask, out, connector, client);
		out.putDouble(24, refNodeId);
		out.putBool(17, strict);
	}

	@Override
	protected double replicationStoreContent(final TaggedWriter out, final Connector connector, final Client client) throws InformException, IOException {
		// A link replicates no content of its own.
		return 0;
	}

	@Override
	public void loadReplicationTag(final int tag, final ModifyNodeArg arg, final int mask) throws IOException, TaggedReaderException, InformException, SQLException {
		final NodeStatus status = this.status;
		assert status != null;
		final TaggedReader in = arg.in;
		
		switch (tag) {
		// Replication tags 24 and 17 are mapped to modify tags 7 and 19 so that one code path
		// applies them.
		case 24:
			loadModifyTag(7, arg);
			break;
		case 17:
			loadModifyTag(19, arg);
			break;
		default:
			super.loadReplicationTag(tag, arg, mask);
			break;
		}
	}

	@Override
	public void storeAttributes(final TaggedWriter out) throws InformException, IOException {
		super.storeAttributes(out);
		// A zero target id and a false strict flag are not written; on load they keep their field
		// defaults.
		if (refNodeId != 0)
			out.putDouble(24, refNodeId);
		if (strict)
			out.putEmpty(17);
	}

	@Override
	public void loadModifyTag(final int tag, final ModifyNodeArg arg) throws IOException, TaggedReaderException, InformException, SQLException {
		final NodeStatus status = this.status;
		assert status != null;
		final TaggedReader in = arg.in;
		switch (tag) {
		case 7:
			refNodeId = in.getDouble();
			setAttrModified();
			break;
		case 19:
			strict = in.getBoolean();
			setAttrModified();
			break;
		// These tags are applied to a modifiable copy of the target obtained from arg.modifyNode;
		// if the target does not resolve, the change is silently dropped.
		case 5:
		case 20:
		case 64:
		case 65:
			// these attributes belong to the referenced node
			final BasicNode node = getRefNode();
			if (node != null) {
				final BasicNode modifiedNode = arg.modifyNode(node);
				modifiedNode.loadModifyTag(tag, arg);
			}
			break;
		default:
			super.loadModifyTag(tag, arg);
		    break;
		}
	}
	
	@Override
	public void afterCreateNew(final CreationArg arg) throws InformException {
		// The target id is set before the base class runs its own creation steps.
		refNodeId = arg.refNodeId;
		setAttrModified();
		super.afterCreateNew(arg);
	}

	@Override
	public BasicNode.GenericNodeContent replaceDependencies(final Correlations dependencies, final ServerSideHost ssHost, final byte[] content,
			final String dslContent) throws InformException {
		final NodeStatus status = this.status;
		assert status != null;
		// Only the target id is remapped through the correlations; the null result means no
		// replacement content is returned.
		refNodeId = dependencies.getCorrelation(refNodeId);
		return null;
	}

	@Override
	public void setChildrenCache(final double[] cache) {
		// A link keeps no child list, so only a null or empty cache is expected.
		assert cache == null || cache.length == 0;
	}

	@Override
	protected boolean hasFilteredChildren(final Connector connector, final BitSet nodeTypeFilter, final int permissions,
			final Security security, final DoubleSet processedNodes) throws InformException, SQLException {
		if(nodeTypeFilter != null && !nodeTypeFilter.get(getType()))
			return false;
		if(!processedNodes.add(getId()))
			return false;
		final BasicNode node = getRefNode();
		if (node == null)
			return false;
		return node.hasFilteredChildren(connector, nodeTypeFilter, permissions, security, processedNodes);
	}

	@Override
	protected double[] getFilteredChildren(final Connector connector, final BitSet nodeTypeFilter, final int permissions,
			final Security security) throws InformException, SQLException {
		final BasicNode node = getRefNode();
		if (node == null)
			return Empty.doubleArray;
		return node.getFilteredChildren(connector, nodeTypeFilter, permissions, security);
	}
	
	@Override
    public void getChildInfo(final Node child, final NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
		// Only children of the target are reported; any other child is ignored.
		if (child.getParentId() != refNodeId)
			return;
		child.getNodeInfo(arg);
    }
	
}
