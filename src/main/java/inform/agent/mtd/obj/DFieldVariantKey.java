/*
 * Identifies a variant by a data-source id, a field id and a numeric field value, mapped to tags
 * 0x01, 0x02 and 0x03. Loading accepts them in any order until a zero tag, and storing writes them
 * in tag order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldVariantKey extends DObject {

    public DFieldVariantKey(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        // Unknown tags set nothing, and a tag absent from the stream leaves its property at the
        // default.
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case 0x01:
                    datasource.loadTaggedContent(in);
                    break;
                case 0x02:
                    field.loadTaggedContent(in);
                    break;
                case 0x03:
                    value.loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // These constants must match the literal case labels in loadTaggedContent, or stored data
        // will not load back into the same properties.
        final int Tag_VariantDatasourceID = 0x01;
        final int Tag_VariantFieldID = 0x02;
        final int Tag_VariantFieldValue = 0x03;

        datasource.storeTaggedContentAs(Tag_VariantDatasourceID, out);
        field.storeTaggedContentAs(Tag_VariantFieldID, out);
        value.storeTaggedContentAs(Tag_VariantFieldValue, out);
    }

    @Override
    public boolean isDefault() {
        for (DProperty p : properties) {
            if (!p.isDefault() && p.isStorable()) {
                return false;
            }
        }
        return true;
    }

    protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770);
    protected final DPropertyInt field = new DPropertyInt(this, "fieldID", 32770);
    protected final DPropertyDouble value = new DPropertyDouble(this, "value", 2);
}
