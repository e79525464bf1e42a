/*
 * Colors are ints with red in the low byte, green in bits 8–15 and blue in bits 16–23; for
 * example, clRed is 0xFF and clBlue is 0xFF0000. clNone lies outside that 24-bit range and serves
 * as a marker. The helpers convert between this layout, "#RRGGBB" strings and int triples, and
 * provide a lazily built table of sixteen named basic colors.
 */
package inform.agent.web.utils;

public class Color {


    /**
     * Font stores this value to mean that it has no color of its own and inherits one.
     */
    public static final int clNone = 0x1FFFFFFF;
    public static final int clBlack = 0x00;
    public static final int clWhite = 0xFFFFFF;
    public static final int clMaroon = 0x80;
    public static final int clGreen = 0x8000;
    public static final int clLime = 0xFF00;
    public static final int clBlue = 0xFF0000;
    public static final int clGray = 0x808080;
    public static final int clYellow = 0xFFFF;
    public static final int clRed = 0xFF;
    public static final int clTeal = 0x808000;
    public static final int clOlive = 0x8080;
    public static final int clSilver = 0xC0C0C0;
    public static final int clNavy = 0x800000;
    public static final int clAqua = 0xFFFF00;
    public static final int clFuchsia = 0xFF00FF;
    public static final int clPurple = 0x800080;

    public static final int clFontDefault = 0x00; // as clBlack
    public static final int clDefault = 0xFFFFFF; // as clWhite

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();


    public static class BasicColorDesc {
        public String desc;
        public int color;

        public BasicColorDesc(String d, int c) {
            desc = d;
            color = c;
        }
    }

    private static BasicColorDesc[] basicColorDescs;


    public static BasicColorDesc[] getBasicColorDesc() {
        // The table is built on the first call and the same array is returned each time after
        // that, so changes a caller makes to it affect every later caller.
        if (basicColorDescs == null) {
            basicColorDescs = new BasicColorDesc[16];
            basicColorDescs[0] = new BasicColorDesc("black", clBlack);
            basicColorDescs[1] = new BasicColorDesc("silver", clSilver);
            basicColorDescs[2] = new BasicColorDesc("gray", clGray);
            basicColorDescs[3] = new BasicColorDesc("white", clWhite);
            basicColorDescs[4] = new BasicColorDesc("maroon", clMaroon);
            basicColorDescs[5] = new BasicColorDesc("red", clRed);
            basicColorDescs[6] = new BasicColorDesc("purple", clPurple);
            basicColorDescs[7] = new BasicColorDesc("fuchsia", clFuchsia);
            basicColorDescs[8] = new BasicColorDesc("green", clGreen);
            basicColorDescs[9] = new BasicColorDesc("lime", clLime);
            basicColorDescs[10] = new BasicColorDesc("olive", clOlive);
            basicColorDescs[11] = new BasicColorDesc("yellow", clYellow);
            basicColorDescs[12] = new BasicColorDesc("navy", clNavy);
            basicColorDescs[13] = new BasicColorDesc("blue", clBlue);
            basicColorDescs[14] = new BasicColorDesc("teal", clTeal);
            basicColorDescs[15] = new BasicColorDesc("aqua", clAqua);
        }

        return basicColorDescs;
    }

    public static String toHtml(int color) {
        char[] buff = new char[7];
        buff[0] = '#';
        // Each pass takes one byte, low nibble first, and writes it into the two positions
        // starting at 2i+1, so red comes first. For example, 0x0000FF gives "#FF0000". Bits above
        // 24 are ignored, so clNone gives "#FFFFFF".
        for (int i = 0; i < 3; i++) {
            buff[i * 2 + 2] = HEX[color & 0xF];
            color >>= 4;
            buff[i * 2 + 1] = HEX[color & 0xF];
            color >>= 4;
        }
        return new String(buff);
    }

    /**
     * Returns {red, green, blue} read from six hex digits after an optional '#'; for example,
     * "#1A2B3C" gives {26, 43, 60}. Null or empty input returns null. Shorter strings make
     * substring throw, and non-hex digits make valueOf throw.
     */
    public static int[] hexToRgb(String color) {
        int[] rgb = new int[3];
        if (color != null && !color.equals("")) {
            if (color.startsWith("#"))
                color = color.substring(1);
            for (int i = 0; i < 3; i++) {
                rgb[i] = Integer.valueOf(color.substring(i * 2, i * 2 + 2), 16);
            }
            return rgb;
        } else {
            return null;
        }
    }

    public static String rgbToHex(int[] rgb) {
        String[] rgbHex = new String[3];

        for (int i = 0; i < 3; i++) {
            // Digits come out in lowercase and are padded to two, so {255, 0, 16} gives "#ff0010".
            // Values above 255 produce more than two digits.
            rgbHex[i] = Integer.toString(rgb[i], 16);
            if (rgbHex[i].length() == 1)
                rgbHex[i] = "0" + rgbHex[i];
        }

        return ("#" + rgbHex[0] + rgbHex[1] + rgbHex[2]);
    }

    public static int toColor(byte r, byte g, byte b) {
        int ri = ((int) r) & 0xFF;
        int gi = ((int) g) & 0xFF;
        int bi = ((int) b) & 0xFF;
        // Packs the bytes into the same layout as the constants, so toColor(0xFF, 0, 0) equals
        // clRed.
        return (bi << 16) | (gi << 8) | ri;
    }
}
