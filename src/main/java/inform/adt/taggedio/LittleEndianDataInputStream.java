/*
 * Implements DataInput over a stream and reads multi-byte values least significant byte first. It
 * adds readers for zero-terminated byte arrays, ANSI strings and UTF-16LE strings. Scalar reads
 * take one byte at a time from the wrapped stream. readChar, readLine and readUTF throw
 * UnsupportedOperationException.
 */
package inform.adt.taggedio;

import java.io.DataInput;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class LittleEndianDataInputStream
        extends FilterInputStream
        implements DataInput {

    private final InputStream inputStream;

    public LittleEndianDataInputStream(InputStream src) {
        super(src);
        inputStream = src;
    }

    /**
     * A zero or negative length returns 0 without touching the wrapped stream.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len > 0) {
            return in.read(b, off, len);
        }
        return 0;
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        // Reads until the whole buffer is filled; end of stream first throws EOFException.
        readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        // Bounds are checked before any byte is read, so a bad range consumes nothing.
        if (off < 0) {
            throw new IndexOutOfBoundsException("off");
        }
        if (len < 0) {
            throw new IndexOutOfBoundsException("len");
        }
        if (off + len > b.length) {
            throw new IndexOutOfBoundsException("off+len");
        }
        // Reads until len bytes arrive; end of stream first throws EOFException.
        int n = 0;
        while (n < len) {
            // Short reads are retried with the offset advanced past the bytes already received.
            int count = inputStream.read(b, off + n, len - n);
            if (count < 0) {
                throw new EOFException();
            }
            n += count;
        }
    }

    /**
     * Returns the count the wrapped stream reports as skipped, which may be below n.
     */
    @Override
    public int skipBytes(int n) throws IOException {
        return (int) inputStream.skip(n);
    }

    @Override
    public boolean readBoolean() throws IOException {
        int val = inputStream.read();
        if (val == -1) {
            throw new EOFException();
        }
        return val != 0;
    }

    @Override
    public byte readByte() throws IOException {
        int val = inputStream.read();
        if (val == -1) {
            throw new EOFException();
        }
        return (byte) (val & 0xFF);
    }

    @Override
    public int readUnsignedByte() throws IOException {
        int result = inputStream.read();
        if (result == -1) {
            throw new EOFException();
        }
        return result & 0xFF;
    }

    /**
     * Bytes 34 12 give 0x1234; the short cast takes the sign from the second byte.
     */
    @Override
    public short readShort() throws IOException {
        int a,  b;
        a = inputStream.read();
        b = inputStream.read();
        if (a == -1 || b == -1) {
            throw new EOFException();
        }
        return (short) (b << 8 | (a & 0xFF));
    }

    @Override
    public int readUnsignedShort() throws IOException {
        int a,  b;
        a = inputStream.read();
        b = inputStream.read();
        if (a == -1 || b == -1) {
            throw new EOFException();
        }
        return (b & 0xFF) << 8 | (a & 0xFF);
    }

    @Override
    public char readChar() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * All four bytes are read before the end check, so a truncated value still consumes what was
     * available. Bytes 01 00 00 00 give 1.
     */
    @Override
    public int readInt() throws IOException {
        int a,  b,  c,  d;
        a = inputStream.read();
        b = inputStream.read();
        c = inputStream.read();
        d = inputStream.read();

        if (a == -1 || b == -1 || c == -1 || d == -1) {
            throw new EOFException();
        }

        return d << 24 | (c & 0xFF) << 16 | (b & 0xFF) << 8 | (a & 0xFF);
    }

    /**
     * Assembled in a long, so FF FF FF FF gives 4294967295 rather than -1.
     */
    public long readUnsignedInt() throws IOException {
        int a,  b,  c,  d;
        a = inputStream.read();
        b = inputStream.read();
        c = inputStream.read();
        d = inputStream.read();
        if (a == -1 || b == -1 || c == -1 || d == -1) {
            throw new EOFException();
        }
        return ((long) d & 0xFFL) << 24 | ((long) c & 0xFFL) << 16 | ((long) b & 0xFFL) << 8 | ((long) a & 0xFFL);
    }

    /**
     * The eighth byte read is the most significant.
     */
    @Override
    public long readLong() throws IOException {
        int a,  b,  c,  d,  e,  f,  g,  h;

        a = inputStream.read();
        b = inputStream.read();
        c = inputStream.read();
        d = inputStream.read();
        e = inputStream.read();
        f = inputStream.read();
        g = inputStream.read();
        h = inputStream.read();

        if (a == -1 || b == -1 || c == -1 || d == -1 || e == -1 || f == -1 || g == -1 || h == -1) {
            throw new EOFException();
        }
        return ((long) h & 0xFFL) << 56 | ((long) g & 0xFFL) << 48 | ((long) f & 0xFFL) << 40 | ((long) e & 0xFFL) << 32
                | ((long) d & 0xFFL) << 24 | ((long) c & 0xFFL) << 16 | ((long) b & 0xFFL) << 8 | ((long) a & 0xFFL);
    }

    /**
     * Reinterprets the bits of a little-endian int.
     */
    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Reinterprets the bits of a little-endian long.
     */
    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public String readLine() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String readUTF() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Reads bytes up to a zero byte, which is consumed but not returned; the buffer starts at 16
     * bytes and doubles when full. The result is trimmed to its length, except when it exactly
     * fills the buffer, which is then returned as is. End of stream before the terminator throws
     * EOFException.
     */
    public byte[] readNTB() throws IOException {
        final int BUFFER_SIZE = 16;
        byte[] bytes = new byte[BUFFER_SIZE];
        byte b;
        int length = 0;
        while ((b = readByte()) != 0) {
            if (length == bytes.length) {
                bytes = Arrays.copyOf(bytes, length * 2);
            }
            bytes[length++] = b;
        }
        if (length == bytes.length) {
            return bytes;
        }
        return Arrays.copyOf(bytes, length);
    }

    /**
     * Same scan as readNTB, decoded with the ANSI charset from TaggedWriter.
     */
    public String readAnsi() throws IOException {
        final int BUFFER_SIZE = 16;
        byte[] bytes = new byte[BUFFER_SIZE];
        byte b;
        int length = 0;
        while ((b = readByte()) != 0) {
            if (length == bytes.length) {
                bytes = Arrays.copyOf(bytes, length * 2);
            }
            bytes[length++] = b;
        }
        return new String(bytes, 0, length, TaggedWriter.ANSI);
    }

    /**
     * Reads two-byte units until both bytes of a unit are zero; a unit with only one zero byte is
     * kept. Capacity stays even as it doubles, so each two-byte append fits after the single
     * check. The result is decoded as UTF-16LE.
     */
    public String readUnicode() throws IOException {
        final int BUFFER_SIZE = 16;
        byte[] bytes = new byte[BUFFER_SIZE];
        int length = 0;
        while (true) {
            byte b1 = readByte();
            byte b2 = readByte();
            if (b1 == 0 && b2 == 0) {
                break;
            }
            if (length == bytes.length) {
                bytes = Arrays.copyOf(bytes, length * 2);
            }
            bytes[length++] = b1;
            bytes[length++] = b2;
        }
        return new String(bytes, 0, length, TaggedWriter.UTF16LE);
    }
}
