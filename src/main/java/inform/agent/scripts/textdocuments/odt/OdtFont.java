/*
 * Holds character formatting as a map from ODF attribute names, such as fo:font-weight or
 * fo:color, to their text values. Each getter and setter reads or writes one entry, converting
 * between script values (booleans, ints, colors) and attribute text. OdtParagraph.add later copies
 * every entry onto a text-properties element as an xsl-fo attribute, so each key must be a valid
 * attribute name in that namespace.
 */
package inform.agent.scripts.textdocuments.odt;

import inform.common.SmartScriptableObject;

import java.util.HashMap;
import java.util.Map;

import org.odftoolkit.odfdom.type.Color;

public class OdtFont extends SmartScriptableObject {

    private final OdtDocument odtDocument;
    /**
     * Keys are qualified attribute names and values are their literal text; only the setters and
     * the copy constructor add entries.
     */
    private final Map<String, String> propertiesFont;


    public OdtFont(OdtDocument odtDocument) {
        setParentScope(odtDocument);
        this.odtDocument = odtDocument;
        propertiesFont = new HashMap<>();
    }

    /**
     * Copies the entries of odtFont into a new map, so later changes to either font leave the
     * other unchanged; a null source gives an empty font.
     */
    public OdtFont(OdtDocument odtDocument, OdtFont odtFont) {
        setParentScope(odtDocument);
        this.odtDocument = odtDocument;
        propertiesFont = new HashMap<>();
        if (odtFont != null) {
            propertiesFont.putAll(odtFont.getPropertiesFont());
        }
    }

    @Override
    public String getClassName() {
        return "OdtFont";
    }

    /**
     * Returns the live map rather than a copy, so a caller that edits it changes this font.
     */
    public Map<String, String> getPropertiesFont() {
        return this.propertiesFont;
    }

    @PropertyTag
    public boolean getBold(){
        return "bold".equals(propertiesFont.get("fo:font-weight"));
    }

    @FunctionTag
    public void setBold(boolean value){
        if (value) {
            propertiesFont.put("fo:font-weight", "bold");
        }
        else {
            propertiesFont.put("fo:font-weight", "normal");
        }
    }

    @PropertyTag
    public boolean getIsItalic() {
        String value = propertiesFont.get("fo:font-style");
        // An unset style, and values other than italic or normal, read as false.
        if (value == null) {
            return false;
        }
        switch (value) {
            case "italic":
                return true;
            case "normal":
                return false;
        }
        return false;
    }

    @FunctionTag
    public void setItalic(boolean value) {
        if (value) {
            propertiesFont.put("fo:font-style", "italic");
        }
        else {
            propertiesFont.put("fo:font-style", "normal");
        }
    }

    @PropertyTag
    public String getFontFamily() {
        return propertiesFont.get("fo:font-family");
    }

    @FunctionTag
    public void setFontFamily(String value) {
        propertiesFont.put("fo:font-family", value);
    }

    @PropertyTag
    public int getFontSize() {
        return Integer.parseInt(propertiesFont.get("fo:font-size"));
    }

    @FunctionTag
    public void setFontSize(int value) {
        propertiesFont.put("fo:font-size", Integer.toString(value));
    }

    @PropertyTag
    public String getColor(){
        return propertiesFont.get("fo:color").startsWith("#") ? propertiesFont.get("fo:color").substring(1) : propertiesFont.get("fo:color");
    }

    @FunctionTag
    public void setColor(Object value) {
        Color color = OdtDocument.parseColor(value);
        java.awt.Color awtColor = color.getAWTColor();
        // Writes # plus two lowercase hex digits per channel: red 255, green 0, blue 128 gives
        // #ff0080, and getColor strips the # back off.
        String hex = String.format("#%02x%02x%02x", awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue());
        propertiesFont.put("fo:color", hex);
    }
}
