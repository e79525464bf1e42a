/*
 * Groups database hints for a search entry; only the Oracle options are written, straight into the
 * caller's stream with no wrapper tag.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DSearchEntryDatabaseOptions extends DObject {
	public DSearchEntryDatabaseOptions(DProperty object, String name) {
		super(object, name, 2);
	}

	@Override
	public boolean isDefault() {
		for (DProperty p : properties) {
			if (!p.isDefault())
				if (p.isStorable()) return false;
		}
		return true;
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		oracle.storeTaggedContent(out);
	}

	final DSearchEntryOracleOptions oracle = new DSearchEntryOracleOptions(this, "oracle");
};
