/*
 * Byte-array helpers for prefix tests, substring search, case-insensitive comparison, digit
 * parsing and small null-tolerant checks. The static indexOf and indexOfIgnoreCase scan naively.
 * The matcher and matcherIgnoreCase factories instead build a reusable Matcher for one word, using
 * a direct scan for words under 8 bytes and a Boyer-Moore-Horspool skip table for longer ones. All
 * case folding goes through toComparable, which the ignore-case matchers and equalsIgnoreCase
 * share.
 */
package inform.adt;

import java.util.Arrays;

public class Memory {

    /**
     * The same array reference counts as a match only at index 0, and this holds even when both
     * arrays are null. Otherwise a null array, or a word that would run past the end of memory,
     * gives false.
     */
    public static boolean startsWith(byte[] searched, byte[] memory, int index) {
        if ( searched == memory )
            return index==0;
        if ( searched == null || memory == null )
            return false;
        if ( memory.length < index+searched.length )
            return false;
        for (int i=0; i < searched.length; i++) {
            if ( searched[i] != memory[index+i] )
                return false;
        }
        return true;
    }

    public static boolean startsWith(byte[] searched, byte[] memory) {
        return startsWith(searched, memory, 0);
    }

    public static boolean hasBomUtf8(byte[] memory) {
        if ( memory==null || memory.length<3 )
            return false;
        return memory[0]==(byte)0xef && memory[1]==(byte)0xbb && memory[2]==(byte)0xbf;
    }

    /**
     * A null or empty word gives -1. The outer bound len is memory.length minus the word length,
     * so a memory shorter than the word makes len negative and the loop never runs; otherwise i+j
     * stays in range. For word "ab" in "xab", len is 1 and the match is found at i=1.
     */
    public static int indexOf( byte[] word, byte[] memory ) {
        if ( word==null || memory==null || word.length<= 0 )
            return -1;
        final int len = memory.length-word.length;
        final byte first = word[0];
    next:
        for (int i=0; i <= len; i++) {
            final byte c = memory[i];
            if ( c == first ) {
                for (int j=1; j < word.length; j++) {
                    if ( word[j] != memory[i+j] )
                        continue next;
                }
                return i;
            }
        }
        return -1;
    }

    public abstract static class Matcher {
        abstract public int findIndex(byte[] memory);
    }

    /**
     * Words shorter than 8 bytes get the direct-scan matcher and words of 8 bytes or more get the
     * Horspool matcher; both report the leftmost match.
     */
    public static Matcher matcher(byte[] word) {
        assert word!=null;
        if ( word.length<8 )
            return new SimpleMatcher(word);
        else
            return new BmhMatcher(word);
    }

    /**
     * Uses the same 8-byte threshold with the case-folding variants; the simple variant asserts
     * that the word is non-empty.
     */
    public static Matcher matcherIgnoreCase(byte[] word) {
        assert word!=null;
        if ( word.length<8 )
            return new SimpleIgnoreCaseMatcher(word);
        else
            return new BmhIgnoreCaseMatcher(word);
    }

    public static class SimpleMatcher extends Matcher {
        byte[] word;
        SimpleMatcher(byte[] word) {
            this.word = word;
        }
        @Override
        public int findIndex(byte[] memory) {
            return Memory.indexOf(word, memory);
        }
    }

    public static class SimpleIgnoreCaseMatcher extends Matcher {
        int[] cmpWord;
        SimpleIgnoreCaseMatcher(byte[] word) {
            assert word.length>0;
            this.cmpWord = makeComparable(word);
        }
        @Override
        public int findIndex(byte[] memory) {
            if ( memory==null || cmpWord.length <= 0 )
                return -1;
            final int len = memory.length-cmpWord.length;
            final int first = cmpWord[0];
        next:
            for (int i=0; i <= len; i++) {
                final int c = toComparable(memory[i]);
                if ( c == first ) {
                    for (int j=1; j < cmpWord.length; j++) {
                        if ( cmpWord[j] != toComparable(memory[i+j]) )
                            continue next;
                    }
                    return i;
                }
            }
            return -1;
        }
    }

    /** Boyer-Moore-Horspool matcher */
    public static class BmhMatcher extends Matcher {
        byte[] word;
        int[] shift = new int[256];
        BmhMatcher(byte[] word) {
            assert word!=null;
            this.word = word;
            prepare();
        }
        // prepare the shift array according the word data
        private void prepare() {
            int i, last;
            // Every byte value starts with a full word-length skip. Then each byte of the word
            // except the last gets its distance to the word's end, with later occurrences
            // overwriting earlier ones. For "abcdefga", 'a' gets 7, 'g' gets 1, and any byte not
            // in the word keeps 8.
            for (i=0; i < shift.length; i++) {
                shift[i] = word.length;
            }
            last = word.length-1;
            for (i=0; i < last; i++) {
                shift[word[i]&0xff] = last-i;
            }
        }

        @Override
        public int findIndex(byte[] memory) {
            if ( memory==null || word==null || word.length<=0 )
                return -1;
            // Aligns the word at offset s and compares from its last byte backwards. On a mismatch
            // the window moves by the skip for the memory byte under the word's last position.
            // Keeping s at most memory.length minus the word length keeps s+i in bounds.
            int i, s=0, last = word.length-1;
            final int searchLen = memory.length-word.length;
            final int[] shift = this.shift;
            final byte[] word = this.word;
        next:
            while( s <= searchLen ) {
                for (i = last; i >= 0; i--) {
                    final byte b = memory[s + i];
                    if (word[i] != b ) {
                        s += shift[memory[s + last] & 0xff];
                        continue next;
                    }
                }
                return s;
            }
            return -1;
        }
    }

    public static class BmhIgnoreCaseMatcher extends Matcher {
        byte[] word;
        int[] cmpWord;
        int[] shift = new int[256];
        BmhIgnoreCaseMatcher(byte[] word) {
            assert word!=null;
            this.word = word;
            prepare();
        }
        // prepare the shift array according the word data
        private void prepare() {
            int i, last;
            cmpWord = makeComparable(word);
            for (i=0; i < shift.length; i++) {
                shift[i] = word.length;
            }
            last = word.length-1;
            for (i=0; i < last; i++) {
                shift[toComparable(word[i])] = last-i;
            }
        }

        @Override
        public int findIndex(byte[] memory) {
            if ( memory==null || word==null || word.length<=0 )
                return -1;
            int i, s=0, last = word.length-1;
            final int searchLen = memory.length-word.length;
            final int[] shift = this.shift;
        next:
            while( s <= searchLen ) {
                for (i = last; i >= 0; i--) {
                    final int wc = cmpWord[i];
                    // Both sides are folded, and the skip is looked up by the folded memory byte,
                    // which matches how prepare filled the table.
                    final int b = toComparable(memory[s + i]);
                    if (wc != b) {
                        s += shift[toComparable(memory[s + last])];
                        continue next;
                    }
                }
                return s;
            }
            return -1;
        }
    }

    private static int[] makeComparable(byte[] bytes) {
        final int[] result = new int[bytes.length];
        for (int i=0; i < bytes.length; i++) {
            result[i] = toComparable(bytes[i]);
        }
        return result;
    }

    /**
     * True only for a non-empty array of ASCII digits 0 to 9; a sign, space or decimal point gives
     * false.
     */
    public static boolean isNumber(byte[] memory) {
        if ( memory== null || memory.length <=0 )
            return false;
        for (int i=0; i < memory.length; i++) {
            final int b = memory[i]&0xff;
            if ( b<'0'||b>'9' )
                return false;
        }
        return true;
    }

    /**
     * Accumulates decimal digits from left to right, so bytes '1','2','3' give 123. No byte is
     * checked here, so the input is expected to pass isNumber first; an empty array gives 0.
     */
    public static long toLong(byte[] memory) {
        long r=0;
        for (int i=0; i < memory.length; i++) {
            final int b = (memory[i]&0xff) - '0';
            r = r*10+b;
        }
        return r;
    }

    /**
     * Searches for the number in two encodings: as a 4-byte little-endian int when it fits in int
     * range, then as the 8 little-endian bytes of the double with the same value. For 5, the
     * second pattern is the IEEE bits of 5.0, not the long 5.
     */
    public static boolean containsNumber(long number, byte[] memory) {
        if ( number <= Integer.MAX_VALUE && number >= Integer.MIN_VALUE ) {
            // for 4 byte
            final byte[] intBin = LittleEndian.intToBinary((int) number);
            if (Memory.indexOf(intBin, memory) >= 0)
                return true;
        }
        {
            // for 8 byte
            final byte[] numBin = LittleEndian.doubleToBinary(number);
            if (Memory.indexOf(numBin, memory) >= 0)
                return true;
        }
        return false;
    }

    /**
     * The first byte of the word is folded once; the remaining bytes are compared pairwise with
     * equalsIgnoreCase. A null or empty input gives -1.
     */
    public static int indexOfIgnoreCase( byte[] word, byte[] memory ) {
        if ( word==null || memory==null || word.length<=0 )
            return -1;
        final int len = memory.length-word.length;
        final int first = toComparable(word[0]);
    next:
        for (int i=0; i <= len; i++) {
            final int c = toComparable(memory[i]);
            if ( c == first ) {
                for (int j=1; j < word.length; j++) {
                    if ( !equalsIgnoreCase(word[j], memory[i+j]) )
                        continue next;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Works on the unsigned byte value. Lower-case ASCII moves down by 32, bytes 0xE0 to 0xFF move
     * down by 32 into 0xC0 to 0xDF, and 0xA8 and 0xB8 both become 0xC5. Every result stays within
     * 0..255, so it can index the 256-entry skip table.
     */
    static int toComparable(byte b) {
        int c = (int)b & 0xff;
        if ( c >= 'a' && c <= 'z' ) {
            c -= 'a'-'A'; // toUpperCase for basic latin
            return c;
        }
        if ( c >= 0xE0 && c <= 0xFF ) {
            c -= 0xE0-0xC0; // toUpperCase for Cyrillic
            return c;
        }
        if ( c == 0xA8 || c == 0xB8 ) {
            return 0xC5; // map Ё,ё to Е for Cyrillic
        }
        return c;

    }

    public static boolean equalsIgnoreCase(byte b1, byte b2) {
        final int x = toComparable(b1);
        final int y = toComparable(b2);
        return x==y;
    }

    /**
     * Returns buffer itself when it already has the requested length; otherwise returns a copy cut
     * to length or padded with zero bytes.
     */
    public static byte[] trim( byte[] buffer, int length ) {
        if ( buffer==null || buffer.length == length )
            return buffer;
        return Arrays.copyOf(buffer, length);
    }

    public static int length( byte[] bytes ) {
        return bytes != null ? bytes.length : 0;
    }

    public static boolean isVoid(byte[] values) {
        return values==null || values.length==0;
    }

    public static boolean isVoid(int[] values) {
        return values==null || values.length==0;
    }

    public static boolean isVoid(double[] values) {
        return values==null || values.length==0;
    }

}
