package inform.adt.collections;

@SuppressWarnings ("UnusedDeclaration")
abstract class AbstractList {

    protected AbstractList(int initialCapacity) {
        capacity = initialCapacity;
    }

    public int size() {
        return size;
    }

    public boolean empty() {
        return size == 0;
    }

    public void clear() {
        // Only the count is reset; the capacity and the allocated data stay for the next items.
        size = 0;
    }

    /**
     * Makes room for one more item: a full list doubles its capacity (at least to 4) and grow()
     * reallocates the data.
     */
    protected void upgrow() {
        if (size >= capacity) {
            // Doubling alone would leave a capacity of 0 at 0 and take 1 only to 2, so the floor
            // makes growth run 4, 8, 16 and so on.
            capacity = Math.max(capacity << 1, 4);
            grow();
        }
    }

    /**
     * Reallocates the data to the current capacity, keeping the first size items.
     */
    protected abstract void grow();

    protected abstract void itemToString(int index, StringBuilder out);

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append('[');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                result.append(',');
            }
            itemToString(i, result);
        }
        result.append(']');
        return result.toString();
    }

    protected int capacity;
    protected int size;
}
