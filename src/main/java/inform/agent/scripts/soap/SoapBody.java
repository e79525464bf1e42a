package inform.agent.scripts.soap;

import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPFault;

import org.mozilla.javascript.Scriptable;

/**
 * Script view of the body of a SOAP message, with its fault, when it holds one.
 */
public class SoapBody extends SoapElementObject {

    /**
     * Wrapped body; a fault is read through it on each call and never cached.
     */
    private final SOAPBody body;

    public SoapBody(Scriptable scope, SOAPBody body) {
        super(scope, body);
        this.body = body;
    }

    @Override
    public String getClassName() {
        return "SoapBody";
    }

    /**
     * True when the body holds a SOAP fault; faultCode and faultString read null otherwise.
     */
    @PropertyTag
    public boolean getHasFault() {
        return body.hasFault();
    }

    /**
     * Null when the body holds no fault.
     */
    @PropertyTag
    public String getFaultCode() {
        // getFault gives null when there is no fault, so both fault properties check for it first.
        SOAPFault fault = body.getFault();
        return fault == null ? null : fault.getFaultCode();
    }

    /**
     * Null when the body holds no fault.
     */
    @PropertyTag
    public String getFaultString() {
        SOAPFault fault = body.getFault();
        return fault == null ? null : fault.getFaultString();
    }
}
