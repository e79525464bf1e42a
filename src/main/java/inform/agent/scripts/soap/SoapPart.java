/*
 * Wraps the SOAP part of a message for scripts. It gives access to the part's MIME headers through
 * a cached SoapMimeHeaders and returns the part's XML content as text.
 */
package inform.agent.scripts.soap;

import inform.common.SmartScriptableObject;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPPart;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.Scriptable;

public class SoapPart extends SmartScriptableObject {

    private final SOAPPart soapPart;
    private SoapMimeHeaders mimeHeaders = null;

    public SoapPart(Scriptable scope, SOAPPart soapPart) {
        setParentScope(scope);
        this.soapPart = soapPart;
    }
    
    @PropertyTag
    public SoapMimeHeaders getMimeHeaders() {
        if (mimeHeaders == null) {
            mimeHeaders = new SoapMimeHeaders(this, soapPart);
        }
        return mimeHeaders;
    }
    
    @PropertyTag
    public String getAsString() throws TransformerConfigurationException, TransformerException, SOAPException {
        StringWriter sw = new StringWriter();
        // A transformer from newTransformer() with no stylesheet copies the source unchanged. A
        // new factory and transformer are built on every read.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // The text starts directly at the root element, without the leading XML declaration.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(soapPart.getContent(), new StreamResult(sw));
        return sw.toString();
    }
}
