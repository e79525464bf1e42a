/*
 * Holds a node, a data-source id and a field id for a field selection and stores them as one
 * nested tagged block. Loading reads the three tags in any order until a zero tag, and storing
 * writes them into a separate buffer that is then emitted as raw tag 124.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldLibSelection extends DObject {

    public DFieldLibSelection(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        final int Tag_FieldNode = 0x97;
        final int Tag_FieldDatasourceID = 0xA2;
        final int Tag_FieldID = 0xA3;
        int tag;
        double nodeId;
        // Tags other than the three known ones set no property. A node value of zero is ignored,
        // so a zero under the node tag leaves an earlier node value in place.
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case Tag_FieldNode:
                    nodeId = in.getDouble();
                    if (nodeId != 0) {
                        node.value = nodeId;
                    }
                    break;
                case Tag_FieldDatasourceID:
                    datasource.loadTaggedContent(in);
                    break;
                case Tag_FieldID:
                    field.loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        final int Tag_FieldNode = 0x97;
        final int Tag_FieldDatasourceID = 0xA2;
        final int Tag_FieldID = 0xA3;

        // Writing into a separate buffer first lets the whole set go out as one raw element, and
        // the size check keeps an empty buffer from being emitted.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(baos);

        node.storeTaggedContentAs(Tag_FieldNode, writer);
        datasource.storeTaggedContentAs(Tag_FieldDatasourceID, writer);
        field.storeTaggedContentAs(Tag_FieldID, writer);
        // A second node element holding zero always follows the real fields; because the loader
        // skips zero nodes, reading the block back does not reset node.
        writer.putDouble(Tag_FieldNode, 0);
        writer.flush();
        if (baos.size() != 0) {
            out.putRaw(124, baos);
        }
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

    protected final DPropertyDouble node = new DPropertyDouble(this, "nodeID", 2);
    protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 2);
    protected final DPropertyInt field = new DPropertyInt(this, "fieldID", 2);

}
