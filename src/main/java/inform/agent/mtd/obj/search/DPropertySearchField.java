/*
 * Integer property holding a field or parameter id within a search, whose comment is resolved to a
 * readable caption. The table to look the field up in comes from a fixed entry, or from an entry
 * whose id sits in a companion property. The Parameter kind instead resolves the value against the
 * enclosing search's parameters.
 */
package inform.agent.mtd.obj.search;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;

public class DPropertySearchField extends DPropertyInt
{ 
    public enum Kind
    {
        Generic,
        Field,
        Parameter
    };

    /**
     * Set to Generic by the entry-based constructors; in getComment only Parameter takes a branch
     * of its own, and Field goes through the same table lookup as Generic.
     */
    protected final Kind kind;
    protected final DSearchEntry entry;
    /**
     * Property whose value is the entry id; it is read each time a comment is built, so the
     * comment follows later changes to it.
     */
    protected final DPropertyInt entryId;

    public DPropertySearchField( DProperty object, String name, int propOption, DPropertyInt entryId  )
    {
        super ( object, name, 0x8000 | propOption );
        this.kind = Kind.Generic;
        this.entry = null;
        this.entryId = entryId;
    }

    public DPropertySearchField( DProperty object, String name, int propOption, DSearchEntry entry )
    {
        super ( object, name, 0x8000 | propOption );
        this.kind = Kind.Generic;
        this.entry = entry;
        this.entryId = null;
    }

    public DPropertySearchField( DProperty object, String name, int propOption, Kind kind )
    {
        super ( object, name, 0x8000 | propOption );
        this.kind = kind;
        this.entry = null;
        this.entryId = null;
    }

    @Override
    protected String getComment()
    {
        if ( value != 0 )
        {
            // Zero stands for 'no table' when no entry can be resolved, which skips the field
            // lookup and yields '???'.
            double tableId = 0;
            if ( this.entry != null )
            {
                tableId = this.entry.tableId;
            }
            else if ( entryId != null )
            {
                DSearchEntryContainer container = DSearch.findEntryContainer ( this );
                if ( container != null )
                { 
                    DSearchEntry entry = container.findEntry ( entryId.getValue () );
                    if ( entry != null )
                    {
                        tableId = entry.tableId;
                    }
                }
            }
            else if ( kind == Kind.Parameter )
            {
                DParameter parameter = DSearch.findSearchParameter ( this, value );
                if ( parameter != null )
                {
                    return parameter.getComment ();
                }
            }
            if ( tableId != 0 )
            {
                TableDescriptor table = TableDescriptor.getIfExists ( tableId );
                if ( table != null )
                { 
                    FieldDescriptor field = table.getFieldDescriptor ( value );
                    if ( field != null )
                    {
                        String n = field.getIdent ();
                        if ( !Strings.isVoid ( n ) )
                            return field.getCaption () + " [" + n + "]";
                        else
                            return field.getCaption ();
                    }
                }
            }
            return "???";
        }
        return null;
    }

}
