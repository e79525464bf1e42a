package inform.agent.scripts.soap;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.crypto.CryptoUtils;
import inform.common.SmartScriptableObject;

import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.SOAPException;

import java.nio.charset.Charset;

import org.mozilla.javascript.Scriptable;

/**
 * One attachment of a SOAP message; its content is kept as raw bytes.
 */
public class SoapAttachmentPart extends SmartScriptableObject {

    private final AttachmentPart part;
    private SoapMimeHeaders mimeHeaders = null;

    public SoapAttachmentPart(Scriptable scope, AttachmentPart part) {
        setParentScope(scope);
        this.part = part;
    }

    @Override
    public String getClassName() {
        return "SoapAttachmentPart";
    }

    /**
     * data is a BinaryObject, a BLOB field or text, written in the codepage (UTF-8 by default).
     */
    @FunctionTag
    public void setContent(String contentType, Object data, Object codepage) throws Exception {
        byte[] bytes = CryptoUtils.dataAsBytes(data, codepage);
        if (bytes == null) {
            // Null or undefined data gives empty content rather than an error.
            bytes = new byte[0];
        }
        // The bytes go in unchanged, tagged with the given content type.
        part.setRawContentBytes(bytes, 0, bytes.length, contentType);
    }

    @PropertyTag
    public String getContentType() {
        return part.getContentType();
    }

    public void setContentType(String value) {
        part.setContentType(value);
    }

    @PropertyTag
    public String getContentID() {
        return part.getContentId();
    }

    public void setContentID(String value) {
        part.setContentId(value);
    }

    /**
     * Size in bytes, -1 when unknown.
     */
    @PropertyTag
    public int getSize() throws SOAPException {
        return part.getSize();
    }

    @PropertyTag
    public SoapMimeHeaders getMimeHeaders() {
        // Created once and cached, so every read of the property returns the same headers object.
        if (mimeHeaders == null) {
            mimeHeaders = new SoapMimeHeaders(this, part);
        }
        return mimeHeaders;
    }

    @PropertyTag
    public BinaryObject getAsBinary() throws SOAPException {
        return new BinaryObject(part.getRawContentBytes());
    }

    /**
     * Content as text in the codepage; ANSI when codepage is not a non-empty string.
     */
    @FunctionTag
    public String toString(Object codepage) throws SOAPException {
        // ANSI by default here, while setContent writes UTF-8 by default. Text set without a
        // codepage reads back correctly only when the same codepage is passed on both sides.
        Charset charset = TaggedWriter.ANSI;
        if (codepage instanceof String && !((String) codepage).isEmpty()) {
            charset = Charset.forName((String) codepage);
        }
        return new String(part.getRawContentBytes(), charset);
    }
}
