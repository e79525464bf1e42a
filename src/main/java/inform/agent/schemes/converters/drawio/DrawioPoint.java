package inform.agent.schemes.converters.drawio;

/**
 * A point of a drawio shape in millimetres.
 */
public class DrawioPoint {

	private double x;
	private double y;


	/**
	 * The point is mutable, so a caller can shift it in place. Shared instances see the change.
	 */
	public DrawioPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}


	//<editor-fold defaultstate="collapsed" desc="getter & setter">
	public double getX() {
		return this.x;
	}


	public void setX(double x) {
		this.x = x;
	}


	public double getY() {
		return this.y;
	}


	public void setY(double y) {
		this.y = y;
	}
	//</editor-fold>
}
