/*
 * Stores a binding point that takes one of three forms, chosen by bindType: a data-source and
 * field pair (1), a date value (2) or a field id (3). Loading reads a single tag and sets bindType
 * from it, and storing writes only the field group that matches the current bindType.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DActualPoint extends DObject {
    public DActualPoint(DProperty object, String name) {
        super(object, name, 0x2);
    }

    public boolean isDefault() {
        if(!checkPropOptions(0x2)) {
            return false;
        }

        for(DProperty p: properties) {
            if(!p.isDefault() && p.isStorable()) {
                return false;
            }
        }

        return bindType.value == 0 || checkPropOptions(2);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        // Only the first tag is read, and an empty reader or an unrecognized tag leaves bindType
        // and all fields unchanged.
        if (!in.next()) return;
        final int bindType = in.getCurrentTag();
        switch(bindType) {
            case 1:
                // The tag 1 payload is two little-endian ints, so the bytes 01 00 00 00 07 00 00
                // 00 give data source 1 and field 7.
                byte[] data = in.getStream().readAllBytes();
                refDatasourceId.value = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                refFieldId.value = ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                break;
            case 2:
                date.loadTaggedContent(in);
                break;
            case 3:
                fieldId.loadTaggedContent(in);
                break;
            default:
                return;
        }
        // Assigned last so that bindType changes only after a known tag's content has been read.
        this.bindType.value = bindType;
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // A bindType of 0, or any value outside 1 to 3, writes nothing.
        if (bindType.value == 1) {
            final ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(refDatasourceId.value);
            buffer.putInt(refFieldId.value);
            out.putRaw(1, buffer.array());
        } else if (bindType.value == 2) {
            date.storeTaggedContentAs(2, out);
        } else if (bindType.value == 3) {
            fieldId.storeTaggedContentAs(3, out);
        }
    }

    protected final DPropertyEnum bindType = new DPropertyEnum(this, "bindType", 32770, 0, null, PERIODIC_BIND_TYPES_NAMES, PERIODIC_BIND_TYPES_TITLES);
    protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32770, 0);
    protected final DPropertyDouble date = new DPropertyDouble(this, "date", 2, 0.0);
    protected final DPropertyInt refDatasourceId = new DPropertyInt(this, "refDatasourceId", 32770, 0);
    /**
     * Linked to refDatasourceId, the data source whose field this names.
     */
    protected DPropertyField refFieldId = new DPropertyField(this, "refFieldId", 32770, refDatasourceId);
}
