/*
 * Interns fonts as DocFont entries with ids and writes them out as one tagged block. getFont
 * returns the entry for any font equal to the argument and makes a new one on a miss. storeAs
 * wraps what store writes into a single raw value under the given tag.
 */
package inform.agent.web.reports.document;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.utils.Font;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FontCache {

    /**
     * Ids start at 0 and rise by one for each new font: the first distinct font gets 0, the next
     * gets 1, and asking again for the first returns the same entry with id 0. The DocFont itself
     * is the map key, which the map type allows because it is a Font.
     */
    public DocFont getFont(Font font) {
        if (font == null) {
            return null;
        }
        DocFont result = hash.get(font);
        if (result == null) {
            result = new DocFont(idGenerator.incrementAndGet(), font);
            hash.put(result, result);
        }
        return result;
    }

    /**
     * Writes id, name, color, size and style for each font in HashMap order, which need not follow
     * id order.
     */
    public void store(TaggedWriter writer) throws IOException {
        for (Map.Entry<Font, DocFont> entry : hash.entrySet()) {
            DocFont font = entry.getValue();
            writer.putInt32(Tags.TAG_FONTCACHE_ID, font.id());
            writer.putAnsi(Tags.TAG_FONTCACHE_NAME, font.getName());
            writer.putInt32(Tags.TAG_FONTCACHE_COLOR, font.getColor());
            writer.putInt32(Tags.TAG_FONTCACHE_SIZE, font.getSize());
            writer.putInt32(Tags.TAG_FONTCACHE_STYLE, font.getStyle());
        }
    }

    public void storeAs(int tag, TaggedWriter stream) throws IOException {
        ByteArrayOutputStream rawStream = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(rawStream);
        store(writer);
        writer.flush();
        stream.putRaw(tag, rawStream);
    }
    private final HashMap<Font, DocFont> hash = new HashMap<Font, DocFont>();
    private final AtomicInteger idGenerator = new AtomicInteger(-1);
}
