/*
 * Runs a search DSL document and turns it into a DSearch. It evaluates the parameter regions
 * first, then the search-structure regions, and finally extracts the search-script text, feeding
 * each result into the new DSearch in that order. The search is stored to tagged bytes on request.
 * It also registers the search script library in the script scope and drops it on close.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdSearchLibrary;

import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

public class DslRuntimeSearch extends DslRuntime {

    public DslRuntimeSearch(
            SSContext parentContext,
            Task parentTask,
            ServerSideHost ssHost,
            double nodeId,
            int nodeType,
            String nodeName,
            String dslContent)
    {
        super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
    }

    @Override protected void evaluateContent() throws Exception {
        // A fresh DSearch is created on each evaluation, replacing any earlier result.
        search = new DSearch(ssHost);

        // The same list collects public ids from both region passes, so both sets reach the
        // search.
        ArrayList<DProperty> publicIds = new ArrayList<DProperty>();
        evaluateRegions("PARAMETERS", "Параметры", "PARAMETERS", publicIds, () ->{
            jsParameters = getJavaScriptObject("parameters");
        });
        // Parameters are built before the structure regions run, and the callback must already
        // have set jsParameters.
        search.createParametersJavaScriptObject(jsParameters, publicIds);

        evaluateRegions("SEARCH STRUCTURE", "Структура поиска", "SEARCH STRUCTURE", publicIds, () ->{
            jsStruct = getJavaScriptObject("search");
        });

        String searchScript = extractRegions(dslContent, "SEARCH SCRIPT", "SEARCH SCRIPT", offsets);
        // The structure object and the raw search-script text are combined into the search last,
        // after both region passes.
        search.createStructJavaScriptObject(jsStruct, searchScript);
    }

    @Override
    protected DItem getObjectContent() {
        return search;
    }

    @Override
    protected byte[] getContent() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // With no search evaluated, the result is an empty byte array instead of an error.
        if (search != null) {
            TaggedWriter out = new TaggedWriter(data);
            search.storeTaggedContent(out);
            out.flush();
        }

        return data.toByteArray();
    }

    @Override protected void createTopLevelScope() {
        super.createTopLevelScope();
        mtdSearch = new MtdSearchLibrary(topLevelScope, ssHost);
        // The library is bound as a constant under its own class name, so scripts cannot reassign
        // that name.
        ScriptableObject.putConstProperty(topLevelScope, mtdSearch.getClassName(), mtdSearch);
    }

    @Override protected void closeTopLevelScope() {
        super.closeTopLevelScope();
        mtdSearch = null;
    }

    @Override public String getClassName() {
        return "DslRuntimeSearch";
    }

    DSearch search = null;
    Object jsParameters = null;
    Object jsStruct = null;

    private MtdSearchLibrary mtdSearch = null;
}
