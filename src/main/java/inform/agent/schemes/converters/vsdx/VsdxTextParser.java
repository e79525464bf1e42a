/*
 * Flattens the direct children of a shape's text element into shape.TextInfo, one record per child
 * node, in document order. Each record holds the node type, the node name, the text content passed
 * through SchemeUtils.correctText, and the non-empty attributes. Text nodes and element children
 * both produce records, so their relative order is kept. The list is cleared first, so calling
 * parse again replaces the previous result instead of adding to it.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.SchemeUtils;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsdxTextParser {

    private final VsdxParser vsdxParser;
    private final Element textNode;

    public VsdxTextParser(VsdxParser vsdxParser, Element textNode) {
        this.vsdxParser = vsdxParser;
        this.textNode = textNode;
    }

    public VsdxParser getVsdxParser() {
        return vsdxParser;
    }

    public Element getTextNode() {
        return textNode;
    }

    public void parse(VsdxShape shape) {

        // Clearing happens before the null check, so a shape without a text element ends with an
        // empty list; shape itself must be non-null.
        shape.TextInfo.clear();
        if (this.textNode == null) return;
        NodeList childNodes = this.textNode.getChildNodes();
        if (childNodes == null) return;
        int cnt = childNodes.getLength();
        Node item, item2;
        String attName, attValue;
        int i, j, cnt2;
        VsdxShape.VsdxTextInfo textInfo;
        NamedNodeMap attributes;

        for (i = 0; i < cnt; ++i) {
            item = childNodes.item(i);
            if (item == null) continue;

            textInfo = new VsdxShape.VsdxTextInfo();
            textInfo.nodeType = item.getNodeType();
            textInfo.name = item.getNodeName();
            // For an element child, getTextContent joins the text of all its descendants, not just
            // its direct text.
            textInfo.content = SchemeUtils.correctText(item.getTextContent());

            // Add node attributes
            attributes = item.getAttributes();
            if (attributes != null) {
                cnt2 = attributes.getLength();
                for (j = 0; j < cnt2; ++j) {
                    // The map is created only when the node has attributes; for text nodes
                    // getAttributes returns null, so attributes stays null. If every attribute is
                    // then skipped, the map stays empty.
                    if (textInfo.attributes == null) textInfo.attributes = new HashMap<>();
                    item2 = attributes.item(j);
                    if (item2 == null || item2.getNodeType() != Node.ATTRIBUTE_NODE) continue;
                    attName = item2.getNodeName();
                    if (attName == null || attName.isEmpty()) continue;
                    attValue = item2.getNodeValue();
                    // Attributes with an empty value are dropped, so a lookup cannot tell empty
                    // from absent.
                    if (attValue == null || attValue.isEmpty()) continue;
                    textInfo.attributes.put(attName, attValue);
                }
            }
            shape.TextInfo.add(textInfo);
        }
    }

}
