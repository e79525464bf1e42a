package inform.agent.scripts.soap;

import jakarta.xml.soap.SOAPHeader;

import org.mozilla.javascript.Scriptable;

/**
 * Script view of the header of a SOAP message; header entries are added as child elements.
 */
public class SoapHeader extends SoapElementObject {

    /**
     * Adds nothing of its own; header entries go in through addElement and addXml.
     */
    public SoapHeader(Scriptable scope, SOAPHeader header) {
        super(scope, header);
    }

    @Override
    public String getClassName() {
        return "SoapHeader";
    }
}
