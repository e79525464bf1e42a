/*
 * Serializes a non-visual component of type 802 that points at a node and one data-source field.
 * It uses tags 40, 49 and 50 for both loading and storing, and leaves every other tag to the base
 * class.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DAgreementDocInfoComponent extends NonVisualComponent {
    public DAgreementDocInfoComponent(int id, int options) {
        super(802, id, options);
    }

    protected final DPropertyNodeRef nodeId = new DPropertyNodeRef(this, "nodeId", 2);
    protected final DPropertyInt datasourceId = new DPropertyInt(this, "datasourceId", 32770);
    protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32770);

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        int tag;
        // Reads until the reader returns tag 0, and unlisted tags go to the base loadTag, so
        // adding a member needs a case here and a matching write in storeTaggedContent.
        while((tag = in.getNextTag()) != 0) {
            switch(tag) {
                case 40: nodeId.loadTaggedContent(in); break;
                case 49: datasourceId.loadTaggedContent(in); break;
                case 50: fieldId.loadTaggedContent(in); break;
                default:
                    super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        // Like other components, base class content is stored after these three tags.
        getHeader(header);
        nodeId.storeTaggedContentAs(40, out);
        datasourceId.storeTaggedContentAs(49, out);
        fieldId.storeTaggedContentAs(50, out);
        super.storeTaggedContent(header, out);
    }
}
