/*
 * Describes periodic storage for a table. It holds a referenced table and three fields of that
 * table: a reference field, a begin date field and an end date field. All four are read and
 * written under tags 1 to 4, and unknown tags are skipped on load. storeTaggedContent itself has
 * no default check, so it asks every property to write on each store.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyField;
import inform.agent.mtd.obj.DPropertyNodeRef;

import java.io.IOException;

public class DTablePeriodicStorage extends DObject {
    public DTablePeriodicStorage(DProperty object) {
        super(object, null, 32);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    table.loadTaggedContent(in);
                    break;
                    
                case 2:
                    referenceField.loadTaggedContent(in);
                    break;
                    
                case 3:
                    beginDateField.loadTaggedContent(in);
                    break;
                    
                case 4:
                    endDateField.loadTaggedContent(in);
                    break;
                    
                default:               
            }
        }        
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // The table reference is written first under tag 1, followed by its three fields.
        table.storeTaggedContentAs(1, out);
        referenceField.storeTaggedContentAs(2, out);
        beginDateField.storeTaggedContentAs(3, out);
        endDateField.storeTaggedContentAs(4, out);
    }
    
    public final DPropertyNodeRef table = new DPropertyNodeRef(this, "table", 2);
    /**
     * Each field is built with the table reference as its last argument, so all three relate to
     * the same referenced table.
     */
    public final DPropertyField referenceField = new DPropertyField(this, "referenceField", 2, table);
    public final DPropertyField beginDateField = new DPropertyField(this, "beginDateField", 2, table);
    public final DPropertyField endDateField = new DPropertyField(this, "endDateField", 2, table);
}
