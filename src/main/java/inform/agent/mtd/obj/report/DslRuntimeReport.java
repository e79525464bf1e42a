/*
 * Runs the report DSL. While the top-level scope is open it exposes the report library as a
 * constant named by the library's class name. getContent serializes the held report to tagged
 * bytes.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdReportLibrary;

import org.mozilla.javascript.ScriptableObject;

public class DslRuntimeReport extends DslRuntime {
    public DslRuntimeReport(SSContext parentContext, Task parentTask, ServerSideHost ssHost, double nodeId, int nodeType, String nodeName, String dslContent) {
        super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
    }

    @Override
    protected void evaluateContent() throws Exception {
    }

    @Override
    protected DItem getObjectContent() {
        return report;
    }


    @Override
    protected byte[] getContent() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // With no report, an empty byte array is returned.
        if(report != null) {
            TaggedWriter out = new TaggedWriter(data);
            report.storeTaggedContent(out);
            // Flushing before toByteArray makes sure buffered tagged output ends up in the byte
            // array.
            out.flush();
        }
        return data.toByteArray();
    }

    @Override
    protected void createTopLevelScope() {
        super.createTopLevelScope();

        // Register the report library as a constant in the top-level scope
        mtdReport = new MtdReportLibrary(topLevelScope, ssHost);
        // putConstProperty makes the binding read-only for scripts in this scope.
        ScriptableObject.putConstProperty(topLevelScope, mtdReport.getClassName(), mtdReport);

    }

    @Override
    protected void closeTopLevelScope() {
        super.closeTopLevelScope();
        // Cleared after the scope closes so the library is not kept.
        mtdReport = null;
    }

    @Override
    public String getClassName() {
        return "DslRuntimeReport";
    }

    /**
     * Starts null; both getObjectContent and getContent read it.
     */
    DReport report = null;
    private MtdReportLibrary mtdReport = null;
}
