package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxRectangle;

import inform.agent.schemes.DrawioReader;

/**
 * The alternate bounds of a drawio geometry (held by table cells and collapsible shapes), in
 * millimetres.
 */
public class DrawioRectangle {

	private final double x;
	private final double y;
	private final double width;
	private final double height;


	/**
	 * Position and size are all divided by PT_TO_MM. The caller must pass bounds that are not
	 * null, as getRectangle ensures.
	 */
	public DrawioRectangle(mxRectangle rect) {
		this.x = rect.getX() / DrawioReader.PT_TO_MM;
		this.y = rect.getY() / DrawioReader.PT_TO_MM;
		this.width = rect.getWidth() / DrawioReader.PT_TO_MM;
		this.height = rect.getHeight() / DrawioReader.PT_TO_MM;
	}


	//<editor-fold defaultstate="collapsed" desc="getter & setter">
	public double getX() {
		return this.x;
	}


	public double getY() {
		return this.y;
	}


	public double getWidth() {
		return this.width;
	}


	public double getHeight() {
		return this.height;
	}
	//</editor-fold>
}
