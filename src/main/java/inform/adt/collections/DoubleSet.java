/*
 * A set of doubles stored in an open-addressing table with linear probing, where 0 in keys marks
 * an empty slot and the value 0 is tracked by the inherited zero flag through addZero and remZero.
 * add, contains and remove start at (hash & mask) << 1 in an array twice capacity long and stop at
 * the first empty slot. So that those probes stay intact, remove repacks the cluster that follows
 * in deleteAt. Iteration and toArray give 0 first when present, then the other elements in slot
 * order.
 */
package inform.adt.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class DoubleSet extends AbstractSet implements Iterable<Cursor.Double> {

    public static final DoubleSet EMPTY = new DoubleSet();

    private static final double ZERO = 0;

    private double[] keys;

    public DoubleSet() {
        this.keys = new double[capacity << 1];
    }

    public boolean add(double v) {
        // v == 0 is also true for -0.0, so both are stored as the one zero element.
        if(v == 0) {
            return addZero();
        }
        else {
            // Room is secured before probing; place returns false for a value already present, and
            // that result is passed on so callers know whether the set changed.
            rehashIfNeed();
            boolean r = place(v);
            if (r) {
                size++;
            }
            return r;
        }
    }

    public boolean contains(double k) {
        if (k == 0) {
            return zero;
        } else {
            double e;
            for (int i = (hash(k) & mask) << 1, m = keys.length - 1;
                    (e = keys[i]) != 0; i = ((i + 1) & m)) {
                if (equals(e, k)) {
                    return true;
                }
            }

            return false;
        }
    }

    public boolean remove(double k) {
        if (k == 0) {
            return remZero();
        } else {
            double e;
            for (int i = (hash(k) & mask) << 1, m = keys.length - 1;
                    (e = keys[i]) != 0; i = ((i + 1) & m)) {
                if (equals(e, k)) {
                    // deleteAt repacks the following run so that no later probe stops early at the
                    // freed slot.
                    deleteAt(i);
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void clear() {
        super.clear();

        // Zeroing every slot empties the table; the zero element is handled by super.clear.
        for(int i = 0, len = keys.length; i < len; ) {
            keys[i++] = 0;
        }
    }

    @Override
    public Iterator<Cursor.Double> iterator() {
        return new Iterator<Cursor.Double>() {
            final Cursor.Double cursor = new Cursor.Double();
            final int keysLen = keys.length;
            // has starts as the zero flag, so when 0 is present the first hasNext returns true
            // with cursor.value still at its default 0.
            boolean has = zero;
            int idx;

            @Override
            public final boolean hasNext() {
                while(!has && idx < keysLen) {
                    // idx is incremented before the test, so it ends just past the slot whose
                    // value now sits in the cursor.
                    has = (cursor.value = keys[idx++]) != 0;
                }
                return has;
            }

            @Override
            public final Cursor.Double next() {
                if (idx > keysLen) {
                    throw new NoSuchElementException();
                }
                else {
                    // Only clears has and returns the shared cursor, so each call must follow a
                    // hasNext that returned true.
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
     * Fills in zero first, then each nonzero slot in array order; the result has length size, so
     * size must count the zero element whenever it is present.
     */
    public double[] toArray() {
        double[] r = new double[size];
        int i = 0;
        if (zero) {
            r[i++] = ZERO;
        }

        for (double v : keys) {
            if (v != 0) {
                r[i++] = v;
            }
        }

        return r;
    }

    /**
     * Returns false without writing when an equal value is already on the probe path; otherwise it
     * writes k into the empty slot that ended the probe.
     */
    private boolean place(double k) {
        int i;
        double e;
        final int m = keys.length - 1;

        for (i = (hash(k) & mask) << 1;
                (e = keys[i]) != 0; i = ((i + 1) & m)) {
            if (equals(e, k)) {
                return false;
            }
        }

        keys[i] = k;
        return true;
    }

    @Override
    protected void rehash() {
        double[] old = keys;
        // Reinserts every nonzero element into arrays sized from capacity at call time; size stays
        // the same.
        keys = new double[capacity << 1];
        for (double v : old) {
            if (v != 0) {
                place(v);
            }
        }
    }

    /**
     * After clearing the slot, each value up to the next empty slot is taken out and placed again,
     * possibly into the hole. For example, if x (home 2) is deleted from slot 2 and y (home 2)
     * sits at slot 3, y moves to slot 2.
     */
    protected final void deleteAt(int index) {
        assert keys[index] != 0;

        double v;

        keys[index] = ZERO;
        size--;

        for (int i = (index + 1) & (keys.length - 1);
                (v = keys[i]) != 0;
                i = ((i + 1) & (keys.length - 1))) {
            keys[i] = 0;
            place(v);
        }
    }

    protected int hash(double v) {
        return Hashing.hash(v);
    }

    protected boolean equals(double a, double b) {
        return Hashing.equals(a, b);
    }

    @Override
    protected final boolean toString_appendZero(StringBuilder out) {
        if (!zero) {
            return false;
        }
        out.append(ZERO);
        return true;
    }

    @Override
    protected final boolean toString_appendItem(int index, StringBuilder out) {
        double e = keys[index];
        if (e == ZERO) {
            return false;
        }

        out.append(e);
        return true;
    }

    /**
     * Returns the longest run of occupied slots in array order; for example, [x, 0, y, z, w, 0]
     * gives 3.
     */
    public int fillFactor() {
        int f = 0;
        int m = 0;
        for (double v : keys) {
            if (v != 0) {
                f++;
            }
            else {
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
