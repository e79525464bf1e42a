/*
 * Holds a paragraph style as a map of property names to string values plus an optional font, and
 * exposes them to scripts as getter and setter pairs. Each setter writes one "fo:" key and its
 * getter parses that key back, so a value survives a set and get round trip. Alignment is
 * translated between integer codes and text values. The copy constructor lets a new style start
 * from another style's properties and font.
 */
package inform.agent.scripts.textdocuments.odt;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Class representing a style
 */
public class OdtStyle extends SmartScriptableObject {
    private final OdtDocument odtDocument;
    /**
     * Keyed by attribute-style names such as "fo:margin-left"; every value is stored as a string,
     * so the numeric getters must parse it.
     */
    private Map<String, String> propertiesStyle;
    private OdtFont odtFont;


    /**
     * Creates empty paragraph style
     * @param odtDocument text document
     */
    public OdtStyle(OdtDocument odtDocument) {
        setParentScope(odtDocument);
        this.odtDocument = odtDocument;
        propertiesStyle = new HashMap<>();
    }

    /**
     * Creates paragraph style based on another style
     * @param odtDocument text document
     * @param style paragraph style
     */
    public OdtStyle(OdtDocument odtDocument, OdtStyle style) {
        setParentScope(odtDocument);
        this.odtDocument = odtDocument;
        propertiesStyle = new HashMap<>();
        // putAll copies the entries into this style's own map, so later edits to either style's
        // map do not affect the other; the font below is shared by reference, not copied.
        if (style != null)
            propertiesStyle.putAll(style.getPropertiesStyle());
        if (style != null)
            if (style.getFont() != null)
                setFont(style.getFont());
    }

    @Override
    public String getClassName() {
        return "OdtStyle";
    }


    @PropertyTag
    public int getParagraphAlignment() {
        // An unset key and any value outside the four handled ones both yield 0, so 0 does not
        // tell unset apart from unrecognised.
        String align = propertiesStyle.get("fo:text-align");
        if (align == null)
            return 0;
        switch (align) {
            case "left": return 11;
            case "center": return 2;
            case "right": return 12;
            case "justify": return 4;
            default: return 0;
        }
    }

    @FunctionTag
    public void setParagraphAlignment(Object value) {
            // Going through String.valueOf accepts both the number 2 and the string "2", but a
            // Double 2.0 becomes "2.0" and makes parseInt throw NumberFormatException, as does
            // null.
            int intValue = Integer.parseInt(String.valueOf(value));
            switch (intValue) {
                case 11:
                    propertiesStyle.put("fo:text-align", "left");
                    break;
                case 2:
                    propertiesStyle.put("fo:text-align", "center");
                    break;
                case 12:
                    propertiesStyle.put("fo:text-align", "right");
                    break;
                case 4:
                    propertiesStyle.put("fo:text-align", "justify");
                    break;
                // Only the four codes the getter returns are accepted; 0, which the getter returns
                // for unset, is rejected here.
                default:
                    throw new InformException("Неверный аргумент");
            }
    }

    @PropertyTag
    public int getIndentationLeft() {
        // Integer.parseInt(null) throws NumberFormatException, so reading before the matching
        // setter has run fails instead of returning 0; the same holds for the other numeric
        // getters.
        return Integer.parseInt(propertiesStyle.get("fo:margin-left"));
    }

    @FunctionTag
    public void setIndentationLeft(int value) {
        propertiesStyle.put("fo:margin-left", Integer.toString(value));
    }

    @PropertyTag
    public int getIndentationRight() {
        return Integer.parseInt(propertiesStyle.get("fo:margin-right"));
    }

    @FunctionTag
    public void setIndentationRight(int value) {
        propertiesStyle.put("fo:margin-right", Integer.toString(value));
    }

    @PropertyTag
    public double getSpacingBetween() {
        return Double.parseDouble(propertiesStyle.get("fo:line-height"));
    }

    @FunctionTag
    public void setSpacingBetween(double value) {
        // Stored via Double.toString, so 1.5 becomes "1.5", which getSpacingBetween parses back
        // exactly.
        propertiesStyle.put("fo:line-height", Double.toString(value));
    }

    @PropertyTag
    public int getSpacingBefore() {
        return Integer.parseInt(propertiesStyle.get("fo:margin-top"));
    }

    @FunctionTag
    public void setSpacingBefore(int value) {
        propertiesStyle.put("fo:margin-top", Integer.toString(value));
    }

    @PropertyTag
    public int getSpacingAfter() {
        return Integer.parseInt(propertiesStyle.get("fo:margin-bottom"));
    }

    @FunctionTag
    public void setSpacingAfter(int value) {
        propertiesStyle.put("fo:margin-bottom", Integer.toString(value));
    }

    @FunctionTag
    public void setFont(OdtFont font) {
        odtFont = font;
    }

    @PropertyTag
    public OdtFont getFont() {
        return odtFont;
    }


    /**
     * Returns the live map, not a copy; the copy constructor reads it, and any caller can change
     * this style through it.
     */
    public Map<String, String> getPropertiesStyle() {
        return propertiesStyle;
    }
}
