/*
 * Reads and writes primitive numbers in little-endian byte order, with the least significant byte
 * at the lowest offset, over plain byte arrays. The get methods build a value from consecutive
 * bytes starting at an offset. The set methods and the *ToBinary methods lay a value out the same
 * way, so a value written by setInteger or intToBinary reads back unchanged through getInt.
 * Floating-point values travel as their raw IEEE bit patterns through the int and long routines.
 * No method checks bounds, so an offset too close to the end raises
 * ArrayIndexOutOfBoundsException.
 */
package inform.adt;

import inform.adt.collections.Cursor;

import java.util.Iterator;

/**
 * Support for converting little-endian binary byte arrays to big-endian data elements, and vice-versa
 */
public class LittleEndian {
    
    public static byte getByte(byte[] buf, int offset) {
        return (byte) (buf[offset] & 0xFF);
    } 
    
    /**
     * The high byte is left unmasked so its sign extends into the result; bytes {0x34, 0x12} give
     * 0x1234 and bytes {0x00, 0x80} give -32768.
     */
    public static short getShort(byte[] buf, int offset) {
        return (short) ( (buf[offset+1] << 8) | (buf[offset] & 0xFF) );
    }
    
    /**
     * Only the top byte is left unmasked, because shifting it by 24 puts its sign bit in place
     * anyway; the other three are masked so their sign extension cannot overwrite higher bits.
     */
    public static int getInt(byte[] buf, int offset) {
        return (buf[offset+3]<<24) | ((buf[offset+2]&0xff) << 16) | ((buf[offset+1]&0xff) << 8) | (buf[offset]&0xff);
    }
    
    /**
     * Masking the top byte as a long keeps the result non-negative, in the range 0 to 4294967295;
     * four 0xFF bytes give 4294967295 here, where getInt gives -1.
     */
    public static long getUInt(byte[] buf, int offset) {
        return (buf[offset+3]&0xffL) << 24 | (buf[offset+2]&0xff) << 16 | (buf[offset+1]&0xff) << 8 | (buf[offset]&0xff);
    }
    
    /**
     * Every byte is widened to long before shifting, because an int shift count of 32 or more
     * would wrap modulo 32.
     */
    public static long getLong(byte[] buf, int offset) {
        return (buf[offset+7]&0xffL) << 56 | 
               (buf[offset+6]&0xffL) << 48 | 
               (buf[offset+5]&0xffL) << 40 | 
               (buf[offset+4]&0xffL) << 32 | 
               (buf[offset+3]&0xffL) << 24 | 
               (buf[offset+2]&0xffL) << 16 | 
               (buf[offset+1]&0xffL) <<  8 | 
               (buf[offset]&0xffL);
    }
    
    public static float getFloat(byte[] buf, int offset) {
        return Float.intBitsToFloat(getInt(buf,offset));
    }
    
    public static double getDouble(byte[] buf, int offset) {
        return Double.longBitsToDouble(getLong(buf,offset));
    }
    
    /**
     * Reads buf.length/4 ints from consecutive offsets and ignores any trailing remainder, so 10
     * bytes give two ints, read from offsets 0 and 4.
     */
    public static int[] toIntArray(byte[] buf) {
        int[] result = new int[buf.length/4];
        for (int index = 0, offset=0; index < result.length && offset < buf.length; offset+=4, index++) {
            result[index] = getInt(buf,offset);
        }
        return result;
    }
    
    /**
     * Same scheme in 8-byte steps; 20 bytes give two doubles and the last 4 bytes are dropped.
     */
    public static double[] toDoubleArray(byte[] buf) {
        double[] result = new double[buf.length/8];
        for (int index = 0, offset=0; index < result.length && offset < buf.length; offset+=8, index++) {
            result[index] = getDouble(buf,offset);
        }
        return result;
    }
    
    /**
     * Writes the first size elements as 4 bytes each into a new array of size*4 bytes; a size
     * larger than array.length throws. The top-byte mask yields a negative int when bit 31 is set,
     * and the arithmetic shift then sign-extends, but the byte cast keeps only the low 8 bits, so
     * the stored byte is still correct.
     */
    public static byte[] intArrayToBinary(int[] array, int size) {
        byte[] result = new byte[size*32/8];
        int val, count=0;
        for ( int index = 0; index < size; index++ ) {
            val = array[index];
            result[count++] = (byte)(val & 0xFF);          // LSB
            result[count++] = (byte)( (val & 0xFF00) >> 8);
            result[count++] = (byte)( (val & 0xFF0000) >> 16);
            result[count++] = (byte)( (val & 0xFF000000) >> 24); // MSB
        }
        return result;
    }
    
    /**
     * Each double is split into its low 32 bits, written first, and its high 32 bits, each half
     * least significant byte first, which gives the same 8-byte layout as setDouble.
     */
    public static byte[] doubleArrayToBinary(double[] array, int size) {
        byte[] result = new byte[size*Double.SIZE/8];
        long bits;
        int val, count=0;
        for ( int index = 0; index < size; index++ ) {
            bits = Double.doubleToLongBits( array[index] );
            val = (int)bits;
            result[count++] = (byte)(val & 0xFF);          // LSB
            result[count++] = (byte)( (val & 0xFF00) >> 8);
            result[count++] = (byte)( (val & 0xFF0000) >> 16);
            result[count++] = (byte)( (val & 0xFF000000) >> 24); // MSB
            val = (int)(bits >> 32);
            result[count++] = (byte)(val & 0xFF);          // LSB
            result[count++] = (byte)( (val & 0xFF00) >> 8);
            result[count++] = (byte)( (val & 0xFF0000) >> 16);
            result[count++] = (byte)( (val & 0xFF000000) >> 24); // MSB
        }
        return result;
    }
    
    public static byte[] doubleArrayToBinary(double[] array) {
        return doubleArrayToBinary(array,array.length);
    }
    
    /**
     * The result always holds size*8 bytes; if the iterator runs out first, the slots for the
     * missing values stay zero, which decodes as 0.0.
     */
    public static byte[] doubleIteratorToBinary(Iterator<Double> it, int size) {
        byte[] result = new byte[size*Double.SIZE/8];
        long bits;
        int val, count=0;
        for ( int index = 0; index < size && it.hasNext(); index++ ) {
            bits = Double.doubleToLongBits( it.next() );
            val = (int)bits;
            result[count++] = (byte)(val & 0xFF);          // LSB
            result[count++] = (byte)( (val & 0xFF00) >> 8);
            result[count++] = (byte)( (val & 0xFF0000) >> 16);
            result[count++] = (byte)( (val & 0xFF000000) >> 24); // MSB
            val = (int)(bits >> 32);
            result[count++] = (byte)(val & 0xFF);          // LSB
            result[count++] = (byte)( (val & 0xFF00) >> 8);
            result[count++] = (byte)( (val & 0xFF0000) >> 16);
            result[count++] = (byte)( (val & 0xFF000000) >> 24); // MSB
        }
        return result;
    }

    /** Translate a double cursor into binary data. The cursor value must be positioned to be retrieved via its value member.
     */
    public static byte[] doubleCursorToBinary(Iterator<? extends Cursor.Double> it, int size) {
        // Same layout as doubleIteratorToBinary, taking the value field of each element returned
        // by next().
        byte[] result = new byte[size*Double.SIZE/8];
        long bits;
        int val, count=0;
        for ( int index = 0; index < size && it.hasNext(); index++ ) {
            bits = Double.doubleToLongBits( it.next().value );
            val = (int)bits;
            result[count++] = (byte)(val & 0xFF);          // LSB
            result[count++] = (byte)( (val & 0xFF00) >> 8);
            result[count++] = (byte)( (val & 0xFF0000) >> 16);
            result[count++] = (byte)( (val & 0xFF000000) >> 24); // MSB
            val = (int)(bits >> 32);
            result[count++] = (byte)(val & 0xFF);          // LSB
            result[count++] = (byte)( (val & 0xFF00) >> 8);
            result[count++] = (byte)( (val & 0xFF0000) >> 16);
            result[count++] = (byte)( (val & 0xFF000000) >> 24); // MSB
        }
        return result;
    }

    /**
     * Returns the raw double bits as 8 bytes, least significant first.
     */
    public static byte[] doubleToBinary(double val) {
        return longToBinary( Double.doubleToLongBits(val) );
    }
    
    public static byte[] intToBinary(int val) {
        return new byte[] {
            (byte)(val & 0xFF),          // LSB
            (byte)( (val & 0xFF00) >> 8),
            (byte)( (val & 0xFF0000) >> 16),
            (byte)( (val & 0xFF000000) >> 24) // MSB
        };
    }

    public static byte[] longToBinary(long val) {
        return new byte[] {
            (byte)(val & 0xFF),          // LSB
            (byte)( (val & 0xFF00) >>> 8 ),
            (byte)( (val & 0xFF0000) >>> 16 ),
            (byte)( (val & 0xFF000000) >>> 24 ),
            (byte)( (val & 0xFF00000000L) >>> 32 ),
            (byte)( (val & 0xFF0000000000L) >>> 40 ),
            (byte)( (val & 0xFF000000000000L) >>> 48 ),
            (byte)( (val & 0xFF00000000000000L) >>> 56 ) // MSB
        };
    }

    /**
     * Writes 8 bytes into buf from offset through offset+7, in the order getDouble reads them
     * back.
     */
    public static void setDouble(double val, byte[] buf, int offset) {
        int index = offset;
        long bytes = Double.doubleToLongBits(val);
        buf[index++] = (byte)(bytes & 0xFF);
        buf[index++] = (byte)( (bytes & 0xFF00) >>> 8 );
        buf[index++] = (byte)( (bytes & 0xFF0000) >>> 16 );
        buf[index++] = (byte)( (bytes & 0xFF000000) >>> 24 );
        buf[index++] = (byte)( (bytes & 0xFF00000000L) >>> 32 );
        buf[index++] = (byte)( (bytes & 0xFF0000000000L) >>> 40 );
        buf[index++] = (byte)( (bytes & 0xFF000000000000L) >>> 48 );
        buf[index++] = (byte)( (bytes & 0xFF00000000000000L) >>> 56 ); // MSB
    }
    
    public static void setByte(byte val, byte[] buf, int offset) {
        buf[offset] = val;
    }
    
    /**
     * Writes two bytes, low byte first, so getShort at the same offset returns val.
     */
    public static void setShort(short val, byte[] buf, int offset) {
        int index = offset;
        buf[index++] = (byte)(val & 0xFF);          // LSB
        buf[index] = (byte)( (val & 0xFF00) >>> 8 );
    }
    
    /**
     * Fills offset through offset+3; for example, setInteger(-2, buf, 0) stores FE FF FF FF.
     */
    public static void setInteger(int val, byte[] buf, int offset) {
        int index = offset;
        buf[index++] = (byte)(val & 0xFF);          // LSB
        buf[index++] = (byte)( (val & 0xFF00) >>> 8 );
        buf[index++] = (byte)( (val & 0xFF0000) >>> 16 );
        buf[index] = (byte)( (val & 0xFF000000) >>> 24 ); // MSB
    }
    
    /**
     * Fills offset through offset+7, low byte first, matching getLong.
     */
    public static void setLong(long val, byte[] buf, int offset) {
        int index = offset;
        buf[index++] = (byte)(val & 0xFF);          // LSB
        buf[index++] = (byte)( (val & 0xFF00) >>> 8 );
        buf[index++] = (byte)( (val & 0xFF0000) >>> 16 );
        buf[index++] = (byte)( (val & 0xFF000000) >>> 24 );
        buf[index++] = (byte)( (val & 0xFF00000000L ) >>> 32 );
        buf[index++] = (byte)( (val & 0xFF0000000000L ) >>> 40 );
        buf[index++] = (byte)( (val & 0xFF000000000000L ) >>> 48 );
        buf[index] = (byte) ((val & 0xFF00000000000000L ) >>> 56 ); // MSB
    }
    
}
