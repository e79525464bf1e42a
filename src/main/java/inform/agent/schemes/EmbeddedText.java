/*
 * Reads and writes the settings of one piece of embedded text as a stream of numbered tags.
 * loadTags walks a TaggedReader tag by tag and fills origin, size, transform, font, alignment,
 * margin and flag fields, creating TransProps and Lines the first time one of their tags appears.
 * storeTags writes those fields back and skips any that hold their default value. The text lines
 * travel in a nested block that holds each line's text, optional sizes and an optional further
 * nested block of parts, which the line itself reads and writes.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class EmbeddedText extends AttributeDef {
    static public final int TAG_EM_TEXT_ORG_X = 1;
    static public final int TAG_EM_TEXT_ORG_Y = 2;
    static public final int TAG_EM_TEXT_CENTER_X = 3;
    static public final int TAG_EM_TEXT_CENTER_Y = 4;
    static public final int TAG_EM_TEXT_ANGLE = 5;
    static public final int TAG_EM_TEXT_SIDE_X = 6;
    static public final int TAG_EM_TEXT_SIDE_Y = 7;
    static public final int TAG_EM_TEXT_FONT_HEIGHT = 8;
    static public final int TAG_EM_TEXT_FONT_NAME = 9;
    static public final int TAG_EM_TEXT_FONT_COLOR = 10;
    static public final int TAG_EM_TEXT_FONT_STYLE = 11;
    static public final int TAG_EM_TEXT_INSCRIBE = 12;
    static public final int TAG_EM_TEXT_TL = 13;
    static public final int TAG_EM_TEXT_ALIGN = 14;
    static public final int TAG_EM_TEXT_VERT_ALIGN = 15;
    static public final int TAG_EM_TEXT_WIDTH_SCALE = 16;
    static public final int TAG_EM_TEXT_FIXED_SIZE = 17;
    static public final int TAG_EM_TEXT_LINE_SPACING = 18;
    static public final int TAG_EM_TEXT_TAB_STOP_POSITION = 19;
    static public final int TAG_EM_TEXT_LEFT_MARGIN = 20;
    static public final int TAG_EM_TEXT_RIGHT_MARGIN = 21;
    static public final int TAG_EM_TEXT_TOP_MARGIN = 22;
    static public final int TAG_EM_TEXT_BOTTOM_MARGIN = 23;
    static public final int TAG_EM_TEXT_TRANSPARENT_TEXT = 24;
    static public final int TAG_EM_EXPORT_SIDE_X = 25;
    static public final int TAG_EM_EXPORT_SIDE_Y = 26;
    static public final int TAG_EM_TEXT_FLAGS = 27;

    /**
     * Tags used only inside the nested text-lines block, so their numbers may repeat the outer tag
     * numbers without clashing.
     */
    static public final int TAG_EM_TEXT_TL_TEXT = 1;
    static public final int TAG_EM_TEXT_TL_SIDE_X = 2;
    static public final int TAG_EM_TEXT_TL_SIDE_Y = 3;
    static public final int TAG_EM_TEXT_TL_PARTS = 4;

    /**
     * Built by reading the four listed bytes as a little-endian int; shapeVersion returns it
     * unchanged.
     */
    static private final int version = LittleEndian.getInt(new byte[]{
        0, 0, 29, 4}, 0);

    @Override
    public int shapeVersion() {
        return version;
    }

    /**
     * Reads until reader.next() reports no more tags, and tags not listed in the switch have no
     * effect. Fields whose tags are absent keep their current values, which pairs with storeTags
     * leaving default values out.
     */
    public EmbeddedText loadTags(TaggedReader reader) throws IOException {
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case TAG_EM_TEXT_ORG_X:
                    OrgX = reader.getDouble();
                    break;
                case TAG_EM_TEXT_ORG_Y:
                    OrgY = reader.getDouble();
                    break;
                case TAG_EM_TEXT_CENTER_X:
                    // The centre and angle tags share one TransformProps, so whichever of them
                    // comes first creates it and the others fill the same object.
                    if (TransProps == null)
                        TransProps = new TransformProps();
                    TransProps.CenterX = reader.getDouble();
                    break;
                case TAG_EM_TEXT_CENTER_Y:
                    if (TransProps == null)
                        TransProps = new TransformProps();
                    TransProps.CenterY = reader.getDouble();
                    break;
                case TAG_EM_TEXT_ANGLE:
                    if (TransProps == null)
                        TransProps = new TransformProps();
                    TransProps.Angle = reader.getDouble();
                    break;
                case TAG_EM_TEXT_SIDE_X:
                    SideX = reader.getDouble();
                    break;
                case TAG_EM_TEXT_SIDE_Y:
                    SideY = reader.getDouble();
                    break;
                case TAG_EM_TEXT_FONT_HEIGHT:
                    lfHeight = reader.getDouble();
                    break;
                case TAG_EM_TEXT_FONT_NAME:
                    // Font settings live on the shared Lines object, because new lines created
                    // while reading the text-lines block copy their font from it.
                    if (Lines == null)
                        Lines = new Paragraph.Lines();
                    Lines.FontName = reader.getString();
                    break;
                case TAG_EM_TEXT_FONT_COLOR:
                    if (Lines == null)
                        Lines = new Paragraph.Lines();
                    // The stored int is turned into a colour by SchemeParser.parseColor; storeTags
                    // writes it back through SchemeUtils.writeColor.
                    Lines.FontColor = SchemeParser.parseColor(reader.getInt());
                    break;
                case TAG_EM_TEXT_FONT_STYLE:
                    if (Lines == null)
                        Lines = new Paragraph.Lines();
                    Lines.FontStyle = reader.getByte();
                    break;
                case TAG_EM_TEXT_INSCRIBE:
                    Inscribe = reader.getBoolean();
                    break;
                case TAG_EM_TEXT_TL: {
                    // Text Lines.
                    if (Lines == null)
                        Lines = new Paragraph.Lines();
                    int count, idx = -1;
                    count = Lines.size();
                    // storeTags writes this tag as an empty marker followed by a raw block under
                    // 202, so the reader steps past the marker and opens that following block as
                    // its own stream.
                    reader.skip();
                    TaggedReader stream = reader.getStreamReader(202);
                    while (stream.next()) {
                        switch (stream.getCurrentTag()) {
                            case TAG_EM_TEXT_TL_TEXT:
                                if (++idx >= count) {
                                    // A new line takes the font name, colour and style already
                                    // loaded into Lines, so those tags must come before the
                                    // text-lines tag, which is the order storeTags writes them in.
                                    RectTextLine rtl = new RectTextLine();
                                    rtl.FontColor = Lines.FontColor;
                                    rtl.FontName = Lines.FontName;
                                    rtl.FontStyle = Lines.FontStyle;
                                    Lines.add(rtl);
                                    count++;
                                }
                                // The entry at idx is cast to RectTextLine, so Lines must hold
                                // that type at every position being filled.
                                RectTextLine rtl = (RectTextLine) Lines.get(idx);
                                rtl.Text = stream.getString();
                                break;
                            case TAG_EM_TEXT_TL_SIDE_X: {
                                // Size tags apply to the line named by the most recent text tag,
                                // which storeTags writes first for each line.
                                Rectangle rect = (Rectangle) Lines.get(idx);
                                rect.SideX = stream.getDouble();
                                break;
                            }
                            case TAG_EM_TEXT_TL_SIDE_Y: {
                                Rectangle rect = (Rectangle) Lines.get(idx);
                                rect.SideY = stream.getDouble();
                                break;
                            }
                            case TAG_EM_TEXT_TL_PARTS: {
                                // Parts use the same marker-then-raw-block layout as the outer
                                // tag, and each tag of the inner stream is handed to the current
                                // line together with this object.
                                stream.skip();
                                assert (idx >= 0); // Invalid Embedded Text?
                                TaggedReader subReader = stream.getStreamReader(202);
                                RectTextLine l = (RectTextLine) Lines.get(idx);
                                while (subReader.next()) {
                                    l.readExtraTaggedLines(subReader, subReader.getCurrentTag(), this);
                                }
                            }
                            break;
                        }
                    }
                }
                break;
                case TAG_EM_TEXT_ALIGN:
                    Align = reader.getByte();
                    break;
                case TAG_EM_TEXT_VERT_ALIGN:
                    VertAlign = reader.getByte();
                    break;
                case TAG_EM_TEXT_WIDTH_SCALE:
                    WidthScale = reader.getDouble();
                    break;
                case TAG_EM_TEXT_FIXED_SIZE:
                    // This tag carries no value; its presence alone turns AutoSize off, and
                    // storeTags writes it only when AutoSize is false.
                    AutoSize = false;
                    break;
                case TAG_EM_TEXT_LINE_SPACING:
                    LineSpacing = reader.getDouble();
                    break;
                case TAG_EM_TEXT_TAB_STOP_POSITION:
                    TabStopPosition = reader.getDouble();
                    break;
                case TAG_EM_TEXT_LEFT_MARGIN:
                    LeftMargin = reader.getDouble();
                    break;
                case TAG_EM_TEXT_RIGHT_MARGIN:
                    RightMargin = reader.getDouble();
                    break;
                case TAG_EM_TEXT_TOP_MARGIN:
                    TopMargin = reader.getDouble();
                    break;
                case TAG_EM_TEXT_BOTTOM_MARGIN:
                    BottomMargin = reader.getDouble();
                    break;
                case TAG_EM_TEXT_TRANSPARENT_TEXT:
                    // Read as unsigned so byte values above 127 stay positive; a stored byte of -1
                    // becomes 255.
                    TransparentText = Byte.toUnsignedInt(reader.getByte());
                    break;
                case TAG_EM_EXPORT_SIDE_X: {
                    exportSidesX = reader.getDouble();
                }
                break;
                case TAG_EM_EXPORT_SIDE_Y: {
                    exportSidesY = reader.getDouble();
                }
                break;
                case TAG_EM_TEXT_FLAGS:
                    Flags = reader.getInt();
                    break;
            }
        }
        return null;
    }

    /**
     * Writes a tag only when its field differs from a default: zero for most doubles and bytes,
     * 1.0 for WidthScale and LineSpacing, 15.0 for TabStopPosition, false for Inscribe and true
     * for AutoSize. Omitted fields are then left as they are by loadTags.
     */
    void storeTags(TaggedWriter writer) throws IOException {
        assert (writer != null);
        if (OrgX != 0.0) {
            writer.putDouble(TAG_EM_TEXT_ORG_X, OrgX);
        }
        if (OrgY != 0.0) {
            writer.putDouble(TAG_EM_TEXT_ORG_Y, OrgY);
        }
        if (TransProps != null) {
            if (TransProps.CenterX != 0.0) {
                writer.putDouble(TAG_EM_TEXT_CENTER_X, TransProps.CenterX);
            }
            if (TransProps.CenterY != 0.0) {
                writer.putDouble(TAG_EM_TEXT_CENTER_Y, TransProps.CenterY);
            }
            // Angle and several later doubles are compared through SchemeUtils.isEqual instead of
            // plain inequality, so whether they are written rests on that helper.
            if (!SchemeUtils.isEqual(TransProps.Angle, 0.0)) {
                writer.putDouble(TAG_EM_TEXT_ANGLE, TransProps.Angle);
            }
        }
        if (SideX != 0.0) {
            writer.putDouble(TAG_EM_TEXT_SIDE_X, SideX);
        }
        if (SideY != 0.0) {
            writer.putDouble(TAG_EM_TEXT_SIDE_Y, SideY);
        }
        if (lfHeight != 0.0) {
            writer.putDouble(TAG_EM_TEXT_FONT_HEIGHT, lfHeight);
        }
        if (Lines != null) {
            // The font name is left out when it is null or equal to Paragraph.DEFAULT_FONTNAME.
            if (Lines.FontName != null && !Lines.FontName.equals(Paragraph.DEFAULT_FONTNAME)) {
                writer.putString(TAG_EM_TEXT_FONT_NAME, Lines.FontName);
            }
            // The colour is passed to SchemeUtils.writeColor on every call, and that helper
            // decides what to emit.
            SchemeUtils.writeColor(writer, TAG_EM_TEXT_FONT_COLOR, Lines.FontColor);
            if (Lines.FontStyle != 0) {
                writer.putInt08(TAG_EM_TEXT_FONT_STYLE, Lines.FontStyle);
            }
        }
        if (Inscribe) {
            writer.putBool(TAG_EM_TEXT_INSCRIBE, Inscribe);
        }
        if (Align != 0) {
            writer.putInt08(TAG_EM_TEXT_ALIGN, Align);
        }
        if (VertAlign != 0) {
            // VertAlign is narrowed to a byte, so only its low 8 bits are written.
            writer.putInt08(TAG_EM_TEXT_VERT_ALIGN, (byte) VertAlign);
        }
        if (WidthScale != 1.0) {
            writer.putDouble(TAG_EM_TEXT_WIDTH_SCALE, WidthScale);
        }
        if (!AutoSize) {
            writer.putEmpty(TAG_EM_TEXT_FIXED_SIZE);
        }
        if (!SchemeUtils.isEqual(LineSpacing, 1.0)) {
            writer.putDouble(TAG_EM_TEXT_LINE_SPACING, LineSpacing);
        }
        if (!SchemeUtils.isEqual(TabStopPosition, 15.0)) {
            writer.putDouble(TAG_EM_TEXT_TAB_STOP_POSITION, TabStopPosition);
        }
        if (!SchemeUtils.isEqual(LeftMargin, 0.0)) {
            writer.putDouble(TAG_EM_TEXT_LEFT_MARGIN, LeftMargin);
        }
        if (!SchemeUtils.isEqual(RightMargin, 0.0)) {
            writer.putDouble(TAG_EM_TEXT_RIGHT_MARGIN, RightMargin);
        }
        if (!SchemeUtils.isEqual(TopMargin, 0.0)) {
            writer.putDouble(TAG_EM_TEXT_TOP_MARGIN, TopMargin);
        }
        if (!SchemeUtils.isEqual(BottomMargin, 0.0)) {
            writer.putDouble(TAG_EM_TEXT_BOTTOM_MARGIN, BottomMargin);
        }
        if (TransparentText != 0) {
            // Narrowed to one byte, and loadTags reads it back unsigned, so values 0 to 255
            // survive a round trip; for example, 200 is written as -56 and read back as 200.
            writer.putInt08(TAG_EM_TEXT_TRANSPARENT_TEXT, (byte) TransparentText);
        }
        if (exportSidesX != 0.0) {
            writer.putDouble(TAG_EM_EXPORT_SIDE_X, exportSidesX);
        }
        if (exportSidesY != 0.0) {
            writer.putDouble(TAG_EM_EXPORT_SIDE_Y, exportSidesY);
        }
        if (Flags != 0) {
            writer.putInt32(TAG_EM_TEXT_FLAGS, Flags);
        }
        // All the lines.
        int count;
        // Lines are first written into a memory buffer so the outer marker and block are added
        // only when something was produced.
        count = Lines == null ? 0 : Lines.size();
        if (count > 0) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TaggedWriter subWriter = new TaggedWriter(os);
            for (int i = 0; i < count; i++) {
                BaseGraphic bg = Lines.get(i);
                // Entries of any other type are passed over and not written.
                if (bg instanceof RectTextLine) {
                    RectTextLine line = (RectTextLine) bg;
                    // Text is written first for every line, because loadTags advances to the next
                    // line only on this tag.
                    subWriter.putString(TAG_EM_TEXT_TL_TEXT, line.Text);
                    if (line.SideX != 0.0) {
                        subWriter.putDouble(TAG_EM_TEXT_TL_SIDE_X, line.SideX);
                    }
                    if (line.SideY != 0.0) {
                        subWriter.putDouble(TAG_EM_TEXT_TL_SIDE_Y, line.SideY);
                    }
                    // Each line's parts go into their own buffer and are emitted, as a marker plus
                    // a raw 202 block, only when the line wrote anything.
                    ByteArrayOutputStream partOs = new ByteArrayOutputStream();
                    TaggedWriter partWriter = new TaggedWriter(partOs);
                    line.writeExtraTaggedLine(partWriter, this);
                    partWriter.flush();
                    if (partOs.size() > 0) {
                        subWriter.putEmpty(TAG_EM_TEXT_TL_PARTS);
                        subWriter.putRaw(202, partOs);
                    }
                }
            }
            subWriter.flush();
            // Matching loadTags, the text-lines block goes out as an empty TL marker followed by
            // the raw buffer under 202.
            if (os.size() > 0) {
                writer.putEmpty(TAG_EM_TEXT_TL);
                writer.putRaw(202, os);
            }
        }
    }
}
