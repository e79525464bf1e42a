/*
 * Models a rectangle centred on its local origin, stored as two side lengths. parse and
 * writeTaggedData use the same tagged layout: base-shape data is nested under tag 3, and both
 * sides are stored as two doubles under tag 36. getRectPoints turns the sides into four corners,
 * which actualPaint draws either as a Path2D or as a rounded integer polygon. There are eight
 * editing handles, the four corners and the four side midpoints. getVertexX and getVertexY report
 * them, and setVertex turns a dragged handle back into new side lengths.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.io.IOException;

public class Rectangle extends BaseShape {
	/**
	 * Full width along local X. getRectPoints puts the corners at plus and minus half of it, so
	 * the rectangle is always centred on the local origin.
	 */
	protected double	SideX							= 0;
	protected double	SideY							= 0;
	/**
	 * Built once by reading a fixed four-byte table as a little-endian int, and returned by
	 * shapeVersion.
	 */
	private static final int				version = LittleEndian.getInt (new byte[] {0, 0, 0x1D, 4}, 0);

	public Rectangle () {
	}

	public void setSideX (double SetSideX) {
		SideX = SetSideX;
	}

	public void setSideY (double SetSideY) {
		SideY = SetSideY;
	}

	public double getSideX () {
		return SideX;
	}

	public double getSideY () {
		return SideY;
	}

	@Override
	public void assign (BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
		// Copies the base-shape state first. The casts require Dest to be a Rectangle, so any
		// other type throws a ClassCastException after super.assign has already run.
		super.assign (Dest);
		((Rectangle)Dest).SideX = SideX;
		((Rectangle)Dest).SideY = SideY;
	}

	@Override
	protected void parse (SchemeParser Parser, TaggedReader Reader) throws IOException, TaggedReaderException {
		byte[] tmpBytes = null;
		TaggedReader StreamReader = null;

		// Reading data
		while (Reader.getNextTag () != 0) {
			// Reads tags until getNextTag returns 0. Tags other than 3 and 36 are skipped, and a
			// missing tag 36 leaves both sides as they were.
			switch (Reader.getCurrentTag ()) {
				case 3:
					StreamReader = Reader.getStreamReader ();
					if (StreamReader != null)
						super.parse (Parser, StreamReader);
					break;
				case 36:
					// Tag 36 holds two little-endian doubles, X at byte 0 and Y at byte 8. A
					// negative size is kept as its absolute value, so -3.0 becomes 3.0.
					tmpBytes = Reader.getRaw ();
					SideX = LittleEndian.getDouble (tmpBytes, 0);
					if (SideX < 0)
						SideX = Math.abs(SideX);
					SideY = LittleEndian.getDouble (tmpBytes, 8);
					if (SideY < 0)
						SideY = Math.abs(SideY);
					break;
			}
		}
	}

	public double[] getRectPoints () {
		// Corners are in the order (-X,-Y), (+X,-Y), (+X,+Y), (-X,+Y), flattened as x,y pairs.
		// With SideX 4 and SideY 2 the array is -2,-1, 2,-1, 2,1, -2,1.
		double[] pts = new double[8];

		pts[0] = -0.5 * SideX;	pts[1] = -0.5 * SideY;
		pts[2] =  0.5 * SideX;	pts[3] = -0.5 * SideY;
		pts[4] =  0.5 * SideX;	pts[5] =  0.5 * SideY;
		pts[6] = -0.5 * SideX;	pts[7] =  0.5 * SideY;

		return pts;
	}

	@Override
	protected void actualPaint (Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
		double[] Pts = getRectPoints ();
		// pcount is taken before any transform and stays at four corners.
		int pcount = Pts.length / 2;

		if (Engine.UseGTM)
			Pts = Engine.MulPoints (Pts);

		if (Engine.UseJavaShapes) {
			int idx = 0;

			final Path2D shape = new Path2D.Double ();
			shape.moveTo (Pts[0], Pts[1]);
			for (int i=1; i<pcount; i++) {
				idx = 2 * i;
				shape.lineTo (Pts[idx], Pts[idx + 1]);
			}
			shape.closePath ();

			if (Engine.isNeedFill (BrushPattern)) {
				Engine.setActualBColor (g2d, bColor);
				g2d.fill (shape);
			}

			if (Engine.isNeedPen (PenPattern)) {
				// The outline is drawn when there is no fill, or when the pen's actual colour
				// differs from the brush's. Over a fill of the same colour it is skipped.
				if (!Engine.isNeedFill (BrushPattern) || Engine.getActualPColor (pColor) != Engine.getActualBColor (bColor)) {
					Engine.setActualPColor (g2d, pColor);
					Engine.setActualPenStyle (g2d, PenPattern, lWidth);
					g2d.draw (shape);
				}
			}
		}
		else {
			int[] x = new int[pcount];
			int[] y = new int[pcount];
			int idx = 0;
			for (int i=0; i<pcount; i++) {
				idx = 2 * i;
				// Math.round rounds half up before the cast to int, so 1.5 becomes 2 and -0.5
				// becomes 0.
				x[i] = (int)Math.round (Pts[idx]);
				y[i] = (int)Math.round (Pts[idx + 1]);
			}

			if (Engine.isNeedFill (BrushPattern)) {
				Engine.setActualBColor (g2d, bColor);
				g2d.fillPolygon (x, y, pcount);
			}

			if (Engine.isNeedPen (PenPattern)) {
				if (!Engine.isNeedFill (BrushPattern) || Engine.getActualPColor (pColor) != Engine.getActualBColor (bColor)) {
					Engine.setActualPColor (g2d, pColor);
					Engine.setActualPenStyle (g2d, PenPattern, lWidth);
					g2d.drawPolygon (x, y, pcount);
				}
			}
		}
	}

	@Override
	public synchronized void writeTaggedData (TaggedWriter Writer, boolean isForClipboard, boolean isForSync) throws IOException {
		if (Writer == null)
			return;

		// Base-shape data goes into its own buffer first so it can be nested as one raw tag 3
		// block, which parse hands back to super.parse.
		ByteArrayOutputStream	os = new ByteArrayOutputStream ();
		TaggedWriter						sub_wr = new TaggedWriter (os);

		super.writeTaggedData (sub_wr, isForClipboard, isForSync);
		sub_wr.flush ();
		// An empty buffer writes no tag 3.
		if (os.size () > 0)
			Writer.putRaw (3, os);

		// Tag 36 is left out when both sides are zero. parse then keeps the default zeros, so the
		// round trip still holds.
		if (SideX != 0 || SideY != 0)
			SchemeUtils.writeDoubles (Writer, 36, SideX, SideY);
	}

	@Override
	public int shapeType () {
		return 214;
	}

	@Override
	public int shapeVersion () {
		return version;
	}

	@Override
	protected void calcOrgAndAjust (int idxPoint, boolean ignoreGP) {
	}

	@Override
	protected int getVerticesCount () {
		// Four corners at indexes 0 to 3, then four side midpoints at 4 to 7.
		return 8;
	}

	@Override
	protected double getVertexX (int index) {
		// Negative indexes and indexes above 7 report 0.
		if (index < 0)
			return 0;

		if (index <= 3) {
			double []points = this.getRectPoints ();

			return points[index * 2];
		}
		else {
			// Midpoints are in the order -Y side, +X side, +Y side, -X side. With SideX 4, index 5
			// gives x 2.
			switch (index) {
				case 4:
					return 0;
				case 5:
					return SideX / 2;
				case 6:
					return 0;
				case 7:
					return -SideX / 2;
				default:
					return 0;
			}
		}
	}

	@Override
	protected double getVertexY(int index) {
		if (index < 0)
			return 0;

		if(index <= 3) {
			double []points = this.getRectPoints ();

			return points[index * 2 + 1];
		}
		else {
			switch (index) {
				case 4:
					return -SideY / 2;
				case 5:
					return 0;
				case 6:
					return SideY / 2;
				case 7:
					return 0;
				default:
					return 0;
			}
		}
	}

	@Override
	protected void setVertex (int index, double x, double y) {
		// Negative indexes pass this check but match none of the branches below, so the sides stay
		// unchanged.
		if (index < getVerticesCount ()) {
			// a middle handle changes only one side, the other one is kept
			double NewSidesX = SideX;
			double NewSidesY = SideY;

			// setting X
			if (index == 1 || index == 2 || index == 5)
				NewSidesX = x - getVertexX (0);
			else if (index == 0 || index == 3 || index == 7)
				NewSidesX = getVertexX (1) - x;

			// setting Y
			if (index == 2 || index == 3 || index == 6) {
				// Every edge lookup here reads the old SideX and SideY, because both fields are
				// written only after both new values are known.
				NewSidesY = y - getVertexY (0);
			}
			else if (index == 0 || index == 1 || index == 4)
				NewSidesY = getVertexY (2) - y;
			// Each new side is the dragged coordinate measured from the opposite edge. Handles 1,
			// 2 and 5 use x minus the -X edge, and 0, 3 and 7 use the +X edge minus x. With SideX
			// 4, dragging handle 5 to x 3 gives 3 - (-2) = 5. Y works the same way with handles 2,
			// 3, 6 and 0, 1, 4. Midpoints 4 and 6 keep SideX, and 5 and 7 keep SideY.
			SideX = NewSidesX;
			SideY = NewSidesY;
		}
	}
}
