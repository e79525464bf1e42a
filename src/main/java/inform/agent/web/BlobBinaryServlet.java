package inform.agent.web;

import inform.agent.NodeType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.ExtFilesNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /files/{table id or ident}/{field id}/{record id}[/{file name}]: the file kept in a blob field
 * of a table record, the same file that /openNode/{table}?rid={record id}&fid={field id} gives.
 * The path order follows /rq/blobData; the user needs the same right on the table as for
 * /openNode.
 */
public class BlobBinaryServlet extends AsmoServlet.WithSession {

    public BlobBinaryServlet() {
        super(Type.RAW);
    }

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
        String sPath = req.getPathInfo();
        String[] path = sPath == null ? new String[0] : sPath.split("/");
        if (path.length < 4 || path[1].isEmpty()) {
            throw new ClientRequestErrorException("Ожидается путь /files/{таблица}/{поле}/{запись}");
        }
        String id = path[1];
        Node nod = (Character.isDigit(id.charAt(0)) ? MtdEngine.getNode(Long.parseLong(id)) : MtdEngine.getNodeByIdent(id));
        if (nod == null) {
            throw new ClientRequestErrorException("Узел [" + id + "] не найден");
        }
        BasicNode node = nod.getRealNode();
        if (node.getType() != NodeType.TABLE) {
            throw new ClientRequestErrorException("Узел [" + id + "] не является таблицей");
        }
        if ((session.user().accessMask(Security.acl(node)) & AccessMask.EXECUTE) == 0) {
            throw new InsufficientPrivilegiesException();
        }
        ExtFilesNode.getFileContentFromBlob(String.valueOf(nod.getId()), path[3], path[2], resp, req, session);
    }
}
