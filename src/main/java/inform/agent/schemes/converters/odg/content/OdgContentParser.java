/*
 * Builds the page list from a content document. It finds office:body under the root, takes its
 * first element, and turns each child element of that into an OdgPage whose shape tree comes from
 * a fresh OdgDeepContentPageParser. The document is also kept in a static field for
 * OdgAutomaticStyles, so the most recently constructed parser decides what style lookups see.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.SchemeUtils;
import inform.agent.schemes.converters.odg.OdgParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgContentParser
{
    private final List<OdgPage> drawPage;
    private static Document document;

    public OdgContentParser(Document document)
    {
        // The document is stored before the pages are walked, so anything reading getDocument
        // during shape construction sees this document rather than an earlier one.
        writeDocument(document);
        NodeList nodeList = document.getDocumentElement().getChildNodes();
        drawPage = new ArrayList<>();
        int count = nodeList.getLength();

        for (int i = 0; i < count; i++)
        {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element el = (Element) node;
                if (el.getNodeName().equals("office:body"))
                {
                    pageInform(el);
                }
            }
        }
    }
    private static void writeDocument(Document doc)
    {
        document = doc;
    }


    private void pageInform(Element element)
    {
        Element elementOfficeDrawing = SchemeUtils.getFirstElement(element.getChildNodes());
        List<Element> listPage = OdgParser.getChildElements(elementOfficeDrawing);

        for (Element page : listPage)
        {
            // A new parser per page keeps each page's shape tree separate.
            OdgDeepContentPageParser deepParser = new OdgDeepContentPageParser();
            deepParser.setPage(page);

            OdgPage odgPage = new OdgPage(page);
            odgPage.setShape(deepParser.getParserShape());
            drawPage.add(odgPage);
        }
    }
    public List<OdgPage> getPages()
    {
        return drawPage;
    }
    /**
     * Each call wraps the same list in a new OdgContent, so changes to the list show in every
     * result.
     */
    public OdgContent getContent()
    {
        OdgContent content = new OdgContent();
        content.drawPage = drawPage;
        return content;
    }

    public static Document getDocument()
    {
        return document;
    }
}
