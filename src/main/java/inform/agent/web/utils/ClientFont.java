/*
 * Reads and writes a compact binary font record. The first four bytes hold the color, byte 4 the
 * style, byte 5 the size and byte 6 is zero; the face name starts at byte 7. If the name is one of
 * the fixed table entries, the record is eight bytes long and byte 7 holds the table index.
 * Otherwise byte 7 onward holds the name as ANSI bytes, zero-padded to 32. load fills the instance
 * fields that the getters return, and the static store builds a record and writes it under a tag.
 */
package inform.agent.web.utils;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedWriter;

public class ClientFont {
    /**
     * The index stored in byte 7 is a position in this array. Reordering or inserting names
     * changes what existing records decode to; appending keeps old indices valid.
     */
    private static final String[] STABLE_FONT_NAMES = {
            "MS Sans Serif", "Times New Roman", "Arial",
            "Courier New", "System", "Tahoma", "Symbol", "Verdana",
            "Lucida Sans Unicode", "Georgia",
            "Lucida Console", "Consolas", "Arial Black",
            "Comic Sans MS", "Impact", "Palatino Linotype",
            "Calibri", "Cambria", "Corbel",
            "Constantia", "Segoe UI"};

    private static final int LF_FACESIZE = 32;
    private static final int FACE_NAME_OFFSET = 7;
    private String name = "Times New Roman";
    private int size = 10;
    private int color = 0;
    private int style = 0;


    public void load(byte[] bytes) {
        color = LittleEndian.getInt(bytes, 0);
        style = bytes[4] & 0xFF;
        size = bytes[5] & 0xFF;

        if (bytes.length == 8) {
            // An index past the end of the table leaves the previous name, by default "Times New
            // Roman", unchanged.
            int idx = bytes[FACE_NAME_OFFSET] & 0xFF;
            if (idx < STABLE_FONT_NAMES.length) {
                name = STABLE_FONT_NAMES[idx];
            }
        } else {
            // Any length other than 8 is read as a literal name, which ends at the first zero byte
            // or at the end of the array.
            int len = fontNameLength(bytes);
            name = new String(bytes, FACE_NAME_OFFSET, len, TaggedWriter.ANSI);
        }

    }

    private int fontNameLength(byte[] bytes) {
        int i = FACE_NAME_OFFSET;
        while (i < bytes.length && bytes[i] != 0) {
            i++;
        }
        // Counts the bytes from offset 7 up to the terminator. For example, "Foo" followed by
        // zeros gives 3.
        return i - FACE_NAME_OFFSET;
    }


    public static void store(
            TaggedWriter out,
            int tag,
            String name,
            int size,
            int style,
            int color)
            throws Exception {

        // find font name in index table
        int index = -1;
        int i = 0;
        // The match is exact and case-sensitive, so "arial" is not found and is stored by name
        // instead.
        for (String s : STABLE_FONT_NAMES) {
            if (s.compareTo(name) == 0) {
                index = i;
                break;
            }
            i++;
        }

        if (index >= 0) {
            // store font name as index
            byte[] tagFont = new byte[FACE_NAME_OFFSET + 1];
            byte[] colorByte = LittleEndian.intToBinary(color);
            tagFont[0] = colorByte[0];
            tagFont[1] = colorByte[1];
            tagFont[2] = colorByte[2];
            tagFont[3] = colorByte[3];
            tagFont[4] = (byte) (style & 0xFF);
            // Only the low 8 bits of style and size are kept, so a size of 300 is stored as 44.
            tagFont[5] = (byte) (size & 0xFF);
            tagFont[6] = 0;
            tagFont[FACE_NAME_OFFSET] = (byte) (index & 0xFF);

            out.putRaw(tag, tagFont, tagFont.length);
        } else {

            // store font
            byte[] tagFont = new byte[FACE_NAME_OFFSET + LF_FACESIZE];
            byte[] colorByte = LittleEndian.intToBinary(color);
            tagFont[0] = colorByte[0];
            tagFont[1] = colorByte[1];
            tagFont[2] = colorByte[2];
            tagFont[3] = colorByte[3];
            tagFont[4] = (byte) (style & 0xFF);
            tagFont[5] = (byte) (size & 0xFF);
            tagFont[6] = 0;

            byte[] nameBytes = name.getBytes(TaggedWriter.ANSI);
            // Names longer than 32 bytes are cut to 32 with no terminating zero, so load reads
            // them up to the end of the array. Shorter names are zero-padded.
            for (i = 0; i < LF_FACESIZE; i++) {
                if (i < nameBytes.length) {
                    tagFont[FACE_NAME_OFFSET + i] = nameBytes[i];
                } else {
                    tagFont[FACE_NAME_OFFSET + i] = 0;
                }
            }
            out.putRaw(tag, tagFont, tagFont.length);
        }
    }


    public int getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public int getStyle() {
        return style;
    }
}
