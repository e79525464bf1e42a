package inform.agent.schemes.converters.odg.styles;

import inform.agent.schemes.converters.odg.OdgParser;

import org.w3c.dom.Element;

/**
 * Automatic styles of the styles document; only the page layouts are kept. The page properties
 * are those of the first style:page-layout.
 */
public class OdgAutomaticStyles {

    private OdgStylePageLayout pageLayout;

    public OdgAutomaticStyles(Element element) {
        for (Element child : OdgParser.getChildElements(element)) {
            // Only the first page layout is kept; later ones and other styles are skipped.
            if (pageLayout == null && child.getTagName().equals("style:page-layout")) {
                pageLayout = new OdgStylePageLayout(child);
            }
        }
    } //OdgAutomaticStyles()

    /**
     * Null when the section holds no page layout.
     */
    public OdgStylePageLayoutProperties getPageProperties() {
        return pageLayout == null ? null : pageLayout.properties;
    }

}//OdgAutomaticStyles.class
