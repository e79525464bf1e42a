/*
 * Deduplicating open-addressed hash table of DocCellStyle entries built on AbstractHash, which
 * supplies the data array and mask. add first looks up an equal style by font, color and margins
 * and returns it if found. Only on a miss does it build a new style with the next id and store it,
 * so equal settings share one style and one id.
 */
package inform.agent.web.reports.style;

import inform.adt.collections.AbstractHash;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.TableMargins;

import java.util.concurrent.atomic.AtomicInteger;

public class DocCellStyleTable extends AbstractHash<DocCellStyle>
{
    public DocCellStyle get(final Font font, final int color, final TableMargins tableMargins)
    {
        // Starts at hash & mask and steps one slot at a time, wrapping through the mask, until it
        // finds an equal style or an empty slot. With mask 15 and hash 85, probing begins at slot
        // 5, then moves to 6, and slot 15 is followed by 0.
        final int hashMask = this.mask;
        int rawHash = DocCellStyle.styleHashCode(font, color, tableMargins);
        int i = rawHash & hashMask;

        // linear probing
        DocCellStyle entry;
        while ((entry = this.data[i]) != null)
        {
            if (DocCellStyle.styleEquals(entry, font, color, tableMargins))
                return entry;

            i = (i + 1) & hashMask;
        }
        return null;
    }

    public DocCellStyle get(final CellStyle cellStyle)
    {
        return this.get(cellStyle.getFont(), cellStyle.getColor(), cellStyle.getMargins());
    }

    public DocCellStyle add(final Document document, final Font font, final int color, final TableMargins tableMargins)
    {
        DocCellStyle result = this.get(font, color, tableMargins);
        if (result != null)
            return result;

        result = new DocCellStyle(document, styleId.incrementAndGet(), font, color, tableMargins);
        super.add(result);
        return result;
    }

    public DocCellStyle add(final Document document, final CellStyle cellStyle)
    {
        DocCellStyle result = this.get(cellStyle);
        if (result != null)
            return result;

        result = new DocCellStyle(document, styleId.incrementAndGet(), cellStyle);
        super.add(result);

        return result;
    }

    @Override
    protected int hash(DocCellStyle entry)
    {
        assert (entry != null);
        return DocCellStyle.styleHashCode(entry);
    }

    @Override
    protected boolean equals(DocCellStyle entry, DocCellStyle candidate)
    {
        assert entry != null && candidate != null;
        return DocCellStyle.styleEquals(entry, candidate);
    }

    @Override
    protected DocCellStyle[] allocate(int size)
    {
        return new DocCellStyle[size];
    }

    /**
     * Starts at -1 so incrementAndGet hands out 0 to the first new style, then 1, 2 and so on.
     */
    private final AtomicInteger styleId = new AtomicInteger(-1);
}
