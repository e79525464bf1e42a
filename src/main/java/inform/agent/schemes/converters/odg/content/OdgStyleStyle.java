/*
 * Wraps one ODF style:style element: reads its name, family and optional parent name, then merges
 * every recognised properties child into a single map. Graphic, text, paragraph, table-column and
 * table-row children are handled alike, whether prefixed loext: or style:. The OdgParentStyle
 * built from the parent name is passed to each properties constructor, so a parent's keys suppress
 * their defaults during parsing. getStyleProperty later returns either the style's own map or,
 * when a parent is set, the result of OdgParentStyle.getClone on that map. The has flags record
 * which kinds of properties were found and can be changed afterwards through setters.
 */
package inform.agent.schemes.converters.odg.content;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgStyleStyle  {

    private String styleName;
    private String styleFamily;
    private String styleParentStyleName;

    private OdgParentStyle parentStyle;
    /**
     * One map is shared by all property kinds, so a later child's putAll overwrites any key an
     * earlier child already set.
     */
    private final OdgProperties styleProperties = new OdgProperties();

    /**
     * Set only when a matching properties child is parsed; table column and row properties set no
     * flag.
     */
    private boolean hasGraphic;
    private boolean hasText;
    private boolean hasParagraph;

    public OdgStyleStyle() {}

    public OdgStyleStyle(Element ele) {
        this();

        if (ele.hasAttribute("style:name")) {
            styleName = ele.getAttribute("style:name");
        }

        if (ele.hasAttribute("style:family")) {
            styleFamily = ele.getAttribute("style:family");
        }

        // The parent is built before the children are read, so the properties constructors can see
        // it. Without this attribute it stays null and every properties constructor writes all of
        // its defaults.
        if (ele.hasAttribute("style:parent-style-name")) {
            styleParentStyleName = ele.getAttribute("style:parent-style-name");
            parentStyle = new OdgParentStyle(styleParentStyleName);
        }

        //read all properties
        if (ele.hasChildNodes()) {
            NodeList nodeList = ele.getChildNodes();

            for (int i = 0; i< nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // The parameter variable is reused to hold the current child element.
                    ele = (Element) node;

                    // Child elements with any other tag name are ignored.
                    switch ( ele.getTagName() ) {
                        case "loext:graphic-properties":
                        case "style:graphic-properties":
                            OdgStyleGraphicsProperties graphicsProperty = new OdgStyleGraphicsProperties(ele, parentStyle);
                            styleProperties.styles.putAll(graphicsProperty.styles);
                            hasGraphic = true;
                            break;

                        case "loext:text-properties":
                        case "style:text-properties":
                            OdgStyleTextProperties textProperty = new OdgStyleTextProperties(ele, parentStyle);
                            styleProperties.styles.putAll(textProperty.styles);
                            hasText = true;
                            break;

                        case "loext:paragraph-properties":
                        case "style:paragraph-properties":
                            OdgStyleParagraphProperties paragraphProperty = new OdgStyleParagraphProperties(ele, parentStyle);
                            styleProperties.styles.putAll(paragraphProperty.styles);
                            hasParagraph = true;
                            break;

                        case "loext:table-column-properties":
                        case "style:table-column-properties":
                            OdgTable.OdgStyleTableColumnProperties tableColumnProperties = new OdgTable.OdgStyleTableColumnProperties(ele);
                            styleProperties.styles.putAll(tableColumnProperties.styles);
                            break;

                        case "loext:table-row-properties":
                        case "style:table-row-properties":
                            OdgTable.OdgStyleTableRowProperties tableRowProperties = new OdgTable.OdgStyleTableRowProperties(ele);
                            styleProperties.styles.putAll(tableRowProperties.styles);
                            break;
                    }
                }
            }
        }

    }

    public OdgParentStyle getParentStyle() {
        return parentStyle;
    }

    /**
     * Changing the parent after construction affects only getStyleProperty, not the defaults
     * already written during parsing.
     */
    public void setParentStyle(OdgParentStyle parentStyle) {
        this.parentStyle = parentStyle;
    }

    public String getStyleParentStyleName() {
        return styleParentStyleName;
    }

    public String getStyleName() {
        return styleName;
    }

    public String getStyleFamily() {
        return styleFamily;
    }

    /**
     * Get style of property:
     *                      - all parent-child properties
     *                      - common properties
     * @return style of styleProperties:
     *                                 1) all parent-child properties
     *                                 2) common properties
     */
    public OdgProperties getStyleProperty() {
        // With a parent, the returned properties come from the parent's getClone applied to this
        // style's own map; otherwise the own map itself is returned.
        if (parentStyle != null)
            return  parentStyle.getClone(styleProperties);
        else
            return styleProperties;
    }

    public boolean hasGraphic() {
        return hasGraphic;
    }

    public boolean hasText() {
        return hasText;
    }

    public boolean hasParagraph() {
        return hasParagraph;
    }

    /**
     * Lets callers override the flags that parsing derived from the children.
     */
    public void setHasText(boolean hasText) {
        this.hasText = hasText;
    }

    public void setHasParagraph(boolean hasParagraph) {
        this.hasParagraph = hasParagraph;
    }

}
