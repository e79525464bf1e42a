/*
 * Holds a search's sort keys and converts them to and from a tagged stream of triples: entry (1),
 * field (2), direction (3). A key joins the list only when its direction tag arrives. Unknown tags
 * are kept as unhandled items.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DSearchSorting extends DArray {

    public DSearchSorting(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault() {
        // The array counts as default only when option 2 is set and it holds no items.
        return checkPropOptions(2) && properties.isEmpty();
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        DSearchSortField field = null;

        while (in.next()) {
            switch (in.getCurrentTag()) {
            // A new tag 1 replaces any pending key, so in the stream 1, 2, 1, 2, 3 only the second
            // key is kept.
            case 1: // Entry
                field = new DSearchSortField(this);
                field.entry.loadTaggedContent(in);
                break;
            case 2: // Field ID
                if (field != null)
                    field.fieldId.loadTaggedContent(in);
                break;
            case 3: // direction
                if (field != null) {
                    field.direction.loadTaggedContent(in);
                    // Only the direction tag commits the pending key; a key whose direction never
                    // arrives is dropped.
                    properties.add(field);
                    field = null;
                }
                break;
            default:
                // Unknown tags are stored via addUnhandled, so they are not lost when reading.
                addUnhandled().loadTaggedContent(in);
            }
        }
    }

    /**
     * Returns null when the list is empty or its last item is not a sort key.
     */
    public DSearchSortField lastField() {
        if (!properties.isEmpty()) {
            DProperty p = properties.get(properties.size() - 1);
            if (p instanceof DSearchSortField)
                return (DSearchSortField)p;
        }
        return null;
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        DSearchSortField item = new DSearchSortField(this);
        item.loadScriptValue(obj);
        return item;
    }

    @Override
    protected void doAssign(DItem source) {
        if (checkAssignType(source, getClass())) {
            for (DProperty sourceProperty : ((DSearchSorting)source).properties) {
                // Source items that are not sort keys are skipped, and copies are appended after
                // any existing keys.
                if (checkAssignType(sourceProperty, DSearchSortField.class)) {
                    DSearchSortField sourceField = (DSearchSortField)sourceProperty;
                    DSearchSortField field = new DSearchSortField(this);
                    field.assign(sourceField);
                    properties.add(field);
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (DProperty p : properties) {
            if (p instanceof DSearchSortField) {
                DSearchSortField field = (DSearchSortField)p;
                // Writes tags 1, 2 and 3 in the order loadTaggedContent needs to rebuild and
                // commit each key.
                field.entry.storeTaggedContentAs(1, out);
                field.fieldId.storeTaggedContentAs(2, out);
                field.direction.storeTaggedContentAs(3, out);
            }
        }
    }
}
