/*
 * Converts colors between 0–255 RGB channels and HSL, with hue in degrees and saturation and
 * lightness as 0–1 fractions, and checks hex color strings; hexToHsl chains Color.hexToRgb into
 * rgbToHsl.
 */
package inform.agent.schemes.converters.vsdx.themes;

import inform.agent.web.utils.Color;

public class VsdxColorParser {

    public static int[] hslToRgb(double[] hsl) {
        double h = hsl[0];
        double s = hsl[1];
        double l = hsl[2];

        // m is already scaled to 0–255, so each sector scales c or x by 255 and adds m. Example
        // (120, 1, 0.5): c = 1, m = 0, x = 0, giving (0, 255, 0); the final cast truncates rather
        // than rounds.
        double c = (1 - Math.abs(2 * l - 1)) * s;
        double m = 255 * (l - (c / 2));

        double x = c * (1 - Math.abs((h / 60) % 2 - 1));
        double r, g, b;
        // Hue picks one of six 60-degree sectors; any hue of 300 or more, including 360 and above,
        // lands in the last branch.
        if (h < 60) {
            r = 255 * c + m;
            g = 255 * x + m;
            b = m;
        } else if (h >= 60 && h < 120) {
            r = 255 * x + m;
            g = 255 * c + m;
            b = m;
        } else if (h >= 120 && h < 180) {
            r = m;
            g = 255 * c + m;
            b = 255 * x + m;
        } else if (h >= 180 && h < 240) {
            r = m;
            g = 255 * x + m;
            b = 255 * c + m;
        } else if (h >= 240 && h < 300) {
            r = 255 * x + m;
            g = m;
            b = 255 * c + m;
        } else {
            r = 255 * c + m;
            g = m;
            b = 255 * x + m;
        }
        return new int[]{(int) r, (int) g, (int) b};
    }

    public static double[] rgbToHsl(int[] rgb) {
        double r = rgb[0];
        double g = rgb[1];
        double b = rgb[2];

        double M = Math.max(r, g);
        M = Math.max(M, b);
        double m = Math.min(r, g);
        m = Math.min(m, b);

        double c = (M - m) / 255;
        double l = (M + m) / (2 * 255);
        double s = 0;
        // Pure black (l = 0) and pure white (l = 1) keep s = 0 so the division never runs.
        if (l > 0 && l < 1) s = c / (1 - Math.abs(2 * l - 1));

        double h = 0;
        // Greys (c = 0) keep hue 0 and never reach the zero square root in the denominator below.
        if (c != 0) {
            // arccos only yields 0–180 degrees; for (0, 0, 255) body is -0.5, giving 120, which
            // the b > g step turns into 240.
            double body = (r - (g / 2) - (b / 2)) / Math.sqrt(r * r + g * g + b * b - r * g - r * b - g * b);
            h = Math.acos(body);
            h = Math.toDegrees(h);
        }
        if (b > g) {
            h = 360 - h;
        }
        return new double[]{h, s, l};
    }

    public static double[] hexToHsl(String hex) {
        return rgbToHsl(Color.hexToRgb(hex));
    }

    public static boolean isHex(String hex) {
        if (hex == null) return false;

        // Seven characters must start with '#' and then fall through to the six-digit check on the
        // rest; any other length fails.
        switch (hex.length()) {
            case 7:
                if (hex.charAt(0) != '#')
                    return false;
                hex = hex.substring(1);
            case 6:
                for (char s : hex.toCharArray()) {
                    if ((s >= '0' && s <= '9')
                            || (s >= 'A' && s <= 'F')
                            || (s >= 'a' && s <= 'f')) ;
                    else return false;
                }
                return true;
            default:
                return false;
        }
    }
}
