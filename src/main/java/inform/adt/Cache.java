/*
 * Maps keys to softly referenced values, so the garbage collector may reclaim them under memory
 * pressure. get treats a reclaimed value as absent and drops its entry, while put and putAndGet
 * replace any earlier entry for the key.
 */
package inform.adt;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class Cache<K, V> {
    private final Map<K, SoftReference<V>> refs = new HashMap<K, SoftReference<V>>();
    private static final int PACK_TRESHOLD      = 10240;
    private static final int MISS_TRESHOLD      = 8;
    private int missCount;

    public V get(K key) {
        assert key != null;

        Reference<V> ref = refs.get(key);
        if (ref == null)
            return null;

        V object = ref.get();
        if (object == null) {
            refs.remove(key);

            // Each reclaimed entry that get finds counts as a miss, and the count is never reset
            // otherwise, so misses add up across calls. Once there have been 8 misses while the
            // map still holds at least 10240 entries, the whole map is cleared and the count
            // starts again.
            if (++missCount >= MISS_TRESHOLD && refs.size() >= PACK_TRESHOLD) {
                refs.clear();
                missCount = 0;
            }
            return null;
        }
        return object;
    }

    public void put(K key, V value) {
        assert key != null && value != null;
        refs.put(key, new SoftReference<V>(value));
    }

    public V putAndGet(K key, V value) {
        assert key != null && value != null;

        // Returns the value held before this put, or null if there was none or it has already been
        // reclaimed.
        Reference<V> ref = refs.put(key, new SoftReference<V>(value));
        if (ref != null)
            return ref.get();
        return null;
    }

    public void remove(K key) {
        assert key != null;
        refs.remove(key);
    }
}
