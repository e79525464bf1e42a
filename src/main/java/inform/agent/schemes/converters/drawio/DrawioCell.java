package inform.agent.schemes.converters.drawio;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;
import com.mxgraph.view.mxCellState;

import inform.agent.schemes.converters.odg.content.FigureType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A vertex or edge of a drawio page with its style, geometry, view state and label. The style
 * map holds the values of the cell's style string as text; the named styles in it (such as
 * "text" or "ellipse") are expanded with the keys drawio's default stylesheet gives them, and
 * key=value pairs that follow override them. The map is the cell's own, so values put into it
 * stay.
 */
public class DrawioCell {

	/**
	 * The keys of drawio's default named styles that change how a shape is read.
	 */
	private static final Map<String, String> NAMED_STYLES = Map.ofEntries(
			Map.entry("text", "fillColor=none;gradientColor=none;strokeColor=none;align=left;verticalAlign=top"),
			Map.entry("edgeLabel", "fillColor=none;gradientColor=none;strokeColor=none;align=left;verticalAlign=top;labelBackgroundColor=default;fontSize=11"),
			Map.entry("group", "verticalAlign=top;fillColor=none;strokeColor=none;gradientColor=none"),
			Map.entry("swimlane", "shape=swimlane;fontStyle=1;startSize=23"),
			Map.entry("ellipse", "shape=ellipse;perimeter=ellipsePerimeter"),
			Map.entry("doubleEllipse", "shape=doubleEllipse;perimeter=ellipsePerimeter"),
			Map.entry("rhombus", "shape=rhombus;perimeter=rhombusPerimeter"),
			Map.entry("triangle", "shape=triangle;perimeter=trianglePerimeter"),
			Map.entry("line", "shape=line;strokeWidth=4;labelBackgroundColor=default;verticalAlign=top;spacingTop=8"),
			Map.entry("image", "shape=image;labelBackgroundColor=default;verticalAlign=top;verticalLabelPosition=bottom"),
			Map.entry("roundImage", "shape=image;perimeter=ellipsePerimeter;labelBackgroundColor=default;verticalAlign=top;verticalLabelPosition=bottom"),
			Map.entry("rhombusImage", "shape=image;perimeter=rhombusPerimeter;labelBackgroundColor=default;verticalAlign=top;verticalLabelPosition=bottom"),
			Map.entry("arrow", "shape=arrow;edgeStyle=none;fillColor=#ffffff"));

	private final mxCell cell;
	private final Map<String, Object> styles;
	private final boolean isText;
	private final DrawioGeometry geometry;
	private final DrawioCellState cellState;
	private final String layer;
	private DrawioParagraph paragraph;
	private boolean paragraphRead;
	private FigureType type;


	/**
	 * The layer is found by climbing to the cell whose parent is the model root, which is the one
	 * cell with no parent. A layer cell names itself. The root cell itself is used as it is. The
	 * type is read last because readType needs the styles and isText.
	 */
	public DrawioCell(mxCell cell, mxCellState state) {
		this.cell = cell;
		String style = cell.getStyle();
		this.styles = parseStyle(style);
		// The whole tokens are kept because a named style expands only to plain keys, and none of
		// them marks the cell as text. So "text" matches here, but "text=1" does not.
		List<String> names = style == null ? List.of() : Arrays.asList(style.split(";"));
		this.isText = names.contains("text") || names.contains("edgeLabel");
		this.geometry = new DrawioGeometry(cell.getGeometry(), state);
		this.cellState = new DrawioCellState(state);

		mxICell layerCell = cell;
		while (layerCell.getParent() != null && layerCell.getParent().getParent() != null) {
			layerCell = layerCell.getParent();
		}
		this.layer = DrawioLayer.nameOf(layerCell);
		this.type = this.readType();
	}


	/**
	 * Splits a style string into its values; a name without "=" adds its named style.
	 */
	static Map<String, Object> parseStyle(String style) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (style == null) {
			return map;
		}
		for (String token : style.split(";")) {
			int pos = token.indexOf('=');
			// Only the first "=" splits a token, so a value may contain more. A token that starts
			// with "=" is dropped. Later keys overwrite earlier ones, so the order of the tokens
			// decides between a named style and a pair.
			if (pos > 0) {
				map.put(token.substring(0, pos), token.substring(pos + 1));
			} else if (NAMED_STYLES.containsKey(token)) {
				map.putAll(parseStyle(NAMED_STYLES.get(token)));
			}
		}
		return map;
	}


	/**
	 * The kind of scheme shape the cell becomes. Shapes drawn by scripts or stencils are UNDEFINED
	 * until they are read.
	 */
	private FigureType readType() {
		if (this.cell.isEdge()) {
			// Only the exact value "1" makes an edge curved.
			return "1".equals(this.getStyle("curved")) ? FigureType.SPLINE : FigureType.POLYLINE;
		}
		mxICell parent = this.cell.getParent();
		// A vertex whose parent is an edge is that edge's label.
		if (parent != null && parent.isEdge()) {
			return FigureType.ATTRIBUTEDEF;
		}
		String shape = this.getStyle("shape");
		if (shape == null) {
			if (this.isText) {
				return FigureType.PARAGRAPH;
			}
			// A shape counts as a group only when it has children and both its fill and its stroke
			// are "none", as the "group" named style gives.
			boolean group = this.cell.getChildCount() > 0 && "none".equals(this.getStyle("fillColor")) && "none".equals(this.getStyle("strokeColor"));
			return group ? FigureType.GRAPHICBLOCK : FigureType.RECTANGLE;
		}
		switch (shape) {
			case "table":
				return FigureType.TABLE;
			case "tableRow":
				return FigureType.GRAPHICBLOCK;
			case "swimlane":
				return FigureType.CONTAINER;
			case "image":
				return FigureType.IMAGE;
			case "ellipse":
				return FigureType.ELLIPSE;
			case "rectangle":
			case "label":
			case "partialRectangle":
				return FigureType.RECTANGLE;
			default:
				return FigureType.UNDEFINED;
		}
	}


	/**
	 * The value as text, or null when the key is absent. A named style never gives null for a key
	 * it sets.
	 */
	public String getStyle(String name) {
		Object value = this.styles.get(name);
		return value == null ? null : value.toString();
	}


	public String getStyleOrDefault(String name, String defaultValue) {
		String value = this.getStyle(name);
		return value == null ? defaultValue : value;
	}


	/**
	 * The label as HTML or plain text, parsed on first use; null when the cell has no label.
	 */
	public DrawioParagraph getParagraph() {
		// The flag is set even when there is no label, so a missing label is looked up only once
		// and the result stays null.
		if (!this.paragraphRead) {
			this.paragraphRead = true;
			Object value = this.cell.getValue();
			// A user object element keeps its label in an attribute. getAttribute gives "" when
			// the attribute is missing, so the empty check also covers that case.
			String label = value instanceof Element ? ((Element) value).getAttribute("label") : (value == null ? null : value.toString());
			if (label != null && !label.isEmpty()) {
				this.paragraph = new DrawioParagraph(label);
			}
		}
		return this.paragraph;
	}


	//<editor-fold defaultstate="collapsed" desc="getter & setter">
	public String getId() {
		return this.cell.getId();
	}


	public String getParentId() {
		return this.cell.getParent() == null ? null : this.cell.getParent().getId();
	}


	public String getSourceId() {
		return this.cell.getSource() == null ? null : this.cell.getSource().getId();
	}


	public String getTargetId() {
		return this.cell.getTarget() == null ? null : this.cell.getTarget().getId();
	}


	public String getLayer() {
		return this.layer;
	}


	/**
	 * This is the live map: changes made through it are seen by getStyle and getStyleOrDefault.
	 */
	public Map<String, Object> getStyles() {
		return this.styles;
	}


	public DrawioGeometry getGeometry() {
		return this.geometry;
	}


	public DrawioCellState getCellState() {
		return this.cellState;
	}


	public FigureType getType() {
		return this.type;
	}


	/**
	 * This lets a later reader replace UNDEFINED once a script or stencil shape has been read.
	 */
	public void setType(FigureType type) {
		this.type = type;
	}
	//</editor-fold>
}
