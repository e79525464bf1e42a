/*
 * Returns a JSON array describing each node id listed in the nodes parameter. Extra attributes are
 * chosen either by an options bit mask or, when children is given, by a list of readable child
 * ids. Each id is looked up in MtdEngine, then among virtual users, and ids found in neither are
 * skipped without output. One metabase connector serves child enumeration for the whole request
 * and is closed in finally.
 */
package inform.agent.web.rq;

import inform.adt.collections.DoubleList;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.mtd.request.GetNodeInfo;
import inform.agent.net.Security;
import inform.agent.web.AsmoServlet;
import inform.agent.web.JSON;
import inform.agent.web.Session;

import java.io.PrintWriter;
import java.util.BitSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NodeInfo extends AsmoServlet.WithSession {
	public NodeInfo() {
		super(AsmoServlet.Type.JSON);
	}

	@Override
	protected void execute(HttpServletRequest request, HttpServletResponse response, Session session) throws Throwable {
		Session.User user = session.user();

		response.setCharacterEncoding("WINDOWS-1251");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "application/json");

		String
			nodes = request.getParameter("nodes"),
			children = request.getParameter("children");

		// children and options are exclusive: if children is present, options stays 0 and each
		// object holds only id and ch. Otherwise options is required and parseInt fails without
		// it. A non-empty children string such as "3,7" sets bits 3 and 7 of the filter handed to
		// getChildren, while an empty string leaves filter null.
		int options = 0;
		BitSet filter = null;
		if (children == null) {
			options = Integer.parseInt(request.getParameter("options"));
		}
		else if (!children.isEmpty()) {
			filter = new BitSet();
			for (String tid : children.split(","))
				filter.set(Integer.parseInt(tid));
		}

		PrintWriter w = response.getWriter();
		boolean nc = false;

		Connector.Metabase metabaseConnector = new Connector.Metabase("wrq:NodeInfo");
		try {
			w.append('[');

			// A null nodes parameter still yields the empty array "[]".
			if (nodes != null)
			for (String n : nodes.split(",")) {
				double nodeId = Double.parseDouble(n);
				Node node = MtdEngine.getNode(nodeId);
				if (node == null)
					node = VirtualUser.getUser(nodeId);
				if (node != null) {
					if (nc)
						w.append(',');
					nc = true;

					w.append("{\"id\":").append(JSON.toString(node.getId()));
					// The option bits combine, e.g. options=9 (O_NAME|O_PATH) emits name and path
					// only.
					if ((options & O_NAME) != 0)
						w.append(",\"name\":").append(JSON.toString(node.getName()));

					if ((options & O_IMAGE) != 0) {
						// The image falls back in three steps: the node's own id, then the real
						// node's, then the NT2IMG entry for the real node's type. A type beyond
						// the table, or 0 at every step, omits the key.
						int img = node.getUiImageId();
						if (img == 0) {
							BasicNode rn = node.getRealNode();
							img = rn.getUiImageId();
							if (img == 0) {
								int nt = rn.getType();
								if (nt < NT2IMG.length)
									img = NT2IMG[nt];
							}
						}
						if (img != 0)
							w.append(",\"image\":").append(JSON.toString(img));
					}

					// fio appears only for a UserNode whose props are non-null.
					if ((options & O_FIO) != 0 && node instanceof UserNode) {
						UserNode.Props p = ((UserNode)node).props();
						if (p != null)
							w.append(",\"fio\":").append(JSON.toString(p.getFio()));
					}

					if ((options & O_PATH) != 0) {
						double rootNodeId = user.rootNodeId();
						// When the path does not start at the user's root, a symlink route from
						// that root is requested with argument 32; if none is returned, the
						// original path is sent.
						double[] path = node.getNodeIDPath(rootNodeId);
						if (path[0] != rootNodeId) {
							double[] symPath = GetNodeInfo.getSymlinkPath(rootNodeId, path, 32);
							if (symPath != null)
								path = symPath;
						}
						w.append(",\"path\":").append(JSON.toString(path));
					}

					if ((options & O_TYPE) != 0)
						w.append(",\"type\":").append(JSON.toString(node.getType()));

					if (children != null) {
						// A child is listed only if its real node exists and the user either owns
						// it or is not denied READ by the mask derived from its ACL.
						DoubleList ids = new DoubleList(0);
						for (double cid : node.getRealNode().getChildren(metabaseConnector, filter)) {
							Node cn = MtdEngine.getValidNode(cid);
							BasicNode cr = cn.getRealNode();
							if (cr != null) {
								int mask = user.accessMask(Security.acl(cr));
								if (cr.getOwnerId() == user.id() || !AccessMask.accessDenied(AccessMask.READ, mask))
									ids.add(cid);
							}
						}
						w.append(",\"ch\":").append(JSON.toString(ids.toArray()));
					}

					w.append('}');
				}
			}

			w.append(']');
		}
		finally {
			metabaseConnector.close();
		}
	}

	/**
	 * Indexed by node type; a 0 entry leaves the node without a default image.
	 */
	private static final int[]
		NT2IMG = new int[] {2, 15, 5, 12, 14, 0, 18, 23, 24, 28, 3, 4, 6, 0, 7, 9, 11, 0x7d1, 16, 17, 19, 0x9c5, 20, 21, 22, 25, 26, 0x1004, 0, 0x1006, 0x1009, 0x100a, 27, 0x100b, 0, 0, 0, 0, 0, 0, 0x17d4, 0x1bbc, 31, 43, 44, 45, 46, 0x8fd, 48, 49, 0x89e, 0, 0, 0, 51, 0, 53};

	/**
	 * Independent bit flags for the options parameter.
	 */
	private static final int
		O_NAME = 1,
		O_IMAGE = 2,
		O_FIO = 4,
		O_PATH = 8,
		O_TYPE = 16;
}
