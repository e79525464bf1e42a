/*
 * Abstract base for drawable scheme shapes. It keeps a shape's bounds, origin, optional transform
 * and text properties, glue points, notes, embedded text and visual effects, and moves them to and
 * from a tagged binary stream. parse reads top-level tags and hands the extra block (tag 119 with
 * a 202 stream) to readExtraTagged, which sends embedded text and effects on to their own readers.
 * writeTaggedData and writeExtraTagged emit the same tags, so a written shape parses back. paint
 * applies the shape's transform to either the engine's accumulated matrix or the Graphics2D, calls
 * the subclass's actualPaint, and then restores the prior state.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.schemes.effects.Glow;
import inform.agent.schemes.effects.Reflection;
import inform.agent.schemes.effects.Shadow;
import inform.agent.schemes.effects.SoftEdges;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The write methods are synchronized on the instance and call each other, so one serialization
 * holds the shape's lock throughout. Java monitors are reentrant, so the nested calls do not
 * block.
 */
public abstract class BaseGraphic {
    /**
     * Mutable double point; X and Y start at 0.0.
     */
    public static class RealPoint {

        public RealPoint() {
        }

        public RealPoint(double x, double y) {
            X = x;
            Y = y;
        }

        /**
         * Copy constructor; a null source leaves the point at (0, 0).
         */
        public RealPoint(RealPoint p) {
            if (p != null) {
                X = p.X;
                Y = p.Y;
            }
        }

        /**
         * Returns a new two-element array {X, Y}, so changing the array does not touch the point.
         */
        public double[] getPoint() {
            return new double[]{X, Y};
        }

        double X = 0.0;
        double Y = 0.0;

        public double getX() {
            return X;
        }

        public void setX(double X) {
            this.X = X;
        }

        public double getY() {
            return Y;
        }

        public void setY(double Y) {
            this.Y = Y;
        }
    }

    public static class RealPoints extends ArrayList<RealPoint> {
        /**
         * Flattens to x0, y0, x1, y1, and so on; points (1,2) and (3,4) give {1, 2, 3, 4}, and an
         * empty list gives an empty array.
         */
        public double[] getPoints() {
            int len = size();
            double[] result = new double[len * 2];
            int idx = 0;
            for (int i = 0; i < len; i++) {
                RealPoint point = get(i);
                result[idx++] = point.X;
                result[idx++] = point.Y;
            }
            return result;
        }

        public RealPoints() {
        }

        /**
         * Reads consecutive x, y pairs. An odd-length array makes the last points[i + 1] read
         * throw ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
         */
        public RealPoints(double[] points) {
            for (int i = 0; i < points.length; i += 2) {
                double x = points[i];
                double y = points[i + 1];
                add(new RealPoint(x, y));
            }
        }
    }

    /**
     * Plain rectangle holder; ptArrToRect fills Top with the smallest y and Bottom with the
     * largest.
     */
    public static class RealRect {

        double Left = 0.0;
        double Top = 0.0;
        double Right = 0.0;
        double Bottom = 0.0;

        public double getLeft() {
            return Left;
        }

        public void setLeft(double Left) {
            this.Left = Left;
        }

        public double getTop() {
            return Top;
        }

        public void setTop(double Top) {
            this.Top = Top;
        }

        public double getRight() {
            return Right;
        }

        public void setRight(double Right) {
            this.Right = Right;
        }

        public double getBottom() {
            return Bottom;
        }

        public void setBottom(double Bottom) {
            this.Bottom = Bottom;
        }
    }

    /**
     * getShapeClassInfo fills this from shapeType and shapeVersion, and writeBG writes it ahead of
     * the tagged data.
     */
    public static class ShapeClassInfo {

        int shapeType;
        int version = 0;
    }

    public static class SnapParams {

        double snapBgId = 0.0;
        double snapBgChildId = 0.0;
        /**
         * -1 marks no child index; writeTaggedGluePoint writes tag 19 only when this is 0 or more.
         */
        int snapBgChildIdx = -1;
        int snapVertIdx = 0;
        RealPoint rel = new RealPoint();
    }

    /**
     * A glue point. parse puts one with a negative parentPointIdx into DynamicGluePoint and the
     * rest into GluePoints.
     */
    public static class GluePoint {

        double ptX = 0.0;
        double ptY = 0.0;
        byte flags = 0;
        int parentPointIdx = 0;
        int vertIdx = 0;
        int contactNumber = 0;
        double joinId = 0.0;
        /**
         * writeTaggedGluePoint skips any point whose autoGen is 2.
         */
        byte autoGen = 0;
        /**
         * Optional; when set, its fields are written as extra tags inside the point's record.
         */
        SnapParams snapPrm;
    }
    /**
     * Bound for treating a transform value as its default in writeTaggedData; for example, an
     * angle of 1E-13 is not written.
     */
    public static double FloatTolerance = 1E-12;
    public static int NO_POINT = Integer.MAX_VALUE;
    BaseGraphic ParentGB = null;
    double Left = 0.0;
    double Top = 0.0;
    double Right = 0.0;
    double Bottom = 0.0;
    double OrgX = 0.0;
    double OrgY = 0.0;
    private double AngleRoundSize = 0.0;
    protected double ID = 0.0;
    protected double LayerID = 0.0;
    double ContainerID = 0.0;
    boolean FixScaleX;
    boolean FixScaleY;
    boolean Hidden;
    boolean isBadObject;
    String Categories = null;
    TransformProps TransProps = null;
    TextProps StringProps = null;
    protected List<GluePoint> GluePoints = null;
    GluePoint DynamicGluePoint = null;
    EmbeddedText EmbeddedText = null;
    Reflection ReflectionEffect = Reflection.NO_EFFECT;
    Glow GlowEffect = Glow.NO_EFFECT;
    SoftEdges SoftEdgesEffect = SoftEdges.NO_EFFECT;
    Shadow ShadowEffect = Shadow.NO_EFFECT;
    protected SchemeEngine Engine;
    /**
     * Decoded once from a fixed four-byte little-endian array and returned by shapeVersion for
     * every instance.
     */
    private static final int version = LittleEndian.getInt(new byte[]{0, 0, 29, 2}, 0);

    public double getBottom() {
        return Bottom;
    }
    /**
     * Loaded from tag 14 of the extra block and written back only when containsNotes is true.
     */
    private SchemePageNotes bgNotes;

    /**
     * Copies bounds, origin, IDs, layer and parent into Dest. ParentGB is shared by reference,
     * while TransProps and StringProps get fresh objects with the same field values; a null source
     * makes the target null. Other state on Dest, such as glue points, effects, notes and flags,
     * is left as it was.
     */
    public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        Dest.Left = Left;
        Dest.Top = Top;
        Dest.Right = Right;
        Dest.Bottom = Bottom;
        Dest.OrgX = OrgX;
        Dest.OrgY = OrgY;
        Dest.ID = ID;
        Dest.LayerID = LayerID;
        Dest.ParentGB = ParentGB;
        if (TransProps != null) {
            Dest.TransProps = new TransformProps();
            Dest.TransProps.Angle = TransProps.Angle;
            Dest.TransProps.CenterX = TransProps.CenterX;
            Dest.TransProps.CenterY = TransProps.CenterY;
            Dest.TransProps.ScaleX = TransProps.ScaleX;
            Dest.TransProps.ScaleY = TransProps.ScaleY;
            Dest.TransProps.SkewX = TransProps.SkewX;
            Dest.TransProps.SkewY = TransProps.SkewY;
        } else {
            Dest.TransProps = null;
        }
        if (StringProps != null) {
            Dest.StringProps = new TextProps();
            Dest.StringProps.Caption = StringProps.Caption;
            Dest.StringProps.Hint = StringProps.Hint;
            Dest.StringProps.Name = StringProps.Name;
        } else {
            Dest.StringProps = null;
        }
    }

    protected void afterParse() {
    }

    /**
     * Reads top-level tags until getNextTag returns 0, and each case matches a tag that
     * writeTaggedData emits. TransProps and StringProps are created by the first tag that needs
     * them, so a shape with no such tags keeps them null.
     */
    protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 4: {
                    // Tag 4 holds two little-endian doubles: OrgX at offset 0 and OrgY at offset
                    // 8.
                    byte[] tmpBytes = reader.getRaw();
                    OrgX = LittleEndian.getDouble(tmpBytes, 0);
                    OrgY = LittleEndian.getDouble(tmpBytes, 8);
                }
                break;
                case 5: {
                    byte[] tmpBytes = reader.getRaw();
                    if (TransProps == null) {
                        TransProps = new TransformProps();
                    }
                    TransProps.CenterX = LittleEndian.getDouble(tmpBytes, 0);
                    TransProps.CenterY = LittleEndian.getDouble(tmpBytes, 8);
                }
                break;
                case 6: {
                    // Four doubles at offsets 0, 8, 16 and 24, the layout writeTaggedBounds
                    // writes.
                    byte[] tmpBytes = reader.getRaw();
                    Left = LittleEndian.getDouble(tmpBytes, 0);
                    Top = LittleEndian.getDouble(tmpBytes, 8);
                    Right = LittleEndian.getDouble(tmpBytes, 16);
                    Bottom = LittleEndian.getDouble(tmpBytes, 24);
                }
                break;
                case 7:
                    if (TransProps == null) {
                        TransProps = new TransformProps();
                    }
                    TransProps.Angle = reader.getDouble();
                    break;
                case 8:
                    if (TransProps == null) {
                        TransProps = new TransformProps();
                    }
                    TransProps.ScaleX = reader.getDouble();
                    break;
                case 9:
                    if (TransProps == null) {
                        TransProps = new TransformProps();
                    }
                    TransProps.ScaleY = reader.getDouble();
                    break;
                case 10:
                    if (TransProps == null) {
                        TransProps = new TransformProps();
                    }
                    TransProps.SkewX = reader.getDouble();
                    break;
                case 11:
                    if (TransProps == null) {
                        TransProps = new TransformProps();
                    }
                    TransProps.SkewY = reader.getDouble();
                    break;
                case 12:
                    if (StringProps == null) {
                        StringProps = new TextProps();
                    }
                    StringProps.Caption = reader.getUnicode();
                    break;
                case 13:
                    if (StringProps == null) {
                        StringProps = new TextProps();
                    }
                    StringProps.Hint = reader.getUnicode();
                    break;
                case 15:
                    ID = reader.getDouble();
                    break;
                case 17:
                    LayerID = reader.getDouble();
                    break;
                // Tag 21 holds a nested stream whose tag 22 entries are one glue point each.
                // Inside each entry, tags 23 to 28 set single fields; other tags have no case.
                case 21: {
                    if (GluePoints == null) {
                        GluePoints = new ArrayList<GluePoint>();
                    }
                    TaggedReader reader2 = reader.getStreamReader(21);
                    while (reader2.next()) {
                        switch (reader2.getCurrentTag()) {
                            case 22: {
                                TaggedReader reader3 = reader2.getStreamReader(22);
                                GluePoint gp = new GluePoint();
                                while (reader3.next()) {
                                    switch (reader3.getCurrentTag()) {
                                        case 23:
                                            gp.flags = reader3.getByte();
                                            break;
                                        case 24: {
                                            byte[] data = reader3.getRaw(24);
                                            gp.ptX = LittleEndian.getDouble(data, 0);
                                            gp.ptY = LittleEndian.getDouble(data, 8);
                                        }
                                        break;
                                        case 25:
                                            gp.parentPointIdx = reader3.getInt();
                                            break;
                                        case 26:
                                            gp.vertIdx = reader3.getInt();
                                            break;
                                        case 27:
                                            gp.contactNumber = reader3.getInt();
                                            break;
                                        case 28:
                                            gp.joinId = reader3.getDouble();
                                            break;
                                    }
                                }
                                // addDynamicGluePoint gives the dynamic point a parentPointIdx of
                                // -1, which writeTaggedGluePoint writes as tag 25, so it comes
                                // back here rather than into the list. If more than one negative
                                // point appears, the last one wins.
                                if (gp.parentPointIdx < 0) {
                                    DynamicGluePoint = gp;
                                } else {
                                    GluePoints.add(gp);
                                }
                            }
                            break;
                        }
                    }
                }
                break;
                case 149:
                    Hidden = reader.getBoolean();
                    break;
                // Name is read as a plain string while Caption and Hint use getUnicode, matching
                // putString and putUnicode in writeTaggedData.
                case 112:
                    if (StringProps == null) {
                        StringProps = new TextProps();
                    }
                    StringProps.Name = reader.getString();
                    break;
                // Tag 119 is an empty marker followed by a raw tag 202 stream. The marker is
                // skipped first, then each tag of the stream goes to readExtraTagged, which
                // subclasses can override.
                case 119: {
                    reader.skip();
                    TaggedReader stream = reader.getStreamReader(202);
                    while (stream.next()) {
                        readExtraTagged(Parser, stream, stream.getCurrentTag());
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns at once when the engine has a current layer that the layers config hides. Otherwise
     * the shape's transform is added and actualPaint runs inside try/finally, so the prior matrix
     * and angle are restored even if painting throws.
     */
    protected void paint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
        if ((Engine.tmpLayer != null) && !(Engine.tmpLayer.getConfigVisible(Engine.getLayersConfig()))) {
            return;
        }
        // Snapshot of whichever matrix is about to change; setTransform copies the values, so
        // later concatenation does not alter it.
        AffineTransform OldGTM = new AffineTransform();
        // With UseGTM the transform is concatenated onto Engine.GTM and tmpAngle accumulates the
        // rotation; for example, tmpAngle 30 plus an Angle of 15 paints with 45. Without UseGTM
        // the Graphics2D transform itself is changed.
        if (Engine.UseGTM) {
            OldGTM.setTransform(Engine.GTM);
            double OldAngle = Engine.tmpAngle;
            if (TransProps != null) {
                if (TransProps.Angle != 0) {
                    Engine.tmpAngle += TransProps.Angle;
                }
            }
            try {
                Engine.GTM.concatenate(SchemeEngine.GenTransform(this));
                actualPaint(g2d, Engine);
            } finally {
                Engine.GTM.setTransform(OldGTM);
                Engine.tmpAngle = OldAngle;
            }
        } else {
            OldGTM.setTransform(g2d.getTransform());
            try {
                SchemeEngine.Transform(g2d, this);
                actualPaint(g2d, Engine);
            } finally {
                g2d.setTransform(OldGTM);
            }
        }
    }

    protected abstract void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException;

    /**
     * Default type code; subclasses return their own, and emText and needFixScale branch on these
     * codes.
     */
    public int shapeType() {
        return 201;
    }

    public int shapeVersion() {
        return version;
    }

    public ShapeClassInfo getShapeClassInfo() {
        ShapeClassInfo result = new ShapeClassInfo();
        result.shapeType = shapeType();
        result.version = shapeVersion();
        return result;
    }

    public void setCaption(String value) {
        if (StringProps == null) {
            StringProps = new TextProps();
        }
        StringProps.Caption = value;
    }

    public void setName(String value) {
        if (StringProps == null) {
            StringProps = new TextProps();
        }
        StringProps.Name = value;
    }

    public void setHint(String value) {
        if (StringProps == null) {
            StringProps = new TextProps();
        }
        StringProps.Hint = value;
    }

    /**
     * Serializes into a fresh buffer with clipboard and simult both false; the result includes the
     * class info header.
     */
    public synchronized byte[] asBinary() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(os);
        writeBG(writer, false, false);
        return os.toByteArray();
    }

    /**
     * Writes the class info header, then the tagged body, then flushes the writer.
     */
    public synchronized void writeBG(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        SchemeUtils.writeShapeClassInfo(writer, getShapeClassInfo());
        writeTaggedData(writer, clipboard, simult);
        writer.flush();
    }

    /**
     * A null writer is a no-op. A zero ID is replaced with Core.generateId before writing, so
     * writing changes the shape and later writes reuse that ID. Tag 16 carries the current time,
     * so two writes of the same shape differ in bytes.
     */
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        if (ID == 0) {
            ID = Core.generateId();
        }
        // Origin (tag 4) and bounds (tag 6) are always written; the transform center (tag 5) is
        // written only when TransProps exists.
        SchemeUtils.writeDoubles(writer, 4, OrgX, OrgY);
        if (TransProps != null) {
            SchemeUtils.writeDoubles(writer, 5, TransProps.CenterX, TransProps.CenterY);
        }
        writeTaggedBounds(writer);
        if (TransProps != null) {
            // Each component is written only when it differs from its neutral value (0 for angle
            // and skews, 1 for scales) by more than FloatTolerance; for example, ScaleX
            // 1.0000000000001 is omitted.
            if (Math.abs(TransProps.Angle) > FloatTolerance) {
                writer.putDouble(7, TransProps.Angle);
            }
            if (Math.abs(1.0 - TransProps.ScaleX) > FloatTolerance) {
                writer.putDouble(8, TransProps.ScaleX);
            }
            if (Math.abs(1.0 - TransProps.ScaleY) > FloatTolerance) {
                writer.putDouble(9, TransProps.ScaleY);
            }
            if (Math.abs(TransProps.SkewX) > FloatTolerance) {
                writer.putDouble(10, TransProps.SkewX);
            }
            if (Math.abs(TransProps.SkewY) > FloatTolerance) {
                writer.putDouble(11, TransProps.SkewY);
            }
        }
        // Null or empty strings are not written, so on reading parse leaves those fields as they
        // were.
        if (StringProps != null) {
            if (StringProps.Name != null && !StringProps.Name.isEmpty()) {
                writer.putString(112, StringProps.Name);
            }
            if (StringProps.Caption != null && !StringProps.Caption.isEmpty()) {
                writer.putUnicode(12, StringProps.Caption);
            }
            if (StringProps.Hint != null && !StringProps.Hint.isEmpty()) {
                writer.putUnicode(13, StringProps.Hint);
            }
        }
        if (ID != 0) {
            writer.putDouble(15, ID);
        }
        writeTaggedGluePoints(writer);
        writer.putDouble(16, DateTime.currentDateTime());
        // LayerID is written before the extra block, so on reading it is already set when
        // readExtraTagged copies it into EmbeddedText.
        if (LayerID != 0) {
            writer.putDouble(17, LayerID);
        }
        if (Hidden) {
            writer.putBool(149, Hidden);
        }
        // The extra data is built in its own buffer first, so tag 119 and its 202 payload are
        // written only when something was produced. parse reads back exactly this
        // marker-plus-stream pair.
        ByteArrayOutputStream extraOS = new ByteArrayOutputStream();
        TaggedWriter extraW = new TaggedWriter(extraOS);
        writeExtraTagged(extraW);
        extraW.flush();
        if (extraOS.size() > 0) {
            writer.putEmpty(119);
            writer.putRaw(202, extraOS);
        }
    }

    synchronized void writeTaggedBounds(TaggedWriter writer) throws IOException {
        SchemeUtils.writeDoubles(writer, 6, Left, Top, Right, Bottom);
    }

    /**
     * Returns without a tag when there is no dynamic point and the list is null or empty.
     * Otherwise the dynamic point is written first, then the list in order, each as its own tag 22
     * record inside one raw tag 21.
     */
    synchronized void writeTaggedGluePoints(TaggedWriter writer) throws IOException {
        if (writer == null) {
            return;
        }
        if ((DynamicGluePoint == null) && (GluePoints == null || GluePoints.isEmpty())) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(os);
        if (DynamicGluePoint != null) {
            writeTaggedGluePoint(w, DynamicGluePoint);
        }
        if (GluePoints != null) {
            for (GluePoint gp : GluePoints) {
                writeTaggedGluePoint(w, gp);
            }
        }
        w.flush();
        writer.putRaw(21, os);
    }

    /**
     * Every field equal to 0 is omitted, and parse leaves such fields at their 0 defaults, so they
     * round-trip. Points with autoGen 2 produce no record at all.
     */
    synchronized void writeTaggedGluePoint(TaggedWriter w, GluePoint gp) throws IOException {
        assert gp != null;
        if (gp.autoGen == 2) {
            return;
        }
        ByteArrayOutputStream os1 = new ByteArrayOutputStream();
        TaggedWriter w1 = new TaggedWriter(os1);
        if (gp.flags != 0) {
            w1.putInt08(23, gp.flags);
        }
        if (gp.ptX != 0.0 || gp.ptY != 0.0) {
            SchemeUtils.writeDoubles(w1, 24, gp.ptX, gp.ptY);
        }
        if (gp.parentPointIdx != 0) {
            w1.putInt32(25, gp.parentPointIdx);
        }
        if (gp.vertIdx != 0) {
            w1.putInt32(26, gp.vertIdx);
        }
        if (gp.contactNumber != 0) {
            w1.putInt32(27, gp.contactNumber);
        }
        if (gp.joinId != 0) {
            w1.putDouble(28, gp.joinId);
        }
        // Snap parameters use tags 17 to 22 inside the point record, with the child index left out
        // when negative.
        if (gp.snapPrm != null) {
            w1.putDouble(17, gp.snapPrm.snapBgId);
            w1.putDouble(18, gp.snapPrm.snapBgChildId);
            if (gp.snapPrm.snapBgChildIdx >= 0) {
                w1.putInt32(19, gp.snapPrm.snapBgChildIdx);
            }
            w1.putInt32(20, gp.snapPrm.snapVertIdx);
            w1.putDouble(21, gp.snapPrm.rel.getX());
            w1.putDouble(22, gp.snapPrm.rel.getY());
        }
        w1.flush();
        w.putRaw(22, os1);
    }

    /**
     * Tag 7 in the extra stream. Null or empty Categories write nothing, and readExtraTagged case
     * 7 reads the value back.
     */
    synchronized void writeCategoriesTagged(TaggedWriter writer) throws IOException {
        if (writer == null || Categories == null) {
            return;
        }
        if (!Categories.isEmpty()) {
            writer.putString(7, Categories);
        }
    }

    /**
     * Handles one tag of the extra stream; tags without a case are ignored here.
     */
    protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        switch (tag) {
            case 1:
                ContainerID = reader.getDouble();
                break;
            case 3:
                if (TransProps == null) {
                    TransProps = new TransformProps();
                }
                FixScaleX = reader.getBoolean();
                break;
            case 4:
                if (TransProps == null) {
                    TransProps = new TransformProps();
                }
                FixScaleY = reader.getBoolean();
                break;
            case 7:
                Categories = reader.getString();
                break;
            // An empty tag 14 payload returns before touching bgNotes, so existing notes stay.
            // Otherwise an existing notes object is reused and loaded from the payload.
            case 14: {
                byte[] content = reader.getRaw();
                if (content.length == 0) {
                    return;
                }
                if (bgNotes == null) {
                    bgNotes = new SchemePageNotes();
                }
                bgNotes.load(new TaggedReader(content));
            }
            break;
            // An existing EmbeddedText is reused and loaded from the 202 stream after the marker.
            // It then takes this shape's current LayerID and this shape as its parent.
            case 20: {
                if (EmbeddedText == null) {
                    EmbeddedText = new EmbeddedText();
                }
                reader.skip();
                TaggedReader fieldReader = reader.getStreamReader(202);
                EmbeddedText.loadTags(fieldReader);
                EmbeddedText.LayerID = LayerID;
                EmbeddedText.ParentGB = this;
            }
            break;
            case 22:
                AngleRoundSize = reader.getDouble();
                break;
            case 28:
                // Effects use the same marker plus 202 stream layout as tag 20.
                reader.skip();
                readTaggedEffects(reader.getStreamReader(202));
                break;
        }
    }

    /**
     * Writes only non-default values: ContainerID and AngleRoundSize when nonzero, the fix-scale
     * flags when true, categories when non-empty, and notes when containsNotes holds. Embedded
     * text and effects are each written as an empty marker tag (20 or 28) plus a raw 202 stream,
     * and only when their buffer is non-empty.
     */
    protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
        if (ContainerID != 0) {
            writer.putDouble(1, ContainerID);
        }
        if (AngleRoundSize != 0) {
            writer.putDouble(22, AngleRoundSize);
        }
        if (FixScaleX) {
            writer.putBool(3, FixScaleX);
        }
        if (FixScaleY) {
            writer.putBool(4, FixScaleY);
        }
        writeCategoriesTagged(writer);
        if (containsNotes()) {
            byte[] bytes = bgNotes.asBinary();
            if (bytes != null && bytes.length > 0) {
                writer.putRaw(14, bytes);
            }
        }
        if (EmbeddedText != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TaggedWriter extraWriter = new TaggedWriter(os);
            EmbeddedText.storeTags(extraWriter);
            extraWriter.flush();
            if (os.size() > 0) {
                writer.putEmpty(20);
                writer.putRaw(202, os);
            }
        }
        if (hasEffects()) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TaggedWriter effectsWriter = new TaggedWriter(os);
            writeTaggedEffects(effectsWriter);
            effectsWriter.flush();
            if (os.size() > 0) {
                writer.putEmpty(28);
                writer.putRaw(202, os);
            }
        }
    }

    /**
     * True when at least one of the four effects reports enabled; the field defaults are the
     * NO_EFFECT instances.
     */
    private boolean hasEffects() {
        return ReflectionEffect.isEnabled()
                || GlowEffect.isEnabled()
                || ShadowEffect.isEnabled()
                || SoftEdgesEffect.isEnabled();
    }

    /**
     * Writes enabled effects in the order reflection, glow, soft edges, shadow; readTaggedEffects
     * accepts the tags in any order.
     */
    private void writeTaggedEffects(TaggedWriter effectsWriter) throws IOException {
        if (ReflectionEffect.isEnabled()) {
            ReflectionEffect.writeTaggedData(effectsWriter);
        }
        if (GlowEffect.isEnabled()) {
            GlowEffect.writeTaggedData(effectsWriter);
        }
        if (SoftEdgesEffect.isEnabled()) {
            SoftEdgesEffect.writeTaggedData(effectsWriter);
        }
        if (ShadowEffect.isEnabled()) {
            ShadowEffect.writeTaggedData(effectsWriter);
        }
    }

    /**
     * Reads what writeTaggedEffects writes; an effect with none of its tags is left as it is.
     * Reflection and glow sizes and offsets are written from 0 up, so absent ones were negative. A
     * perspective shadow gets an oblique angle that gives back its stored position.
     */
    private void readTaggedEffects(TaggedReader reader) throws IOException {
        // Local defaults for values whose tags may be absent. Reflection and glow fields are
        // applied only if at least one of their tags was seen.
        boolean reflection = false, glow = false;
        int reflectionTransparency = 0, reflectionSize = 0, glowTransparency = 0;
        double reflectionBlur = -1, reflectionOffset = -1, glowSize = -1;
        Color glowColor = SchemeUtils.Colors.NONE, shadowColor = SchemeUtils.Colors.BLACK;
        // shadowType -1 matches no case below, so with no tag 5 the current ShadowEffect is kept;
        // type 0 clears it explicitly.
        int shadowType = -1, shadowTransparency = 0, shadowSize = 0, perspectivePosition = 0;
        double shadowBlur = 0, shadowAngle = 0, shadowOffset = 0;
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case 1:
                    reflection = true;
                    reflectionTransparency = effectPercent(reader.getByte());
                    break;
                case 2:
                    reflection = true;
                    reflectionSize = reader.getInt();
                    break;
                case 3:
                    reflection = true;
                    reflectionBlur = reader.getDouble();
                    break;
                case 4:
                    reflection = true;
                    reflectionOffset = reader.getDouble();
                    break;
                case 5:
                    shadowType = reader.getInt();
                    break;
                case 6:
                    shadowColor = SchemeParser.parseColor(reader.getInt());
                    break;
                case 7:
                    shadowTransparency = effectPercent(reader.getByte());
                    break;
                case 8:
                    shadowSize = reader.getInt();
                    break;
                case 9:
                    shadowBlur = reader.getDouble();
                    break;
                case 10:
                    shadowAngle = reader.getDouble();
                    break;
                case 11:
                    shadowOffset = reader.getDouble();
                    break;
                case 17:
                    perspectivePosition = reader.getInt();
                    break;
                case 12:
                    glow = true;
                    glowColor = SchemeParser.parseColor(reader.getInt());
                    break;
                case 13:
                    glow = true;
                    glowSize = reader.getDouble();
                    break;
                case 14:
                    glow = true;
                    glowTransparency = effectPercent(reader.getByte());
                    break;
                case 15:
                    // Soft edges take effect as soon as tag 15 is read, with no flag.
                    SoftEdgesEffect = new SoftEdges(reader.getDouble());
                    break;
            }
        }
        if (reflection) {
            ReflectionEffect = new Reflection(reflectionTransparency, reflectionSize, reflectionBlur, reflectionOffset);
        }
        if (glow) {
            GlowEffect = new Glow(glowColor, glowSize, glowTransparency);
        }
        switch (shadowType) {
            case 0:
                ShadowEffect = Shadow.NO_EFFECT;
                break;
            case 1:
                ShadowEffect = Shadow.createOuterShadow(shadowColor, shadowTransparency, shadowSize, shadowBlur, shadowAngle, shadowOffset);
                break;
            case 2:
                // The inner shadow is built without shadowSize or the perspective position.
                ShadowEffect = Shadow.createInnerShadow(shadowColor, shadowTransparency, shadowBlur, shadowAngle, shadowOffset);
                break;
            case 3:
                // behind left, behind right, below, front left, front right
                double[] obliqueAngles = {315, 45, 180, 225, 135};
                // perspectivePosition indexes the five-entry array, so only 0 to 4 are accepted,
                // and any other value throws ArrayIndexOutOfBoundsException. For example, position
                // 2 gives an oblique angle of 180.
                ShadowEffect = Shadow.createPerspectiveShadow(shadowColor, shadowTransparency, shadowSize, shadowBlur, shadowAngle,
                        shadowOffset, obliqueAngles[perspectivePosition]);
                break;
        }
    }

    /**
     * An effect's transparency byte, 0..255 unsigned, as the percentage it was written from.
     */
    private static int effectPercent(byte value) {
        // 255 * 100 is computed as an int and then divided as a double. A byte of -1 is unsigned
        // 255 and gives 100; -128 is unsigned 128 and gives 50.196..., which rounds to 50.
        return (int) Math.round(Byte.toUnsignedInt(value) * 100 / 255.0);
    }

    protected abstract void calcOrgAndAjust(int index, boolean x);

    protected abstract int getVerticesCount();

    protected abstract double getVertexX(int index);

    protected abstract double getVertexY(int index);

    protected abstract void setVertex(int index, double x, double y);

    /**
     * Returns the first list point whose coordinates match by SchemeUtils.isEqual. The dynamic
     * point is not searched, and a null list gives null.
     */
    public GluePoint getGluePoint(double x, double y) {
        if (GluePoints == null) {
            return null;
        }
        for (GluePoint p : GluePoints) {
            if (SchemeUtils.isEqual(x, p.ptX) && SchemeUtils.isEqual(y, p.ptY)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Appends a point with flags 4 and vertIdx -1, whose parentPointIdx is its index in the list.
     * contactNumber alternates 1, 2, 1, and so on: the first point gets (0 % 2) + 1 = 1, the
     * second (1 % 2) + 1 = 2. Returns true in every case.
     */
    public boolean addGluePoint(double x, double y) {
        GluePoint addPt;
        addPt = new GluePoint();
        addPt.ptX = x;
        addPt.ptY = y;
        addPt.flags = 4;
        if (GluePoints == null) {
            GluePoints = new ArrayList<GluePoint>();
        }
        GluePoints.add(addPt);
        addPt.parentPointIdx = GluePoints.size() - 1;
        addPt.vertIdx = -1;
        addPt.contactNumber = ((GluePoints.size() - 1) % 2) + 1;
        return true;
    }

    /**
     * Does nothing if a dynamic point already exists, so repeated calls keep the first one. Its
     * parentPointIdx of -1 is what routes it back to DynamicGluePoint in parse.
     */
    public void addDynamicGluePoint() {
        if (DynamicGluePoint != null) {
            return;
        }
        DynamicGluePoint = new GluePoint();
        DynamicGluePoint.flags = 4;
        DynamicGluePoint.parentPointIdx = -1;
        DynamicGluePoint.vertIdx = -1;
    }

    /**
     * Returns the first list point with the given vertIdx. Points made by addGluePoint have -1, so
     * index -1 matches them.
     */
    public GluePoint glueByVertIdx(int index) {
        if (GluePoints == null) {
            return null;
        }
        for (GluePoint p : GluePoints) {
            if (p.vertIdx == index) {
                return p;
            }
        }
        return null;
    }

    public boolean isVertexGluable(int index) {
        return true;
    }

    /**
     * Seeds a maximum scan with -Integer.MAX_VALUE as a double, so any coordinate above it
     * replaces it on the first comparison; initMinX and initMinY seed the minimum side the other
     * way.
     */
    public static double initMaxX() {
        return -Integer.MAX_VALUE;
    }

    public static double initMaxY() {
        return -Integer.MAX_VALUE;
    }

    public static double initMinX() {
        return Integer.MAX_VALUE;
    }

    public static double initMinY() {
        return Integer.MAX_VALUE;
    }

    public boolean isCartographic() {
        return true;
    }

    public void minMaxPt(boolean ignoreInvisible, boolean ignoreGP) {
    }

    public void genDistRadius(boolean ignoreGP) {
    }

    public RealRect getMinMaxRect() {
        return new RealRect();
    }

    /**
     * The first pair seeds all four sides, then up to cntPoint further pairs are folded in,
     * stopping early when fewer remain; the check i < length - 1 keeps both reads in range. For
     * example, {0,0, 5,-2, 3,4} with cntPoint 2 gives Left 0, Right 5, Top -2, Bottom 4, while
     * cntPoint 0 gives just the first point. A null array or fewer than two values gives null.
     */
    protected RealRect ptArrToRect(double[] points, int cntPoint) {
        if (points == null || points.length < 2) {
            return null;
        }
        RealRect rect = new RealRect();
        rect.Left = points[0];
        rect.Top = points[1];
        rect.Right = points[0];
        rect.Bottom = points[1];
        int i = 2;
        for (int cnt = points.length - 1; i < cnt && cntPoint > 0; cntPoint--) {
            double x = points[i++];
            double y = points[i++];
            if (x > rect.Right) {
                rect.Right = x;
            }
            if (x < rect.Left) {
                rect.Left = x;
            }
            if (y > rect.Bottom) {
                rect.Bottom = y;
            }
            if (y < rect.Top) {
                rect.Top = y;
            }
        }
        return rect;
    }

    public SchemeEngine getEngine() {
        return Engine;
    }

    public void setEngine(SchemeEngine engine) {
        Engine = engine;
    }

    /**
     * Always resets parentScale to (1, 1) first, so callers see neutral values whenever false is
     * returned. Returns true only when a fix-scale flag is set, the grandparent is type 207 or a
     * layer, the angle is near a multiple of 90, and the chosen parent's scale differs from 1.
     */
    public boolean needFixScale(RealPoint parentScale) {
        parentScale.X = 1.0;
        parentScale.Y = 1.0;
        if (!(FixScaleX || FixScaleY)) {
            return false;
        }
        if ((ParentGB == null) || (ParentGB.ParentGB == null)) {
            return false;
        }
        int parentType = ParentGB.ParentGB.shapeType();
        boolean inInsert = parentType == 207;
        if (!inInsert && !SchemeObjectsTypes.ObjTypeIsLayer(parentType)) {
            return false;
        }
        double a = (TransProps != null) ? TransProps.Angle : 0;
        // Only angles within 0.5 of a multiple of 90 qualify; e.g. a=90.3 gives
        // 90*round(1.003)=90, remainder 0.3, so it passes. Negative angles work too, since the
        // nearest multiple is taken.
        if (Math.abs(a - 90 * Math.round(a / 90)) > 0.5) {
            return false;
        }
        // For type 207 the grandparent's scale is used; otherwise the direct parent's.
        BaseGraphic parent = inInsert ? ParentGB.ParentGB : ParentGB;
        // Near an odd multiple of 90 the axes swap. For a=90, round(0.5) is 1 and 90 - 180 = -90,
        // beyond 0.5, so vert is true and FixScaleX takes the parent's Y scale. At a=180 the
        // remainder is 0 and the axes stay.
        boolean vert = (Math.abs(a - 180 * Math.round(a / 180)) > 0.5);
        if (!vert) {
            if (FixScaleX) {
                parentScale.X = parent.scaleX0();
            }
            if (FixScaleY) {
                parentScale.Y = parent.scaleY0();
            }
        } else {
            if (FixScaleX) {
                parentScale.Y = parent.scaleX0();
            }
            if (FixScaleY) {
                parentScale.X = parent.scaleY0();
            }
        }
        return (parentScale.X != 1.0) || (parentScale.Y != 1.0);
    }

    /**
     * Divides the shape's own scale by the parent's fixed scale so that it cancels out; for
     * example, ScaleX 2 with FixScaleX and a parent ScaleX of 4 at angle 0 gives 0.5. A parent
     * scale within 1e-12 of 0 is treated as 1 to avoid dividing by zero, and with no TransProps
     * the own scale counts as 1.
     */
    public double scaleX() {
        RealPoint parentScale = new RealPoint();
        double sp = needFixScale(parentScale) ? parentScale.X : 1.0;
        if (parentScale.X != 1.0) {
            parentScale.X = 1.0;
        }
        if (Math.abs(sp) < 1e-12) {
            sp = 1.0;
        }
        return (TransProps != null) ? TransProps.ScaleX / sp : 1.0 / sp;
    }

    /**
     * Same as scaleX for the Y axis; with a 90-degree angle and FixScaleX set, parentScale.Y holds
     * the parent's X scale.
     */
    public double scaleY() {
        RealPoint parentScale = new RealPoint();
        double sp = needFixScale(parentScale) ? parentScale.Y : 1.0;
        if (Math.abs(sp) < 1e-12) {
            sp = 1.0;
        }
        return (TransProps != null) ? TransProps.ScaleY / sp : 1.0 / sp;
    }

    /**
     * Raw own scale with no parent correction; needFixScale reads these from the parent.
     */
    private double scaleX0() {
        return (TransProps != null) ? TransProps.ScaleX : 1.0;
    }

    private double scaleY0() {
        return (TransProps != null) ? TransProps.ScaleY : 1.0;
    }

    /**
     * True only when EmbeddedText exists and the shape's type code is not in the listed set.
     */
    public boolean emText() {
        int type = shapeType();
        boolean supportEmText = (type != 223)
                && (type != 224)
                && (type != 225)
                && (type != 226)
                && (type != 231)
                && (type != 232)
                && (type != 233)
                && (type != 234);

        return supportEmText && (EmbeddedText != null);
    }

    /**
     * A null notes object, a null list or an empty list all count as no notes, and then
     * writeExtraTagged writes no tag 14.
     */
    public boolean containsNotes() {
        return bgNotes != null && bgNotes.getNotes() != null && !bgNotes.getNotes().isEmpty();
    }

    public SchemePageNotes getBgNotes() {
        return bgNotes;
    }

    public void setBgNotes(SchemePageNotes value) {
        bgNotes = value;
    }
    private List<PrimControlPoint> PrimControlPoints = null;

    public List<PrimControlPoint> getPrimControlPoints() {
        return PrimControlPoints;
    }

    public void setPrimControlPoints(List<PrimControlPoint> primControlPoints) {
        PrimControlPoints = primControlPoints;
    }

    public BaseGraphic getParentGB() {
        return ParentGB;
    }

    public void setParentGB(BaseGraphic ParentGB) {
        this.ParentGB = ParentGB;
    }

    public double getLeft() {
        return Left;
    }

    public void setLeft(double Left) {
        this.Left = Left;
    }

    public double getTop() {
        return Top;
    }

    public void setTop(double Top) {
        this.Top = Top;
    }

    public double getRight() {
        return Right;
    }

    public void setRight(double Right) {
        this.Right = Right;
    }

    public void setBottom(double Bottom) {
        this.Bottom = Bottom;
    }

    public double getOrgX() {
        return OrgX;
    }

    public void setOrgX(double OrgX) {
        this.OrgX = OrgX;
    }

    public double getOrgY() {
        return OrgY;
    }

    public void setOrgY(double OrgY) {
        this.OrgY = OrgY;
    }

    public double getContainerID() {
        return ContainerID;
    }

    public void setContainerID(double ContainerID) {
        this.ContainerID = ContainerID;
    }

    public double getAngleRoundSize() {
        return AngleRoundSize;
    }

    public void setAngleRoundSize(double AngleRoundSize) {
        this.AngleRoundSize = AngleRoundSize;
    }

    public boolean isFixScaleX() {
        return FixScaleX;
    }

    public void setFixScaleX(boolean FixScaleX) {
        this.FixScaleX = FixScaleX;
    }

    public boolean isFixScaleY() {
        return FixScaleY;
    }

    public void setFixScaleY(boolean FixScaleY) {
        this.FixScaleY = FixScaleY;
    }

    public boolean isHidden() {
        return Hidden;
    }

    public void setHidden(boolean Hidden) {
        this.Hidden = Hidden;
    }

    public boolean isIsBadObject() {
        return isBadObject;
    }

    public void setIsBadObject(boolean isBadObject) {
        this.isBadObject = isBadObject;
    }

    public String getCategories() {
        return Categories;
    }

    public void setCategories(String Categories) {
        this.Categories = Categories;
    }

    public TransformProps getTransProps() {
        return TransProps;
    }

    public void setTransProps(TransformProps TransProps) {
        this.TransProps = TransProps;
    }

    public TextProps getStringProps() {
        return StringProps;
    }

    public void setStringProps(TextProps StringProps) {
        this.StringProps = StringProps;
    }

    public GluePoint getDynamicGluePoint() {
        return DynamicGluePoint;
    }

    public void setDynamicGluePoint(GluePoint DynamicGluePoint) {
        this.DynamicGluePoint = DynamicGluePoint;
    }

    public EmbeddedText getEmbeddedText() {
        return EmbeddedText;
    }

    public void setEmbeddedText(EmbeddedText EmbeddedText) {
        this.EmbeddedText = EmbeddedText;
    }

    public Reflection getReflectionEffect() {
        return ReflectionEffect;
    }

    public void setReflectionEffect(Reflection ReflectionEffect) {
        this.ReflectionEffect = ReflectionEffect;
    }

    public Glow getGlowEffect() {
        return GlowEffect;
    }

    public void setGlowEffect(Glow GlowEffect) {
        this.GlowEffect = GlowEffect;
    }

    public SoftEdges getSoftEdgesEffect() {
        return SoftEdgesEffect;
    }

    public void setSoftEdgesEffect(SoftEdges SoftEdgesEffect) {
        this.SoftEdgesEffect = SoftEdgesEffect;
    }

    public Shadow getShadowEffect() {
        return ShadowEffect;
    }

    public void setShadowEffect(Shadow ShadowEffect) {
        this.ShadowEffect = ShadowEffect;
    }
}
