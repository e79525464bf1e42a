/*
 * Collects a cell's look for an OpenDocument workbook as ODF attribute names mapped to string
 * values, such as fo:text-align or fo:border-top. Script setters fill these one key at a time and
 * return this for chaining. Border width, line style and colour share one attribute string per
 * side, so setBorderType and setBorderColor each rewrite only their own word of it and keep the
 * others. They write the value through an odfdom StyleTableCellPropertiesElement and store what it
 * returns. The font is held separately as an OdsFont, and the finished map is handed out through
 * getPropertiesCellStyle.
 */
package inform.agent.scripts.spreadsheets.ods;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.odftoolkit.odfdom.dom.element.style.StyleTableCellPropertiesElement;
import org.odftoolkit.odfdom.type.Color;

public class OdsCellStyle extends SmartScriptableObject {

    /**
     * Keys are ODF attribute names with their namespace prefix. A value may be null, which the
     * alignment setters store for unknown codes while keeping the key present.
     */
    private final Map<String, String> propertiesCellStyle;
    private final OdsWorkbook book;
    /**
     * Used only to format border attributes: each border setter writes the value into it and then
     * copies the getter's result into the map.
     */
    private final StyleTableCellPropertiesElement element;
    /**
     * Stays null until setFont is called, and it is not part of propertiesCellStyle.
     */
    private OdsFont font;

    private static final String MESSAGE_BADORIENTATION = "Неправильная установка ориентации текста: '%s'. Число должно находится в интервале от -90 до 90.";
    private static final String MESSAGE_BADBORDERSTYLE = "Неправильный тип линии границы ячейки: '%s'";
    private static final String MESSAGE_BADBORDERSIDE = "Неправильное значение границы ячейки: '%s'. Число должно находится в интервале от 0 до 5.";

    OdsCellStyle(OdsWorkbook book) {
        this.setParentScope(book);
        this.book = book;
        this.propertiesCellStyle = new HashMap<>();
        this.element = new StyleTableCellPropertiesElement(book.getDom());
    }

    OdsCellStyle(OdsWorkbook book, OdsCellStyle cellStyle) {
        this(book);
        if (cellStyle != null) {
            // Copies the other style's entries into this style's own map, so later changes to
            // either do not reach the other. The font and the element are not copied.
            this.propertiesCellStyle.putAll(cellStyle.propertiesCellStyle);
        }
    }

    OdsCellStyle(OdsWorkbook book, Map<String, String> propertiesCellStyle) {
        this(book);
        // Unlike the copying constructor, this one throws NullPointerException from putAll when
        // given a null map.
        this.propertiesCellStyle.putAll(propertiesCellStyle);
    }

    public String getClassName() {
        return "OdsCellStyle";
    }

    @FunctionTag
    public OdsCellStyle setFont(OdsFont font) {
        this.font = font;
        return this;
    }

    @FunctionTag
    public OdsFont getFont() {
        // Hands the stored font, which may be null, to the workbook's createFont and returns
        // whatever that builds.
        return this.book.createFont(this.font);
    }

    @FunctionTag
    public OdsCellStyle setHorizontalAlignment(Object value) {
        // The code is parsed from its text, so it must read as a plain integer: 2 or "2" give
        // center, while a Double such as 2.0 becomes "2.0" and throws NumberFormatException. Codes
        // other than 1, 2 and 3 store null under the key.
        switch (Integer.parseInt(String.valueOf(value))) {
            case 1:
                this.propertiesCellStyle.put("fo:text-align", "left");
                break;
            case 2:
                this.propertiesCellStyle.put("fo:text-align", "center");
                break;
            case 3:
                this.propertiesCellStyle.put("fo:text-align", "right");
                break;
            default:
                this.propertiesCellStyle.put("fo:text-align", null);
                break;
        }
        return this;
    }

    @FunctionTag
    public OdsCellStyle setVerticalAlignment(Object value) {
        // Codes here start at 0 for top, unlike the horizontal codes, which start at 1. Parsing
        // follows the same text rule, and any other code stores null.
        switch (Integer.parseInt(String.valueOf(value))) {
            case 0:
                this.propertiesCellStyle.put("style:vertical-align", "top");
                break;
            case 1:
                this.propertiesCellStyle.put("style:vertical-align", "middle");
                break;
            case 2:
                this.propertiesCellStyle.put("style:vertical-align", "bottom");
                break;
            default:
                this.propertiesCellStyle.put("style:vertical-align", null);
                break;
        }
        return this;
    }

    @FunctionTag
    public OdsCellStyle setWrapText(boolean value) {
        if (value) {
            this.propertiesCellStyle.put("fo:wrap-option", "wrap");
        } else {
            this.propertiesCellStyle.put("fo:wrap-option", "no-wrap");
        }
        return this;
    }

    @FunctionTag
    public OdsCellStyle setIndent(int value) {
        // Stored as a length in points.
        this.propertiesCellStyle.put("fo:padding-right", String.valueOf(value) + "pt");
        return this;
    }

    @FunctionTag
    public OdsCellStyle setShrinkToFit(boolean value) {
        this.propertiesCellStyle.put("style:shrink-to-fit", String.valueOf(value));
        return this;
    }

    @FunctionTag
    public OdsCellStyle setRotation(Object value) {
        // A non-Number argument fails here with ClassCastException. The range check uses the
        // truncated int, so 90.5 passes as 90 while the map keeps the original text "90.5"; -91 or
        // 91 raise InformException.
        int v = ((Number) value).intValue();
        if (v < -90 || v > 90) {
            throw new InformException(String.format(MESSAGE_BADORIENTATION, value));
        }
        this.propertiesCellStyle.put("style:rotation-angle", String.valueOf(value));
        return this;
    }

    @FunctionTag
    public OdsCellStyle setBackgroundColor(Object value) {
        Color color = OdsWorkbook.parseColor(value);
        // The map keeps whatever text odfdom's Color gives from toString, unlike the border and
        // font colours, which are formatted by hand as #rrggbb.
        this.propertiesCellStyle.put("fo:background-color", color.toString());
        return this;
    }

    @FunctionTag
    public OdsCellStyle setBorderType(Object borderSide, Object borderType) {
        // Both arguments are validated before anything changes, so a bad side or type leaves the
        // map and the element as they were.
        int side = parseBorderSide(borderSide);
        BorderStyle borderStyle = parseBorderType(borderType);
        String[] oldArr;
        String[] newArr;
        // The style word is the ODF line style that matches the POI BorderStyle.
        String style = "1pt " + odfLineStyle(borderStyle) + " #000000";
        // Sides: 0 top, 1 right, 2 bottom, 3 left, 4 all. The else branches read back the value
        // stored in the map by the previous call.
        switch (side) {
            case 0:
                // The first call for a side writes the whole default string: for example, type
                // DASHED on side 0 gives "1pt dashed #000000", with a 1pt width and a black
                // colour.
                if (!this.propertiesCellStyle.containsKey("fo:border-top")) {
                    this.element.setFoBorderTopAttribute(style);
                    this.propertiesCellStyle.put("fo:border-top", this.element.getFoBorderTopAttribute());
                } else {
                    // This relies on the stored attribute having exactly three space-separated
                    // parts. The value is read from the map, so entries copied in from elsewhere
                    // are used too.
                    oldArr = this.propertiesCellStyle.get("fo:border-top").split(" ");
                    newArr = style.split(" ");
                    // Only the middle word is replaced: after setBorderColor(0, red) has stored
                    // "1pt none #ff0000", a DASHED type yields "1pt dashed #ff0000".
                    this.element.setFoBorderTopAttribute(oldArr[0] + " " + newArr[1] + " " + oldArr[2]);
                    this.propertiesCellStyle.put("fo:border-top", this.element.getFoBorderTopAttribute());
                }
                break;
            case 1:
                // Sides 1 to 3 repeat the side 0 logic, each with its own attribute key.
                if (!this.propertiesCellStyle.containsKey("fo:border-right")) {
                    this.element.setFoBorderRightAttribute(style);
                    this.propertiesCellStyle.put("fo:border-right", this.element.getFoBorderRightAttribute());
                } else {
                    oldArr = this.propertiesCellStyle.get("fo:border-right").split(" ");
                    newArr = style.split(" ");
                    this.element.setFoBorderRightAttribute(oldArr[0] + " " + newArr[1] + " " + oldArr[2]);
                    this.propertiesCellStyle.put("fo:border-right", this.element.getFoBorderRightAttribute());
                }
                break;
            case 2:
                if (!this.propertiesCellStyle.containsKey("fo:border-bottom")) {
                    this.element.setFoBorderBottomAttribute(style);
                    this.propertiesCellStyle.put("fo:border-bottom", this.element.getFoBorderBottomAttribute());
                } else {
                    oldArr = this.propertiesCellStyle.get("fo:border-bottom").split(" ");
                    newArr = style.split(" ");
                    this.element.setFoBorderBottomAttribute(oldArr[0] + " " + newArr[1] + " " + oldArr[2]);
                    this.propertiesCellStyle.put("fo:border-bottom", this.element.getFoBorderBottomAttribute());
                }
                break;
            case 3:
                if (!this.propertiesCellStyle.containsKey("fo:border-left")) {
                    this.element.setFoBorderLeftAttribute(style);
                    this.propertiesCellStyle.put("fo:border-left", this.element.getFoBorderLeftAttribute());
                } else {
                    oldArr = this.propertiesCellStyle.get("fo:border-left").split(" ");
                    newArr = style.split(" ");
                    this.element.setFoBorderLeftAttribute(oldArr[0] + " " + newArr[1] + " " + oldArr[2]);
                    this.propertiesCellStyle.put("fo:border-left", this.element.getFoBorderLeftAttribute());
                }
                break;
            case 4:
                // Side 4 uses the shorthand fo:border key, which is kept apart from the four
                // per-side keys; setting it neither removes nor changes them.
                if (!this.propertiesCellStyle.containsKey("fo:border")) {
                    this.element.setFoBorderAttribute(style);
                    this.propertiesCellStyle.put("fo:border", this.element.getFoBorderAttribute());
                } else {
                    oldArr = this.propertiesCellStyle.get("fo:border").split(" ");
                    newArr = style.split(" ");
                    this.element.setFoBorderAttribute(oldArr[0] + " " + newArr[1] + " " + oldArr[2]);
                    this.propertiesCellStyle.put("fo:border", this.element.getFoBorderAttribute());
                }
                break;
        }
        return this;
    }

    @FunctionTag
    public OdsCellStyle setBorderColor(Object borderSide, Object borderColor) {
        int side = this.parseBorderSide(borderSide);
        Color color = OdsWorkbook.parseColor(borderColor);
        java.awt.Color awtColor = color.getAWTColor();
        // Builds two lowercase hex digits per channel from the AWT components, so pure red becomes
        // "#ff0000"; alpha is dropped.
        String hex = String.format("#%02x%02x%02x", awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue());
        String[] oldArr;
        String[] newArr;
        // The default line style is none, so a side given only a colour keeps none as its style
        // word until setBorderType replaces it.
        String style = "1pt none " + hex;
        switch (side) {
            case 0:
                if (!this.propertiesCellStyle.containsKey("fo:border-top")) {
                    this.element.setFoBorderTopAttribute(style);
                    this.propertiesCellStyle.put("fo:border-top", this.element.getFoBorderTopAttribute());
                } else {
                    oldArr = this.propertiesCellStyle.get("fo:border-top").split(" ");
                    newArr = style.split(" ");
                    // Keeps the width and line style from the stored string and takes only the new
                    // colour word, the mirror of setBorderType's update.
                    this.element.setFoBorderTopAttribute(oldArr[0] + " " + oldArr[1] + " " + newArr[2]);
                    this.propertiesCellStyle.put("fo:border-top", this.element.getFoBorderTopAttribute());
                }
                break;
            case 1:
                if (!this.propertiesCellStyle.containsKey("fo:border-right")) {
                    this.element.setFoBorderRightAttribute(style);
                    this.propertiesCellStyle.put("fo:border-right", this.element.getFoBorderRightAttribute());
                } else {
                    oldArr = this.propertiesCellStyle.get("fo:border-right").split(" ");
                    newArr = style.split(" ");
                    this.element.setFoBorderRightAttribute(oldArr[0] + " " + oldArr[1] + " " + newArr[2]);
                    this.propertiesCellStyle.put("fo:border-right", this.element.getFoBorderRightAttribute());
                }
                break;
            case 2:
                if (!this.propertiesCellStyle.containsKey("fo:border-bottom")) {
                    this.element.setFoBorderBottomAttribute(style);
                    this.propertiesCellStyle.put("fo:border-bottom", this.element.getFoBorderBottomAttribute());
                } else {
                    oldArr = this.propertiesCellStyle.get("fo:border-bottom").split(" ");
                    newArr = style.split(" ");
                    this.element.setFoBorderBottomAttribute(oldArr[0] + " " + oldArr[1] + " " + newArr[2]);
                    this.propertiesCellStyle.put("fo:border-bottom", this.element.getFoBorderBottomAttribute());
                }
                break;
            case 3:
                if (!this.propertiesCellStyle.containsKey("fo:border-left")) {
                    this.element.setFoBorderLeftAttribute(style);
                    this.propertiesCellStyle.put("fo:border-left", this.element.getFoBorderLeftAttribute());
                } else {
                    oldArr = this.propertiesCellStyle.get("fo:border-left").split(" ");
                    newArr = style.split(" ");
                    this.element.setFoBorderLeftAttribute(oldArr[0] + " " + oldArr[1] + " " + newArr[2]);
                    this.propertiesCellStyle.put("fo:border-left", this.element.getFoBorderLeftAttribute());
                }
                break;
            case 4:
                if (!this.propertiesCellStyle.containsKey("fo:border")) {
                    this.element.setFoBorderAttribute(style);
                    this.propertiesCellStyle.put("fo:border", this.element.getFoBorderAttribute());
                } else {
                    oldArr = this.propertiesCellStyle.get("fo:border").split(" ");
                    newArr = style.split(" ");
                    this.element.setFoBorderAttribute(oldArr[0] + " " + oldArr[1] + " " + newArr[2]);
                    this.propertiesCellStyle.put("fo:border", this.element.getFoBorderAttribute());
                }
                break;
        }
        return this;
    }

    /**
     * Returns the live map rather than a copy, so callers see later setter changes, and their own
     * edits change this style.
     */
    public Map<String, String> getPropertiesCellStyle() {
        return propertiesCellStyle;
    }

    private int parseBorderSide(Object value) {
        // Sides 0 to 4 pass. As with rotation, a non-Number throws ClassCastException and a
        // fractional side is truncated, so 2.9 becomes 2.
        int v = ((Number) value).intValue();
        if (v < 0 || v > 4) {
            throw new InformException(String.format(MESSAGE_BADBORDERSIDE, value));
        }
        return v;
    }

    private BorderStyle parseBorderType(Object value) {
        int v = ((Number) value).intValue();
        // Limits codes to 0 through 13, the short codes of POI BorderStyle, which valueOf turns
        // into the matching constant; for example, 3 is DASHED.
        if (v < 0 || v > 13) {
            throw new InformException(String.format(MESSAGE_BADBORDERSTYLE, value));
        }
        return BorderStyle.valueOf((short) v);
    }

    private static String odfLineStyle(BorderStyle borderStyle) {
        switch (borderStyle) {
            case NONE:
                return "none";
            case DASHED:
                return "dashed";
            case DOTTED:
                return "dotted";
            case DOUBLE:
                return "double";
            // Only NONE, DASHED, DOTTED and DOUBLE have their own word. Every other POI style,
            // including THIN, THICK and the dash-dot kinds, becomes solid.
            default:
                return "solid";
        }
    }

}
