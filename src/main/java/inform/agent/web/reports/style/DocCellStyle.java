/*
 * Pairs a document-level text style with table margins obtained from the document, so the style
 * can be deduplicated by font, color and margins. The static styleHashCode and styleEquals
 * overloads work either on a stored style or on raw font, color and margins, which lets
 * DocCellStyleTable look for a match without building a new style first.
 */
package inform.agent.web.reports.style;

import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.TableMargins;

public class DocCellStyle extends DocTextStyle
{
    private final TableMargins margins;

    public DocCellStyle(final Document document, final int id, final Font font, final int color, final TableMargins tableMargins)
    {
        super(document, id, font, color);
        this.margins = document.getDocMargins(tableMargins);
    }

    public DocCellStyle(final Document document, final int id, final CellStyle cellStyle)
    {
        this(document, id, cellStyle.getFont(), cellStyle.getColor(), cellStyle.getMargins());
    }

    public TableMargins getMargins()
    {
        return this.margins;
    }

    public static int styleHashCode(final DocCellStyle style)
    {
        // Folds margins, font and color together by shifting and xoring. With margins hash 1, font
        // hash 2 and color 5 this gives ((1<<3)^2)<<3 ^ 5 = 80 ^ 5 = 85. The raw-value overload
        // below uses the same formula, so a stored style and matching raw values land on the same
        // slot.
        int code = style.margins.hashCode();
        code = (code << 3) ^ Font.styleHashCodeByFontIndex(style.font);
        code = (code << 3) ^ style.color;
        return code;
    }

    public static int styleHashCode(final Font font, final int color, final TableMargins tableMargins)
    {
        int code = tableMargins.hashCode();
        code = (code << 3) ^ Font.styleHashCodeByFontIndex(font);
        code = (code << 3) ^ color;
        return code;
    }

    public static boolean styleEquals(final DocCellStyle s1, final DocCellStyle s2)
    {
        return s1.color == s2.color && Font.styleEqualsByFontIndex(s1.font, s2.font) && s1.margins.equals(s2.margins);
    }

    public static boolean styleEquals(final DocCellStyle s1, final Font font, final int color, final TableMargins tableMargins)
    {
        return s1.color == color && Font.styleEqualsByFontIndex(s1.font, font) && s1.margins.equals(tableMargins);
    }
}
