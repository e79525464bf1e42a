/*
 * Maps int keys to object values with linear probing over arrays that are capacity long, using the
 * key itself as the start index (k & mask) and 0 in keys as the empty marker. Key 0 is kept in
 * zerov under the inherited zero flag. Removal goes through sck, which shifts later members of the
 * cluster back into the freed slot instead of reinserting them. contains saves the value it finds
 * for lget, and the iterator reports key 0 first and reuses one cursor.
 */
package inform.adt.collections;

import java.util.Iterator;

public class IntHashMap<T> extends AbstractSet implements Iterable<IntHashMap.Cursor<T>> {

    public static class Cursor<T> {
        public int key;
        public T value;

        @Override
        public String toString() {
            return Integer.toString(key) + "=>" + value;
        }
    }

    private T zerov;

    private int[] keys;
    private Object[] vals;

    public IntHashMap() {
        // Every probe wraps with & mask, so it only ever reaches slots 0 to mask of these arrays.
        keys = new int[capacity];
        vals = new Object[capacity];
    }

    @Override
    public void clear() {
        super.clear();

        // Only the keys are reset; a slot's value is read only when its key is nonzero.
        for(int i = 0; i < capacity; ) {
            keys[i++] = 0;
        }
    }

    public void put(int k, T v) {
        if (k == 0) {
            zerov = v;
            addZero();
        } else {
            rehashIfNeed();
            if (place(k, v)) {
                size++;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public T get(int k) {
        if (k == 0) {
            // Returns null both when key 0 is absent and when it maps to null.
            return zero ? zerov : null;
        } else {
            int e;
            // There is no hash mixing: with mask 7, keys 8 and 16 both start at slot 0, so
            // whichever is stored second goes to slot 1.
            for (int i = k & mask; (e = keys[i]) != 0; i = (i + 1) & mask) {
                if (e == k) {
                    return (T) vals[i];
                }
            }
            return null;
        }
    }

    /**
     * Value from the last successful contains; lget casts it back to T.
     */
    private Object lc;

    public boolean contains(int k) {
        if (k == 0) {
            lc = zerov;
            return zero;
        } else {
            int e;
            for (int i = k & mask; (e = keys[i]) != 0; i = (i + 1) & mask) {
                if (e == k) {
                    lc = vals[i];
                    return true;
                }
            }
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public T lget() {
        return (T) lc;
    }

    public boolean remove(int k) {
        if (k == 0) {
            return remZero();
        } else {
            int e;
            for (int i = k & mask; (e = keys[i]) != 0; i = (i + 1) & mask) {
                if (e == k) {
                    // size is decremented here because sck only moves slots and never changes the
                    // count.
                    size--;
                    sck(i);
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Cursor<T>> iterator() {
        return new Iterator<Cursor<T>>() {
            final Cursor<T> cursor = new Cursor<T>();
            {
                // cursor.key defaults to 0, so when the zero flag is set the first element
                // reported is key 0 with zerov.
                cursor.value = zerov;
            }
            boolean has = zero;
            int idx;

            @Override
            public final boolean hasNext() {
                while(!has && idx < capacity) {
                    if (has = ((cursor.key = keys[idx]) != 0)) {
                        cursor.value = (T) vals[idx];
                    }
                    idx++;
                }
                return has;
            }

            @Override
            public final Cursor<T> next() {
                // Only clears has; hasNext must already have filled the cursor.
                has = false;
                return cursor;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Overwrites the value and returns false when k is already present; otherwise it writes into
     * the empty slot that ended the probe and returns true.
     */
    private boolean place(int k, Object v) {
        int i, e;
        for (i = k & mask; (e = keys[i]) != 0; i = (i + 1) & mask) {
            if (e == k) {
                vals[i] = v;
                return false;
            }
        }

        keys[i] = k;
        vals[i] = v;
        return true;
    }

    @Override
    protected void rehash() {
        int[] ok = keys;
        Object[] ov = vals;

        // Reallocates both arrays at capacity and reinserts every nonzero key, from the highest
        // slot down; size stays the same.
        keys = new int[capacity];
        vals = new Object[capacity];

        for(int i = ok.length - 1, k; i >= 0; i--) {
            if ((k = ok[i]) != 0) {
                place(k, ov[i]);
            }
        }
    }

    // Shifts back entries whose probe chain passes the freed slot, then clears the last vacated slot.
    private void sck(int i) {
        int p, e, o;

        while (true) {
            // p is the hole; the inner loop looks for the next entry that is allowed to move into
            // it.
            p = i;
            for (i = (p + 1) & mask; (e = keys[i]) != 0; i = (i + 1) & mask) {
                // o is the entry's home slot. Without wrap (p <= i) the entry may move to p when o
                // is outside (p, i]; after a wrap (p > i) it may move when o lies in (i, p].
                // Example with mask 7: for a hole at 3, slot 4 holding a key with home 3 moves to
                // 3; then slot 5 with home 5 stays, slot 6 is empty, and slot 4 is cleared.
                o = e & mask;
                if ((p <= i)
                    ? ((p >= o) || (o > i))
                    : ((p >= o) && (o > i))) {
                    break;
                }
            }
            // Reaching an empty slot means nothing else can move, so the current hole is cleared;
            // its vals entry is left as it was.
            if (keys[i] == 0) {
                keys[p] = 0;
                return;
            }
            // Moving an entry opens a new hole at i, which the next pass of the outer loop fills.
            keys[p] = keys[i];
            vals[p] = vals[i];
        }
    }

    @Override
    protected int hashTableLength() {
        return keys.length;
    }

    /**
     * The zero entry is written as its value alone, with no 0: prefix, unlike the slot entries.
     */
    @Override
    protected boolean toString_appendZero(StringBuilder out) {
        if (!zero) {
            return false;
        }
        out.append(zerov);
        return true;
    }

    @Override
    protected final boolean toString_appendItem(int index, StringBuilder out) {
        int k = keys[index];
        if (k == 0) {
            return false;
        }
        out.append(k).append(':').append(vals[index]);
        return true;
    }
}
