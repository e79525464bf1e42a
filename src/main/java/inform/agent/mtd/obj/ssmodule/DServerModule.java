/*
 * Reads, writes and rebuilds a server module page with an onExecute string, a memory limit, two
 * enum modes and a script. The binary form extends the base page's tagged stream: loadTag receives
 * the tags the base does not handle, and storeTaggedContent appends this module's tags after the
 * base content. storeTextContent writes a script-shaped text in four named regions in a fixed
 * order: parameters, components, module properties and the raw script. DslRuntimeServerModule
 * evaluates regions with these names. It passes the resulting values to the create methods, which
 * copy them back into the datamodel parameters, this object's properties and the script.
 */
package inform.agent.mtd.obj.ssmodule;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DServerSideComponents;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;

public class DServerModule extends DServerSideExecutablePage {
    public DServerModule() {
        super("MtdServer");

        components.setStorable(false);
    }

    @Override
    protected void loadTag(int tag, TaggedReader in) throws IOException {
        // The base loadTaggedContent has already handled tags 1, 2 and 152, so only the remaining
        // tags reach this method. Any tag not listed here is loaded into the object returned by
        // addUnhandled.
        switch (tag) {
            case 3 -> onExecute.loadTaggedContent(in);
            case 4 -> mode.loadTaggedContent(in);
            case 5 -> closeMode.loadTaggedContent(in);
            case 13 -> memoryLimit.setValue((int) in.getUnsignedInt());
            default -> addUnhandled().loadTaggedContent(in);
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // The base content comes first in the stream: the tag 150 marker, the script, the
        // datamodel and the components. This module's own tags follow it.
        super.storeTaggedContent(out);

        // onExecute is written in every case. The other three fields are written only when they
        // differ from their default or are non-empty. A stream without those tags leaves them at
        // the values set when the fields were built.
        onExecute.storeTaggedContentAs(3, out);
        if (!mode.isDefault()) {
            mode.storeTaggedContentAs(4, out);
        }
        if (!closeMode.isDefault()) {
            closeMode.storeTaggedContentAs(5, out);
        }
        if (!memoryLimit.isEmpty()) {
            memoryLimit.storeTaggedContentIf(13, out);
        }
        out.flush();
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        // Every call below receives 0, whatever textOptions value the caller passed.
        textOptions = 0;

        addNewLineIfNeed(textOptions, out).append("//#region ").append("SERVER PARAMETERS").append("\n");
        // With no parameters, the output reads "const parameters = \n[" followed by "];".
        out.append("const ").append("parameters").append(" = \n[");
        datamodel.getParameters().storeTextContentProperties(textOptions, out, 1);
        addNewLineIfNeed(textOptions, out).append("];\n\n");
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("SERVER PARAMETERS").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("SERVER COMPONENTS").append("\n");
        DServerSideComponents.storeNamedComponents(out, components.getProperties()).append('\n');
        // SERVER_COMPONENTS
        int itemCount = 0;
        StringBuilder props = new StringBuilder();
        // A component is skipped if it is not storable, not scriptable, or has prop option 2 while
        // still at its default. A comma goes before each kept item except the first, so three kept
        // items produce two commas.
        for (DProperty p : components.getProperties()) {
            if (!p.isStorable() || !p.scriptable() || (p.checkPropOptions(2) && p.isDefault()))
                continue;
            if (itemCount != 0) {
                props.append(',');
            }
            itemCount++;
            p.storeTextContent(textOptions, props, level + 1, false);
        }
        // If nothing was kept, the compact one-line form "const components = [];" is written
        // instead of a bracketed list.
        if (itemCount != 0) {
            addNewLineIfNeed(textOptions, out).append("const ").append("components").append(" = \n[")
                    .append(props);
            addNewLineIfNeed(textOptions, out).append("];\n");
        } else {
            out.append("const ").append("components").append(" = [];\n");
        }
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("SERVER COMPONENTS").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("SERVER PROPS").append("\n");
        props = new StringBuilder();
        // The properties go into a separate buffer so that the count can choose the call form. A
        // count of 0 yields "MtdServer.serverModule();". Otherwise the text is
        // "MtdServer.serverModule\n({" followed by the properties and "});".
        int propCount = storeTextContentProperties(textOptions, props, level + 1);
        out.append("const ").append("serverModule").append(" = ").append("MtdServer.serverModule");
        if (propCount != 0) {
            out.append("\n({").append(props);
            addNewLineIfNeed(textOptions, out);
            out.append("});");
        } else {
            out.append("();");
        }
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("SERVER PROPS").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("SERVER SCRIPT").append("\n");
        // The script is appended as-is, with no escaping. The runtime later extracts this region's
        // text instead of evaluating it.
        out.append(script.getValue());
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("SERVER SCRIPT").append("\n");

        return 100;
    }

    /**
     * A DParameters value is assigned into the datamodel's parameters. A NativeArray is loaded as
     * a script value. Any other value, including null, leaves the parameters unchanged.
     */
    public void createParametersJavaScriptObject(Object jsParameters, ArrayList<DProperty> publicIds) {
        DParameters parameters = datamodel.getParameters();

        assert parameters != null;

        if (jsParameters instanceof DParameters) {
            parameters.assign((DParameters) jsParameters);
        } else if (jsParameters instanceof NativeArray) {
            parameters.loadScriptValue(jsParameters);
        }
    }

    public void createPropsJavaScriptObjects(Object jsProps, String script) {
        // Properties are copied only when the evaluated props object is a DServerModule. The
        // script is set whether or not they are copied.
        if (jsProps instanceof DServerModule) {
            assign((DServerModule) jsProps);
        }
        this.script.setValue(script);
    }

    /**
     * These fields map to tags in loadTag and storeTaggedContent: onExecute is tag 3, mode is tag
     * 4, closeMode is tag 5 and memoryLimit is tag 13.
     */
    protected final DPropertyString onExecute = new DPropertyString(this, "onExecute",
            524290);
    protected final DPropertyInt memoryLimit = new DPropertyInt(this, "memoryLimit", 32770,
            0);
    protected final DPropertyEnum mode = new DPropertyEnum(this, "mode", 32770,
            0, null, SERVER_TASK_MODE_NAMES, SERVER_TASK_MODE_TITLES);
    protected final DPropertyEnum closeMode = new DPropertyEnum(this, "closeMode", 32770,
            0, null, SERVER_TASK_CLOSE_MODE_NAMES, SERVER_TASK_CLOSE_MODE_TITLES);
}
