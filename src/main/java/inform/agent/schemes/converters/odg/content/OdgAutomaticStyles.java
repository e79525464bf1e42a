/*
 * Collects the style:style and text:list-style definitions that carry one given name, scanning the
 * document last stored by OdgContentParser. An OdgContentParser must therefore be constructed
 * before this class. Lookups then search the collected lists by name.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.converters.odg.OdgParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgAutomaticStyles
{
    private final List<OdgStyleStyle> styleList = new ArrayList<>();
    private final List<OdgTextListStyle> textListStyles = new ArrayList<>();
    public OdgAutomaticStyles(String value)
    {
        // Looks two levels down from the root, at each element child of each top-level element, so
        // definitions under any top-level section count alike.
        NodeList list = (OdgContentParser.getDocument().getDocumentElement()).getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) node;
                List<Element> elementList = OdgParser.getChildElements(el);
                for (Element elements : elementList)
                {
                    String tagName = elements.getTagName();
                    String styleName = elements.getAttribute("style:name");
                    // Only definitions named exactly value are kept, so both lists hold entries of
                    // that one name and a lookup for any other name returns null.
                    if (styleName.equals(value))
                    {
                        // getTagName yields the prefixed name, so matching relies on the document
                        // using the style: and text: prefixes.
                        if (tagName.equals("style:style"))
                        {
                            OdgStyleStyle styleStyle = new OdgStyleStyle(elements);
                            styleList.add(styleStyle);
                        }
                        else if (tagName.equals("text:list-style"))
                        {
                            OdgTextListStyle textListStyle = new OdgTextListStyle(elements);
                            textListStyles.add(textListStyle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first collected style whose name equals name, or null when none does.
     */
    public OdgStyleStyle getStyleByName(String name)
    {
        for (OdgStyleStyle style : styleList)
        {
            if (style.getStyleName().equals(name))
            {
                return style;
            }
        }

        return null;
    }

    public OdgTextListStyle getTextStyleByName(String name)
    {
        for (OdgTextListStyle style : textListStyles)
        {
            if (style.getStyleName().equals(name))
            {
                return style;
            }
        }

        return null;
    }
}
