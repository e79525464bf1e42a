/*
 * Represents one filter condition of an index: a table field, an operation taken from
 * INDEX_CONDITION_KIND_NAMES, and a text value. It writes the field as tag 1, the operation as tag
 * 3 and the value as tag 2, which matches how DTableIndexConditions reads them.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyField;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DTableIndexCondition extends DObjectWithTable {
    public DTableIndexCondition(DProperty object, DTable table) {
        super(object, null, 32, table);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // A condition whose field value is 0 writes nothing, so it is not carried into the stream.
        if (field.getValue() == 0) {
            return;
        }

        // The field must come first because the reader starts a new condition on tag 1, and the
        // tags that follow attach to it.
        field.storeTaggedContentAs(1, out);
        operation.storeTaggedContentAs(3, out);
        // the value is only stored for operation 0
        if (operation.getValue() == 0) {
            value.storeTaggedContentAs(2, out);
        }
    }

    public final DPropertyField field = new DPropertyField(this, "field", 0, table);
    public final DPropertyEnum operation = new DPropertyEnum(this, "operation", 0, DTable.INDEX_CONDITION_KIND_NAMES);
    public final DPropertyString value = new DPropertyString(this, "value", 2097152);
}
