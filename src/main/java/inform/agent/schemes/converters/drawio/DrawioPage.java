package inform.agent.schemes.converters.drawio;

import inform.agent.schemes.DrawioReader;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * Page settings of one diagram, read from the attributes of its mxGraphModel element. A missing
 * page size is 0; a diagram without a name is called "Page-N" as drawio does.
 */
public class DrawioPage {

	private final String name;
	private final int order;
	private final int width;
	private final int height;
	private final Color background;


	public DrawioPage(Element graphModel, String name, int order) {
		// The order counts from 0, so the first unnamed page is "Page-1".
		this.name = name == null || name.isEmpty() ? "Page-" + (order + 1) : name;
		this.order = order;
		// Rounded to the nearest integer, so "827.5" gives 828. A missing or non-numeric size
		// gives 0.
		this.width = (int) Math.round(parseNumber(graphModel.getAttribute("pageWidth")));
		this.height = (int) Math.round(parseNumber(graphModel.getAttribute("pageHeight")));
		// A missing attribute passes null to asColor, while a present but empty one passes "".
		this.background = DrawioReader.asColor(graphModel.hasAttribute("background") ? graphModel.getAttribute("background") : null);
	}


	private static double parseNumber(String value) {
		try {
			// getAttribute never gives null here; a missing attribute arrives as "".
			return value.isEmpty() ? 0 : Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}


	//<editor-fold defaultstate="collapsed" desc="getter & setter">
	public String getName() {
		return this.name;
	}


	public int getOrder() {
		return this.order;
	}


	public int getWidth() {
		return this.width;
	}


	public int getHeight() {
		return this.height;
	}


	public Color getBackground() {
		return this.background;
	}
	//</editor-fold>
}
