/*
 * Reads and writes a server-side module whose own settings are a metadata node reference (tag 40
 * marker plus 151 double) and an isolated flag (tag 41), after the common script name and title.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DServerSideScript extends DServerSideComponent {
    public DServerSideScript() {
        dsl = "MtdServer.module";
    }

    @Override
    protected void readTag(int tag, TaggedReader in) throws TaggedReaderException, IOException {
        switch (tag) {
            case 40:
                // Skips the 40 marker, then reads the node as the 151 double that storeAsBinary
                // always writes after it.
                in.skip();
                nodeId.setValue(in.getDouble(151));
                break;
            case 41:
                // Tag 41 carries no payload; its presence alone means isolated.
                isolated.setValue(true);
                break;
            default:
                addUnhandled().loadTaggedContent(in);
        }
    }

    @Override
    public int getComponentType() {
        return 1103;
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        storeAsBinary(out);
    }

    @Override
    protected void storeAsBinary(TaggedWriter out) throws IOException {
        scriptName.storeTaggedContentAs(20, out);
        title.storeTaggedContentAs(21, out);

        // The node pair is written unconditionally, even while nodeId is still 0.0.
        out.putEmpty(40);
        out.putDouble(151, nodeId.getValue());
        isolated.storeTaggedContentAs(41, out);

        out.flush();
    }

    protected final DPropertyNodeRef nodeId = new DPropertyNodeRef(this, "nodeId", 2, 0.0);
    protected final DPropertyBool isolated = new DPropertyBool(this, "isolated", 4098);
}
