/*
 * Holds the client-side or server-side parameters of an object and reads them from a flat tagged
 * stream in which tag 1 opens each new parameter. Later tags fill that parameter's properties, its
 * list of values, its association path and its selected-field path. The class also keeps the set
 * of script names already taken, so names loaded through it stay unique. When written, the
 * collection puts out a tag 150 marker and then lets each parameter write itself.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.common.UniqueStrings;

import java.io.IOException;
import java.util.HashSet;

/**
 * Parameters collection.
 *
 */
@SuppressWarnings("serial")
public class DParameters extends DArray implements UniqueStrings
{
    /**
     * Says whether the parameters belong to client-side or server-side scripts.
     */
    public enum Kind
    {
        /** Parameter used in client-side scripts. */
        Client,

        /** Parameters used in server-side scripts. */
        Server
    }

    /**
     * Parameter kind.
     */
    protected final Kind kind;

    /**
     * The highest parameter ID read by loadTaggedContent so far.
     */
    @SuppressWarnings("unused")
    private int maxParamId = 0;

    /**
     * Passed to each default item that getDefaultArrayItem creates.
     */
    protected final String parameterDsl;

    public DParameters(DProperty parent, Kind kind, String parameterDsl)
    {
        super(parent, "parameters", 6);
        this.kind = kind;
        this.parameterDsl = parameterDsl;
    }

    /**
     * Find parameter object by its ID.
     *
     * @param paramId Parameter ID to search for.
     * @return Parameter object or null.
     */
    public DParameter findParameter(int paramId)
    {
        // A linear search that returns the first parameter with a matching ID, or null if none
        // matches. Items that are not DParameter are skipped.
        for (DProperty property : properties)
        {
            if (property instanceof DParameter)
            {
                DParameter parameter = (DParameter) property;
                if (parameter.id.value == paramId)
                {
                    return parameter;
                }
            }
        }
        return null;
    }

    /**
     * Script names that addUniqueString has accepted so far.
     */
    final HashSet<String> uniqueNames = new HashSet<>();

    /**
     * Returns the name and records it only if it is a valid simple script name that is not in the
     * set yet. Otherwise it returns an empty string. For example, adding "p1" twice gives "p1" the
     * first time and "" the second time.
     */
    @Override
    public String addUniqueString(String value)
    {
        // This method is for parameter script names.
        return isValidScriptNameSimple(value) && uniqueNames.add(value) ?
            value : "";
    }

    /**
     * Runs the same check as addUniqueString but records nothing.
     */
    @Override
    public boolean canAddUniqueString(String value)
    {
        // This method is for parameter script names.
        return isValidScriptNameSimple(value) && !uniqueNames.contains(value);
    }

    @Override
    public boolean isTextNameStorable()
    {
        return true;
    }

    @Override
    public StringBuilder storeTextName(StringBuilder out)
    {
        // The text name is just this collection's name, which the constructor sets to
        // "parameters".
        return out.append(name);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        // param is the parameter that later tags apply to. pathItem is the association path item
        // most recently added, which tag 18 fills. selItem is the selected-field path item most
        // recently added, which tag 30 fills. Apart from tag 1 and an unmatched tag 19, any known
        // tag read before the first tag 1 throws IllegalStateException.
        DParameter param = null;
        DFieldPathItem pathItem = null;
        DFieldPathItem selItem = null;

        while (in.next())
        {
            switch (in.getCurrentTag())
            {
            case 1:
                // The payload is read as two little-endian ints: the ID at offset 0 and the data
                // type at offset 4.
                in.checkCurrentTag(1, 8);
                byte[] raw = in.getRaw();
                int offset = 0;

                param = new DParameter(this);
                properties.add(param);

                param.id.value = LittleEndian.getInt(raw, offset);
                offset += 4;

                param.dataType.value = LittleEndian.getInt(raw, offset);

                if (maxParamId < param.id.value)
                {
                    maxParamId = param.id.value;
                }

                break;

            case 16:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                // Passes this collection as the UniqueStrings registry, so the script name is
                // checked against the names already loaded.
                param.scriptName.loadScriptName(this, in);
                break;

            case 2:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.caption.loadTaggedContent(in);
                break;

            case 41:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                // The display expression is read from a nested stream reader, not from the current
                // one.
                param.displayExpression.loadTaggedContent(in.getStreamReader());
                break;

            case 3:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.format.loadTaggedContent(in);
                break;

            case 32:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.associateDatasource.loadTaggedContent(in);
                break;

            case 18:
                // Tag 18 fills the field of the association path item that the latest tag 4 or tag
                // 19 created.
                if (param != null && pathItem != null)
                {
                    pathItem.field.loadTaggedContent(in);
                }
                else
                {
                    throw new IllegalStateException();
                }
                break;

            case 9:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.dateFunction.loadTaggedContent(in);
                break;

            case 15:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                // Tag 15 empties the value list. Tags 10 to 14 and 38 each then append one value:
                // an int, a double, a string, a date, a null or raw bytes.
                param.values.value.clear();
                break;

            case 10:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.values.value.add(in.getInt());
                break;

            case 11:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.values.value.add(in.getDouble());
                break;

            case 12:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.values.value.add(in.getString());
                break;

            case 13:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                // The date is decoded using Core.serverTimeZoneHost.
                param.values.value.add(in.getDate(Core.serverTimeZoneHost));
                break;

            case 14:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.values.value.add(null);
                break;

            case 17:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.constant.loadTaggedContent(in);
                break;

            case 4:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                // Each tag 4 appends another step to the parameter's association path and loads
                // that step's table.
                pathItem = new DFieldPathItem(param.association);
                param.association.properties.add(pathItem);
                pathItem.table.loadTaggedContent(in);
                break;

            // The peek happens before the null check. So a tag 19 that is not followed by 151 is
            // pushed back and skipped even when no parameter is open yet.
            case 19:
                // Only a following tag 151 carries the association table
                if (in.getNextTag() != 151)
                {
                    in.tagback();
                    continue;
                }
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                pathItem = new DFieldPathItem(param.association);
                param.association.properties.add(pathItem);
                pathItem.table.loadTaggedContent(in);
                break;

            case 33:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.associateField.loadTaggedContent(in);
                break;

            case 6:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.hidden.loadTaggedContent(in);
                break;

            case 7:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.ignored.loadTaggedContent(in);
                break;

            case 8:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.group.loadTaggedContent(in);
                break;

            case 39:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                // Tag 39 carries no value and sets storeKind to 1. Tag 42 loads an explicit value,
                // and if both tags appear, the one read last wins.
                param.storeKind.value = 1;
                break;

            case 42:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.storeKind.loadTaggedContent(in);
                break;

            case 34:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                // Each tag 34 appends one more node type entry to the parameter.
                DPropertyInt intProp = new DPropertyInt(
                    param.nodeTypes, null, 32800);
                param.nodeTypes.properties.add(intProp);
                intProp.loadTaggedContent(in);
                break;

            case 25:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                // If tag 151 follows, node is loaded a second time from that entry. If not, the
                // peeked tag is pushed back so the loop handles it.
                param.assocForm.node.loadTaggedContent(in);
                if (in.getNextTag() == 151)
                {
                    param.assocForm.node.loadTaggedContent(in);
                }
                else
                {
                    in.tagback();
                }
                break;

            case 27:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.assocForm.datasource.loadTaggedContent(in);
                break;

            case 28:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.assocForm.field.loadTaggedContent(in);
                break;

            case 29:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.assocForm.control.loadTaggedContent(in);
                break;

            case 26:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                // The parameters of the associated form are read from their own sub-stream.
                param.assocForm.parameters.loadTaggedContent(
                    in.getSubStreamReader());
                break;

            case 31:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                // Each tag 31 adds a new step to the selected-field path and loads its table. It
                // then uses the same optional 151 follow-up that tag 25 uses.
                selItem = new DFieldPathItem(param.selectedField);
                param.selectedField.properties.add(selItem);
                selItem.table.loadTaggedContent(in);
                if (in.getNextTag() == 151)
                {
                    selItem.table.loadTaggedContent(in);
                }
                else
                {
                    in.tagback();
                }
                break;

            case 30:
                // Tag 30 fills the field of the selected-field step that the latest tag 31
                // created.
                if (param != null && selItem != null)
                {
                    selItem.field.loadTaggedContent(in);
                }
                else
                {
                    throw new IllegalStateException();
                }
                break;

            case 40:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.withFileDialog.loadTaggedContent(in);
                break;

            case 36:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.associationActualPointParam.loadTaggedContent(in);
                break;

            case 37:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.returning.loadTaggedContent(in);
                break;

            case 38:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.values.value.add(in.getRaw());
                break;

            case 20:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.notAssigned.loadTaggedContent(in);
                break;

            case 21:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.param.loadTaggedContent(in);
                break;

            case 23:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.singleValue.loadTaggedContent(in);
                break;

            case 22:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.notNull.loadTaggedContent(in);
                break;

            case 43:
                if (param == null)
                {
                    throw new IllegalStateException();
                }
                param.notes.loadTaggedContent(in);
                break;

            // Unknown tags are ignored.
            default:
                break;
            }
        }
    }

    @Override
    protected void doAssign(DItem source)
    {
        // Deep-copies each source parameter into a new one owned by this collection and appends
        // the copies. Items of any other type are skipped.
        if (checkAssignType(source, getClass()))
        {
            for (DProperty sourceProperty : ((DParameters) source).properties)
            {
                if (checkAssignType(sourceProperty, DParameter.class))
                {
                    DParameter sourceParameter = (DParameter) sourceProperty;

                    DParameter parameter = new DParameter(this);
                    parameter.assign(sourceParameter);

                    properties.add(parameter);
                }
            }
        }
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
        // The object is returned as it is if it is a DParameter, and no copy is made. Any other
        // object gives null.
        if (checkAssignType(obj, DParameter.class))
        {
            return (DParameter) obj;
        }
        return null;
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // A default collection writes nothing. Otherwise a tag 150 with no payload comes first,
        // followed by each parameter's own tags.
        if (isDefault())
        {
            return;
        }

        out.putEmpty(150);

        for (DProperty p : properties)
        {
            if (p instanceof DParameter)
            {
                DParameter parameter = (DParameter) p;
                parameter.storeTaggedContent(out);
            }
        }
    }

    @Override
    public DProperty getDefaultArrayItem()
    {
        // The default item has no parent and is always of kind Client, whatever the kind of this
        // collection.
        return new DParameter(null, Kind.Client, parameterDsl);
    }
}
