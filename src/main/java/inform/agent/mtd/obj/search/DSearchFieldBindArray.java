/*
 * Holds the field bindings of a search entry. Storing writes each DSearchFieldBind in order with
 * no wrapper tag and skips other item types. New bindings are parented to this array's owner and
 * given the owner's owner as their entry.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DSearchFieldBindArray extends DArray {
	public DSearchFieldBindArray(DProperty object, String name) {
		super(object, name, 2);
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		for (DProperty property : properties) {
			if (property instanceof DSearchFieldBind) property.storeTaggedContent(out);
		}
	}

	@Override
	protected void doAssign(DItem source) {
		if (checkAssignType(source, getClass())) {
			for (DProperty sourceProperty : ((DSearchFieldBindArray) source).properties) {
				if (sourceProperty instanceof DSearchFieldBind) {
					DSearchFieldBind sourceBind = (DSearchFieldBind) sourceProperty;
					// The owner's owner must be a DSearchEntry; otherwise the cast throws
					// ClassCastException. The copy is rebuilt with this array's context rather
					// than the source's.
					DSearchFieldBind bind = new DSearchFieldBind(object, (DSearchEntry) object.object);
					bind.assign(sourceBind);
					properties.add(bind);
				}
			}
		}
	}

	@Override
	public DProperty loadScriptArrayItem(Object obj) {
		// A script item becomes a binding that shares the same owner and entry as the copies made
		// in doAssign.
		DSearchFieldBind item = new DSearchFieldBind(object, (DSearchEntry) object.object);
		item.loadScriptValue(obj);
		return item;
	}
};
