/*
 * Maps double keys to int values in an open-addressing table with linear probing, where 0 in keys
 * marks an empty slot. Because 0 cannot be stored in the arrays, key 0 is kept in zerov and
 * guarded by the inherited zero flag, and each public method handles that case first. Any other
 * key is probed from (hash & mask) << 1, moving forward until it reaches an empty slot, so the
 * table needs at least one empty slot for a probe to end. That is also why remove repairs the
 * cluster in deleteAt. A successful contains stores its value in lc for a later lget.
 */
package inform.adt.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class DoubleIntegerMap extends AbstractSet implements Iterable<DoubleIntegerMap.Cursor> {

    /**
     * A single mutable holder that the iterator refills and returns on every step, so callers must
     * copy key and value before advancing if they want to keep them.
     */
    public static class Cursor {
        public double key;
        public int value;

        @Override
        public String toString() {
            return key + "=>" + value;
        }
    }

    public DoubleIntegerMap() {
        // The arrays are twice capacity long to match the doubled start index (hash & mask) << 1,
        // so every home slot is even.
        int len = capacity << 1;
        keys = new double[len];
        vals = new int[len];
    }

    /**
     * Value for key 0; it only means something while the inherited zero flag is set, and it lives
     * outside the arrays because 0 marks empty slots there.
     */
    private int zerov;
    private double[] keys;
    private int[] vals;

    @Override
    public void clear() {
        super.clear();
        // Zeroing every key empties the table; vals can stay as they are because a value is only
        // read when its key is nonzero.
        for (int i = 0, len = keys.length; i < len; i++) {
            keys[i] = 0;
        }
    }

    public void put(double k, int v) {
        if (zero(k)) {
            zerov = v;
            addZero();
        } else {
            // rehashIfNeed runs before probing so that the slot place picks belongs to the arrays
            // in use; place returns true only for a new key, so overwriting an existing key leaves
            // size unchanged.
            rehashIfNeed();
            if (place(k, v)) {
                size++;
            }
        }
    }

    /**
     * Value found by the last successful contains, read back by lget; a miss leaves the earlier
     * value in place.
     */
    private int lc;

    public boolean contains(double k) {
        if (zero(k)) {
            lc = zerov;
            return zero;
        } else {
            double e;
            // Example: with keys.length 16 and hash & mask equal to 7, the probe visits slots 14
            // and 15, then wraps to 0 through & m, which relies on the length being a power of
            // two. Reaching an empty slot proves the key is absent.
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
    public int get(double k, int defaultValue) {
        if (zero(k)) {
            return zero ? zerov : defaultValue;
        } else {
            double e;
            for (int i = (hash(k) & mask) << 1, m = keys.length - 1; !zero(e = keys[i]); i = (i + 1) & m) {
                if (equals(e, k)) {
                    return vals[i];
                }
            }
            return defaultValue;
        }
    }

    /**
     * Returns whatever contains stored last, so it is only meaningful right after a contains call
     * that returned true.
     */
    public int lget() {
        return lc;
    }

    public boolean remove(double k) {
        if (zero(k)) {
            return remZero();
        } else {
            double e;

            for (int i = (hash(k) & mask) << 1, m = keys.length - 1; !zero(e = keys[i]); i = (i + 1) & m) {
                if (equals(e, k)) {
                    // deleteAt also repacks the keys that follow, so later probes for them are not
                    // cut short by the new hole.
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
                // The zero entry comes first: has starts as the zero flag, value is preset to
                // zerov, and cursor.key still holds its default 0.
                cursor.value = zerov;
            }
            boolean has = zero;
            int idx;

            @Override
            public final boolean hasNext() {
                // Scans from idx to the next nonzero key and fills the shared cursor; idx ends
                // just past that slot, so the next scan resumes there.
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
                    // next only clears has and returns the cursor that hasNext filled, so each
                    // next call must follow a hasNext that returned true.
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
     * Returns false after overwriting the value of an equal key already on the probe path, or true
     * after writing the pair into the empty slot that ended the probe.
     */
    private boolean place(double k, int v) {
        int i;
        double e;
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
        double[] ok = keys;
        int[] ov = vals;

        // The new arrays are sized from capacity at call time, and every nonzero old key is placed
        // again; size is not touched because the set of keys does not change.
        int newLen = capacity << 1;
        keys = new double[newLen];
        vals = new int[newLen];

        for(int i = ok.length - 1; i >= 0; i--) {
            double k = ok[i];
            if (!zero(k)) {
                place(k, ov[i]);
            }
        }
    }

    /**
     * Clears the slot, then lifts out each key in the run up to the next empty slot and places it
     * again, possibly into the hole. Example: a at slot 4 with home 4, b at slot 5 with home 4;
     * deleting 4 empties it, then b is reinserted at 4, where a probe for b starts.
     */
    protected final void deleteAt(int index) {
        assert !zero(keys[index]);

        double k;
        int v;

        keys[index] = 0;
        size--;

        for (int i = (index + 1) & (keys.length - 1); !zero(k = keys[i]); i = ((i + 1) & (keys.length - 1))) {
            v = vals[i];
            keys[i] = 0;
            place(k, v);
        }
    }

    /**
     * The test uses ==, so both 0.0 and -0.0 are treated as the zero key and as an empty slot.
     */
    private boolean zero(double k) {
        return k == 0;
    }

    protected int hash(double k) {
        return Hashing.hash(k);
    }

    /**
     * Raw-bit comparison means a NaN key matches itself, and NaNs with different bit patterns are
     * separate keys.
     */
    protected boolean equals(double a, double b) {
        return Hashing.equals(a, b);
    }

    /**
     * Writes the zero entry as 0.0:value and reports whether anything was written.
     */
    @Override
    protected final boolean toString_appendZero(StringBuilder out) {
        if (!zero) {
            return false;
        }
        out.append(0.0).append(':').append(zerov);
        return true;
    }

    @Override
    protected final boolean toString_appendItem(int index, StringBuilder out) {
        double k = keys[index];
        if (zero(k)) {
            return false;
        }
        out.append(k).append(':').append(vals[index]);
        return true;
    }

    /**
     * Returns the length of the longest run of consecutive occupied slots, a measure of
     * clustering; a run that wraps from the last slot to the first counts as two pieces. Example:
     * [a, b, 0, c, d, e, 0, f] has runs 2, 3 and 1, giving 3.
     */
    public int fillFactor() {
        int f = 0;
        int m = 0;
        for (double k : keys) {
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
        // This catches a run that reaches the end of the array, which the loop never closes.
        if (m < f) {
            m = f;
        }

        return m;
    }
}
