/*
 * Static string helpers: comparisons that treat null, and in some methods the empty string, as
 * equal; case and prefix tests; stripping matching quotes; hex encoding of bytes; substring search
 * in char arrays; and JSON string escaping. The methods share no state beyond the hex digit table.
 */
package inform.adt;

import java.util.Arrays;

@SuppressWarnings ("UnusedDeclaration")
public class Strings {
    public enum WordCase {
        Nominative,
        Genivive
    }

    // A null wc throws NullPointerException from the switch; the two constants never reach the "_"
    // branch.
    public static String suffix(WordCase wc, String nominativeSuffix, String genitiveSuffix) {
        switch (wc) {
            case Nominative:
                return nominativeSuffix;
            case Genivive:
                return genitiveSuffix;
            default:
                return "_";
        }
    }

    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    // Null and the empty string count as equal here, e.g. equalsEmpty(null, "") is true, unlike
    // equals; equalsIgnoreCaseNotNul keeps this rule.
    public static boolean equalsEmpty(String s1, String s2) {
        return isVoid(s1) ? isVoid(s2) : s1.equals(s2);
    }

    public static boolean equalsIgnoreCaseNotNul(String s1, String s2) {
        return isVoid(s1) ? isVoid(s2) : s1.equalsIgnoreCase(s2);
    }

    // Scans from the end; an empty s returns false and a null one throws NullPointerException.
    public static boolean containsLowerCaseLetters(String s) {
        for (int i = s.length() - 1; i >= 0; i--) {
            if (Character.isLowerCase(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsUpperCaseLetters(String s) {
        for (int i = s.length() - 1; i >= 0; i--) {
            if (Character.isUpperCase(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean startsWith(String s, char c) {
        return !s.isEmpty() && s.charAt(0) == c;
    }

    // A null or empty prefix gives false, not true. Equal lengths use compareToIgnoreCase;
    // otherwise each character pair is compared as is, then upper-cased, e.g. ("Hello", "hE") is
    // true.
    public static boolean startsWithIgnoreCase(String string, String prefix) {
        if (isVoid(string) || isVoid(prefix))
        {
            return false;
        }
        int stringLength = string.length();
        int count = prefix.length();
        if (stringLength < count) {
            return false;
        }
        if (stringLength == count) {
            return string.compareToIgnoreCase(prefix) == 0;
        }
        for (int i = 0; i < count; i++) {
            char s = string.charAt(i);
            char p = prefix.charAt(i);
            if (s != p) {
                s = Character.toUpperCase(s);
                p = Character.toUpperCase(p);
                if (s != p) {
                    return false;
                }
            }
        }
        return true;
    }

    // Strips one pair of matching single or double quotes: 'abc' gives abc, a string opening with
    // one kind and closing with the other throws IllegalArgumentException, and an unquoted string
    // is returned unchanged; an empty string throws from charAt(0).
    public static String unquote(String s) {
        char q0 = s.charAt(0);
        if (q0 == '"' || q0 == '\'') {
            int il = s.length() - 1;
            char q1 = s.charAt(il);
            if (q0 == q1)
            {
                return s.substring(1, il);
            }
            throw new IllegalArgumentException("string not properly quoted");
        }
        return s;
    }

    public static boolean isVoid(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isVoid(StringBuilder s) {
        return s == null || s.length() == 0;
    }

    // Builds count copies of c, e.g. ('-', 3) gives ---; a negative count throws
    // NegativeArraySizeException.
    public static String dup(char c, int count) {
        char[] tmp = new char[count];
        Arrays.fill(tmp, c);
        return new String(tmp);
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String bytes2hex(byte[] bytes) {
        return bytes2hex(bytes, 0, bytes.length);
    }

    // Two lowercase hex digits per byte, high nibble first: byte 0x0A gives 0a and byte -1 gives
    // ff.
    public static String bytes2hex(byte[] bytes, int offset, int length) {
        char[] result = new char[length * 2];
        for (int i = 0; i < length; i++) {
            result[i * 2 + 1] = HEX[bytes[i + offset] & 0x0F];
            result[i * 2 + 0] = HEX[(bytes[i + offset] >> 4) & 0x0F];
        }
        return new String(result);
    }

    /***
     * Substring search in a char array.
     * <p/>
     * Scans for the first needle character in a tight loop and only then compares the remaining characters.
     *
     * @param haystack
     * @param haystackLength In #param chars.
     * @param param          Substring search for.
     * @param paramLength    In #param chars.
     * @return -1 when absent or index of first character of matched substring inside of haystack.
     */
    public static int indexOf(char[] haystack, int haystackLength, char[] param, int paramLength) {
        char first = param[0];
        // Last start index at which the needle still fits. Example: haystack abcabd, needle abd,
        // max 3: i 0 matches a but fails at c; the scan then moves i to 3, where b and d match,
        // and 3 is returned.
        int max = haystackLength - paramLength;
        outer:
        for (int i = 0; i <= max; i++) {
            // When haystack[i] is not the first needle character, the inner loop advances i to its
            // next occurrence; i past max means no match.
            if (haystack[i] != first) {
                while (++i <= max && haystack[i] != first) {
                }  // Look for first character.
            }
            if (i <= max) // first character found within range
            {
                int j = i + 1;
                int end = j + paramLength - 1;
                for (int k = 1; j < end; j++, k++) {
                    if (haystack[j] != param[k]) {
                        continue outer;  // back to current for !
                    }
                }
                if (j == end) {
                    return i; // complete match found!
                }
            }
        }
        return -1;
    }

    // Appends value as a quoted JSON string and returns the same builder. Quotes and backslashes
    // get a backslash, and the five named control characters get short escapes. Other characters
    // below 0x20 become a backslash-u escape of 00 plus two lowercase hex digits, e.g. char 31
    // ends in 001f. Everything from 0x20 up, including non-ASCII, is copied unchanged.
    public static StringBuilder toJSON(String value, StringBuilder json) {
        json.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= 0x20) {
                if (c == '"' || c == '\\') {
                    json.append('\\');
                }
                json.append(c);
            } else {
                switch (c) {
                    case '\b':
                        json.append("\\b");
                        break;
                    case '\n':
                        json.append("\\n");
                        break;
                    case '\r':
                        json.append("\\r");
                        break;
                    case '\f':
                        json.append("\\f");
                        break;
                    case '\t':
                        json.append("\\t");
                        break;
                    default:
                        json.append("\\u00");
                        // Pads to two digits, since Integer.toString drops the leading zero below
                        // 0x10.
                        if (c < 0x10) {
                            json.append('0');
                        }
                        json.append(Integer.toString(c, 16));
                        break;
                }
            }
        }
        return json.append('"');
    }

    public static final byte BOM_COMPACT_PREFIX1 = 7;
    public static final byte BOM_COMPACT_PREFIX2 = 11;
}
