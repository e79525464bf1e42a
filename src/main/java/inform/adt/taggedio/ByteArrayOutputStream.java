package inform.adt.taggedio;

/**
 * Byte buffer stream whose backing array can be read without a copy; only the first size() bytes
 * of internalBuffer() are data.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

    public ByteArrayOutputStream() {
        super();
    }

    public ByteArrayOutputStream(int size) {
        super(size);
    }

    /**
     * Returns the backing array itself, which may be longer than size() and is replaced when the
     * stream grows.
     */
    public byte[] internalBuffer() {
        // Take the array again after every write, since growth replaces it, and read only size()
        // bytes of it.
        return buf;
    }
}
