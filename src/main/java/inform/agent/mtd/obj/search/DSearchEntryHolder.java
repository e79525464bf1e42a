/*
 * Base object that keeps a reference to the search entry passed in, for subclasses to use.
 */
package inform.agent.mtd.obj.search;

import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

public class DSearchEntryHolder extends DObject {
	public DSearchEntryHolder(DProperty object, String name, int propOptions, DSearchEntry entry) {
		super(object, name, propOptions);
		this.entry = entry;
	}

	protected final DSearchEntry entry;
};
