/*
 * Lists the children of a node as seen by a chosen user with a required permission mask, which may
 * be someone other than the caller. The node is resolved first, then tags set the user, type
 * filter and permissions, and the children are read over a privileged metabase connection. Each
 * child's info goes into one tagged buffer, which is sent as one result.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;

import java.util.BitSet;

/**
 * Возвратить перечень дочерних объектов узла метабазы по заданному пользователю и флагам доступа .
 * 
 */
public class GetNodeChildsByUserAndPerms extends Request {

	private static final int TAG_USER_ID = 1;
	private static final int TAG_TYPE_SET = 2;
	private static final int TAG_PERMISSIONS = 3;

	public GetNodeChildsByUserAndPerms(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable {
		final double nodeId = getTranslatedNodeID();
		Node node;
		// A raw id of 0 means the user's root; the translated id is used for the lookup in both
		// branches.
		if (getNodeID() == 0) {
			node = MtdEngine.getNode(nodeId);
			if (node == null)
				throw new InformException("Корневой узел для данного пользователя не найден");
		} else
			node = MtdEngine.getValidNode(nodeId);

		BitSet nodeTypeFilter = null;
		int permissions = 0;
		Security sec = security();
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_USER_ID:
				// Replaces the caller's security with that of the given user; every later step,
				// including the child info, uses it.
				sec = new Security(in.getDouble());
				break;
			case TAG_TYPE_SET:
				nodeTypeFilter = new BitSet();
				int[] types = LittleEndian.toIntArray(in.getRaw());
				for (int typeId : types)
					nodeTypeFilter.set(typeId);
				// An empty type list leaves the filter null, so no type filtering takes place.
				if (nodeTypeFilter.isEmpty())
					nodeTypeFilter = null;
				break;

			case TAG_PERMISSIONS:
				permissions = in.getInt();
				break;
			}
		}

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged(
				"rq:GetNodeChildsByUserAndPerms");

		try {
			Node.NodeInfoArg arg = new Node.NodeInfoArg(connection, sec, nodeTypeFilter, out);
			// Selection by type, permissions and user is left to getChildrenByFilters; only
			// missing children are skipped below.
			double[] children = node.getChildrenByFilters(connection, nodeTypeFilter, permissions, sec);
			for (double childId : children) {
				Node childNode = MtdEngine.getNode(childId);
				if (childNode == null)
					continue;
				node.getChildInfo(childNode, arg);
			}
		} finally {
			// Closed without commit, whether or not reading succeeds.
			connection.close();
		}
		out.flush();

		sendResult(result.internalBuffer(), result.size());
	}
}
