/*
 * One sort key of a search: an entry, a field resolved against that entry, and a direction from
 * SORT_DIRECTION_NAMES, read and written directly by DSearchSorting.
 */
package inform.agent.mtd.obj.search;

import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;

public class DSearchSortField extends DObject {

    public DSearchSortField(DProperty object) {
        super(object, null, 32);
    }

    protected final DPropertySearchEntry entry = new DPropertySearchEntry(this, "entry");
    /**
     * The field property is given the entry property, which links the field to the entry above.
     */
    protected final DPropertySearchField fieldId = new DPropertySearchField(this, "field", 0, entry);
    protected final DPropertyEnum direction = new DPropertyEnum(this, "direction", 33280, SORT_DIRECTION_NAMES);
}
