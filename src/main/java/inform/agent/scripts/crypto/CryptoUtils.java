package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.DatasetField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Conversions shared by the crypto, XML and SOAP script objects.
 */
public class CryptoUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Bytes of script data: a BinaryObject as it is, a BLOB or FILE field by its content, and any
     * other value by its text in the codepage (UTF-8 when codepage is not a non-empty string).
     * Null or undefined gives null.
     */
    public static byte[] dataAsBytes(Object data, Object codepage) throws Exception {
        if (data == null || data instanceof Undefined)
            return null;
        if (data instanceof DatasetField) {
            DatasetField field = (DatasetField) data;
            if (field.getIsNull())
                return null;
            switch (field.getDataType()) {
                case BLOB:
                case FILE:
                    data = field.getAsBinary();
                    break;
                default:
                    data = field.getAsString();
            }
        }
        if (data instanceof BinaryObject)
            return ((BinaryObject) data).toByteArray();
        Charset charset = codepage instanceof String && !((String) codepage).isEmpty()
            ? Charset.forName((String) codepage) : StandardCharsets.UTF_8;
        return Context.toString(data).getBytes(charset);
    }

    /**
     * Upper-case hex digits, two a byte, with nothing between the bytes.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            result.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        return result.toString();
    }

    /**
     * Upper-case hex digits, two a byte, with the separator between the bytes: "30,82,01".
     */
    public static String bytesToHex(byte[] bytes, char separator) {
        StringBuilder result = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0)
                result.append(separator);
            result.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return result.toString();
    }

    /**
     * Namespace-aware parse, as XML signatures need. External entities and an external DTD are
     * not read; the document's own DTD (internal entities, ID attributes) still is.
     */
    public static Document loadDocument(byte[] data) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    /**
     * Serializes the document unchanged (no indentation) in UTF-8.
     */
    public static byte[] documentAsBytes(Document document) throws TransformerException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }
}
