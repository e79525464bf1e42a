/*
 * Holds a growable byte buffer with a cursor and exposes it to scripts through the tagged methods.
 * Reads check the remaining bytes against size and throw EOFException when too few remain. Writes
 * grow the array through ensureCapacity and then set size to the new position, so every write ends
 * the content at the cursor. Multi-byte values use the byte order in isBigEndian, read at each
 * call. Content also moves in and out through streams, files, Base64, inflate and the BinaryReader
 * read method, all sharing the same buff, size and position.
 */
package inform.agent.scripts;

import inform.adt.BigEndian;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.common.Base64BinString;
import inform.common.Empty;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import org.mozilla.javascript.Context;

public class BinaryObject extends SmartScriptableObject implements FileSystemLibrary.BinaryReader {

    /**
     * The backing array. Its length is the capacity and may exceed size, and the bytes past size
     * are spare.
     */
    private byte[] buff;
    private int size;
    /**
     * The cursor shared by reads and writes. seek stores any value as given.
     */
    private int position;
    private boolean isBigEndian;

    /**
     * Wraps the given array directly, without copying, and takes its whole length as size.
     */
    private BinaryObject(byte[] buff, boolean isBigEndian) {
        assert buff != null;
        this.buff = buff;
        this.isBigEndian = isBigEndian;
        this.size = buff.length;
    }

    /**
     * A null array becomes an empty buffer.
     */
    public BinaryObject(byte[] buff) {
        this((buff == null) ? Empty.byteArray : buff, false);
    }

    public BinaryObject() {
        this(Empty.byteArray, false);
    }

    /**
     * Returns the backing array itself, which may be longer than getSize.
     */
    public byte[] getInternalBuffer() {
        return buff;
    }

    @PropertyTag
    public boolean getEof() {
        return getPos() >= getSize();
    }

    @PropertyTag
    public int getSize() {
        return size;
    }

    @PropertyTag
    public int getPos() {
        return position;
    }

    @FunctionTag
    public void seek(int value) {
        position = value;
    }

    @PropertyTag
    public boolean getIsBigEndian() {
        return isBigEndian;
    }

    public void setIsBigEndian(boolean value) {
        isBigEndian = value;
    }

    @FunctionTag
    public void clear() {
        // Swaps in an empty array, so capacity is regrown on the next write.
        buff = Empty.byteArray;
        size = position = 0;
    }

    @FunctionTag
    public int readByte() throws IOException {
        if (getSize() - getPos() < Byte.BYTES) {
            throw new EOFException();
        }
        // The value must be converted to unsigned form from signed
        return buff[position++] & 0xFF;
    }

    @FunctionTag
    public void writeByte(int _byte) {
        ensureCapacity(position + Byte.BYTES);
        buff[position] = (byte) _byte;
        // Setting size to the cursor cuts off later bytes: with size 10, seek(2) followed by
        // writeByte leaves size 3.
        size = ++position;
    }

    @FunctionTag
    public short readInt16() throws IOException {
        if (getSize() - getPos() < Short.BYTES) {
            throw new EOFException();
        }
        // Byte order is read on each call, so calling setIsBigEndian between reads changes how the
        // next value is decoded.
        short r = isBigEndian
                ? BigEndian.getShort(buff, position)
                : LittleEndian.getShort(buff, position);

        position += Short.BYTES;
        return r;
    }

    @FunctionTag
    public void writeInt16(int short_) {
        ensureCapacity(position + Short.BYTES);
        if (isBigEndian) {
            BigEndian.setShort((short) short_, buff, position);
        } else {
            LittleEndian.setShort((short) short_, buff, position);
        }
        size = position += Short.BYTES;
    }

    @FunctionTag
    public int readInt32() throws IOException {
        if (getSize() - getPos() < Integer.BYTES) {
            throw new EOFException();
        }
        int r = isBigEndian
                ? BigEndian.getInt(buff, position)
                : LittleEndian.getInt(buff, position);

        position += Integer.BYTES;
        return r;
    }

    @FunctionTag
    public void writeInt32(int integer) {
        ensureCapacity(position + Integer.BYTES);
        if (isBigEndian) {
            BigEndian.setInteger(integer, buff, position);
        } else {
            LittleEndian.setInteger(integer, buff, position);
        }
        size = position += Integer.BYTES;
    }

    @FunctionTag
    public long readInt64() throws IOException {
        if (getSize() - getPos() < Long.BYTES) {
            throw new EOFException();
        }
        long r = isBigEndian
                ? BigEndian.getLong(buff, position)
                : LittleEndian.getLong(buff, position);

        position += Long.BYTES;
        return r;
    }

    /**
     * Takes a double because script numbers arrive that way. The cast drops any fraction, and
     * values beyond the long range clamp to its limits.
     */
    @FunctionTag
    public void writeInt64(double integer) {
        ensureCapacity(position + Long.BYTES);
        if (isBigEndian) {
            BigEndian.setLong((long) integer, buff, position);
        } else {
            LittleEndian.setLong((long) integer, buff, position);
        }
        size = position += Long.BYTES;
    }

    @FunctionTag
    public long readUInt32() throws IOException {
        // The mask gives the value as unsigned, so bytes FF FF FF FF read as 4294967295 instead of
        // -1.
        return readInt32() & 0xffffffffL;
    }

    @FunctionTag
    public void writeUInt32(int integer) {
        writeInt32(integer);
    }

    @FunctionTag
    public float readSingle() throws IOException {
        return Float.intBitsToFloat(readInt32());
    }

    @FunctionTag
    public void writeSingle(double value) {
        // The value is narrowed to float first, so precision beyond float is lost.
        writeInt32(Float.floatToRawIntBits((float) value));
    }

    @FunctionTag
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readInt64());
    }

    @FunctionTag
    public void writeDouble(double value) {
        // Raw bits keep the exact double, NaN bit patterns included.
        long bits = Double.doubleToRawLongBits(value);
        ensureCapacity(position + Long.BYTES);
        if (isBigEndian) {
            BigEndian.setLong(bits, buff, position);
        } else {
            LittleEndian.setLong(bits, buff, position);
        }
        size = position += Long.BYTES;
    }

    /**
     * Grows to twice plus one until large enough, keeping the old bytes and never shrinking. From
     * an empty array, a need of 4096 passes through 1, 3, 7 and so on up to 4095, and settles at
     * 8191.
     */
    private void ensureCapacity(int capacity) {
        if (buff.length >= capacity) {
            return;
        }
        int nc = buff.length;
        do {
            nc = nc * 2 + 1;
        } while (nc < capacity);
        buff = Arrays.copyOf(buff, nc);
    }

    @FunctionTag
    public void loadFromStream(Object stream) throws IOException {
        // Context.jsToJava turns the script value into the InputStream. The stream is left open
        // for the caller.
        InputStream in = (InputStream) Context.jsToJava(stream, InputStream.class);
        position = 0;
        int p = 0;
        for (;;) {
            // Replaces the content from offset 0, keeping at least 4096 free bytes before each
            // read and stopping at end of stream.
            ensureCapacity(p + 4096);
            int r = in.read(buff, p, buff.length - p);
            if (r < 0) {
                break;
            }
            p += r;
        }
        size = p;
    }

    @FunctionTag
    public void saveToStream(Object stream) throws IOException {
        OutputStream out = (OutputStream) Context.jsToJava(stream, OutputStream.class);
        // Writes size bytes and leaves the cursor where it is.
        out.write(buff, 0, size);
    }

    @FunctionTag
    public void loadFromFile(String fid) throws IOException, InformException {
        // The path is resolved through Core.mountfs. try-with-resources closes the file, which
        // loadFromStream itself does not do.
        try (FileInputStream fin = new FileInputStream(Core.mountfs.resolve(new java.io.File(fid)))) {
            loadFromStream(fin);
        }
    }

    @FunctionTag
    public void saveToFile(String fid) throws IOException {
        try (FileOutputStream fout = new FileOutputStream(Core.mountfs.resolve(new java.io.File(fid)))) {
            saveToStream(fout);
        }
    }

    @FunctionTag
    public String toBase64(Object options) {
        return Base64BinString.Encode(buff, size);
    }

    public byte[] toByteArray() {
        // Returns the backing array itself when it is exactly full, and otherwise a trimmed copy,
        // so a caller may or may not share storage with this object.
        return (size == buff.length) ? buff : Arrays.copyOf(buff, size);
    }

    @Override
    public String getClassName() {
        return "BinaryObject";
    }

    @FunctionTag
    @Override
    public boolean equals(Object o) {
        // Only the first size bytes count. The cursor, byte order and spare capacity are ignored.
        if (o instanceof BinaryObject) {
            BinaryObject bin = (BinaryObject) o;
            if (size != bin.size) {
                return false;
            }
            int length = size;
            byte[] mine = buff;
            byte[] theirs = bin.buff;
            for (int i = 0; i < length; ++i) {
                if (mine[i] != theirs[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @FunctionTag
    public boolean isEqual(Object o) {
        return equals(o);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Copies up to length bytes from the cursor and advances it. When nothing is left it
        // returns -1, and it does the same for a zero-length request.
        int r = Math.min(size - position, length);
        if (r == 0) {
            return -1;
        }
        System.arraycopy(buff, position, buffer, offset, r);
        position += r;
        return r;
    }

    /**
     * Unpacks the inflate buffer to the BinaryObject.
     *
     * @return {BinaryObject} inflated object.
     * @throws IOException When converting the object
     */
    @FunctionTag
    public Object inflate() throws IOException {
        // Decompresses the whole content regardless of the cursor, as a zlib stream, since
        // InflaterInputStream uses a default Inflater. The result is a new little-endian object,
        // and this one is left unchanged.
        InputStream input = toInputStream(this);
        final ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        try (InflaterInputStream compression = new InflaterInputStream(input)) {
            byte[] buffer = new byte[4096];
            int length = 0;
            do {
                length = compression.read(buffer, 0, buffer.length);
                if (length > 0) {
                    inflated.write(buffer, 0, length);
                }
            } while (length >= 0);
        }
        inflated.flush();
        return new BinaryObject(inflated.toByteArray());
    }

    /**
     * The stream reads the first size bytes of the shared array, starting at 0 whatever the
     * cursor.
     */
    public static java.io.InputStream toInputStream(BinaryObject obj) {
        return new java.io.ByteArrayInputStream(obj.buff, 0, obj.size);
    }
}
