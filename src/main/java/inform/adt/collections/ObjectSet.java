/*
 * Set of objects in one array with open addressing and linear probing, where the
 * Hashing.zero_Object marker (ZERO) fills empty slots and is matched by identity. Adding that
 * marker itself sets the inherited zero flag instead of using the table. Every probe ends at the
 * first empty slot, so a removal re-places the cluster after the freed slot.
 */
package inform.adt.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ObjectSet extends AbstractSet implements Iterable<Cursor.Object> {

    public static final ObjectSet EMPTY = new ObjectSet();

    private static final Object ZERO = Hashing.zero_Object;

    private Object[] keys = new Object[capacity << 1];

    public ObjectSet() {
    }

    public boolean add(Object v) {
        if (v == ZERO) {
            return addZero();
        }
        // Grows before probing so that an empty slot exists; size rises only when place stored a
        // new value.
        rehashIfNeed();
        boolean r = place(v);
        if (r) {
            ++size;
        }
        return r;
    }

    public boolean contains(Object k) {
        if (k == ZERO) {
            return zero;
        }
        int m = keys.length - 1;
        Object e;
        // Empty slots are found by identity with ZERO, while stored values are matched through
        // Hashing.equals.
        for (int i = (hash(k) & mask) << 1; (e = keys[i]) != ZERO; i = (i + 1) & m) {
            if (equals(e, k)) {
                return true;
            }
        }
        return false;
    }

    public boolean remove(Object k) {
        if (k == ZERO) {
            return remZero();
        }
        int m = keys.length - 1;
        Object e;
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
            // Empty slots must hold ZERO, since every scan tests for it.
            keys[i] = ZERO;
        }
    }

    @Override
    public Iterator<Cursor.Object> iterator() {
        return new Iterator<Cursor.Object>() {
            final Cursor.Object cursor = new Cursor.Object();
            final int keysLen = keys.length;
            // has starts true when the marker is a member, so the first next returns the cursor
            // before any slot is read.
            boolean has = zero;
            int idx;

            @Override
            public boolean hasNext() {
                while (!has && idx < keysLen) {
                    // Skips empty slots; idx ends just past the slot it loaded.
                    has = (cursor.value = keys[idx++]) != ZERO;
                }
                return has;
            }

            @Override
            public Cursor.Object next() {
                // Returns the cursor filled by the last hasNext and clears has; it doesn't advance
                // by itself.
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
     * The marker, if a member, goes first, then the values in slot order.
     */
    public Object[] toArray() {
        Object[] r = new Object[size];
        int i = 0;
        if (zero) {
            r[i++] = ZERO;
        }
        for (Object v : keys) {
            if (v != ZERO) {
                r[i++] = v;
            }
        }
        return r;
    }

    /**
     * Stops at an equal value and returns false; otherwise it stores k in the empty slot that
     * ended the probe.
     */
    private boolean place(Object k) {
        int m = keys.length - 1, i;
        Object e;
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
        Object old[] = keys;
        // Re-places each stored value into a fresh array of capacity << 1 slots; size stays as it
        // is.
        keys = new Object[capacity << 1];

        for (Object v : old) {
            if (v != ZERO) {
                place(v);
            }
        }
    }

    protected final void deleteAt(int index) {
        assert keys[index] != ZERO;

        keys[index] = ZERO;
        --size;
        Object v;
        // Each value after index, up to the next empty slot, is cleared and re-placed, so lookups
        // that used to pass index still reach it; example: A and B start at 2 and sit at 3 and 4,
        // and deleting slot 2 moves them to 2 and 3.
        for (int i = (index + 1) & (keys.length - 1); (v = keys[i]) != ZERO; i = (i + 1) & (keys.length - 1)) {
            keys[i] = ZERO;
            place(v);
        }
    }

    protected int hash(Object v) {
        return Hashing.hash(v);
    }

    protected boolean equals(Object a, Object b) {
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
        Object e = keys[idx];
        if (e == ZERO) {
            return false;
        }
        out.append(e);
        return true;
    }

    /**
     * Longest run of adjacent non-empty slots; for slots a, ZERO, b, c, d it is 3.
     */
    public int fillFactor() {
        int f = 0;
        int m = 0;
        for (Object v : keys) {
            if (v != ZERO) {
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
