/*
 * Integer property holding the id of a search entry; its comment is built from that entry as found
 * in the nearest enclosing entry container.
 */
package inform.agent.mtd.obj.search;

import inform.adt.Strings;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;

public class DPropertySearchEntry extends DPropertyInt
{
    public DPropertySearchEntry( DProperty object, String name )
    {
	    this( object, name, 0 );
    }

    public DPropertySearchEntry( DProperty object, String name, int propOption )
    {
        super ( object, name, 0x8000 | propOption );
    }

    @Override
    protected String getComment()
    {
        // Zero means no entry is selected, so no comment is shown at all.
        if ( value == 0 )
            return null;
        DSearchEntryContainer container = DSearch.findEntryContainer ( this );
        DSearchEntry entry = container != null ? container.findEntry ( value ) : null;
        if ( entry != null )
        {
            String caption = entry.description.getValue ();
            if ( Strings.isVoid ( caption ) && !entry.node.isEmpty () )
                caption = MtdEngine.tryGetNodeName ( entry.node.getValue () );
            // With a script name the result is 'caption [script]', with '???' standing in for a
            // void caption; e.g. description 'Clients' and script 'cl' give 'Clients [cl]'.
            if ( !Strings.isVoid ( entry.scriptName.getValue () ) )
            {
                if ( Strings.isVoid ( caption ) )
                    caption = "???";
                return caption + " [" + entry.scriptName.getValue () + "]";
            }
            else if ( !Strings.isVoid ( caption ) )
                return caption;
            
        }
        // Reached when no container or entry is found, or when both caption and script name are
        // void.
        return "???";
    }
}
