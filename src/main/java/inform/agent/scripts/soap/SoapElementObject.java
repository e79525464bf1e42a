package inform.agent.scripts.soap;

import inform.common.SmartScriptableObject;

import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * What the envelope, header and body wrappers share: namespaces, the element's XML and adding
 * child elements, either by name or as XML text.
 */
abstract class SoapElementObject extends SmartScriptableObject {

    protected final SOAPElement element;
    private SoapNamespaces namespaces = null;

    SoapElementObject(Scriptable scope, SOAPElement element) {
        setParentScope(scope);
        this.element = element;
    }

    @PropertyTag
    public SoapName getElementName() {
        return new SoapName(this, element.getElementName());
    }

    @PropertyTag
    public SoapNamespaces getNamespaces() {
        if (namespaces == null) {
            namespaces = new SoapNamespaces(this, element);
        }
        return namespaces;
    }

    /**
     * The element with its children, without an XML declaration.
     */
    @PropertyTag
    public String getAsString() throws Exception {
        StringWriter sw = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(element), new StreamResult(sw));
        return sw.toString();
    }

    /**
     * Text content of all the children.
     */
    @PropertyTag
    public String getText() {
        return element.getTextContent();
    }

    @PropertyTag
    public int getCount() {
        return element.getChildNodes().getLength();
    }

    /**
     * Adds a child element named by a SoapName or by a local name (with optional prefix and
     * namespace URI) holding the text, when given.
     */
    @FunctionTag
    public void addElement(Object name, Object text, Object prefix, Object uri) throws SOAPException {
        SOAPElement child;
        if (name instanceof SoapName) {
            child = element.addChildElement(((SoapName) name).name);
        } else if (uri instanceof String) {
            child = element.addChildElement(name.toString(), prefix instanceof String ? (String) prefix : "", (String) uri);
        } else if (prefix instanceof String) {
            child = element.addChildElement(name.toString(), (String) prefix);
        } else {
            child = element.addChildElement(name.toString());
        }
        if (text != null && !(text instanceof org.mozilla.javascript.Undefined)) {
            child.addTextNode(text.toString());
        }
    }

    /**
     * Parses the XML text and appends its root element, with its children, to this element.
     * External entities and an external DTD are not read.
     */
    @FunctionTag
    public void addXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Node node = element.getOwnerDocument().importNode(doc.getDocumentElement(), true);
        element.appendChild(node);
    }

    /**
     * Removes every child of the element.
     */
    @FunctionTag
    public void clear() {
        element.removeContents();
    }
}
