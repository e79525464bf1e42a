/*
 * Maps int keys to double values by linear probing over arrays twice capacity long. Each probe
 * starts at (hash(k) & mask) << 1, using the mixed hash from Hashing, and key 0 in keys marks an
 * empty slot. Key 0 itself lives in zerov under the inherited zero flag, and each public method
 * deals with it before touching the arrays. Removal runs deleteAt, which reinserts the rest of the
 * cluster so that probes still reach every key. A successful contains leaves its value in lc for
 * lget.
 */
package inform.adt.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class IntegerDoubleMap extends AbstractSet implements Iterable<IntegerDoubleMap.Cursor> {

    /**
     * The iterator reuses a single instance of this holder, so its fields are overwritten on the
     * next hasNext.
     */
    public static class Cursor {
        public int key;
        public double value;

        @Override
        public String toString() {
            return key + "=>" + value;
        }
    }

    public IntegerDoubleMap() {
        // Twice capacity long so that the doubled start index (hash & mask) << 1 always lands on
        // an even slot inside the array.
        int len = capacity << 1;
        keys = new int[len];
        vals = new double[len];
    }

    /**
     * Value for key 0; it only means something while the inherited zero flag is set, because 0 in
     * keys means an empty slot.
     */
    private double zerov;
    private int[] keys;
    private double[] vals;

    @Override
    public void clear() {
        super.clear();
        // Clearing the keys is enough; a value is only read where its key is nonzero.
        for (int i = 0, len = keys.length; i < len; i++) {
            keys[i] = 0;
        }
    }

    public void put(int k, double v) {
        if (zero(k)) {
            zerov = v;
            addZero();
        } else {
            // rehashIfNeed must come before place so the slot it chooses is in the arrays that
            // stay in use; size grows only when place reports a new key.
            rehashIfNeed();
            if (place(k, v)) {
                size++;
            }
        }
    }

    /**
     * Holds the value from the last successful contains; a miss leaves it unchanged.
     */
    private double lc;

    public boolean contains(int k) {
        if (zero(k)) {
            lc = zerov;
            return zero;
        } else {
            int e;
            // Example: if hash(k) & mask is 3, the probe starts at slot 6; if slot 6 holds another
            // key it tries 7, then 8, and an empty slot ends the search with a miss.
            for (int i = (hash(k) & mask) << 1, m = keys.length - 1; !zero(e = keys[i]); i = (i + 1) & m) {
                if (equals(e, k)) {
                    lc = vals[i];
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * For key 0 this returns zerov only when a zero entry exists.
     */
    public double get(int k, double defaultValue) {
        if (zero(k)) {
            return zero ? zerov : defaultValue;
        } else {
            int e;
            for (int i = (hash(k) & mask) << 1, m = keys.length - 1; !zero(e = keys[i]); i = (i + 1) & m) {
                if (equals(e, k)) {
                    return vals[i];
                }
            }
            return defaultValue;
        }
    }

    /**
     * Only meaningful right after a contains call that returned true.
     */
    public double lget() {
        return lc;
    }

    public boolean remove(int k) {
        if (zero(k)) {
            return remZero();
        } else {
            int e;

            for (int i = (hash(k) & mask) << 1, m = keys.length - 1; !zero(e = keys[i]); i = (i + 1) & m) {
                if (equals(e, k)) {
                    // deleteAt reinserts the keys after this slot, so probes that used to pass
                    // through it still find them.
                    deleteAt(i);
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public Iterator<Cursor> iterator() {
        return new Iterator<Cursor>() {
            final Cursor cursor = new Cursor();
            final int keysLen = keys.length;
            {
                // cursor.key stays at its default 0, so when the zero flag is set the first
                // element reported is key 0 with zerov.
                cursor.value = zerov;
            }
            boolean has = zero;
            int idx;

            @Override
            public final boolean hasNext() {
                // Scans forward to the next nonzero key, loading key and value into the shared
                // cursor and leaving idx just past that slot.
                while(!has && idx < keysLen) {
                    if (has = !zero(cursor.key = keys[idx])) {
                        cursor.value = vals[idx];
                    }
                    idx++;
                }
                return has;
            }

            @Override
            public final Cursor next() {
                if (idx > keysLen) {
                    throw new NoSuchElementException();
                }
                else {
                    // Does not advance; it returns the cursor that hasNext filled, so each call
                    // must follow a hasNext that returned true.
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
     * Returns false after replacing the value of an existing equal key, or true after storing the
     * pair in the first empty slot on the probe path.
     */
    private boolean place(int k, double v) {
        int i;
        int e;
        final int m = keys.length - 1;
        for (i = (hash(k) & mask) << 1;
                !zero(e = keys[i]); i = ((i + 1) & m)) {
            if (equals(e, k)) {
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
        double[] ov = vals;

        // New arrays are sized from capacity at call time, and each nonzero key is placed again;
        // size does not change.
        int newLen = capacity << 1;
        keys = new int[newLen];
        vals = new double[newLen];

        for(int i = ok.length - 1; i >= 0; i--) {
            int k = ok[i];
            if (!zero(k)) {
                place(k, ov[i]);
            }
        }
    }

    /**
     * Clears the slot, then takes out each key in the run up to the next empty slot and places it
     * again, so a key whose home lies before the hole can move into it. Example: 5 at slot 2 (home
     * 2) and 9 at slot 3 (home 2); deleting 5 lets 9 return to slot 2.
     */
    protected final void deleteAt(int index) {
        assert !zero(keys[index]);

        int k;
        double v;

        keys[index] = 0;
        size--;

        for (int i = (index + 1) & (keys.length - 1); !zero(k = keys[i]); i = ((i + 1) & (keys.length - 1))) {
            v = vals[i];
            keys[i] = 0;
            place(k, v);
        }
    }

    private boolean zero(int k) {
        return k == 0;
    }

    /**
     * Mixed so that keys differing only in their high bits still spread over the low bits kept by
     * & mask.
     */
    protected int hash(int k) {
        return Hashing.hash(k);
    }

    protected boolean equals(int a, int b) {
        return Hashing.equals(a, b);
    }

    /**
     * Writes 0:value for the zero entry and reports whether anything was written.
     */
    @Override
    protected final boolean toString_appendZero(StringBuilder out) {
        if (!zero) {
            return false;
        }
        out.append(0).append(':').append(zerov);
        return true;
    }

    @Override
    protected final boolean toString_appendItem(int index, StringBuilder out) {
        int k = keys[index];
        if (zero(k)) {
            return false;
        }
        out.append(k).append(':').append(vals[index]);
        return true;
    }

    /**
     * Returns the longest run of consecutive occupied slots in array order, a measure of
     * clustering; for example, [1, 2, 0, 3, 0] gives 2.
     */
    public int fillFactor() {
        int f = 0;
        int m = 0;
        for (int k : keys) {
            if (!zero(k)) {
                f++;
            }
            else {
                if (m < f) {
                    m = f;
                }
                f = 0;
            }
        }
        // Closes a run that reaches the end of the array.
        if (m < f) {
            m = f;
        }

        return m;
    }
}
