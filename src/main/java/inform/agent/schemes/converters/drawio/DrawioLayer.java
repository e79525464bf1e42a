package inform.agent.schemes.converters.drawio;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;

import org.w3c.dom.Element;

/**
 * A layer: a direct child of the model root. Its state is taken when it is read, before the
 * shapes are walked and made visible.
 */
public class DrawioLayer {

	private final String name;
	private final boolean locked;
	private final boolean visible;


	public DrawioLayer(mxCell cell) {
		this.name = nameOf(cell);
		// The named styles never set "locked", so only an explicit "locked=1" locks the layer.
		this.locked = "1".equals(DrawioCell.parseStyle(cell.getStyle()).get("locked"));
		// This is read now because gathering the shapes later makes hidden cells visible.
		this.visible = cell.isVisible();
	}


	/**
	 * The label of the layer cell, or its id when it has none (as the unnamed default layer).
	 */
	static String nameOf(mxICell cell) {
		Object value = cell.getValue();
		// The same label rule as DrawioCell.getParagraph. A missing or empty label falls back to
		// the cell id.
		String label = value instanceof Element ? ((Element) value).getAttribute("label") : (value == null ? null : value.toString());
		return label == null || label.isEmpty() ? cell.getId() : label;
	}


	//<editor-fold defaultstate="collapsed" desc="getter & setter">
	public String getName() {
		return this.name;
	}


	public boolean isLocked() {
		return this.locked;
	}


	public boolean isVisible() {
		return this.visible;
	}
	//</editor-fold>
}
