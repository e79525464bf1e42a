/*
 * Shows a SOAPMessage's attachments to scripts as an array. item and the index lookup walk the
 * message's attachment iterator, while length and has use countAttachments. Nothing is cached, so
 * each lookup builds a new wrapper, and attachments added or cleared show up at once.
 */
package inform.agent.scripts.soap;

import inform.common.SmartScriptableObject;

import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.SOAPMessage;

import java.util.Iterator;

import org.mozilla.javascript.Scriptable;

/**
 * The attachments of a SOAP message, indexed from 0 in message order: parts[i], parts.length.
 */
public class SoapAttachmentParts extends SmartScriptableObject {

    private final SOAPMessage message;

    public SoapAttachmentParts(Scriptable scope, SOAPMessage message) {
        setParentScope(scope);
        this.message = message;
    }

    @Override
    public String getClassName() {
        return "SoapAttachmentParts";
    }

    @PropertyTag
    public int getLength() {
        return message.countAttachments();
    }

    /**
     * Out of range gives null.
     */
    @FunctionTag
    public SoapAttachmentPart item(int index) {
        // Each call walks from the start, so index i takes i+1 iterator steps. A negative index
        // never matches and gives null.
        Iterator<AttachmentPart> iterator = message.getAttachments();
        for (int i = 0; iterator.hasNext(); i++) {
            AttachmentPart part = iterator.next();
            if (i == index) {
                return new SoapAttachmentPart(this, part);
            }
        }
        return null;
    }

    @Override
    public Object get(int index, Scriptable start) {
        SoapAttachmentPart part = item(index);
        // NOT_FOUND tells Rhino that the element is absent, so parts[5] on a message with three
        // attachments reads as undefined.
        return part == null ? NOT_FOUND : part;
    }

    @Override
    public boolean has(int index, Scriptable start) {
        return index >= 0 && index < message.countAttachments();
    }

    /**
     * Creates an empty attachment and adds it to the message.
     */
    public SoapAttachmentPart createAttachmentPart() {
        AttachmentPart part = message.createAttachmentPart();
        // Creating a part does not attach it. Adding it here makes it count in length.
        message.addAttachmentPart(part);
        return new SoapAttachmentPart(this, part);
    }

    public void clearAttachmentParts() {
        message.removeAllAttachments();
    }
}
