/*
 * Component that runs a script node, either on the server or as browser-side module source, chosen
 * by bit 1 of the options. For server-side scripts, generate writes a "new
 * WebScriptLauncher({...})" call with the node id, the silent and syncok flags, and the parameters
 * and bindings. For browser-side scripts, generate writes nothing, and getScriptModuleText returns
 * the node's content instead. The node's task mode, close mode and parameter data are read lazily
 * into an ND record when the node is first fetched.
 */
package inform.agent.web.forms.components;

import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.ParametersList;
import inform.agent.web.forms.DatasourceUsage;
import inform.agent.web.forms.JSRequire;
import inform.agent.web.forms.WebForm;
import inform.agent.web.forms.WebScript;

import java.io.IOException;

@JSRequire("WebScriptLauncher")
public class WebScriptLauncher extends WebComponent implements DatasourceUsage, WebScript.ScriptModule {

    // Tag definitions:
    private static final int
            TAG_SS_TASK_MODE        =4,
            TAG_SS_CLOSE_MODE       =5,
            TAG_SS_SCRIPT_NODE      =40,
            TAG_SS_SCRIPT_PARAMS    =42;

    private static final int
            SSSCRIPT_OPTION_JS      =1;

    /**
     * Settings read from the script node's own content: raw parameter definitions plus the silent
     * and syncok flags.
     */
    private static class ND {
        byte[] parameters;
        boolean silent;
        boolean syncok;
    }

    private WebForm.NodeData<ND,IOException> node;
    private byte[] pbindings;
    private WebScript.ScriptType scriptType;

    public WebScriptLauncher(int id, int options, WebComponentContainer parent) {
        super(id, parent,false);
        // Only bit 1 matters, so options 3 selects browser-side and options 2 selects server-side.
        scriptType = (options & SSSCRIPT_OPTION_JS) == SSSCRIPT_OPTION_JS ? WebScript.ScriptType.ST_BROWSER_SIDE : WebScript.ScriptType.ST_SERVER_SIDE;
    }

    @Override
    protected void loadTag(TaggedReader reader) throws IOException {
        switch (reader.getCurrentTag()) {
            case TAG_SS_SCRIPT_NODE:
                node=new WebForm.NodeData<ND, IOException>(reader.getNodeID()) {
                    protected ND read(Node node) throws IOException {
                        ND result=new ND();
                        TaggedReader reader=new TaggedReader(((BasicNode)node).getContent());
                        while (reader.next()) {
                            switch (reader.getCurrentTag()) {
                                case TAG_SS_TASK_MODE:
                                    // A task mode above 1 makes the launch silent, and only close
                                    // mode 2 sets syncok.
                                    result.silent=reader.getInt()>1;
                                    break;
                                case TAG_SS_CLOSE_MODE:
                                    result.syncok=reader.getInt()==2;
                                    break;
                                case 152: // parameter data sub-stream of the script node
                                    // As in WebLauncher, takes the first tag-153 entry of each 152
                                    // sub-stream, so a later block with one wins.
                                    TaggedReader r=reader.getSubStreamReader();
                                    while (r.next())
                                        if (r.getCurrentTag()==153) {
                                            result.parameters=r.getSubStreamData();
                                            break;
                                        }
                                    break;
                            }
                        }
                        return result;
                    }
                };
                break;
            case TAG_SS_SCRIPT_PARAMS:
                pbindings=reader.getSubStreamData(); break;
            default:
                super.loadTag(reader);
                break;
        }
    }

    public void generate(Appendable out, String pad, WebForm.Task task) throws IOException {
        // Browser-side scripts are given through getScriptModuleText instead of a constructor
        // call.
        if (scriptType!=WebScript.ScriptType.ST_SERVER_SIDE) return;
        out
            .append(pad)
            .append("components[").append(Integer.toString(id)).append("] = new WebScriptLauncher({id:").append(Integer.toString(id));
        out.append(",ownerId:").append(NumberConverter.doubleToString(getOwnerId()));

        // Without a loaded node tag, the call has only id and ownerId.
        if (node!=null) {
            ND nd=node.fetch();
            out
                   .append(",node:").append(Long.toString((long)node.id))
                   .append(",silent:").append(Boolean.toString(nd.silent))
                   .append(",syncok:").append(Boolean.toString(nd.syncok));

            StringBuilder   params=new StringBuilder()
                    ,pbinds=new StringBuilder();
            if (nd.parameters!=null) {
                ParametersList plist=new ParametersList();
                plist.load(task.getConstants(),new TaggedReader(nd.parameters),task.getHost());

                if (pbindings!=null)
                    plist.loadParametersBindings(task.getParameters(),task.getConstants(),new TaggedReader(pbindings));

                generateParametersTo(getOwnerId(),params,plist,"\n\t\t"+pad);
                // Always passes true, matching the WebLauncher default.
                generateParametersBindingsTo(pbinds,plist,"datamodel._datasources", "\n\t\t"+pad, true, null);
            }

            if (params.length()>0)
                out.append('\n').append(pad).append("\t,parameters:{")
                        .append(params)
                        .append('\n').append(pad).append("\t}");
            if (pbinds.length()>0)
                out.append('\n').append(pad).append("\t,p_bindings:{")
                        .append(pbinds)
                        .append('\n').append(pad).append("\t}");
        }
        out.append('\n').append(pad).append("});\n");
    }

    public void appendUsedDirectoriesTo(DatasourceUsage.Scanner out) throws IOException {
        if (pbindings!=null)
            out.appendPBindings(this,new TaggedReader(pbindings));
    }

    @Override
    public WebScript.ScriptType getScriptType() { return scriptType; }

    @Override
    public String getScriptModuleText() {
        // Returns null for server-side scripts, "" when there is no node or the id is 0, null when
        // the node is missing or not a SCRIPT node, and otherwise the content decoded with the
        // ANSI charset.
        if (scriptType!=WebScript.ScriptType.ST_BROWSER_SIDE) return null;
        if (node==null||node.id==0d) return "";

        // The local variable shadows the field, so the field is reached as this.node.
        Node node=MtdEngine.getNode(this.node.id); if (node==null) return null;
        // only script module nodes carry browser-side source
        if (node.getType()!=NodeType.SCRIPT) return null;

        byte[] content = MtdEngine.getNodeContent(this.node.id);
        // Empty or null content yields "" instead of null, so it cannot be mistaken for a missing
        // node.
        return content==null||content.length==0?"":new String(content, TaggedWriter.ANSI);
    }

    /**
     * The module name is the component's own name, not the script node's name.
     */
    @Override public String getScriptModuleName() { return name; }

}
