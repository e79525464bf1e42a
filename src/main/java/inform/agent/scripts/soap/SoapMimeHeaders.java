/*
 * Presents the MIME headers of a whole SOAP message, of one attachment part or of the SOAP part as
 * a script object whose property names are header names. Each constructor sets one source and
 * nulls the other two, and get, put and values dispatch on whichever source is set. Reads go to
 * the source every time, so nothing is cached and changes made elsewhere show up at once.
 */
package inform.agent.scripts.soap;

import inform.common.SmartScriptableObject;

import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.MimeHeader;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.soap.SOAPPart;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.mozilla.javascript.Scriptable;

public class SoapMimeHeaders extends SmartScriptableObject {

    private final SOAPMessage message;
    private final AttachmentPart attachmentPart;
    private final SOAPPart soapPart;

    public SoapMimeHeaders(Scriptable scope, SOAPMessage message) {
        setParentScope(scope);
        this.message = message;
        this.attachmentPart = null;
        this.soapPart = null;
    }
    
    public SoapMimeHeaders(Scriptable scope, AttachmentPart attachmentPart) {
        setParentScope(scope);
        this.message = null;
        this.attachmentPart = attachmentPart;
        this.soapPart = null;
    }
    
    public SoapMimeHeaders(Scriptable scope, SOAPPart soapPart) {
        setParentScope(scope);
        this.message = null;
        this.attachmentPart = null;
        this.soapPart = soapPart;
    }

    @Override
    public Object[] getIds() {
        // The ids are the distinct header names present right now; HashMap gives them no fixed
        // order.
        return values().keySet().toArray();
    }

    @Override
    public boolean has(String name, Scriptable start) {
        // Header names are checked first; any other name falls back to ordinary script properties.
        if (values().containsKey(name)) {
            return true;
        } else {
            return super.has(name, start);
        }
    }

    @Override
    public Object get(String name, Scriptable start) {
        // Only the first value of a header with several values is returned, and a header with no
        // values yields null.
        String[] data = null;
        if (message != null) {
            data = message.getMimeHeaders().getHeader(name);
        } else if(attachmentPart != null) {
            data = attachmentPart.getMimeHeader(name);
        } else if(soapPart != null) {
            data = soapPart.getMimeHeader(name);
        }
        return data != null && data.length != 0 ? data[0] : null;
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        // A null value is stored as the empty string, and other values go through toString, so the
        // number 5 is stored as "5". No ordinary script property is set here, so a name written
        // this way exists only as a header.
        String s = value == null ? "" : value.toString();
        if (message != null) {
            message.getMimeHeaders().setHeader(name, s);
        } else if (attachmentPart != null) {
            attachmentPart.setMimeHeader(name, s);
        } else if (soapPart != null) {
            soapPart.setMimeHeader(name, s);
        }
    }

    public Map<String, String> values() {
        // When a name occurs more than once, the later value overwrites the earlier one, so the
        // map keeps one value per name.
        Map<String, String> result = new HashMap<>();
        Iterator<MimeHeader> iterator = null;
        if (message != null) {
            iterator = message.getMimeHeaders().getAllHeaders();
        } else if (attachmentPart != null) {
            iterator = attachmentPart.getAllMimeHeaders();
        } else if (soapPart != null) {
            iterator = soapPart.getAllMimeHeaders();
        } else {
            // No source is set, so there are no headers and the map stays empty.
            return result;
        }
        while (iterator.hasNext()) {
            MimeHeader h = iterator.next();
            result.put(h.getName(), h.getValue());
        }
        return result;
    }

}
