/*
 * Holds the list of field bindings for a search entry and reads and writes them as a tagged
 * stream. Loading walks the tags in order: tag 1 opens a new bind and loads its field, and the
 * content tags that follow fill in the most recently opened bind. Tag 13 loads the
 * nullableBindings flag, and unknown tags are kept as unhandled content. Storing writes
 * nullableBindings under tag 13 and then lets the bind array write itself. Whether the object
 * counts as default depends only on the bind array.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyValue;

import java.io.IOException;

public class DSearchFieldBinds extends DObject
{
    public DSearchFieldBinds(DSearchEntry object, String name)
    {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault()
    {
        // nullableBindings is not consulted, so a changed nullableBindings with no binds still
        // reports default.
        return binds.isDefault();
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        // Tracks the bind opened by the latest tag 1; while it is null, content tags 2, 4 and 7 to
        // 12 are read past and dropped.
        DSearchFieldBind bind = null;


        while (in.next())
        {
            switch (in.getCurrentTag())
            {
                case 1:
                    // bind
                    bind = new DSearchFieldBind(binds, (DSearchEntry) object);
                    // The bind is added to the array before its field is loaded, so it is kept
                    // even if later tags never fill it.
                    binds.add(bind);
                    bind.field.loadTaggedContent(in);
                    break;

                case 2:
                    // parameterBind
                    if (bind != null)
                    {
                        bind.parameterBind.loadTaggedContent(in);
                        // Each content tag clears ingnored, so a bind that only ever receives tag
                        // 1 keeps its initial ingnored state.
                        bind.ingnored = false;
                    }
                    break;

                case 4:
                    // fieldBind
                    if (bind != null)
                    {
                        bind.fieldBind.loadTaggedContent(in);
                        bind.ingnored = false;
                    }
                    break;

                case 7:
                    // valueInt
                    if (bind != null)
                    {
                        // Tags 7 to 11 all load the same value property and differ only in the
                        // type set just before loading; if a bind gets several of them, the last
                        // one decides both type and value.
                        bind.value.setType(DPropertyValue.Type.Integer);
                        bind.value.loadTaggedContent(in);
                        bind.ingnored = false;
                    }
                    break;

                case 8:
                    // valueDouble
                    if (bind != null)
                    {
                        bind.value.setType(DPropertyValue.Type.Double);
                        bind.value.loadTaggedContent(in);
                        bind.ingnored = false;
                    }
                    break;

                case 9:
                    // valueString
                    if (bind != null)
                    {
                        bind.value.setType(DPropertyValue.Type.String);
                        bind.value.loadTaggedContent(in);
                        bind.ingnored = false;
                    }
                    break;

                case 10:
                    // valueDate
                    if (bind != null)
                    {
                        bind.value.setType(DPropertyValue.Type.Date);
                        bind.value.loadTaggedContent(in);
                        bind.ingnored = false;
                    }
                    break;

                case 11:
                    // valueNull
                    if (bind != null)
                    {
                        bind.value.setType(DPropertyValue.Type.Null);
                        bind.value.loadTaggedContent(in);
                        bind.ingnored = false;
                    }
                    break;

                case 12:
                    // entryBind
                    if (bind != null)
                    {
                        bind.entryBind.loadTaggedContent(in);
                        bind.ingnored = false;
                    }
                    break;

                case 13:
                    // nullableBindings
                    nullableBindings.loadTaggedContent(in);
                    break;

                // Tag 14 is consumed without storing anything, so unlike unknown tags it is not
                // kept.
                case 0xE:
                    // ignored
                    break;

                default:
                    // Unknown tags go into an unhandled entry instead of being dropped.
                    addUnhandled().loadTaggedContent(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Written under tag 13, the same tag the loader reads it from, and ahead of the binds.
        nullableBindings.storeTaggedContentAs(0xD, out);
        binds.storeTaggedContent(out);
    }




    protected final DSearchFieldBindArray binds = new DSearchFieldBindArray(this, "binds");
    protected final DPropertyBool nullableBindings = new DPropertyBool(this, "nullableBindings", 8194, true);
}
