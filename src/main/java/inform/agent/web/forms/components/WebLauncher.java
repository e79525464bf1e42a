/*
 * Base component for buttons that launch another node, written as a JavaScript "new
 * WebLauncher({...})" call. loadTag records the launched node id, the raw parameter bindings, the
 * parameter sync entries and the dontAskParams flag. The node's parameter definitions are read
 * lazily through NodeData when generate first fetches them. generate builds the parameters,
 * bindings and sync blocks, then calls the appendExtraProperties hook before closing the object,
 * and subclasses override that hook and needAllParameterValues. appendUsedDirectoriesTo reports
 * the datasource fields that the syncs and bindings touch.
 */
package inform.agent.web.forms.components;

import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.ParametersList;
import inform.agent.web.JSON;
import inform.agent.web.forms.DatasourceUsage;
import inform.agent.web.forms.JSRequire;
import inform.agent.web.forms.ParameterSyncs;
import inform.agent.web.forms.WebForm;

import java.io.IOException;
import java.util.Collections;

@JSRequire("WebLauncher")
public class WebLauncher extends WebComponent implements DatasourceUsage {

    // Tag definitions:
    private static final int
        TAG_WEB_FORM_LAUNCHER_NODE_ID     =40,
        TAG_WEB_FORM_LAUNCHER_PARAMS      =41,
        TAG_WEB_FORM_LAUNCHER_PARAM_SYNC  =42,
        TAG_WEB_LAUNCHER_DONT_ASK_PARAMS  =47;

    /**
     * generate calls node.fetch() and reads node.id with no null check, so the node id tag must be
     * loaded before generate runs.
     */
    protected WebForm.NodeData<byte[],IOException> node;
    private byte[] pbindings;
    /**
     * Defaults to empty, so generate and appendUsedDirectoriesTo can loop even when no sync tag
     * was loaded.
     */
    private Iterable<ParameterSyncs.Entry> syncs=Collections.emptyList();
    private boolean dontAskParams;

    public WebLauncher(int id, WebComponentContainer parent) { super(id,parent,false); }

    @Override
    protected void loadTag(TaggedReader reader) throws IOException {
        switch (reader.getCurrentTag()) {
            case TAG_WEB_FORM_LAUNCHER_NODE_ID:
                node=new WebForm.NodeData<byte[], IOException>(reader.getNodeID()) {
                    // Scans the launched node's content for tag-152 sub-streams and takes the data
                    // of the first tag-153 entry in each. The break leaves only the inner loop, so
                    // a later 152 block with a 153 entry replaces the earlier result; null means
                    // the node has no parameters.
                    protected byte[] read(Node node) throws IOException {
                        byte[] result=null;
                        TaggedReader reader=new TaggedReader(((BasicNode)node).getContent());
                        while (reader.next()) {
                            // parameter data sub-stream of the launched node
                            if (reader.getCurrentTag()==152) {
                                TaggedReader r=reader.getSubStreamReader();
                                while (r.next())
                                    if (r.getCurrentTag()==153) {
                                        result=r.getSubStreamData();
                                        break;
                                    }
                            }
                        }
                        return result;
                    }
                };
                break;
            case TAG_WEB_FORM_LAUNCHER_PARAMS:
                reader.skip();
                pbindings=reader.getSubStreamData();
                break;
            case TAG_WEB_FORM_LAUNCHER_PARAM_SYNC:
                syncs=new ParameterSyncs(reader.getSubStreamReader());
                break;
            case TAG_WEB_LAUNCHER_DONT_ASK_PARAMS:
                // The tag's presence alone sets the flag; no value is read.
                dontAskParams=true;
                break;
            default:
                super.loadTag(reader);
                break;
        }
    }

    public void generate(Appendable out, String pad, WebForm.Task task) throws IOException {
        StringBuilder   params=new StringBuilder()
                ,pbinds=new StringBuilder();
        byte[] parameters=node.fetch();
        // With no parameter data, params and pbinds stay empty and their blocks are left out
        // below.
        if (parameters!=null) {
            ParametersList plist=new ParametersList();
            plist.load(task.getConstants(),new TaggedReader(parameters),task.getHost());

            // Bindings are applied on top of the loaded parameter list, so they load only after
            // plist.load.
            if (pbindings!=null)
                plist.loadParametersBindings(task.getParameters(),task.getConstants(),new TaggedReader(pbindings));

            generateParametersTo(getOwnerId(),params,plist,"\n\t\t"+pad);
            generateParametersBindingsTo(pbinds,plist,"datamodel._datasources","\n\t\t"+pad, needAllParameterValues(), null);
        }

        StringBuilder psyncs=new StringBuilder();
        boolean nc=false;
        // Each sync maps a parameter name to a datasource field, and only the first element of the
        // field path is used, e.g. name "x", dsid 4, path [9,2] gives
        // "x":datamodel._datasources[4]._fbyid[9].
        for (ParameterSyncs.Entry p:syncs) {
            if (nc) psyncs.append(',');
            psyncs.append("\n\t\t").append(pad).append(JSON.toString(p.name)).append(':');
            psyncs.append("datamodel._datasources[").append(p.dsid).append("]._fbyid[").append(p.fpath[0]).append(']');
            nc=true;
        }

        out
            .append(pad).append("components[").append(Integer.toString(id)).append("] = new WebLauncher({dmodel:datamodel,node:").append(Long.toString((long)node.id));

        Node n=MtdEngine.getNode(node.id);
        // Uses the node's name when it exists, otherwise "?" plus the id with no decimals, e.g.
        // "?12".
        out.append(",caption:").append(JSON.toString(n!=null?n.getName():String.format("?%.0f",node.id)));

        if (dontAskParams)
            out.append('\n').append(pad).append("\t,dontAskParams:true");

        if (params.length()>0)
            out.append('\n').append(pad).append("\t,parameters:{")
                    .append(params)
                    .append('\n').append(pad).append("\t}");
        if (pbinds.length()>0)
            out.append('\n').append(pad).append("\t,p_bindings:{")
                    .append(pbinds)
                    .append('\n').append(pad).append("\t}");
        if (psyncs.length()>0)
            out.append('\n').append(pad).append("\t,paramsyncs:{")
                    .append(psyncs)
                    .append('\n').append(pad).append("\t}");

        // Subclass properties go after the standard blocks and before the closing "});".
        appendExtraProperties(out,pad);

        out.append('\n').append(pad).append("});\n");
    }

    /**
     * Hook passed to generateParametersBindingsTo; WebFormLauncher overrides it to false.
     */
    protected boolean needAllParameterValues() { return true; }
    protected void appendExtraProperties(Appendable out, String pad) throws IOException {}

    public void appendUsedDirectoriesTo(DatasourceUsage.Scanner out) throws IOException {
        // Unlike generate, this reports the full field path of each sync, not only its first
        // element.
        for (ParameterSyncs.Entry p:syncs)
            out.append(this,p.dsid,p.fpath);
        if (pbindings!=null)
            out.appendPBindings(this,new TaggedReader(pbindings));
    }

}
