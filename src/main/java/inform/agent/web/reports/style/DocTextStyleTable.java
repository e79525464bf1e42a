/*
 * Deduplicating hash table of DocTextStyle entries keyed by font and color, using the data array
 * and mask of AbstractHash with linear probing. add returns an existing equal style when get finds
 * one, and otherwise creates a style with the next id from styleId and stores it.
 */
package inform.agent.web.reports.style;

import inform.adt.collections.AbstractHash;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;

import java.util.concurrent.atomic.AtomicInteger;

public class DocTextStyleTable extends AbstractHash<DocTextStyle>
{
    public DocTextStyle get(final Font font, final int color)
    {
        final int hashMask = this.mask;
        int rawHash = DocTextStyle.styleHashCode(font, color);
        // Probing stops at the first empty slot, so get returns null when no equal style sits in
        // the run of occupied slots that starts at hash & mask.
        int i = rawHash & hashMask;
        // linear probing
        DocTextStyle entry;
        while ((entry = this.data[i]) != null)
        {
            if (DocTextStyle.styleEquals(entry, font, color))
                return entry;

            i = (i + 1) & hashMask;
        }
        return null;
    }

    public DocTextStyle get(final TextStyle textStyle)
    {
        return this.get(textStyle.getFont(), textStyle.getColor());
    }

    public DocTextStyle add(final Document document, final Font font, final int color)
    {
        // Looking up first keeps ids unique per distinct font and color: adding the same pair
        // twice returns the first style and does not use up an id.
        DocTextStyle newStyle = this.get(font, color);
        if (newStyle != null)
            return newStyle;

        newStyle = new DocTextStyle(document, styleId.incrementAndGet(), font, color);
        super.add(newStyle);
        return newStyle;
    }

    public DocTextStyle add(final Document document, final TextStyle textStyle)
    {
        DocTextStyle newStyle = this.get(textStyle);
        if (newStyle != null)
            return newStyle;

        newStyle = new DocTextStyle(document, styleId.incrementAndGet(), textStyle);
        super.add(newStyle);
        return newStyle;
    }

    @Override
    protected int hash(DocTextStyle entry)
    {
        assert (entry != null);
        return DocTextStyle.styleHashCode(entry);
    }

    @Override
    protected boolean equals(DocTextStyle entry, DocTextStyle candidate)
    {
        assert entry != null && candidate != null;
        return DocTextStyle.styleEquals(entry, candidate);
    }

    @Override
    protected DocTextStyle[] allocate(int size)
    {
        return new DocTextStyle[size];
    }

    private final AtomicInteger styleId = new AtomicInteger(-1);
}
