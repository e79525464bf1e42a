/*
 * Runs SOAP_QUERY metadata nodes over HTTP. The two-argument execute authenticates the caller
 * through the session's SOAP authentication, revalidates the user's node and then calls the
 * session-aware execute; it turns an InsufficientPrivilegiesException into the type's
 * insufficient-privileges response. The session-aware execute resolves the node from the first
 * path segment and uses an anonymous SOAP user bound to the path, or else the session user. It
 * then demands EXECUTE on the node's ACL and builds a server-side host that logs to Core.logger,
 * plus a SOAPTask. It processes the parameters, runs the task, and closes the task and then the
 * host in finally blocks.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class SoapServlet extends AsmoServlet.WithSession {

    public SoapServlet() {
        super(AsmoServlet.Type.SOAP);
    }

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
        String id = null;
        Node nod = null;

        try {
            String[] path = req.getPathInfo().split("/");
            id = path[1];

            // A segment starting with a digit is read as a numeric id, anything else as an
            // identifier. "12abc" fails parseLong and an empty segment fails charAt; both reach
            // the catch.
            nod = Character.isDigit(id.charAt(0))
                    ? MtdEngine.getNode(Long.parseLong(id))
                    : MtdEngine.getNodeByIdent(id);
        } catch (NullPointerException | IndexOutOfBoundsException | NumberFormatException e) {
            throw new InformException("Неправильный путь к узлу");
        }

        if (nod == null)
            throw new InformException("Узел [" + id + "] не найден");

        double nodeId = nod.getId();
        BasicNode node = nod.getRealNode();

        // An anonymous user bound to this path takes precedence over the logged-in session user.
        Session.User user = session.anonSoapUser(req.getPathInfo());
        if (user == null)
            user = session.user();

        Acl acl = Security.acl(node);
        // Rights are checked on the real node's ACL, after symlinks are resolved.
        if (0 == (user.accessMask(acl) & AccessMask.EXECUTE))
            throw new InsufficientPrivilegiesException();

        switch (node.getType()) {
            case NodeType.SOAP_QUERY:
                // The request is cast to Jetty's Request to reach its connection, so this only
                // works under Jetty.
                WebServerSideHost.WithScriptable host = new WebServerSideHost.WithScriptable(node.getId(), user,
                        ((Request) req).getConnection()) {

                    @Override
                    public void writeLog(String msg) throws Exception {
                        Core.logger.info(msg);
                    }

                    @Override
                    public void appendToLog(String msg) throws Exception {
                        Core.logger.info(msg);
                    }

                    @Override
                    public void writeLogLine(String msg) throws Exception {
                        Core.logger.info(msg);
                    }
                };
                try {
                    SOAPTask task = new SOAPTask(host, node, req, resp, user, root());
                    host.setConstants(task.getConstants());
                    try {
                        // The task runs only when parameter processing returns true, but it is
                        // closed in either case.
                        if (ParametersForm.processParameters(user, req, resp,
                                task.getParameters(), node.getName(), nodeId,
                                task.getConstants(), ParametersForm.Force.PROCESS, root()))
                            task.execute();
                    } finally {
                        task.close();
                    }
                } finally {
                    host.close();
                }
                break;
            default:
                throw new InformException("Ожидался SOAP-запрос [" + id
                        + "] тип узла (" + node.getType() + ')');
        }
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable {
        // Assumes the container hands out this package's Session type.
        Session session = (Session) request.getSession(true);

        Session.User user = session.processSoapAuthentification(request, response);

        // Without an authenticated user no node lookup happens at all.
        if (user == null) {
            type.sendInsufficientPrivilegies(request, response, session, root());
            return;
        }

        user.revalidateNode();

        try {
            execute(request, response, session);
        } catch (InsufficientPrivilegiesException e) {
            Core.logger.error(null, e);
            type.sendInsufficientPrivilegies(request, response, session, root());
        }
    }

}
