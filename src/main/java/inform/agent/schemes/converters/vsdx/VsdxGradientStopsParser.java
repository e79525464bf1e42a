/*
 * Reads a FillGradient section into a new VsdxGradientStops that starts from the shape's current
 * gradient rows. Each row element is matched by IX to an existing stop or appended as a new one.
 * Its Del attribute and its colour, position and transparency cells then overwrite the stop.
 */
package inform.agent.schemes.converters.vsdx;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsdxGradientStopsParser extends VsdxRowsSectionParser
{	
	VsdxGradientStopsParser(VsdxParser vsdxParser, Element connectionNode)
	{
		super(vsdxParser, connectionNode);
	}
	
	VsdxGradientStops parse(VsdxShape shape)
	{
		final Element fillGradientSection = getSectionNode();
		
		final NodeList rows = fillGradientSection.getChildNodes();
		
		VsdxGradientStops result = new VsdxGradientStops();
		if (shape.fillGradient != null)//присоединяем ноды существующего градиента
			result.rows.addAll(shape.fillGradient.rows);
		
		for (int i = 0; i < rows.getLength(); i++)
		{
			if (rows.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				final Element row = (Element)rows.item(i);
				final String rowId = row.getAttribute("IX");
				
				VsdxGradientStops.VsdxGradientStopsRow stop = result.findRowById(rowId);
				if (stop == null)
				{
					stop = new VsdxGradientStops.VsdxGradientStopsRow();
					stop.ID = rowId;
					result.addRow(stop);
				}
				// Del is replaced on every row seen, with an empty string when the attribute is
				// absent.
				stop.Del = row.getAttribute("Del");
				
				final NodeList cells = row.getChildNodes();
				for (int j = 0; j < cells.getLength(); j++)
					if (cells.item(j).getNodeType() == Node.ELEMENT_NODE)
					{
						final Element cell = (Element)cells.item(j);
						final String cellValue = cell.getAttribute("V");
						switch (cell.getAttribute("N"))
						{
							case "GradientStopColor":
								stop.GradientStopColor = cellValue;
								break;
							case "GradientStopPosition":
								stop.GradientStopPosition = cellValue;
								break;
							case "GradientStopColorTrans":
								stop.GradientStopColorTrans = cellValue;
								break;
							default:
						}
					}
			}
		}
		return result;
	}
}
