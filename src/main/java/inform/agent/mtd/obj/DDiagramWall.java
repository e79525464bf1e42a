/*
 * Persists a diagram wall (color, 3D shading flag, size, brush and pen) as a tagged block.
 * loadTaggedContent dispatches tags until 0, ignoring unknown ones. storeTaggedContentAs buffers
 * the five properties in a fixed tag order and writes them as an empty caller tag followed by a
 * 202 raw record. If isDefault finds no storable property changed, nothing is written.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDiagramWall extends DObject {

    public DDiagramWall(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        while ((tag = in.getNextTag()) != 0) {
            // The brush at 100 and the pen at 102 are read directly, with no skip() step, because
            // store writes them under those tags rather than behind a marker.
            switch (tag) {
                case 100:
                    wallBrush.loadTaggedContent(in);
                    break;

                case 60:
                    wColor.loadTaggedContent(in);
                    break;

                case 102:
                    wallPen.loadTaggedContent(in);
                    break;

                case 62:
                    wallSize.loadTaggedContent(in);
                    break;

                case 61:
                    dark3D.loadTaggedContent(in);
                    break;

                default:
                    break;
            }
        }
    }


    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        if (isDefault()) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TaggedWriter data = new TaggedWriter(baos);

        // Properties are written in the order 60, 61, 62, 100, 102; load accepts them in any
        // order.
        wColor.storeTaggedContentAs(60, data);
        dark3D.storeTaggedContentAs(61, data);
        wallSize.storeTaggedContentAs(62, data);
        wallBrush.storeTaggedContentAs(100, data);
        wallPen.storeTaggedContentAs(102, data);

        data.flush();
        // The caller's tag is written as an empty marker, and the buffered content follows as a
        // raw 202 record.
        out.putEmpty(tag);
        out.putRaw(202, baos);
    }


    @Override
    public boolean isDefault() {
        // Only storable properties that are not at their default make the wall non-default; an
        // empty property list counts as default.
        for (DProperty p : properties) {
            if (!p.isDefault() && p.isStorable()) {
                return false;
            }
        }
        return true;
    }


    protected final DPropertyBool dark3D = new DPropertyBool(this, "dark3D", 4098, false);

    protected final DPropertyInt wColor = new DPropertyInt(this, "wColor", 49154);

    protected final DPropertyInt wallSize = new DPropertyInt(this, "wallSize", 32770);

    protected final DBrush wallBrush = new DBrush(this, "wallBrush");

    protected final DChartPen wallPen = new DChartPen(this, "wallPen");
}
