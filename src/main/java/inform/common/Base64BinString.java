package inform.common;

import java.util.Arrays;
import java.util.Base64;

/**
 * Binary data as Base64 text (standard alphabet, padded, no line breaks); null stays null.
 */
public final class Base64BinString {

    public static String Encode(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    /**
     * Encodes the first size bytes of data.
     */
    public static String Encode(byte[] data, int size) {
        return data == null ? null : Encode(size == data.length ? data : Arrays.copyOf(data, size));
    }

    /**
     * Line breaks and other characters outside the alphabet are skipped.
     */
    public static byte[] Decode(String text) {
        return text == null ? null : Base64.getMimeDecoder().decode(text);
    }

    private Base64BinString() {
    }
}
