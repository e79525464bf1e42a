/*
 * Builds a table shape from a scheme file and writes it back. Reading uses two tagged streams.
 * parse takes the shape payload stored under TAG_CELL (tag 3) and reads it twice: once for the
 * table pen, brush and transparency, and once through the base shape parser. readExtraTagged takes
 * tag 5, which holds the row heights, the column widths and then the cells in row order; it
 * assembles the rows and marks cells covered by spans. afterParse then calls applySettings, which
 * lays the cells out on the grid and adds them as child objects, and writeTaggedData and
 * writeExtraTagged emit both streams in the order the readers expect.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * **************************************************************
 * Класс предназначен для реализации таблицы полученной из файла схемы
 * ***************************************************************
 */
public class Table extends GraphicBlock {

    /**
     * Total table width and height about its centre; applySettings sets them to the sums of widths
     * and heights, and setVertex changes them when a vertex moves.
     */
    protected double SideX = 0, SideY = 0;
    protected Color bColor = null, BkColor = null;
    /**
     * -1 means no line width was read; writeTaggedData then omits tag 35, so a reread keeps -1.
     */
    protected double lWidth = -1;
    /**
     * -1 means unset here too, and the matching tag 33 or 34 is not written.
     */
    protected int PenPattern = -1, BrushPattern = -1;
    public int LineCap;
    /**
     * Read as unsigned bytes, so 0 to 255; 0 is not written.
     */
    protected int Transparent = 0, TransparentBorder = 0;
    protected Color pColor = null;

    /**
     * Column widths and row heights in read order; their counts define the grid, and widths.size()
     * is the number of cells per row when the cell stream is split.
     */
    public DoubleList widths = new DoubleList(2);
    public DoubleList heights = new DoubleList(2);

    /**
     * Row being assembled while readExtraTagged reads tag 5; it is null before the first cell and
     * again once the last row is flushed.
     */
    public ArrayList<TableCell> row = null;
    /**
     * Cells by row and column, including cells covered by another cell's span, so list indices
     * match grid positions for getCell.
     */
    public ArrayList<ArrayList<TableCell>> rows = new ArrayList<>();


    public Color getpColor() {
        return pColor;
    }

    public double getlWidth() {
        return lWidth;
    }

    public int getPenPattern() {
        return PenPattern;
    }

    @Override
    public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        super.assign(Dest);
    }


    /**
     * Tags inside the tag 5 table stream; tag 3 also wraps the shape payload at the outer level in
     * parse and writeTaggedData.
     */
    public static final int TAG_HEIGHT_ROW = 1;
    public static final int TAG_WIDTH_COLUMN = 2;
    public static final int TAG_CELL = 3;
    public static final int TAG_CELL_ROW_SPAN = 4;
    public static final int TAG_CELL_COL_SPAN = 5;
    public static final int TAG_CELL_TEXT = 6;
    public static final int TAG_CELL_COLOR = 7;
    public static final int TAG_CELL_BKCOLOR = 8;
    public static final int TAG_CELL_BRUSH_PATTERN = 9;
    public static final int TAG_CELL_ALIGN = 10;
    public static final int TAG_CELL_VERT_ALIGN = 11;
    public static final int TAG_CELL_FONT_NAME = 12;
    public static final int TAG_CELL_FONT_STYLE = 13;
    public static final int TAG_CELL_FONT_COLOR = 14;
    public static final int TAG_CELL_FONT_HEIGHT = 15;
    public static final int TAG_CELL_TEXT_ANGLE = 16;
    public static final int TAG_CELL_TYPE = 17;
    public static final int TAG_CELL_WIDTH_SCALE = 20;
    public static final int TAG_CELL_LINE_SPACING = 21;
    public static final int TAG_CELL_MULTI_STYLE_TEXT = 22;
    public static final int TAG_CELL_TRANSPARENT_TEXT = 23;
    public static final int TAG_CELL_SIMPLE_STYLE_TEXT = 24;//0x18
    public static final int TAG_CELL_LEFT_MARGIN = 25;//0x19
    public static final int TAG_CELL_RIGHT_MARGIN = 26;//0x1a
    public static final int TAG_CELL_TOP_MARGIN = 27;//0x1b
    public static final int TAG_CELL_BOTTOM_MARGIN = 28;//0x1c
    /**
     * Raw payload of two little-endian doubles, the side sizes of the cell's last text line.
     */
    public static final int TAG_CELL_SIDES = 29;
    public static final int TAG_CELL_EXPORT_SIDE_X = 30;//0x1e
    public static final int TAG_CELL_EXPORT_SIDE_Y = 31;//0x1f


    /**
     * Reads the shared pen, brush, line cap and transparency tags from the raw cell payload and
     * ignores any other tag.
     */
    private void parseAsBaseShape(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 30:
                    bColor = SchemeParser.parseColor(reader.getInt());
                    break;
                case 31:
                    pColor = SchemeParser.parseColor(reader.getInt());
                    break;
                case 32:
                    BkColor = SchemeParser.parseColor(reader.getInt());
                    break;
                case 33:
                    PenPattern = reader.getInt();
                    break;
                case 34:
                    BrushPattern = reader.getInt();
                    break;
                case 35:
                    lWidth = reader.getDouble();
                    break;
                case 141:
                    LineCap = reader.getInt();
                    break;
                case 145:
                    // Unsigned conversion keeps values 128 to 255 positive instead of negative.
                    Transparent = Byte.toUnsignedInt(reader.getByte());
                    break;
                case 146:
                    TransparentBorder = Byte.toUnsignedInt(reader.getByte());
                    break;
            }
        }
    }

    @Override
    protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        while (reader.getNextTag() != 0) {
            if (reader.getCurrentTag() == TAG_CELL) {
                byte[] data = reader.getRaw();
                // The raw payload gets its own reader, so parsing stops at the end of the payload
                // and does not run into the outer stream.
                TaggedReader StreamReader = new TaggedReader(new ByteArrayInputStream(data), data.length);
                parseAsBaseShape(Parser, StreamReader);

                // A fresh reader is needed because the first pass consumed the payload; the base
                // parser then sees every tag again from the start.
                StreamReader = new TaggedReader(new ByteArrayInputStream(data), data.length);
                super.parse(Parser, StreamReader);
            }
        }
    }

    /**
     * Gives a new cell the table's colours, patterns, line width, transparency and layer before
     * the cell's own tags are read, so per-cell tags such as TAG_CELL_COLOR override these values.
     */
    private void applyTablePropertiesToCell(TableCell cell) {
        if (cell == null) {
            return;
        }

        cell.bColor = bColor;
        cell.pColor = pColor;
        cell.BkColor = BkColor;
        cell.PenPattern = PenPattern;
        cell.BrushPattern = BrushPattern;
        cell.lWidth = lWidth;
        cell.Transparent = Transparent;
        cell.TransparentBorder = TransparentBorder;
        cell.LayerID = LayerID;
    }

    /**
     * Tag 5 carries the table grid, and any other tag goes to the base class. Both paths then
     * flush an open row and mark span-covered cells, so those steps run on every call.
     */
    @Override
    protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        double dblBuff;

        TableCell cell = null;
        if (tag == 5) {

            TaggedReader subReader = reader.getStreamReader();
            int cellCount = 0;
            // firstText is reset for each cell, so only the first text tag of a cell clears the
            // line at index 0.
            boolean firstText = true;
            while (subReader.getNextTag() != 0) {
                switch (subReader.getCurrentTag()) {
                    case TAG_HEIGHT_ROW:
                        dblBuff = subReader.getDouble();
                        heights.add(dblBuff);
                        break;

                    case TAG_WIDTH_COLUMN:
                        dblBuff = subReader.getDouble();
                        widths.add(dblBuff);
                        break;

                    case TAG_CELL:
                        // A new TAG_CELL closes the previous cell: an empty cell gets a single
                        // space line so it has text to lay out, and fonts are applied to its lines
                        // before it joins the row.
                        if (cell != null) {
                            cellCount++;
                            if (Strings.isVoid(cell.getText()))
                                cell.Lines.addLine(" ");
                            cell.Lines.applyFontToLines();
                            row.add(cell);
                        }
                        cell = new TableCell();
                        firstText = true;
                        applyTablePropertiesToCell(cell);
                        // cellCount holds the finished cells. With 3 columns the first cell (count
                        // 0) opens row 0, and the fourth (count 3) pushes row 0 and opens row 1,
                        // so the widths must come before the cells in the stream.
                        if (cellCount % widths.size() == 0) {
                            if (row != null)
                                rows.add(row);
                            row = new ArrayList<>();
                        }
                        break;
                    // Cell type is ignored.
                    case TAG_CELL_TYPE:
                        break;
                    case TAG_CELL_ROW_SPAN:
                        if (cell != null) {
                            cell.rowSpan = subReader.getInt();
                        }
                        break;
                    case TAG_CELL_COL_SPAN:
                        if (cell != null) {
                            cell.colSpan = subReader.getInt();
                        }
                        break;

                    case TAG_CELL_SIMPLE_STYLE_TEXT:
                        if (cell != null) {
                            // The writer emits this tag and a tag 202 with the same bytes back to
                            // back; skip passes over the first copy, and the style entries are
                            // read from tag 202.
                            subReader.skip();
                            TaggedReader styleReader = subReader.getStreamReader(202);
                            while (styleReader.next()) {
                                // Styles apply to the cell's last line, which the preceding
                                // TAG_CELL_TEXT added.
                                RectTextLine line = (RectTextLine) cell.Lines.get(cell.Lines.size() - 1);
                                line.readExtraTaggedLines(styleReader, styleReader.getCurrentTag(), cell);
                            }
                        }
                        break;
                    case TAG_CELL_TEXT:
                        if (cell != null) {
                            // The first text of a cell replaces any line already at index 0, and
                            // later texts append after it.
                            if (firstText) {
                                if (!cell.Lines.isEmpty()) {
                                    cell.Lines.remove(0);
                                }
                                firstText = false;
                            }

                            String str = subReader.getString();
                            cell.Lines.addLine(str);
                        }
                        break;
                    case TAG_CELL_MULTI_STYLE_TEXT:
                        if (cell != null) {
                            if (firstText) {
                                if (!cell.Lines.isEmpty()) {
                                    cell.Lines.remove(0);
                                }
                                firstText = false;
                            }

                            subReader.skip();
                            TaggedReader styleReader = subReader.getStreamReader(202);
                            while (styleReader.next()) {
                                // Each style entry becomes a new line; when the entry sets no
                                // text, the line text is rebuilt from its parts.
                                RectTextLine line = cell.Lines.addLine("");

                                line.readExtraTaggedLines(styleReader, styleReader.getCurrentTag(), cell);

                                if (Strings.isVoid(line.Text)) {
                                    line.Text = line.getPartsLineText();
                                }

                            }
                        }
                        break;
                    case TAG_CELL_SIDES:
                        if (cell != null && !cell.Lines.isEmpty()) {
                            RectTextLine line = (RectTextLine) cell.Lines.get(cell.Lines.size() - 1);
                            byte[] tmpBytes = subReader.getRaw();
                            line.SideX = LittleEndian.getDouble(tmpBytes, 0 * Double.BYTES);
                            // Negative sides are stored as their absolute values, e.g. -12.5
                            // becomes 12.5.
                            if (line.SideX < 0) {
                                line.SideX = Math.abs(line.SideX);
                            }
                            line.SideY = LittleEndian.getDouble(tmpBytes, 1 * Double.BYTES);
                            if (line.SideY < 0) {
                                line.SideY = Math.abs(line.SideY);
                            }
                        }
                        break;
                    default:
                        if (cell != null) {
                            // All other cell tags, such as colours, fonts, margins and alignment,
                            // go to TableCell.loadTag.
                            cell.loadTag(parser, subReader);
                        }
                        break;

                }
            }
        } else {
            super.readExtraTagged(parser, reader, tag);
        }

        // The last cell has no following TAG_CELL to close it, so it is finished and its row is
        // pushed here; row is reset to null, so later calls skip this step.
        if (row != null) {
            if (cell != null) {
                if (Strings.isVoid(cell.getText())) {
                    cell.Lines.addLine(" ");
                }
                cell.Lines.applyFontToLines();
                row.add(cell);
            }
            rows.add(row);
            row = null;
        }

        // Marks every grid cell covered by a span, except the spanning cell itself, as spanning,
        // clamped to the grid. For example, a cell at (0,0) with rowSpan 2 and colSpan 2 marks
        // (0,1), (1,0) and (1,1), and applySettings then leaves the marked cells out of Objects.
        for (int r = 0; r < heights.size(); r++) {
            for (int c = 0; c < widths.size(); c++) {
                TableCell currentCell = getCell(r, c);
                if (currentCell != null) {
                    if (currentCell.colSpan > 1 || currentCell.rowSpan > 1) {
                        for (int rr = r; rr - r < currentCell.rowSpan && rr < heights.size(); rr++) {
                            for (int cc = c; cc - c < currentCell.colSpan && cc < widths.size(); cc++) {
                                if ((rr != r) || (cc != c)) {
                                    TableCell currentCell2 = getCell(rr, cc);
                                    if (currentCell2 != null) {
                                        currentCell2.spanning = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Collects the table pen, brush, line and transparency tags plus the base shape tags in one
     * buffer and writes it as a single raw TAG_CELL entry, which parse reads back in both passes;
     * nothing is written when the buffer stays empty.
     */
    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(stream);
        SchemeUtils.writeColor(w, 30, bColor);
        SchemeUtils.writeColor(w, 31, pColor);
        SchemeUtils.writeColor(w, 32, BkColor);

        if (PenPattern != -1) {
            w.putInt32(33, PenPattern);
        }
        if (BrushPattern != -1) {
            w.putInt32(34, BrushPattern);
        }
        if (lWidth != -1) {
            w.putDouble(35, lWidth);
        }

        // LineCap and the transparency flags go into the TAG_CELL payload with the pen and brush,
        // where parseAsBaseShape reads them.
        if (LineCap != 0) {
            w.putInt32(141, LineCap);
        }
        if (Transparent != 0) {
            w.putInt08(145, (byte) Transparent);
        }
        if (TransparentBorder != 0) {
            w.putInt08(146, (byte) TransparentBorder);
        }

        super.writeTaggedDataAsShape(w, clipboard, simult);
        w.flush();
        if (stream.size() > 0) {
            writer.putRaw(TAG_CELL, stream);
        }
    }


    /**
     * Writes tag 5 with all heights and widths before any cell, since the reader needs the column
     * count to split the cells into rows.
     */
    @Override
    protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
        if (writer == null) {
            return;
        }

        super.writeExtraTagged(writer);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(stream);

        int cnt = heights.size();
        for (int i = 0; i < cnt; i++) {
            w.putDouble(TAG_HEIGHT_ROW, heights.get(i));
        }

        int cnt1 = widths.size();
        for (int i = 0; i < cnt1; i++) {
            w.putDouble(TAG_WIDTH_COLUMN, widths.get(i));
        }
        for (ArrayList<TableCell> r : rows) {
            for (TableCell cell : r) {
                // An empty TAG_CELL marks the start of each cell; covered cells are written too,
                // so the reader keeps the grid positions.
                w.putEmpty(TAG_CELL);

                if (cell.rowSpan > 1) {
                    w.putInt32(TAG_CELL_ROW_SPAN, cell.rowSpan);
                }

                if (cell.colSpan > 1) {
                    w.putInt32(TAG_CELL_COL_SPAN, cell.colSpan);
                }

                int count = cell.Lines.size();
                cell.writeCellTaggedData(w);

                for (int i = 0; i < count; i++) {
                    RectTextLine rtl = (RectTextLine) cell.Lines.get(i);
                    if (rtl.Parts.isEmpty()) {
                        String str = rtl.Text;
                        // A cell whose only line is blank writes no text, since the reader adds a
                        // single space line to any cell without text.
                        boolean blank = (i == 0) && (count == 1) && str.isBlank();
                        if (!blank) {
                            w.putAnsi(TAG_CELL_TEXT, str);
                            ByteArrayOutputStream subStream = new ByteArrayOutputStream();
                            TaggedWriter sw = new TaggedWriter(subStream);
                            rtl.writeExtraTaggedLine(sw, cell);
                            sw.flush();
                            if (subStream.size() > 0) {
                                // The style bytes go out twice, under TAG_CELL_SIMPLE_STYLE_TEXT
                                // and under tag 202, to match the reader, which skips the first
                                // and reads the second. The text tag comes first so that the style
                                // applies to the line it creates.
                                w.putRaw(TAG_CELL_SIMPLE_STYLE_TEXT, subStream);
                                w.putRaw(202, subStream);
                            }
                        }
                    } else {
                        ByteArrayOutputStream subStream = new ByteArrayOutputStream();
                        TaggedWriter sw = new TaggedWriter(subStream);
                        rtl.writeExtraTaggedLine(sw, cell);
                        sw.flush();
                        if (subStream.size() > 0) {
                            // Lines with parts are written as a multi-style pair instead of plain
                            // text, and each pair becomes one new line on read.
                            w.putRaw(TAG_CELL_MULTI_STYLE_TEXT, subStream);
                            w.putRaw(202, subStream);
                        }
                    }
                }
            }
        }
        w.flush();
        if (stream.size() > 0) {
            writer.putRaw(5, stream);
        }
    }

    /**
     * Takes the point bounds from the parsed rectangle, with MinPtY from Bottom and MaxPtY from
     * Top, then lays out the cells.
     */
    @Override
    protected void afterParse() {
        MinPtX = Left;
        MaxPtX = Right;
        MinPtY = Bottom;
        MaxPtY = Top;

        applySettings();
    }

    /**
     * Walks the grid row by row: prevPos is the top-left corner of the current grid slot and
     * nextPos its bottom-right corner, both in table coordinates starting at 0. A spanning cell
     * extends its rectangle by the widths and heights of the columns and rows it covers, clamped
     * to the grid.
     */
    private void applySettings() {
        SideX = getSideX();
        SideY = getSideY();
        RealPoint nextPos = new RealPoint(0, 0);
        RealPoint prevPos = new RealPoint(0, 0);
        for (int r = 0; r < heights.size(); r++) {
            double h = heights.get(r);
            nextPos.X = 0;
            nextPos.Y += h;
            prevPos.X = 0;
            for (int c = 0; c < widths.size(); c++) {
                double w = widths.get(c);

                double wPart = 0, hPart = 0;
                TableCell cell = getCell(r, c);
                if (cell != null) {
                    if (cell.colSpan > 1 || cell.rowSpan > 1) {
                        // For example, widths 10, 20, 30 and a cell at column 0 with colSpan 2
                        // give wPart 20, so the cell's rectangle runs from 0 to 30.
                        for (int rs = 1; rs < cell.rowSpan && r + rs < heights.size(); rs++) {
                            hPart += heights.get(r + rs);
                        }

                        for (int cs = 1; cs < cell.colSpan && c + cs < widths.size(); cs++) {
                            wPart += widths.get(c + cs);
                        }
                    }
                }

                RealRect rect = new RealRect();
                nextPos.X += w;
                rect.Left = prevPos.X;
                rect.Right = nextPos.X + wPart;
                rect.Top = prevPos.Y;
                rect.Bottom = nextPos.Y + hPart;

                if (cell != null) {
                    cell.Left = rect.Left;
                    cell.Right = rect.Right;
                    cell.Top = rect.Top;
                    cell.Bottom = rect.Bottom;

                    // Cell sides follow the text direction, so at 90 or 270 degrees width and
                    // height are swapped.
                    if (cell.TransProps.Angle != 90 && cell.TransProps.Angle != 270) {
                        cell.SideX = w + wPart;
                        cell.SideY = h + hPart;
                        if (cell.TransProps.Angle == 180) {
                            // Origins are relative to the table centre, hence the half table
                            // sizes. In a 60 by 40 table, a cell at x 10, y 0 with angle 0 gets
                            // OrgX -20 and OrgY -20; at 180 degrees the origin moves to the cell's
                            // opposite corner.
                            cell.OrgX = prevPos.X + w + wPart - 0.5 * SideX;
                            cell.OrgY = prevPos.Y + h + hPart - 0.5 * SideY;
                        } else {
                            cell.OrgX = prevPos.X - 0.5 * SideX;
                            cell.OrgY = prevPos.Y - 0.5 * SideY;
                        }
                    } else {
                        cell.SideY = w + wPart;
                        cell.SideX = h + hPart;
                        // At 90 degrees the origin sits at the cell's right edge and top; at 270
                        // degrees at its left edge and bottom.
                        if (cell.TransProps.Angle == 90) {
                            cell.OrgX = prevPos.X + w + wPart - 0.5 * SideX;
                            cell.OrgY = prevPos.Y - 0.5 * SideY;
                        } else {
                            cell.OrgX = prevPos.X - 0.5 * SideX;
                            cell.OrgY = prevPos.Y + h + hPart - 0.5 * SideY;
                        }
                    }


                    // Rotation is about the cell's own centre.
                    cell.TransProps.CenterX = 0.5 * cell.SideX;
                    cell.TransProps.CenterY = 0.5 * cell.SideY;

                    if (Objects == null) {
                        Objects = new ArrayList<>();
                    }
                    // Covered cells get positions but are not added, so only the spanning cell
                    // joins Objects for the merged area.
                    if (!cell.spanning) {
                        Objects.add(cell);
                        cell.ParentGB = this;
                    }
                }
                prevPos.X += w;
            }
            prevPos.Y += h;
        }
    }

    private double getSideX() {
        double value = 0;
        int cnt = widths.size();

        for (int i = 0; i < cnt; i++) {
            value += widths.get(i);
        }
        return value;
    }

    private double getSideY() {
        double value = 0;

        int cnt = heights.size();

        for (int i = 0; i < cnt; i++) {
            value += heights.get(i);
        }
        return value;
    }

    /**
     * Returns null when the row or column lies beyond what was read, so a short row yields null
     * for its missing columns.
     */
    private TableCell getCell(int r, int c) {
        if (rows.size() > r && rows.get(r) != null) {
            if (rows.get(r).size() <= c) {
                return null;
            }

            return rows.get(r).get(c);
        }
        return null;
    }


    @Override
    public int shapeType() {

        return 233;
    }

    /**
     * Four corners, then four edge midpoints.
     */
    @Override
    protected int getVerticesCount() {
        return 8;
    }

    @Override
    protected double getVertexX(int index) {
        if (index < 0) {
            return 0;
        }

        // Indices 0 to 3 are corners from getRectPoints, at (-,-), (+,-), (+,+) and (-,+) half the
        // sides.
        if (index <= 3) {
            double[] points = getRectPoints();
            return points[index * 2];
        }

        // Indices 4 to 7 are the side midpoints at y -SideY/2, x +SideX/2, y +SideY/2 and x
        // -SideX/2; any other index gives 0.
        switch (index) {
            case 5:
                return SideX / 2;
            case 7:
                return -SideX / 2;
            case 4:
            case 6:
                return 0;
            default:
                return 0;
        }
    }

    @Override
    protected double getVertexY(int index) {
        if (index < 0) {
            return 0;
        }

        if (index <= 3) {
            double[] points = getRectPoints();
            return points[index * 2 + 1];
        }

        switch (index) {
            case 4:
                return -SideY / 2;
            case 6:
                return SideY / 2;
            case 5:
            case 7:
                return 0;
            default:
                return 0;
        }
    }

    @Override
    protected void setVertex(int index, double x, double y) {
        // Moving one vertex sets the size from the opposite side. A vertex with no horizontal or
        // vertical role keeps that side.
        if (index < getVerticesCount()) {
            double newSideX = SideX;
            double newSideY = SideY;
            if (index == 1 || index == 2 || index == 5) {
                // For example, with SideX 60 the left edge is at -30, so moving vertex 1 to x 40
                // gives SideX 70.
                newSideX = x - getVertexX(0);
            } else if (index == 0 || index == 3 || index == 7) {
                newSideX = getVertexX(1) - x;
            }

            if (index == 2 || index == 3 || index == 6) {
                newSideY = y - getVertexY(0);
            } else if (index == 0 || index == 1 || index == 4) {
                // A top vertex is measured from the bottom edge: with SideY 40, y -25 gives 20 +
                // 25 = 45.
                newSideY = getVertexY(2) - y;
            }
            SideX = newSideX;
            SideY = newSideY;
        }
    }

    /**
     * Corner coordinates centred on the origin, stored as x, y pairs in the order of vertices 0 to
     * 3.
     */
    public double[] getRectPoints() {
        double[] pts = new double[8];
        pts[0] = -0.5 * SideX;
        pts[1] = -0.5 * SideY;

        pts[2] = +0.5 * SideX;
        pts[3] = -0.5 * SideY;

        pts[4] = +0.5 * SideX;
        pts[5] = +0.5 * SideY;

        pts[6] = -0.5 * SideX;
        pts[7] = +0.5 * SideY;
        return pts;
    }
}
