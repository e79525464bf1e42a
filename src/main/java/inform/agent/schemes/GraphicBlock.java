/*
 * Groups child graphics into one block that is read from and written to a tagged binary stream,
 * drawn, measured and resized as a unit. While parsing, the parser's running transform is extended
 * by the block's own transform so that children are read in the block's frame, then restored
 * afterwards. The bounds in MinPt/MaxPt are gathered by walking the children through the engine's
 * transform, and calcOrgAndAjust recentres the children around the middle of those bounds. The
 * vertex methods expose the bounds as four corners for resizing, and map negative indices to child
 * AttributeDef handles. Resizing works by changing the scale and centre in TransProps, not by
 * moving the children.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GraphicBlock extends BaseGraphic {
// An object that groups and draws child graphics

    protected double MinPtX = 0, MinPtY = 0;
    protected double MaxPtX = 0, MaxPtY = 0;
    /**
     * Stored under tags 97 and 98, and only read or written while shapeType() is 202; a zero value
     * is not written, which matches the default left in place when the tag is absent.
     */
    protected double LibID = 0, SourceID = 0;
    /**
     * Child graphics in drawing order; stays null until the first child is added or parsed, so
     * every reader checks for null first.
     */
    protected ArrayList<BaseGraphic> Objects = null;

    /**
     * Block parameters, read from and written to tag 40 with one tag-1 record per parameter.
     */
    public List<PrimParam> BlockParams = new ArrayList<>();

    private static final int version;

    static {
        // Built once from a fixed four-byte table read little-endian at offset 0, and reported by
        // shapeVersion().
        version = LittleEndian.getInt(new byte[]{
            0, 0, 29, 4
        }, 0);
    }

    @Override
    public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        // Deep copy: the base fields are copied first, then each child is copied into a fresh
        // instance of its own runtime class, which must have a public no-argument constructor. The
        // copies get the destination as their parent. Null children are skipped, and the
        // destination list stays null when no child is copied. BlockParams is not touched here.
        super.assign(Dest);
        GraphicBlock shape = (GraphicBlock) Dest;
        shape.MinPtX = MinPtX;
        shape.MinPtY = MinPtY;
        shape.MaxPtX = MaxPtX;
        shape.MaxPtY = MaxPtY;
        shape.LibID = LibID;
        shape.SourceID = SourceID;
        int ccount = (Objects == null) ? 0 : Objects.size();
        BaseGraphic Child = null, tmpBG = null;
        // The destination's old children are dropped rather than merged, so assigning twice does
        // not duplicate them.
        shape.Objects = null;
        for (int i = 0; i < ccount; i++) {
            Child = Objects.get(i);
            if (Child != null) {
                tmpBG = (BaseGraphic) Child.getClass().newInstance();
                if (tmpBG != null) {
                    Child.assign(tmpBG);
                    tmpBG.ParentGB = shape;
                    if (shape.Objects == null) {
                        shape.Objects = new ArrayList<>();
                    }
                    shape.Objects.add(tmpBG);
                }
            }
        }
    }

    public void setObjects(ArrayList<BaseGraphic> objects) {
        this.Objects = objects;
    }

    public ArrayList<BaseGraphic> getObjects() {
        return this.Objects;
    }

    public void addObject(BaseGraphic obj) {
        if (Objects == null) {
            Objects = new ArrayList<>();
        }
        Objects.add(obj);
    }

    /**
     * Unlike the one-argument form, this does not create the list, so at least one child must
     * already have been added, and index must lie within 0..size.
     */
    public void addObject(int index, BaseGraphic obj) {
        Objects.add(index, obj);
    }

    public double getMinPtX() {
        return MinPtX;
    }

    public double getMinPtY() {
        return MinPtY;
    }

    public double getMaxPtX() {
        return MaxPtX;
    }

    public double getMaxPtY() {
        return MaxPtY;
    }

    @Override
    protected void afterParse() {
        // Runs the post-parse step on every non-null child, recursively through nested blocks,
        // once the whole stream has been read.
        if (Objects == null) {
            return;
        }
        for (int i = 0; i < Objects.size(); i++) {
            BaseGraphic Child = Objects.get(i);
            if (Child != null) {
                Child.afterParse();
            }
        }
    }

    @Override
    protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        int tmpInt = 0;
        BaseGraphic tmpBG = null;
        byte[] tmpBytes = null;
        TaggedReader StreamReader = null, objectReader = null, paramReader = null;
        PrimParam param = null;
        // Tags may arrive in any order. The loop ends at tag 0, and unknown tags are skipped.
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 3:
                    // Tag 3 wraps the base-class data in its own sub-stream, mirroring
                    // writeTaggedData, which puts the base data under tag 3.
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                        super.parse(Parser, StreamReader);
                    }
                    break;
                case 40:
                    StreamReader = reader.getStreamReader();
                    // Each tag-1 entry inside tag 40 holds one parameter record; other sub-tags
                    // are ignored.
                    while (StreamReader.getNextTag() != 0) {
                        switch (StreamReader.getCurrentTag()) {
                            case 1:
                                paramReader = StreamReader.getStreamReader();
                                param = new PrimParam();
                                param.parse(paramReader);
                                BlockParams.add(param);
                                break;
                        }
                    }
                    break;
                case 92:
                    tmpBytes = reader.getRaw();
                    // The raw payload holds two little-endian doubles, X at offset 0 and Y at
                    // offset 8, so it must be at least 16 bytes long.
                    MinPtX = LittleEndian.getDouble(tmpBytes, 0);
                    MinPtY = LittleEndian.getDouble(tmpBytes, 8);
                    break;
                case 93:
                    tmpBytes = reader.getRaw();
                    MaxPtX = LittleEndian.getDouble(tmpBytes, 0);
                    MaxPtY = LittleEndian.getDouble(tmpBytes, 8);
                    break;
                case 94: // 5E     (94) Grouped Objects:
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                        // Only these exact classes, not other subclasses, push their own transform
                        // onto the parser and become the parent of their children.
                        boolean isGB = (getClass() == GraphicBlock.class
                                || getClass() == Dimension.class
                                || getClass() == Container.class);
                        AffineTransform OldGTM = null;
                        if (isGB) {
                            // Copies the current parser transform before it is changed, so the
                            // finally block can put it back even if a child fails to parse.
                            OldGTM = new AffineTransform();
                            OldGTM.setTransform(Parser.tmpGTM);
                        }
                        try {
                            if (isGB) {
                                // Children are parsed with the block's transform appended, so
                                // anything they derive from tmpGTM is in page terms. Nested blocks
                                // stack their transforms the same way.
                                Parser.tmpGTM.concatenate(SchemeEngine.GenTransform(this));
                            }
                            while (StreamReader.getNextTag() != 0) {
                                switch (StreamReader.getCurrentTag()) {
                                    case 1:
                                        objectReader = StreamReader.getStreamReader();
                                        if (objectReader != null) {
                                            while (objectReader.getNextTag() != 0) {
                                                switch (objectReader.getCurrentTag()) {
                                                    // Tag 2 holds the child's type code as a
                                                    // little-endian int. The parser builds the matching
                                                    // object, which then reads the rest of the same
                                                    // record. Children marked bad after parsing are
                                                    // dropped.
                                                    case 2:
                                                        tmpBytes = objectReader.getRaw();
                                                        tmpInt = LittleEndian.getInt(tmpBytes, 0);
                                                        tmpBG = Parser.createObject(tmpInt);
                                                        if (tmpBG != null) {
                                                            tmpBG.parse(Parser, objectReader);
                                                            if (!tmpBG.isBadObject) {
                                                                if (Objects == null) {
                                                                    Objects = new ArrayList<>();
                                                                }
                                                                Objects.add(tmpBG);
                                                                if (isGB) {
                                                                    tmpBG.ParentGB = this;
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } finally {
                            if (isGB) {
                                Parser.tmpGTM.setTransform(OldGTM);
                            }
                        }
                    }
                    break;
                case 97:
                    // Subclasses that report another shape type ignore these two tags, matching
                    // the guard in writeTaggedData.
                    if (shapeType() == 202) {
                        LibID = reader.getDouble();
                    }
                    break;
                case 98:
                    if (shapeType() == 202) {
                        SourceID = reader.getDouble();
                    }
                    break;
            }
        }
    }

    @Override
    protected void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
        // Each child is painted with the engine's current layer switched to that child's layer,
        // unless the engine is in insert, polyline or dimension painting mode. The earlier layer
        // is restored in finally, so an exception from one child does not leave the wrong layer
        // set for later drawing.
        if (Objects != null) {
            int ccount = Objects.size();
            BaseGraphic Child = null;
            for (int i = 0; i < ccount; i++) {
                Child = Objects.get(i);
                if (Child != null) {
                    PhxLayer OldLayer = Engine.tmpLayer;
                    try {
                        if (!Engine.tmpInsertPaint && !Engine.tmpPrimPolylinePaint && !Engine.tmpDimPaint) {
                            Engine.setTmpLayer(Child.LayerID);
                        }
                        Child.paint(g2d, Engine);
                    } finally {
                        Engine.tmpLayer = OldLayer;
                    }
                }
            }
        }
    }

    public synchronized void writeTaggedChildren(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        // Writes nothing in simultaneous mode, for a null writer, or when there are no children.
        // Otherwise all children go into one tag-94 stream, each in its own tag-1 record holding
        // its class info followed by its data, which is the layout parse walks for tag 94.
        if (simult || writer == null || Objects == null || Objects.size() <= 0) {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(stream);
        int cnt = Objects.size();
        for (int i = 0; i < cnt; i++) {
            ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
            TaggedWriter subWriter1 = new TaggedWriter(stream1);
            BaseGraphic object = Objects.get(i);
            // Unlike parse and paint, this loop has no null check, so every entry in Objects must
            // be non-null when writing.
            assert object != null;
            SchemeUtils.writeShapeClassInfo(subWriter1, object.getShapeClassInfo());
            object.writeTaggedData(subWriter1, clipboard, simult);
            subWriter1.flush();
            subWriter.putRaw(1, stream1);
        }
        subWriter.flush();
        writer.putRaw(94, stream);
    }

    @Override
    public int shapeType() {
        return 202; //0xCA
    }

    @Override
    public int shapeVersion() {
        return version;
    }

    public synchronized void writeTaggedDataAsShape(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        // Writes only the base-class data, wrapped in tag 3. Bounds, children and block parameters
        // are left out.
        if (writer == null) {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(stream);
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();
        if (stream.size() > 0) {
            writer.putRaw(3, stream);
        }
    }

    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        SchemeUtils.writeDoubles(writer, 92, MinPtX, MinPtY);
        SchemeUtils.writeDoubles(writer, 93, MaxPtX, MaxPtY);
        ByteArrayOutputStream stream = null;
        TaggedWriter subWriter = null;
        stream = new ByteArrayOutputStream();
        subWriter = new TaggedWriter(stream);
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();
        if (stream.size() > 0) {
            writer.putRaw(3, stream);
        }
        writeTaggedChildren(writer, clipboard, simult);

        // Subclasses with another shape type write only bounds, base data and children.
        if (shapeType() == 202) {
            if (LibID != 0) {
                writer.putDouble(97, LibID);
            }
            if (SourceID != 0) {
                writer.putDouble(98, SourceID);
            }

            if (!BlockParams.isEmpty()) {
                ByteArrayOutputStream paramStream = new ByteArrayOutputStream();
                TaggedWriter paramWriter = new TaggedWriter(paramStream);
                ByteArrayOutputStream paramDetailsStream;
                TaggedWriter paramDetailsWriter;
                // Each parameter is stored into its own buffer and wrapped as a tag-1 record
                // inside tag 40, which is the nesting parse expects.
                for (PrimParam param : BlockParams) {
                    paramDetailsStream = new ByteArrayOutputStream();
                    paramDetailsWriter = new TaggedWriter(paramDetailsStream);
                    param.store(paramDetailsWriter);
                    paramDetailsWriter.flush();
                    paramWriter.putRaw(1, paramDetailsStream);
                }
                paramWriter.flush();
                writer.putRaw(40, paramStream);
            }

        }
    }

    @Override
    protected void calcOrgAndAjust(int idxPoint, boolean ignoreGP) {
        AffineTransform OldGTM = new AffineTransform();
        OldGTM.setTransform(Engine.GTM);
        double OldAngle = Engine.tmpAngle;
        // The block's rotation is added to the engine angle during measurement, and the original
        // angle is put back afterwards.
        if (TransProps != null && TransProps.Angle != 0) {
            Engine.tmpAngle += TransProps.Angle;
        }
        Engine.GTM.setToIdentity();
        try {
            MaxPtX = initMaxX();
            MaxPtY = initMaxY();
            MinPtX = initMinX();
            MinPtY = initMinY();
            // Line width is not counted here, and glue points are counted unless ignoreGP is set.
            minMaxPts(this, false, false, false, ignoreGP);

            OrgX = MinPtX + (MaxPtX - MinPtX) / 2.0;
            OrgY = MinPtY + (MaxPtY - MinPtY) / 2.0;

            int cnt = (Objects == null) ? 0 : Objects.size();
            for (int i = 0; i < cnt; i++) {
                BaseGraphic obj = Objects.get(i);
                obj.OrgX -= OrgX;
                obj.OrgY -= OrgY;
            }
        } finally {
            Engine.GTM.setTransform(OldGTM);
            Engine.tmpAngle = OldAngle;
        }
    }

    /**
     * Shortcut that counts glue points and leaves out line width.
     */
    void minMaxPts(GraphicBlock root) {
        minMaxPts(root, false, false, false, false);
    }

    /**
     * Widens this block's MinPt/MaxPt fields with the transformed points of root's children.
     * Nested cartographic blocks are walked recursively, and their points still widen this block's
     * fields rather than theirs. Attributes and non-cartographic nested blocks are skipped. The
     * ignoreInvisible and ignoreSel flags are passed down but not read here. The caller must
     * preset the fields, for example through initMaxX and the related init methods, before the
     * first call.
     */
    void minMaxPts(GraphicBlock root, boolean withLineWidth, boolean ignoreInvisible, boolean ignoreSel, boolean ignoreGP) {

        if ((root == null) || (root.Objects == null)) {
            return;
        }

        for (int cntli = root.Objects.size(), li = 0; li < cntli; li++) {
            BaseGraphic obj = root.Objects.get(li);

            if (obj instanceof Attribute) {
                continue;
            }
            if ((obj instanceof GraphicBlock) && !obj.isCartographic()) {
                continue;
            }

            AffineTransform OldGTM = new AffineTransform();
            OldGTM.setTransform(Engine.GTM);

            double OldAngle = Engine.tmpAngle;
            if (TransProps != null && TransProps.Angle != 0) {
                Engine.tmpAngle += TransProps.Angle;
            }
            try {
                // The child's transform is appended for this child only. The finally block
                // restores both the transform and the angle, also when the empty-paragraph
                // continue below leaves early.
                Engine.GTM.concatenate(SchemeEngine.GenTransform(obj));
                if (obj instanceof GraphicBlock) {
                    minMaxPts((GraphicBlock) obj, withLineWidth, ignoreInvisible, ignoreSel, ignoreGP);
                } else {
                    // Any child that is neither an Attribute nor a block is assumed to be a
                    // BaseShape, and the cast fails otherwise.
                    assert (obj instanceof BaseShape);
                    BaseShape shape = (BaseShape) obj;

                    if (shape instanceof Paragraph && ((Paragraph) shape).getText().isEmpty()) {
                        continue;
                    }

                    if (shape instanceof Spline) {
                        // This uses the block's own vertex count, which is always 8, so the
                        // spline's computed points are always measured.
                        int verticesCount = getVerticesCount();
                        if (verticesCount > 0) {
                            double[] cpts = ((Spline) shape).calcPoints();
                            cpts = SchemeEngine.MulPointsTM(Engine.GTM, cpts);
                            double x, y, lLineWidth = 0;
                            if (shape.lWidth != -1) {
                                lLineWidth = shape.lWidth;
                            }
                            double[] P = cpts;
                            // Walks the flattened x,y array two values at a time. A trailing odd
                            // value, if any, is ignored.
                            for (int i = 0, cnt = P.length - 1; i < cnt;) {
                                x = P[i++];
                                y = P[i++];
                                if (MaxPtX < x) {
                                    MaxPtX = x;
                                }
                                if (MaxPtY < y) {
                                    MaxPtY = y;
                                }
                                // The min tests use >= while the max tests use strict <, so the
                                // result is the same, but an equal value is written again.
                                if (MinPtX >= x) {
                                    MinPtX = x;
                                }
                                if (MinPtY >= y) {
                                    MinPtY = y;
                                }
                                // With line width on, each point also widens the box by the width
                                // on every side. For example, x=3 and width 0.5 give a candidate
                                // range of 2.5 to 3.5.
                                if (withLineWidth && lLineWidth > 0) {
                                    if (MaxPtX < x + lLineWidth) {
                                        MaxPtX = x + lLineWidth;
                                    }
                                    if (MaxPtY < y + lLineWidth) {
                                        MaxPtY = y + lLineWidth;
                                    }
                                    if (MinPtX >= x - lLineWidth) {
                                        MinPtX = x - lLineWidth;
                                    }
                                    if (MinPtY >= y - lLineWidth) {
                                        MinPtY = y - lLineWidth;
                                    }
                                }
                            }
                        }
                    } else {
                        // Other shapes contribute their vertices one at a time, each mapped
                        // through the current engine transform.
                        for (int cntlj = shape.getVerticesCount(), lj = 0; lj < cntlj; lj++) {
                            double[] pt = {shape.getVertexX(lj), shape.getVertexY(lj)};
                            double[] tmpRPt = SchemeEngine.MulPointsTM(Engine.GTM, pt);
                            assert (tmpRPt != null && tmpRPt.length == 2);
                            double tmpRPtX = tmpRPt[0], tmpRPtY = tmpRPt[1];

                            if (MaxPtX < tmpRPtX) {
                                MaxPtX = tmpRPtX;
                            }
                            if (MaxPtY < tmpRPtY) {
                                MaxPtY = tmpRPtY;
                            }
                            if (MinPtX >= tmpRPtX) {
                                MinPtX = tmpRPtX;
                            }
                            if (MinPtY >= tmpRPtY) {
                                MinPtY = tmpRPtY;
                            }

                            double lLineWidth = 0;
                            if (shape.lWidth != -1) {
                                lLineWidth = shape.lWidth;
                            }

                            if (withLineWidth && lLineWidth > 0) {
                                if (MaxPtX < tmpRPtX + lLineWidth) {
                                    MaxPtX = tmpRPtX + lLineWidth;
                                }
                                if (MaxPtY < tmpRPtY + lLineWidth) {
                                    MaxPtY = tmpRPtY + lLineWidth;
                                }
                                if (MinPtX >= tmpRPtX - lLineWidth) {
                                    MinPtX = tmpRPtX - lLineWidth;
                                }
                                if (MinPtY >= tmpRPtY - lLineWidth) {
                                    MinPtY = tmpRPtY - lLineWidth;
                                }
                            }
                        }
                    }

                    // Glue points widen the box too, unless the caller asks to ignore them.
                    if (!ignoreGP) {
                        for (int cntlj = shape.GluePoints == null ? 0 : shape.GluePoints.size(), lj = 0; lj < cntlj; lj++) {
                            BaseGraphic.GluePoint gp = shape.GluePoints.get(lj);
                            assert gp != null;
                            double[] tmpRPt = SchemeEngine.MulPointsTM(Engine.GTM, new double[]{gp.ptX, gp.ptY});
                            double tmpRPtX = tmpRPt[0], tmpRPtY = tmpRPt[1];
                            if (MaxPtX < tmpRPtX) {
                                MaxPtX = tmpRPtX;
                            }
                            if (MaxPtY < tmpRPtY) {
                                MaxPtY = tmpRPtY;
                            }
                            if (MinPtX >= tmpRPtX) {
                                MinPtX = tmpRPtX;
                            }
                            if (MinPtY >= tmpRPtY) {
                                MinPtY = tmpRPtY;
                            }
                        }
                    }
                }
            } finally {
                Engine.GTM.setTransform(OldGTM);
                Engine.tmpAngle = OldAngle;
            }
        }
    }

    @Override
    protected int getVerticesCount() {
        // Four corner handles followed by four more indices. getVertexX and getVertexY return 0
        // for indices 4 to 7, but setVertex does use indices 4 to 7 as edge handles.
        return 8;
    }

    @Override
    protected double getVertexX(int index) {
        // Indices 0 to 3 are the corners of a box centred on the origin, in the order (-w,-h),
        // (w,-h), (w,h), (-w,h), where w and h are the half-sizes. Negative indices address
        // children: -2-k gives child k's origin, and -2-n-k, with n children, gives the point at
        // half of child k's sides when k is an AttributeDef whose AutoSize is off. For example,
        // with 3 children, index -6 reaches child 1's sides point.
        if (index >= 4) {
            return 0;
        }
        int lIndex = -index - 2;
        int childrenCount = (Objects == null) ? 0 : Objects.size();
        if (lIndex >= 0 && lIndex < childrenCount) {
            BaseGraphic obj = Objects.get(lIndex);
            if (obj instanceof AttributeDef) {
                return ((AttributeDef) obj).OrgX;
            }
        }
        lIndex = -index - 2 - childrenCount;
        if (lIndex >= 0 && lIndex < childrenCount) {
            BaseGraphic obj = Objects.get(lIndex);
            if (obj instanceof AttributeDef) {
                AttributeDef lAttr = (AttributeDef) obj;
                if (!lAttr.AutoSize) {
                    double[] pt = {lAttr.SideX / 2.0, lAttr.SideY / 2.0};
                    pt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(lAttr), pt);
                    return pt[0];
                }
            }
        }
        // Half the width of the box. For example, MinPtX 0 and MaxPtX 10 give ±5.
        double pX = (MaxPtX - MinPtX) / 2.0;
        switch (index) {
            case 0:
            case 3:
                return -pX;
            case 1:
            case 2:
                return pX;
            default:
                return 0;
        }
    }

    @Override
    protected double getVertexY(int index) {
        if (index >= 4) {
            return 0;
        }
        int lIndex = -index - 2;
        int childrenCount = (Objects == null) ? 0 : Objects.size();
        if (lIndex >= 0 && lIndex < childrenCount) {
            BaseGraphic obj = Objects.get(lIndex);
            if (obj instanceof AttributeDef) {
                return ((AttributeDef) obj).OrgY;
            }
        }
        lIndex = -index - 2 - childrenCount;
        if (lIndex >= 0 && lIndex < childrenCount) {
            BaseGraphic obj = Objects.get(lIndex);
            if (obj instanceof AttributeDef) {
                AttributeDef lAttr = (AttributeDef) obj;
                if (!lAttr.AutoSize) {
                    double[] pt = {lAttr.SideX / 2.0, lAttr.SideY / 2.0};
                    pt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(lAttr), pt);
                    return pt[1];
                }
            }
        }
        // Half the height of the box, with negative Y for the top corners 0 and 1.
        double pY = (MaxPtY - MinPtY) / 2.0;
        switch (index) {
            case 0:
            case 1:
                return -pY;
            case 2:
            case 3:
                return pY;
            default:
                return 0;
        }
    }

    @Override
    protected void setVertex(int index, double x, double y) {
        // Index 8, one past the last handle, is a no-op.
        if (index == getVerticesCount()) {
            return;
        }

        // Negative indices move a child AttributeDef handle, using the same mapping as getVertexX,
        // and return without rescaling the block.
        int childrenCount = (Objects == null) ? 0 : Objects.size();
        int lIndex = -index - 2;
        if (lIndex >= 0 && lIndex < childrenCount) {
            BaseGraphic obj = Objects.get(lIndex);
            if (obj instanceof AttributeDef) {
                AttributeDef attr = (AttributeDef) obj;
                attr.ajustOrgPoint(x, y);
                return;
            }
        }
        lIndex = -index - 2 - childrenCount;
        if (lIndex >= 0 && lIndex < childrenCount) {
            BaseGraphic obj = Objects.get(lIndex);
            if (obj instanceof AttributeDef) {
                AttributeDef attr = (AttributeDef) obj;
                if (!attr.AutoSize) {
                    attr.ajustSidesPoint(x, y);
                    return;
                }
            }
        }

        if (TransProps == null) {
            TransProps = new TransformProps();
        }

        double lMinPtX = MinPtX, lMinPtY = MinPtY, lMaxPtX = MaxPtX, lMaxPtY = MaxPtY;
        double oldSidesX = lMaxPtX - lMinPtX, oldSidesY = lMaxPtY - lMinPtY;
        // A zero-size side is nudged to 1E-12 so the ratio below stays finite.
        if (oldSidesX == 0) {
            oldSidesX += 1E-12;
        }
        if (oldSidesY == 0) {
            oldSidesY += 1E-12;
        }
        double lSidesX = 0, lSidesY = 0;
        // Corners 1 and 2 and edge handle 5 move the right side, measured from corner 0. Corners 0
        // and 3 and handle 7 move the left side, measured from corner 1. For example, with width
        // 10 (corners at ±5), dragging corner 1 to x=10 gives a new width of 15 and an AspectX of
        // 1.5.
        switch (index) {
            case 1:
            case 2:
            case 5:
                lSidesX = x - getVertexX(0);
                break;
            case 0:
            case 3:
            case 7:
                lSidesX = getVertexX(1) - x;
                break;
        }
        // The same scheme applies vertically: handles 2, 3 and 6 move the bottom from corner 0,
        // and handles 0, 1 and 4 move the top from corner 2. Any other index leaves the size at 0,
        // which skips scaling on that axis.
        switch (index) {
            case 2:
            case 3:
            case 6:
                lSidesY = y - getVertexY(0);
                break;
            case 0:
            case 1:
            case 4:
                lSidesY = getVertexY(2) - y;
                break;
        }
        double AspectX = (oldSidesX == 0 ? 1 : lSidesX / oldSidesX);
        double AspectY = (oldSidesY == 0 ? 1 : lSidesY / oldSidesY);
        // The scale is multiplied by the aspect, and the centre is divided by the actual change in
        // scale. With ScaleX 2 and AspectX 1.5, ScaleX becomes 3 and CenterX is divided by 1.5. A
        // zero aspect or a zero old scale leaves that part untouched.
        if (AspectX != 0) {
            double lx = TransProps.ScaleX;
            TransProps.ScaleX *= AspectX;
            if (lx != 0) {
                lx = TransProps.ScaleX / lx;
            }
            if (lx != 0) {
                TransProps.CenterX /= lx;
            }
        }
        if (AspectY != 0) {
            double ly = TransProps.ScaleY;
            TransProps.ScaleY *= AspectY;
            if (ly != 0) {
                ly = TransProps.ScaleY / ly;
            }
            if (ly != 0) {
                TransProps.CenterY /= ly;
            }
        }
    }

    @Override
    public void minMaxPt(boolean ignoreInvisible, boolean ignoreGP) {
        // Resets the bounds to the init values, then gathers them from the children.
        MaxPtX = initMaxX();
        MaxPtY = initMaxY();
        MinPtX = initMinX();
        MinPtY = initMinY();
        minMaxPts(this, false, ignoreInvisible, false, ignoreGP);

        // When an axis collapses to a single value, only its max is multiplied by the scale. For
        // example, min = max = 3 with ScaleX 2 gives MaxPtX 6.
        if (TransProps != null) {
            if (MinPtX == MaxPtX) {
                MaxPtX *= TransProps.ScaleX;
            }
            if (MinPtY == MaxPtY) {
                MaxPtY *= TransProps.ScaleY;
            }
        }
    }

    @Override
    public void genDistRadius(boolean ignoreGP) {
        // Rebuilds the block's Left/Top/Right/Bottom extent from the children's extents, skipping
        // attributes. Both edges of each child are compared against both sides, so reversed edges
        // still widen the result. With no children nothing changes. If every child is an
        // attribute, the sentinel values set below remain.
        int childrenCount = (Objects == null) ? 0 : Objects.size();
        if (childrenCount > 0) {
            Left = Top = Integer.MAX_VALUE;
            Bottom = Right = -Integer.MAX_VALUE;

            BaseGraphic bg;
            for (int i = 0; i < childrenCount; i++) {
                bg = Objects.get(i);
                if (bg instanceof Attribute) {
                    continue;
                }
                if (Left > bg.Left) {
                    Left = bg.Left;
                }

                if (Left > bg.Right) {
                    Left = bg.Right;
                }

                if (Right < bg.Left) {
                    Right = bg.Left;
                }
                if (Right < bg.Right) {
                    Right = bg.Right;
                }

                if (Top > bg.Top) {
                    Top = bg.Top;
                }
                if (Top > bg.Bottom) {
                    Top = bg.Bottom;
                }

                if (Bottom < bg.Top) {
                    Bottom = bg.Top;
                }

                if (Bottom < bg.Bottom) {
                    Bottom = bg.Bottom;
                }
            }
        }
    }

    @Override
    public BaseGraphic.RealRect getMinMaxRect() {
        // Refreshes the bounds, counting glue points, then maps the four corners, in the order
        // min-min, max-min, max-max, min-max, through the block's own transform. The resulting
        // rectangle is built from those four points, so it covers the rotated box.
        minMaxPt(false, false);
        double[] pts = new double[8];
        pts[0] = MinPtX;
        pts[1] = MinPtY;
        pts[2] = MaxPtX;
        pts[3] = MinPtY;
        pts[4] = MaxPtX;
        pts[5] = MaxPtY;
        pts[6] = MinPtX;
        pts[7] = MaxPtY;
        pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(this), pts);
        return ptArrToRect(pts, 4);
    }

}
