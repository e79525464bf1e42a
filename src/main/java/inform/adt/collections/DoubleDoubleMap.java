/*
 * Maps double keys to double values in parallel keys and vals arrays, laid out like AbstractHash:
 * home slot (hash & mask) << 1, linear probing, a table twice the capacity. A key of 0.0 marks an
 * empty slot, so the 0.0 entry lives apart in zerov with the zero flag and still counts in size.
 * contains saves the found value for lget, and the iterator reuses one Cursor.
 */
package inform.adt.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Optimized for double keys and values.
 */
@SuppressWarnings ({"SpellCheckingInspection", "Unused"})
public class DoubleDoubleMap extends AbstractSet implements Iterable<DoubleDoubleMap.Cursor> {
    // Filled in place by the iterator; copy key and value before the next call.
    public static class Cursor {
        public double key;
        public double value;

        @Override
        public String toString() {
            return key + "=>" + value;
        }
    }

    public DoubleDoubleMap() {
        int len = capacity << OPEN_HASH_SHIFT;
        keys = new double[len];
        vals = new double[len];
    }

    // Only keys are zeroed: a slot whose key is 0.0 is empty, so leftover vals are never read.
    public void clear() {
        super.clear();
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            keys[i] = 0.0D;
        }
    }

    // Key 0.0, and -0.0 since it compares equal, goes to zerov, with size growing only the first
    // time; other keys may trigger a rehash, and size grows only when place inserts a new key.
    public void put(double k, double v) {
        if (zero(k)) {
            zerov = v;
            addZero();
            return;
        }
        rehashIfNeed();
        if (place(k, v)) {
            size++;
        }
    }

    // On a hit the value is saved for lget; for key 0.0, lc gets zerov whether or not that key is
    // present.
    public boolean contains(double k) {
        if (zero(k)) {
            lc = zerov;
            return zero;
        }
        int m = keys.length - 1;
        int i = (hash(k) & mask) << OPEN_HASH_SHIFT;
        for (double e; !zero(e = keys[i]); i = i + 1 & m) {
            if (equals(e, k)) {
                lc = vals[i];
                return true;
            }
        }
        return false;
    }

    // Returns dflt when k is absent; the probe stops at the first empty slot.
    public double get(double k, double dflt) {
        if (zero(k)) {
            return zero ? zerov : dflt;
        }
        int m = keys.length - 1;
        int i = (hash(k) & mask) << OPEN_HASH_SHIFT;
        for (double e; !zero(e = keys[i]); i = i + 1 & m) {
            if (equals(e, k)) {
                return vals[i];
            }
        }
        return dflt;
    }

    // Value from the latest contains call that set it; a miss leaves it unchanged.
    public double lget() {
        return lc;
    }

    // A found key is removed through deleteAt, which also repairs the probe chain.
    public boolean remove(double k) {
        if (zero(k)) {
            return remZero();
        }
        int m = keys.length - 1;
        int i = (hash(k) & mask) << OPEN_HASH_SHIFT;
        for (double e; !zero(e = keys[i]); i = i + 1 & m) {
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
            // has starts as zero so the 0.0 entry comes first: its key is the Cursor's default 0.0
            // and the initializer sets its value.
            boolean has = zero;
            int idx;

            {
                cursor.value = zerov;
            }

            public final boolean hasNext() {
                while (!has && idx < keysLen) {
                    if (has = !zero(cursor.key = keys[idx])) {
                        cursor.value = vals[idx];
                    }
                    ++idx;
                }
                return has;
            }

            public final Cursor next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                has = false;
                return cursor;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * @return true when a new key was inserted, false when the value of an existing key was overwritten.
     */
    private boolean place(double k, double v) {
        // An equal key gets its value overwritten in place, so size stays the same.
        int m = keys.length - 1;
        int i = (hash(k) & mask) << OPEN_HASH_SHIFT;
        for (double e; !zero(e = keys[i]); i = i + 1 & m) {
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
        // Runs after capacity has doubled; old entries are re-placed from the last slot down,
        // empty ones skipped, with size unchanged.
        double[] ok = keys;
        double[] ov = vals;
        int newLen = capacity << OPEN_HASH_SHIFT;
        keys = new double[newLen];
        vals = new double[newLen];
        for (int i = ok.length - 1; i >= 0; i--) {
            double k = ok[i];
            if (!zero(k)) {
                place(k, ov[i]);
            }
        }
    }

    /**
     * @param index Of item to delete which must exist.
     */
    protected final void deleteAt(int index) {
        assert (!zero(keys[index]));
        keys[index] = 0.0;
        size--;
        int m = keys.length - 1;
        double k;
        // Each entry after the freed slot, up to the next empty one, goes back through place, so a
        // lookup from its home slot still reaches it.
        for (int i = index + 1 & m; !zero(k = keys[i]); i = i + 1 & m) {
            double v = vals[i];
            keys[i] = 0.0;
            place(k, v);
        }
    }

    private boolean zero(double k) {
        return k == 0.0D;
    }

    protected int hash(double k) {
        return Hashing.hash(k);
    }

    protected boolean equals(double k1, double k2) {
        return Hashing.equals(k1, k2);
    }

    // The 0.0 entry is kept outside the arrays, so toString prints it first, as 0.0:value.
    protected final boolean toString_appendZero(StringBuilder out) {
        if (!zero) {
            return false;
        }
        out.append(0.0D).append(':').append(zerov);
        return true;
    }

    protected final boolean toString_appendItem(int index, StringBuilder out) {
        double k = keys[index];
        if (zero(k)) {
            return false;
        }
        out.append(k).append(':').append(vals[index]);
        return true;
    }

    public int fillFactor() {
        int f = 0;
        int m = 0;
        for (double k : keys) {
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

    private double zerov;
    private double[] keys;
    private double[] vals;
    private double lc;
}
