/*
 * Splits a parsed styles document into its four top-level sections in the constructor, and
 * getStyles packs them into a new OdgStyles. Each direct element child of the root is matched by
 * its qualified name and handed to the section class that parses it. Other children are ignored.
 */
package inform.agent.schemes.converters.odg.styles;

import inform.agent.schemes.converters.odg.content.OdgOfficeStyles;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgStylesParser {

    private OdgOfficeFontFaceDecls officeFontFaceDecls;
    private OdgOfficeStyles officeStyles;
    private OdgAutomaticStyles officeAutomaticStyles;
    private OdgMasterStyles officeMasterStyles;
 
    public OdgStylesParser(Document documentStyles) {
        // The DOM implementation returns the element itself as its child node list
        final Element stylesRoot = (Element) documentStyles.getDocumentElement().getChildNodes();
    
        final NodeList stylesList = stylesRoot.getChildNodes();
        for (int i = 0; i < stylesList.getLength(); i++) {
            Node node = stylesList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final Element element = (Element) node;

            // A repeated section replaces the earlier one, and a missing one stays null in the
            // result.
            switch (element.getNodeName()) {
                case "office:font-face-decls":
                    // Constructing this also overwrites the static font map shared by all
                    // OdgOfficeFontFaceDecls instances, so later font lookups reflect this
                    // document.
                    officeFontFaceDecls = new OdgOfficeFontFaceDecls(element);
                    break;
                case "office:styles":
                    officeStyles = new OdgOfficeStyles(element);
                    break;
                case "office:automatic-styles":
                    officeAutomaticStyles = new OdgAutomaticStyles(element);
                    break;
                case "office:master-styles":
                    officeMasterStyles = new OdgMasterStyles(element);
                    break;
                default:
                    break;
            }
        } //for()
    } //OdgStylesParser()


    /**
     * Each call returns a new holder, but it holds the same section objects every time.
     */
    public OdgStyles getStyles() {
        final OdgStyles styles = new OdgStyles();

        styles.setOfficeAutomaticStyles(officeAutomaticStyles);
        styles.setOfficeStyles(officeStyles);
        styles.setOfficeMasterStyles(officeMasterStyles);
        styles.setOfficeFontFaceDecls(officeFontFaceDecls);

        return styles;
    }//getStyles()
    

} //OdgStylesParser.class
