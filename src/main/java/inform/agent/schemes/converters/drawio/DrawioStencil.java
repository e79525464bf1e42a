/*
 * Paints one stencil shape element for a cell by replaying its drawing elements as calls on a
 * private DrawioCanvas, whose state is set from the cell before anything is drawn. paintShape
 * works out the offset and the per-axis scale from the cell's box, sets the starting stroke width,
 * then walks the background and after it the foreground. drawNode maps each element to one canvas
 * call, recursing into path elements with the same transform, so save/restore and style elements
 * take effect in document order.
 */
package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A stencil shape (the shape element of a drawio stencil library) drawn for one cell onto a
 * DrawioCanvas, the way drawio's mxStencil draws it: the background and foreground are scaled
 * from the stencil's w x h box into the cell's box in millimetres (centred and evenly scaled when
 * the aspect is fixed). Text, images and included shapes are not drawn.
 */
public class DrawioStencil {

	private final DrawioCell cell;
	private final Element shape;
	private final DrawioCanvas canvas;


	public DrawioStencil(DrawioCell cell, Element shape) {
		this.cell = cell;
		this.shape = shape;
		this.canvas = new DrawioCanvas();
		this.canvas.state.initState(cell);
	}


	private static double number(Element node, String name) {
		String value = node.getAttribute(name);
		// A missing or empty attribute reads as 0; a non-numeric value throws
		// NumberFormatException out of the drawing call.
		return value.isEmpty() ? 0 : Double.parseDouble(value);
	}


	/**
	 * Only direct children are searched and the first match wins; null when there is none.
	 */
	private static Element child(Element node, String name) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return (Element) n;
			}
		}
		return null;
	}


	public void paintShape() {
		DrawioGeometry geometry = this.cell.getGeometry();
		double x = geometry.getOriginX();
		double y = geometry.getOriginY();
		double w = geometry.getWidth();
		double h = geometry.getHeight();

		double w0 = number(this.shape, "w");
		double h0 = number(this.shape, "h");
		// A stencil with no usable w or h keeps scale 1 on that axis; e.g. w0=100 and a 50 mm wide
		// cell give sx=0.5.
		double sx = w0 > 0 ? w / w0 : 1;
		double sy = h0 > 0 ? h / h0 : 1;
		// With a fixed aspect both axes take the smaller scale and the shape is centred; e.g. a
		// 40x20 cell and a 10x10 stencil give sx=sy=2 and x moves by (40-20)/2=10.
		if ("fixed".equals(this.shape.getAttribute("aspect"))) {
			sx = sy = Math.min(sx, sy);
			x += (w - w0 * sx) / 2;
			y += (h - h0 * sy) / 2;
		}
		double minScale = Math.min(sx, sy);

		String strokewidth = this.shape.getAttribute("strokewidth");
		// An inherited width comes from the cell's style unscaled, while an explicit one is
		// scaled, so strokewidth=2 at minScale 0.5 gives 1.
		double sw = strokewidth.isEmpty() || strokewidth.equals("inherit") ?
				Double.parseDouble(this.cell.getStyleOrDefault(mxConstants.STYLE_STROKEWIDTH, "1")) :
				Double.parseDouble(strokewidth) * minScale;
		this.canvas.setStrokeWidth(sw);

		// The stroke width is set even when a zero-sized cell skips all drawing.
		if (w > 0 && h > 0) {
			this.drawChildren(child(this.shape, "background"), x, y, sx, sy);
			this.drawChildren(child(this.shape, "foreground"), x, y, sx, sy);
		}
	}


	private void drawChildren(Element node, double x0, double y0, double sx, double sy) {
		if (node == null) {
			return;
		}
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				this.drawNode((Element) n, x0, y0, sx, sy);
			}
		}
	}


	private void drawNode(Element node, double x0, double y0, double sx, double sy) {
		DrawioCanvas c = this.canvas;
		double minScale = Math.min(sx, sy);
		switch (node.getNodeName()) {
			case "save":
				c.save();
				break;
			case "restore":
				c.restore();
				break;
			// Children of a path are drawn after begin with the same offset and scale, so its
			// move, line and curve steps build one path.
			case "path":
				c.begin();
				this.drawChildren(node, x0, y0, sx, sy);
				break;
			case "close":
				c.close();
				break;
			case "move":
				c.moveTo(x0 + number(node, "x") * sx, y0 + number(node, "y") * sy);
				break;
			case "line":
				c.lineTo(x0 + number(node, "x") * sx, y0 + number(node, "y") * sy);
				break;
			case "quad":
				c.quadTo(x0 + number(node, "x1") * sx, y0 + number(node, "y1") * sy,
						x0 + number(node, "x2") * sx, y0 + number(node, "y2") * sy);
				break;
			case "curve":
				c.curveTo(x0 + number(node, "x1") * sx, y0 + number(node, "y1") * sy,
						x0 + number(node, "x2") * sx, y0 + number(node, "y2") * sy,
						x0 + number(node, "x3") * sx, y0 + number(node, "y3") * sy);
				break;
			case "arc":
				// The radii scale per axis, the rotation is left as read, and any nonzero flag
				// counts as set.
				c.arcTo(number(node, "rx") * sx, number(node, "ry") * sy, number(node, "x-axis-rotation"),
						number(node, "large-arc-flag") != 0, number(node, "sweep-flag") != 0,
						x0 + number(node, "x") * sx, y0 + number(node, "y") * sy);
				break;
			case "rect":
				c.rect(x0 + number(node, "x") * sx, y0 + number(node, "y") * sy, number(node, "w") * sx, number(node, "h") * sy);
				break;
			case "roundrect": {
				double arcsize = number(node, "arcsize");
				// A missing or zero arcsize falls back to the library's rounding factor as a
				// percentage; the radius is that percent of the shorter side, e.g. 40x20 at 15
				// gives r=min(6,3)=3.
				if (arcsize == 0) {
					arcsize = mxConstants.RECTANGLE_ROUNDING_FACTOR * 100;
				}
				double w = number(node, "w") * sx;
				double h = number(node, "h") * sy;
				double r = Math.min(w * arcsize / 100, h * arcsize / 100);
				c.roundrect(x0 + number(node, "x") * sx, y0 + number(node, "y") * sy, w, h, r, r);
				break;
			}
			case "ellipse":
				c.ellipse(x0 + number(node, "x") * sx, y0 + number(node, "y") * sy, number(node, "w") * sx, number(node, "h") * sy);
				break;
			case "fillstroke":
				c.fillAndStroke();
				break;
			case "fill":
				c.fill();
				break;
			case "stroke":
				c.stroke();
				break;
			case "strokewidth":
				// fixed="1" keeps the width as written; otherwise it scales with the smaller axis.
				c.setStrokeWidth(number(node, "width") * ("1".equals(node.getAttribute("fixed")) ? 1 : minScale));
				break;
			case "dashed":
				c.setDashed("1".equals(node.getAttribute("dashed")), false);
				break;
			case "dashpattern": {
				StringBuilder pattern = new StringBuilder();
				// Each dash length is scaled by minScale and rejoined with single spaces, so "3 3"
				// at scale 2 becomes "6.0 6.0".
				for (String part : node.getAttribute("pattern").split(" ")) {
					if (!part.isEmpty()) {
						pattern.append(pattern.length() > 0 ? " " : "").append(Double.parseDouble(part) * minScale);
					}
				}
				c.setDashPattern(pattern.toString());
				break;
			}
			case "strokecolor":
				c.setStrokeColor(node.getAttribute("color"));
				break;
			case "fillcolor":
				c.setFillColor(node.getAttribute("color"));
				break;
			case "linecap":
				c.setLineCap(node.getAttribute("cap"));
				break;
			case "linejoin":
				c.setLineJoin(node.getAttribute("join"));
				break;
			case "miterlimit":
				c.setMiterLimit(number(node, "limit"));
				break;
			// All three alpha kinds set the same single alpha on the canvas.
			case "alpha":
			case "fillalpha":
			case "strokealpha":
				c.setAlpha(number(node, "alpha"));
				break;
			default:
				break;
		}
	}


	//<editor-fold defaultstate="collapsed" desc="getter & setter">
	public DrawioCanvas getCanvas() {
		return this.canvas;
	}
	//</editor-fold>
}
