/*
 * Maps each font face's style:name to its svg:font-family with the quote characters removed. The
 * map is static, so each new instance replaces it for every caller of getFontFamily and getFont.
 * getFontFamily needs an instance to have been built first.
 */
package inform.agent.schemes.converters.odg.styles;

import inform.agent.schemes.converters.odg.OdgParser;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class OdgOfficeFontFaceDecls {

    private static HashMap<String, String> styleFontFace;

    public OdgOfficeFontFaceDecls(Element element) {
        writeFonts(element);
    } //OdgOfficeFontFaceDecls

    private static void writeFonts(Element element) {
        styleFontFace = new HashMap<>();
        List<Element> listPage = OdgParser.getChildElements(element);
        for (Element page : listPage) {
            String styleName = page.getAttribute("style:name");
            // Quotes turn into spaces that are then trimmed, so "'My Font'" becomes "My Font". A
            // missing attribute gives an empty string.
            String svgFontFamily = page.getAttribute("svg:font-family").replace("'", " ").trim();
            styleFontFace.put(styleName, svgFontFamily);
        }
    } //writeFonts()

    public static String getFontFamily(String styleName) {
        return styleFontFace.get(styleName);
    } //getFontFamily()

    public HashMap<String, String> getFont() {
        return styleFontFace;
    } //getFont()

} //OdgOfficeFontFaceDecls.class
