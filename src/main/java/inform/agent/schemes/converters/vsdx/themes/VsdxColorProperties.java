/*
 * Holds a color's modification entries as name-to-value strings and applies them to a hex color or
 * reads its alpha. mergeColorWithStyles applies each entry in the map's iteration order, each
 * acting on the previous result, and ignores unknown names.
 */
package inform.agent.schemes.converters.vsdx.themes;

import inform.agent.schemes.converters.vsdx.themes.types.simple.Percentage;
import inform.agent.web.utils.Color;

import java.util.HashMap;
import java.util.Map;

public class VsdxColorProperties {

    public String Color_2;
    public Map<String, String> ColorModifications;

    public VsdxColorProperties() {
        ColorModifications = new HashMap<>();
    }

    public String mergeColorWithStyles(String color) {
        int[] rgb = Color.hexToRgb(color);
        double[] hsl;
        // Values are parsed as doubles in units of 1/100000; a non-numeric value throws
        // NumberFormatException.
        for (Map.Entry<String, String> style : ColorModifications.entrySet()) {
            switch (style.getKey()) {
                case "tint" -> {
                    // Tint blends toward white with half the given weight: value 50000 gives val
                    // 0.25, so channel 0 becomes 0 * 0.25 + 255 * 0.75 = 191.
                    double val = Double.parseDouble(style.getValue()) / 100000 / 2;
                    for (int i = 0; i < 3; i++)
                        rgb[i] = (int) ((double) rgb[i] * val + 255 * (1 - val));
                }
                case "shade" -> {
                    // Shade scales each channel by (1 + val) / 2: value 50000 turns 200 into 150.
                    double val = Double.parseDouble(style.getValue()) / 100000;
                    for (int i = 0; i < 3; i++)
                        rgb[i] = (int) (((double) rgb[i] * (1 + val)) / 2);
                }
                case "lumMod" -> {
                    double val = Double.parseDouble(style.getValue()) / 100000;
                    hsl = VsdxColorParser.rgbToHsl(rgb);
                    // Lightness is scaled in HSL and converted back; only the upper bound of each
                    // channel is clamped.
                    hsl[2] *= val;
                    rgb = VsdxColorParser.hslToRgb(hsl);
                    for (int i = 0; i < 3; i++)
                        rgb[i] = Math.min(255, rgb[i]);
                }
                case "satMod" -> {
                    double val = Double.parseDouble(style.getValue()) / 100000;
                    hsl = VsdxColorParser.rgbToHsl(rgb);
                    hsl[1] *= val;
                    rgb = VsdxColorParser.hslToRgb(hsl);
                    for (int i = 0; i < 3; i++)
                        rgb[i] = Math.min(255, rgb[i]);
                }
                default -> {
                }
            }
        }

        return Color.rgbToHex(rgb);
    }

    /**
     * Returns 1 minus the first alpha entry's fraction, or 0 when no alpha entry exists; the value
     * must parse as an int.
     */
    public double getAlpha() {
        for (Map.Entry<String, String> style : ColorModifications.entrySet()) {
            if ("alpha".equals(style.getKey())) {
                int val = Integer.parseInt(style.getValue());
                return 1 - new Percentage(val).getFraction();
            }
        }
        return 0;
    }

}
