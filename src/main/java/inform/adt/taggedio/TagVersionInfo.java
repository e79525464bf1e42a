/*
 * Packs a version into one number, with major in bits 24 to 31, minor in 16 to 23 and release in
 * the low 16 bits, so versions compare as plain numbers. Static helpers convert between that
 * number, dotted text and a little-endian binary of four ints. Instances wrap one such number with
 * getters, setters and comparisons.
 */
package inform.adt.taggedio;

import inform.adt.LittleEndian;

public class TagVersionInfo {

    public static final long SHA256_PHX_CLIENT_VERSION = toNumber(5, 2, 1124);
    public static final long SHA256_RE_CLIENT_VERSION = toNumber(6, 0, 746);
    static final int TWO_NUMBER_VERSION_MAJOR = 6;

    public static byte[] getBinary(int major, int minor, int release) {
        int[] v = {major, minor, release, 0};
        return LittleEndian.intArrayToBinary(v, v.length);
    }

    public static byte[] getBinary(int major, int minor, int release, int update) {
        int[] v = {major, minor, release, update};
        return LittleEndian.intArrayToBinary(v, v.length);
    }

    /**
     * Example: 5, 2, 1124 gives 5<<24 | 2<<16 | 1124 = 84018276.
     */
    public static long toNumber(long major, long minor, long release) {
        return (major << 24 | (minor << 16) | release) & 0xFFFFFFFF;
    }

    public static String toString(long version) {
        return toString((int) ((version >> 24) & 0xFFL), (int) ((version >> 16) & 0xFFL), (int) (version & 0xFFFFL));
    }

    /**
     * From major 6 on, a zero minor is left out: 6, 0, 746 prints as 6.746, while 5, 2, 1124
     * prints as 5.2.1124.
     */
    public static String toString(int major, int minor, int release) {
        if (major >= TWO_NUMBER_VERSION_MAJOR && minor == 0) {
            return major + "." + release;
        }
        return major + "." + minor + "." + release;
    }

    /**
     * Two parts are read as major.release with minor 0, matching toString; otherwise the first
     * three parts are used. A non-numeric part makes Integer.parseInt throw.
     */
    public static long fromString(String version) {
        String[] s = version.split("\\.");
        if (s == null || s.length == 0) {
            return 0;
        } else if (s.length == 2) {
            return toNumber(
                    Integer.parseInt(s[0]),
                    0,
                    Integer.parseInt(s[1]));
        } else {
            return toNumber(
                    Integer.parseInt(s[0]),
                    Integer.parseInt(s[1]),
                    Integer.parseInt(s[2]));
        }
    }

    public TagVersionInfo() {
        version = 0;
    }

    protected TagVersionInfo(long versionNumber) {
        version = versionNumber;
    }

    public TagVersionInfo(TagVersionInfo v) {
        version = v.version;
    }

    public TagVersionInfo(long major, long minor, long release) {
        version = toNumber(major, minor, release);
    }

    public void clear() {
        version = 0;
    }

    public void assign(TagVersionInfo v) {
        version = v.version;
    }

    public void set(long major, long minor, long release) {
        version = toNumber(major, minor, release);
    }

    /**
     * Uses the first three ints of the binary and ignores the fourth, the update number.
     */
    public void setBinary(byte[] binary) {
        int[] v = LittleEndian.toIntArray(binary);
        version = toNumber(v[0], v[1], v[2]);
    }

    /**
     * The fourth int is always written as 0.
     */
    public byte[] getBinary() {
        int[] v = {getMajor(), getMinor(), getRelease(), 0};
        return LittleEndian.intArrayToBinary(v, v.length);
    }

    public long toNumber() {
        return version;
    }

    public void setNumber(long number) {
        version = number;
    }

    public int getMajor() {
        return (int) ((version >> 24) & 0xFFL);
    }

    public int getMinor() {
        return (int) ((version >> 16) & 0xFFL);

    }

    public int getRelease() {
        return (int) (version & 0xFFFF);

    }

    public boolean equals(TagVersionInfo v) {
        return (version == v.version);
    }

    /**
     * Equal only to another TagVersionInfo holding the same number, consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof TagVersionInfo) && equals((TagVersionInfo) obj);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 41 * hash + (int) (this.version ^ (this.version >>> 32));
        return hash;
    }

    /**
     * Compares the packed numbers, so 5.2.1124 is less than 6.746.
     */
    public boolean lessThen(TagVersionInfo v) {
        return version < v.version;
    }

    @Override
    public String toString() {
        return toString(getMajor(), getMinor(), getRelease());
    }

    /**
     * Orders by the packed number, as lessThen does.
     */
    public static int compare(TagVersionInfo v1, TagVersionInfo v2) {
        return Long.compare(v1.version, v2.version);
    }
    protected long version;
}
