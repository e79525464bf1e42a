/*
 * Converts the drawing elements under one page into a tree of shapes rooted at an empty
 * OdgGraphicGroup. setPage starts a depth-first walk. Each draw:g becomes a nested group, and its
 * children are converted into that group. Each other supported draw: element becomes the matching
 * figure, line, ellipse, frame or connector object, added to the current group.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.Core;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgDeepContentPageParser
{
    /**
     * Root of the tree and what getParserShape returns, so calling setPage more than once adds the
     * new page's shapes to the same root.
     */
    private final OdgGraphicGroup parentShape = new OdgGraphicGroup();

    public void setPage(Element element)
    {
        convertShape(element, parentShape);
    }

    /**
     * The parameter shadows the field, so each call adds into the group passed in, which is the
     * root only at the top level.
     */
    public void convertShape(Element element, OdgGraphicGroup parentShape)
    {
        NodeList nodeList = element.getChildNodes();
        for (int j = 0; j < nodeList.getLength(); j++)
        {
            Node node = nodeList.item(j);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element obj = (Element) node;
                String tagName = obj.getTagName();

                if (tagName.equals("draw:g"))
                {
                    OdgGraphicGroup shape = new OdgGraphicGroup(obj);
                    parentShape.childShape.add(shape);
                    convertShape(obj, shape);
                }
                else
                {
                    switch (tagName)
                    {
                        case "draw:rect":
                        case "draw:path":
                        case "draw:polyline":
                        case "draw:polygon":
                        case "draw:custom-shape":
                            parentShape.add(new OdgFigure(obj));
                            break;
                        case "draw:line":
                        case "draw:measure":
                            parentShape.add(new OdgLine(obj));
                            break;
                        case "draw:ellipse":
                        case "draw:circle":
                            parentShape.add(new OdgEllipse(obj));
                            break;
                        case "draw:frame":
                            parentShape.add(new OdgFrame(obj));
                            break;
                        case "draw:connector":
                            parentShape.add(new OdgConnector(obj));
                            break;
                        // Unsupported tags are logged and skipped along with everything nested
                        // inside them, since the walk does not descend into them.
                        default:
                            Core.logger.warn("Фигура: " + tagName + " не поддерживается");
                            break;
                    }
                }
            }
        }
    }

    public OdgGraphicGroup getParserShape()
    {
        return parentShape;
    }
}
