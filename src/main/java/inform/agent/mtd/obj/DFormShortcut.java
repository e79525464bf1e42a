/*
 * Holds one keyboard shortcut inside a form: a keystroke code, an action and an onClick script
 * string. Unlike the form controls, its load reads only the value for the tag the reader is
 * already on, so the caller must drive the tag loop.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormShortcut extends DObject
{
	public DFormShortcut(DProperty owner)
	{
		super(owner, null, 32);
	}

    // handles only the reader's current tag
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        switch(in.getCurrentTag())
        {
        	case 24: keystroke.loadTaggedContent(in); break;
        	case 27: action.loadTaggedContent(in); break;
        	case 25: onClick.loadTaggedContent(in); break;
        	// Unknown tags are dropped here, not passed on to a superclass.
        	default: break;
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // The stored tags are 24, 25 and 27. No tag 26 is used.
        keystroke.storeTaggedContentAs(24, out);
        onClick.storeTaggedContentAs(25, out);
        action.storeTaggedContentAs(27, out);
    }
	
    protected final DPropertyInt keystroke = new DPropertyInt(this, "keystroke", 49152);
    protected final DPropertyAction action = new DPropertyAction(this, "action");
    protected final DPropertyString onClick = new DPropertyString(this, "onClick", 2097154);
}
