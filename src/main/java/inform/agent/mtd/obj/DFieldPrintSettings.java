/*
 * Holds a print width and height and maps them to the tagged stream elements 0x30 and 0x31, which
 * are read in any order until a zero tag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldPrintSettings extends DObject {

    public DFieldPrintSettings(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        // Unknown tags set neither property, and a tag missing from the stream leaves its property
        // at the default.
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case 0x30:
                    width.loadTaggedContent(in);
                    break;
                case 0x31:
                    height.loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        final int Tag_FieldPrintSettingsWidth = 0x30;
        final int Tag_FieldPrintSettingsHeight = 0x31;
        width.storeTaggedContentAs(Tag_FieldPrintSettingsWidth, out);
        height.storeTaggedContentAs(Tag_FieldPrintSettingsHeight, out);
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

    protected final DPropertyInt width = new DPropertyInt(this, "width", 32770);
    protected final DPropertyInt height = new DPropertyInt(this, "height", 32770);

}
