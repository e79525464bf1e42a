/*
 * Buffers incoming byte blocks as a queue and cuts complete tags out of them, so data arriving in
 * pieces can be parsed once enough of it is present. Blocks are appended with add. Peek methods
 * read through a MemoryIterator without moving the read position, while skip and getBytes consume
 * bytes and drop exhausted blocks. poolTagReader peeks a header and returns null until the whole
 * tag is buffered; it then copies the payload and consumes header and payload. Subclasses supply
 * warn for logging.
 */
package inform.adt.taggedio;

import inform.adt.InformException;

import java.util.Arrays;

public abstract class InOutMemory {

    private static final int FOLLY_TAG_LIMIT = 0x8000000; // 128M - максимальный размер тега.

    /**
     * Live blocks fill slots 0 to fragmentCount-1 in arrival order; the slots after them are null,
     * which iterators and isAvailable treat as the end of data.
     */
    protected byte[][] fragments = {null, null};
    protected int fragmentCount = 0;
    /**
     * Read offset within fragments[0]; reset to 0 whenever the first block is dropped.
     */
    protected int currentPosition = 0;

    /**
     * Copies bytes starting skip bytes past the read position without consuming them. Returns true
     * only when the buffer was filled, and true for a null or empty buffer.
     */
    public boolean peekBytes(int skip, byte[] buffer) throws InformException {
        if (buffer == null || buffer.length == 0) {
            return true;
        }
        MemoryIterator in = new MemoryIterator();
        for (int i = 0; i < skip; ++i) {
            in.next();
        }
        int i = 0;
        while (in.hasNext() && i < buffer.length) {
            buffer[i++] = in.next();
        }
        return i == buffer.length;
    }

    /**
     * Decodes the next header without consuming it, or returns null if too few bytes are buffered.
     * In the short form a tag byte is followed by one size byte, so 05 03 gives tag 5, 3 data
     * bytes and header size 2. In the long form TAG_LONG is followed by a tag byte and a four-byte
     * little-endian size, so FF 10 2C 01 00 00 gives tag 16, 300 bytes and header size 6.
     */
    public TagHeader peekTagHeader() throws InformException {
        MemoryIterator in = new MemoryIterator();
        if (!in.hasNext()) {
            return null;
        }
        int tag = in.next() & 0xFF;
        if (tag == CoreTags.TAG_LONG) {
            final int HEADER_SIZE = 6;
            // a long header is only written for more than 240 bytes of data
            if (!isAvailable(246)) {
                return null;
            }
            TagHeader header = new TagHeader();
            header.tag = in.next() & 0xFF;
            header.dataSize = peekIntLE(in);
            // Rejects negative sizes and sizes whose sum with the header would overflow an int.
            if (header.dataSize < 0 || header.dataSize > Integer.MAX_VALUE - HEADER_SIZE) {
                throw new InformException("Некорректный размер тега");
            }
            header.headerSize = HEADER_SIZE;
            return header;
        } else {
            if (!in.hasNext()) {
                return null;
            }
            TagHeader header = new TagHeader();
            header.tag = tag;
            header.dataSize = in.next() & 0xFF;
            header.headerSize = 2;
            return header;
        }
    }

    public TagReader poolTagReader() throws InformException {
        TagHeader header = peekTagHeader();
        if (header == null) {
            return null;
        }
        int needSize = header.headerSize + header.dataSize;
        // A tag above the limit is rejected before its data is waited for; else null while data
        // is missing.
        if (needSize >= FOLLY_TAG_LIMIT) {
            warn("Tag too big ({} bytes)", needSize);
            throw new InformException("Слишком большой тег");
        }
        if (!isAvailable(needSize)) {
            return null;
        }
        byte[] tagData = new byte[header.dataSize];
        // The data is copied before skip, because skip drops the blocks that hold it.
        peekBytes(header.headerSize, tagData);
        skip(needSize);
        return new TagReader(header.tag, tagData, header.dataSize);
    }

    /**
     * Consumes size bytes across blocks; a non-positive size or too little data throws. Example:
     * with blocks of 4 and 10 bytes at position 1, skip(5) takes the first block's 3 bytes and
     * pops it, leaving 2, then moves the position to 2 in the next block.
     */
    public void skip(int size) throws InformException {
        if (size <= 0) {
            throw new InformException("MemoryBlockReader.skip: invalid size");
        }
        while (size > 0 && fragmentCount > 0) {
            byte[] block = fragments[0];
            if (block == null) {
                throwUnexpextedEnd();
            }
            int available = block.length - currentPosition;
            if (available == 0) {
                popFragment();
            } else if (available <= size) {
                popFragment();
                size -= available;
            } else {
                currentPosition += size;
                size = 0;
            }
        }
        if (size == 0) {
            return;
        }
        throwUnexpextedEnd();
    }

    /**
     * Consumes size bytes into buffer. Index i stays at 0 while drained blocks are popped, because
     * popping shifts the next block into slot 0. Throws if fewer than size bytes are buffered.
     */
    public void getBytes(byte[] buffer, int size) throws InformException {
        if (buffer == null || size == 0) {
            return;
        }
        assert size <= buffer.length;
        int bufPos = 0;
        for (int i = 0; bufPos < size && i < fragmentCount;) {
            byte[] block = fragments[i];
            if (block == null) {
                throwUnexpextedEnd();
            }
            while (bufPos < size && currentPosition < block.length) {
                buffer[bufPos++] = block[currentPosition++];
            }

            if (currentPosition == block.length) {
                popFragment();
            } else {
                ++i;
            }
        }
        if (bufPos != size) {
            throwUnexpextedEnd();
        }
    }

    int peekIntLE(MemoryIterator in) throws InformException {
        int a,  b,  c,  d;
        if (!in.hasNext()) {
            throwUnexpextedEnd();
        }
        a = in.next();
        if (!in.hasNext()) {
            throwUnexpextedEnd();
        }
        b = in.next();
        if (!in.hasNext()) {
            throwUnexpextedEnd();
        }
        c = in.next();
        if (!in.hasNext()) {
            throwUnexpextedEnd();
        }
        d = in.next();
        // Little-endian order; the top byte needs no mask because the shift by 24 discards its
        // sign-extended bits.
        return d << 24 | (c & 0xFF) << 16 | (b & 0xFF) << 8 | (a & 0xFF);
    }

    /**
     * Sums the remaining bytes, counting the first block from the read position and later blocks
     * in full, and stops at the first empty slot.
     */
    public boolean isAvailable(int size) {
        int available = 0;
        int position = currentPosition;
        for (byte[] block : fragments) {
            if (block == null) {
                break;
            }
            available += block.length - position;
            if (size <= available) {
                return true;
            }
            position = 0;
        }
        return false;
    }

    public void add(byte[] block) {
        if (fragmentCount == fragments.length) {
            fragments = Arrays.copyOf(fragments, fragments.length + 2);
        }
        fragments[fragmentCount++] = block;
    }

    private void popFragment() {
        int newCount = fragmentCount - 1;
        for (int i = 0; i < newCount; ++i) {
            fragments[i] = fragments[i + 1];
        }
        fragments[newCount] = null;
        fragmentCount = newCount;
        currentPosition = 0;
    }

    public void throwUnexpextedEnd() throws InformException {
        throw new InformException("Неожиданный конец данных");
    }

    protected abstract void warn(String message, Object argument);

    /**
     * Walks bytes from the read position across blocks on its own cursor, leaving the outer
     * position and queue untouched.
     */
    class MemoryIterator {

        int fragmentIndex = 0;
        int position = currentPosition;
        int absolutePosition = 0;

        boolean hasNext() {
            return (fragmentIndex < fragments.length && fragments[fragmentIndex] != null && position < fragments[fragmentIndex].length);
        }

        byte next() throws InformException {
            byte[] block = fragments[fragmentIndex];
            if (block == null) {
                throwUnexpextedEnd();
                return 0;
            }
            byte result = block[position++];
            ++absolutePosition;
            if (position == block.length) {
                position = 0;
                ++fragmentIndex;
            }
            return result;
        }
    }

    public byte[][] getFragments() {
        return fragments;
    }

    public int getFragmentCount() {
        return fragmentCount;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }
}
