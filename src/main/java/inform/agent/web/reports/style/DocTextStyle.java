/*
 * Immutable document-level text style holding an id, a font resolved through the document's
 * getDocFont, and a color. Its static hash and equality helpers compare only the font, by font
 * index, and the color. Each helper has one overload for a stored style and one for raw values, so
 * that DocTextStyleTable can probe for a match before creating a style.
 */
package inform.agent.web.reports.style;

import inform.agent.web.reports.document.DocFont;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;

public class DocTextStyle
{
    protected final int id;
    protected final DocFont font;
    protected final int color;

    public DocTextStyle(final Document document, final int id, final Font font, final int color)
    {
        this.id = id;
        this.font = document.getDocFont(font);
        this.color = color;
    }

    public DocTextStyle(final Document document, final int id, final TextStyle style)
    {
        this(document, id, style.getFont(), style.getColor());
    }

    public int getColor()
    {
        return this.color;
    }

    public DocFont getFont()
    {
        return this.font;
    }

    public int getId()
    {
        return this.id;
    }

    public static int styleHashCode(final DocTextStyle style)
    {
        // Shifts the font hash left by 3 and xors in the color; font hash 2 and color 5 give 16 ^
        // 5 = 21, the same value the raw-value overload computes.
        return (Font.styleHashCodeByFontIndex(style.font) << 3) ^ style.color;
    }

    public static int styleHashCode(final Font font, final int color)
    {
        return (Font.styleHashCodeByFontIndex(font) << 3) ^ color;
    }

    public static boolean styleEquals(final DocTextStyle s1, final DocTextStyle s2)
    {
        return s1.color == s2.color
                && Font.styleEqualsByFontIndex(s1.font, s2.font);
    }

    public static boolean styleEquals(final DocTextStyle s1, final Font font, final int color)
    {
        return s1.color == color
                && Font.styleEqualsByFontIndex(s1.font, font);
    }
}
