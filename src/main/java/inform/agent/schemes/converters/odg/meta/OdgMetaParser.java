/*
 * Reads the metadata section of a parsed document into five strings in the constructor, and
 * getMeta copies them into a fresh OdgMeta. The constructor descends from the document element to
 * the first office:meta element below it and matches each direct element child by its qualified
 * tag name. Text nodes, comments and unmatched elements are skipped. If no office:meta exists,
 * every value stays null.
 */
package inform.agent.schemes.converters.odg.meta;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgMetaParser {

    private String creationDate;
    private String dcDate;
    private String metaEditingDuration;
    private String metaEditingCycles;
    private String metaGenerator;

    public OdgMetaParser(Document documentMeta) {
        // The DOM implementation returns the element itself as its child node list
        final Element rootElement = (Element) documentMeta.getDocumentElement().getChildNodes();
        final Element officeElement = (Element) rootElement.getChildNodes();

        // Only the first match is read, and getElementsByTagName searches all descendants, not
        // just direct children.
        final Node metaContainer = officeElement.getElementsByTagName("office:meta").item(0);
        if (metaContainer == null) {
            return;
        }
        final NodeList metaList = metaContainer.getChildNodes();
        for (int i = 0; i < metaList.getLength(); i++) {
            final Node node = metaList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final Element element = (Element) node;
            // Matching uses the prefixed node name, so a file that binds these namespaces to other
            // prefixes yields no values. A repeated element overwrites the earlier text.
            switch (element.getNodeName()) {
                case "meta:creation-date":
                    creationDate = node.getTextContent();
                    break;
                case "dc:date":
                    dcDate = node.getTextContent();
                    break;
                case "meta:editing-duration":
                    metaEditingDuration = node.getTextContent();
                    break;
                case "meta:editing-cycles":
                    metaEditingCycles = node.getTextContent();
                    break;
                case "meta:generator":
                    metaGenerator = node.getTextContent();
                    break;
                default:
                    break;
            }
            
        }
        System.out.println();
    } //OdgMetaParser()

    /**
     * Each call builds a new OdgMeta from the current fields, so a caller can change its copy
     * without touching the parser.
     */
    public OdgMeta getMeta() {
        final OdgMeta meta = new OdgMeta();

        meta.setCreationDate(creationDate);
        meta.setDcDate(dcDate);
        meta.setMetaEditingDuration(metaEditingDuration);
        meta.setMetaGenerator(metaGenerator);
        meta.setMetaEditingCycles(metaEditingCycles);

        return meta;
    } //getMeta()

}//OdgMetaParser.class
