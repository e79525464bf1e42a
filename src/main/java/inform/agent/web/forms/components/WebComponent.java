/*
 * Base of the web form component tree. Each component has an integer id, an optional parent
 * container, and a name and title read from a tagged stream. load hands each tag to loadTag, which
 * subclasses override; they chain back to it for tags they don't handle, so a new tag must be
 * caught before calling super. The static helpers write a parameter list into a caller-supplied
 * StringBuilder, either as JavaScript type descriptions or as value bindings.
 */
package inform.agent.web.forms.components;

import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.ScriptableValue;
import inform.agent.scripts.util.Binding;
import inform.agent.web.JSON;
import inform.agent.web.forms.WebForm;

import java.io.IOException;

public abstract class WebComponent implements IntegerHash.Entry
    {
    protected static final Constants DEFAULT_CONSTANTS = new Constants(0.0);
    private static final int TAG_SS_COMPONENT_NAME = 20;
    private static final int TAG_SS_COMPONENT_TITLE = 21;
    
    /**
     * Also returned by key(), so it identifies the component within an IntegerHash.
     */
    public final int id;
    public final WebComponentContainer parent;
    protected final boolean isSubComponent;
    protected String name;
    protected String title;
    
    public WebComponent(int id, WebComponentContainer parent, boolean isSubComponent) 
        {
        this.id = id;
        this.parent = parent;
        this.isSubComponent = isSubComponent;
        }
    public double getOwnerId()
        {
        // Delegates up the parent chain. At the root, with no parent, the result is 0.0 unless
        // some ancestor overrides this method.
        return parent == null ? 0.0 : parent.getOwnerId();
        }
    @Override
    public int key()
        {
        return id;
        }
    public String name()
        {
        return name;
        }
    public boolean isSubComponent()
        {
        return isSubComponent;
        }
    public String title()
        {
        return title;
        }
    
    public void load(TaggedReader reader) throws IOException
        {
        while (reader.next())
            loadTag(reader);
        }
    protected void loadTag(TaggedReader reader) throws IOException
        {
        // Tags other than name and title are silently ignored here, which ends the subclass
        // delegation chain.
        switch (reader.getCurrentTag())
            {
            case TAG_SS_COMPONENT_NAME:
                name = reader.getAnsi();
                break;
            case TAG_SS_COMPONENT_TITLE:
                title = reader.getString();
                break;
            }
        }
    /**
     * Emits nothing by default; subclasses write their own client-side statement.
     */
    public void generate(Appendable out, String pad, WebForm.Task task) throws IOException
        {
        }
    public static void generateParametersTo(double ownerId, StringBuilder to, ParametersList parameters, String pad)
        {
        // nc becomes true after the first entry, so commas go only between entries and an empty
        // list writes nothing.
        boolean nc = false;
        for (Parameter p : parameters.values())
            {
            if (nc) to.append(',');
            to.append(pad);
            nc = true;
            // For example, a parameter with id 4, type id 2 and name x starts as 4:{type:2,name:
            // followed by the JSON form of x. Each later key appears only when its value is set.
            to.append(p.getId()).append(":{type:").append(p.getDataType().getTypeId());
            if (!Strings.isVoid(p.getName()))
                to.append(",name:").append(JSON.toString(p.getName()));
            if (!Strings.isVoid(p.getCaption()))
                to.append(",caption:").append(JSON.toString(p.getCaption()));
            if (p.getFormatId() != 0)
                to.append(",format:").append(JSON.toString(p.getFormatId()));
            if (p.getDataType() == DataType.METATREE_NODE)
                to.append(",filter:").append(JSON.toString(p.metadataFilter()));
            double ref = p.refTableId();
            if (ref != 0.0)
                {
                // The table id is a double cast to long, which drops any fraction. For example,
                // ref 12.0 and field 3 give ,directory:{table:12,field:3, followed by the optional
                // display and then the ownerId.
                to.append(",directory:{table:").append((long) ref).append(",field:").append(p.fieldAssoc());
                int sf = p.selectedField();
                if (sf != 0)
                    to.append(",display:").append(sf);
                to.append(",ownerId:").append(NumberConverter.doubleToString(ownerId));
                to.append('}');
                }
            if (p.oneValue()) to.append(",oneValue:true");
            if (p.notNull()) to.append(",notNull:true");
            if (p.hidden()) to.append(",hidden:true");
            if (p.returnValue()) to.append(",retval:true");
            to.append('}');
            }
        }
    public static void generateParametersBindingsTo(StringBuilder to, ParametersList parameters, String datasourcesVar, String pad, boolean force, IntegerSet deps)
        {
        boolean nc = false;
        for (Parameter p : parameters.values())
            {
            // Unbound parameters are skipped unless force is set, and skipped ones add no comma.
            if (!force && !p.binded()) continue;
            if (nc) to.append(',');
            to.append(pad);
            nc = true;
            to.append(p.getId()).append(':');
            // Checked in order: a nonzero source control id wins, then the internal value's type.
            // The parameter's own ignored flag counts only when the value is not a Binding,
            // Parameter or ScriptableValue.
            if (p.souCtrlID() != 0)
                to.append("new DM.CBind(").append(p.souCtrlID()).append(')');
            else
                {
                Object v = p.getInternalValue();
                if (v instanceof Binding)
                    {
                    Binding b = (Binding) v;
                    // deps may be null; when given, it collects the datasource id of each Binding
                    // written.
                    if (deps != null) deps.add(b.getDatasourceId());
                    to.append("new DM.CBind(").append(b.getDatasourceId()).append(',').append(b.getFieldId()).append(')');
                    }
                else if (v instanceof Parameter)
                    {
                    Parameter b = (Parameter) v;
                    // Refers to the field with the other parameter's id in entry -1 of the named
                    // datasources variable.
                    to.append(datasourcesVar).append("[-1]._fbyid[").append(b.getId()).append(']');
                    }
                else if (v instanceof ScriptableValue)
                    {
                    ScriptableValue sv = (ScriptableValue) v;
                    if (sv.getIsIgnored())
                        to.append("DM.ALLVAL");
                    else
                        to.append(JSON.toString(sv.getRawValue()));
                    }
                else if (p.getIsIgnored())
                    to.append("DM.ALLVAL");
                else
                    to.append(JSON.toString(v));
                }
            }
        }
    }
