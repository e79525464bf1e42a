/*
 * Serves the metadata-tree start page and, when a nodes parameter is present, a JSON list of
 * runnable nodes. The JSON branch queries the metabase for script, web query, SOAP query, web form
 * and symlink nodes. It keeps those under the user's root whose real node is one of the four
 * runnable types, sorts them by name ignoring case, and writes only those the user may EXECUTE.
 * Otherwise the user is redirected to a configured start node, which falls back to the server's
 * web default node. Only when both are 0 is the HTML template filled with a title and a node type
 * filter and returned.
 */
package inform.agent.web;

import inform.adt.collections.DoubleHash;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestServlet extends AsmoServlet.WithSession {

    public TestServlet() {
        super(AsmoServlet.Type.HTML);
    }

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
      resp.setHeader("Cache-Control", "no-cache, no-store, max-age=0");

        Session.User user = session.user();

        if (req.getParameter("nodes") != null) {   // request for list of nodes
            resp.setHeader("Content-Type", "application/json; charset=windows-1251");
            resp.setCharacterEncoding("WINDOWS-1251");
            // The connection is closed in the outer finally and the result set in the inner one,
            // so both are freed on error.
            DatabaseConnection connection =
                    DatabaseDescriptor.getMetabase().connect((ServerSideHost)null, TestServlet.class.getSimpleName());
            try {
                int[] mt = new int[] { NodeType.SCRIPT, NodeType.WEB_QUERY, NodeType.SOAP_QUERY, NodeType.WEB_FORM, NodeType.SYMLINK };

                ClosableResult crs = MetadataNodeReader
                        .getResultSetForTypedNode(null, mt,connection, false);
                try {
                    final ResultSet rs = crs.getResultSet();
                    final int idxId = rs.findColumn("ID");

                    DoubleHash<Node> hnodes = new DoubleHash<Node>();
                    Node n;
                    MtdCache mtdCache = MtdEngine.getMtdCache();
                    final double userRoot = user.rootNodeId();

                    while (rs.next()) {
                        n = MtdEngine.getNode(rs.getDouble(idxId));
                        // Nodes outside the user's root subtree are dropped before symlinks are
                        // resolved.
                        if (n != null && n.isChildOf(userRoot, mtdCache)) {
                            // Symlinks are replaced by their targets, and targets of any other
                            // type are dropped by the switch.
                            n = n.getRealNode();
                            switch (n.getType()) {
                                case NodeType.SCRIPT:
                                case NodeType.WEB_FORM:
                                case NodeType.WEB_QUERY:
                                case NodeType.SOAP_QUERY:
                                    hnodes.add(n);
                                    break;
                            }
                        }
                    }
                    Node[] fnodes = new Node[hnodes.size()];
                    int idx = 0;
                    for (Node nod : hnodes) fnodes[idx++] = nod;
                    // Sorting ignores case, so "alpha" comes before "Beta".
                    Arrays.sort(fnodes, new Comparator<Node>() {
                        @Override
                        public int compare(Node o1, Node o2) {
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        }
                    });
                    PrintWriter w = resp.getWriter();
                    w.append('[');
                    boolean nc = false;

                    for (Node nod : fnodes) {
                        n = nod.getRealNode();
                        Acl acl = Security.acl((BasicNode) n);
                        if ((user.accessMask(acl) & AccessMask.EXECUTE) != 0) {
                            if (nc) w.append(',');
                            nc = true;
                            // "%.0f" prints an id of 1234.0 as 1234, giving entries like
                            // {"id":1234,"name":"Report"}.
                            w.append("{\"id\":").format("%.0f", n.getId()).append(",\"name\":")
                                    .append(JSON.toString(n.getName())).append('}');
                        }
                    }

                    w.append(']');

                } finally {
                    crs.close();
                }
            } finally {
                connection.close();
            }
            return;
        }

        double startupNode = user.node().webStartNodeId();
        // A user start node of 0 means none is set, so the server's default is tried next.
        if (startupNode == 0)
            startupNode = MtdEngine.serverNode().descriptor().webDefaultNode;    // given 0, try engine
        if (startupNode != 0) {
            // The id is cast to long, so the URL holds no fraction.
            resp.sendRedirect(root()
                    + "/node/" + (long) startupNode);
            return;
        }

        resp.setHeader("Content-Type", "text/html; charset=windows-1251");
        resp.setHeader("X-UA-Compatible", "IE=edge,chrome=1");
        resp.setCharacterEncoding("WINDOWS-1251");

        // The template is TestServlet.html, read from the classpath next to this class.
        String html = Resource.asString(TestServlet.class, TestServlet.class.getSimpleName() + ".html", root());

        String title = Ini.AgentName;
        // With an empty agent name the title is only the fixed text, without the separator.
        if(!title.isEmpty()) title += " - ";
        title += "Дерево метаданных";
        html = html.replace("{{TITLE}}", title);
        // The template has two placeholder forms: {{TITLE}} takes raw text, and the quoted
        // "{TITLE}", quotes included, becomes a JSON string literal.
        html = html.replace("\"{TITLE}\"", JSON.toString(title));
        html = html.replace("\"{MT_FILTER}\"", JSON.toString(new int[] { NodeType.SCRIPT, NodeType.PICTURE, NodeType.WEB_REPORT, NodeType.WEB_QUERY, NodeType.SOAP_QUERY, NodeType.WEB_FORM, NodeType.DOCUMENT }));
        PrintWriter w = resp.getWriter();
        w.append(html);
    }

}
