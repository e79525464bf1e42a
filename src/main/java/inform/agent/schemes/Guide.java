/*
 * A guide shape with no vertices whose only own property is a direction: none, vertical or
 * horizontal. The direction travels in an extra sub-record under tag 18. readExtraTagged reads
 * that sub-record, and writeExtraTagged writes it after the base shape's extras.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class Guide extends BaseShape {
    public static final byte GUIDE_DIRECT_NONE = 0;
    public static final byte GUIDE_DIRECT_VERT = 1;
    public static final byte GUIDE_DIRECT_HORIZ = 2;

    private static final int TAG_DIRECT = 1;

    byte Direct;

    public Guide() {
        Direct = GUIDE_DIRECT_NONE;
    }

    @Override
    protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        // Any tag other than 18 is forwarded to BaseShape.
        if (tag == 18) {
            TaggedReader subReader = reader.getStreamReader();
            while (subReader.getNextTag() != 0) {
                switch (subReader.getCurrentTag()) {
                    case TAG_DIRECT:
                        Direct = subReader.getByte();
                        break;
                }
            }
        } else {
            super.readExtraTagged(parser, reader, tag);
        }
    }

    @Override
    protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
        if (writer == null) return;
        super.writeExtraTagged(writer);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(stream);
        // The direction is written only when it is not none, so a default guide emits no tag 18,
        // and loading without that tag keeps the GUIDE_DIRECT_NONE set by the constructor.
        if (Direct != GUIDE_DIRECT_NONE) {
            w.putInt08(TAG_DIRECT, Direct);
        }
        w.flush();
        if (stream.size() > 0)
            writer.putRaw(18, stream);

    }

    @Override
    public int shapeType() {
        return 234;
    }

    /**
     * The vertex methods report zero vertices and zero coordinates, and setVertex ignores its
     * input.
     */
    @Override
    protected int getVerticesCount() {
        return 0;
    }

    @Override
    protected double getVertexX(int index) {
        return 0;
    }

    @Override
    protected double getVertexY(int index) {
        return 0;
    }

    @Override
    protected void setVertex(int index, double x, double y) {
    }
}
