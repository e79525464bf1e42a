/*
 * Exposes a SAAJ SOAPMessage to Rhino scripts, so that scripts can read and change the envelope,
 * header, body, SOAP part, MIME headers and attachments, and can serialize the whole message.
 * Wrapper objects are created lazily on first access and cached in fields. Each wrapper gets this
 * object as its parent scope, so repeated reads return the same wrapper. Every serialized form
 * (text in a chosen charset, ANSI text or binary) goes through one helper that saves pending
 * changes before writing.
 */
package inform.agent.scripts.soap;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import jakarta.xml.soap.Name;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.soap.SOAPPart;

import java.nio.charset.Charset;

import org.mozilla.javascript.Scriptable;

public class SoapMessage extends SmartScriptableObject {

    private final SOAPMessage message;
    private final SOAPPart soapPart;
    private final String protocolVersion;
    /**
     * Lazily built wrappers. Each stays null until its getter first creates it; for parts, addPart
     * or clearParts can also create it.
     */
    private SoapEnvelope envelope = null;
    private SoapHeader header = null;
    private SoapBody body = null;
    private SoapMimeHeaders mimeHeaders = null;
    private SoapAttachmentParts parts = null;
    private SoapPart messagePart = null;

    public SoapMessage(Scriptable scope, SOAPMessage message, String protocolVersion) {
        setParentScope(scope);
        this.message = message;
        this.soapPart = message.getSOAPPart();
        this.protocolVersion = protocolVersion;
    }

    @FunctionTag
    public SoapName createName(Object localName, Object prefix, Object uri) throws SOAPException {
        // Returns null when localName is not a String. A prefix or uri that is not a String is
        // passed on as null, and the envelope of the SOAP part builds the name.
        String n = localName instanceof String ? (String)localName : null;
        if(n == null) {
            return null;
        }
        String p = prefix instanceof String ? (String)prefix : null;
        String u = uri instanceof String ? (String)uri : null;
        SOAPEnvelope env = soapPart.getEnvelope();
        Name name = env.createName(n, p, u);
        return name == null ? null : new SoapName(this, name);
    }

    @PropertyTag
    public String getProtocolVersion() {
        return protocolVersion;
    }

    @PropertyTag
    public String getContentID() throws SOAPException {
        return soapPart.getContentId();
    }

    public void setContentID(String v) throws SOAPException {
        soapPart.setContentId(v);
    }

    @PropertyTag
    public SoapEnvelope getEnvelope() throws SOAPException {
        if (envelope == null) {
            envelope = new SoapEnvelope(this, soapPart.getEnvelope());
        }
        return envelope;
    }

    @PropertyTag
    public SoapHeader getHeader() throws SOAPException {
        if (header == null) {
            header = new SoapHeader(this, message.getSOAPHeader());
        }
        return header;
    }

    @PropertyTag
    public SoapBody getBody() throws SOAPException {
        if (body == null) {
            body = new SoapBody(this, message.getSOAPBody());
        }
        return body;
    }

    @PropertyTag
    public SoapPart getSoapPart() throws SOAPException {
        if (messagePart == null) {
            messagePart = new SoapPart(this, soapPart);
        }
        return messagePart;
    }

    /**
     * Serializes the full message, the SOAP part plus any attachments, into a fresh in-memory
     * stream. saveChanges runs first when the message reports pending changes or has attachments,
     * so the written headers and MIME structure reflect the current content.
     */
    private ByteArrayOutputStream getBytesStream() throws Exception {
        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        if (message.saveRequired() || message.countAttachments() > 0) {
            message.saveChanges();
        }
        message.writeTo(tmp);
        tmp.flush();
        return tmp;
    }
    
    @FunctionTag
    public String toString(Object codepage) throws Exception {
        ByteArrayOutputStream stream = getBytesStream();
        if(stream == null) {
            return null;
        }
        // Falls back to the ANSI charset when codepage is not a String or is empty. A non-empty
        // unknown name makes Charset.forName throw.
        Charset charset = TaggedWriter.ANSI;
        if(codepage instanceof String && !((String)codepage).isEmpty()) {
            charset = Charset.forName((String)codepage);
        }
        // Decodes only the first size() bytes of the stream's buffer.
        return new String(stream.internalBuffer(), 0, stream.size(), charset);
    }
    
    @PropertyTag
    public String getAsString() throws Exception {
        ByteArrayOutputStream stream = getBytesStream();
        if(stream == null) {
            return null;
        }
        // Behaves like toString with no codepage: the bytes are always decoded as ANSI.
        return new String(stream.internalBuffer(), 0, stream.size(), TaggedWriter.ANSI);
    }
    
    @PropertyTag
    public BinaryObject getAsBinary() throws Exception {
        ByteArrayOutputStream stream = getBytesStream();
        if(stream == null) {
            return null;
        }
        return new BinaryObject(stream.toByteArray());
    }
    
    @PropertyTag
    public SoapMimeHeaders getMimeHeaders() {
        if(mimeHeaders == null) {
            mimeHeaders = new SoapMimeHeaders(this, message);
        }
        return mimeHeaders;
    }
    
    @PropertyTag
    public int getPartsCount() {
        // Counted live from the message, so the number reflects parts added or cleared through any
        // wrapper.
        return message.countAttachments();
    }
    
    @PropertyTag
    public SoapAttachmentParts getParts() {
        if(parts == null) {
            parts = new SoapAttachmentParts(this, message);
        }
        return parts;
    }
    
    @FunctionTag
    public SoapAttachmentPart addPart(String contentType, Object data, Object codepage) throws Exception {
        if(parts == null) {
            parts = new SoapAttachmentParts(this, message);
        }
        SoapAttachmentPart result = parts.createAttachmentPart();
        if(result != null) {
            result.setContent(contentType, data, codepage);
        }
        return result;
    }
    
    @FunctionTag
    public void clearParts() throws SOAPException {
        if(parts == null) {
            parts = new SoapAttachmentParts(this, message);
        }
        parts.clearAttachmentParts();
    }
}
