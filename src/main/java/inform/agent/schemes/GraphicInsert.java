/*
 * Extends a graphic block with a source name and nests the block's own tagged data in a
 * sub-record. parse reads tag 96 as the source name and hands the stream inside tag 3 to the
 * GraphicBlock parser. writeTaggedData mirrors this, writing the name only when it is non-empty
 * and the block data only when it produced bytes. The shape reports type 206.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class GraphicInsert extends GraphicBlock {
    protected String SourceName = null;
    
    private static final int version =
            LittleEndian.getInt(new byte[]{0, 0, 0x1D, 0x04}, 0);

    @Override
    public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        // Base fields are copied first, then SourceName; Dest must be a GraphicInsert or the cast
        // throws ClassCastException.
        super.assign(Dest);
        ((GraphicInsert) Dest).SourceName = this.SourceName;
    }

    @Override
    protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        TaggedReader StreamReader = null;
        // Loops until getNextTag returns 0, and tags other than 3 and 96 are passed over.
        while(reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 3:
                    // Nested block data
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) super.parse(Parser, StreamReader);
                    break;  

                case 96:
                    SourceName = reader.getUnicode();
                    break;
            }            
        }
    }
        
    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (null == writer) return;
        
        if (null != SourceName && !SourceName.isEmpty()) {
            writer.putUnicode(96, SourceName);        
        }
        // Block data is buffered first so that tag 3 is left out when the base writer produced
        // nothing.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();
        if (os.size() > 0) {
            writer.putRaw(3, os);
        }
    }
    
    @Override
    public int shapeType() {
        return 206;
    }

    @Override
    public int shapeVersion() {
        return version;
    }
}
