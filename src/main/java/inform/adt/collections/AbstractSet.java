package inform.adt.collections;

@SuppressWarnings ("UnusedDeclaration")
abstract class AbstractSet extends AbstractHashedCollection {
    protected static final int OPEN_HASH_SHIFT = 1;

    public void clear() {
        zero = false;
        super.clear();
    }

    /**
     * @return false if it was already exist or true if it was added now.
     */
    protected boolean addZero() {
        if (zero) {
            return false;
        } else {
            zero = true;
            // The zero key counts in size like any other entry.
            size++;
            return true;
        }
    }

    /**
     * @return false if it wasn't exist or true if it was removed now.
     */
    protected boolean remZero() {
        if (!zero) {
            return false;
        } else {
            zero = false;
            size--;
            return true;
        }
    }

    protected boolean zero;
}
