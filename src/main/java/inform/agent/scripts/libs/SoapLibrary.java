/*
 * Lets scripts call SOAP services and build SOAP messages. execute turns an action name and a
 * script object into a request body, sends it over a connection opened through NetLibrary, turns
 * SOAP faults into InformException, and returns the element named action plus "Result" inside
 * action plus "Response", wrapped in a SoapResult. createMessage parses raw data into a
 * SOAPMessage for a chosen protocol version, copying MIME headers from a script object or a
 * SoapMimeHeaders. Static helpers render messages and nodes as text for error details and result
 * properties.
 */
package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.scripts.NetLibrary;
import inform.agent.scripts.Task;
import inform.agent.scripts.crypto.CryptoUtils;
import inform.agent.scripts.soap.SoapMessage;
import inform.agent.scripts.soap.SoapMimeHeaders;
import inform.common.SmartScriptableObject;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.Node;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * SOAP
 */
public class SoapLibrary extends SmartScriptableObject {

    /**
     * Handed to every SoapResult, so that createXmlReader builds its reader for the task that made
     * the call.
     */
    private final Task task;

    public SoapLibrary(Task task) {
        this.task = task;
        // Published as read-only script properties so that scripts can pass them as the protocol
        // argument of createMessage.
        putConstProperty(this, "PROTOCOL_VERSION_11", PROTOCOL_VERSION_11);
        putConstProperty(this, "PROTOCOL_VERSION_12", PROTOCOL_VERSION_12);
    }

    public static final String PROTOCOL_VERSION_11 = "SOAP 1.1 Protocol";

    public static final String PROTOCOL_VERSION_12 = "SOAP 1.2 Protocol";

    /**
     * Вызывает метод сервиса.
     * @param url Адрес вызываемого сервиса.
     * @param actionCanonicalName Каноническое имя вызываемого метода. Часть до последнего слеша {@code "/"}
     * используется как namespace, остаток - как имя метода; значение целиком передается в заголовке "SOAPAction".
     * @param parameters Параметры метода. Представляет собой js объект, все ключи и значения которого преобразуются в строку.
     * @return Объект результата вызова (содержимое тега '*Result').
     * @exception InterruptedException Операция прервана другим потоком
     * @exception SOAPException  SOAP Exception.
     * @exception TransformerException Ошибка при преобразовании данных полученного XML документа в строку.
     * @exception MalformedURLException Если указан неправильный URL ({@code url}).
     * @exception IOException Ошибка ввода/вывода.
     * @exception XMLStreamException Ошибка формата XML.
     * @scrfunc
     */
    @FunctionTag
    public Object execute(String url, String actionCanonicalName, Object parameters)
    throws InterruptedException, SOAPException, TransformerException, MalformedURLException, IOException, XMLStreamException {

        final int slidx = actionCanonicalName.lastIndexOf('/');
        final QName actionQName = (slidx == -1) ? new QName(actionCanonicalName) :
                new QName(actionCanonicalName.substring(0, slidx + 1), actionCanonicalName.substring(slidx + 1));

        SOAPConnectionFactory cf = SOAPConnectionFactory.newInstance();
        // The connection is closed in the finally block after a result and after every exception.
        SOAPConnection c = cf.createConnection();
        try {
            MessageFactory mf = MessageFactory.newInstance();

            SOAPMessage rq = mf.createMessage();
            SOAPBody rqBody = rq.getSOAPPart().getEnvelope().getBody();
            SOAPElement actionElement = rqBody.addChildElement(actionQName);
            // Parameters that are not Scriptable add no child elements; each property becomes an
            // unqualified child whose text is String.valueOf of the value, so a Java null becomes
            // the text "null".
            if (parameters instanceof Scriptable) {
                Scriptable sdata = (Scriptable)parameters;
                for (Object id : sdata.getIds()) {
                    String k = id.toString();
                    Object v = sdata.get(k, sdata);
                    actionElement.addChildElement(k).setTextContent(String.valueOf(v));
                }
            }
            // The header carries the whole canonical name, not just the local part used for the
            // body element.
            rq.getMimeHeaders().addHeader("SOAPAction", actionCanonicalName);

            SOAPMessage rs;
            try {
                // The custom handler makes SAAJ open its HTTP connection through
                // NetLibrary.openConnection; the copy is built with the protocol's default
                // handler, so opening it does not come back into this handler.
                rs = c.call(rq, new URL(null, url, new URLStreamHandler() {
                    @Override protected URLConnection openConnection(URL url) throws IOException {
                        final URL clone = new URL(url.toString());
                        return NetLibrary.openConnection(clone);
                    }
                }));
            } catch (SOAPException e) {
                // Call and transport errors are logged, then rethrown with the serialized request
                // as detail; the SOAPException is not chained as a cause.
                Core.logger.info("soap exception", e);
                throw new InformException(e.getMessage()).detail("request: " + soapMessageToString(rq));
            }

            SOAPBody rsBody = rs.getSOAPBody();
            // Matching is by local name only, so any namespace prefix is accepted; if the Fault or
            // its faultstring child cannot be found, the surrounding XML becomes the message
            // instead, as with SOAP 1.2 faults, which carry Reason rather than faultstring.
            if (rsBody.hasFault()) {
                SOAPElement rsBodyFault = findFirstChild(rsBody, "Fault");
                if (rsBodyFault == null) {
                    throw new InformException(xmlNodeToString(rsBody));
                }
                SOAPElement rsBodyFaultString = findFirstChild(rsBodyFault, "faultstring");
                if (rsBodyFaultString == null) {
                    throw new InformException(xmlNodeToString(rsBodyFault));
                }
                throw new InformException(rsBodyFaultString.getTextContent())
                        .detail(xmlNodeToString(rsBody))
                        .detail("request: " + soapMessageToString(rq));
            }

            Iterator i = rsBody.getChildElements(new QName(actionQName.getNamespaceURI(), actionQName.getLocalPart() + "Response"));
            if (!i.hasNext()) {
                Core.logger.info("SOAP response message: {}", soapMessageToString(rs));
                throw new InformException("'*Response' tag is not found");
            }
            SOAPElement rsResponse = (SOAPElement)i.next();

            i = rsResponse.getChildElements(new QName(actionQName.getNamespaceURI(), actionQName.getLocalPart() + "Result"));
            if (!i.hasNext()) throw new InformException("'*Result' tag is not found");

            return new SoapResult((SOAPElement)i.next(), task);
        }
        finally {
            c.close();
        }

    }

    /**
     * Returns the first direct child whose local name matches, ignoring namespace, or null when
     * none does.
     */
    private static SOAPElement findFirstChild(SOAPElement element, String localName) {
        for (Iterator i = element.getChildElements(); i.hasNext(); ) {
            SOAPElement e = (SOAPElement)i.next();
            if (localName.equals(e.getLocalName())) return e;
        }
        return null;
    }

    /**
     * Serializes into memory and decodes the internal buffer as UTF-8 up to size(), so no copy of
     * the bytes is made; an in-memory write is not expected to fail, so an IOException is rethrown
     * unchecked.
     */
    private static String soapMessageToString(SOAPMessage m) throws SOAPException {
        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        try {
            m.writeTo(tmp);
        } catch (IOException e) {
            throw new RuntimeException("impossible case occured", e);
        }
        return new String(tmp.internalBuffer(), 0, tmp.size(), TaggedWriter.UTF8);
    }

    /**
     * Uses an identity transform with default output settings, so the text keeps the node's layout
     * and gains no indentation.
     */
    private static String xmlNodeToString(Node node) throws TransformerException {
        StringWriter sw = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.transform(new DOMSource(node), new StreamResult(sw));
        return sw.toString();
    }

    /**
     * Script-facing wrapper of the result element; the text and XML forms are computed on first
     * read and cached in the two fields below.
     */
    private static class SoapResult extends SmartScriptableObject {

        SoapResult(SOAPElement result, Task task) {
            this.result = result;
            this.task = task;
        }

        private final SOAPElement result;
        private final Task task;

        /**
         * Null means the value has not been computed yet.
         */
        private String asString;
        private String asSource;

        @PropertyTag
        public String getAsString() {
            if (asString == null) {
                asString = result.getTextContent();
            }
            return asString;
        }

        @PropertyTag
        public String getAsSource() throws TransformerException {
            if (asSource == null) {
                asSource = xmlNodeToString(result);
            }
            return asSource;
        }

        /**
         * Creates XmlReader over the source of this SOAP result.
         * @return Object
         */
        @FunctionTag
        public Object createXmlReader() throws Exception {
            // Builds the reader from the cached XML text, so repeated calls serialize the element
            // only once.
            return XmlLibrary.createReaderImpl(getAsSource(), task);
        }

    }

    /**
     * Генерация <b>SOAPMessage</b> для отправки.
     * <p>
     * По умолчанию создается сообщение для <b>SOAP 1.1</b> протокола.
     * @param protocol Версия SOAP.
     * @param b Данные <b>SOAP</b> сообщения (<b>String|Buffer</b>).
     * @param encoding Кодировка, в которой заданы исходные данные.
     * @param headers Заголовки <b>MIME</b> сообщения.
     * @return SoapMessage
     */
    @FunctionTag
    public SoapMessage createMessage(Object protocol, Object b, Object encoding, Object headers) throws Exception {
        // Any non-String protocol, such as null or undefined, falls back to SOAP 1.1; the string
        // goes to MessageFactory.newInstance, which throws SOAPException for a protocol it does
        // not know.
        final String proto = ((protocol instanceof String) ? (String)protocol : PROTOCOL_VERSION_11);
        final MessageFactory mf = MessageFactory.newInstance(proto);
        final byte[] v = CryptoUtils.dataAsBytes(b, encoding);
        final SOAPMessage message;
        // Absent or empty data gives a blank message of the chosen protocol, and any headers are
        // ignored.
        if ((v == null) ||(0 == v.length)) {
            message = mf.createMessage();
        } else {
            if (headers != null) {
                final MimeHeaders mimeHeaders = new MimeHeaders();
                // Headers of any other type leave the MimeHeaders empty; setHeader replaces rather
                // than appends, so each name keeps one value.
                if (headers instanceof NativeObject) {
                    final NativeObject o = (NativeObject)headers;
                    for (final Map.Entry<Object, Object> entry : o.entrySet()) {
                        mimeHeaders.setHeader(entry.getKey().toString(), entry.getValue().toString());
                    }
                } else {
                    if (headers instanceof SoapMimeHeaders) {
                        final SoapMimeHeaders m = (SoapMimeHeaders)headers;
                        final Map<String, String> values = m.values();
                        for (final Map.Entry<String, String> entry : values.entrySet()) {
                            mimeHeaders.setHeader(entry.getKey(), entry.getValue());
                        }
                    }
                }
                // The factory parses the envelope from the bytes; the headers, such as
                // Content-Type, tell it how to read them.
                message = mf.createMessage(mimeHeaders, new ByteArrayInputStream(v));
            } else {
                message = mf.createMessage(null, new ByteArrayInputStream(v));
            }
        }
        // The wrapper keeps this library and the protocol name next to the parsed message.
        return new SoapMessage(this, message, proto);
    }

}
