/*
 * Stores a table reference and a field of that table under tags 1 and 2. The field property is
 * built with the table reference as its last argument. Both are written only when the object is
 * not default, and unknown tags are skipped on load.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyField;
import inform.agent.mtd.obj.DPropertyNodeRef;

import java.io.IOException;

public class DTableFieldPeriodicStorage extends DObject {
    public DTableFieldPeriodicStorage(DProperty object, String name, DTable tableStruct) {
        super(object, name, 2);
        this.struct = tableStruct;
    }

    @Override
    public boolean isDefault() {
        // Because && binds tighter than ||, the object counts as default when the struct has no
        // periodic storage, or when both table and field are default. For example, a non-empty
        // periodicStorage with a table set but a default field is not default, so it is written.
        return (struct.periodicStorage.isEmpty() || table.isDefault() && field.isDefault());
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    table.loadTaggedContent(in);
                    break;
                    
                case 2:
                    field.loadTaggedContent(in);
                    break;
                    
                default:               
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        if (isDefault()) {
            return;
        }
        table.storeTaggedContentAs(1, out);
        field.storeTaggedContentAs(2, out);
    }
    
    /**
     * This is the owning table structure, and it is read only by isDefault.
     */
    public final DTable struct;
    
    public final DPropertyNodeRef table = new DPropertyNodeRef(this, "table", 2);
    public final DPropertyField field = new DPropertyField(this, "field", 32770, table);
}
