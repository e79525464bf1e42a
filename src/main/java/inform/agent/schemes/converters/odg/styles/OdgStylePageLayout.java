/*
 * Wraps a page layout element by parsing its first child element, which
 * SchemeUtils.getFirstElement finds, into OdgStylePageLayoutProperties.
 */
package inform.agent.schemes.converters.odg.styles;

import inform.agent.schemes.SchemeUtils;

import org.w3c.dom.Element;

public class OdgStylePageLayout {

    OdgStylePageLayoutProperties properties;
    
    public OdgStylePageLayout(Element element) {
        Element propertiesElement = SchemeUtils.getFirstElement(element.getChildNodes());
        this.properties = new OdgStylePageLayoutProperties(propertiesElement);
    }

}//OdgStylePageLayout.class
