/*
 * Reads and writes the display settings of series marks in a diagram as a tagged block.
 * loadTaggedContent reads tags until tag 0 and routes each one to the matching property.
 * storeTaggedContentAs writes every property into a private buffer and emits that buffer as one
 * raw record under the caller's tag. isDefault decides whether anything is written at all. Pens
 * are framed as an empty marker tag followed by a nested 202 record. The flags showAllMarks and
 * parentFont are stored only by the presence of a tag that carries no value.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

@SuppressWarnings("PMD")
public class DDiagramPhxMarks extends DObject {
    public DDiagramPhxMarks(DProperty object, String name) {
        super(object, name, 2);
    }


    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // The loop ends when getNextTag returns 0, and tags with no case fall to default and are
        // ignored, so unknown content is dropped without error.
        int tag;
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case 60:
                    arrowLength.loadTaggedContent(in);
                    break;

                case 61:
                    backColor.loadTaggedContent(in);
                    break;

                case 6:
                    font.loadTaggedContent(in);
                    break;

                case 69:
                    markLabelDS.loadTaggedContent(in);
                    break;

                case 70:
                    dataSourceID.loadTaggedContent(in);
                    break;

                case 71:
                    alignMark.loadTaggedContent(in);
                    break;

                case 72:
                    labelFormat.loadTaggedContent(in);
                    break;

                case 73:
                    labelType.loadTaggedContent(in);
                    break;

                // Tag 74 carries no value; its presence alone sets parentFont to true, which
                // matches the store side, where it is emitted only when the flag is true.
                case 74:
                    parentFont.value = true;
                    break;

                case 75:
                    percentArrowLen.loadTaggedContent(in);
                    break;

                // skip() steps past the empty marker 65 so that the pen reads the 202 record that
                // store writes right after the marker; without it the pen would start on the
                // marker.
                case 65:
                    in.skip();
                    penArrow.loadTaggedContent(in);
                    break;

                case 66:
                    in.skip();
                    penFrame.loadTaggedContent(in);
                    break;

                case 62:
                    phxStyle.loadTaggedContent(in);
                    break;

                // The presence of tag 68 means false, because showAllMarks defaults to true and
                // store writes 68 only when the flag has been turned off.
                case 68:
                    showAllMarks.value = false;
                    break;

                case 76:
                    drawBelow.loadTaggedContent(in);
                    break;

                case 63:
                    transparent.loadTaggedContent(in);
                    break;

                case 64:
                    visible.loadTaggedContent(in);
                    break;

                case 67:
                    clip.loadTaggedContent(in);
                    break;

                default:
                    break;
            }
        }
    }


    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        // Returning here leaves no trace in out, not even the outer tag, so a marks object with
        // all defaults takes no space in the stream.
        if (isDefault()) {
            return;
        }

        // The properties are collected in a separate buffer first so that the whole block can be
        // handed to out as a single raw record under tag.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TaggedWriter data = new TaggedWriter(baos);

        arrowLength.storeTaggedContentAs(60, data);
        backColor.storeTaggedContentAs(61, data);
        phxStyle.storeTaggedContentAs(62, data);
        markLabelDS.storeTaggedContentAs(69, data);
        dataSourceID.storeTaggedContentAs(70, data);
        alignMark.storeTaggedContentAs(71, data);
        labelFormat.storeTaggedContentAs(72, data);
        labelType.storeTaggedContentAs(73, data);
        percentArrowLen.storeTaggedContentAs(75, data);
        font.storeTaggedContentAs(6, data);
        drawBelow.storeTaggedContentAs(76, data);
        transparent.storeTaggedContentAs(63, data);
        visible.storeTaggedContentAs(64, data);
        clip.storeTaggedContentAs(67, data);

        // Each pen is written only when it differs from its default, as an empty marker tag
        // followed by a 202 record; this is the pairing that the skip() calls in load expect.
        if (!penFrame.isDefault()) {
            data.putEmpty(66);
            penFrame.storeTaggedContentAs(202, data);
        }

        if (!penArrow.isDefault()) {
            data.putEmpty(65);
            penArrow.storeTaggedContentAs(202, data);
        }

        if (!showAllMarks.value) {
            data.putEmpty(68);
        }
        if (parentFont.value) {
            data.putEmpty(74);
        }

        // flush pushes anything still buffered in data into baos before putRaw copies it; leaving
        // it out could truncate the record.
        data.flush();
        out.putRaw(tag, baos);
    }


    @Override
    public boolean isDefault() {
        // Returns false at the first storable property that is not at its default; non-storable
        // properties never count, and an empty property list yields true.
        for (DProperty p : properties) {
            if (!p.isDefault() && p.isStorable()) {
                return false;
            }
        }
        return true;
    }


    protected final DPropertyInt arrowLength = new DPropertyInt(this, "arrowLength", 32770);

    protected final DPropertyInt backColor = new DPropertyInt(this, "backColor", 49154);

    protected final DPropertyInt markLabelDS = new DPropertyInt(this, "markLabelDS", 32770);

    protected final DPropertyInt dataSourceID = new DPropertyInt(this, "dataSourceID", 32770);

    protected final DPropertyInt alignMark = new DPropertyInt(this, "alignMark", 32770);

    protected final DPropertyInt labelFormat = new DPropertyInt(this, "labelFormat", 32770);

    protected final DPropertyInt labelType = new DPropertyInt(this, "labelType", 32770);

    protected final DPropertyInt percentArrowLen = new DPropertyInt(this, "percentArrowLen", 32770);

    protected final DPropertyEnum phxStyle = new DPropertyEnum(this, "phxStyle", 32770,
            -1,
            null, SERIES_MARKS_STYLES_NAMES, SERIES_MARKS_STYLES_TITLES);

    protected final DFont font = new DFont(this, "font");

    protected final DChartPen penArrow = new DChartPen(this, "penArrow");

    protected final DChartPen penFrame = new DChartPen(this, "penFrame");

    /**
     * The default of true is what makes tag 68 an "off" switch on both the load and store paths.
     */
    protected final DPropertyBool showAllMarks = new DPropertyBool(this, "showAllMarks", 4098, true);

    protected final DPropertyBool parentFont = new DPropertyBool(this, "parentFont", 4098, false);

    protected final DPropertyBool drawBelow = new DPropertyBool(this, "drawBelow", 4098, false);

    protected final DPropertyBool transparent = new DPropertyBool(this, "transparent", 4098, false);

    protected final DPropertyBool visible = new DPropertyBool(this, "visible", 4098, false);

    protected final DPropertyBool clip = new DPropertyBool(this, "clip", 4098, false);
}
