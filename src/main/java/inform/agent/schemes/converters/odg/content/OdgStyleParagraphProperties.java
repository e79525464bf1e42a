/*
 * Builds ODF paragraph style attributes in the inherited styles map from three sources: a scheme
 * table (a cell border), a scheme text line or paragraph (margins, indents, line height, tab stop,
 * alignment), or a parsed paragraph-properties XML element read back into scheme units. The
 * scheme-side constructors write ODF values such as "1.5cm", "150.0%" or "end". The element
 * constructor writes plain numbers instead: millimetres, line-height fractions, alignment codes
 * 0-2 and a pen pattern code. It also skips a default whenever the parent style already defines
 * that key. checkAlign serves the scheme-side constructors, and convertText and getTabNodes serve
 * the element constructor.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.Paragraph;
import inform.agent.schemes.RectTextLine;
import inform.agent.schemes.Table;

import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each constructor fills only the styles map it inherits from OdgProperties; the caller reads the
 * result from that map.
 */
public class OdgStyleParagraphProperties extends OdgProperties {

    /**
     * Style paragraph properties
     __________________________________________________________________
     * style:paragraph-properties          | fo:border
     * fo:margin-left                      | style:tab-stop
     * fo:margin-right                     | fo:text-indent
     * fo:margin-top                       | fo:line height
     * fo:margin-bottom                    |
     __________________________________________________________________
     */

    /**
     *  Create paragraph properties for table cells
     * @param table -- scheme table
     * @param schemeScale - scale factor
     */
    public OdgStyleParagraphProperties(Table table, double schemeScale){
        // The border string is width, line style and colour joined by single spaces. For example,
        // a table line width of 0.5 at scale 2 passes 1.0 to asStringWithPoint, pattern 1 adds
        // "dashed", and the pen colour comes last.
        String[] arrayBorder = new String[3];
        arrayBorder[0] = OdgUtils.asStringWithPoint(table.getlWidth() * schemeScale);
        int pattern = table.getPenPattern();
        // Pen patterns 1 to 4 map to named ODF line styles; 0, negative or any other code becomes
        // "solid".
        switch (pattern){
            case 1:
                arrayBorder[1] = "dashed";
                break;
            case 2:
                arrayBorder[1] = "dotted";
                break;
            case 3:
                arrayBorder[1] = "dash-dot";
                break;
            case 4:
                arrayBorder[1] = "dash-dot-dot";
                break;
            default:
                arrayBorder[1] = "solid";
                break;
        }
        arrayBorder[2] = OdgUtils.getColor(table.getpColor());
        String foBorder = String.join(" ", arrayBorder);
        styles.put("fo:border",foBorder);
    }

    /**
     * * Create paragraph properties for text lines
     * @param parTextLine --  RectTextLine:
     *                      ParagraphLine{
     *                                  public double leftIndent;       // дополнительый сдвиг влево в сантиметрах
     *                                  public double rightIndent;      // дополнительный сдвиг вправо в сантиметрах
     *                                  public double spaceBefore;      // дополнительный вертикальный интервал сверху
     *                                  public double spaceAfter;       // дополнительный вертикальный интервал снизу
     *                                  public double firstIndent;      // дополнительный сдвиг вправо первой строки
     *                                  public double lineSpacing;       // 1.0 - базовое значение; больше - увеличение, меньше - уменьшение
     *                                  public int    align;
     *                                  }
     *
     */
    public OdgStyleParagraphProperties( RectTextLine parTextLine, double scale) {
        // paragraph
        if (parTextLine.getParentParagraph() != null) {
            // The parent paragraph's tab stop is scaled and written in centimetres, with the
            // tab-stop distance fixed at 0cm. Its alignment is written here but replaced at the
            // end of the constructor whenever a paragraph line exists.
            Paragraph p = parTextLine.getParentParagraph();
            double value = p.getTabStopPosition() * scale;                      // cm
            styles.put("style:position", OdgUtils.asStringWithCentimeter(value));
            styles.put("loext:tab-stop-distance", "0cm");
            checkAlign(p.getAlign());
        }
        // paragraph line
        if (parTextLine.getParagraphLine() == null) {
            // Without a paragraph line, only the parent paragraph's values remain; with neither,
            // the map stays empty.
            return;
        }
        RectTextLine.ParagraphLine pLine = parTextLine.getParagraphLine();
        // Zero indents and spacings are left out, so only non-zero values appear, each scaled and
        // formatted in centimetres. Before and after spacing become the top and bottom margins.
        if (pLine.getLeftIndent() != 0) {
            styles.put("fo:margin-left", OdgUtils.asStringWithCentimeter(pLine.getLeftIndent() * scale));
        }
        if (pLine.getRightIndent() != 0) {
            styles.put("fo:margin-right", OdgUtils.asStringWithCentimeter(pLine.getRightIndent() * scale));
        }
        if (pLine.getSpaceAfter() != 0) {
            styles.put("fo:margin-bottom", OdgUtils.asStringWithCentimeter(pLine.getSpaceAfter() * scale));
        }
        if (pLine.getSpaceBefore() != 0) {
            styles.put("fo:margin-top", OdgUtils.asStringWithCentimeter(pLine.getSpaceBefore() * scale));
        }
        if (pLine.getFirstIndent() != 0) {
            styles.put("fo:text-indent", OdgUtils.asStringWithCentimeter(pLine.getFirstIndent() * scale));
        }
        // Only a spacing other than 1.0 is written, as a percentage of its absolute value: 1.5
        // gives "150.0%" and -2.0 gives "200.0%".
        if (pLine.getLineSpacing() != 1.0){
            double lfHeight = Math.abs(pLine.getLineSpacing());
            styles.put("fo:line-height", lfHeight*100.0 + "%");
        }
        // Runs last, so the line's alignment overwrites the parent paragraph's: 1 gives end, 2
        // gives center, and anything else gives start.
        checkAlign(pLine.getAlign());
    }



    /**
     *  paragraph
     *  1) lfHeight (для строк создается отдельный стиль с lfHeight строки)
     *  2) TabStopPosition
     *  3) align
     */
    public OdgStyleParagraphProperties(Paragraph paragraph) {
        // Line height starts at "100%". When the line-height factor differs from 1.0, it is
        // replaced by the absolute line spacing times 100.
        styles.put("fo:line-height", "100%");
        if (paragraph.getLfHeight() != 1.0) {
            double lfHeight = Math.abs(paragraph.getLineSpacing());
            styles.put("fo:line-height", lfHeight*100.0 + "%");
        }

        // A tab stop of exactly 15.0 is treated as the default and omitted, matching the "15"
        // default the element constructor inserts. Unlike the text-line constructor, this position
        // is written unscaled.
        if (paragraph.getTabStopPosition() != 15.0d) {
            double value = paragraph.getTabStopPosition();
            styles.put("style:position", OdgUtils.asStringWithCentimeter(value));
            styles.put("loext:tab-stop-distance", "0cm");
        }

        checkAlign(paragraph.getAlign());
    }

    /**
     * parent constructor
     * @param ele
     * @param parentStyle
     */
    public OdgStyleParagraphProperties(Element ele, OdgParentStyle parentStyle){
        // parentKeys stays null when there is no parent style or it has no resolved style, and
        // then every default below is written. With a parent, a default is written only for keys
        // missing from the parent's effective properties.
        Set<String> parentKeys = null;
        if (parentStyle != null && parentStyle.style != null) {
            OdgProperties parentFontProperty = parentStyle.style.getStyleProperty();
            parentKeys = parentFontProperty.styles.keySet();
        }

        // defaults
        if (parentKeys == null || !parentKeys.contains("fo:line-height"))
            styles.put("fo:line-height", "1");
        if (parentKeys == null || !parentKeys.contains("fo:margin-left"))
            styles.put("fo:margin-left", "0");
        if (parentKeys == null || !parentKeys.contains("fo:margin-right"))
            styles.put("fo:margin-right", "0");
        if (parentKeys == null || !parentKeys.contains("fo:margin-top"))
            styles.put("fo:margin-top", "0");
        if (parentKeys == null || !parentKeys.contains("fo:margin-bottom"))
            styles.put("fo:margin-bottom", "0");
        if (parentKeys == null || !parentKeys.contains("fo:text-indent"))
            styles.put("fo:text-indent", "0");

        // The default tab stop "15" is replaced by the first tab-stop position when getTabNodes
        // finds one.
        if (parentKeys == null || !parentKeys.contains("style:tab-stop"))
            styles.put("style:tab-stop", "15");

        // styles
        if (ele.hasAttribute("fo:text-align")) {
            // ODF alignment words become codes: start or left give 0, end or right give 1, center
            // gives 2. Any other word, such as justify, keeps 0, so "end" is stored as "1".
            String tmp = ele.getAttribute("fo:text-align");
            // 0 - left, 1 - right, 2 - center
            byte align = 0;
            switch (tmp) {
                case "start":
                case "left":
                    align = 0;
                    break;

                case "end":
                case "right":
                    align = 1;
                    break;

                case "center":
                    align = 2;
                    break;
            }
            styles.put("fo:text-align", "" + align);
        }

        if (ele.hasAttribute("fo:line-height")) {
            String tmp = ele.getAttribute("fo:line-height");
            // The parsed percentage is stored as a fraction, so a parsed value of 150 is stored as
            // "1.5".
            double value = OdgUtils.parsePercentValue(tmp);
            styles.put("fo:line-height", "" + value/100.0);
        }

        // Margins and the first-line indent are stored as millimetre numbers without a unit,
        // produced by convertText.
        if (ele.hasAttribute("fo:margin-left")) {
            String tmp = ele.getAttribute("fo:margin-left");
            styles.put("fo:margin-left", convertText(tmp));
        }

        if (ele.hasAttribute("fo:margin-right")) {
            String tmp = ele.getAttribute("fo:margin-right");
            styles.put("fo:margin-right", convertText(tmp));
        }

        if (ele.hasAttribute("fo:margin-top")) {
            String tmp = ele.getAttribute("fo:margin-top");
            styles.put("fo:margin-top", convertText(tmp));
        }

        if (ele.hasAttribute("fo:margin-bottom")) {
            String tmp = ele.getAttribute("fo:margin-bottom");
            styles.put("fo:margin-bottom", convertText(tmp));
        }

        if (ele.hasAttribute("fo:text-indent")) {
            String tmp = ele.getAttribute("fo:text-indent");
            styles.put("fo:text-indent", convertText(tmp));
        }


        if (ele.hasAttribute("fo:border")) {

            String border = ele.getAttribute("fo:border");
            String[] temp = border.split(" ");
            // A border with a single token, such as "none", stores the fixed value "0 5 #000000".
            if(temp.length == 1){
                styles.put("fo:border", "0 5 #000000");
            }else{

                // The width token is parsed and multiplied by a fixed factor. The third token, the
                // colour, is copied unchanged.
                double penWidth = OdgUtils.parseParagraphValue(temp[0]);
                penWidth = penWidth * 0.62240969;   // to mgu

                // unknown styles (including "solid") map to -1
                int pattern = -1;
                // These pattern codes are the reverse of the table constructor's mapping; "solid"
                // and any unlisted style stay -1.
                switch (temp[1]){
                    case "dashed":
                        pattern = 1;
                        break;

                    case "dotted":
                        pattern = 2;
                        break;

                    case "dash-dot":
                        pattern = 3;
                        break;

                    case "dash-dot-dot":
                        pattern = 4;
                        break;
                }
                // For example, a parsed width of 2.0 with "dashed" and "#ff0000" is stored as
                // "1.24481938 1 #ff0000".
                styles.put("fo:border", String.format("%s %s %s", String.valueOf(penWidth),
                                                                  String.valueOf(pattern),
                                                                  temp[2]));
            }

        }


        // Tab stops are nested child elements, so they are read only when the element has
        // children.
        if (ele.hasChildNodes()) {
            getTabNodes(ele);
        }
    }

    /**
     * convert to mm
     */
    private String convertText(String value) {
        // Parses an ODF size string and returns its millimetre value as a decimal string, such as
        // a parsed size that asMillimeters turns into 5.0 becoming "5.0".
        double size = OdgUtils.parseSizeValue(value);
        double sizeMm = OdgUtils.asMillimeters(size);
        return "" + sizeMm;
    }


    /**
     * Reads tab stops from the first child only, which is the tab-stops container. Each child tab
     * stop's position is parsed, but only the one at index 0 is converted to millimetres and
     * replaces the "15" default.
     */
    private void getTabNodes(Element element) {

        NodeList nl = element.getChildNodes();
        if (nl.getLength() > 0) {
            Node node = nl.item(0);
            // The first child must itself be an element, or no tab stop is read.
            if ( node.getNodeType() != Node.ELEMENT_NODE) {
                return;
            }
            nl = node.getChildNodes();
            int count = nl.getLength();
            for (int i = 0; i < count; i++) {
                node = nl.item(i);
                // The walk over tab stops ends at the first child that is not an element.
                if ( node.getNodeType() != Node.ELEMENT_NODE) {
                    return;
                }
                element = (Element) node;
                // <style:tab-stops> ... <style:tab-stop ...
                String tmp = element.getAttribute("style:position");
                double value = OdgUtils.parseSizeValue(tmp);
                if (i == 0) {
                    value = OdgUtils.asMillimeters(value);
                    styles.put("style:tab-stop",  "" + value);
                }
            }
        }
    }

    /**
     * Check alignment
     */
    private void checkAlign(int lAlign){
        // Maps scheme alignment codes to ODF words in the opposite direction to the element
        // constructor: 1 gives end, 2 gives center, and any other value gives start.
        switch (lAlign) {
            case 1:
                styles.put("fo:text-align", "end");
                break;

            case 2:
                styles.put("fo:text-align", "center");
                break;

            default:
                styles.put("fo:text-align", "start");
                break;
        }
    }
}
