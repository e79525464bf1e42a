/*
 * Maps int keys to int values in two parallel arrays using open addressing with linear probing,
 * where a key of 0 marks an empty slot. Because of that, the key 0 is kept outside the table, in
 * the inherited zero flag, with its value in zerov. Every lookup probes from the same start slot
 * and stops at the first empty one, which is why deleteAt re-places the rest of a cluster after a
 * removal. contains saves the found value in lc for a following lget, and the iterator yields the
 * zero entry first through one reused Cursor.
 */
package inform.adt.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class IntegerIntegerMap extends AbstractSet implements Iterable<IntegerIntegerMap.Cursor> {

    /**
     * The iterator hands out this one instance for every element, so copy key and value before the
     * next hasNext.
     */
    public static class Cursor {
        public int key;
        public int value;

        @Override
        public String toString() {
            return key + "=>" + value;
        }
    }

    private int[] keys;
    private int[] vals;
    private int zerov;
    /**
     * Value from the last hit of contains, read back by lget; a miss on a nonzero key leaves it
     * unchanged.
     */
    private int lc;

    public IntegerIntegerMap() {
        int len = capacity << 1;
        keys = new int[len];
        vals = new int[len];
    }

    @Override
    public void clear() {
        super.clear();
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            keys[i] = 0;
        }
    }

    public void put(int k, int v) {
        if (zero(k)) {
            zerov = v;
            addZero();
            return;
        }
        // Grows the table before probing so that an empty slot exists for the probe to stop at;
        // this runs even when k is already present.
        rehashIfNeed();

        if (place(k, v)) {
            size++;
        }
    }

    public boolean contains(int k) {
        if (zero(k)) {
            lc = zerov;
            return zero;
        }
        int m = keys.length - 1;
        int e;
        // Example: hash 13 with mask 7 starts at (13 & 7) << 1 = 10; the probe then steps by one,
        // wrapping by masking with length - 1, and reaching an empty slot means k is absent.
        for (int i = (hash(k) & mask) << 1; !zero(e = keys[i]); i = (i + 1) & m) {
            if (equals(e, k)) {
                lc = vals[i];
                return true;
            }
        }
        return false;
    }

    public int get(int k, int defaultValue) {
        // Returns zerov only when 0 is present, else defaultValue.
        if (zero(k)) {
            return zero ? zerov : defaultValue;
        }
        int m = keys.length - 1;
        int e;
        for (int i = (hash(k) & mask) << 1; !zero(e = keys[i]); i = (i + 1) & m) {
            if (equals(e, k)) {
                return vals[i];
            }
        }
        return defaultValue;
    }

    public int lget() {
        return lc;
    }

    public boolean remove(int k) {
        if (zero(k)) {
            return remZero();
        }

        int m = keys.length - 1;
        int e;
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
            // Starts true when 0 is present, so the first next returns key 0, the cursor's
            // default, with zerov preset as its value below.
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
                if (idx > keysLen) {
                    throw new NoSuchElementException();
                } else {
                    // next doesn't move: it returns what hasNext loaded and clears has, so each
                    // next needs a preceding hasNext that returned true.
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


    private boolean place(int k, int v) {
        int idx, m = keys.length - 1;
        int e;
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
        int ok[] = keys;
        int ov[] = vals;

        int newLen = capacity << 1;
        keys = new int[newLen];
        vals = new int[newLen];

        for (int i = ok.length - 1; i >= 0; --i) {
            int k = ok[i];
            if (!zero(k)) {
                place(k, ov[i]);
            }
        }
    }

    /**
     * After emptying index, every entry up to the next empty slot is lifted out and re-placed, so
     * no probe stops early at the hole. Example: B and C both start at 4 and sit at 5 and 6;
     * deleting the entry at 4 moves B to 4 and C to 5.
     */
    protected final void deleteAt(int index) {
        assert !zero(keys[index]);

        keys[index] = 0;
        --size;
        int m = keys.length - 1;
        int k;
        for (int i = (index + 1) & m; !zero(k = keys[i]); i = (i + 1) & m) {
            int v = vals[i];
            keys[i] = 0;
            place(k, v);
        }
    }

    private boolean zero(int k) {
        return k == 0;
    }

    protected int hash(int k) {
        return Hashing.hash(k);
    }

    protected boolean equals(int a, int b) {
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
        int k = keys[idx];
        if (zero(k)) {
            return false;
        }
        out.append(k).append(':').append(vals[idx]);
        return true;
    }

    /**
     * Returns the longest run of adjacent occupied slots, not a ratio; runs aren't joined across
     * the array end. Example: keys 5, 7, 0, 3 give runs 2 and 1, so the result is 2.
     */
    public int fillFactor() {
        int f = 0;
        int m = 0;
        for (int k : keys) {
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
