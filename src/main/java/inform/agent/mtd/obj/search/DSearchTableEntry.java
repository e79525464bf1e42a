/*
 * A search entry that reports the table kind of SearchEntry and inherits all other behaviour from
 * DSearchEntry.
 */
package inform.agent.mtd.obj.search;

import inform.agent.db.sql.engine.SearchEntry;
import inform.agent.mtd.obj.DProperty;

public class DSearchTableEntry extends DSearchEntry {

    public DSearchTableEntry(DProperty object, String name) {
        super(object, name);
    }

    @Override
    public int entryKind() {
        return SearchEntry.Kind.Table.typeId;
    }
}
