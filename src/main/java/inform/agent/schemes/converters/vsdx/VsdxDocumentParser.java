/*
 * Reads colour entries and style sheets from a parsed VSDX document DOM into string maps and
 * caches each result on the instance. getColorEntries and getStyles build their maps on first call
 * only. parseStyles can be called directly to rebuild the styles, and it also drops the colour
 * cache. Every value ends up in a name-to-value map made by getCellValues: one flat map for a
 * style's own cells, or one map per row through getRowsValues.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VsdxDocumentParser
{
	final private VsdxParser vsdxParser;
	final private Document document;
	/**
	 * Colour index (IX) mapped to RGB text; null means the colours have not been read yet.
	 */
	private Map<String, String> mColorEntries;
	/**
	 * Style ID mapped to the parsed style; null until parseStyles runs.
	 */
	private Map<String, VsdxStyle> mStyles;

	public VsdxDocumentParser(VsdxParser vsdxParser, Document document)
	{
		this.vsdxParser = vsdxParser;
		this.document = document;
	}
	
	public Map<String, String> getColorEntries()
	{
		// A cached map is returned as is, including the empty map cached when the document has no
		// Colors element.
		if (mColorEntries != null)
			return mColorEntries;
		assert(document != null);
		mColorEntries = new HashMap<>();

		final List<Element> colors = VsdxParser.getElementsByLocalName(document.getDocumentElement(), "Colors");
		if (colors == null || colors.isEmpty())
			return mColorEntries;

		assert (colors.size() == 1);

		final List<Element> entries = VsdxParser.getElementsByLocalName(colors.get(0), "ColorEntry");
		// No row node is passed, so the map holds only IX-to-RGB pairs; for example, a ColorEntry
		// with IX 2 and RGB #FF0000 gives key 2 mapped to #FF0000.
		mColorEntries = getCellValues(null, entries, "IX", "RGB");

		return mColorEntries;
	}
	
	public Map<String, VsdxStyle> getStyles()
	{
		if (mStyles == null)
			parseStyles();
		return mStyles;
	}
	
	/**
	 * Rebuilds the style map from scratch on every call and also resets the cached colour entries,
	 * so a later getColorEntries call will re-read them.
	 */
	public void parseStyles()
	{
		assert(document != null);
		
		mStyles = new HashMap<>();
		mColorEntries = null;
		
		final List<Element> styleSheetsNodes = VsdxParser.getElementsByLocalName(document.getDocumentElement(), "StyleSheets");
		if (styleSheetsNodes == null || styleSheetsNodes.isEmpty())
			return;
		
		assert(styleSheetsNodes.size() == 1);
		
		final List<Element> styleSheetNodes = VsdxParser.getElementsByLocalName(styleSheetsNodes.get(0), "StyleSheet");
		if (styleSheetNodes == null)
			return;
		
		for (Element styleSheet : styleSheetNodes)
		{
			// Style sheets without an ID are skipped because the map is keyed by ID.
			if (!styleSheet.hasAttribute("ID"))
				continue;

			VsdxStyle style = new VsdxStyle();

			if (styleSheet.hasAttribute("NameU"))
				style.Name = styleSheet.getAttribute("NameU");
			
			if (styleSheet.hasAttribute("LineStyle"))
				style.LineStyleID = styleSheet.getAttribute("LineStyle");
			
			if (styleSheet.hasAttribute("FillStyle"))
				style.FillStyleID = styleSheet.getAttribute("FillStyle");
			
			if (styleSheet.hasAttribute("TextStyle"))
				style.TextStyleID = styleSheet.getAttribute("TextStyle");
			
			List<Element> cellNodes = VsdxParser.getElementsByLocalName(styleSheet, "Cell");
			style.cellValues = getCellValues(styleSheet, cellNodes, "N", "V");
			
			List<Element> sectionNodes = VsdxParser.getElementsByLocalName(styleSheet, "Section");
			if (sectionNodes != null)
			{
				for (Element sectionNode : sectionNodes)
				{
					final String sectionType = sectionNode.getAttribute("N");
					// Section types other than these three are ignored.
					switch (sectionType)
					{
						case "Character":
							// Only the first row of a Character or Paragraph section is kept; a
							// section with no rows is ignored.
							final List<Map<String, String>> characterRows = getRowsValues(sectionNode);
							if (!characterRows.isEmpty())
								style.characterValues = characterRows.get(0);
							break;
						case "Paragraph":
							final List<Map<String, String>> paragraphRows = getRowsValues(sectionNode);
							if (!paragraphRows.isEmpty())
								style.paragraphValues = paragraphRows.get(0);
							break;
						case "FillGradient":
							// Gradients keep every row, in document order, unlike Character and
							// Paragraph.
							style.fillGradientValues = getRowsValues(sectionNode);
							break;
					}
				}
			}
			
			style.ID = styleSheet.getAttribute("ID");
			// A later style sheet with the same ID replaces an earlier one.
			mStyles.put(style.ID, style);
		}
	}
	
	private List<Map<String,String>> getRowsValues(Element sectionNode)
	{
		// Each Row becomes one map holding its IX and Del attributes, when present, plus its
		// N-to-V cell pairs; a section with no rows gives an empty list, never null.
		List<Element> rowNodes = VsdxParser.getElementsByLocalName(sectionNode, "Row");
		List<Map<String,String>> rowsValues = new ArrayList<>();
		if (rowNodes != null && !rowNodes.isEmpty())
		{
			for (Element row : rowNodes)
			{
				List<Element> cells = VsdxParser.getElementsByLocalName(row, "Cell");
				rowsValues.add(getCellValues(row, cells, "N", "V"));
			}
		}
		return rowsValues;
	}
	
	/**
	 * Builds one map whose keys are the cells' attribute1 values and whose values are their
	 * attribute2 values; cells missing either attribute are skipped. Row IX and Del go in first,
	 * so a cell whose key is IX or Del overwrites them, and with duplicate keys the last cell
	 * wins. Example: cells N=LineWeight V=0.01 and N=LineColor V=0 under a row with IX=1 give
	 * {IX=1, LineWeight=0.01, LineColor=0}.
	 */
	private Map<String, String> getCellValues(final Element rowNode, final List<Element> cellNodes, final String attribute1, final String attribute2)
	{
		Map<String, String> nodesValues = new HashMap<>();

		if (rowNode != null)
		{
			if (rowNode.hasAttribute("IX"))
				nodesValues.put("IX", rowNode.getAttribute("IX"));
			if (rowNode.hasAttribute("Del"))
				nodesValues.put("Del", rowNode.getAttribute("Del"));
		}
		
		if (cellNodes != null)
			for (Element cellNode : cellNodes)
			{
				if (cellNode.hasAttribute(attribute1) && cellNode.hasAttribute(attribute2))
					nodesValues.put(cellNode.getAttribute(attribute1), cellNode.getAttribute(attribute2));
			}
		return nodesValues;
	}
}
