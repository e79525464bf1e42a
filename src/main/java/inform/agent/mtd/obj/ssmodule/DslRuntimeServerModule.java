/*
 * Builds a DServerModule from DSL text and serialises it. evaluateContent starts a fresh module
 * and evaluates the SERVER PARAMETERS, SERVER COMPONENTS and SERVER PROPS regions in that order.
 * After each region it reads the global declared there (parameters, components or serverModule)
 * and passes it to the module. The SERVER SCRIPT region is cut out as plain text and not
 * evaluated. createTopLevelScope installs the MtdServer library so region code can call it, and
 * closeTopLevelScope drops the library.
 */
package inform.agent.mtd.obj.ssmodule;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdServerModuleLibrary;

import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

public class DslRuntimeServerModule extends DslRuntime {
    public DslRuntimeServerModule(SSContext parentContext,
                                  Task parentTask, ServerSideHost ssHost,
                                  double nodeId, int nodeType,
                                  String nodeName, String dslContent) {
        super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
    }

    @Override
    protected void evaluateContent() throws Exception {
        // A new module is created on every evaluation, so values from an earlier run cannot leak
        // into this one.
        serverModule = new DServerModule();
        var publicIds = new ArrayList<DProperty>();

        // The callback captures the parameters global into jsParameters. The next line reads that
        // field, so this evaluation must finish first.
        evaluateRegions("SERVER PARAMETERS", "Параметры расчетного модуля", "SERVER PARAMETERS", publicIds,
                () -> jsParameters = getJavaScriptObject("parameters"));
        serverModule.createParametersJavaScriptObject(jsParameters, publicIds);

        evaluateRegions("SERVER COMPONENTS", "Компоненты расчетного модуля", "SERVER COMPONENTS", publicIds,
                () -> jsComponents = getJavaScriptObject("components"));
        serverModule.createComponentsJavaScriptObjects(jsComponents, publicIds);

        // The captured serverModule value is only applied further down, together with the
        // extracted script text.
        evaluateRegions("SERVER PROPS", "Свойства расчетного модуля", "SERVER PROPS", publicIds,
                () -> jsProps = getJavaScriptObject("serverModule"));

        // The script region's text is taken directly from the DSL content. It is therefore stored
        // verbatim in the module's script property rather than run.
        String serverScript = extractRegions(dslContent, "SERVER SCRIPT", "SERVER SCRIPT", offsets);

        serverModule.createPropsJavaScriptObjects(jsProps, serverScript);
    }

    @Override
    protected DItem getObjectContent() {
        return serverModule;
    }

    @Override
    protected byte[] getContent() throws Exception {
        // If no module has been evaluated yet, an empty byte array is returned.
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        if (serverModule != null) {
            TaggedWriter out = new TaggedWriter(data);
            serverModule.storeTaggedContent(out);
            out.flush();
        }
        return data.toByteArray();
    }

    @Override
    protected void createTopLevelScope() {
        super.createTopLevelScope();

        // создание JS заглушек
        mtdServer = new MtdServerModuleLibrary(topLevelScope);
        // The library is registered as a constant property under its own class name, so region
        // code cannot reassign it.
        ScriptableObject.putConstProperty(topLevelScope, mtdServer.getClassName(), mtdServer);
    }

    @Override
    protected void closeTopLevelScope() {
        super.closeTopLevelScope();
        mtdServer = null;
    }

    @Override
    public String getClassName() {
        return "DslRuntimeServerModule";
    }

    /**
     * These fields hold the module and the values captured during the most recent evaluateContent
     * call.
     */
    DServerModule serverModule = null;
    Object jsParameters = null;
    Object jsProps = null;
    Object jsComponents = null;

    private MtdServerModuleLibrary mtdServer = null;

}
