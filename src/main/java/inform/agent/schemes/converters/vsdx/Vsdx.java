/*
 * Holds the state of one parsed diagram: its pages, masters, themes, styles, a document color
 * table and shape and layer counters. Color strings are resolved to java.awt.Color by trying a
 * literal hex value first, then the document's own color table, then the fixed system palette.
 * mergeStyles flattens style inheritance in three separate passes, for text, fill and line
 * properties, each following its own parent ID with its own visited set. Pages are looked up by ID
 * with a linear scan.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.converters.vsdx.themes.VsdxTheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * parsed VSDX context
 */
public class Vsdx {

    /**
     * System palette keyed by index strings "0" to "23". parseNullableColor reads it only after
     * documentColors, so a document entry with the same key wins. The map is public, static and
     * mutable, so every instance shares it.
     */
    public static final Map<String, String> VSDX_SYS_COLORS = new HashMap<String, String>();

    static {
        VSDX_SYS_COLORS.put("0", "#000000");
        VSDX_SYS_COLORS.put("1", "#FFFFFF");
        VSDX_SYS_COLORS.put("2", "#FF0000");
        VSDX_SYS_COLORS.put("3", "#00FF00");
        VSDX_SYS_COLORS.put("4", "#0000FF");
        VSDX_SYS_COLORS.put("5", "#FFFF00");
        VSDX_SYS_COLORS.put("6", "#FF00FF");
        VSDX_SYS_COLORS.put("7", "#00FFFF");
        VSDX_SYS_COLORS.put("8", "#800000");
        VSDX_SYS_COLORS.put("9", "#008000");
        VSDX_SYS_COLORS.put("10", "#000080");
        VSDX_SYS_COLORS.put("11", "#808000");
        VSDX_SYS_COLORS.put("12", "#800080");
        VSDX_SYS_COLORS.put("13", "#008080");
        VSDX_SYS_COLORS.put("14", "#C0C0C0");
        VSDX_SYS_COLORS.put("15", "#E6E6E6");
        VSDX_SYS_COLORS.put("16", "#CDCDCD");
        VSDX_SYS_COLORS.put("17", "#B3B3B3");
        VSDX_SYS_COLORS.put("18", "#9A9A9A");
        VSDX_SYS_COLORS.put("19", "#808080");
        VSDX_SYS_COLORS.put("20", "#666666");
        VSDX_SYS_COLORS.put("21", "#4D4D4D");
        VSDX_SYS_COLORS.put("22", "#333333");
        VSDX_SYS_COLORS.put("23", "#1A1A1A");
    }


    /**
     * Index string to hex string. It may be null, and parseNullableColor checks for that before
     * using it.
     */
    public Map<String, String> documentColors;

    public Map<String, VsdxStyle> styles;

    public List<VsdxPage> pages = new ArrayList<>();
    public List<VsdxMaster> masters = new ArrayList<>();
    public List<VsdxTheme> themes = new ArrayList<>();

    public String currentPage;

    public Map<String, VsdxShape> baseShapes = new HashMap<>();

    public List<VsdxPage> backPages;

    public int totalLayers;
    public int totalShapes;

    /**
     * Starts false and changes only through setFromOldFormat.
     */
    private boolean fromOldFormat = false;

    public void setFromOldFormat(boolean value) {
        fromOldFormat = value;
    }

    public boolean isFromOldFormat() {
        return fromOldFormat;
    }

    /**
     * Falls back to black for null, empty or unresolvable input. For example, "3" with no document
     * entry resolves through VSDX_SYS_COLORS, and "abc" gives Color.BLACK.
     */
    public Color parseColor(String value) {
        return parseNullableColor(value).orElse(Color.BLACK);
    }

    /**
     * Resolution order is empty input, then a leading '#' decoded as hex, then documentColors,
     * then the system palette, otherwise empty. Color.decode throws NumberFormatException on
     * malformed hex, and nothing here catches it.
     */
    public Optional<Color> parseNullableColor(String color) {
        if ((color == null) || color.isEmpty()) return Optional.empty();
        if (color.startsWith("#")) return Optional.of(Color.decode(color));

        if (documentColors != null && documentColors.containsKey(color))
            return Optional.of(Color.decode(documentColors.get(color)));
        if (VSDX_SYS_COLORS.containsKey(color))
            return Optional.of(Color.decode(VSDX_SYS_COLORS.get(color)));

        return Optional.empty();
    }

    /**
     * Turns the literal "Themed" into null, so the merges treat a themed value as unset. A child's
     * "Themed" is overwritten, and a parent's "Themed" is never copied.
     */
    private String checkThemedValue(String propName, String propValue) {
        return "Themed".equals(propValue) ? null : propValue;
    }

    /**
     * Follows TextStyleID upward and merges the parent before the child, so values flow
     * grandparent, then parent, then child. A style with no parent is marked ready at once. If the
     * parent ID is not in the map, the method returns without merging or marking.
     */
    private void mergeTextStyle(VsdxStyle style, Map<String, VsdxStyle> styles, Set<String> ready) { // merge InheritedStyle to single shape style
        if (style == null) return;
        if (ready.contains(style.ID)) return;

        if (style.TextStyleID == null || style.TextStyleID.isEmpty()) {
            ready.add(style.ID);
            return;
        }
        
        VsdxStyle inheritedStyle = styles.get(style.TextStyleID);
        if(inheritedStyle == null) return;
        
        ready.add(style.ID);
        if (!ready.contains(style.TextStyleID)) {
            mergeTextStyle(inheritedStyle, styles, ready);
            // The style itself is marked before recursing, so a cycle such as A to B to A
            // is stopped by ready when the recursion returns to A.
            ready.add(style.TextStyleID);
        }

        // Only the keys in TEXTSTYLE_PROPS are taken from cellValues. A child keeps its own value
        // unless it is absent or "Themed". For example, child Color "Themed" and parent Color
        // "#000000" leave the child with "#000000".
        if (inheritedStyle.cellValues != null) {
            if (style.cellValues == null) style.cellValues = new HashMap<>();
            for(String prop : VsdxStyle.TEXTSTYLE_PROPS){
                if(checkThemedValue(prop, style.cellValues.get(prop)) != null )continue;
                if(inheritedStyle.cellValues.containsKey(prop)){
                    String value = inheritedStyle.cellValues.get(prop);                
                    value = checkThemedValue(prop, value);
                    if (value  != null ){
                        style.cellValues.put(prop, value);
                    }
                }
            }
        }

        // The character and paragraph maps copy every key the parent holds, not a fixed list, with
        // the same keep-own-unless-Themed rule.
        if (inheritedStyle.characterValues != null) {
            if (style.characterValues == null) style.characterValues = new HashMap<>();
            for (String prop : inheritedStyle.characterValues.keySet()) {
                if (checkThemedValue(prop, style.characterValues.get(prop)) != null) continue;
                String value = inheritedStyle.characterValues.get(prop);
                value = checkThemedValue(prop, value);
                if (value  != null ){
                    style.characterValues.put(prop, value);                
                }
            }
        }

        if (inheritedStyle.paragraphValues != null) {
            if (style.paragraphValues == null) style.paragraphValues = new HashMap<>();
            for (String prop : inheritedStyle.paragraphValues.keySet()) {
                if (checkThemedValue(prop, style.paragraphValues.get(prop)) != null) continue;
                String value = inheritedStyle.paragraphValues.get(prop);
                value = checkThemedValue(prop, value);
                if (value  != null ){
                    style.paragraphValues.put(prop, value);
                }
            }
        }
    }
    
    /**
     * Same parent-first merge as the text pass, but it follows FillStyleID, copies FILLSTYLE_PROPS
     * from cellValues, and also takes the parent's gradient data.
     */
    private void mergeFillStyle(VsdxStyle style, Map<String, VsdxStyle> styles, Set<String> ready) { 
        if (style == null) return;
        if (ready.contains(style.ID)) return;

        // Unlike the text merge, a style with no parent is not added to ready here, so ready holds
        // only styles that were a parent or were merged.
        if (style.FillStyleID == null || style.FillStyleID.isEmpty()) return;
        
        VsdxStyle inheritedStyle = styles.get(style.FillStyleID);
        if(inheritedStyle == null) return;
        
        ready.add(style.ID);
        if (!ready.contains(style.FillStyleID)) {
            mergeFillStyle(inheritedStyle, styles, ready);
            ready.add(style.FillStyleID);
        }
        

        if (inheritedStyle.cellValues != null) {
            if (style.cellValues == null) style.cellValues = new HashMap<>();
            for(String prop : VsdxStyle.FILLSTYLE_PROPS){
                if(checkThemedValue(prop, style.cellValues.get(prop)) != null )continue;
                if(inheritedStyle.cellValues.containsKey(prop)){
                    String value = inheritedStyle.cellValues.get(prop);                
                    value = checkThemedValue(prop, value);
                    if (value  != null ){
                        style.cellValues.put(prop, value);
                    }
                }
            }
        }
        // The gradient map is taken as a whole, and only when the child has none. The assignment
        // shares the parent's map instance rather than copying it, so there is no per-key merge.
        if (inheritedStyle.fillGradientValues != null) {
            if (style.fillGradientValues == null) style.fillGradientValues = inheritedStyle.fillGradientValues;
        }
    }
    /**
     * Line-style counterpart of the fill merge: it follows LineStyleID and touches only the
     * LINESTYLE_PROPS entries of cellValues.
     */
    private void mergeLineStyle(VsdxStyle style, Map<String, VsdxStyle> styles, Set<String> ready) { 
        if (style == null) return;
        if (ready.contains(style.ID)) return;

        if (style.LineStyleID == null || style.LineStyleID.isEmpty()){
            return;
        }
        VsdxStyle inheritedStyle = styles.get(style.LineStyleID);
        if(inheritedStyle == null) return;
        
        ready.add(style.ID);
        if (!ready.contains(style.LineStyleID)) {
            mergeLineStyle(inheritedStyle, styles, ready);
            ready.add(style.LineStyleID);
        }
        
        if (inheritedStyle.cellValues != null) {
            if (style.cellValues == null) style.cellValues = new HashMap<>();
            for(String prop : VsdxStyle.LINESTYLE_PROPS){
                if(checkThemedValue(prop, style.cellValues.get(prop)) != null )continue;
                if(inheritedStyle.cellValues.containsKey(prop)){
                    String value = inheritedStyle.cellValues.get(prop);                
                    value = checkThemedValue(prop, value);
                    if (value  != null ){
                        style.cellValues.put(prop, value);
                    }
                }
            }
        }
    }
    
    /**
     * The three inheritance chains are independent, so ready is cleared between passes. Otherwise
     * a style finished in the text pass would be skipped in the fill pass. Map iteration order
     * does not matter, because the recursion merges each parent before its child.
     */
    public void mergeStyles(Map<String, VsdxStyle> styles) {
        if (styles == null) return;
        
        Set<String> ready = new HashSet<>();
        for (VsdxStyle style : styles.values())
            mergeTextStyle(style, styles, ready);
        ready.clear();
        for (VsdxStyle style : styles.values())
            mergeFillStyle(style, styles, ready);
        ready.clear();
        for (VsdxStyle style : styles.values())
            mergeLineStyle(style, styles, ready);
    }
    
    /**
     * Returns the first page whose ID equals id, or null for null, empty or unknown ids.
     */
    public VsdxPage pageById(String id) {
        if ((id == null) || id.isEmpty()) return null;
        for (final VsdxPage page : pages)
            if (id.equals(page.ID)) return page;
        return null;
    }


    /**
     * Gives the same result as pageById: the first page with a matching ID, or null.
     */
    public VsdxPage findPage(String pageID) {
        if (pageID == null || pageID.isEmpty()) return null;
        for (VsdxPage p : pages) {
            if (pageID.equals(p.ID)) {
                return p;
            }
        }
        return null;
    }
}
