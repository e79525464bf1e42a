package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxPoint;
import com.mxgraph.view.mxCellState;

import inform.agent.schemes.DrawioReader;

import java.util.ArrayList;
import java.util.List;

/**
 * The view state of a cell, read once the graph view has been validated. Coordinates are
 * absolute and converted from drawio units to millimetres.
 */
public class DrawioCellState {

	private final mxCellState state;


	public DrawioCellState(mxCellState state) {
		this.state = state;
	}


	/**
	 * The routed points of an edge from its source to its target; a vertex, or an edge the view
	 * could not route, gives an empty list.
	 */
	public List<DrawioPoint> getAbsolutePoints() {
		// A new list is built on every call. Null entries are skipped, so the list may be shorter
		// than the view's own list. The state must not be null.
		List<DrawioPoint> points = new ArrayList<>();
		List<mxPoint> absolute = this.state.getAbsolutePoints();
		if (absolute != null) {
			for (mxPoint p : absolute) {
				if (p != null) {
					points.add(new DrawioPoint(p.getX() / DrawioReader.PT_TO_MM, p.getY() / DrawioReader.PT_TO_MM));
				}
			}
		}
		return points;
	}
}
