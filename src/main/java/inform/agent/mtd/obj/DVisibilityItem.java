/*
 * A visibility item with two integer properties that counts as default unless some property in its
 * properties list is both storable and not at its default.
 */
package inform.agent.mtd.obj;

public class DVisibilityItem extends DObject {
	protected final DPropertyInt tlbValue = new DPropertyInt(this, "tlbValue", 32770, -1);
	
	protected final DPropertyInt tlbCurrentTag = new DPropertyInt(this, "tlbCurrentTag", 32770, -1);

	public DVisibilityItem(DProperty object) {
		super(object, null, 32);
	}

	@Override
	public boolean isDefault() {
		for (DProperty p : properties)
			if (!p.isDefault() && p.isStorable())
				return false;
		return true;
	}

}
