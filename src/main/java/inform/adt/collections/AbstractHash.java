/*
 * Open-addressing hash set of non-null objects with linear probing, for subclasses that supply
 * hash, equals and allocate. The table has twice the capacity kept by AbstractHashedCollection,
 * and an element's home slot is (hash & mask) << 1, so homes fall on even indices and collisions
 * spill forward with wrap-around. add grows before placing, and deleteAt re-places the rest of a
 * cluster so probe chains stay unbroken.
 */
package inform.adt.collections;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class AbstractHash<T> extends AbstractHashedCollection implements Iterable<T> {
    @SuppressWarnings ("Unused")
    public void clear() {
        super.clear();
        int len = data.length;
        for (int i = 0; i < len; i++) {
            data[i] = null;
        }
    }

    /**
     * Returns the replaced equal element, or null when o is new and size grows; e.g. with capacity
     * 16 and threshold 12, an add made while size is 13 first grows the table to 64 slots.
     */
    @SuppressWarnings ("Unused")
    public T add(T o) {
        rehashIfNeed();
        T r = place(o);
        if (r == null) {
            size++;
        }
        return r;
    }

    @SuppressWarnings ("Unused")
    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            T next;
            boolean has;
            int idx;

            @Override
            public boolean hasNext() {
                int len = data.length;
                while (!has && idx < len) {
                    has = (next = data[idx++]) != null;
                }
                return has;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                has = false;
                return next;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Works just like ArrayList.toArray(T[] a).
     */
    @SuppressWarnings ("Unused")
    public T[] toArray(T[] a) {
        // A short a is replaced by a new array of its component type; a longer one gets null after
        // the last element, e.g. size 3 into length 5 sets a[3]. Order is slot order.
        if (a.length < size) {
            a = allocate(a.getClass().getComponentType(), size);
        }
        int i = 0;
        for (T v : data) {
            if (v != null) {
                a[i++] = v;
            }
        }
        if (a.length > size) {
            a[size] = null;
        }
        return a;
    }

    protected abstract int hash(T v);

    protected abstract boolean equals(T v1, T v2);

    protected T place(T v) {
        int m = data.length - 1;
        // Example: hash 5 with mask 15 gives home slot 10 of 32; if slot 10 holds an unequal
        // element the probe tries 11, 12 and onward, wrapping with & m.
        int i = (hash(v) & mask) << OPEN_HASH_SHIFT;
        T e;
        for (; (e = data[i]) != null; i = i + 1 & m) {
            if (equals(e, v)) {
                break;
            }
        }
        data[i] = v;
        return e;
    }

    @SuppressWarnings ("unchecked")
    @Override
    protected void rehash() {
        // Called after capacity has doubled; place does not touch size, so the count carries over
        // unchanged.
        T[] old = data;
        data = allocate(capacity << OPEN_HASH_SHIFT);
        for (T o : old) {
            if (o != null) {
                place(o);
            }
        }
    }

    protected abstract T[] allocate(int count);

    @SuppressWarnings ("unchecked")
    private T[] allocate(Class<?> cls, int count) {
        return (T[]) Array.newInstance(cls, count);
    }

    protected final void deleteAt(int index) {
        assert (data[index] != null);
        data[index] = null;
        size--;
        int m = data.length - 1;
        // Emptying one slot could cut a probe chain, so each following element up to the first
        // null is lifted and re-placed, possibly into the freed slot; e.g. deleting 10 from a
        // cluster at 10, 11, 12 re-places 11 and 12.
        for (int i = index + 1 & m; ; i = i + 1 & m) {
            T e = data[i];
            if (e == null) {
                break;
            }
            data[i] = null;
            place(e);
        }
    }

    @Override
    protected boolean toString_appendZero(StringBuilder out) {
        return false;
    }

    @Override
    protected final boolean toString_appendItem(int index, StringBuilder out) {
        T item = data[index];
        if (item == null) {
            return false;
        }
        itemToString(item, out);
        return true;
    }

    protected void itemToString(T item, StringBuilder out) {
        out.append(':').append(item);
    }

    /**
     * Longest run of consecutive occupied slots, not a ratio; a run wrapping from the end to the
     * start counts as two.
     */
    public int fillFactor() {
        int f = 0;
        int m = 0;
        for (T v : data) {
            if (v != null) {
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

    protected static final int OPEN_HASH_SHIFT = 1;

    protected T[] data = null;

    {
        // Runs after the base initializer sets capacity 16 but before any subclass constructor, so
        // allocate must not use subclass fields.
        data = allocate(capacity << OPEN_HASH_SHIFT);
    }
}
