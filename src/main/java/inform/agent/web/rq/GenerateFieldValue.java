package inform.agent.web.rq;

import inform.agent.FieldValueGenerator;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.SSContext;
import inform.agent.web.AsmoServlet;
import inform.agent.web.JSON;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class GenerateFieldValue extends AsmoServlet.WithSession {
    public GenerateFieldValue() {
        super(AsmoServlet.Type.JSON);
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, Session session) throws Throwable {
        response.setCharacterEncoding("WINDOWS-1251");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Content-Type", "application/json");

        double tableId = Double.parseDouble(request.getParameter("table"));
        TableDescriptor td = TableDescriptor.get(tableId);

        String param = request.getParameter("field");
        if (param == null) {
            param = "";
        }
        // field is a comma-separated list of field ids; for example, "4,7" gives fields 4 and 7,
        // and their results come back in that order.
        String _fields[] = param.split(",");
        int fields[] = new int[_fields.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = Integer.parseInt(_fields[i]);
        }

        double ownerId = ValueCaster.toDouble(request.getParameter("owner"));
        int uid = ValueCaster.toInt(request.getParameter("uid"));

        SSContext.WebRequest ssContext = new SSContext.WebRequest(session.newRequestNo(), 5, session);
        ssContext.ownerId = ownerId;
        ssContext.nodeId = td.getNodeId();
        ssContext.uid = uid;

        WebServerSideHost host = new WebServerSideHost(
                td.getNodeId(),
                session.user(),
                ((Request) request).getConnection()
        );

        try {
            host.setSSContext(ssContext);

            // One FieldValueGenerator, bound to the table's node, collects a generator for every
            // requested field.
            FieldValueGenerator generators = new FieldValueGenerator(td.getNodeId(), -1);
            for (int fid : fields) {
                FieldDescriptor fd = td.getFieldDescriptor(fid);
                FieldValueGenerator.Generator gen = new FieldValueGenerator.Generator();

                gen.fieldId = fid;
                gen.generator = fd.getAutoValueGenerator().toInt();
                gen.name = fd.getValueGeneratorName();

                generators.add(gen);
            }

            // generate() runs every generator with the request context and host, and
            // interpretResult() is called before any result is read.
            generators.generate(ssContext, host);
            generators.interpretResult();

            PrintWriter w = response.getWriter();
            w.append('[');

            boolean nc = false;
            for (FieldValueGenerator.Generator g : generators) {
                if (nc) {
                    w.append(',');
                }
                nc = true;

                // Each result is the first non-null of stringResult and bigResult, otherwise
                // result. For example, a string and a number give ["A-001",42].
                if (g.stringResult != null) {
                    w.append(JSON.toString(g.stringResult));
                }
                else {
                    if (g.bigResult != null) {
                        w.append(JSON.toString(g.bigResult));
                    }
                    else {
                        w.append(JSON.toString(g.result));
                    }
                }
            }

            w.append(']');
        } finally {
            host.close();
        }

    }
}
