/*
 * A growable list of primitive doubles held in data, whose length follows the inherited capacity;
 * the elements live at indices 0 to size - 1. Each insert calls upgrow first, and grow copies the
 * live prefix into a new array of the current capacity. Iteration reuses a single cursor that
 * exposes both the index and the value.
 */
package inform.adt.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DoubleList extends AbstractList implements Iterable<DoubleList.Cursor> {

    public DoubleList(int initialCapacity) {
        super(initialCapacity);
        data = new double[capacity];
    }

    public DoubleList(DoubleList list) {
        super(list.size);
        size = list.size;
        // Copies only the size live elements, so the new list's array is exactly size long.
        data = Arrays.copyOf(list.data, size);
    }

    private double[] data;

    public void add(double v) {
        upgrow();
        data[size++] = v;
    }

    public void add(int index, double v) {
        upgrow();

        // Shifts elements index to size - 1 one place to the right to open a gap; when index
        // equals size nothing moves and the call appends.
        System.arraycopy(data, index, data, index + 1, size - index);

        data[index] = v;
        size++;
    }

    public void remove(int index) {
        // An index at or past size is ignored rather than rejected.
        if (index + 1 > size) {
            return;
        }

        // Removing the last element needs no shift, only the size decrement; the old value stays
        // in data beyond size.
        if ((index + 1) < size) {
            System.arraycopy(data, index + 1, data, index, size - index - 1);
        }
        size--;
    }

    public double get(int index) {
        return data[index];
    }

    public void set(int index, double value) {
        data[index] = value;
    }

    public static class Cursor extends inform.adt.collections.Cursor.Double {
        public int index;
    }

    /**
     * The iterator is its own cursor: index starts at -1 and next pre-increments it, so the same
     * object comes back each time with index and value set to the current element.
     */
    private class Itr extends Cursor implements Iterator<Cursor> {

        private Itr() {
            this.index = -1;
        }

        @Override
        public final boolean hasNext() {
            return index < DoubleList.this.size - 1;
        }

        @Override
        public final Cursor next() {
            if (index >= DoubleList.this.size) {
                throw new NoSuchElementException();
            } else {
                value = DoubleList.this.data[++index];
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

    /**
     * Cuts data down to size and sets capacity to match.
     */
    public void shrink() {
        if (capacity == size) {
            return;
        }

        double[] tmp = new double[size];
        System.arraycopy(data, 0, tmp, 0, size);
        data = tmp;
        capacity = size;
    }

    /**
     * Returns the backing array itself, which may be longer than size; writes to it change the
     * list.
     */
    public double[] internalArray() {
        return data;
    }

    /**
     * An independent copy, trimmed to size.
     */
    public double[] toArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    protected void grow() {
        // Allocates capacity slots and keeps the first size elements, so capacity must already
        // hold the new length when this runs.
        double[] tmp = new double[capacity];
        System.arraycopy(data, 0, tmp, 0, size);
        data = tmp;
    }

    @Override
    protected void itemToString(int index, StringBuilder out) {
        out.append(data[index]);
    }
}
