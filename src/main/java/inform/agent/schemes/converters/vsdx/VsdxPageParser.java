/*
 * Wraps one page's XML and turns it into page, layer, shape-parser and connect objects. Its two
 * sources are the page entry element, with its PageSheet and Layer rows, and the separate page
 * document, with its Shapes and Connects. The constructor collects every element list once, and
 * the later calls only index into those lists. All cell values and units are looked up through the
 * shared VsdxParser. The page and layer methods assert that a PageSheet was found, while the shape
 * and connect accessors return 0 or null when the page document held none.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VsdxPageParser
{
	/**
	 * Shared parser used for every cell value and unit lookup, and handed on to each
	 * VsdxShapeParser this class creates.
	 */
	private final VsdxParser vsdxParser;

	private final Element pageNode;
	/**
	 * Passed unchanged to every shape parser built by getShapeParser.
	 */
	private final Map<String, String> rels;
	private Element pageSheet;
	/**
	 * pageLayers and pageLayerIdxs are parallel lists filled from the same Row in the same order,
	 * so layer index i selects both the row and its IX. Both stay null when the page element has
	 * no PageSheet.
	 */
	private List<Element> pageLayers;
	private List<String> pageLayerIdxs;
	/**
	 * Null when the page document has no Shapes or Connects element, in which case the counters
	 * report 0 and the getters return null.
	 */
	private List<Element> shapes;
	private List<Element> connects;

	VsdxPageParser(VsdxParser vsdxParser, Element pageNode, Document page, Map<String, String> rels)
	{
		this.vsdxParser = vsdxParser;

		this.pageNode = pageNode;
		this.rels = rels;
		if (pageNode != null)
		{
			List<Element> nodes = VsdxParser.getElementsByLocalName(pageNode, "PageSheet");
			if (!nodes.isEmpty())
			{
				assert nodes.size() == 1;
				pageLayers = new ArrayList<>();
				pageLayerIdxs = new ArrayList<>();
				pageSheet = nodes.get(0);
				List<Element> sections = VsdxParser.getElementsByLocalName(pageSheet, "Section");
				for (Element e : sections)
				{
					// Only the first Section whose N attribute is "Layer" is read, because the
					// break below stops the loop after it.
					if (!"Layer".equals(e.getAttribute("N")))
					{
						continue;
					}
					List<Element> rows = VsdxParser.getElementsByLocalName(e, "Row");
					for (Element layer : rows)
					{
						assert layer != null;
						// Kept as the raw string; a Row without IX gives "" under DOM
						// getAttribute.
						pageLayerIdxs.add(layer.getAttribute("IX"));
						pageLayers.add(layer);
					}
					break;
				}
			}
		}

		if (page != null)
		{
			List<Element> nodes = VsdxParser.getElementsByLocalName(page.getDocumentElement(), "Shapes");
			if (!nodes.isEmpty())
			{
				assert nodes.size() == 1;
				this.shapes = VsdxParser.getElementsByLocalName(nodes.get(0), "Shape");
			}
			List<Element> connectsNodes = VsdxParser.getElementsByLocalName(page.getDocumentElement(), "Connects");
			if (!connectsNodes.isEmpty())
			{
				assert connectsNodes.size() == 1;
				this.connects = VsdxParser.getElementsByLocalName(connectsNodes.get(0), "Connect");
			}
		}
	}

	private String getPageAttribute(String name)
	{
		assert pageNode != null;
		return pageNode.getAttribute(name);
	}

	private boolean hasPageAttribute(String name)
	{
		assert pageNode != null;
		return pageNode.hasAttribute(name);
	}

	private boolean hasPageSheetAttribute(String name)
	{
		assert pageSheet != null;
		return pageSheet.hasAttribute(name);
	}

	private String getPageSheetAttribute(String name)
	{
		assert pageSheet != null;
		return pageSheet.getAttribute(name);
	}

	private String getPageSheetCellValue(String name)
	{
		assert pageSheet != null;
		return vsdxParser.getCellValue(pageSheet, name);
	}

	private double getPageSheetCellNumberValue(String name)
	{
		assert pageSheet != null;
		return vsdxParser.getCellNumberValue(pageSheet, name);
	}

	private boolean hasPageSheetCell(String name)
	{
		assert pageSheet != null;
		return vsdxParser.hasCellAttribute(pageSheet, name);
	}

	public int countLayers()
	{
		assert pageLayers != null;
		return pageLayers.size();
	}

	/**
	 * An out-of-range index yields "" instead of throwing, so parseLayer on a bad index produces a
	 * layer with empty fields.
	 */
	private String getLayerCellValue(int layerIndex, String cellName)
	{
		assert pageLayers != null;
		if (layerIndex >= 0 && layerIndex < pageLayers.size()) {
			return vsdxParser.getCellValue(pageLayers.get(layerIndex), cellName);
		}
		return "";
	}

	/**
	 * An empty or null cell reads as 0.0. For example, Visible "1" gives 1.0 and so true, while a
	 * missing cell gives 0.0 and so false. A non-numeric value throws NumberFormatException.
	 */
	private double getLayerCellNumberValue(int layerIndex, String cellName)
	{
		String s = getLayerCellValue(layerIndex, cellName);
		if (s != null && !s.isEmpty()) {
			return Double.parseDouble(s);
		}
		return 0.0;
	}

	private String getLayerId(int layerIndex)
	{
		if (layerIndex >= 0 && this.pageLayerIdxs != null && layerIndex < this.pageLayerIdxs.size()) {
			return this.pageLayerIdxs.get(layerIndex);
		} else {
			return "";
		}
	}

	public int countShapes()
	{
		return shapes != null ? shapes.size() : 0;
	}

	/**
	 * Builds a new parser on every call, with no caching. Returns null when there are no shapes or
	 * the index is out of range.
	 */
	public VsdxShapeParser getShapeParser(int index)
	{
		if (shapes != null && index >= 0 && index < shapes.size())
		{
			return new VsdxShapeParser(vsdxParser, shapes.get(index), rels);
		}
		else
		{
			return null;
		}
	}

	public int countConnects()
	{
		return connects != null ? connects.size() : 0;
	}

	/**
	 * Copies five attributes of the Connect element by name; any absent attribute comes back as ""
	 * under DOM getAttribute.
	 */
	public VsdxConnect getConnect(int index)
	{
		if (connects != null && index >= 0 && index < connects.size())
		{
			Element node = connects.get(index);
			if (node == null) return null;
			VsdxConnect result = new VsdxConnect();
			result.FromSheet = node.getAttribute("FromSheet");
			result.FromPart = node.getAttribute("FromPart");
			result.ToSheet = node.getAttribute("ToSheet");
			result.ToCell = node.getAttribute("ToCell");
			result.ToPart = node.getAttribute("ToPart");
			return result;
		}
		return null;
	}

	public String getPageSheetCellUnit(String name)
	{
		assert pageSheet != null;
		return vsdxParser.getCellUnit(pageSheet, name);
	}

	public VsdxPage parsePage(Vsdx vsdx)
	{
		VsdxPage vsdxPage = new VsdxPage(vsdx);
		// ID and Name are copied unconditionally, so absent ones become "". The attributes and
		// cells below are copied only when present, which leaves VsdxPage's own values for the
		// rest.
		vsdxPage.ID = getPageAttribute("ID");
		vsdxPage.Name = getPageAttribute("Name");
		if (hasPageAttribute("Background")) {
			vsdxPage.Background = getPageAttribute("Background");
		}
		if (hasPageAttribute("BackPage")) {
			vsdxPage.BackPage = getPageAttribute("BackPage");
		}
		if (hasPageSheetAttribute("LineStyle")) {
			vsdxPage.LineStyle = getPageSheetAttribute("LineStyle");
		}
		if (hasPageSheetAttribute("FillStyle")) {
			vsdxPage.FillStyle = getPageSheetAttribute("FillStyle");
		}
		if (hasPageSheetAttribute("TextStyle")) {
			vsdxPage.TextStyle = getPageSheetAttribute("TextStyle");
		}

		if (hasPageSheetCell("PageScale")) {
			vsdxPage.PageScale = getPageSheetCellValue("PageScale");
		}
		if (hasPageSheetCell("DrawingScale")) {
			vsdxPage.DrawingScale = getPageSheetCellValue("DrawingScale");
			// The unit of the DrawingScale cell is taken as the measure unit of the whole page.
			vsdxPage.PageMeasureUnits = getPageSheetCellUnit("DrawingScale");
		}
		String pageWidth = hasPageSheetCell("PageWidth") ? getPageSheetCellValue("PageWidth") : null;
		String pageHeight = hasPageSheetCell("PageHeight") ? getPageSheetCellValue("PageHeight") : null;
		// Orientation is a strict comparison of the converted width and height. For example, 11 by
		// 8.5 gives true, while equal sides give false.
		vsdxPage.isLandscape = VsdxUtils.convertDouble(pageWidth, null) > VsdxUtils.convertDouble(pageHeight, null);
		vsdxPage.PageWidth = pageWidth;
		vsdxPage.PageHeight = pageHeight;
		if (hasPageSheetCell("PageLeftMargin")) {
			vsdxPage.PageLeftMargin = getPageSheetCellValue("PageLeftMargin");
		}
		if (hasPageSheetCell("PageRightMargin")) {
			vsdxPage.PageRightMargin = getPageSheetCellValue("PageRightMargin");
		}
		if (hasPageSheetCell("PageTopMargin")) {
			vsdxPage.PageTopMargin = getPageSheetCellValue("PageTopMargin");
		}
		if (hasPageSheetCell("PageBottomMargin")) {
			vsdxPage.PageBottomMargin = getPageSheetCellValue("PageBottomMargin");
		}

		if (hasPageSheetCell("XRulerOrigin")) {
			vsdxPage.XRulerOrigin = getPageSheetCellValue("XRulerOrigin");
		}
		if (hasPageSheetCell("YRulerOrigin")) {
			vsdxPage.YRulerOrigin = getPageSheetCellValue("YRulerOrigin");
		}

		if (hasPageSheetCell("ThemeIndex")) {
			vsdxPage.ThemeIndex = getPageSheetCellValue("ThemeIndex");
		}
		if (hasPageSheetCell("ColorSchemeIndex")) {
			vsdxPage.ColorSchemeIndex = getPageSheetCellValue("ColorSchemeIndex");
		}

		if (hasPageSheetCell("EffectSchemeIndex")) {
			vsdxPage.EffectSchemeIndex = getPageSheetCellValue("EffectSchemeIndex");
		}
		if (hasPageSheetCell("ConnectorSchemeIndex")) {
			vsdxPage.ConnectorSchemeIndex = getPageSheetCellValue("ConnectorSchemeIndex");
		}
		if (hasPageSheetCell("FontSchemeIndex")) {
			vsdxPage.FontSchemeIndex = getPageSheetCellValue("FontSchemeIndex");
		}
		if (hasPageSheetCell("VariationColorIndex")) {
			vsdxPage.VariationColorIndex = getPageSheetCellValue("VariationColorIndex");
		}

		if (hasPageSheetCell("LineJumpCode")) {
			vsdxPage.LineJumpCode = getPageSheetCellValue("LineJumpCode");
		}
		if (hasPageSheetCell("LineJumpStyle")) {
			vsdxPage.LineJumpStyle = getPageSheetCellValue("LineJumpStyle");
		}
		if (hasPageSheetCell("LineJumpFactorX")) {
			vsdxPage.LineJumpFactorX = getPageSheetCellValue("LineJumpFactorX");
		}
		if (hasPageSheetCell("LineJumpFactorY")) {
			vsdxPage.LineJumpFactorY = getPageSheetCellValue("LineJumpFactorY");
		}
		if (hasPageSheetCell("LineToNodeX")) {
			vsdxPage.LineToNodeX = getPageSheetCellValue("LineToNodeX");
		}
		if (hasPageSheetCell("LineToNodeY")) {
			vsdxPage.LineToNodeY = getPageSheetCellValue("LineToNodeY");
		}

		if (hasPageSheetCell("PaperKind")) {
			vsdxPage.PaperKind = getPageSheetCellValue("PaperKind");
		}
		if (hasPageSheetCell("PrintPageOrientation")) {
			vsdxPage.PrintPageOrientation = getPageSheetCellValue("PrintPageOrientation");
		}

		return vsdxPage;
	}

	/**
	 * id is the position in the collected layer rows, not the IX. The ID field is taken from the
	 * IX stored at that position.
	 */
	public VsdxLayer parseLayer(int id)
	{
		VsdxLayer vsdxLayer = new VsdxLayer();
		vsdxLayer.ID = getLayerId(id);
		vsdxLayer.Name = getLayerCellValue(id, "Name");
		vsdxLayer.NameUniv = getLayerCellValue(id, "NameUniv");
		vsdxLayer.Color = getLayerCellValue(id, "Color");
		vsdxLayer.ColorTrans = getLayerCellValue(id, "ColorTrans");
		vsdxLayer.Visible = getLayerCellNumberValue(id, "Visible") != 0;
		vsdxLayer.Lock = getLayerCellNumberValue(id, "Lock") != 0;

		return vsdxLayer;
	}

}
