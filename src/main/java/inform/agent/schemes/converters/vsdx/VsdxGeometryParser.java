/*
 * Merges one Geometry section of a shape into the shape's geometry list. The section's IX selects
 * an existing VsdxGeometry or creates and appends a new one. Section-level cells set its fill,
 * line and visibility flags. Each row element is matched by IX to an existing VsdxGeometryRow or
 * added as a new one, and its cells then overwrite the matching coordinate fields. Existing rows
 * that the section does not mention keep their values.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsdxGeometryParser extends VsdxRowsSectionParser
{	
	VsdxGeometryParser(VsdxParser vsdxParser, Element connectionNode)
	{
		super(vsdxParser, connectionNode);
	}
	
	void parse(VsdxShape shape)
	{
		final Element geometrySection = getSectionNode();
		
		final NodeList rows = geometrySection.getChildNodes();
		
		final String geometryIX = geometrySection.getAttribute("IX");
		// Reusing a geometry with the same IX lets this section update data already on the shape
		// instead of adding a duplicate.
		VsdxGeometry geometry = shape.findGeometryById(geometryIX);
		if (geometry == null)
		{
			geometry = new VsdxGeometry(shape);
			geometry.ID = geometryIX;
			shape.geometries.add(geometry);
		}
		
		for (int i = 0; i < rows.getLength(); i++)
		{
			if (rows.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				final Element item = (Element)rows.item(i);
				
				if (item.getTagName().equals("Cell"))
				{
					final String cellValue = item.getAttribute("V");
					switch (item.getAttribute("N"))
					{
						case "NoFill":
							geometry.NoFill = cellValue;
							break;
						case "NoLine":
							geometry.NoLine = cellValue;
							break;
						case "NoShow":
							geometry.NoShow = cellValue;
							break;
						default:
					}
					// Cells sit directly in the section; every other element is treated as a row.
					continue;
				}
					
				final String rowId = item.getAttribute("IX");
				VsdxGeometryRow row = geometry.findRowById(rowId);
				if (row == null)
				{
					row = new VsdxGeometryRow();
					row.ID = rowId;
					if (geometry.rows == null)
						geometry.rows = new ArrayList<>();
					geometry.rows.add(row);
				}
				
				// Del and T are replaced on every pass, and getAttribute gives an empty string
				// when the attribute is absent, so a row without Del ends up not deleted.
				row.Del = item.getAttribute("Del");
				row.T = item.getAttribute("T");
				
				final NodeList cells = item.getChildNodes();
				for (int j = 0; j < cells.getLength(); j++)
					if (cells.item(j).getNodeType() == Node.ELEMENT_NODE)
					{
						final Element cell = (Element)cells.item(j);
						final String cellValue = cell.getAttribute("V");
						switch (cell.getAttribute("N"))
						{
							case "X":
								row.X = cellValue;
								break;
							case "Y":
								row.Y = cellValue;
								break;
							case "A":
								row.A = cellValue;
								// A formula is kept only when validation leaves non-empty text
								// other than Inh; otherwise any earlier FunctionA stays.
								final String s = VsdxUtils.validateFunction(cell.getAttribute("F"));
								if (s != null && !s.isEmpty() && !"Inh".equals(s))
									row.FunctionA = s;
								break;
							case "B":
								row.B = cellValue;
								break;
							case "C":
								row.C = cellValue;
								break;
							case "D":
								row.D = cellValue;
								break;
							case "E":
								row.E = cellValue;
								final String s2 = VsdxUtils.validateFunction(cell.getAttribute("F"));
								if (s2 != null && !s2.isEmpty() && !"Inh".equals(s2))
									row.FunctionE = s2;
								break;
							default:
						}
					}
			}
		}
	}
}
