/*
 * Hash of entries that report their own double key, using Hashing for hash and key equality on
 * insert and lookup alike. get and remove probe from the key's home slot to the first null,
 * returning the matching entry or null. remove also deletes the entry via deleteAt.
 */
package inform.adt.collections;

public class DoubleHash<T extends DoubleHash.Entry> extends AbstractHash<T> {
    public interface Entry {
        double key();
    }

    public T get(double k) {
        int m = (((Entry[]) data).length - 1);
        int i = (Hashing.hash(k) & mask) << OPEN_HASH_SHIFT;
        T e;
        for (; (e = (T) (((Entry[]) data)[i])) != null; i = i + 1 & m) {
            if (Hashing.equals(e.key(), k)) {
                break;
            }
        }
        return e;
    }

    @SuppressWarnings ("unused")
    public T remove(double k) {
        int m = (((Entry[]) data).length - 1);
        int i = (Hashing.hash(k) & mask) << OPEN_HASH_SHIFT;
        T e;
        for (; (e = (T) (((Entry[]) data)[i])) != null; i = i + 1 & m) {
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

    /**
     * Builds an Entry array, which lets data be cast to Entry[]; it reads no fields because
     * AbstractHash calls it before this class is constructed.
     */
    @SuppressWarnings ("unchecked")
    @Override
    protected T[] allocate(int count) {
        return (T[]) (new Entry[count]);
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
