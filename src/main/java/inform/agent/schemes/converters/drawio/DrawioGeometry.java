package inform.agent.schemes.converters.drawio;

import com.mxgraph.model.mxGeometry;
import com.mxgraph.util.mxPoint;
import com.mxgraph.view.mxCellState;

import inform.agent.schemes.DrawioReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry of a cell. The "real" values are drawio units as read: getRealX and getRealY are the
 * raw geometry offsets (for an edge label, the position along the edge from -1 to 1 and the
 * distance from it), getRealOriginX/Y the absolute top-left corner from the validated view
 * state. All other values are in millimetres; the terminal and control points of an edge are
 * relative to the origin of its parent.
 */
public class DrawioGeometry {

	private final mxGeometry geometry;
	private final mxCellState state;


	public DrawioGeometry(mxGeometry geometry, mxCellState state) {
		// A null geometry becomes an empty one, so the raw getters give zeros. The state is still
		// used unchecked by the origin and terminal getters.
		this.geometry = geometry != null ? geometry : new mxGeometry();
		this.state = state;
	}


	private static DrawioPoint toPoint(mxPoint p) {
		return p == null ? null : new DrawioPoint(p.getX() / DrawioReader.PT_TO_MM, p.getY() / DrawioReader.PT_TO_MM);
	}


	/**
	 * The absolute routed end of an edge, else the terminal point of its geometry.
	 */
	private mxPoint getRealTerminalPoint(boolean source) {
		// The routed points of the validated view come first: the first entry is the source end,
		// the last the target end. When there is no routed end, the geometry's terminal point is
		// used, and that point may itself be null.
		List<mxPoint> points = this.state.getAbsolutePoints();
		if (points != null && !points.isEmpty()) {
			mxPoint p = points.get(source ? 0 : points.size() - 1);
			if (p != null) {
				return p;
			}
		}
		return this.geometry.getTerminalPoint(source);
	}


	//<editor-fold defaultstate="collapsed" desc="getter & setter">
	public DrawioRectangle getRectangle() {
		// Null when the geometry has no alternate bounds.
		return this.geometry.getAlternateBounds() == null ? null : new DrawioRectangle(this.geometry.getAlternateBounds());
	}


	public double getRealX() {
		return this.geometry.getX();
	}


	public double getRealY() {
		return this.geometry.getY();
	}


	/**
	 * The origin comes from the view state, so it is only set once the view has been validated.
	 */
	public double getRealOriginX() {
		return this.state.getOrigin().getX();
	}


	public double getRealOriginY() {
		return this.state.getOrigin().getY();
	}


	public double getRealWidth() {
		return this.geometry.getWidth();
	}


	public double getRealHeight() {
		return this.geometry.getHeight();
	}


	/**
	 * Converted by dividing by PT_TO_MM, like every millimetre value in this class.
	 */
	public double getOriginX() {
		return this.getRealOriginX() / DrawioReader.PT_TO_MM;
	}


	public double getOriginY() {
		return this.getRealOriginY() / DrawioReader.PT_TO_MM;
	}


	public double getWidth() {
		return this.getRealWidth() / DrawioReader.PT_TO_MM;
	}


	public double getHeight() {
		return this.getRealHeight() / DrawioReader.PT_TO_MM;
	}


	public DrawioPoint getOffsetPoint() {
		return toPoint(this.geometry.getOffset());
	}


	/**
	 * The control points of an edge, new objects on every call.
	 */
	public List<DrawioPoint> getPoints() {
		List<DrawioPoint> points = new ArrayList<>();
		if (this.geometry.getPoints() != null) {
			// toPoint maps a null entry to null, so the list can hold null elements.
			for (mxPoint p : this.geometry.getPoints()) {
				points.add(toPoint(p));
			}
		}
		return points;
	}


	/**
	 * Only the geometry is checked, not the routed points.
	 */
	public boolean containSource() {
		return this.geometry.getSourcePoint() != null;
	}


	public boolean containTarget() {
		return this.geometry.getTargetPoint() != null;
	}


	public DrawioPoint getSourcePoint() {
		return toPoint(this.geometry.getSourcePoint());
	}


	public DrawioPoint getTargetPoint() {
		return toPoint(this.geometry.getTargetPoint());
	}


	/**
	 * Absolute when the view routed the edge. Otherwise this is the geometry's point, relative to
	 * the parent. It is in drawio units in both cases.
	 */
	public mxPoint getRealSourcePoint() {
		return this.getRealTerminalPoint(true);
	}


	public mxPoint getRealTargetPoint() {
		return this.getRealTerminalPoint(false);
	}
	//</editor-fold>
}
