/*
 * Loads and stores a signature editor component. Its body is bracketed by the empty tags 150 and
 * 151 and carries a description, data field id, datasource id and a settings node reference under
 * tags 2 to 5.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSignEditorComponent extends NonVisualComponent {
    public DSignEditorComponent(int id, int options) {
        super(702, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Consumes the opening 150 marker before the tag loop.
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
            // Tag 151 is the closing marker written by storeTaggedContent and carries nothing to
            // load; tag 1 is passed over too.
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
            default:
                // Any other tag is handed to the superclass loader.
                super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int []header, TaggedWriter out) throws IOException {
        getHeader(header);

        // write values
        out.putEmpty(150);
        description.storeTaggedContentAs(2, out);
        datafield.storeTaggedContentAs(3, out);
        datasource.storeTaggedContentAs(4, out);
        keepSettings.storeTaggedContentAs(5, out);
        // Closing marker matching the 150 written above.
        out.putEmpty(151);
    }

    protected final DPropertyInt datafield = new DPropertyInt(this, "datafieldID", 32770);
    protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770);
    protected final DPropertyNodeRef keepSettings = new DPropertyNodeRef(this, "keepSettingsID", 2);
}
