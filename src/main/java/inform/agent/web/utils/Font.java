/*
 * Holds a font's name, size, color and style, each of which is either set on the font itself or
 * inherited from an optional parent Font. Name, size and style count as the font's own when their
 * usage bit in option is set. Color counts as its own when it is not clNone. Getters otherwise
 * defer to the parent, or to the defaults when there is no parent. Setters clear the usage bit
 * when a value equals the parent's, so only differences are kept. actualize turns the font into a
 * standalone snapshot flagged persistent; from then on, setters and the assign methods do nothing.
 */
package inform.agent.web.utils;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class Font {

    public static final int BOLD = 1;
    public static final int ITALIC = 2;
    public static final int UNDERLINE = 4;
    public static final int STRIKEOUT = 8;
    public static final int SUPERSCRIPT = 16;

    public static final String DEFAULT_FONT_NAME = "Times New Roman";
    public static final int DEFAULT_FONT_SIZE = 10;
    public static final int DEFAULT_FONT_STYLE = 0;


    public String getClassName() {
        return "Font";
    }


    public Font() {
    }

    public Font(Scriptable scope) {
    }


    public int getFontId() {
        return 0;
    }



    /**
     * Each tag goes through a setter, so with a parent set, values equal to the parent's are
     * recorded as inherited. On a persistent font nothing changes. Unknown tags are skipped.
     */
    public void load(TaggedReader in) throws IOException, TaggedReaderException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_WEB_FONT_NAME:
                    setName(in.getAnsi());
                    break;
                case TAG_WEB_FONT_STYLE:
                    setStyle(in.getInt());
                    break;
                case TAG_WEB_FONT_COLOR:
                    setColor(in.getInt());
                    break;
                case TAG_WEB_FONT_SIZE:
                    setSize(in.getInt());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes the resolved values from the getters, so inherited values are stored as concrete
     * ones.
     */
    public void store(TaggedWriter out) throws IOException {
        out.putAnsi(TAG_WEB_FONT_NAME, getName());
        out.putInt32(TAG_WEB_FONT_STYLE, getStyle());
        out.putInt32(TAG_WEB_FONT_COLOR, getColor());
        out.putInt32(TAG_WEB_FONT_SIZE, getSize());
    }

    /**
     * Serializes into a separate buffer and writes it as one raw tag. The flush comes before
     * putRaw so that pending output reaches the stream first.
     */
    public void storeAs(int tag, TaggedWriter out) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(stream);

        store(writer);
        writer.flush();

        out.putRaw(tag, stream);
    }

    public void setParent(inform.agent.web.utils.Font parent) {
        this.parent = parent;

        // When the name is not marked as its own, the stored name is dropped so that getName
        // follows the new parent. Size, color and style keep their current values.
        if (parent  != null)
            if ((option & USAGE_NAME) == 0)  // if not used
                name = null;
    }



    public int getColor()
    {
        // Color has no usage bit; the clNone value itself marks it as inherited.
        if(color == Color.clNone) {
            if (parent == null) {
                if ((option & USAGE_PERSISTENT) != 0)
                  return color; // this font not contain parent data
                else
                    return Color.clFontDefault;
            }
            else
                return parent.getColor();
        } else
          return color;
    }

    public void setColor(int color)
    {
        if ((option & USAGE_PERSISTENT) != 0)
          return; // this font not contain parent data

        // A color equal to the parent's is stored as clNone, so later changes to the parent's
        // color show through.
        if (color != Color.clNone && parent != null && parent.getColor() == color)
            this.color = Color.clNone;
        else
            this.color = color;
    }

    public String getName()
    {
        if ((option & USAGE_NAME) == 0) {
            if(parent == null) {
                if ((option & USAGE_PERSISTENT) != 0)
                  return name;  // this font not contain parent data
                else
                  return DEFAULT_FONT_NAME;
            }
            else
                return parent.getName();
        } else
            return name;
    }

    public void setName(String name)
    {
        if ((option & USAGE_PERSISTENT) != 0)
          return; // this font not contain parent data

        this.name = name;
        // The name is compared ignoring case. For example, with a parent named "Arial",
        // setName("arial") clears the bit, and getName then returns "Arial".
        if (parent != null && parent.getName().equalsIgnoreCase(name))
          option = option & ~USAGE_NAME;  // mark as not used
        else
            option = option | USAGE_NAME;  // mark as used
    }

    public int getSize()
    {
        if ((option & USAGE_SIZE) == 0) {
            if(parent == null){
                if ((option & USAGE_PERSISTENT) != 0)
                  return size;  // this font not contain parent data
                else
                    return DEFAULT_FONT_SIZE;
            }
            else
                return parent.getSize();
        } else
            return size;
    }

    public void setSize(int size)
    {
        if ((option & USAGE_PERSISTENT) != 0)
          return; // this font not contain parent data

        this.size = size;
        if (parent != null && parent.getSize() == size)
          option = option & ~USAGE_SIZE;  // mark as not used
        else
          option = option | USAGE_SIZE;  // mark as used
    }

    public int getStyle()
    {
        if ((option & USAGE_STYLE) == 0) {
            if(parent == null) {
                if ((option & USAGE_PERSISTENT) != 0)
                  return (option & STYLE_MASK);  // this font not contain parent data
                else
                  return DEFAULT_FONT_STYLE;
            }  else
               return parent.getStyle();
        } else
            return option & STYLE_MASK;
    }

    public void setStyle(int style)
    {
        if ((option & USAGE_PERSISTENT) != 0)
          return; // this font not contain parent data

        // The style shares the option int with the flags, in bits 0–4; higher bits are dropped, so
        // 0x43 is stored as 3. The parent comparison uses this masked value.
        style = style & STYLE_MASK;
        option = option & ~STYLE_MASK;
        option = option | style;
        option = option | USAGE_STYLE;

        if (parent != null && parent.getStyle() == style)
          option = option & ~USAGE_STYLE;  // mark as not used
        else
          option = option | USAGE_STYLE;  // mark as used
    }

    public void assign(Font font)
    {
        if ((option & USAGE_PERSISTENT) != 0)
          return; // this font not contain parent data

        if (font == null)
          return; // nothing to assign

        // Copies the parent reference and the raw flags as they are, so both fonts share one
        // parent. The cached fontIndex is not copied.
        parent = font.parent;
        name = font.name;
        size = font.size;
        color = font.color;
        option = font.option;
    }

    public void assignValues(Font font){
        if ((option & USAGE_PERSISTENT) != 0)
          return; // this font not contain parent data

        if (font == null)
          return; // nothing to assign

        // Keeps this font's own parent. It takes the resolved name only when this font has no
        // parent or owns its name. Size, color and option are copied raw, including the source's
        // usage bits and any persistent flag.
        if (parent == null || (option & USAGE_NAME) != 0) // name is not inherited
           name = font.getName();
        size = font.size;
        color = font.color;
        option = font.option;
    }


    public void actualize(Font font) {
        if ((option & USAGE_PERSISTENT) != 0)
            return; // this font not contain parent data

        if (font == null)
            return; // nothing to assign

        // Detaches from the parent and stores the resolved values, with clNone replaced by
        // clFontDefault. Every usage bit is set, plus USAGE_PERSISTENT, which makes the font
        // read-only from then on.
        parent = null;
        name = font.getName();
        size = font.getSize();
        color = font.getColor();
        if (color == Color.clNone)
            color = Color.clFontDefault;

        option = font.getStyle() | USAGE_NAME | USAGE_SIZE | USAGE_STYLE | USAGE_PERSISTENT;
    }

    public static int styleHashCode(Font font) {
        if (font == null)
            return 0;
        // Folds the resolved name's hash with style, size and color, shifting left by 3 before
        // each step.
        int code = font.getName().hashCode();
        code = (code << 3) ^ font.getStyle();
        code = (code << 3) ^ font.getSize();
        code = (code << 3) ^ font.getColor();
        return code;
    }


    public static int styleHashCodeByFontIndex(Font font) {
        if (font == null)
            return 0;
        // Same as styleHashCode, but it uses getFontIndex plus 2015 in place of the name.
        int code = font.getFontIndex()+2015;
        code = (code << 3) ^ font.getStyle();
        code = (code << 3) ^ font.getSize();
        code = (code << 3) ^ font.getColor();
        return code;
    }

    public static boolean styleEqualsByFontIndex(Font a, Font b) {
        if (a == null || b == null)
            return false;

        if( a.getFontIndex() != b.getFontIndex()){
            return false;
        }

        return a.getStyle() == b.getStyle() &&
                a.getSize() == b.getSize() &&
                a.getColor() == b.getColor();
    }


    public static boolean styleEquals(Font a, Font b) {
        if (a == null || b == null)
            return false;

        if (!a.getName().equalsIgnoreCase(b.getName())) {
            return false;
        }

        return a.getStyle() == b.getStyle() &&
                a.getSize() == b.getSize() &&
                a.getColor() == b.getColor();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Font font = (Font) o;

        return styleEquals(this, font);
    }

    @Override
    public int hashCode() {
        return styleHashCode(this);
    }

    public boolean isParent() { // inheritance object has not own properties, accept all from parent
        // option being 0 means no usage bits, no persistent flag and style bits 0; the color must
        // also be inherited.
        return (option == 0 && color == Color.clNone);
    }

    public boolean isParentFont() {
        return ( (option & (USAGE_NAME | USAGE_SIZE)) != 0 || color == Color.clNone );
    }

    public boolean isParentName() {
        return (option & USAGE_NAME) == 0;
    }

    public boolean isParentSize() {
        return (option & USAGE_SIZE) == 0;
    }

    public boolean isParentStyle() {
        return (option & USAGE_STYLE) == 0;
    }


    public boolean isParentColor() {
        return color == Color.clNone;
    }


    /**
     * A cache for getFontIndex; -1 means not yet computed.
     */
    private int fontIndex = -1;

    public int getFontIndex() {
        // The index comes from the parent's stored name field, not from this font's name or the
        // parent's resolved getName. It is cached after the first successful lookup and is not
        // reset by setParent. With no parent, or a parent whose name field is null or empty, it
        // returns -1 without caching.
        String parentName = "";
        if (parent != null && parent.name != null)
            parentName = parent.name;

        if (fontIndex != -1)
            return fontIndex;

        if (!parentName.isEmpty())
            fontIndex = getFontIndexByName(parentName);
        else return -1;

        return fontIndex;

    }


    private static int getFontIndexByName(String fontName) {
        // Null and unknown names both map to 1, the same index as "Times New Roman".
        if (fontName == null)
            return 1;
        if (fontName.equalsIgnoreCase("Arial"))
            return 0;
        if (fontName.equalsIgnoreCase("Times New Roman"))
            return 1;
        if (fontName.equalsIgnoreCase("Tahoma"))
            return 2;
        if (fontName.equalsIgnoreCase("MS Sans Serif"))
            return 3;
        if (fontName.equalsIgnoreCase("Courier New"))
            return 4;
        if (fontName.equalsIgnoreCase("System"))
            return 5;

        return 1;
    }


    private Font parent = null;
    private String name = DEFAULT_FONT_NAME;
    private int size = DEFAULT_FONT_SIZE;
    private int color = Color.clNone;
    /**
     * Bits 0–4 hold the style, and bits 24–27 hold the USAGE_* flags below.
     */
    private int option = 0;


    private static final int USAGE_NAME = 0x01000000;
    private static final int USAGE_SIZE = 0x02000000;
    private static final int USAGE_STYLE = 0x04000000;
    private static final int USAGE_PERSISTENT = 0x08000000;
    private static final int STYLE_MASK = 0x1F;


    private static final int TAG_WEB_FONT_NAME = 1;
    private static final int TAG_WEB_FONT_STYLE = 2;
    private static final int TAG_WEB_FONT_COLOR = 3;
    private static final int TAG_WEB_FONT_SIZE = 4;
}
