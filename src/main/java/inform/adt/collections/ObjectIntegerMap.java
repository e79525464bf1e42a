/*
 * Maps object keys to int values in parallel arrays with open addressing and linear probing;
 * Hashing.zero_Object in a key slot means empty and is compared by identity. A key identical to
 * that marker is kept outside the table, in the inherited zero flag, with its value in zerov.
 * Lookups stop at the first empty slot, so deleteAt re-places the following cluster, and contains
 * stores the found value in lc for lget.
 */
package inform.adt.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ObjectIntegerMap extends AbstractSet implements Iterable<ObjectIntegerMap.Cursor> {

    public static class Cursor {
        public Object key;
        public int value;

        @Override
        public String toString() {
            return key + "=>" + value;
        }
    }

    private Object[] keys;
    private int[] vals;
    private int zerov;
    /**
     * Set by contains: the value of the last hit, or zerov whenever the zero key was asked for,
     * present or not.
     */
    private int lc;

    public ObjectIntegerMap() {
        int len = capacity << 1;
        keys = new Object[len];
        vals = new int[len];
    }

    @Override
    public void clear() {
        super.clear();
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            // Resets key slots to the empty marker; values are left as they are, since an empty
            // key means the slot is unused.
            keys[i] = Hashing.zero_Object;
        }
    }

    public void put(Object k, int v) {
        if (zero(k)) {
            zerov = v;
            addZero();
            return;
        }
        // Resizes before probing even when k exists, so the probe always has an empty slot to end
        // at.
        rehashIfNeed();

        if (place(k, v)) {
            size++;
        }
    }

    public boolean contains(Object k) {
        if (zero(k)) {
            lc = zerov;
            return zero;
        }
        int m = keys.length - 1;
        Object e;
        // Probe starts at the even slot (hash(k) & mask) << 1; example: hash 22 with mask 7 gives
        // (22 & 7) << 1 = 12.
        for (int i = (hash(k) & mask) << 1; !zero(e = keys[i]); i = (i + 1) & m) {
            if (equals(e, k)) {
                lc = vals[i];
                return true;
            }
        }
        return false;
    }

    public int get(Object k, int defaultValue) {
        if (zero(k)) {
            // Returns zerov for the zero key only if it was put.
            return zero ? zerov : defaultValue;
        }
        int m = keys.length - 1;
        Object e;
        for (int i = (hash(k) & mask) << 1; !zero(e = keys[i]); i = (i + 1) & m) {
            if (equals(e, k)) {
                return vals[i];
            }
        }
        return defaultValue;
    }

    /**
     * Meaningful only right after contains returned true for the wanted key.
     */
    public int lget() {
        return lc;
    }

    public boolean remove(Object k) {
        if (zero(k)) {
            return remZero();
        }
        int m = keys.length - 1;
        Object e;
        for (int i = (hash(k) & mask) << 1; !zero(e = keys[i]); i = (i + 1) & m) {
            if (equals(e, k)) {
                deleteAt(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<Cursor> iterator() {
        return new Iterator<Cursor>() {
            final Cursor cursor = new Cursor();
            final int keysLen = keys.length;
            // The zero entry is yielded first when present, with zerov preset below as its value.
            boolean has = zero;
            int idx;

            {
                cursor.value = zerov;
            }

            @Override
            public final boolean hasNext() {
                while (!has && idx < keysLen) {
                    has = !zero(cursor.key = keys[idx]);
                    if (has) {
                        cursor.value = vals[idx];
                    }
                    ++idx;
                }
                return has;
            }

            @Override
            public final Cursor next() {
                // Doesn't advance; returns the cursor as last filled by hasNext, so pair each next
                // with a hasNext that returned true.
                if (idx > keysLen) {
                    throw new NoSuchElementException();
                } else {
                    has = false;
                    return cursor;
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }


    /**
     * Returns true only for a new key; for an existing key it overwrites the value and returns
     * false, and put grows size from this.
     */
    private boolean place(Object k, int v) {
        int idx, m = keys.length - 1;
        Object e;
        for (idx = (hash(k) & mask) << 1; !zero(e = keys[idx]); idx = (idx + 1) & m) {
            if (equals(e, k)) {
                vals[idx] = v;
                return false;
            }
        }
        keys[idx] = k;
        vals[idx] = v;
        return true;
    }

    @Override
    protected void rehash() {
        // Keeps the old arrays so that every non-marker key can be re-placed into new arrays of
        // capacity << 1 slots.
        Object ok[] = keys;
        int ov[] = vals;

        int newLen = capacity << 1;
        keys = new Object[newLen];
        vals = new int[newLen];

        for (int i = ok.length - 1; i >= 0; --i) {
            Object k = ok[i];
            if (!zero(k)) {
                place(k, ov[i]);
            }
        }
    }

    /**
     * Backward-shift deletion: the entries after index, up to the next empty slot, are taken out
     * and re-placed so that no probe breaks at the hole.
     */
    protected final void deleteAt(int index) {
        assert !zero(keys[index]);

        keys[index] = Hashing.zero_Object;
        --size;
        int m = keys.length - 1;
        Object k;
        for (int i = (index + 1) & m; !zero(k = keys[i]); i = (i + 1) & m) {
            int v = vals[i];
            keys[i] = Hashing.zero_Object;
            place(k, v);
        }
    }

    private boolean zero(Object k) {
        return k == Hashing.zero_Object;
    }

    protected int hash(Object k) {
        return Hashing.hash(k);
    }

    protected boolean equals(Object a, Object b) {
        return Hashing.equals(a, b);
    }

    @Override
    final protected boolean toString_appendZero(StringBuilder out) {
        if (!zero) {
            return false;
        }
        out.append(0).append(':').append(zerov);
        return true;
    }

    @Override
    final protected boolean toString_appendItem(int idx, StringBuilder out) {
        Object k = keys[idx];
        if (zero(k)) {
            return false;
        }
        out.append(k).append(':').append(vals[idx]);
        return true;
    }

    /**
     * Longest stretch of adjacent occupied slots, not wrapped across the array end, as a
     * clustering measure.
     */
    public int fillFactor() {
        int f = 0;
        int m = 0;
        for (Object k : keys) {
            if (!zero(k)) {
                f++;
            } else {
                if (m < f) {
                    m = f;
                }
                f = 0;
            }
        }
        if (m < f) {
            m = f;
        }
        return m;
    }

}
