/*
 * Draws and samples a cubic Bézier spline whose control points lie in Points as x,y pairs. The
 * points hold a start point followed by three points per segment. actualPaint draws those points
 * as a path of cubic curves. calcCoefSpline turns each segment into cached power-form
 * coefficients, getSplinePoint evaluates them, and calcPoints samples every segment into a
 * polyline. polyCountsCount and getSectionIndex are overridable hooks that shift how points map to
 * segments.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;

public class Spline extends Polyline {
	protected double[] cx = null;
	protected double[] cy = null;// хранятся коэффициенты сплайна
	protected int pointsPerSegment = 30;
	/**
	 * Built once from a fixed four-byte little-endian value and reported by shapeVersion.
	 */
	private final static int version = LittleEndian.getInt(new byte[] {0, 0, 0x1D, 4},
			0);
	
	@Override
	protected void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
		if (Engine.isNeedPen(PenPattern)) {
			Engine.setActualPColor(g2d, pColor);//Setup Pen editColor and width
			Engine.setActualPenStyle(g2d, PenPattern, lWidth);

			double[] Pts = null;
			if (Engine.UseGTM) {//Multiply by GTM
				Pts = Engine.MulPoints(Points);
			} else {
				Pts = Points;
			}
			int pcount = Pts.length / 2;
			// With 7 points there are (7-1)/3 = 2 segments; points left over past the last full
			// segment are not drawn.
			int SegmCount = (pcount - 1) / 3;

			Path2D shape = new Path2D.Double();
			shape.moveTo(Pts[0], Pts[1]);
			int idx = 0;
			for (int i = 0; i < SegmCount; i++) {
				// Segment i's control points start at point 3i+1, and the curve begins where the
				// path currently ends; for i=1, idx is 8, so points 4, 5 and 6 continue the curve
				// from point 3.
				idx = 2 * (3 * i + 1);
				shape.curveTo(Pts[idx], Pts[idx + 1], Pts[idx + 2], Pts[idx + 3], Pts[idx + 4], Pts[idx + 5]);
			}
			g2d.draw(shape);
		}
	}

	protected int polyCountsCount() {
		return 1;
	}

	protected int getSectionIndex(int segmIdx) {
		return 0;
	}
	/**
	 * The coefficients are computed once and cached, so a later change to Points is not seen while
	 * cx and cy are set.
	 */
	protected void calcCoefSpline() {
		if ((cx != null) && (cy != null))
			return;
		int count = Points.length / 2;

		int ns = (count - polyCountsCount()) / 3;// количество отрезков сплайна

		cx = new double[4 * ns];
		cy = new double[4 * ns];// коэффициенты сплайна
		for (int i = 0; i < ns; ++i) {
			// i0 is the segment's end point and i3 its start; for segment 0 with section index 0,
			// i0 is 6 (point 3) and i3 is 0 (point 0).
			int i0 = 2 * (3 * (i + 1) + getSectionIndex(i));
			int i1 = i0 - 2;
			int i2 = i0 - 4;
			int i3 = i0 - 6;
			int k = 4 * i;
			cx[k] = Points[i0] - (3 * Points[i1]) + (3 * Points[i2])
					- Points[i3];
			cy[k] = Points[i0 + 1] - (3 * Points[i1 + 1]) + (3 * Points[i2 + 1])
					- Points[i3 + 1];
			cx[k + 1] = 3 * (Points[i1] + Points[i3] - 2 * Points[i2]);
			cy[k + 1] = 3 * (Points[i1 + 1] + Points[i3 + 1] - 2 * Points[i2 + 1]);
			cx[k + 2] = 3 * (Points[i2] - Points[i3]);
			cy[k + 2] = 3 * (Points[i2 + 1] - Points[i3 + 1]);
			cx[k + 3] = Points[i3];
			cy[k + 3] = Points[i3 + 1];
		}
	}

	/**
	 * At t=0 this yields the segment's start point, and at t=1 the four coefficients add up to its
	 * end point.
	 */
	protected void getSplinePoint(int s, double t, double[] pt) {
		int i = 4 * s;
		double t2 = t * t;
		double t3 = t2 * t;
		pt[0] = cx[i] * t3 + cx[i + 1] * t2 + cx[i + 2] * t + cx[i + 3];
		pt[1] = cy[i] * t3 + cy[i + 1] * t2 + cy[i + 2] * t + cy[i + 3];
	}

	public double[] calcPoints() {
		calcCoefSpline();
		if (cx == null)
			return null;
		int count = Points.length / 2;
		if (count == 0) {
			return null;
		}
		int ns = (count - polyCountsCount()) / 3;// количество отрезков сплайна
		if (ns == 0) {
			return null;
		}
		// With 30 points per segment, each segment adds 29 samples from t=0 to 28/29. Only the
		// last segment adds its t=1 point, because the next segment's t=0 repeats it. Two segments
		// give 59 points, or 118 doubles.
		double dt = 1.0 / (pointsPerSegment - 1);
		int nv = (pointsPerSegment - 1) * ns + 1;

		double[] pts = new double[2 * nv];
		int k = 0;
		double[] pt = new double[2];
		for (int i = 0; i < ns; i++) {
			for (int j = 0; j < pointsPerSegment - 1; j++) {
				getSplinePoint(i, dt * j, pt);
				int idx = 2 * k;
				pts[idx] = pt[0];
				pts[idx + 1] = pt[1];
				++k;
			}
			if (i == ns - 1) {
				getSplinePoint(i, 1, pt);
				int idx = 2 * k;
				pts[idx] = pt[0];
				pts[idx + 1] = pt[1];
			}
		}
		return pts;
	}

	@Override
	public int shapeType() {
		return 0xd4;
	}

	@Override
	public int shapeVersion() {
		return version;
	}
}
