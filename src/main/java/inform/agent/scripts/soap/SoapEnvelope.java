package inform.agent.scripts.soap;

import jakarta.xml.soap.SOAPEnvelope;

import org.mozilla.javascript.Scriptable;

/**
 * Script view of the envelope of a SOAP message.
 */
public class SoapEnvelope extends SoapElementObject {

    public SoapEnvelope(Scriptable scope, SOAPEnvelope envelope) {
        super(scope, envelope);
    }

    @Override
    public String getClassName() {
        // This is the class name scripts see for the envelope.
        return "SoapEnvelope";
    }
}
