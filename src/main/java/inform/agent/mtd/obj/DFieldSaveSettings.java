/*
 * Holds four integer ids, for a data source, a data field, a file-name field and a file-extension
 * field, and maps them to tags 0x01 to 0x04. Loading accepts the tags in any order until a zero
 * tag, and storing writes them in tag order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldSaveSettings extends DObject {

    public DFieldSaveSettings(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        // Tags outside 0x01 to 0x04 match no case and set nothing; a tag absent from the stream
        // leaves its property at the default.
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case 0x01:
                    datasourceID.loadTaggedContent(in);
                    break;
                case 0x02:
                    datafieldID.loadTaggedContent(in);
                    break;
                case 0x03:
                    fileNameField.loadTaggedContent(in);
                    break;
                case 0x04:
                    fileExtField.loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // The store order is fixed at 0x01 to 0x04 while the loader accepts any order, so only
        // these tag values must stay in step with the case labels in loadTaggedContent.
        final int Tag_FieldSaveSetDatasourceID = 0x01;
        final int Tag_FieldSaveSetDatafieldID = 0x02;
        final int Tag_FieldSaveSetFileNameField = 0x03;
        final int Tag_FieldSaveSetFileExtField = 0x04;

        datasourceID.storeTaggedContentAs(Tag_FieldSaveSetDatasourceID, out);
        datafieldID.storeTaggedContentAs(Tag_FieldSaveSetDatafieldID, out);
        fileNameField.storeTaggedContentAs(Tag_FieldSaveSetFileNameField, out);
        fileExtField.storeTaggedContentAs(Tag_FieldSaveSetFileExtField, out);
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

    protected final DPropertyInt datasourceID = new DPropertyInt(this, "datasourceID", 32770);
    protected final DPropertyInt datafieldID = new DPropertyInt(this, "datafieldID", 32770);
    protected final DPropertyInt fileNameField = new DPropertyInt(this, "fileNameField", 32770);
    protected final DPropertyInt fileExtField = new DPropertyInt(this, "fileExtField", 32770);

}
