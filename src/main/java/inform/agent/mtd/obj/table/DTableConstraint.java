/*
 * A table constraint with an id, a caption and a list of field references bound to its table.
 * Storing writes the id as tag 1, the caption as tag 2 and each field as tag 3.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DTableConstraint extends DObjectWithTable {
    public DTableConstraint(DProperty object, DTable table) {
        super(object, null, 32, table);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        id.storeTaggedContentAs(1, out);
        caption.storeTaggedContentAs(2, out);
        fields.storeFields(3, out);
    }

    public final DPropertyInt id = new DPropertyInt(this, "id", 32768);
    public final DPropertyString caption = new DPropertyString(this, "caption", 2097152);
    /**
     * Field initializers run after the super constructor returns, so table is already set when
     * this list is built.
     */
    public final DPropertyTableFields fields  = new DPropertyTableFields(this, "fields", table);
}
