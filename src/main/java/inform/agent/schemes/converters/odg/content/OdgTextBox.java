/*
 * Text box frame whose paragraphs are parsed once by OdgText at construction and returned by
 * getText.
 */
package inform.agent.schemes.converters.odg.content;

import org.w3c.dom.Element;

public class OdgTextBox extends OdgFrame {
    
    OdgText odgText;
    
    OdgTextBox(Element element) {
        odgText = new OdgText(element);
    }
    
    @Override
    public OdgText getText() {
        return odgText;
    }
    
}
