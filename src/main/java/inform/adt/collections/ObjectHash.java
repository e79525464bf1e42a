/*
 * Hash table of entries keyed by an arbitrary object, with the inherited data array holding Entry
 * references and null marking an empty slot. Keys are hashed and compared through Hashing, and get
 * and remove walk the probe sequence until a match or a null slot. remove returns the entry it
 * handed to the inherited deleteAt, or null.
 */
package inform.adt.collections;

import java.lang.reflect.Array;

public class ObjectHash<T extends ObjectHash.Entry> extends AbstractHash<T> {

    public interface Entry {
        public Object key();
    }

    public T get(final Object k) {
        int m = ((Entry[]) data).length - 1;
        T e;
        for (int i = (Hashing.hash(k) & mask) << 1; (e = (T) ((Entry[]) data)[i]) != null; i = (i + 1) & m) {
            if (Hashing.equals(e.key(), k)) {
                break;
            }
        }
        return e;
    }

    public T remove(Object k) {
        T e;
        int m = ((Entry[]) data).length - 1;
        for (int i = (Hashing.hash(k) & mask) << 1; (e = (T) ((Entry[]) data)[i]) != null; i = (i + 1) & m) {
            if (Hashing.equals(e.key(), k)) {
                deleteAt(i);
                break;
            }
        }
        return e;
    }

    @Override
    protected int hashTableLength() {
        return ((Entry[]) data).length;
    }

    @Override
    protected T[] allocate(int count) {
        // Creates an Entry[] reflectively and casts it unchecked to T[]; every read of data goes
        // through an Entry[] cast to match.
        return (T[]) Array.newInstance(Entry.class, count);
    }

    @Override
    protected int hash(T o) {
        return Hashing.hash(o.key());
    }

    @Override
    protected boolean equals(T a, T b) {
        return Hashing.equals(a.key(), b.key());
    }

    @Override
    protected void itemToString(T item, StringBuilder out) {
        out.append(item.key());
        super.itemToString(item, out);
    }

}
