/*
 * Serializes a chart pen's six settings into one 12-byte little-endian raw tagged value and reads
 * them back. Load and store walk the fields in the same fixed order. A pen whose properties are
 * all default or not storable is not written.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.Memory;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DChartPen extends DObject {

    public DChartPen(DProperty object, String name) {
        super(object, name, 2);
    }
    
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        byte[] data = in.getRaw();
        // A payload that Memory.isVoid reports as void leaves all six values unchanged.
        if (Memory.isVoid(data))
            return;
        
        // The layout is: color int at bytes 0–3, mode at 4, style at 5, width int at 6–9,
        // smallDots at 10 and visible at 11. These offsets must stay in step with
        // storeTaggedContentAs.
        int o = 0;
        pColor.value = LittleEndian.getInt(data, o); o += 4;
        pMode.value = LittleEndian.getByte(data, o);  o += 1;
        pStyle.value= LittleEndian.getByte(data, o);  o += 1;
        pWidth.value = LittleEndian.getInt(data, o); o += 4;
        smallDots.value = LittleEndian.getByte(data, o); o += 1;
        visible.value = LittleEndian.getByte(data, o);
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out)
        throws IOException {
        if (this.isDefault())
            return;
        
        byte[] data = new byte[12];
        int o = 0;
        LittleEndian.setInteger(pColor.value, data, o); o += 4;
        // Masking keeps only the low byte, so a value of 256 is written as 0 and 300 as 44; the
        // same holds for the other single-byte fields.
        LittleEndian.setByte(   (byte) (pMode.value & 0xFF), data, o); o += 1;
        LittleEndian.setByte(   (byte) (pStyle.value & 0xFF), data, o); o += 1;
        LittleEndian.setInteger(pWidth.value, data, o); o += 4;
        LittleEndian.setByte(   (byte) (smallDots.value & 0xFF), data, o); o += 1;
        LittleEndian.setByte(   (byte) (visible.value & 0xFF), data, o);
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
    protected final DPropertyInt   pColor = new DPropertyInt   (this, "color", 49154);
    protected final DPropertyInt   pMode  = new DPropertyInt   (this, "mode", 131074);
    protected final DPropertyInt   pStyle = new DPropertyInt   (this, "style", 131074);
    protected final DPropertyInt   pWidth = new DPropertyInt   (this, "width", 32770);
    protected final DPropertyInt   smallDots = new DPropertyInt   (this, "smallDots", 131074);
    protected final DPropertyInt   visible = new DPropertyInt   (this, "visible", 131074);
}
