/*
 * Set of ints stored by open addressing with linear probing in one array, where 0 marks an empty
 * slot, so the value 0 is tracked by the inherited zero flag instead of the table. add, contains
 * and remove all probe from (hash & mask) << 1 and stop at the first empty slot. deleteAt keeps
 * that stop valid by re-placing the cluster behind a removed value.
 */
package inform.adt.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class IntegerSet extends AbstractSet implements Iterable<Cursor.Integer> {

    public static final IntegerSet EMPTY = new IntegerSet();

    private static final int ZERO = 0;

    private int[] keys = new int[capacity << 1];

    public IntegerSet() {
    }

    public boolean add(int v) {
        if (v == ZERO) {
            // 0 can't sit in the table because it means empty; addZero records it instead.
            return addZero();
        }
        // Grows first so that the probe finds an empty slot; this runs even for a duplicate, and
        // size rises only when place stored v.
        rehashIfNeed();
        boolean r = place(v);
        if (r) {
            ++size;
        }
        return r;
    }

    public boolean contains(int k) {
        if (k == ZERO) {
            return zero;
        }
        int m = keys.length - 1, e;
        for (int i = (hash(k) & mask) << 1; (e = keys[i]) != ZERO; i = (i + 1) & m) {
            if (equals(e, k)) {
                return true;
            }
        }
        return false;
    }

    public boolean remove(int k) {
        if (k == ZERO) {
            return remZero();
        }
        int m = keys.length - 1, e;
        for (int i = (hash(k) & mask) << 1; (e = keys[i]) != ZERO; i = (i + 1) & m) {
            if (equals(e, k)) {
                deleteAt(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        super.clear();
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            keys[i] = ZERO;
        }
    }

    @Override
    public Iterator<Cursor.Integer> iterator() {
        return new Iterator<Cursor.Integer>() {
            final Cursor.Integer cursor = new Cursor.Integer();
            final int keysLen = keys.length;
            // cursor.value starts at 0, so when 0 is present the first next returns it without a
            // table read.
            boolean has = zero;
            int idx;

            @Override
            public boolean hasNext() {
                while (!has && idx < keysLen) {
                    // idx is advanced past the slot just read, so the next scan resumes after it.
                    has = (cursor.value = keys[idx++]) != ZERO;
                }
                return has;
            }

            @Override
            public Cursor.Integer next() {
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
     * 0, if present, comes first, then the other values in slot order, which changes as the table
     * grows.
     */
    public int[] toArray() {
        int[] r = new int[size];
        int i = 0;
        if (zero) {
            r[i++] = ZERO;
        }
        for (int v : keys) {
            if (v != ZERO) {
                r[i++] = v;
            }
        }
        return r;
    }

    /**
     * Returns false at a slot holding an equal value; otherwise it writes k into the empty slot
     * that ended the probe.
     */
    private boolean place(int k) {
        int m = keys.length - 1, e, i;
        for (i = (hash(k) & mask) << 1; (e = keys[i]) != ZERO; i = (i + 1) & m) {
            if (equals(e, k)) {
                return false;
            }
        }
        keys[i] = k;
        return true;
    }

    @Override
    protected void rehash() {
        int old[] = keys;
        keys = new int[capacity << 1];

        for (int v : old) {
            if (v != ZERO) {
                place(v);
            }
        }
    }

    /**
     * Empties index and re-places each value up to the next empty slot, so values that probed past
     * index stay reachable; place never finds a duplicate here, since each value was just taken
     * out.
     */
    protected final void deleteAt(int index) {
        assert keys[index] != ZERO;

        keys[index] = ZERO;
        --size;
        int m = keys.length - 1, v;
        for (int i = (index + 1) & m; (v = keys[i]) != ZERO; i = (i + 1) & m) {
            keys[i] = ZERO;
            place(v);
        }
    }

    protected int hash(int v) {
        return Hashing.hash(v);
    }

    protected boolean equals(int a, int b) {
        return Hashing.equals(a, b);
    }

    @Override
    final protected boolean toString_appendZero(StringBuilder out) {
        if (!zero) {
            return false;
        }
        out.append(ZERO);
        return true;
    }

    @Override
    final protected boolean toString_appendItem(int idx, StringBuilder out) {
        int e = keys[idx];
        if (e == ZERO) {
            return false;
        }
        out.append(e);
        return true;
    }

    /**
     * Longest run of adjacent occupied slots; for slots 4, 9, 0, 0, 2 it is 2.
     */
    public int fillFactor() {
        int f = 0;
        int m = 0;
        for (int v : keys) {
            if (v != 0) {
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
