/*
 * Returns a file belonging to a file-set or table node named in the path, once the user has been
 * checked for EXECUTE rights. When nobody is logged in and the request has a query string, the
 * plain entry point first tries a ticket. It takes the key from a leading "k=" parameter, finds a
 * ticket for the numeric node id, signs in the ticket's user and then serves the file through the
 * session-aware overload. With no matching ticket or a non-numeric id, it falls back to the base
 * class handling.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.TicketEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.ExtFilesNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;

import java.net.URLDecoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpenNodeServlet extends AsmoServlet.WithSession {
    public OpenNodeServlet() {
        super(Type.HTML);
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable {
        Session session = (Session) (Object) request.getSession(true);
        if(session.user() == null && request.getQueryString() != null) {
            String id = null;
            try {
                // A null path info throws NullPointerException, and "/" splits into an empty
                // array. Both end the request silently with nothing written.
                String[] path = request.getPathInfo().split("/");
                id = path[1];
            } catch(NullPointerException|IndexOutOfBoundsException e) {
                return;
            }
            if(id == null) { return; }
            // The whole query is decoded before splitting, and only the first parameter is read.
            // "k=abc&x=1" gives key "abc", while a query not starting with "k=" leaves key null.
            String decodeQuery = URLDecoder.decode(request.getQueryString(), "UTF-8");
            String key = null;
            String[] decodeParams = decodeQuery.split("&");
            if(decodeParams[0] != null && decodeParams[0].startsWith("k=")) {
                key = decodeParams[0].substring(2);
            }
            double nodeNum;
            try {
                // A ticket lookup needs a numeric id, so an ident such as "docs" goes straight to
                // the base handling.
                nodeNum = Double.parseDouble(id);
            } catch(NumberFormatException e) {
                super.execute(request, response);
                return;
            }
            // A found ticket yields a list read as [ticket id, user id]. An empty list means no
            // ticket matches this node and key.
            ArrayList<Double> params = TicketEngine.findTicket(nodeNum, 1, key);
            if(params.isEmpty()) {
                Core.logger.info("Для выполнения OpenNode не найден подходящий билет.");
                super.execute(request,response);
                return;
            }
            double pid = params.get(0);
            double userId = params.get(1);
            TicketEngine.deleteExpireAndObsoleteTickets(pid);
            Session.User user = session.processAuthentification(userId, request, response);
            if (user == null) {
                type.sendInsufficientPrivilegies(request, response, session, root());
            } else {
                // After sign-in the user's node data is refreshed, and then the overload below
                // serves the file. A rights failure there is logged and answered with the
                // insufficient-privileges page instead of propagating.
                user.revalidateNode();
                try {
                    execute(request, response, session);
                } catch (InsufficientPrivilegiesException e) {
                    Core.logger.error(null, e);
                    type.sendInsufficientPrivilegies(request, response, session, root());
                }
            }
        } else {
            super.execute(request, response);
        }
    }

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
        // Only the session's logged-in user is checked here, and every error is an
        // InformException. A node id starting with a digit is resolved numerically; any other id
        // is resolved as an ident.
        String sPath = req.getPathInfo();
        if (null == sPath) {
            throw new InformException("Отсутствует id узла в запросе на открытие");
        }
        String[] path = sPath.split("/");
        if (path.length < 2) {
            throw new InformException("Отсутствует id узла в запросе на открытие");
        }
        String id = path[1];
        Node nod = (Character.isDigit(id.charAt(0)) ? MtdEngine.getNode(Long.parseLong(id)) : MtdEngine.getNodeByIdent(id));
        if (nod == null) {
            throw new InformException("Узел [" + id + "] не найден");
        }
        double nodeId = nod.getId();
        BasicNode node = nod.getRealNode();

        // Security
        Session.User user = session.user();
        Acl acl = Security.acl(node);
        if ((user.accessMask(acl) & AccessMask.EXECUTE) == 0) {
            throw new InsufficientPrivilegiesException();
        }
        byte[] content = null;
        // The segments after the id become the relative path, e.g. "/7/dir/a.txt" → "dir/a.txt".
        // It is built before the type switch but is only read by the relative-path branches.
        StringBuilder filePath = new StringBuilder();
        for (int j = 2; j < path.length; j++) {
            if (j != 2) {
                filePath.append('/');
            }
            filePath.append(path[j]);
        }
        switch (node.getType()) {
            case NodeType.TABLE: {
                String rid = req.getParameter("rid");
                String fid = req.getParameter("fid");
                // When both rid and fid are non-void, the file comes from a table record's blob
                // and that call writes the response itself. Otherwise the path names a file
                // relative to the table node.
                if (!Strings.isVoid(rid) && !Strings.isVoid(fid)) {
                    ExtFilesNode.getFileContentFromBlob(String.valueOf(nodeId), rid, fid, resp, req, session);
                } else {
                    checkFilePath(path);
                    content = ExtFilesNode.getFileContentRelBlob(String.valueOf(nodeId), filePath.toString());
                    resp.setStatus(HttpServletResponse.SC_OK);
                    resp.getOutputStream().write(content);
                }
                break;
            }
            case NodeType.FILES: {
                checkFilePath(path);
                assert (node instanceof ExtFilesNode);
                content = ExtFilesNode.getFileContentRel((ExtFilesNode) node, filePath.toString());
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.getOutputStream().write(content);
                break;
            }
            default: {
                throw new InformException("OpenNode [" + id + "] тип узла (" + node.getType() + ") не поддерживается");
            }
        }
    }

    /**
     * Rejects any segment after the id that is empty, "." or "..", or that contains a backslash.
     */
    private static void checkFilePath(String[] path) throws InformException {
        for (int j = 2; j < path.length; j++) {
            String segment = path[j];
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment) || segment.indexOf('\\') >= 0) {
                throw new InformException("Недопустимый путь к файлу");
            }
        }
    }
}
