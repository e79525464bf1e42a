/*
 * Holds Oracle-specific hints for a search entry: a join method chosen from ORACLE_JOIN_TYPE and
 * an index name. isDefault ignores non-storable properties, and storeTaggedContent writes joinType
 * as tag 1 and index as tag 2. DSearchEntry reads these same two tags back from its nested tag 17
 * stream.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DSearchEntryOracleOptions extends DObject {
	public DSearchEntryOracleOptions(DProperty object, String name) {
		super(object, name, 2);
	}

	public static final String ORACLE_JOIN_TYPE[] = { "default", "nestedLoop", "hash", "merge" };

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
		joinType.storeTaggedContentAs(1, out);
		index.storeTaggedContentAs(2, out);
	}

	protected final DPropertyEnum joinType = new DPropertyEnum(this, "joinType",
			32770, ORACLE_JOIN_TYPE);
	protected final DPropertyString index = new DPropertyString(this, "index", 2097154);
};
