/*
 * Mutable font and color pair that CellStyle builds on. The font field is a final owned Font, so
 * constructors and setFont pass the given font to its assign. getFont returns that same object,
 * which callers such as CellStyle.load change in place.
 */
package inform.agent.web.reports.style;

import inform.agent.web.utils.Font;

public class TextStyle
{
    public TextStyle()
    {
        this.color = 0x1FFFFFFF;
    }

    public TextStyle(final Font font, final int color)
    {
        this.font.assign(font);
        this.color = color;
    }

    public TextStyle(final TextStyle textStyle)
    {
        this.font.assign(textStyle.font);
        this.color = textStyle.color;
    }

    public TextStyle(final Font font)
    {
        this.font.assign(font);
        this.color = 0x1FFFFFFF;
    }

    public int getColor()
    {
        return this.color;
    }

    public void setColor(final int color)
    {
        this.color = color;
    }

    public Font getFont()
    {
        return this.font;
    }

    public void setFont(final Font font)
    {
        this.font.assign(font);
    }

    private final Font font = new Font();
    private int color;
}
