/*
 * Caches one node's stored content, or only its size and modification time, in an Entry held
 * through a SoftReference so the garbage collector may drop it. Entries age from creation: after
 * five minutes a cheap size query decides whether cached content can stay, and after an hour
 * content is read again in full. size and content load from the metabase through fetchSize and
 * fetchContent, using the node's own ID when pinId is 0 and the pin ID otherwise. modContentTime
 * is kept in a separate synchronized field, so it outlives a collected entry.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.NodeType;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.request.NodeDependeceEngine;
import inform.common.Empty;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Кэш контента и его параметров для узла.
 */
class ContentCache {
    /**
     * 1000 * 60 * 5 = 300,000 ms, five minutes after which an entry's size and mod time are
     * checked again.
     */
    private final static long RECHECK_INTERVAL = 1000 * 60 * 5;
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour after which content is always reloaded.
     */
    private final static long RELOAD_INTERVAL = 1000 * 60 * 60;
    /**
     * Shared empty reference whose get() returns null, so entry is never null and an empty cache
     * reads as a miss.
     */
    private final static SoftReference<Entry> EMPTY = new SoftReference<Entry>(null);

    private final BasicNode node;
    /**
     * Replaced as a whole on each update rather than mutated; reads and writes of it are not
     * synchronized.
     */
    private SoftReference<Entry> entry = EMPTY;
    /**
     * Mirrors the latest known modification time so it stays readable even after the soft
     * reference is cleared.
     */
    private long modContentTime;

    ContentCache(BasicNode node) {
        this.node = node;
    }

    /**
     * Shares the same SoftReference as the source, so both caches see one Entry until either
     * replaces it.
     */
    private ContentCache(ContentCache cache) {
        this.node = cache.node;
        this.entry = cache.entry;
        this.modContentTime = cache.modContentTime();
    }

    /**
     * Reuses the cached entry of either kind if it matches pinId and is under five minutes old;
     * otherwise stores a size-only entry. Example: a Contented entry aged six minutes is replaced
     * by an Attributed one, so the next content call reads content in full.
     */
    Entry size(double pinId) throws InformException {
        Entry result = entry.get();
        if (result == null || pinId != result.pinId || result.recheckNeed(System.currentTimeMillis())) {
            result = fetchSize(pinId);
            entry = new SoftReference<Entry>(result);
            modContentTime(result.modContentTime);
        }
        return result;
    }

    /**
     * Reloads in full unless a Contented entry for the same pin is under an hour old; under five
     * minutes it is returned as is, and between five and sixty minutes a size query decides.
     */
    Entry content(double pinId) throws InformException {
        Entry result = entry.get();

        boolean force = true;
        if (result instanceof ContentCache.Entry.Contented && result.pinId == pinId) {
            long now = System.currentTimeMillis();
            if (!result.reloadNeed(now)) { // данные еще актуальны
                if (!result.recheckNeed(now)) { // проверка не нужна, даже размер считать не нужно
                    return result;
                }
                // Example: entry aged ten minutes; one size query runs instead of a full read.
                force = false; // проверяем размер
            }
        }

        if (!force) {
            Entry e = fetchSize(pinId);
            // Content is kept only if its own mod time and its size are both unchanged. A new entry
            // resets the entry age, so the next recheck is five minutes later.
            if (result.modContentTime == e.modContentTime && e.size() == result.size()) {
                result = new ContentCache.Entry.Contented(pinId, e.modContentTime, ((Entry.Contented) result).content, ((Entry.Contented) result).dslContent, node.getType());
                entry = new SoftReference<Entry>(result);
                return result;
            }
        }
        // Reached for a missing, size-only, other-pin or hour-old entry, or when the size query
        // shows a change.
        result = fetchContent(pinId);
        entry = new SoftReference<Entry>(result);
        modContentTime(result.modContentTime);
        return result;
    }

    /**
     * Returns cached references only when cached content is at least as new as modTime. Example:
     * cached mod time 1000, modTime 1200 gives null, as does an empty or size-only cache.
     */
    double[] tryGetFreshRefs(long modTime) throws IOException {
        Entry result = entry.get();
        if (!(result instanceof Entry.Contented)) {
            return null;
        }
        if (result.modContentTime < modTime) {
            return null;
        }
        return ((Entry.Contented) result).refs();
    }

    /**
     * Caches the given content under pin 0 and returns the references parsed from it.
     */
    double[] findAndCacheRefs(long modTime, byte[] content, String dslContent) throws IOException {
        Entry result = new Entry.Contented(0, modTime, content, dslContent, node.getType());
        entry = new SoftReference<Entry>(result);
        modContentTime(result.modContentTime);
        return ((Entry.Contented) result).refs();
    }

    void cacheContent(long time, byte[] rawContent, String dslContent) {
        // Stored under pin 0, so content or size called with a non-zero pin will not reuse it.
        entry = new SoftReference<Entry>(new Entry.Contented(0, time, rawContent, dslContent, node.getType()));
        modContentTime(time);
    }

    /**
     * Synchronized so the time written by one thread is visible to others reading it.
     */
    synchronized long modContentTime() {
        return modContentTime;
    }

    synchronized void modContentTime(long modTime) {
        modContentTime = modTime;
    }

    /**
     * Reads only the modification time and blob lengths, without loading content, through a
     * read-only privileged connection that is committed and then closed in finally blocks.
     */
    private Entry fetchSize(double pinId) throws InformException {
        try {
            final DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
            final DatabaseConnection c = dd.connectPrivileged("ContentCache::fetchSize");
            try {
                c.markAsReadonly();

                DatabaseCaps caps = dd.getDatabaseType().caps();
                PreparedStatement ps = c.prepareStatement("getContentSize", "SELECT MOD_CONTENT_TIME," + caps.blobLengthFunction + "(RAW_CONTENT)," + caps.blobLengthFunction + "(DSL_CONTENT) "
                        + " FROM " + MtdEngine.getMtdTableName(pinId != 0.0) + " WHERE ID=?");
                Entry result;
                try {
                    // Pin 0 queries the row by the node's own ID.
                    ps.setDouble(1, pinId == 0.0 ? node.getId() : pinId);
                    ResultSet rs = ps.executeQuery(null);
                    try {
                        if (!rs.next()) {
                            // A missing row throws instead of returning an empty entry.
                            throw new NoContentRecordException("Не могу получить атрибуты узла").detail(String.format("Cannot fetch record from MTD_TREE* for node[%.0f(pin:%.0f)]", node.getId(), pinId));
                        }
                        Timestamp t = rs.getTimestamp(1);
                        // A null timestamp counts as time 0.
                        long time = t == null ? 0 : t.getTime();
                        int size = rs.getInt(2);
                        int dslSize = rs.getInt(3);
                        // wasNull refers to the DSL length read just before. Example: raw length
                        // 500, DSL length 120 gives size 120; DSL null or 0 keeps 500.
                        if (!rs.wasNull() && dslSize != 0) {
                            size = dslSize;
                        }
                        result = new Entry.Attributed(pinId, time, size, node.getType());
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
                c.commit();
                return result;
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw InformException.wrap(e);
        }
    }

    /**
     * Loads the modification time, raw content and DSL text in one read-only query, with the same
     * row choice and error handling as fetchSize.
     */
    private Entry fetchContent(double pinId) throws InformException {
        try {
            final DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
            final DatabaseConnection c = dd.connectPrivileged("ContentCache::fetchContent");
            try {
                c.markAsReadonly();

                PreparedStatement ps = c.prepareStatement("getContent", "SELECT MOD_CONTENT_TIME,RAW_CONTENT,DSL_CONTENT "
                        + " FROM " + MtdEngine.getMtdTableName(pinId != 0.0) + " WHERE ID=?");
                Entry result;
                try {
                    ps.setDouble(1, pinId == 0.0 ? node.getId() : pinId);
                    ResultSet rs = ps.executeQuery(null);
                    try {
                        if (!rs.next()) {
                            throw new NoContentRecordException("Не могу получить контент узла").detail(String.format("Cannot fetch record from MTD_TREE* for node[%.0f(pin:%.0f)]", node.getId(), pinId));
                        }
                        Timestamp t = rs.getTimestamp(1);
                        long time = t == null ? 0 : t.getTime();
                        byte[] content = rs.getBlobBytes(2);
                        String dslCcontent = rs.getString(3);
                        result = new Entry.Contented(pinId, time, content, dslCcontent, node.getType());
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
                c.commit();
                return result;
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw InformException.wrap(e);
        }
    }

    /**
     * An entry never changes after construction except for its lazily filled reference cache; its
     * age runs from creation, not from the stored time.
     */
    static abstract class Entry {
        static class Attributed extends Entry {
            private final int size;

            Attributed(double pinId, long modContentTime, int size, int nodeType) {
                super(pinId, modContentTime, nodeType);
                this.size = size;
            }

            @Override
            int size() {
                return size;
            }

            /**
             * Size-only entries reject content access, so callers must check for Contented before
             * reading content.
             */
            @Override
            byte[] content() {
                throw new UnsupportedOperationException("Not validated");
            }

            @Override
            String dslContent() {
                throw new UnsupportedOperationException("Not validated");
            }

            @Override
            boolean isDslContent() {
                throw new UnsupportedOperationException("Not validated");
            }
        }

        static class Contented extends Entry {
            private final byte content[];
            private final String dslContent;
            private volatile double[] refs_cache;

            Contented(double pinId, long modContentTime, byte[] content, String dslContent, int nodeType) {
                super(pinId, modContentTime, nodeType);
                // Null content becomes an empty array, so size and refs never see null bytes.
                this.content = content == null ? Empty.byteArray : content;
                this.dslContent = dslContent;
            }

            @Override
            int size() {
                // DSL text, when present, sets the size in characters; otherwise the raw byte
                // count is used.
                return dslContent != null ? dslContent.length() : content.length;
            }

            @Override
            byte[] content() {
                return content;
            }

            @Override
            String dslContent() {
                return dslContent;
            }

            @Override
            boolean isDslContent() {
                return dslContent != null;
            }

            /**
             * Computes references once and keeps them in a volatile field; concurrent first calls
             * may each parse and store equal results.
             */
            double[] refs() throws IOException {
                double[] result = refs_cache;
                if (result == null) {
                    final byte[] bytes = content;
                    if (bytes == null || bytes.length == 0) {
                        return refs_cache = Empty.doubleArray;
                    }

                    // Query nodes are always parsed; other node types are parsed only if the
                    // content holds tag 150, else no references.
                    if ((nodeType != NodeType.QUERY) && !TaggedReader.containsTag(150, bytes)) {
                        return refs_cache = Empty.doubleArray;
                    }

                    DoubleSet set = new DoubleSet();
                    NodeDependeceEngine.parseContentForDependencies(new TaggedReader(bytes), set);
                    result = set.toArray();
                    refs_cache = result;
                }
                return result;
            }
        }

        /**
         * Creation time in milliseconds, the base for recheckNeed and reloadNeed.
         */
        private final long time = System.currentTimeMillis();
        private final double pinId;
        final long modContentTime;
        protected final int nodeType;

        Entry(double pinId, long modContentTime, int nodeType) {
            this.pinId = pinId;
            this.modContentTime = modContentTime;
            this.nodeType = nodeType;
        }

        abstract int size();

        abstract byte[] content();

        abstract String dslContent();

        abstract boolean isDslContent();

        /**
         * Example: created at t, now t + 300,000 gives true.
         */
        protected boolean recheckNeed(long now) {
            return (now - time) >= RECHECK_INTERVAL;
        }

        protected boolean reloadNeed(long now) {
            return (now - time) >= RELOAD_INTERVAL;
        }
    }

    void invalidate() {
        // Forces the next size or content call to query the database.
        entry = EMPTY;
    }

    /**
     * Позволяет сэт'ить контент.
     */
    void set(byte[] content, String dslContent, long modContentTime) {
        // Unlike cacheContent, stores the entry under the node's own pin ID.
        entry = new SoftReference<Entry>(new Entry.Contented(node.getPinId(), modContentTime, content, dslContent, node.getType()));
        modContentTime(modContentTime);
    }

    /**
     * Gives a second cache that starts from the same entry and modification time.
     */
    protected ContentCache copy() {
        return new ContentCache(this);
    }
}
