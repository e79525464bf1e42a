/*
 * Static hash and equality helpers for the double, long, int, byte-array and object keys used by
 * the tables, written so that a table's low bits (the ones kept by & mask) carry information from
 * the whole key.
 */
package inform.adt.collections;

public class Hashing {

    public final static double zero_double = (double) 0;

    public static int hash(double v) {
        // Folds the 64 raw bits into 32 by xoring the low and high halves, then mixes the result
        // as an int key.
        long k = Double.doubleToRawLongBits(v);
        return hash(((int)k) ^ ((int)(k >> 32)));
    }

    public static boolean equals(double a, double b) {
        // Raw-bit equality makes 0.0 and -0.0 different, and makes a NaN equal to any NaN with the
        // same bits.
        return Double.doubleToRawLongBits(a) == Double.doubleToRawLongBits(b);
    }

    public final static int zero_int = 0;

    public static int hash(long v) {
        return hash(((int)v) ^ ((int)(v >> 32)));
    }

    public static boolean equals(long a, long b) {
        return a == b;
    }

    public static int hash(int v) {
        int h = v;
        // Spreads the high bits down into the low bits, because callers keep only the low bits
        // through & mask.
        h ^= h >>> 20 ^ h >>> 12;
        return h ^ h >>> 7 ^ h >>> 4;
    }

    public static boolean equals(int a, int b) {
        return a == b;
    }

    public static int hash(byte[] v) {
        if (v == null) {
            return 0;
        }
        int h = 0;
        for (byte b : v) {
            // Shifts h left by 3, ORs in h >> 29 (which sign-extends), then xors in the
            // sign-extended byte; a null array hashes to 0.
            h = ((h << 3) | (h >> (32 - 3))) ^ b;
        }
        return h;
    }

    public final static Object zero_Object = null;

    public static int hash(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
