/*
 * Models a graphic insert that draws a shape kept in a primitive library, found by the pair LibID
 * and SourceID, together with its own list of attribute graphics. Parsing reads the inherited
 * insert data from a nested stream, then the IDs and the attribute records. If any attribute lacks
 * coordinates, correctBounds projects each such attribute's rectangle through the parser's
 * temporary transform and widens the insert's bounds to cover it. Painting repeats the library
 * lookup, draws the primitive's non-attribute objects and then this insert's attributes, restoring
 * whichever transform it changed. writeTaggedData writes the IDs, the flag and the attributes
 * under the tags that parse reads, and assign deep-copies the attribute list.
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

public class PhxGraphicInsert extends GraphicInsert
{
    /**
     * Set only by readExtraTagged on tag 0x6; it stays null if that tag never arrives or if its
     * stream or created object is missing.
     */
    private GraphicBlock internalPrimGraphicBlock = null;
    /**
     * Attribute graphics owned by this insert; null until the first one is added, and each
     * element's ParentGB points back to the owning insert.
     */
    protected ArrayList<BaseGraphic> Attributes = null;
    /**
     * Read from tag 0x93 and written back under 147, the same tag in decimal; the code shown here
     * only reads, copies and writes it.
     */
    private boolean scaleAttrs = false;

    /**
     * Format version returned by shapeVersion, built once from four fixed bytes read as a
     * little-endian int.
     */
    private static final int version = LittleEndian.getInt(new byte[] { 0, 0, 0x1d, 0x4 }, 0);

    /**
     * Deep-copies the attribute list: each non-null child gets a fresh object of its own runtime
     * class through the no-arg constructor, is filled by the child's assign and is reparented to
     * dest. Null children are dropped, so the copy can be shorter, and dest.Attributes stays null
     * rather than empty when nothing is copied. Reflection failures surface as the declared
     * IllegalAccessException or InstantiationException.
     */
    @Override
    public void assign(BaseGraphic dest) throws IllegalAccessException, InstantiationException {
        super.assign(dest);
        PhxGraphicInsert shape = (PhxGraphicInsert) dest;
        shape.LibID = this.LibID;
        shape.SourceID = this.SourceID;
        shape.scaleAttrs = this.scaleAttrs;
        int ccount;
        BaseGraphic Child = null;
        BaseGraphic tmpBG = null;
        ccount = this.Attributes != null ? this.Attributes.size() : 0;
        // Cleared first so that a destination which already had attributes neither keeps nor
        // shares its old list.
        shape.Attributes = null;
        for (int i = 0; i < ccount; i++)
        {
            Child = this.Attributes.get(i);
            if (Child != null)
            {
                tmpBG = (BaseGraphic) Child.getClass().newInstance();
                if (tmpBG != null)
                {
                    Child.assign(tmpBG);
                    tmpBG.ParentGB = shape;
                    if (shape.Attributes == null)
                    {
                        shape.Attributes = new ArrayList<>();
                    }
                    shape.Attributes.add(tmpBG);
                }
            }
        }
    }

    /**
     * Sets only the library half of the lookup key; painting draws nothing until SourceID is also
     * non-zero.
     */
    public void setLibID(double LibraryID) {
        this.LibID = LibraryID;
    }

    public GraphicBlock getInternalPrimGraphicBlock ()  {
        return internalPrimGraphicBlock;
    }

    /**
     * Runs the inherited post-parse step first and then the same step on each non-null attribute,
     * because this class parses the attributes itself.
     */
    @Override
    protected void afterParse(){
        super.afterParse();
        if (Attributes == null)
            return;
        for(int i = 0; i < Attributes.size(); i++) {
            BaseGraphic Child = Attributes.get(i);
            if (Child != null)
                Child.afterParse();
        }
    }

    /**
     * Tag 0x6 carries a nested stream that is parsed into a new graphic block created with type
     * code 202, then finished at once with afterParse. A missing stream or a null object from the
     * parser leaves internalPrimGraphicBlock unchanged. Every other tag goes to the inherited
     * handler.
     */
    @Override
    protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        switch (tag) {
            case 0x6:
                TaggedReader subReader = reader.getStreamReader();
                if(subReader != null) {
                    BaseGraphic bg =  parser.createObject(202);
                    if (bg != null) {
                        internalPrimGraphicBlock = (GraphicBlock) bg;
                        internalPrimGraphicBlock.parse(parser,subReader);
                        internalPrimGraphicBlock.afterParse();
                    }
                }
                break;
            default:
                super.readExtraTagged(parser, reader, tag);
                break;
        }
    }
    /**
     * Reads tags until tag 0 and ignores tags it does not know. Bounds correction runs once after
     * the loop, when every attribute and the inherited insert data have been read.
     */
    @Override
    protected void parse(SchemeParser parser, TaggedReader reader) throws IOException, TaggedReaderException {
        boolean NeedCorrectBounds = false;
        while(reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                //Encapsulated GraphicInsert data (including GraphicShape)
                case 0x03:
                    TaggedReader streamReader = reader.getStreamReader();
                    if (streamReader != null) {
                        // The inherited parse works on the nested reader only, so its tags never
                        // mix with this class's top-level tags.
                        super.parse(parser, streamReader);
                    }
                    break;
                //Non-transient library ID (Number)
                case 0x61:
                    LibID = reader.getDouble();
                    break;
                //Object ID in the primitive library (Number)
                case 0x62:
                    SourceID = reader.getDouble();
                    break;
                //Collection of primitive attributes
                case 0x64:
                    // The layout nests three levels: 0x64, then 0x01 holding the managed
                    // collection, then one 0x02 tag per attribute whose raw bytes start with the
                    // type code. Other tags at each level are ignored.
                    streamReader = reader.getStreamReader();
                    if (streamReader != null) {
                        while(streamReader.getNextTag() != 0) {
                            switch (streamReader.getCurrentTag()) {
                                //Managed collection
                                case 0x01:
                                    TaggedReader nestedReader = streamReader.getStreamReader();
                                    if (nestedReader != null) {
                                        while(nestedReader.getNextTag() != 0) {
                                            switch (nestedReader.getCurrentTag()) {
                                                case 0x02:
                                                    //shape type comes first, as little-endian int
                                                    byte[] tmpBytes = nestedReader.getRaw();
                                                    // Only the first four bytes count; for example, the
                                                    // bytes E2 00 00 00 give type 226.
                                                    int tmpInt = LittleEndian.getInt(tmpBytes, 0);
                                                    // If createObject returns null, the record is
                                                    // skipped and nothing is added.
                                                    BaseGraphic tmpBG = parser.createObject(tmpInt);
                                                    if (tmpBG != null) {
                                                        // The child reads its own fields from the same
                                                        // nested reader that supplied the type tag.
                                                        tmpBG.parse(parser, nestedReader);

                                                        //Add insert's attribute to insert's collection
                                                        if (Attributes == null) {
                                                            Attributes = new ArrayList<>();
                                                        }
                                                        tmpBG.ParentGB = this;
                                                        Attributes.add(tmpBG);

                                                        //if this inserts's attributes have not been assigned coords, reset bounds
                                                        if ((((Attribute) tmpBG).Flags & 1) == 0) {
                                                            NeedCorrectBounds = true;
                                                        }
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                //Scale already-assigned attributes
                case 0x93:
                    scaleAttrs = reader.getBoolean();
                    break;
            }
        }
        if (NeedCorrectBounds) {
            correctBounds(parser);
        }
    }

    //This routine resets insert's bounds after you've read its attributes in
    protected void correctBounds(SchemeParser parser) {
        if (Attributes == null) {
            return;
        }

        // Reset the bounds only for those attributes that need it

        // save engine's transform to temp 'OldGTM'; we'll restore it at the end
        AffineTransform OldGTM = new AffineTransform();
        // OldGTM holds the parser transform for the whole method and OldGTM1 holds it for each
        // child. Each child's transform is therefore applied on top of the insert's alone and does
        // not pile onto the previous child's.
        AffineTransform OldGTM1 = new AffineTransform();
        OldGTM.setTransform(parser.tmpGTM);
        // The finally block restores tmpGTM even when a transform call throws, leaving the shared
        // parser state as it was on entry.
        try {
            // loop through attributes, testing each
            int ccount = this.Attributes.size();
            // Four corners, kept as x,y pairs in Pts.
            int pcount = 4;
            double[] Pts = new double[2 * pcount];
            Attribute Child = null;
            // Applied once before the loop because every child is mapped through the same insert
            // transform.
            parser.tmpGTM.concatenate(SchemeEngine.GenTransform(this));
            for(int i = 0; i < ccount; i++) {
                Child = (Attribute) Attributes.get(i);
                if (Child != null) {
                    if ((Child.Flags & 1) == 0) {
                        //get the four bounds points, transform them onto the parent shape
                        Pts[0] = - 0.5 * Child.SideX;
                        Pts[1] = - 0.5 * Child.SideY;
                        Pts[2] = + 0.5 * Child.SideX;
                        Pts[3] = - 0.5 * Child.SideY;
                        Pts[4] = + 0.5 * Child.SideX;
                        Pts[5] = + 0.5 * Child.SideY;
                        Pts[6] = - 0.5 * Child.SideX;
                        Pts[7] = + 0.5 * Child.SideY;
                        OldGTM1.setTransform(parser.tmpGTM);
                        try {
                            parser.tmpGTM.concatenate(SchemeEngine.GenTransform(Child));
                            // Maps the corners through the insert transform and then the child
                            // transform; under a rotation the resulting box is larger than SideX
                            // by SideY.
                            Pts = SchemeEngine.MulPointsTM(parser.tmpGTM, Pts);
                        } finally {
                            // restore engine's transform to temp 'OldGTM1' (before concatenate), which was saved above
                            parser.tmpGTM.setTransform(OldGTM1);
                        }

                        //take their bounds
                        Child.Left = Pts[0];
                        Child.Right = Pts[0];
                        Child.Top = Pts[1];
                        Child.Bottom = Pts[1];
                        // The minimum and maximum over the mapped corners give an axis-aligned
                        // box. With identity transforms, the example yields Left -5, Right 5, Top
                        // -2 and Bottom 2, since Top takes the smaller y.
                        for(int j = 1; j < pcount; j++) {
                            if (Child.Left > Pts[2 * j]) {
                                Child.Left = Pts[2 * j];
                            }
                            if (Child.Top > Pts[2 * j + 1]) {
                                Child.Top = Pts[2 * j + 1];
                            }
                            if (Child.Right < Pts[2 * j]) {
                                Child.Right = Pts[2 * j];
                            }
                            if (Child.Bottom < Pts[2 * j + 1]) {
                                Child.Bottom = Pts[2 * j + 1];
                            }
                        }

                        //now, union in the insert bounds of this insert
                        if (this.Left > Child.Left) {
                            this.Left = Child.Left;
                        }
                        if (this.Top > Child.Top) {
                            this.Top = Child.Top;
                        }
                        if (this.Right < Child.Right) {
                            this.Right = Child.Right;
                        }
                        if (this.Bottom < Child.Bottom) {
                            this.Bottom = Child.Bottom;
                        }
                    }
                }
            }
        } finally {
            // restore engine's transform to temp 'OldGTM', which was saved above
            parser.tmpGTM.setTransform(OldGTM);
        }
    }

    /**
     * Draws nothing unless both IDs are non-zero and the library, the primitive and its graphic
     * all exist. When the primitive's graphic has transform properties, their centre is copied
     * into this insert's properties, which are created if needed, before the inherited paint runs.
     */
    @Override
    protected void paint(Graphics2D g2d, SchemeEngine engine) throws IllegalAccessException, InstantiationException {
        //get the actual primitive contents via the IDs
        PrimLibrary Lib;
        Primitive Prim;

        //use IDs, if possible
        if(LibID != 0 && SourceID != 0) {
            Lib = engine.s.PrimLibraries.get(LibID);
            if (Lib != null) {
                Prim = Lib.Primitives.get(SourceID);
                if (Prim != null && Prim.BG != null) {
                    if (Prim.BG.TransProps != null) {
                        if (TransProps == null) {
                            TransProps = new TransformProps();
                        }
                        TransProps.CenterX = Prim.BG.TransProps.CenterX;
                        TransProps.CenterY = Prim.BG.TransProps.CenterY;
                    }
                    super.paint(g2d, engine);
                }
            }
        }
    }

    /**
     * Repeats the lookup from paint and draws nothing when it fails. tmpInsertPaint stays true for
     * the whole drawing and is reset in finally, even if a child throws.
     */
    @Override
    protected void actualPaint(Graphics2D g2d, SchemeEngine engine) throws IllegalAccessException, InstantiationException {
        //get the actual primitive contents via the IDs
        PrimLibrary Lib;
        Primitive Prim;

        //use IDs, if possible
        if(LibID != 0 && SourceID != 0) {
            Lib = engine.s.PrimLibraries.get(LibID);
            if (Lib != null) {
                Prim = Lib.Primitives.get(SourceID);
                if (Prim != null && Prim.BG != null) {
                    //Well, now we paint the primitive, contents primarily
                    //We also need to paint our attached attributes
                    //Note, we do the prim contents first, then attributes second
                    try {
                        engine.tmpInsertPaint = true;

                        // Requires the primitive's graphic to be a graphic block; its
                        // non-attribute objects are drawn in list order, before any attribute.
                        GraphicBlock GB = (GraphicBlock) Prim.BG;
                        //paint primitive contents

                        if (GB.Objects != null) {
                            int ccount = GB.Objects.size();
                            BaseGraphic Child = null;
                            for(int i = 0; i < ccount; i++) {
                                Child = GB.Objects.get(i);
                                if (Child != null) {
                                    //skip the primitive's own attributes; this insert's attributes are painted below
                                    if (!Attribute.class.isAssignableFrom(Child.getClass())) {
                                        Child.paint(g2d, engine);
                                    }
                                }
                            }
                        }

                        if (Attributes != null) {
                            // Two transform modes are used. With UseGTM, the engine's own GTM is
                            // saved and restored around the attributes. Otherwise the Graphics2D
                            // transform is moved onto this insert and then restored, so later
                            // shapes are not drawn under it.
                            if (engine.UseGTM) {
                                //must make engine's GTM current, and not g2d's transform
                                AffineTransform OldGTM = new AffineTransform();
                                OldGTM.setTransform(engine.GTM);
                                try {
                                    //run through collection and paint each attribute
                                    int ccount = Attributes.size();
                                    Attribute Child = null;
                                    for (int i = 0; i < ccount; i++) {
                                        // The cast requires each element to be an Attribute.
                                        Child = (Attribute) Attributes.get(i);
                                        if (Child != null) {
                                            Child.paint(g2d, engine);
                                        }
                                    }
                                } finally {
                                    //restore engine's rotation state
                                    engine.GTM.setTransform(OldGTM);
                                }
                            } else {
                                //must set up transform with respect to this insert's "center"
                                AffineTransform OldGTM = new AffineTransform();
                                OldGTM.setTransform(g2d.getTransform());
                                try {
                                    SchemeEngine.Transform(g2d, this);
                                    //run through collection and paint each attribute
                                    int ccount = Attributes.size();
                                    Attribute Child = null;
                                    for (int i = 0; i < ccount; i++) {
                                        Child = (Attribute) Attributes.get(i);
                                        if (Child != null) {
                                            Child.paint(g2d, engine);
                                        }
                                    }
                                } finally {
                                    //restore g2d's transform
                                    g2d.setTransform(OldGTM);
                                }
                            }
                        }
                    } finally {
                        engine.tmpInsertPaint = false;
                    }
                }
            }
        }
    }

    /**
     * Returns without writing when writer is null. The inherited data is written into a separate
     * buffer and stored as raw tag 3, the 0x03 that parse hands to the inherited parse; an empty
     * buffer writes no tag. The IDs and the flag use 97, 98 and 147, which are 0x61, 0x62 and
     * 0x93.
     */
    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();
        if (os.size() > 0) {
            writer.putRaw(3, os);
        }
        writer.putDouble(97, LibID);
        writer.putDouble(98, SourceID);
        writer.putBool(147, scaleAttrs);
        writeTaggedBounds(writer);
        writeTaggedAttribRefs(writer, clipboard, simult);
    }

    /**
     * Writes nothing when there are no attributes. Each attribute gets its own buffer holding
     * class info and then its tagged data. Each buffer is added as a tag 1 record to one stream,
     * which is stored under TAG_ATTRIBUTE_REFS, mirroring the 0x64 and 0x01 nesting that parse
     * reads.
     */
    synchronized void writeTaggedAttribRefs(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null || this.Attributes == null ||
                this.Attributes.isEmpty()) {
            return;
        }

        // One class info object is reused and overwritten for each attribute, and type 226 is
        // written for every attribute whatever its own type.
        BaseGraphic.ShapeClassInfo classInfo = new BaseGraphic.ShapeClassInfo();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(os);
        int count = this.Attributes.size();
        for (int i = 0; i < count; i++) {
            BaseGraphic attr = this.Attributes.get(i);
            ByteArrayOutputStream os1 = new ByteArrayOutputStream();
            TaggedWriter w1 = new TaggedWriter(os1);
            classInfo.shapeType = 226;

            // !!!NOTE non-standard approach; rather than using zero version
            // we are using the same version as attribute itself
            classInfo.version = attr.getShapeClassInfo().version;
            SchemeUtils.writeShapeClassInfo(w1, classInfo);
            attr.writeTaggedData(w1, clipboard, simult);
            w1.flush();
            w.putRaw(1, os1);
        }
        w.flush();
        writer.putRaw(TAG_ATTRIBUTE_REFS, os);
    }

    /**
     * Type code for this insert class itself, separate from the 226 written for attribute records.
     */
    @Override
    public int shapeType() {
        return 207;
    }

    @Override
    public int shapeVersion() {
        return version;
    }


    //========== tagged data tokens --------------------------------
    public static final int TAG_ATTRIBUTE_REFS      = 0x64;

}
