/*
 * Lists the children of the requested node, or the requesting user's configurations. Option tags
 * are read first, then the node is resolved, unless configurations are wanted. Entries are written
 * inside a read-only metabase connection to a buffer, which is sent as one result.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.VirtualUser;

import java.util.ArrayList;
import java.util.BitSet;

/** Получить информацию о дочерних объектах узла метабазы */
public class GetNodeChildrenInfo extends Request {

	public GetNodeChildrenInfo(RequestHeader rq) {
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable {
		// The translated id is used for lookups, while the raw getNodeID value decides whether
		// this is the user's root.
		final double nodeId = getTranslatedNodeID();
		boolean enumConf = false;
		BitSet nodeTypeFilter = null;

		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			// Tag 3 carries type ids as a little-endian int array; an empty array leaves the
			// filter null, meaning no filtering.
			case 3:
				nodeTypeFilter = new BitSet();
				int[] types = LittleEndian.toIntArray(in.getRaw());
				for (int typeId : types)
					nodeTypeFilter.set(typeId);
				if (nodeTypeFilter.isEmpty())
					nodeTypeFilter = null;
				break;

			// Tag 6 switches to listing configurations, and no node is resolved.
			case 6:
				enumConf = true;
				break;
			}
		}

		Node node = null;
		if (!enumConf) {
			if (getNodeID() == 0) {
				node = MtdEngine.getNode(nodeId);
				if (node == null)
					throw new InformException("Корневой узел для данного пользователя не найден");
			} else {
				node = MtdEngine.getNode(nodeId);
				// An unknown id may be a user when the server uses a users table, so VirtualUser
				// is tried next.
				if (node == null && MtdEngine.serverNode().descriptor().useUsersTable)
					node = VirtualUser.getUser(nodeId);
				if (node == null)
					MtdEngine.throwError(nodeId, "не найден");
			}
		}

		double userId = getUserID();
		ByteArrayOutputStream result = new ByteArrayOutputStream();

		TaggedWriter out = new TaggedWriter(result);
		Connector.Metabase connection = new Connector.Metabase("rq:GetNodeChildrenInfo");

		try {
			connection.markAsReadonly();
			if (enumConf) {
				ArrayList<MetadataNodeReader.ConfNode> conf = MetadataNodeReader.ConfNode.selectUserConf(userId,
						connection.connection());
				String prevName = null;
				for (MetadataNodeReader.ConfNode c : conf) {
					// Only adjacent duplicates are skipped, so names A, A, B, A write A, B, A;
					// this depends on the order returned by selectUserConf.
					if (c.name.equals(prevName))
						continue;
					out.putDouble(1, c.id);
					out.putAnsi(4, c.name);
					prevName = c.name;
				}
			} else {
				// When the root id is nonzero and a filter is set, symlinks are always included.
				if (nodeTypeFilter != null && getRootNodeID() != 0 && !nodeTypeFilter.get(NodeType.SYMLINK))
					nodeTypeFilter.set(NodeType.SYMLINK);

				Node.NodeInfoArg arg = new Node.NodeInfoArg(connection, security(), nodeTypeFilter, out);
				double[] children = node.getChildren(connection, nodeTypeFilter);
				for (double childId : children) {
					Node childNode = MtdEngine.getNode(childId);
					// Missing children are skipped, and children without READ access are left out
					// silently.
					if (childNode == null)
						continue;
					int accessMask = security().accessMask(childNode);
					if (!AccessMask.accessDenied(AccessMask.READ, accessMask))
						node.getChildInfo(childNode, arg);
				}
			}
			// The read-only work is committed before close.
			connection.commit();
		} finally {
			connection.close();
		}
		out.flush();

		sendResult(result.internalBuffer(), result.size());
	}
}
