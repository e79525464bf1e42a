/*
 * Reads and writes big-endian integers and floating-point values in byte arrays at a given offset,
 * with the most significant byte first. The setters build wide values from narrow ones: setLong
 * calls setInteger twice, and setInteger calls setShort twice.
 */
package inform.adt;

/**
 * Big endian byte/value binary conversion.
 */
public class BigEndian {

    public static short getShort(byte[] buf, int offset) {
        // The low byte is masked so its sign bit does not spread into the high byte. For example,
        // the bytes 0x12, 0x34 give 0x1234.
        return (short) ((buf[offset] << 8) | (buf[offset + 1] & 0xff));
    }

    public static int getInt(byte[] buf, int offset) {
        int a = buf[offset], b = buf[offset + 1], c = buf[offset + 2], d = buf[offset + 3];
        // The top byte needs no mask, because shifting it left by 24 pushes any sign-extension
        // bits out of the int.
        return (a << 24) | ((b & 0xff) << 16) | ((c & 0xff) << 8) | (d & 0xff);
    }

    public static long getLong(byte[] buf, int offset) {
        int a = buf[offset + 0], b = buf[offset + 1], c = buf[offset + 2], d = buf[offset + 3],
            e = buf[offset + 4], f = buf[offset + 5], g = buf[offset + 6], h = buf[offset + 7];
        // Every byte is masked before widening to long, since an unmasked negative byte would fill
        // the upper bits with ones.
        return ((long) (a & 0xff) << 56) | ((long) (b & 0xff) << 48) | ((long) (c & 0xff) << 40) | ((long) (d & 0xff) << 32) |
               ((long) (e & 0xff) << 24) | ((long) (f & 0xff) << 16) | ((long) (g & 0xff) << 8) | (long) (h & 0xff);
    }

    public static float getFloat(byte[] buf, int offset) {
        return Float.intBitsToFloat(getInt(buf, offset));
    }

    public static double getDouble(byte[] buf, int offset) {
        return Double.longBitsToDouble(getLong(buf, offset));
    }

    public static void setShort(short val, byte[] buf, int offset) {
        buf[offset++] = (byte) ((val >> 8) & 0xff);
        buf[offset++] = (byte) (val >> 0 & 0xff);
    }

    public static void setInteger(int val, byte[] buf, int offset) {
        setShort((short) (val >> 16), buf, offset + 0);
        // For example, 0x01020304 is written as 01 02 03 04: the high half goes to offset and the
        // low half to offset + 2.
        setShort((short) (val >> 0), buf, offset + 2);
    }

    public static void setLong(long val, byte[] buf, int offset) {
        setInteger((int) (val >> 32), buf, offset + 0);
        setInteger((int) (val >> 0), buf, offset + 4);
    }
}
