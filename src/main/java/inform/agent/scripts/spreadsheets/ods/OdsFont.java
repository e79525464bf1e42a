/*
 * Records font settings for an OpenDocument workbook as a map from ODF text-property names, such
 * as fo:font-weight, to their string values. Each setter writes one key and returns this for
 * chaining. A copy starts from another font's entries or from a given map's entries, and
 * getPropertiesFont hands the live map to the rest of the workbook code.
 */
package inform.agent.scripts.spreadsheets.ods;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import java.util.HashMap;
import java.util.Map;

import org.odftoolkit.odfdom.type.Color;

public class OdsFont extends SmartScriptableObject {

    private final Map<String, String> propertiesFont;

    private static final String MESSAGE_MISSING_FONTUNDERLINE = "Неизвестный тип подчеркивания шрифта: '%s'";

    OdsFont(OdsWorkbook book) {
        this.setParentScope(book);
        // No workbook reference is kept beyond the parent scope; colour parsing goes through
        // OdsWorkbook's static parseColor.
        propertiesFont = new HashMap<>();
    }

    OdsFont(OdsWorkbook book, OdsFont odsFont) {
        this(book);
        if (odsFont != null) {
            this.propertiesFont.putAll(odsFont.propertiesFont);
        }
    }

    OdsFont(OdsWorkbook book, Map<String, String> map) {
        this(book);
        this.propertiesFont.putAll(map);
    }

    public String getClassName() {
        return "OdsFont";
    }

    @FunctionTag
    public OdsFont setName(String name) {
        propertiesFont.put("fo:font-family", name);
        return this;
    }

    @FunctionTag
    public OdsFont setSize(int size) {
        // Stored as the bare number with no unit, so 12 becomes "12".
        propertiesFont.put("fo:font-size", String.valueOf(size));
        return this;
    }

    @FunctionTag
    public OdsFont setColor(Object value) {
        Color color = OdsWorkbook.parseColor(value);
        java.awt.Color awtColor = color.getAWTColor();
        // Pure red becomes "#ff0000": two lowercase hex digits per channel, with alpha dropped.
        String hex = String.format("#%02x%02x%02x", awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue());
        propertiesFont.put("fo:color", hex);
        return this;
    }

    @FunctionTag
    public OdsFont setBold(boolean value) {
        if (value) {
            propertiesFont.put("fo:font-weight", "bold");
        } else {
            propertiesFont.put("fo:font-weight", "normal");
        }
        return this;
    }

    @FunctionTag
    public OdsFont setItalic(boolean value) {
        if (value) {
            propertiesFont.put("fo:font-style", "italic");
        } else {
            propertiesFont.put("fo:font-style", "normal");
        }
        return this;
    }

    @FunctionTag
    public OdsFont setStrikeout(boolean value) {
        if (value) {
            propertiesFont.put("style:text-line-through-type", "single");
        } else {
            propertiesFont.put("style:text-line-through-type", "none");
        }
        return this;
    }

    @FunctionTag
    public OdsFont setUnderline(int value) {
        try {
            // Only 1 gives a solid underline. Zero, negatives and every other number store none,
            // and none of them raise the InformException.
            switch (value) {
                case 1:
                    propertiesFont.put("style:text-underline-style", "solid");
                    break;
                default:
                    propertiesFont.put("style:text-underline-style", "none");
                    break;
            }
            return this;
        } catch (Exception e) {
            throw new InformException(String.format(MESSAGE_MISSING_FONTUNDERLINE, value));
        }
    }

    public Map<String, String> getPropertiesFont() {
        // Returns the map itself, so changes made through it are seen by this font.
        return propertiesFont;
    }

}
