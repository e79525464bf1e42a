/*
 * Holds a font's color, style, size, charset and name and packs them into one raw tagged element.
 * A name found in the built-in name table is stored as an 8-byte record that ends in the table
 * index, and any other name uses a 39-byte record with the name inline. Loading accepts only those
 * two lengths, and a font equal to the built-in default is not written at all.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.Memory;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFont extends DObject {
    public DFont(DProperty object, String name) {
        super(object, name);
        charset.value = 204;
    }

    @Override
    public boolean isStorable() {
        return super.isStorable();
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        byte[] content = in.getRaw();
        // A record that Memory.isVoid reports as void, or any length other than 8 or 39, leaves
        // every property unchanged.
        if (Memory.isVoid(content)) {
            return;
        }
        int offset = 0;
        int length = content.length;
        switch (content.length) {
            case 8:
            case 39:
                // Both layouts share a 7-byte prefix: the little-endian color at offsets 0 to 3,
                // then one byte each for style, size and charset.
                color.value = LittleEndian.getInt(content, offset);
                offset += 4;
                style.value = content[offset++];
                size.value = content[offset++];
                charset.value = content[offset++];
                // The byte is sign-extended when read, so masking restores the range 0 to 255: a
                // stored 0xCC reads as -52 and becomes 204.
                charset.value &= 0xFF;
                if (content.length == 8) {
                    {
                        // An index past the end of the table falls back to the first name instead
                        // of throwing.
                        int index = content[offset] & 0xFF;
                        if (index < STABLE_FONT_NAMES.length)
                            fontName.value = STABLE_FONT_NAMES[index];
                        else
                            fontName.value = STABLE_FONT_NAMES[0];
                    }
                } else {
                    {
                        // Name runs to the first zero byte or to the end of the record
                        length = content.length - offset;
                        // The name area is offsets 7 to 38, 32 bytes; a 10-byte name followed by
                        // zeros stops at offset 17, giving length 10, while a name filling all 32
                        // bytes has no zero and runs to the end.
                        for (int index = offset; index < content.length; index++) {
                            if (content[index] == 0) {
                                length = index - offset;
                                break;
                            }
                        }
                    }
                    fontName.value = new String(content, offset, length,
                            TaggedWriter.ANSI);
                }
                break;
        }
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out)
            throws IOException {
        if (!isStorable()) {
            return;
        }
        // The default font (first table name, size 8, plain style, color 0, charset 0 or 204)
        // writes no element.
        if (STABLE_FONT_NAMES[0].equalsIgnoreCase(fontName.value) &&
                size.value == 8 &&
                style.value == 0 &&
                (charset.value == 0 || charset.value == 204) &&
                color.value == 0) {
            return;
        }
        // fontIndex starts past the end of the table, so it stays there when no name matches
        // case-insensitively, and the long form is chosen.
        int fontIndex = STABLE_FONT_NAMES.length;
        {
            for (int index = 0; index < fontIndex; index++) {
                if (STABLE_FONT_NAMES[index].equalsIgnoreCase(fontName.value)) {
                    fontIndex = index;
                    break;
                }
            }
        }
        byte[] raw;
        int offset = 0;
        if (fontIndex < STABLE_FONT_NAMES.length) {
            raw = new byte[8];
            LittleEndian.setInteger(color.value, raw, offset);
            offset += 4;
            raw[offset++] = (byte) style.value;
            raw[offset++] = (byte) size.value;
            raw[offset++] = (byte) (charset.value & 0xFF);
            raw[offset] = (byte) fontIndex;
        } else {
            raw = new byte[39];
            LittleEndian.setInteger(color.value, raw, offset);
            offset += 4;
            raw[offset++] = (byte) style.value;
            raw[offset++] = (byte) size.value;
            raw[offset++] = (byte) (charset.value & 0xFF);
            // Names longer than the 32 bytes after the prefix are cut off, and shorter ones are
            // followed by the zero bytes the new array already holds, which the loader treats as
            // the end of the name.
            byte[] rawName = fontName.value.getBytes(TaggedWriter.ANSI);
            for (int index = 0; offset < raw.length && index < rawName.length; index++, offset++) {
                raw[offset] = rawName[index];
            }
        }
        out.putRaw(tag, raw);
    }

    protected final DPropertyInt size = new DPropertyInt(this, "size",
            131072, 8);
    protected final DPropertyString fontName = new DPropertyString(this,
            "name", 131072, STABLE_FONT_NAMES[0]);
    protected final DPropertyEnum color = new DPropertyEnum(this, "color",
            49154, 0,
            DColors.VALUES, DColors.NAMES);
    protected final DPropertyEnumSet style = new DPropertyEnumSet(this,
            "style", 131074, 0, FONT_STYLE_NAMES);
    protected final DPropertyInt charset = new DPropertyInt(this, "charset",
            262146, 204);
    private static final String[] STABLE_FONT_NAMES = { "MS Sans Serif",
            "Times New Roman",
            "Arial",
            "Courier New",
            "System",
            "Tahoma",
            "Symbol",
            "Verdana",
            "Lucida Sans Unicode",
            "Georgia",
            "Lucida Console",
            "Consolas",
            "Arial Black",
            "Comic Sans MS",
            "Impact",
            "Palatino Linotype",
            "Calibri",
            "Cambria",
            "Corbel",
            "Constantia",
            "Segoe UI" };
}
