/*
 * Loads and stores a signature selector component in the same 150…151 bracketed layout as the
 * editor, adding library datasource and library data field ids under tags 7 and 6.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSignSelectorComponent extends NonVisualComponent {
    public DSignSelectorComponent(int id, int options) {
        super(701, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Reads the leading 150 marker; the loop then runs until tag 0.
        in.get(150);
        loop: while (true) {
            int tag = in.getNextTag();
            switch (tag) {
            case 0:
                break loop;
            case 2:
                super.description.loadTaggedContent(in);
                break;
            case 1:
            // 151 ends the bracket and 1 has nothing to load, so both are passed over.
            case 151:
                break;
            case 3:
                datafield.loadTaggedContent(in);
                break;
            case 4:
                datasource.loadTaggedContent(in);
                break;
            case 5:
                keepSettings.loadTaggedContent(in);
                break;
            case 6:
                libDatafield.loadTaggedContent(in);
                break;
            case 7:
                libDatasource.loadTaggedContent(in);
                break;
            default:
                // Any other tag is handed to the superclass loader.
                super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int []header, TaggedWriter out) throws IOException {
        getHeader(header);

        out.putEmpty(150);
        description.storeTaggedContentAs(2, out);
        datafield.storeTaggedContentAs(3, out);
        datasource.storeTaggedContentAs(4, out);
        keepSettings.storeTaggedContentAs(5, out);
        // Writes 7 before 6, but loading dispatches by tag number, so the order does not matter
        // when reading back.
        libDatasource.storeTaggedContentAs(7, out);
        libDatafield.storeTaggedContentAs(6, out);
        // Closing marker matching the 150 written at the start.
        out.putEmpty(151);
    }

    protected final DPropertyInt datafield = new DPropertyInt(this, "datafieldID", 32770);
    protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770);
    protected final DPropertyNodeRef keepSettings = new DPropertyNodeRef(this, "keepSettingsID", 2);
    protected final DPropertyInt libDatasource = new DPropertyInt(this, "libDatasourceID", 32770);
    protected final DPropertyInt libDatafield = new DPropertyInt(this, "libDatafieldID", 32770);
}
