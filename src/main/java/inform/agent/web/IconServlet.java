/*
 * Serves icons as PNG bytes by numeric id and requested size, decoding ICO resources bundled under
 * /WEB-ROOT/images/icons. execute answers conditional requests from the build date, parses a
 * /size/id path and picks one image from what image(id) returns. image keeps decoded results in an
 * id-keyed hash of soft references. Entries whose arrays the garbage collector has cleared reach
 * the shared reference queue and are purged from the hash on the next miss.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.agent.AgentJARVersion;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.image4j.codec.ico.ICODecoder;

public class IconServlet extends AsmoServlet {
    /**
     * Receives CacheEntry objects after their image arrays are cleared, so image() can drop the
     * stale hash entries.
     */
    static final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    /**
     * The id is kept outside the soft referent, so it stays readable for the purge after the
     * images are cleared.
     */
    public static class CacheEntry extends SoftReference<CacheEntry.Bytes[]> implements IntegerHash.Entry {
        final int id;

        public static class Bytes {
            /**
             * Side length in pixels; decoding accepts only square images.
             */
            public final int size;
            public final byte[] data;

            Bytes(int size, byte[] data) {
                this.size = size;
                this.data = data;
            }
        }

        CacheEntry(int id, Bytes[] bytes) {
            super(bytes, queue);
            this.id = id;
        }

        public int key() {
            return id;
        }
    }

    /**
     * Every access locks on this object.
     */
    private static final IntegerHash<CacheEntry> CACHE = new IntegerHash<CacheEntry>();

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable {
        // The build date serves as Last-Modified, so icons count as unchanged until a new agent
        // build.
        response.setDateHeader("Last-Modified", AgentJARVersion.BUILD_DATE);

        // A missing header yields -1, so the bound is 999 and any real build date fails it; the
        // extra second covers header dates without milliseconds.
        if (AgentJARVersion.BUILD_DATE <= request.getDateHeader("If-Modified-Since") + 1000) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }

        int id = 0, size = 0;

        try {
            // A path such as /32/105 gives size 32 and id 105; a missing path, a missing part or a
            // non-number ends in 404.
            final String[] pathParts = request.getPathInfo().substring(1).split("/");
            size = Integer.parseInt(pathParts[0]);
            id = Integer.parseInt(pathParts[1]);
        } catch (NullPointerException | IndexOutOfBoundsException | NumberFormatException e) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        response.setHeader("Cache-Control", "public, max-age=86400");

        try {
            final CacheEntry.Bytes[] imgs = image(id);
            // imgs is sorted largest first, and the loop stops at the smallest image not below the
            // request. With sizes 48, 32, 16, a request for 20 stops at i=2 and sends 32, a
            // request for 60 stops at i=1 and sends 48, and a request for 10 runs to i=3 and sends
            // 16.
            int i = 1;
            while (i < imgs.length && imgs[i].size >= size) i++;
            response.setStatus(HttpServletResponse.SC_OK);
            response.getOutputStream().write(imgs[i - 1].data);
        } catch (FileNotFoundException e) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Returns PNG bytes sorted largest first, decoding and caching them on a miss; throws
     * FileNotFoundException when no resource exists for the id.
     */
    public static CacheEntry.Bytes[] image(int id) throws IOException {
        CacheEntry entry;

        synchronized (CACHE) {
            entry = CACHE.get(id);
        }
        if (entry != null) {
            CacheEntry.Bytes[] result = entry.get();
            if (result != null) return result;
        }
        // On a miss, every cleared entry waiting in the queue is removed by id under the lock.
        if ((entry = (CacheEntry) queue.poll()) != null) {
            synchronized (CACHE) {
                do CACHE.remove(entry.id); while ((entry = (CacheEntry) queue.poll()) != null);
            }
        }

        final String fname = "/images/icons/img" + id + ".ico";
        InputStream in = IconServlet.class.getResourceAsStream("/WEB-ROOT" + fname);

        if (in == null) throw new FileNotFoundException(fname);

        final CacheEntry.Bytes[] result;

        try {
            final List<BufferedImage> images = ICODecoder.read(in);
            result = new CacheEntry.Bytes[images.size()];

            int idx = 0;

            for (BufferedImage img : images) {
                // One non-square image, or one whose side isn't a multiple of 8, aborts the whole
                // decode and nothing is cached.
                if (img.getWidth() != img.getHeight()) throw new InformException("width != height");
                if (img.getWidth() % 8 != 0) throw new InformException("width%8 != 0");
                ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                ImageIO.write(img, "png", tmp);
                result[idx++] = new CacheEntry.Bytes(img.getWidth(), tmp.toByteArray());
            }
            // Sorts in descending size order, which the selection loop in execute depends on.
            Arrays.sort(result, new Comparator<CacheEntry.Bytes>() {
                @Override
                public int compare(CacheEntry.Bytes first, CacheEntry.Bytes second) {
                    return second.size < first.size ? -1 : second.size == first.size ? 0 : 1;
                }
            });
        } finally {
            in.close();
        }
        // Stored only after a complete, successful decode.
        synchronized (CACHE) {
            CACHE.add(new CacheEntry(id, result));
        }
        return result;
    }
}
