package inform.adt.collections;

@SuppressWarnings ("UnusedDeclaration")
abstract class AbstractHashedCollection {
    public int size() {
        return size;
    }

    public boolean empty() {
        return size == 0;
    }

    public void clear() {
        size = 0;
    }

    protected void rehashIfNeed() {
        // Grows when size exceeds 75 percent of capacity; e.g. capacity 16 gives threshold 12, so
        // the 13th add doubles it to 32.
        if (size > treshold) {
            capacity(capacity << 1);
            rehash();
        }
    }

    protected abstract void rehash();

    private void capacity(int capacity) {
        this.capacity = capacity;
        treshold = (int) (capacity * LOAD_FACTOR);
        mask = capacity - 1;
    }

    protected int hashTableLength() {
        return capacity << 1;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append('{');
        int cnt = 0;
        if (toString_appendZero(result)) {
            result.append(',');
            ++cnt;
        }
        int len = hashTableLength();
        for (int i = 0; i < len; i++) {
            if (cnt == 32) // todo fix hard coded limit
            {
                result.append("...");
                break;
            }
            if (toString_appendItem(i, result)) {
                ++cnt;
                result.append(',');
            }
        }
        int rl = result.length();
        // Drops the trailing separator; with no items the last char is '{' and stays.
        if (result.charAt(rl - 1) == ',') {
            result.setLength(rl - 1);
        }
        result.append('}');
        return result.toString();
    }

    /**
     * @param out Non-null. If it do something concrete then must return true.
     * @return true when it've appended the zero element.
     */
    protected abstract boolean toString_appendZero(StringBuilder out);

    /**
     * @param index For arbitrary type.
     * @param out   Might stay untouched even when have returned true.
     * @return true when it was non-zero item and single item was appended into {@code out}.
     */
    protected abstract boolean toString_appendItem(int index, StringBuilder out);

    private static final double LOAD_FACTOR = 0.75;

    protected int size;
    protected int capacity;  // Home slots of the hash table, which mostly holds twice as many slots.
    protected int treshold;  // #capacity * LOAD_FACTOR.
    protected int mask;      // For hashing/modulo purpose.

    {
        // Runs before subclass initializers, which size their tables from this capacity.
        capacity(16);
    }
}
