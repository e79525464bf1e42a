package inform.agent.schemes.converters.drawio;

import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.converters.odg.content.FigureType;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * Represents a geometric path that can be converted into a list of point coordinates.
 * It is primarily used internally by DrawioCanvas to store and manipulate draw operations.
 */
public class DrawioPath {

	/**
	 * DrawioCanvas state (state transform, etc.) during the time the path was created.
	 */
	protected DrawioCanvas.DrawioCanvasState state;

	/**
	 * The contained path type segments in form of the character this path was extracted from.
	 */
	protected char command = '\u0000';

	/**
	 * The list of closed points for each enclosed contour in amount.
	 */
	private IntegerList pointCount;

	/**
	 * The Drawing2D GeneralPath, the underlying segments are stored to.
	 */
	private GeneralPath genPath;

	/**
	 * Type of the path used to dispatch them since they have basically the same structure
	 */
	private FigureType type;


	/**
	 * Creates an empty path of unknown structure.
	 */
	public DrawioPath() {
		this(FigureType.UNDEFINED);
	}


	/**
	 * Creates a completely defined empty path,
	 *
	 * @param type the type of the path.
	 */
	public DrawioPath(FigureType type) {
		this.type = type;
		this.pointCount = new IntegerList(10);
		this.genPath = new GeneralPath();
		this.state = new DrawioCanvas.DrawioCanvasState();
	}


	/**
	 * Converts the path into a double list of point coordinates (x and y pairs) of all contours.
	 * The number of points of each closed contour is appended to the point count list.
	 * @return a double list of point coordinates.
	 */
	public DoubleList getValue() {
		int pointCounter = 0;
		int points;
		int segmentType;

		float[] coords = new float[6];

		BaseGraphic.RealPoint begin = new BaseGraphic.RealPoint();
		DoubleList doubles = new DoubleList(10);
		PathIterator pi = this.genPath.getPathIterator(null);

		while (!pi.isDone()) {
			segmentType = pi.currentSegment(coords);
			switch (segmentType) {

				// start of a new contour
				case PathIterator.SEG_MOVETO -> {
					points = 2;

					// set begin to the starting point of a new contour
					begin.setX(coords[0]);
					begin.setY(coords[1]);
				}
				// straight line segment type
				case PathIterator.SEG_LINETO -> {

					// polygon data: all points end-points - region data: needs initial control point coordinates
					points = ((this.type == FigureType.POLYGON) ? 2 : 6);
					coords[2] = coords[4] = coords[0]; // control points equal the end point
					coords[3] = coords[5] = coords[1];
				}
				case PathIterator.SEG_CUBICTO -> {
					// contains two control points and one endpoint
					points = 6;
				}
				case PathIterator.SEG_CLOSE -> {

					// this is a region: close contour with a segment back to the begin point
					if (this.type == FigureType.REGION) {

						// add the begin point as both control points and the end point
						int i = 0;
						while (i < 3) {
							pointCounter++;
							i++;

							doubles.add(begin.getX());
							doubles.add(begin.getY());
						}
					}

					// store the number of points of the closed contour
					this.pointCount.add(pointCounter);

					points = 0;
					pointCounter = 0;
				}
				default -> points = 0;
			}

			// collect real coordinates
			for (int i = 0; i < points; i++) {
				doubles.add(coords[i]);
			}

			// increase point amount: two coordinates equal one point
			pointCounter += points / 2;

			pi.next();
		}

		// return all point coordinates from all contours
		return doubles;
	}


	/**
	 * Getter for the Drawing2D GeneralPath, the underlying segments are stored to.
	 *
	 * @return The contained Drawing2D GeneralPath with the Bezier path's segments.
	 */
	public GeneralPath getGenPath() {
		return this.genPath;
	}


	/**
	 * Replaces the Drawing2D GeneralPath, the underlying segments are stored to.
	 *
	 * @param genPath The Drawing2D GeneralPath with the Bezier path's segments.
	 */
	public void setGenPath(GeneralPath genPath) {
		this.genPath = genPath;
	}


	/**
	 * Replaces the list of closed points for each enclosed contour in amount.
	 *
	 * @param pointCount the list of closed points for each enclosed contour in amount.
	 */
	public void setPointCount(IntegerList pointCount) {
		this.pointCount = pointCount;
	}


	/**
	 * Getter for the list of closed points for each enclosed contour in amount.
	 *
	 * @return The list of closed points for each enclosed contour.
	 */
	public IntegerList getPointCount() {
		return this.pointCount;
	}


	/**
	 * Setter for the type of the path.
	 *
	 * @param type the Odg content type matching the objects of this path.
	 */
	public void setType(FigureType type) {
		this.type = type;
	}


	/**
	 * Getter for the type of the path.
	 *
	 * @return The Odg content type of this path.
	 */
	public FigureType getType() {
		return this.type;
	}


	/**
	 * Getter for the DrawioCanvas state (state transform, etc.) during the time the path was created.
	 *
	 * @return The state transform, etc. during the time the path was created.
	 */
	public DrawioCanvas.DrawioCanvasState getState() {
		return this.state;
	}
}
