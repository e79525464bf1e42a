/*
 * Runs a script stored in a metadata node as the handler of a web request. The constructor reads
 * the node's tagged content for the script text, an optional function name to call afterwards, a
 * charset and script components. It exposes the response, the request and each component as
 * constant properties of the task scope. execute evaluates the script, calls the named function if
 * there is one, and sets status 200 if the status still holds its initial 202. The nested Request
 * object gives scripts lazy, cached views of the servlet request's parameters, headers, multipart
 * parts and body.
 */
package inform.agent.web;

import inform.adt.IO;
import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.scripts.AbstractScriptableTask;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.ComponentsFactory;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.ServerSideComponent;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.MultiPartInputStream;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class RequestTask extends AbstractScriptableTask {
    /**
     * Cleared by sendResponse once the response has been flushed and completed.
     */
    boolean needResponse = true;
    private static final int TAG_SCRIPT = 0x01;
    private static final int TAG_ON_EXECUTE = 0x03;
    private static final int TAG_CHARSET = 0x0A;
    private static final int TAG_COMPONENT_NAME = 0x14;

    /**
     * Script-side view of the HTTP request; each sub-object is built on the first property read
     * and cached in its field, so a script that never touches the body or parts does not read
     * them.
     */
    private static class Request extends SmartScriptableObject {
        private final HttpServletRequest rq;
        private Parameters parameters;
        private Headers headers;
        private Parts parts;
        private Content content;
        private String pathInfo;

        class Parameters extends ScriptableObject {
            public Parameters() {
                // Each parameter becomes a constant property holding only its first value, as
                // getParameter returns.
                Enumeration<?> i = rq.getParameterNames();
                while (i.hasMoreElements()) {
                    String n = i.nextElement().toString();
                    putConstProperty(this, n, rq.getParameter(n));
                }
            }

            @Override
            public String getClassName() {
                return "Parameters";
            }
        }

        class Headers extends ScriptableObject {
            public Headers() {
                // Each header name maps to its first value from getHeader.
                Enumeration<?> i = rq.getHeaderNames();
                while (i.hasMoreElements()) {
                    String n = i.nextElement().toString();
                    putConstProperty(this, n, rq.getHeader(n));
                }
            }

            @Override
            public String getClassName() {
                return "Headers";
            }
        }

        class Parts extends ScriptableObject {
            class JPart extends SmartScriptableObject {
                private final MultiPartInputStream.MultiPart part;

                public JPart(MultiPartInputStream.MultiPart part) {
                    this.part = part;
                }

                @PropertyTag
                public String getName() {
                    return part.getName();
                }

                @PropertyTag
                public String getFileName() {
                    // The filename is parsed by hand: in form-data; name="f"; filename="dir/a.txt"
                    // the piece filename="dir/a.txt" loses its quotes and File.getName keeps the
                    // last component, a.txt. The part's own filename is used when the header has
                    // no such piece.
                    String h = part.getHeader("content-disposition");
                    if (h != null)
                        for (String e : h.split(";")) {
                            String[] sp = e.trim().split("=");
                            if (sp.length > 1) {
                                if ("filename".equals(sp[0]))
                                    return new File(sp[1].replaceAll("\"", "")).getName();
                            }
                        }
                    return part.getContentDispositionFilename();
                }

                @PropertyTag
                public long getSize() {
                    return part.getSize();
                }

                /**
                 * Reads the part's stream afresh on every call, sized from the part's reported
                 * length; nothing is cached.
                 */
                private byte[] asBytes() throws IOException {
                    ByteArrayOutputStream tmp = new ByteArrayOutputStream((int) part.getSize());
                    InputStream in = part.getInputStream();
                    try {
                        IO.transfer(in, tmp);
                    } finally {
                        in.close();
                    }
                    return tmp.toByteArray();
                }

                @PropertyTag
                public BinaryObject getAsBinary() throws IOException {
                    return new BinaryObject(asBytes());
                }

                @PropertyTag
                public String getAsString() throws IOException {
                    // Uses the request's character encoding, or ISO-8859-1 when none is set.
                    String csName = rq.getCharacterEncoding();
                    return new String(asBytes(), csName != null ? csName : "ISO-8859-1");
                }

                @FunctionTag
                public String toString(Object charsetName) throws IOException {
                    // A non-string argument, including an omitted one, falls back to the request
                    // encoding and then to ISO-8859-1.
                    String csName = charsetName instanceof String ? (String) charsetName : rq.getCharacterEncoding();
                    return new String(asBytes(), csName != null ? csName : "ISO-8859-1");
                }
            }

            public Parts() throws IOException, ServletException {
                String contentType = rq.getContentType();

                // Non-multipart requests yield an empty Parts object, and getParts is not called
                // for them.
                if (contentType != null && contentType.startsWith("multipart/form-data")) {
                    for (Part p : rq.getParts())
                        putConstProperty(this, p.getName(), new JPart((MultiPartInputStream.MultiPart) p));
                }
            }

            @Override
            public String getClassName() {
                return "Parts";
            }
        }

        class Content extends SmartScriptableObject {
            private byte[] data_;

            private byte[] asBytes() throws IOException {
                // The body is read once and kept in data_, because the input stream cannot be read
                // a second time.
                if (data_ == null) {
                    int cnt = rq.getContentLength();
                    // A length of zero or less, including the -1 reported for an unknown length,
                    // returns an empty array without caching, so a body without a Content-Length
                    // is not read.
                    if (cnt <= 0)
                        return new byte[0];

                    ByteArrayOutputStream tmp = new ByteArrayOutputStream(cnt);
                    InputStream in = rq.getInputStream();
                    try {
                        IO.transfer(in, tmp);
                    } finally {
                        in.close();
                    }
                    data_ = tmp.toByteArray();
                }
                return data_;
            }

            @PropertyTag
            public BinaryObject getAsBinary() throws IOException {
                return new BinaryObject(asBytes());
            }

            @PropertyTag
            public String getAsString() throws IOException {
                String csName = rq.getCharacterEncoding();
                return new String(asBytes(), csName != null ? csName : "ISO-8859-1");
            }

            @FunctionTag
            public String toString(Object charsetName) throws IOException {
                // Null or an omitted script argument means the request encoding; anything else is
                // converted to its string form as the charset name.
                String csName = charsetName == null || charsetName == Undefined.instance ? rq.getCharacterEncoding() : charsetName.toString();
                return new String(asBytes(), csName != null ? csName : "ISO-8859-1");
            }
        }

        public Request(Scriptable scope, HttpServletRequest rq, Session.User user, String rootInfo, String charset) throws IOException, InformException {
            this.setParentScope(scope);
            this.rq = rq;

            // Set before any parameter or body is read, since the lazily built sub-objects all
            // read through rq afterwards.
            if (charset != null)
                this.rq.setCharacterEncoding(charset);

            this.putConstProperty(this, "user", user);
            this.putConstProperty(this, "rootInfo", rootInfo);
        }

        @Override
        public String getClassName() {
            return "WebRequestModule.Request";
        }

        @PropertyTag
        Parameters getParameters() {
            if (parameters == null)
                parameters = new Parameters();
            return parameters;
        }

        @PropertyTag
        Headers getHeaders() {
            if (headers == null)
                headers = new Headers();
            return headers;
        }

        @PropertyTag
        Parts getParts() throws Exception {
            if (parts == null)
                parts = new Parts();
            return parts;
        }

        @PropertyTag
        Content getContent() {
            if (content == null)
                content = new Content();
            return content;
        }

        @PropertyTag
        String getPathInfo() {
            // Drops the first path segment: "/mod/a/b" splits into "", "mod", "a", "b", and the
            // loop from index 2 yields "/a/b"; "/mod" yields "". The local builder shadows the
            // field, which is set only after the loop.
            if (pathInfo != null)
                return pathInfo;

            StringBuilder pathInfo = new StringBuilder();
            String[] sp = rq.getPathInfo().split("/");
            for (int i = 2; i < sp.length; ++i)
                pathInfo.append('/').append(sp[i]);
            this.pathInfo = pathInfo.toString();
            return this.pathInfo;
        }

        @PropertyTag
        public String getRemoteAddress() {
            return rq.getRemoteAddr();
        }

        @PropertyTag
        public String getRemoteHost() {
            return rq.getRemoteHost();
        }

        @PropertyTag
        public int getRemotePort() {
            return rq.getRemotePort();
        }

        @PropertyTag
        public String getLocalAddress() {
            return rq.getLocalAddr();
        }

        @PropertyTag
        public int getLocalPort() {
            return rq.getLocalPort();
        }
    }

    private final String script;
    private final String onExecute;
    final HttpServletRequest req;
    final HttpServletResponse resp;
    /**
     * Starts at 202 as a marker; execute replaces it with 200 only if it is still 202 after the
     * script runs.
     */
    int status = HttpServletResponse.SC_ACCEPTED;

    public RequestTask(ServerSideHost ssHost, BasicNode node, HttpServletRequest req, HttpServletResponse resp, Session.User user, String rootInfo)
            throws InformException, IOException {
        super(node, null, ssHost, new ParametersList(), null, null);
        this.req = req;
        this.resp = resp;

        // Registered before the content is read, because a charset tag passes the charset straight
        // to this response object.
        RequestTaskResponse response = new RequestTaskResponse(this, this);
        putConstProperty(this, "response", response);

        TaggedReader in = new TaggedReader(node.getContent());
        String _script = "";
        String _execCall = null;
        String charset = null;

        // A repeated script, on-execute or charset tag overwrites the earlier value; unlisted tags
        // are skipped.
        while (in.next())
            switch (in.getCurrentTag()) {
            case TAG_SCRIPT:
                _script = in.getAnsi();
                break;
            case TAG_ON_EXECUTE:
                _execCall = in.getAnsi();
                break;
            case TAG_CHARSET:
                // An empty charset tag leaves charset null, so neither the response nor the
                // request encoding is changed.
                if (in.getCurrentTagSize() > 0) {
                    charset = in.getAnsi();
                    response.setCharset(charset);
                }
                break;
            case TAG_COMPONENT_NAME:
                // Each component read becomes a child of this scope and a constant property under
                // its own name; a null result adds nothing.
                ServerSideComponent c = ComponentsFactory.readAndCreateComponent(null, this, this, TAG_COMPONENT_NAME, in);
                if (c != null) {
                    c.setParentScope(this);
                    components.add(c);
                    putConstProperty(this, c.getName(), c);
                }
                break;
            case 152:
                // The sub-stream is handed to Helpers.datamodelParameters to fill this task's
                // parameter list.
                Helpers.datamodelParameters(parameters, in.getSubStreamData(), constants);
                break;
            }

        // Created only after the loop so it receives the charset read from the content.
        putConstProperty(this, "request", new Request(this, req, user, rootInfo, charset));
        // afterLoad runs once every component has been added.
        components.afterLoad();
        this.script = _script;
        this.onExecute = _execCall;
    }

    @SmartScriptableObject.FunctionTag
    public void sendResponse() throws IOException {
        // With no servlet response there is nothing to send, and needResponse stays set.
        if (resp == null)
            return;
        resp.flushBuffer();

        // Jetty responses are also completed, not only flushed.
        if (resp instanceof Response) {
            ((Response) resp).complete();
        }
        needResponse = false;
    }

    /**
     * Formats bytes as comma-separated hex without zero padding, masking the sign: bytes 5 and -1
     * give "0x5,0xff".
     */
    private String arr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        boolean nc = false;
        for (byte b : bytes) {
            if (nc)
                sb.append(',');
            sb.append('0').append('x').append(Integer.toHexString(b & 0xFF));
            nc = true;
        }
        return sb.toString();
    }

    @SmartScriptableObject.FunctionTag
    public String userHash(double id) throws InformException {
        // Returns null when no user node has this id; userSalt does the same.
        UserNode node = MtdEngine.getUserNode(id);
        if (node == null)
            return null;

        byte[] h = node.getSecurityHash();
        return arr(h);
    }

    @SmartScriptableObject.FunctionTag
    public String userSalt(double id) throws InformException {
        UserNode node = MtdEngine.getUserNode(id);
        if (node == null)
            return null;

        // The salt bytes become a string through the ANSI charset constant of TaggedWriter.
        return new String(node.getSecuritySalt(), TaggedWriter.ANSI);
    }

    @Override
    public String getClassName() {
        return "WebRequestModule";
    }

    public void execute() throws Throwable {
        execute(new ExecuteAction<Void>() {
            @Override
            public Void execute(Context context) {
                // The script runs in this task's scope with the node's log string as source name,
                // so its top-level functions exist before the on-execute name is called.
                context.evaluateString(RequestTask.this, script, node.toLogString(), 1, null);

                if (onExecute != null)
                    callMethod(context, RequestTask.this, onExecute, Context.emptyArgs);
                return null;
            }

        });

        // Any status other than the initial 202 is kept; otherwise the request is reported as 200.
        if (status == HttpServletResponse.SC_ACCEPTED)
            resp.setStatus(HttpServletResponse.SC_OK);
    }
}
