/*
 * Growable list of primitive ints backed by one array, with size counting the used prefix and the
 * inherited capacity as the allocated length. Adds call the inherited upgrow before writing, and
 * grow reallocates the array to the current capacity, copying the first size elements. Each
 * iterator is itself the Cursor it returns, so one object is reused for every element.
 */
package inform.adt.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class IntegerList extends AbstractList implements Iterable<IntegerList.Cursor> {

    public static class Cursor extends inform.adt.collections.Cursor.Integer {
        public int index;
    }

    private int[] data;

    public IntegerList(int initialCapacity) {
        super(initialCapacity);
        data = new int[capacity];
    }

    public IntegerList(IntegerList list) {
        super(list.size);
        size = list.size;
        // The copy's array is exactly size long.
        data = Arrays.copyOf(list.data, size);
    }

    public void add(int v) {
        upgrow();
        data[size++] = v;
    }

    public void add(int index, int v) {
        upgrow();
        // Shifts the tail right by one; index isn't checked, and index == size appends.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = v;
        ++size;
    }

    public void remove(int index) {
        // An index at or past size is ignored; removing the last element needs no shift, only the
        // size change.
        if (index + 1 > size) {
            return;
        }
        if (index + 1 < size) {
            System.arraycopy(data, index + 1, data, index, size - index - 1);
        }
        --size;
    }

    public int get(int index) {
        return data[index];
    }

    public void set(int index, int value) {
        data[index] = value;
    }

    private class Itr extends Cursor implements Iterator<Cursor> {
        private Itr() {
            // Starts before the first element so that next's pre-increment reads index 0; next
            // returns this same object each time.
            index = -1;
        }

        @Override
        public final boolean hasNext() {
            return index < size - 1;
        }

        @Override
        public final Cursor next() {
            if (index >= size) {
                throw new NoSuchElementException();
            } else {
                value = data[++index];
                return this;
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Iterator<Cursor> iterator() {
        return new Itr();
    }


    public void shrink() {
        // capacity is updated here, so after trimming it matches the array length.
        if (capacity == size) {
            return;
        }
        int t[] = new int[size];
        System.arraycopy(data, 0, t, 0, size);
        data = t;
        capacity = size;
    }

    /**
     * Note! The array may have a length greater than size!
     *
     * @return internal array
     */
    public int[] internalArray() {
        return data;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    protected void grow() {
        // Uses the current capacity as the new length, copying only the first size elements.
        int t[] = new int[capacity];
        System.arraycopy(data, 0, t, 0, size);
        data = t;
    }

    @Override
    protected void itemToString(int index, StringBuilder out) {
        out.append(data[index]);
    }

}
