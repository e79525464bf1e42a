/*
 * Merges the rows of a shape's Paragraph section into the shape's paragraph list. Each Row element
 * is matched by its IX through findParagraphById; when no match exists, a new VsdxParagraph is
 * appended and seeded from the shape's default Paragraph. The V attribute of each recognised cell
 * then overwrites the matching field, so cell values always win over the seeded defaults.
 */
package inform.agent.schemes.converters.vsdx;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsdxParagraphParser extends VsdxRowsSectionParser {
    VsdxParagraphParser(VsdxParser vsdxParser, final Element paragraphNode) {
        super(vsdxParser, paragraphNode);
    }

    void parse(VsdxShape shape) {
        if (shape == null) return;
        Element paragraphSection = getSectionNode();
        if (paragraphSection == null) return;
        NodeList childNodes = paragraphSection.getChildNodes();
        if (childNodes == null) return;

        int cnt, i;
        cnt = childNodes.getLength();
        if (cnt == 0) return;
        Node item;
        for (i = 0; i < cnt; i++) {
            item = childNodes.item(i);
            // Text and whitespace nodes between rows are skipped; only element rows are processed.
            if (item == null || item.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            NodeList cells = item.getChildNodes();
            if (cells == null) {
                continue;
            }
            // An absent IX attribute reads as the empty string.
            String IX = ((Element)item).getAttribute("IX");
            VsdxParagraph row = shape.findParagraphById(IX);
            if (row == null) {
                row = new VsdxParagraph();
                row.IX = IX;
                shape.Paragraphs.add(row);
                // Only newly created rows are seeded, using applyProperties without the theme
                // check, so every non-null default field is copied. Rows that already exist keep
                // their current values apart from the cells set below.
                if (shape.Paragraph != null) {
                    row.applyProperties(shape.Paragraph);
                }
            }

            String cellValue;
            int cntj = cells.getLength();
            for (int j = 0; j < cntj; j++) {
                if (cells.item(j).getNodeType() == Node.ELEMENT_NODE) {
                    Element cell = (Element)cells.item(j);
                    // The value is stored as the raw string. A cell with no V attribute gives "",
                    // which replaces any seeded value.
                    cellValue = cell.getAttribute("V");

                    // Cells whose N attribute is not listed here leave the row unchanged.
                    switch (cell.getAttribute("N")) {
                        case "IndFirst":
                            row.IndFirst = cellValue;
                            break;
                        case "IndLeft":
                            row.IndLeft = cellValue;
                            break;
                        case "IndRight":
                            row.IndRight = cellValue;
                            break;
                        case "SpLine":
                            row.SpLine = cellValue;
                            break;
                        case "SpBefore":
                            row.SpBefore = cellValue;
                            break;
                        case "SpAfter":
                            row.SpAfter = cellValue;
                            break;
                        case "HorzAlign":
                            row.HorzAlign = cellValue;
                            break;
                        case "Bullet":
                            row.Bullet = cellValue;
                            break;
                        case "BulletStr":
                            row.BulletStr = cellValue;
                            break;
                        case "BulletFont":
                            row.BulletFont = cellValue;
                            break;
                        case "BulletFontSize":
                            row.BulletFontSize = cellValue;
                            break;
                        case "TextPosAfterBullet":
                            row.TextPosAfterBullet = cellValue;
                            break;
                        case "Flags":
                            row.Flags = cellValue;
                            break;
                    }
                }
            }

        }
    }
}
