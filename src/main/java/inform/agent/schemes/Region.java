/*
 * Models a filled shape made of one or more closed cubic Bézier sections, whose points sit in the
 * inherited Points list. Counts gives how many points each section takes. All sections are drawn
 * into one Path2D under the even-odd rule, so a section inside another leaves a hole.
 * getSectionIndex, getSegmentIndex and getLeftNodeIndex map between point, segment and section
 * indexes using the same Counts, and calcPoints samples one section into a polyline through the
 * inherited spline helpers. Tagged I/O nests base data under tag 3 and the counts under tag 81.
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

public class Region extends Spline {
	/**
	 * Point count of each section, in order, where null means one section over all points. A
	 * section of n points has (n - 1) / 3 segments, so 7 points give 2.
	 */
	int[]									Counts					= null;
	private static final int			version = LittleEndian.getInt (new byte[] {0, 0, 0x1D, 4}, 0);

	public Region () {
	}

	@Override
	public void assign (BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
		super.assign (Dest);
		// Counts is copied element by element, so the two shapes never share one array.
		if (Counts == null) {
			((Region)Dest).Counts = null;
			return;
		}
		int count = Counts.length;
		((Region)Dest).Counts = new int[count];
		for (int i=0; i<count; i++)
			((Region)Dest).Counts[i] = Counts[i];
	}

	@Override
	protected void parse (SchemeParser Parser, TaggedReader Reader) throws IOException, TaggedReaderException {
		TaggedReader StreamReader = null;
		// Reading data
		while (Reader.getNextTag () != 0) {
			switch (Reader.getCurrentTag ()) {
				case 3:
					StreamReader =Reader.getStreamReader ();
					if (StreamReader != null)
						super.parse (Parser, StreamReader);
					break;
				// Tag 81 holds a nested block whose tag 83 is the raw int array. The section count
				// written under tag 82 is skipped and taken from the array length instead.
				case 81:
					StreamReader =Reader.getStreamReader ();
					if (StreamReader != null) {
						while (StreamReader.getNextTag () != 0) {
							switch (StreamReader.getCurrentTag ()) {
								case 83:
									Counts = LittleEndian.toIntArray (StreamReader.getRaw ());
									break;
								default:
									break;
							}
						}
					}
					break;
			}
		}
	}

	@Override
	protected void actualPaint (Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
		double[] Pts = null;

		// Without a transform, Pts is the Points array itself, and it is only read here.
		if (Engine.UseGTM)
			Pts = Engine.MulPoints (Points);
		else
			Pts = Points;
		int pcount = Pts.length / 2;
		int idx = 0;
		int SectCount = 1;
		if (Counts != null)
			SectCount = Counts.length;
		// Each section has one start point plus three points per segment. So Counts {7, 4} gives
		// 11 points, 2 sections and (11 - 2) / 3 = 3 segments.
		int SegmCount = (pcount - SectCount) / 3;
		int SectIdx = 0;
		int Count = 0;

		final Path2D shape = new Path2D.Double ();
		// Even-odd winding makes a section drawn inside another cut a hole instead of adding to
		// the fill.
		shape.setWindingRule (Path2D.WIND_EVEN_ODD);
		for (int i=0; i<SegmCount; i++) {
			// Count is the segment index where the next section starts. Tracing Counts {7, 4}:
			// segment 0 sets Count to 2 and moves to point 0, and segment 1 closes the first
			// section. Segment 2 equals Count, so it moves Count to 3 and starts at point 7. With
			// one section Count stays 0, so only segment 0 moves.
			if (i == 0 || i == Count) {
				if (SectCount > 1)
					Count = Count + (Counts[SectIdx] + 2) / 3 - 1;
				shape.moveTo (Pts[idx], Pts[idx + 1]);
				idx += 2;
				SectIdx++;
			}
			shape.curveTo (Pts[idx], Pts[idx + 1], Pts[idx + 2], Pts[idx + 3], Pts[idx + 4], Pts[idx + 5]);
			idx += 6;

			if (i == SegmCount - 1 || i == Count - 1)
				shape.closePath ();
		}

		if (Engine.isNeedFill (BrushPattern)) {
			Engine.setActualBColor (g2d, bColor);
			g2d.fill (shape);
		}

		if (Engine.isNeedPen (PenPattern)) {
			// Same outline rule as Rectangle: no outline is drawn over a fill of the same actual
			// colour.
			if (!Engine.isNeedFill (BrushPattern) || Engine.getActualPColor (pColor) != Engine.getActualBColor (bColor)) {
				Engine.setActualPColor (g2d, pColor);
				Engine.setActualPenStyle (g2d, PenPattern, lWidth);
				g2d.draw (shape);
			}
		}
	}

	@Override
	protected int polyCountsCount () {
		return (Counts != null) ? Counts.length : 1;
	}

	@Override
	protected int getSectionIndex (int segmIdx) {
		// Adds up each section's segments until the total passes segmIdx. With Counts {7, 4} the
		// running sums are 2 and 3, so segment 2 is in section 1. An index past every section
		// returns 0.
		int polyCount = polyCountsCount ();
		if (polyCount > 1) {
			int res = 0;
			int sum = 0;
			for (int i=0; i<polyCount; i++) {
				int segmCount = (Counts[i] + 2) / 3 - 1;
				sum += segmCount;
				if (segmIdx < sum) {
					res = i;
					break;
				}
			}
			return res;
		}
		return 0;
	}

	/**
	 * Returns a section's first segment as the sum of the segments in earlier sections, for
	 * example 2 for section 1 of Counts {7, 4}. Section 0 and out-of-range indexes give 0.
	 */
	private int getSegmentIndex (int sectIdx) {
		int polyCount = polyCountsCount ();
		if (polyCount > 1) {
			if (sectIdx > 0 && sectIdx < polyCount) {
				int sum = 0;
				for (int i=0; i<sectIdx; i++) {
					int segmCount = (Counts[i] + 2) / 3 - 1;
					sum += segmCount;
				}
				return sum;
			}
		}
		return 0;
	}

	public double[] calcPoints (int sectIdx) {
		// Returns null, without throwing, for a bad section index, missing coefficients, a section
		// under four points, or segments beyond the coefficient arrays.
		int polyCount = polyCountsCount ();
		if (sectIdx < 0 || sectIdx >= polyCount)
			return null;

		// The total segment count is taken as cx.length / 4, and the section's last segment must
		// fall within it.
		calcCoefSpline ();
		if (cx == null)
			return null;

		// With one section the whole point list is used, even when Counts has a single entry.
		int count = (polyCount > 1) ? Counts[sectIdx] : Points.length / 2;
		if (count == 0)
			return null;

		int ns = (count - 1) / 3; // count of spline segments in section
		if (ns == 0)
			return null;

		int startSegm = getSegmentIndex (sectIdx);
		if (startSegm < 0)
			return null;

		int sCount = cx.length / 4;
		if (startSegm + ns > sCount)
			return null;

		// Segments share their end points, so each segment adds pointsPerSegment - 1 samples and
		// only the last one adds its end at t = 1. With pointsPerSegment 5 and two segments, dt is
		// 0.25 and nv is 9.
		double dt = 1d / (double)(pointsPerSegment - 1);
		int nv = (pointsPerSegment - 1) * ns + 1;
		double[] pts = new double[2 * nv];
		int k = 0;

		double[] pt = new double[2];
		for (int i=0; i<ns; i++) {
			for (int j=0; j<pointsPerSegment-1; j++) {
				getSplinePoint (startSegm + i, dt * (double)j, pt);
				int idx = 2 * (k);
				pts[idx] = pt[0];
				pts[idx + 1] = pt[1];
				k++;
			}

			if (i == ns - 1) {
				getSplinePoint (startSegm + i, 1d, pt);
				int idx = 2 * k;
				pts[idx] = pt[0];
				pts[idx + 1] = pt[1];
			}
		}

		return pts;
	}

	@Override
	public synchronized void writeTaggedData (TaggedWriter Writer, boolean isForClipboard, boolean isForSync) throws IOException {
		if (Writer == null)
			return;

		ByteArrayOutputStream os = new ByteArrayOutputStream ();
		TaggedWriter sub_wr = new TaggedWriter (os);

		super.writeTaggedData (sub_wr, isForClipboard, isForSync);
		sub_wr.flush ();
		if (os.size () > 0)
			Writer.putRaw (3, os);
		// The counts follow the base block as a separate tag 81.
		writeTaggedCounts (Writer);
	}

	synchronized void writeTaggedCounts (TaggedWriter Writer) throws IOException {
		if (Writer == null || Counts == null || Counts.length == 0)
			return;

		ByteArrayOutputStream os = new ByteArrayOutputStream ();
		TaggedWriter w = new TaggedWriter (os);

		// Tag 82 carries the section count only when there are several sections, and parse does
		// not rely on it.
		if (Counts.length != 1) {
			w.putInt32 (82, Counts.length);
		}

		w.putRaw (83, LittleEndian.intArrayToBinary (Counts, Counts.length));
		w.flush ();
		Writer.putRaw (81, os);
	}

	@Override
	public int shapeType () {
		return 213;
	}

	@Override
	public int shapeVersion () {
		return version;
	}

	@Override
	public boolean isVertexGluable (int index) {
		// Only node points can be glued: section starts and every third point after them.
		return checkIsNode (index);
	}

	public boolean checkIsNode (int index) {
		int leftNode = getLeftNodeIndex (index);
		return (index == leftNode || index == leftNode + 3);
	}

	public int getLeftNodeIndex (int index) {
		// find section (sub-region) that belongs to index point
		int sum = 0;
		int i = 0;
		int cnt = (Counts == null) ? 0 : Counts.length;
		// Walks Counts to find the section holding index, leaving sum at that section's first
		// point. With null Counts all points form one section.
		while (i < cnt && index >= sum + Counts[i]) {
			sum += Counts[i];
			i++;
		}

		// Rounds down to the node before index. Java division truncates toward zero, so index 0
		// gives (-1) / 3 = 0 and node 0, index 3 gives node 0, and index 5 gives node 3.
		// checkIsNode then accepts index 3 as node 0 + 3.
		return sum + 3 * ((index - sum - 1) / 3);
	}
}
