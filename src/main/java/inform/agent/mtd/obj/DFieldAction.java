/*
 * Holds the caption, hint and four flags of a field action and maps them one-to-one onto tags 1 to
 * 6 of a tagged stream. Loading reads until tag 0; storing writes the same tags in ascending
 * order. isDefault reports whether every storable property still has its default value.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldAction extends DObject {

	protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
	protected final DPropertyString hint = new DPropertyString(this, "hint", 2097154);
	protected final DPropertyBool autoCheck = new DPropertyBool(this, "autoCheck", 32770);
	protected final DPropertyBool visible = new DPropertyBool(this, "visible", 32770);
	protected final DPropertyBool enable = new DPropertyBool(this, "enable", 32770);
	protected final DPropertyBool checked = new DPropertyBool(this, "checked", 32770);
	
	public DFieldAction(DProperty propertyOwner, String tag) {
		// No tag name is chosen here; the caller supplies it.
		super(propertyOwner, tag, 2);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		loadTagLoop: for(;;) {
			switch(in.getNextTag()) {
			// Tag 0 ends the loop; tags outside 1 to 6 match no case and set nothing.
			case 0: break loadTagLoop;
			case 1: caption.loadTaggedContent(in); break;
			case 2: hint.loadTaggedContent(in); break;
			case 3: autoCheck.loadTaggedContent(in); break;
			case 4: visible.loadTaggedContent(in); break;
			case 5: enable.loadTaggedContent(in); break;
			case 6: checked.loadTaggedContent(in); break;
			}
		}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException{
		caption.storeTaggedContentAs(1, out);
		hint.storeTaggedContentAs(2, out);
		autoCheck.storeTaggedContentAs(3, out);		
		visible.storeTaggedContentAs(4, out);
		enable.storeTaggedContentAs(5, out);
		checked.storeTaggedContentAs(6, out);
	}

	@Override
	public boolean isDefault() {
		// Non-storable properties are ignored; one storable property away from its default makes
		// the action non-default.
		for(DProperty p : properties) {
			if(!p.isDefault() && p.isStorable())
				return false;
		}
		return true;
	}

}
