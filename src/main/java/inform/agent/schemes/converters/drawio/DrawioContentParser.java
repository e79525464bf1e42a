package inform.agent.schemes.converters.drawio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a drawio file: an mxfile whose diagram elements each hold an mxGraphModel, either as XML
 * or compressed into text (see MxFileDecoder), or a bare mxGraphModel. Each diagram becomes a
 * model, in file order.
 */
public class DrawioContentParser {

	private final List<DrawioModel> models = new ArrayList<>();


	public DrawioContentParser(byte[] content) throws ParserConfigurationException, SAXException, IOException {
		Element root = generateDoc(content).getDocumentElement();

		// A bare graph model becomes the only model, with no name and order 0.
		if (root.getTagName().equals("mxGraphModel")) {
			this.models.add(new DrawioModel(root, null, 0));
			return;
		}

		// getElementsByTagName matches diagrams at any depth, in document order, not only direct
		// children.
		NodeList diagrams = root.getElementsByTagName("diagram");
		for (int i = 0; i < diagrams.getLength(); i++) {
			Element diagram = (Element) diagrams.item(i);
			Element graphModel = null;
			// If a diagram holds more than one mxGraphModel child, the last one wins.
			for (Node node = diagram.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("mxGraphModel")) {
					graphModel = (Element) node;
				}
			}
			// Without an XML child, the text is taken as compressed content. A blank diagram is
			// skipped.
			if (graphModel == null) {
				String text = diagram.getTextContent().trim();
				if (text.isEmpty()) {
					continue;
				}
				graphModel = generateDoc(MxFileDecoder.decode(text).getBytes(StandardCharsets.UTF_8)).getDocumentElement();
			}
			// The order is the number of models so far, so skipped diagrams leave no gap. A
			// missing name arrives as "", and DrawioPage turns it into "Page-N".
			this.models.add(new DrawioModel(graphModel, diagram.getAttribute("name"), this.models.size()));
		}
	}


	/**
	 * Parses XML without namespaces, so elements keep their prefixed names.
	 */
	public static Document generateDoc(byte[] content) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace handling is off so that getTagName returns names such as "mxGraphModel"
		// exactly as written.
		factory.setNamespaceAware(false);
		// External entities and DTDs are not loaded, as in the VSDX and ODG parsers.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new ByteArrayInputStream(content));
	}


	//<editor-fold defaultstate="collapsed" desc="getter & setter">
	public List<DrawioModel> getModels() {
		return this.models;
	}
	//</editor-fold>
}
