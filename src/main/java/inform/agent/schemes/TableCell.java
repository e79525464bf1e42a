/*
 * Represents one table cell as a paragraph with row and column spans. Table.readExtraTagged
 * creates the cells, copies the table's pen and brush onto them and passes each tag it does not
 * handle itself to loadTag. Table.writeExtraTagged calls writeCellTaggedData, which writes the
 * same tags back and omits most of them when they equal their defaults.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.io.IOException;

public class TableCell extends Paragraph {
    /**
     * Number of columns and rows this cell covers; 1 means no span, and only values above 1 are
     * written.
     */
    public int colSpan = 1;
    public int rowSpan = 1;
    public byte cellType = 0;
    /**
     * Set by Table when another cell's span covers this cell; such cells stay in rows but are not
     * added to the table's Objects.
     */
    public boolean spanning = false;

    /**
     * Defaults for a cell: fixed size, background shown, font height 8, and a fresh ID from
     * Core.generateId.
     */
    public TableCell() {
        Lines = new Lines();
        AutoSize = false;
        ShowBackground = true;
        lfHeight = 8;
        Align = 2;
        VertAlign = 2;
        TransProps = new TransformProps();
        ID = Core.generateId();
    }


    /**
     * Stores the value of the reader's current tag in the matching field; TAG_CELL_TYPE and any
     * tag not listed change nothing.
     */
    public void loadTag(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        switch (reader.getCurrentTag()) {
            case Table.TAG_CELL_COLOR:
                bColor = SchemeParser.parseColor(reader.getInt());
                break;
            case Table.TAG_CELL_BKCOLOR:
                BkColor = SchemeParser.parseColor(reader.getInt());
                break;
            case Table.TAG_CELL_BRUSH_PATTERN:
                BrushPattern = reader.getInt();
                break;
            case Table.TAG_CELL_FONT_NAME:
                Lines.FontName = reader.getString();
                break;
            case Table.TAG_CELL_ALIGN:
                Align = reader.getByte();
                break;
            case Table.TAG_CELL_TYPE:
                break;
            case Table.TAG_CELL_FONT_HEIGHT:
                lfHeight = reader.getDouble();
                break;
            case Table.TAG_CELL_TEXT_ANGLE:
                TransProps.Angle = reader.getDouble();
                break;
            case Table.TAG_CELL_FONT_COLOR:
                Lines.FontColor = SchemeParser.parseColor(reader.getInt());
                break;
            case Table.TAG_CELL_FONT_STYLE:
                Lines.FontStyle = reader.getByte();
                break;
            case Table.TAG_CELL_VERT_ALIGN:
                VertAlign = reader.getByte();
                break;
            case Table.TAG_CELL_EXPORT_SIDE_X:
                exportSidesX = reader.getDouble();
                break;
            case Table.TAG_CELL_EXPORT_SIDE_Y:
                exportSidesY = reader.getDouble();
                break;
            case Table.TAG_CELL_LINE_SPACING:
                LineSpacing = reader.getDouble();
                break;
            case Table.TAG_CELL_WIDTH_SCALE:
                WidthScale = reader.getDouble();
                break;
            case Table.TAG_CELL_TRANSPARENT_TEXT:
                // Cells stored before it was written as a byte hold it as a double.
                TransparentText = reader.getCurrentTagSize() == 8 ? (int) reader.getDouble() : Byte.toUnsignedInt(reader.getByte());
                break;
            case Table.TAG_CELL_LEFT_MARGIN:
                LeftMargin = reader.getDouble();
                break;
            case Table.TAG_CELL_RIGHT_MARGIN:
                RightMargin = reader.getDouble();
                break;
            case Table.TAG_CELL_TOP_MARGIN:
                TopMargin = reader.getDouble();
                break;
            case Table.TAG_CELL_BOTTOM_MARGIN:
                BottomMargin = reader.getDouble();
                break;
        }
    }

    /**
     * Alignment and vertical alignment are always written, the rest only when they differ from a
     * default, so on reread an omitted tag leaves whatever value the cell held before loadTag ran.
     */
    public synchronized void writeCellTaggedData(TaggedWriter writer) throws IOException {
        if (writer == null) {
            return;
        }
        SchemeUtils.writeColor(writer, Table.TAG_CELL_COLOR, bColor);
        SchemeUtils.writeColor(writer, Table.TAG_CELL_BKCOLOR, BkColor);
        SchemeUtils.writeColor(writer, Table.TAG_CELL_FONT_COLOR, Lines.FontColor);

        writer.putInt08(Table.TAG_CELL_ALIGN, Align);
        writer.putInt08(Table.TAG_CELL_VERT_ALIGN, (byte) VertAlign);

        if (BrushPattern != -1) {
            writer.putInt32(Table.TAG_CELL_BRUSH_PATTERN, BrushPattern);
        }

        if (!Lines.FontName.equals("Times New Roman")) {
            writer.putString(Table.TAG_CELL_FONT_NAME, Lines.FontName);
        }

        if (Lines.FontStyle != 0) {
            writer.putInt08(Table.TAG_CELL_FONT_STYLE, Lines.FontStyle);
        }

        if (lfHeight != 0) {
            writer.putDouble(Table.TAG_CELL_FONT_HEIGHT, lfHeight);
        }

        // The angle is written only when its magnitude exceeds FloatTolerance, so a tiny rotation
        // reads back as the constructor's 0.
        if (Math.abs(TransProps.Angle) > FloatTolerance) {
            writer.putDouble(Table.TAG_CELL_TEXT_ANGLE, TransProps.Angle);
        }
        if (!SchemeUtils.isEqual(WidthScale, 1.0)) {
            writer.putDouble(Table.TAG_CELL_WIDTH_SCALE, WidthScale);
        }

        if (!SchemeUtils.isEqual(LineSpacing, 1.0)) {
            writer.putDouble(Table.TAG_CELL_LINE_SPACING, LineSpacing);
        }
        if (!SchemeUtils.isEqual(exportSidesX, 0.0)) {
            writer.putDouble(Table.TAG_CELL_EXPORT_SIDE_X, exportSidesX);
        }
        if (!SchemeUtils.isEqual(exportSidesY, 0.0)) {
            writer.putDouble(Table.TAG_CELL_EXPORT_SIDE_Y, exportSidesY);
        }

        if (TransparentText != 0) {
            // Transparent text is read and written as a byte.
            writer.putInt08(Table.TAG_CELL_TRANSPARENT_TEXT, (byte) TransparentText);
        }

        if (!SchemeUtils.isEqual(LeftMargin, 0.0)) {
            writer.putDouble(Table.TAG_CELL_LEFT_MARGIN, LeftMargin);
        }
        if (!SchemeUtils.isEqual(RightMargin, 0.0)) {
            writer.putDouble(Table.TAG_CELL_RIGHT_MARGIN, RightMargin);
        }
        if (!SchemeUtils.isEqual(TopMargin, 0.0)) {
            writer.putDouble(Table.TAG_CELL_TOP_MARGIN, TopMargin);
        }
        if (!SchemeUtils.isEqual(BottomMargin, 0.0)) {
            writer.putDouble(Table.TAG_CELL_BOTTOM_MARGIN, BottomMargin);
        }
    }

    @Override
    public int shapeType() {
        return 223;
    }
}
