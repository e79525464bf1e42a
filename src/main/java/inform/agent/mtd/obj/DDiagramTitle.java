/*
 * Persists a diagram title as a tagged block: its text, alignment, color, frame and visibility
 * flags, and a nested pen, brush and font. Loading walks tags until 0. Storing buffers all fields
 * and then writes the caller's tag as an empty marker followed by a raw 202 record holding the
 * buffer. The nested pen, brush and font are each framed as an empty marker and a 202 record,
 * which is the shape the skip() calls in load rely on. Nothing is written when every storable
 * property is at its default.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

@SuppressWarnings("PMD")
public class DDiagramTitle extends DObject {
    public DDiagramTitle(DProperty object, String name) {
        super(object, name, 2);
    }


    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case 60:
                    tText.loadTaggedContent(in);
                    break;

                case 61:
                    tAlignment.loadTaggedContent(in);
                    break;

                case 64:
                    tColor.loadTaggedContent(in);
                    break;

                case 6:
                    in.skip();
                    font.loadTaggedContent(in);
                    break;

                // Each tag 62 inverts the current value instead of setting it. Starting from the
                // default true, one tag gives false and a second tag would restore true. This
                // means the result depends on the object being at its defaults before loading.
                case 62:
                    adjustFrame.value = !adjustFrame.value;
                    break;

                case 63:
                    visible.value = !visible.value;
                    break;

                // parentFont has no payload; the tag's presence sets it, and store emits 65 only
                // when it is true.
                case 65:
                    parentFont.value = true;
                    break;

                case 102:
                    in.skip();
                    tChartPen.loadTaggedContent(in);
                    break;

                case 100:
                    in.skip();
                    titleBrush.loadTaggedContent(in);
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

        tText.storeTaggedContentAs(60, data);
        tAlignment.storeTaggedContentAs(61, data);
        tColor.storeTaggedContentAs(64, data);
        adjustFrame.storeTaggedContentAs(62, data);
        visible.storeTaggedContentAs(63, data);

        if (parentFont.value) {
            data.putEmpty(65);
        }

        if (!tChartPen.isDefault()) {
            data.putEmpty(102);
            tChartPen.storeTaggedContentAs(202, data);
        }

        if (!titleBrush.isDefault()) {
            data.putEmpty(100);
            titleBrush.storeTaggedContentAs(202, data);
        }

        // The font is written only when it is not default, framed by marker 6 and a 202 record to
        // match the skip() before font loading.
        if (!font.isDefault()) {
            data.putEmpty(6);
            font.storeTaggedContentAs(202, data);
        }

        data.flush();
        // The block is framed as an empty tag followed by a 202 raw record, the same nesting this
        // class's load expects for its pen, brush and font.
        out.putEmpty(tag);
        out.putRaw(202, baos);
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


    protected final DPropertyString tText = new DPropertyString(this, "tText",
            524290);
    protected final DPropertyInt tAlignment = new DPropertyInt(this, "tAlignment", 32770);
    protected final DPropertyInt tColor = new DPropertyInt(this, "tColor", 49154);
    /**
     * The defaults of true for adjustFrame and visible are what the toggling cases 62 and 63 start
     * from.
     */
    protected final DPropertyBool adjustFrame = new DPropertyBool(this, "adjustFrame", 4098, true);
    protected final DPropertyBool visible = new DPropertyBool(this, "visible", 4098, true);
    protected final DPropertyBool parentFont = new DPropertyBool(this, "parentFont", 4098, false);
    protected final DChartPen tChartPen = new DChartPen(this, "tChartPen");
    protected final DBrush titleBrush = new DBrush(this, "titleBrush");
    protected final DFont font = new DFont(this, "font");
}
