/*
 * A non-visual document component, created with type code 1301, that binds a data source and
 * field, a title source and field, and a description. Load handles tags 1, 2, 5, 6 and 22 and
 * passes every other tag to the base component's loadTag. Store first hands header to getHeader
 * and then writes only the description if it is non-empty and only the ids that are non-zero.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDocumentComponent extends NonVisualComponent {

    public DDocumentComponent(int id, int options) {
        super(1301, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case 1:
                    datasourceID.loadTaggedContent(in);
                    break;

                case 2:
                    dataFieldID.loadTaggedContent(in);
                    break;

                case 5:
                    titleFieldID.loadTaggedContent(in);
                    break;

                case 6:
                    titleSourceID.loadTaggedContent(in);
                    break;

                case 22:
                    dDescription.loadTaggedContent(in);
                    break;

                // Unhandled tags go to the base class, so common component tags are read there
                // instead of being dropped.
                default:
                    super.loadTag(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        // header is passed to getHeader before any content is written.
        getHeader(header);

        // Empty descriptions and ids equal to 0 are omitted. Each source id is written before its
        // field id: 1 before 2, and 6 before 5.
        if (!dDescription.isEmpty()) {
            dDescription.storeTaggedContentAs(22, out);
        }
        if (datasourceID.value != 0) {
            datasourceID.storeTaggedContentAs(1, out);
        }
        if (dataFieldID.value != 0) {
            dataFieldID.storeTaggedContentAs(2, out);
        }
        if (titleSourceID.value != 0) {
            titleSourceID.storeTaggedContentAs(6, out);
        }
        if (titleFieldID.value != 0) {
            titleFieldID.storeTaggedContentAs(5, out);
        }
    }
    protected final DPropertyString dDescription = new DPropertyString(this, "dDescription", 524290, "");
    protected DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
    /**
     * dataFieldID and titleFieldID take their source property in their initializers, so each
     * source must be declared above its field; fields initialize in textual order, and a reordered
     * source would still be null.
     */
    protected DPropertyField dataFieldID = new DPropertyField(this, "dataFieldID", 0, datasourceID);
    protected DPropertyDatasource titleSourceID = new DPropertyDatasource(this, "titleSourceID");
    protected DPropertyField titleFieldID = new DPropertyField(this, "titleFieldID", 0, titleSourceID);
}
