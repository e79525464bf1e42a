/*
 * Reads a connection section element into a VsdxConnection for a shape, starting from the rows the
 * shape already has and laying the section's rows over them. Each row is matched by its N
 * attribute, or by IX when N is empty. Rows that match nothing are appended.
 */
package inform.agent.schemes.converters.vsdx;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsdxConnectionParser extends VsdxRowsSectionParser {

	VsdxConnectionParser(VsdxParser vsdxParser, Element connectionNode) {
		super(vsdxParser, connectionNode);
	}

	VsdxConnection parse(VsdxShape shape) {

		Element connectionSection = getSectionNode();
		NodeList rows = connectionSection.getChildNodes();
		VsdxConnection result = new VsdxConnection();

		// The same row objects are shared with shape.connection, so the updates below change those
		// objects too.
		if (shape.connection != null)
			result.rows.addAll(shape.connection.rows);

		for (int i = 0; i < rows.getLength(); i++) {
			if (rows.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element row = (Element) rows.item(i);
				VsdxConnection.VsdxConnectionRow connection = null;

				String connectionId = row.getAttribute("IX");
				String connectionName = row.getAttribute("N");

				// A row with both N and IX empty is never matched and is always appended.
				if (!"".equals(connectionName))
					connection = result.findRowByName(connectionName);
				else if (!"".equals(connectionId))
					connection = result.findRowById(connectionId);
				if (connection == null) {
					connection = new VsdxConnection.VsdxConnectionRow();
					connection.ID = connectionId;
					connection.Name = connectionName;
					result.addRow(connection);
				}

				// Set for every row, to an empty string when the attribute is absent, replacing
				// any earlier value.
				connection.Del = row.getAttribute("Del");

				NodeList cells = row.getChildNodes();
				for (int j = 0; j < cells.getLength(); j++) {
					if (cells.item(j).getNodeType() == Node.ELEMENT_NODE) {
						Element cell = (Element) cells.item(j);
						// Cells other than X, Y, Type and AutoGen are ignored. A missing V gives
						// an empty string, which still overwrites the field.
						String cellValue = cell.getAttribute("V");

						switch (cell.getAttribute("N")) {
							case "X":
								connection.X = cellValue;
								break;
							case "Y":
								connection.Y = cellValue;
								break;
							case "Type":
								connection.Type = cellValue;
								break;
							case "AutoGen":
								connection.AutoGen = cellValue;
								break;
							default:
								break;
						}
					}
				}
			}
		}
		return result;
	}
}
