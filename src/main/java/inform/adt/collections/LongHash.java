/*
 * Hash table of entries keyed by a long, using the inherited data array as an Entry table with
 * linear probing, where null marks an empty slot. get and remove probe from (hash & mask) << 1 and
 * return the matching entry, or null once an empty slot is reached. remove hands the found slot to
 * the inherited deleteAt.
 */
package inform.adt.collections;

import java.lang.reflect.Array;

public class LongHash<T extends LongHash.Entry> extends AbstractHash<T> {

    public interface Entry {
        public long key();
    }

    public T get(final long k) {
        int m = ((Entry[]) data).length - 1;
        T e;
        for (int i = (Hashing.hash(k) & mask) << 1; (e = (T) ((Entry[]) data)[i]) != null; i = (i + 1) & m) {
            if (Hashing.equals(e.key(), k)) {
                break;
            }
        }
        return e;
    }

    public T remove(long k) {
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
        // The array's runtime type is Entry[], which is why data is read through an Entry[] cast
        // in the lookups.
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
