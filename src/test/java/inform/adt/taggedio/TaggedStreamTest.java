package inform.adt.taggedio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TaggedStreamTest {

    @Test
    void roundTripShortAndLongTagsStringsAndSubStream() throws Exception {
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(sub);
        subWriter.putDouble(1, 12.5);
        subWriter.flush();

        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 7);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        out.putSignature();
        out.putInt32(10, -5);
        out.putRaw(11, big);
        out.putString(12, "Привет");
        out.putString(13, "日本");
        out.putUnicode(14, "ünï");
        // Written as a nested stream under tag 202 and read back below through getSubStreamReader.
        out.putRaw(202, sub);
        out.flush();

        byte[] bytes = data.toByteArray();
        assertEquals(bytes.length, data.size());
        // the 300-byte tag takes the long form: 0xFF, tag, 4-byte size
        int longTag = 8 + 6;
        assertEquals(0xFF, bytes[longTag] & 0xFF);
        assertEquals(11, bytes[longTag + 1]);
        // Low two bytes of the little-endian size: 300 is 0x012C, so 0x2C | 0x01 << 8.
        assertEquals(300, bytes[longTag + 2] & 0xFF | (bytes[longTag + 3] & 0xFF) << 8);

        TaggedReader in = new TaggedReader(bytes);
        in.getSignature();
        assertEquals(-5, in.getInt(10));
        assertArrayEquals(big, in.getRaw(11));
        assertEquals("Привет", in.getString(12));
        assertEquals("日本", in.getString(13));
        assertEquals("ünï", in.getUnicode(14));
        TaggedReader inner = in.getSubStreamReader();
        assertEquals(12.5, inner.getDouble(1));
        // The sub-stream holds only its one double, and nothing follows it in the outer stream.
        assertFalse(inner.next());
        assertFalse(in.next());
    }

    @Test
    void readFullyWaitsForShortReads() throws Exception {
        // as a socket may: at most two bytes per read
        LittleEndianDataInputStream in = new LittleEndianDataInputStream(new java.io.ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6}) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Caps every read at two bytes, so readFully of five bytes needs three reads.
                return super.read(b, off, Math.min(len, 2));
            }
        });
        byte[] all = new byte[5];
        in.readFully(all);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, all);
        // Only one byte is left for two, so readFully throws instead of returning a short buffer.
        assertThrows(java.io.EOFException.class, () -> in.readFully(new byte[2]));
    }

    @Test
    void sizeBeyondTheDataIsRefused() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        out.putRaw(11, new byte[300]);
        out.flush();
        // The 6-byte long-form header still claims 300 bytes, but only 94 bytes of data follow it.
        byte[] cut = Arrays.copyOf(data.toByteArray(), 100);
        // The reader refuses the size rather than reading past the end of the data.
        assertThrows(TaggedReaderSizeOverflowException.class, () -> new TaggedReader(cut).getRaw(11));
    }
}
