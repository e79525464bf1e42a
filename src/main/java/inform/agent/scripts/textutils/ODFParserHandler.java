package inform.agent.scripts.textutils;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ODFParserHandler extends DefaultHandler {
	private static final char EOLN = '\n';
	private static final char TAB = '\u0009';
	private static final char SPACE = '\u0020';

	public ODFParserHandler(StringBuilder sb, boolean withTableName) {
		this.sb = sb;
		this.withTableName = withTableName;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {
		currentElement = qName;
		stack.add(currentElement);

		if ("table:table".equals(qName)) //$NON-NLS-1$
		{
			cntTables++;
			if (withTableName) {
				String v = atts.getValue("table:name"); //$NON-NLS-1$
				if (v != null) {					
					sb.append(v).append('\n');
				}
			}
		} else if ("text:tab".equals(qName)) //$NON-NLS-1$ 
			sb.append(TAB);
		else if ("text:s".equals(qName)) //$NON-NLS-1$ 
			sb.append(SPACE);

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (currentElement.startsWith("text:")) {
			String s = new String(ch, start, length);
			sb.append(s);
			if (cntTables > 0)
				sb.append(SPACE);
			else
				sb.append(EOLN);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		currentElement = stack.pop();

		if ("table:table-cell".equals(qName)) {
			sb.append(TAB); 
		} else if ("table:table-row".equals(qName)) {
			sb.append(EOLN);
		} else if ("table:table".equals(qName)) {
			cntTables--;
		}

	}

	private int cntTables = 0;
	private final Stack<String> stack = new Stack<String>();
	private String currentElement;
	private final StringBuilder sb;
	private final boolean withTableName;
}
