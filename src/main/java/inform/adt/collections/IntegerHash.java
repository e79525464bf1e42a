/*
 * A hash set of entries identified by an int key, built on the inherited table in data. get and
 * remove probe from (Hashing.hash(k) & mask) << 1 in steps of one, wrapping with the array length,
 * and compare keys with Hashing.equals. Stored entries are hashed and compared only through key(),
 * so two entries with the same key count as the same element. allocate supplies typed Entry arrays
 * for the table.
 */
package inform.adt.collections;

import java.lang.reflect.Array;

public class IntegerHash<T extends IntegerHash.Entry> extends AbstractHash<T> {

    public interface Entry {
        int key();
    }

    @SuppressWarnings("unchecked")
    public T get(int k) {
        T e;
        for (int i = (Hashing.hash(k) & mask) << 1, m = ((Entry[])data).length - 1;
                (e = (T) ((Entry[])data)[i]) != null; i = ((i + 1) & m)) {
            if (Hashing.equals(e.key(), k)) {
                return e;
            }
        }
        // e is null when the loop ends at an empty slot, so a missing key returns null.
        return e;
    }

    @SuppressWarnings("unchecked")
    public T remove(int k) {
        T e;

        for (int i = (Hashing.hash(k) & mask) << 1, m = ((Entry[])data).length - 1;
                (e = (T) ((Entry[])data)[i]) != null; i = ((i + 1) & m)) {
            if (Hashing.equals(e.key(), k)) {
                deleteAt(i);
                // break keeps e as the removed entry, which is returned; a miss ends with e null.
                break;
            }
        }
        return e;
    }

    @Override
    protected int hashTableLength() {
        return ((Entry[])data).length;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected T[] allocate(int count) {
        // Creates an array whose runtime type is Entry[], which the (Entry[]) casts on data rely
        // on.
        return (T[])Array.newInstance(Entry.class, count);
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
        // Puts the key in front of whatever the base class writes for the item.
        out.append(item.key());
        super.itemToString(item, out);
    }
}
