/*
 * Serves a metadata node named by the first path segment, once the user has been checked for
 * execute rights on it. That user is an anonymous web user matched to the path or, failing that,
 * the session's user. The node's type decides the handling: raw content with Last-Modified
 * caching, a file from a file-set node, delegation to DocumentServlet, a server-side query run
 * through RequestTask, an HTML web form, or a web report. A web report is built on AsyncExecutor
 * and its future is kept in the session store under a generated id. Later
 * "<node>/async/<asyncId>/..." requests fetch the finished document, its images or a rendering in
 * a chosen format.
 */
package inform.agent.web;

import inform.adt.IO;
import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.ExtFilesNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;
import inform.agent.scripts.Constants;
import inform.agent.scripts.ParametersList;
import inform.agent.web.forms.WebForm;
import inform.agent.web.reports.AsyncReport;
import inform.agent.web.reports.ReportTask;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.generators.DocxGenerator;
import inform.agent.web.reports.generators.HtmlGenerator;
import inform.agent.web.reports.generators.PdfGenerator;
import inform.agent.web.reports.generators.TxtGenerator;
import inform.agent.web.reports.generators.WebReportGenerator;
import inform.agent.web.reports.generators.XlsxGenerator;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class NodeServlet extends AsmoServlet.WithSession {
    public NodeServlet() {
        super(Type.HTML);
    }

    /**
     * The path is split on '/', so "/123/a/b" gives ["", "123", "a", "b"]. Index 1 names the node
     * and indexes from 2 on are read by each type. Input "/" yields an empty array and "//x" an
     * empty index 1, and both end in the final else with ClientRequestErrorException.
     */
    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
        String pathInfo = req.getPathInfo();
        if (null == pathInfo) {
            throw new ClientRequestErrorException("Не передан идентификатор узла");
        }
        String[] path = pathInfo.split("/");
        if (path.length >= 2 && !path[1].isEmpty()) {
            String id = path[1];
            // An id starting with a digit is a numeric node id ("123" → getNode(123)); any other
            // id is an ident. A digit-led id with letters, such as "12ab", makes Long.parseLong
            // throw NumberFormatException.
            Node nod = (Character.isDigit(id.charAt(0)) ? MtdEngine.getNode(Long.parseLong(id)) : MtdEngine.getNodeByIdent(id));
            if (nod == null) {
                throw new ClientRequestErrorException("Узел [" + id + "] не найден");
            }
            // The id of the looked-up node is kept before resolving to the real node.
            // processParameters receives this id below, while the ACL, type and content come from
            // the resolved node.
            double nodeId = nod.getId();
            BasicNode node = nod.getRealNode();
            // An anonymous web user bound to this path takes precedence, and the session's
            // logged-in user applies only when there is none.
            Session.User user = session.anonWebUser(req.getPathInfo());
            if (user == null) {
                user = session.user();
            }
            Acl acl = Security.acl(node);
            // Only the EXECUTE bit is tested. A mask without it stops the request before any
            // content is written or any script runs.
            if ((user.accessMask(acl) & AccessMask.EXECUTE) == 0) {
                throw new InsufficientPrivilegiesException();
            }
            switch (node.getType()) {
                case NodeType.SCRIPT:
                case NodeType.PICTURE: {
                    // let browser do it's cached magic here
                    long mtime = node.getModificationContentTime();
                    // getDateHeader returns -1 when If-Modified-Since is absent, so a first
                    // request gets 200 and the full bytes. A request whose header is at or after
                    // mtime gets 304 with no body.
                    resp.addDateHeader("Last-Modified", mtime);
                    if (mtime <= req.getDateHeader("If-Modified-Since")) {
                        resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    } else {
                        resp.setStatus(HttpServletResponse.SC_OK);
                        resp.getOutputStream().write(node.getContent());
                    }
                    break;
                }
                case NodeType.FILES: {
                    StringBuilder filePath = new StringBuilder();
                    // Rejoins the segments after the node id, e.g. ["", "7", "img", "a.png"] →
                    // "img/a.png". With nothing after the id the builder stays empty, and the
                    // method returns without writing a body.
                    for (int j = 2; j < path.length; j++) {
                        if (j != 2) {
                            filePath.append('/');
                        }
                        filePath.append(path[j]);
                    }
                    if (filePath.length() == 0) {
                        return;
                    }
                    // Runs after the empty check and before any file is read. A path with an
                    // empty, ".", ".." or backslash-containing segment fails with InformException.
                    checkFilePath(path);
                    assert (node instanceof ExtFilesNode);
                    byte[] content = ExtFilesNode.getFileContent((ExtFilesNode) node, filePath.toString());
                    resp.setStatus(HttpServletResponse.SC_OK);
                    resp.getOutputStream().write(content);
                    break;
                }
                case NodeType.DOCUMENT: {
                    // The cast to Jetty's Request is what gives access to the connection, and it
                    // throws ClassCastException for any other request implementation.
                    DocumentServlet.exec(((Request)req).getConnection(), req.getRequestURI(), path, node, resp, user, root());
                    break;
                }
                case NodeType.WEB_QUERY: {
                    // The anonymous subclass sends all three log methods of the script host to
                    // Core.logger at info level.
                    WebServerSideHost.WithScriptable host = new WebServerSideHost.WithScriptable(node.getId(), user,((Request)req).getConnection()) {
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
                    // The nested finally blocks close the task before the host, and they close the
                    // host even when creating the task throws.
                    try {
                        RequestTask task = new RequestTask(host, node, req, resp, user, root());
                        // The host gets the task's constants, so scripts it runs see the values
                        // that processParameters fills in.
                        host.setConstants(task.getConstants());
                        try {
                            // Only a true result from processParameters runs the query. On false
                            // this method writes nothing more, but task and host are still closed.
                            if (ParametersForm.processParameters(user, req, resp, task.getParameters(), node.getName(),
                                    nodeId, task.getConstants(),
                                    ParametersForm.Force.PROCESS, root())) {
                                task.execute();
                            }
                        } finally {
                            task.close();
                        }
                    } finally {
                        host.close();
                    }
                    break;
                }
                case NodeType.WEB_FORM: {
                    // webModeError always throws, so when Ini.Web is off none of the headers below
                    // are set.
                    if (!Ini.Web) {
                        webModeError(id);
                    }
                    resp.setStatus(HttpServletResponse.SC_OK);
                    resp.setHeader("Cache-Control", "no-cache");
                    resp.setHeader("Content-Type", "text/html");
                    resp.setHeader("X-UA-Compatible", "IE=edge,chrome=1");
                    // Set before the writer below reads getCharacterEncoding, so the generated
                    // text is encoded in WINDOWS-1251.
                    resp.setCharacterEncoding("WINDOWS-1251");
                    WebForm form = WebForm.load(node);
                    WebForm.Task.Arg arg = form.createTaskArg(user.id());
                    // The mere presence of $as_inline, with any value, switches to inline mode.
                    // Parameters are then forced to PROCESS, and the form.html wrapper, the title
                    // and the closing </html> are left out.
                    boolean inline = req.getParameter("$as_inline") != null;
                    if (ParametersForm.processParameters(user, req, resp, arg.parameters, node.getName(), nodeId, arg.constants,
                            inline ? ParametersForm.Force.PROCESS : ParametersForm.Force.NONE, root())) {
                        WebServerSideHost host = new WebServerSideHost.WithScriptable(node.getId(), user, ((Request) req).getConnection());
                        try {
                            if (!inline) {
                                // The order matters. The template bytes go straight to the output
                                // stream before the writer exists, and then the title, form body
                                // and closing tag go through the writer. The flush at the end
                                // empties the writer's buffer, so the tail of the page reaches the
                                // client.
                                IO.transfer(WebForm.class.getResourceAsStream("form.html"), resp.getOutputStream());
                            }
                            Writer writer = new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding());
                            if (!inline) {
                                writer.append("<title>").append(node.getName()).append("</title>\n");
                            }
                            // The task is closed right after generation, even when it fails; the
                            // outer finally closes the host afterwards.
                            WebForm.Task task = form.createTask(arg, host, user, inline, root());
                            try {
                                form.generate(writer, "", task);
                            } finally {
                                task.close();
                            }
                            if (!inline) {
                                writer.append("</html>");
                            }
                            writer.flush();
                        } finally {
                            host.close();
                        }
                    }
                    break;
                }
                case NodeType.WEB_REPORT: {
                    if (!Ini.Web) {
                        webModeError(id);
                    }
                    resp.setCharacterEncoding("WINDOWS-1251");

                    resp.setHeader("Cache-Control", "no-cache");

                    // A second segment of "async" fetches a report already built by an earlier
                    // request. Any other value is ignored, and the node is parsed and built
                    // afresh.
                    String p2 = (path.length > 2 ? path[2] : null);
                    Session.Store store = session.store();
                    if ("async".equals(p2)) {
                        String aid = path[3];
                        // The future was stored under aid by the build branch below in this same
                        // session's store. An id missing from that store gives 404.
                        Future<Document> f = store.get(aid, Document.class);
                        if (f == null) {
                            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                            return;
                        }
                        // Blocks until the background build finishes; if the build failed, the
                        // failure surfaces here as an ExecutionException.
                        Document doc = f.get();
                        if (path.length > 4 && "img".equals(path[4])) {
                            // $async/img/id
                            int imgId = Integer.parseInt(path[5]);
                            byte[] img = doc.getImageContent(imgId);
                            if (img == null) {
                                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                                return;
                            }
                            OutputStream os = resp.getOutputStream();
                            os.write(img);
                        } else {
                            // Image links in the rendered output point back at this same store
                            // entry, e.g. "<root>/node/7/async/ab/img/".
                            doc.setImageBaseURL(String.format("%s/node/%s/async/%s/img/", root(), id, aid));

                            // The last extension of the file name picks the format, and the rest
                            // becomes the document name. "sales.xlsx" gives ext "xlsx" and name
                            // "sales". The default ".html" splits into ["", "html"], which gives
                            // ext "html" and an empty name. "R.PDF" is lowered to "pdf".
                            String fname = (path.length > 4 ? path[4] : ".html");
                            String[] sp = fname.split("\\.");
                            String ext = sp[sp.length - 1].toLowerCase();
                            String name = fname.substring(0, fname.length() - ext.length() - 1);
                            Core.logger.info("webreport (id:{},async:{},format:{}): generating...", id, aid, ext);
                            WebReportGenerator gen;
                            if ("html".equals(ext)) {
                                gen = new HtmlGenerator(doc);
                            } else if ("xlsx".equals(ext)) {
                                gen = new XlsxGenerator(doc, name);
                            } else if ("docx".equals(ext)) {
                                gen = new DocxGenerator(doc, name);
                            } else if ("txt".equals(ext)) {
                                gen = new TxtGenerator(doc, name, "cp1251");
                            } else if ("pdf".equals(ext)) {
                                gen = new PdfGenerator(doc, name);
                            } else {
                                throw new InformException("unknown output document (" + ext + ")");
                            }
                            gen.generateHeaders(resp);
                            gen.generateBody(resp.getOutputStream(), resp.getCharacterEncoding());
                            Core.logger.info("webreport (id:{},async:{}): generated", id, aid);
                        }
                        return;
                    }

                    // parse node
                    byte[] content = node.getContent();
                    Constants constants = new Constants(user.id());
                    ParametersList parameters = new ParametersList();
                    int output = 0; // default
                    int outMask = 0;
                    {
                        // Scans the node's tagged stream. Tag 15 sets output directly. Tag 16
                        // holds a nested stream in which each tag-15 value n sets bit n of
                        // outMask, so values 1 and 3 give 0b1010 = 10. Tag 152 fills parameters
                        // and constants through Helpers.datamodelParameters, and other tags are
                        // skipped.
                        TaggedReader reader = new TaggedReader(content);
                        while (reader.next()) {
                            switch (reader.getCurrentTag()) {
                                case 15: {
                                    output = reader.getInt();
                                    break;
                                }
                                case 16: {
                                    TaggedReader r = reader.getStreamReader();
                                    while (r.next()) {
                                        if (r.getCurrentTag() == 15) {
                                            outMask |= 1 << r.getInt();
                                        }
                                    }
                                    break;
                                }
                                case 152: {
                                    Helpers.datamodelParameters(parameters, reader.getSubStreamData(), constants);
                                    break;
                                }
                            }
                        }
                    }

                    // A request value of @output replaces the stored output, e.g. "@output=2"
                    // renders XLSX.
                    String overrideOutput = req.getParameter("@output");
                    if (overrideOutput != null) {
                        output = Integer.parseInt(overrideOutput);
                        outMask = -1; // allow all
                    }

                    // process parameters
                    ParametersForm.Force force = req.getParameter("@force_request_params") == null ? ParametersForm.Force.NONE : ParametersForm.Force.REQUEST;
                    boolean inline = req.getParameter("$as_inline") != null;
                    if (inline) {
                        force = ParametersForm.Force.PROCESS;
                        output = 1;
                    }
                    // A false result from processParameters ends the request here, before any
                    // report is built.
                    if (!ParametersForm.processParameters(user, req, resp, parameters, node.getName(), nodeId, constants, force, root()))
                        return;

                    Core.logger.info("webreport (id:{}): building document...", id);
                    // The build runs on AsyncExecutor, and its future is stored before anything is
                    // rendered. Every response path below can therefore refer to asyncId, and
                    // later async requests can find the build.
                    ReportTask.Async async = new ReportTask.Async(node, content, user, parameters, false);
                    Future<Document> f = AsyncExecutor.submit(async);
                    String asyncId = store.generateId();
                    store.put(asyncId, f);
                    if (output == 0) {
                        // show the async form at once; it polls /async/<asyncId> while the build
                        // runs, and its links are served by the async branch above
                        Core.logger.info("webreport (id:{}): switching to async form...", id);
                        // write response
                        resp.setHeader("Content-Type", "text/html; charset=windows-1251");
                        resp.setCharacterEncoding("WINDOWS-1251");
                        resp.setHeader("X-UA-Compatible", "IE=edge,chrome=1");
                        // The PrintWriter flushes automatically, and its encoding comes from the
                        // response, which was set to WINDOWS-1251 just above.
                        PrintWriter w = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true);
                        AsyncReport.response(w, node, asyncId, outMask, parameters, root());
                        w.flush();
                    } else {
                        // This get blocks until the build completes. As a result, the isDone wait
                        // loop below exits at once and the wait-form branch is not reached.
                        Document doc = f.get();
                        // The image URL has the same layout as in the async branch, so this
                        // document's images are later served from the session store.
                        doc.setImageBaseURL(String.format("%s/node/%s/async/%s/img/", root(), id, asyncId));
                        long st = System.currentTimeMillis();
                        // The loop polls in 100 ms steps while the build is unfinished. Inline
                        // requests wait indefinitely, and others wait for about one second before
                        // falling to the wait-form branch.
                        while (!f.isDone() && (inline || System.currentTimeMillis() - st < 1000)) {
                            //noinspection SynchronizationOnLocalVariableOrMethodParameter
                            synchronized (f) {
                                f.wait(100);
                            }
                        }
                        if (f.isDone()) {
                            Core.logger.info("webreport (id:{}): document builded, generating...", id);
                            // generate
                            WebReportGenerator gen;
                            // Output codes 1 to 5 select HTML, XLSX, DOCX, TXT (cp1251) and PDF,
                            // and every format except HTML is named after the node. Any other code
                            // throws InformException.
                            switch (output) {
                                case 1: {
                                    gen = new HtmlGenerator(doc);
                                    break;
                                }
                                case 2: {
                                    gen = new XlsxGenerator(doc, node.getName());
                                    break;
                                }
                                case 3: {
                                    gen = new DocxGenerator(doc, node.getName());
                                    break;
                                }
                                case 4: {
                                    gen = new TxtGenerator(doc, node.getName(), "cp1251");
                                    break;
                                }
                                case 5: {
                                    gen = new PdfGenerator(doc, node.getName());
                                    break;
                                }
                                default: {
                                    throw new InformException("Unknown generator type (" + output + ")");
                                }
                            }
                            gen.generateHeaders(resp);
                            gen.generateBody(resp.getOutputStream(), resp.getCharacterEncoding());
                            Core.logger.info("webreport (id:{}): generated", id);
                        } else {
                            // switching to async
                            Core.logger.info("webreport (id:{}): switching to async wait...", id);
                            // write response
                            PrintWriter w = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), resp.getCharacterEncoding()), true);
                            // select default binding
                            StringBuilder redir = new StringBuilder();
                            // The (long) cast keeps the id free of a decimal part, since a double
                            // would be appended as "7.0". The finished script reads like
                            // window.location='/app/node/7/async/ab/Sales.xlsx', which the async
                            // branch above splits back into format and name.
                            redir.append("window.location='").append(root()).append("/node/").append((long) node.getId());
                            redir.append("/async/").append(asyncId).append('/').append(node.getName()).append('.');
                            switch (output) {
                                case 1: {
                                    redir.append("html");
                                    break;
                                }
                                case 2: {
                                    redir.append("xlsx");
                                    break;
                                }
                                case 3: {
                                    redir.append("docx");
                                    break;
                                }
                                case 4: {
                                    redir.append("txt");
                                    break;
                                }
                                case 5: {
                                    redir.append("pdf");
                                    break;
                                }
                            }
                            redir.append('\'');
                            WaitForm.response(w, node.getName(), asyncId, redir.toString(), root());
                            w.flush();
                        }
                    }
                    break;
                }
                default: {
                    // Node types outside the handled set are rejected as a client error that names
                    // the id and the type.
                    throw new ClientRequestErrorException("Неподдерживаемый тип узла [" + id + "] (" + node.getType() + ")");
                }
            }
        } else {
            throw new ClientRequestErrorException("Не передан идентификатор узла");
        }
    }

    /**
     * Declared void but always throws, so a call ends the request and callers need no return after
     * it.
     */
    private void webModeError(String id) throws InformException {
        throw new InformException("Сервер не настроен для запуска узла [" + id + "] ");
    }

    /**
     * Checks every segment from index 2 on. String.split has already dropped trailing empty
     * strings, so "a/" passes while "a//b" fails on its empty middle segment. For example, ["",
     * "7", "..", "x"] throws on "..".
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
