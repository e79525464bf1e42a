/*
 * Holds one smart field mapping of uid, field id and field name, read from and written to tags 1,
 * 2 and 3. It reports itself as default when no storable property has been changed.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSmartFieldMap extends DObject {
    public DSmartFieldMap(DProperty parent, String name) {
        super(parent, name, 2);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        loop: while (true) {
            int tag = in.getNextTag();
            switch (tag) {
            // Reading stops at tag 0; tags other than 1 to 3 have no case here and load nothing.
            case 0: break loop;
            case 1: // uid
                uid.loadTaggedContent(in);
                break;
            case 2: // field id
                field.loadTaggedContent(in);
                break;
            case 3: // field name
                fieldName.loadTaggedContent(in);
                break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        uid.storeTaggedContentAs(1, out);
        field.storeTaggedContentAs(2, out);
        fieldName.storeTaggedContentAs(3, out);
    }

    @Override
    public boolean isDefault() {
        // Properties that are not storable are ignored, so a changed but non-storable value still
        // counts as default.
        for (DProperty p : properties) {
            if (!p.isDefault() && p.isStorable())
                return false;
        }
        return true;
    }

    protected final DPropertyInt uid = new DPropertyInt(this, "uid", 32770);
    protected final DPropertyInt field = new DPropertyInt(this, "fieldID", 32770);
    protected final DPropertyString fieldName = new DPropertyString(this, "fieldName", 2097154);
}
