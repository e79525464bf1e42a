/*
 * Writes Java primitives and strings to the wrapped stream low byte first, so each multi-byte
 * value comes out reversed from java.io.DataOutputStream. The wider writers build on the narrower
 * ones: writeChar uses writeShort, writeLong uses two writeInt calls, and floats and doubles go
 * through their raw bits. With.toBytes runs a writer against an in-memory buffer and returns the
 * bytes it produced.
 */
package inform.adt.taggedio;

import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DataOutput with little-endian byte order, the mirror of LittleEndianDataInputStream; writeUTF
 * writes the string as UTF-16LE code units with no length and no terminator.
 */
public class LittleEndianDataOutputStream
        extends FilterOutputStream
        implements DataOutput {

    public LittleEndianDataOutputStream(OutputStream dst) {
        super(dst);
    }

    /**
     * Fills a stream through write(DataOutput); toBytes gives what it wrote.
     */
    public static abstract class With {

        public abstract void write(DataOutput stream) throws Throwable;

        public static byte[] toBytes(With writer) throws Throwable {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(bytes);
            writer.write(stream);
            stream.flush();
            return bytes.toByteArray();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Passes the whole range on in one call; FilterOutputStream's own version would write it
        // one byte at a time.
        out.write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        out.write(v ? 1 : 0);
    }

    @Override
    public void writeByte(int v) throws IOException {
        out.write(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        // out.write keeps only the low 8 bits of its argument, so 0x1234 is written as 0x34, 0x12.
        out.write(v);
        out.write(v >>> 8);
    }

    @Override
    public void writeChar(int v) throws IOException {
        writeShort(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    /**
     * Writes the low 32 bits, as readUnsignedInt reads them back.
     */
    public void writeUnsignedInt(long v) throws IOException {
        writeInt((int) v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        // Low half first, then high half: 0x0102030405060708L is written as 08 07 06 05 04 03 02
        // 01.
        writeInt((int) v);
        writeInt((int) (v >>> 32));
    }

    @Override
    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    @Override
    public void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    @Override
    public void writeBytes(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Only the low byte of each char is written, so a character above 0xFF loses its high
            // byte.
            out.write(s.charAt(i));
        }
    }

    @Override
    public void writeChars(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            writeChar(s.charAt(i));
        }
    }

    @Override
    public void writeUTF(String s) throws IOException {
        // For well-formed strings the bytes match writeChars, two per char, but they go out in one
        // write call.
        write(s.getBytes(TaggedWriter.UTF16LE));
    }

    public void writeUTF8(String s) throws IOException {
        write(s.getBytes(TaggedWriter.UTF8));
    }
}
