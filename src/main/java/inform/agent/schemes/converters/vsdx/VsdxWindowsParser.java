/*
 * Returns the Page attribute of the document's first Window element, matched by local name, as the
 * current page ID, or null when no window exists.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VsdxWindowsParser {
    private final VsdxParser vsdxParser;
    private final Document   document;

    public VsdxWindowsParser(VsdxParser vsdxParser, Document document) {
        this.vsdxParser = vsdxParser;
        this.document = document;
    }

    public String parseCurrentPageID() {
        List<Element> windows = VsdxParser.getElementsByLocalName(document.getDocumentElement(), "Window");
        if (windows == null || windows.isEmpty()) return null;
        Element window = windows.get(0);
        if (window == null) return null;
        // A Window without a Page attribute gives an empty string, not null.
        return window.getAttribute("Page");
    }

}
