/*
 * A non-visual component, created with type code 1501, holding a data source id, an onSave script
 * string and a roles data source id, under tags 40 to 42. Load dispatches those tags and passes
 * the rest to the base loadTag. Store hands header to getHeader and then writes all three
 * properties in tag order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DEditUserComponent extends NonVisualComponent {

    public DEditUserComponent(int id, int options) {
        super(1501, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case 40:
                    datasource.loadTaggedContent(in);
                    break;

                case 41:
                    onSave.loadTaggedContent(in);
                    break;

                case 42:
                    rolesDatasource.loadTaggedContent(in);
                    break;

                // Any tag other than 40 to 42 is handled by the base component.
                default:
                    super.loadTag(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        getHeader(header);

        // All three properties are passed to the writer without the non-zero checks used in
        // DDocumentComponent; each property's own store call receives its value as is.
        datasource.storeTaggedContentAs(40, out);
        onSave.storeTaggedContentAs(41, out);
        rolesDatasource.storeTaggedContentAs(42, out);
    }
    /**
     * The property names passed here ("datasourceID", "rolesDatasourceID") differ from the Java
     * field names.
     */
    protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770);
    protected final DPropertyString onSave = new DPropertyString(this, "onSave", 2097154);
    protected final DPropertyInt rolesDatasource = new DPropertyInt(this, "rolesDatasourceID", 32770);
}
