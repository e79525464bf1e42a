/*
 * Runs a server-script node for a web request and returns its output parameters as JSON. execute()
 * checks that the node is a server task, builds a request context and a ScriptServerSideHost,
 * captures a database connection manager and creates a ServerTask. It then loads the task, applies
 * the parameter values sent by the client, runs the script and calls its onExecute handler. If
 * rows modified but not saved remain after the handler, the request fails with an error; otherwise
 * the manager commits and the returned parameters are written. Nested finally blocks release task,
 * connection manager, host and Rhino context in reverse order of acquisition.
 */
package inform.agent.web.rq;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.Row;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.types.DataType;
import inform.agent.db.types.DateTimeInterval;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableHost;
import inform.agent.scripts.ScriptableRequest;
import inform.agent.scripts.ServerTask;
import inform.agent.web.AsmoServlet;
import inform.agent.web.JSON;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.server.Request;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ExecuteScript extends AsmoServlet.WithSession {

    /**
     * Web host that also holds the script's top-level scope and constants. execute() sets the
     * scope after creating it and the constants just before running the script, so both are null
     * before then.
     */
    private static class ScriptServerSideHost extends WebServerSideHost implements ScriptableHost {

        Scriptable topLevelScope;
        Constants constants;

        ScriptServerSideHost(double nodeId, Session.User user, AbstractConnection connection) {
            super(nodeId, user, connection);
        }

        ScriptServerSideHost(double nodeId, Session session, String asyncId, AbstractConnection connection) {
            super(nodeId, session, asyncId, connection);
        }

        @Override
        public Scriptable getTopLevelScope() {
            return topLevelScope;
        }

        @Override
        public void setTopLevelScope(Scriptable topLevelScope) {
            this.topLevelScope = topLevelScope;
        }

        @Override
        public Constants getConstants() {
            return constants;
        }

        @Override
        public void setConstants(Constants constants) {
            this.constants = constants;
        }

        @Override
        public SSContext getRootContext() {
            // The root context is the SSContext that execute() sets on the host.
            return getSSContext();
        }
    }

    public ExecuteScript() {
        super(AsmoServlet.Type.JSON);
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, Session session) throws Throwable {
        // The JSON body is encoded as WINDOWS-1251, so clients must decode it with that charset.
        response.setCharacterEncoding("WINDOWS-1251");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Content-Type", "application/json");

        // owner and uid are converted through ValueCaster, while node goes through
        // Double.parseDouble. A missing or non-numeric node therefore throws before any context or
        // connection is opened.
        double requestOwner = ValueCaster.toDouble(request.getParameter("owner"));
        int requestUid = ValueCaster.toInt(request.getParameter("uid"));
        Node node = MtdEngine.getValidNode(Double.parseDouble(request.getParameter("node")));
        // 47 - тип узла ServerScript
        if (node.getType() != NodeType.SERVER_TASK) {
            // Any other node type is rejected before a script context or connection is opened.
            throw new IllegalArgumentException("ServerScript node expected");
        }

        // Each call takes a new request number from the session. Owner, node and uid then tell the
        // context where the script runs.
        SSContext.WebRequest ssContext = new SSContext.WebRequest(session.newRequestNo(), 4, session);
        ssContext.ownerId = requestOwner;
        ssContext.nodeId = node.getId();
        ssContext.uid = requestUid;

        String asyncId = request.getParameter("async");

        // Entering a Rhino context binds it to the current thread. The outermost finally calls
        // Context.exit() to unbind it even when anything below throws.
        Context cx = Core.asmoJsContextFactory.enterContext();
        cx.setLanguageVersion(200);
        try {
            ScriptServerSideHost ssHost;
            // With an async parameter, the host is built from the whole session and that id
            // instead of from the user alone.
            if (asyncId == null) {
                ssHost = new ScriptServerSideHost(
                        node.getId(),
                        session.user(),
                        ((Request) request).getConnection()
                );
            }
            else {
                ssHost = new ScriptServerSideHost(
                        node.getId(),
                        session,
                        asyncId,
                        ((Request) request).getConnection()
                );
            }
            ssHost.setSSContext(ssContext);
            try {
                AbstractConnectionManager dbManager = ConnectionManager.capture(-1, ssHost, "rq:ExecuteScript");
                try {
                    ServerTask task = new ServerTask(ssContext, node.getId(), ssHost, dbManager, null);
                    try {
                        // The scope is created and stored on the host before the task is loaded
                        // and run.
                        ScriptableObject topLevelScope = ScriptableRequest.createTopLevelScope(cx, task, ssHost, dbManager);
                        ssHost.setTopLevelScope(topLevelScope);

                        task.load();

                        // parameters is a JSON array of [id, value] pairs. A null value clears the
                        // parameter, a JSON object marks it ignored, and anything else becomes its
                        // raw value; ids not in the task's list are skipped. For example,
                        // [[3,"abc"],[5,null],[7,{}]] sets 3, clears 5 and ignores 7.
                        String prms = request.getParameter("parameters");
                        if (prms != null) {
                            ParametersList plist = task.getParameters();

                            for (Object pbi : (Object[]) JSON.parse(prms)) {
                                Object[] pb = (Object[]) pbi;
                                int pid = ValueCaster.toInt(pb[0]);

                                Parameter p = plist.get(pid);
                                if (p != null) {
                                    Object value = pb[1];
                                    if (value == null) {
                                        p.clear();
                                    }
                                    else if (value instanceof Map) {
                                        p.setIgnore();
                                    }
                                    else {
                                        p.setRawValue(value);
                                    }
                                }
                            }
                        }

                        // The client's values are in place before executeScript(), so both the
                        // script and its handler see them.
                        task.setParentScope(topLevelScope);
                        ssHost.setConstants(task.getConstants());
                        task.executeScript(cx);

                        // A handler name is required. A null or empty name fails after the script
                        // has run but before anything is committed or written.
                        if (task.getOnExecute() == null || task.getOnExecute().length() <= 0) {
                            throw new InformException("Не назначен обработчик события onExecute для " + node.toLogString());
                        }

                        // The handler is looked up by name on the task object and called with no
                        // arguments.
                        ScriptableObject.callMethod(task, task.getOnExecute(), Context.emptyArgs);

                        // Rows the script changed but did not save abort the request, so commit()
                        // is reached only when none remain. The message lists the distinct table
                        // node ids, deduplicated by DoubleSet, with singular or plural wording;
                        // rows from nodes 12 and 15 list 12,15.
                        if (dbManager.hasModifications()) {
                            StringBuilder message = new StringBuilder("Имеются несохраненные модификации в модуле ");
                            message.append(node.toLogString());

                            DoubleSet dsids = new DoubleSet();
                            char delimiter = ' ';
                            for (Row r : dbManager.getModifiedRows()) {
                                dsids.add(r.getTableDescriptor().getNodeId());
                            }
                            if (dsids.size() > 1) {
                                message.append("в таблицах ");
                            }
                            else {
                                message.append("в таблице ");
                            }
                            for (Cursor.Double c : dsids) {
                                message.append(delimiter).append(NumberConverter.doubleToString(c.value));
                                delimiter = ',';
                            }

                            throw new InformException(message.toString());
                        }

                        dbManager.commit();

                        // The output is {"parameters":{...}} keyed by parameter id as a string.
                        // Only parameters marked to return a value are written: ignored ones as {}
                        // and array values element by element, e.g.
                        // {"parameters":{"3":"abc","7":{},"8":[1,2]}}.
                        PrintWriter w = response.getWriter();
                        w.append("{\"parameters\":{");

                        // nc records whether an entry was already written, so commas go only
                        // between entries.
                        boolean nc = false;
                        for (Parameter p : task.getParameters().values()) {
                            if (!p.returnValue()) {
                                continue;
                            }

                            if (nc) {
                                w.append(',');
                            }
                            nc = true;

                            w.append('\"').append(Integer.toString(p.getId())).append('\"');
                            w.append(':');

                            if (p.getIsIgnored()) {
                                w.append("{}");
                                continue;
                            }

                            DataType t = p.getDataType();
                            Object v = p.getRawValue();

                            if (v instanceof Object[]) {
                                boolean _nc = false;
                                w.append('[');
                                for (Object av : (Object[]) v) {
                                    if (_nc) {
                                        w.append(',');
                                    }
                                    _nc = true;

                                    storeParameterValue(w, t, av);
                                }
                                w.append(']');
                            } else {
                                storeParameterValue(w, t, v);
                            }
                        }

                        w.append("}}");
                    } finally {
                        task.close();
                    }
                } finally {
                    dbManager.release();
                }
            } finally {
                ssHost.close();
            }
        } finally {
            Context.exit();
        }
    }

    /**
     * Writes one value as a JSON literal chosen by the parameter's declared type. A null value is
     * written as null whatever the type.
     */
    private static void storeParameterValue(Appendable out, DataType type, Object value) throws Throwable {
        if (value == null) {
            out.append("null");
        }
        else {
            switch (type) {
                case PRIMARY_KEY:
                case INTEGER:
                case INTERVAL:
                case DIRECTORY:
                case FLOAT:
                case METATREE_NODE: {
                    // Numeric and id types are written unquoted, as the number's toString().
                    out.append(ValueCaster.toNumber(value).toString());
                    break;
                }
                case DATE_TIME: {
                    // A date-time is written as a number, except an interval value, which throws.
                    if (value instanceof DateTimeInterval) {
                        throw new UnsupportedOperationException("DateTimeInterval");
                    }
                    else {
                        out.append(ValueCaster.toNumber(value).toString());
                    }
                    break;
                }
                case BOOLEAN: {
                    out.append((ValueCaster.toBoolean(value)) ? "true" : "false");
                    break;
                }
                // Big numbers are written as quoted strings, unlike the other numeric types.
                case BIG_NUMBER:
                case UNICODE:
                case STRING: {
                    out.append(JSON.toString(ValueCaster.toString(value)));
                    break;
                }
                // A type not listed here aborts the response with an exception.
                default:
                    throw new UnsupportedOperationException("Unsupported parameter type:" + type);
            }
        }
    }
}
