/*
 * Turns every element child of the shape's field section into a VsdxField, in document order,
 * using the section node that the base parser locates.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsdxFieldParser extends VsdxRowsSectionParser
{	
	VsdxFieldParser(VsdxParser vsdxParser, Element shapeNode)
	{
		super(vsdxParser, shapeNode);
	}
	
	List<VsdxField> parse()
	{
		final Element fieldSection = getSectionNode();
		
		List<VsdxField> result = new ArrayList<>();
		
		final NodeList childNodes = fieldSection.getChildNodes();
		if (childNodes == null)
			return null;
		final int cnt = childNodes.getLength();
		for (int i = 0; i < cnt; i++)
		{
			final Node item = childNodes.item(i);
			if (item != null && item.getNodeType() == Node.ELEMENT_NODE)
				result.add(new VsdxField((Element)item));
		}
 
		// Callers get null rather than an empty list when the section has no element rows.
		return result.isEmpty() ? null : result;
	}
}
