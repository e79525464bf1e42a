/*
 * Holds one tag already read into memory (its id, a data array, and a logical size that may be
 * smaller than the array) and decodes that payload on demand. Typed getters first check the size
 * their type needs and report a mismatch through TaggedReader's static helpers. They then decode
 * little-endian values with LittleEndian. Nested tagged data is exposed as a stream or as a
 * TaggedReader over the bytes.
 */
package inform.adt.taggedio;

import inform.adt.LittleEndian;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

public class TagReader implements AbstractTaggedReader {

    private static final int DATA_BUFFER_SIZE = 1024 * 16;

    public TagReader() {
        this(0, null, 0);
    }

    /**
     * Shares the other reader's data array rather than copying it.
     */
    public TagReader(TagReader t) {
        tag = t.tag;
        data = t.data;
        currentSize = t.currentSize;
    }

    public TagReader(int tag, byte[] data) {
        this(tag, data, data == null ? 0 : data.length);
    }

    public TagReader(int tag, byte[] data, int dataSize) {
        this.tag = tag;
        currentSize = dataSize;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getDataSize() {
        return currentSize;
    }

    /**
     * Keeps the current array when it holds dataSize bytes and is at most 16 KiB; otherwise
     * allocates a new array whose contents start zeroed.
     */
    public void setDataSize(int dataSize) {
        currentSize = dataSize;
        int length = data == null ? 0 : data.length;
        if (length > DATA_BUFFER_SIZE || length < dataSize) {
            data = new byte[dataSize];
        }
    }

    @Override
    public int getCurrentTag() {
        return tag;
    }

    @Override
    public int getCurrentTagSize() {
        return currentSize;
    }

    @Override
    public void checkCurrentTag(int tag) {
        if (this.tag != tag) {
            TaggedReader.throwInvalidTag();
        }
    }

    @Override
    public void checkCurrentTag(int tag, int tagSize) throws TaggedReaderException {
        if (this.tag != tag) {
            TaggedReader.throwInvalidTag();
        }
        if (currentSize != tagSize) {
            TaggedReader.throwInvalidTagSize(this.tag, currentSize, tagSize);
        }
    }

    @Override
    public void getSignature() throws TaggedReaderException {
        if (tag != CoreTags.TAG_SIGNATURE || currentSize != CoreTags.SIGNATURE_SIZE) {
            TaggedReader.throwInvalidFormat();
        }
        if (data[0] != 't'
                || data[1] != 'i'
                || data[2] != 'o'
                || data[3] != 0
                || data[5] != 0
                || data[4] != 1) {
            TaggedReader.throwInvalidFormat();
        }
    }

    @Override
    public void getRaw(byte[] data, int size) {
        if (currentSize != size) {
            TaggedReader.throwInvalidTagSize();
        }
        for (int i = 0; i < size; ++i) {
            data[i] = this.data[i];
        }
    }

    @Override
    public boolean getBoolean() {
        switch (currentSize) {
            case 0:
                return true;
            case 1:
                return data[0] != 0;
            default:
                TaggedReader.throwInvalidTagSize();
                return false;
        }
    }

    @Override
    public boolean getBooleanDef(boolean def) {
        switch (currentSize) {
            case 0:
                return def;
            case 1:
                return data[0] != 0;
            default:
                TaggedReader.throwInvalidTagSize();
                return false;
        }
    }

    @Override
    public byte getByte() {
        if (currentSize != 1) {
            TaggedReader.throwInvalidTagSize();
        }

        return data[0];
    }

    @Override
    public int getInt() throws TaggedReaderException {
        if (currentSize != 4) {
            TaggedReader.throwInvalidTagSize();
        }
        return LittleEndian.getInt(data, 0);
    }

    @Override
    public long getUnsignedInt() {
        if (currentSize != 4) {
            TaggedReader.throwInvalidTagSize();
        }
        return LittleEndian.getUInt(data, 0);
    }

    @Override
    public double getDouble() {
        if (currentSize != 8) {
            TaggedReader.throwInvalidTagSize();
        }

        return LittleEndian.getDouble(data, 0);
    }

    @Override
    public String getAnsi() {
        return new String(data, 0, currentSize, TaggedWriter.ANSI);
    }

    @Override
    public String getString() {
        String val;
        if (currentSize <= 2 || data[0] != 7 || data[1] != 0xb) {
            val = new String(data, 0, currentSize, TaggedWriter.ANSI);
        } else {
            val = new String(data, 2, currentSize - 2, TaggedWriter.UTF8);
        }

        return val;
    }

    @Override
    public String getUnicode() {
        return new String(data, 0, currentSize, TaggedWriter.UTF16LE);
    }

    @Override
    public byte[] getRaw() {
        if (currentSize == data.length) {
            return data;
        } else {
            return Arrays.copyOf(data, currentSize);
        }
    }

    @Override
    public InputStream getStream() {
        return new ByteArrayInputStream(getRaw());
    }

    @Override
    public TaggedReader getStreamReader() {
        return new TaggedReader(getStream());
    }

    @Override
    public void transferTag(TaggedWriter writer) throws Exception {
        writer.putRaw(tag, getRaw());
    }

    private int tag, currentSize;
    private byte[] data;
}
