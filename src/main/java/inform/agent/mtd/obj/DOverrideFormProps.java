/*
 * Holds two integer properties, explicitShow and explicitHide, and reads and writes them through a
 * nested tagged sub-stream. It counts as default only when every storable child is default.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DOverrideFormProps extends DObject {

    public DOverrideFormProps(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public void loadTaggedContent(TaggedReader reader) throws IOException {
        // Only top-level tag 1 is handled. Its sub-stream is read until tag 0, tag 2 fills
        // explicitShow, tag 3 fills explicitHide, and any other tag is ignored by both switches.
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case 1:
                    TaggedReader subReader = reader.getSubStreamReader();
                    int tag;
                    while ((tag = subReader.getNextTag()) != 0) {
                        switch (tag) {
                            case 2:
                                explicitShow.loadTaggedContent(subReader);
                                break;
                            case 3:
                                explicitHide.loadTaggedContent(subReader);
                                break;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Writes an empty marker under tag 1. It then writes hide under 3 and show under 2 into a
        // memory buffer, and stores that buffer as raw data under tag 202. The flush must come
        // before putRaw so the buffer holds everything written to subOut.
        out.putEmpty(1);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter subOut = new TaggedWriter(data);
        explicitHide.storeTaggedContentAs(3, subOut);
        explicitShow.storeTaggedContentAs(2, subOut);
        subOut.flush();
        out.putRaw(202, data);
    }

    @Override
    public boolean isDefault(){
        for (DProperty p: properties){
            // A non-storable child never stops the object from being default.
            if (!p.isDefault() && p.isStorable()) {
                return false;
            }
        }
        return true;
    }

    protected final DPropertyInt explicitShow = new DPropertyInt(this, "explicitShow", 32770);
    protected final DPropertyInt explicitHide = new DPropertyInt(this, "explicitHide", 32770);
}
