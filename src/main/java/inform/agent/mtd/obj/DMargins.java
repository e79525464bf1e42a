/*
 * Four integer margins that travel as one 16-byte raw value instead of four separate tags. Loading
 * checks the current tag against 16, then decodes four little-endian ints in the order left, top,
 * right, bottom. Storing packs them in the same order. Nothing is written when the margins are
 * default or not storable.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/** Generic margins implementation. */
public class DMargins extends DObject {
    /** Constructs new margins. */
    public DMargins(DProperty object, String name) {
        super(object, name, 258);
    }
    
    @Override
    public boolean isDefault() {
        // Every child property must be default, and then checkPropOptions(2) decides. With no
        // child properties, only the option check remains.
        for (DProperty property : properties) {
            if (!property.isDefault()) return false;
        }
        
        return checkPropOptions(2);
    }
    
    /** Loads margins from tagged IO stream. */
    @Override
    public void loadTaggedContent(TaggedReader in)
                                   throws IOException {
        in.checkCurrentTag(in.getCurrentTag(), 16);
        // Decoding reads offsets 0, 4, 8 and 12, so the raw content must hold 16 bytes.
        byte[] content = in.getRaw();
        
        int offset = 0;
        left.setValue(LittleEndian.getInt(content, offset));
        offset += 4;
        top.setValue(LittleEndian.getInt(content, offset));
        offset += 4;
        right.setValue(LittleEndian.getInt(content, offset));
        offset += 4;
        bottom.setValue(LittleEndian.getInt(content, offset));
    }
    
    /** Saves margins to a tagged IO stream. */
    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out)
                                      throws IOException {
        // Skips output entirely rather than writing a tag with default values. The loader
        // therefore sees the tag only when at least one margin differs from its default.
        if (isStorable() && !isDefault()) {
            int offset = 0;
            // Bytes 0 to 3 hold left, 4 to 7 top, 8 to 11 right and 12 to 15 bottom, each
            // little-endian.
            byte[] raw = new byte[4 * 4]; // 16
            
            LittleEndian.setInteger(left.value, raw, offset);
            offset += 4;
            LittleEndian.setInteger(top.value, raw, offset);
            offset += 4;
            LittleEndian.setInteger(right.value, raw, offset);
            offset += 4;
            LittleEndian.setInteger(bottom.value, raw, offset);
            
            out.putRaw(tag, raw);
        }
    }
    
    /** Margin Left. */
    public final DPropertyInt left = new DPropertyInt(this, "left", 32768, 3);
    /** Margin Top. */
    public final DPropertyInt top = new DPropertyInt(this, "top", 32768, 3);
    /** Margin Right. */
    public final DPropertyInt right = new DPropertyInt(this, "right", 32768, 3);
    /** Margin Bottom. */
    public final DPropertyInt bottom = new DPropertyInt(this, "bottom", 32768, 3);
};
