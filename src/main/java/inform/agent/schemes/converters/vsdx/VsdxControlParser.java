/*
 * Reads a control section element into the VsdxControlPoint list of a shape. Each element row
 * becomes a point named by its N attribute, and its cells fill the coordinate, prompt and
 * connection fields. The point is then merged into an existing point of the same name, or appended
 * if there is none.
 */
package inform.agent.schemes.converters.vsdx;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsdxControlParser extends VsdxRowsSectionParser {

	VsdxControlParser(VsdxParser vsdxParser, Element controlNode) {
		super(vsdxParser, controlNode);
	}

	void parse(VsdxShape shape) {
		if (shape == null)
			return;

		// Taken before the loop, so when the shape starts with no points every row is appended.
		// Names are then not matched, even against rows added earlier in this call.
		final boolean empty = shape.ControlPoints.isEmpty();
		Element controlSection = getSectionNode();
		NodeList controlRows = controlSection.getChildNodes();
		for (int controlRowId = 0; controlRowId < controlRows.getLength(); controlRowId++) {
			if (controlRows.item(controlRowId).getNodeType() == Node.ELEMENT_NODE) {
				Element controlRow = (Element) controlRows.item(controlRowId);
				VsdxControlPoint parsedControl = new VsdxControlPoint();

				parsedControl.Name = controlRow.getAttribute("N");
				if (controlRow.hasAttribute("Del"))
					parsedControl.Del = controlRow.getAttribute("Del");

				NodeList controlCells = controlRow.getChildNodes();
				for (int cellId = 0; cellId < controlCells.getLength(); cellId++) {
					if (controlCells.item(cellId).getNodeType() == Node.ELEMENT_NODE) {
						Element propertyCell = (Element) controlCells.item(cellId);
						// Cells without V are skipped, so they leave the field null rather than
						// empty.
						if (!propertyCell.hasAttribute("V"))
							continue;

						String cellValue = propertyCell.getAttribute("V");

						switch (propertyCell.getAttribute("N")) {
							case "X":
								parsedControl.X = cellValue;
								break;
							// XDyn, YDyn and CanGlue are recognised but not stored.
							case "XDyn":
								break;
							case "Y":
								parsedControl.Y = cellValue;
								break;
							case "YDyn":
								break;
							case "CanGlue":
								break;
							case "Prompt":
								parsedControl.Prompt = cellValue;
								break;
							case "XCon":
								parsedControl.XCon = cellValue;
								break;
							case "YCon":
								parsedControl.YCon = cellValue;
								break;
							default:
								break;
						}
					}

				}

				// On a match, applyProperties copies only non-empty values, so the existing point
				// keeps its Del and any field the new row leaves empty.
				VsdxControlPoint p = empty ? null : shape.findControlPointByName(parsedControl.Name);
				if (p == null)
					shape.ControlPoints.add(parsedControl);
				else
					p.applyProperties(parsedControl);
			}
		}
	}

}
