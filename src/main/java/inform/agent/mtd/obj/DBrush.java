/*
 * Packs a brush's color and style into a 5-byte raw tagged value and unpacks it again. Bytes 0–3
 * hold the color as a little-endian int and byte 4 holds the style, and a default brush is not
 * written at all.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.Memory;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DBrush extends DObject {

    public DBrush(DProperty object, String name) {
        super(object, name, 2);
    }
    
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        byte[] data = in.getRaw();
        // When Memory.isVoid reports the payload void, both values keep what they held before.
        if (Memory.isVoid(data))
            return;
        
        int o = 0;
        bColor.value = LittleEndian.getInt(data, o); o += 4;
        bStyle.value = LittleEndian.getByte(data, o);
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out)
        throws IOException {
        if (this.isDefault())
            return;
        
        byte[] data = new byte[5];
        int o = 0;
        LittleEndian.setInteger(bColor.value, data, o); o += 4;
        // Only the low 8 bits of the style are kept, so a style of -1 is written as the byte 0xFF.
        LittleEndian.setByte(   (byte) (bStyle.value & 0xFF), data, o); 
        out.putRaw(tag, data);
    }

    @Override
    public boolean isDefault() {
        for (DProperty p : properties) {
            if (p.isDefault() || !p.isStorable())
                continue;
            return false;
        }
        return true;
    }
    

    // Members
    protected final DPropertyInt   bColor = new DPropertyInt   (this, "color", 49154);
    protected final DPropertyInt   bStyle = new DPropertyInt   (this, "style", 131074, -1);
}
