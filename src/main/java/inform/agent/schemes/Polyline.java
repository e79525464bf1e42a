/*
 * Holds a polyline as a flat array of x,y pairs and moves it between memory, a tagged binary
 * stream and the screen. parse reads tagged fields and hands the nested stream under tag 3 to the
 * base class. writeTaggedData writes them back, nesting the base output the same way and emitting
 * the vertices through writeTaggedPoints. actualPaint either strokes the line with the engine's
 * pen or repeats a library primitive along each segment, using a flag on the engine to block
 * nested primitive painting. The vertex accessors feed the glue-point pass, which binds glue
 * points to vertices lying at the same transformed spot, and the arrow methods work out arrow
 * ends.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.util.Iterator;

public class Polyline extends BaseShape
{

	/**
	 * Vertex i sits at indexes 2i and 2i+1, so the vertex count is half the length and a trailing
	 * odd value is ignored.
	 */
	protected		double[] Points = null;
	/**
	 * Read from tag 23 and flagged bad on any NaN, like Points; assign copies it, while
	 * writeTaggedPoints writes only Points and PointsPikets.
	 */
	protected		double[] PointsWithJump	= null;
	protected		int[] PointsCounts = null;
	/**
	 * Filled from tag 150 according to which arrow-type tag was read last; see parse.
	 */
	protected		double[] StartArrowPoints = null;
	protected		double[] EndArrowPoints = null;
        /**
         * Written raw under tag 120 when it is non-empty.
         */
        protected		double[] PointsPikets = null;
		
	/**
	 * A nonzero id, once the engine resolves it with the pen pattern, makes actualPaint repeat a
	 * library primitive along the line instead of stroking it.
	 */
	protected		double PrimID = 0;
	protected		double StartPattern = 0;
	protected		double EndPattern = 0;

	protected		int StartVisArrowType;
	protected		int EndVisArrowType;    

	protected		double StartVisArrowSize;
	protected		double EndVisArrowSize; 

	protected		int ConnectorView = 0;

	/**
	 * Version reported by shapeVersion, built from four little-endian bytes.
	 */
	private 		static final int version = LittleEndian.getInt(new byte[] {0,0,29,4},0);
		
	@Override
	public 			int shapeType() {return 210;}
	@Override
	public 			int shapeVersion() {return version;}

	@Override
	public void assign(BaseGraphic Dest) throws IllegalAccessException,InstantiationException
	{
		// The base copy runs first, then Dest must be a Polyline or a subclass; any other type
		// throws ClassCastException.
		super.assign(Dest);
		Polyline shape = (Polyline) Dest;

		shape.PrimID = PrimID;
		shape.StartPattern = StartPattern;
		shape.EndPattern = EndPattern;
		shape.StartVisArrowType = StartVisArrowType;
		shape.EndVisArrowType = EndVisArrowType;
		shape.StartVisArrowSize = StartVisArrowSize;
		shape.EndVisArrowSize = EndVisArrowSize;
		shape.ConnectorView = ConnectorView;
		
		// A null array stays null in the destination. The destination gets its own arrays,
		// so later edits to one shape do not show in the other.
		int pointsCount = Points == null ? 0 : Points.length;
		int pointsWithJumpCount = PointsWithJump == null ? 0 : PointsWithJump.length;
		int plotCount = PointsCounts == null ? 0 : PointsCounts.length;

		shape.Points			= Points == null ? null : new double[pointsCount];
		shape.PointsWithJump	= PointsWithJump == null ? null : new double[pointsWithJumpCount];
		shape.PointsCounts		= PointsCounts == null ? null : new int[plotCount];
			
		if (PointsCounts != null)
			System.arraycopy(PointsCounts, 0, shape.PointsCounts, 0, plotCount );
		if (Points != null)
			System.arraycopy(Points,0, shape.Points, 0, pointsCount);
		if (PointsWithJump != null)
			System.arraycopy(PointsWithJump,0, shape.PointsWithJump, 0, pointsWithJumpCount);
	}

	public double[] 	getPoints() {return Points;}
	
	public void setPoints(double[] points) {
		// Keeps the caller's array itself, so later edits by the caller change this shape.
		this.Points = points;
	}
	
	public void setStartVisArrowSize(double startVisArrowSize) {
		this.StartVisArrowSize = startVisArrowSize;
	}
	
	public void setEndVisArrowSize(double endVisArrowSize) {
		this.EndVisArrowSize = endVisArrowSize;
	}
	
	public int getStartVisArrowType() 		{ return StartVisArrowType;}
	public int getEndVisArrowType() 		{ return EndVisArrowType;}
	public double getStartVisArrowSize() 	{ return StartVisArrowSize;}
	public double getEndVisArrowSize() 		{ return EndVisArrowSize;}

	/**
	 * A missing array or one holding any NaN counts as unusable; an empty array passes.
	 */
	private static boolean isBadPoints(double[] pts)
	{
		if (pts == null)
			return true;
			
		for (double pt : pts) {
			if (Double.isNaN(pt)) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void parse(SchemeParser Parser,TaggedReader reader) throws IOException,TaggedReaderException	
	{
		// arrow point streams belong to whichever arrow type tag was read last
    	boolean isStartArrow = true;
    	
		// Reads until getNextTag returns 0, and the default branch skips unknown tags.
		while(reader.getNextTag()!=0) {

			switch(reader.getCurrentTag())
			{
			// Nested stream with the base shape's fields, the same one writeTaggedData builds from
			// super.writeTaggedData.
			case 3:
			{
				TaggedReader StreamReader = reader.getStreamReader();
				
				if(StreamReader != null)
					super.parse(Parser, StreamReader);
				break;
			}
				
            case 77:
                    PrimID = reader.getDouble();
                    break;

            case 117:
                    StartPattern = reader.getDouble();
                    break;

            case 118:
                    EndPattern = reader.getDouble();
                    break;

            // Each raw 76 entry goes to the start or end arrow array; with no arrow-type tag
            // before it, it lands on the start arrow because isStartArrow begins true.
            case 150: 
			{
				TaggedReader StreamReader = reader.getStreamReader();
				
				if(StreamReader != null) {
					while(StreamReader.getNextTag()!=0) {
						switch(StreamReader.getCurrentTag()) {
							case 76: 
								if (isStartArrow) {
									StartArrowPoints = LittleEndian.toDoubleArray(StreamReader.getRaw());
								} else {
									EndArrowPoints = LittleEndian.toDoubleArray(StreamReader.getRaw());
								}
								break;
						}
					}
				}   				
				break;
			}
				
			// writeTaggedPoints nests the raw doubles under 76 here, and for any length other than
			// 4 it adds a pair count under 75, which this reader skips.
			case 74: 
			{
				TaggedReader StreamReader = reader.getStreamReader();
				
				if(StreamReader != null) {
					while(StreamReader.getNextTag()!=0) {
						switch(StreamReader.getCurrentTag()) {

							case 76:
							{
								Points = LittleEndian.toDoubleArray(StreamReader.getRaw());
								// A NaN or a null decode marks the whole object bad instead of
								// throwing.
								if (isBadPoints(Points))
									isBadObject = true;
								break;
							}
						}
					}
				}
				break;
			}

			case 24: 
			{
				TaggedReader StreamReader = reader.getStreamReader();
				
				if(StreamReader != null) {
					while(StreamReader.getNextTag()!=0) {
						switch(StreamReader.getCurrentTag()) {
							case 25:
								PointsCounts = LittleEndian.toIntArray(StreamReader.getRaw());
								break;
						}
					}
				}
				break;
			}

			case 23:
			{
				TaggedReader StreamReader = reader.getStreamReader();
				
				if(StreamReader != null) {
					while(StreamReader.getNextTag()!=0) {
						switch(StreamReader.getCurrentTag()) {
							case 76:
							{
								PointsWithJump = LittleEndian.toDoubleArray(StreamReader.getRaw());
								if (isBadPoints(PointsWithJump)) {
									isBadObject = true;
								}
								break;
							}
						}
					}
				}
				break;
			}

			// Besides storing the type, this tag decides which arrow array later tag 150 data
			// fills.
			case 137:
				StartVisArrowType=reader.getInt();
				isStartArrow = true;
				break;
							

			case 138: 
				EndVisArrowType=reader.getInt();
				isStartArrow = false;
				break;

			case 139: 
				StartVisArrowSize=reader.getDouble();
				break;
							

			case 140: 
				EndVisArrowSize=reader.getDouble();
				break;

			case 148:
				ConnectorView = reader.getInt();
				break;

			default:
				break;
			}
		}
	}

	@Override
	public synchronized void writeTaggedData(TaggedWriter writer,boolean clipboard,boolean simult) throws IOException
	{
		if (writer == null)
			return;
	

		// The base fields go into a separate buffer so they can be wrapped as one raw tag 3 entry,
		// which parse reads back through getStreamReader.
		ByteArrayOutputStream		os = new ByteArrayOutputStream();
		TaggedWriter subWriter = new TaggedWriter(os);

		super.writeTaggedData(subWriter,clipboard,simult);
		subWriter.flush ();
	
		// An empty base output writes no tag 3 at all.
		if (os.size() > 0) 
			writer.putRaw(3,os);
			
		writeTaggedPoints(writer);

		// Shapes whose type is neither 210 nor 212 stop after the base fields and the points.
		if ((shapeType() != 210) && (shapeType() != 212))
			return;

		// Values at or below FloatTolerance, negatives included, are not written, so a fresh
		// object reads them back as 0.
		if (PrimID > FloatTolerance)
			writer.putDouble(77, PrimID);
			
		if (StartPattern > FloatTolerance)
			writer.putDouble(117, StartPattern);
		
		if (EndPattern > FloatTolerance)
			writer.putDouble(118, EndPattern);
				
		// Zero values are left out, matching the defaults of a fresh object.
		if (StartVisArrowType!=0)
			writer.putInt32(137, StartVisArrowType);

		if (EndVisArrowType!=0)
			writer.putInt32(138, EndVisArrowType);

		if (StartVisArrowSize!=0.0)
			writer.putDouble(139, StartVisArrowSize);

		if (EndVisArrowSize!=0.0)
			writer.putDouble(140, EndVisArrowSize);

		if (ConnectorView > 0)
			writer.putInt32(148, ConnectorView);
	}
	
	/**
	 * A null or empty Points writes nothing, so no tag 74 appears.
	 */
	synchronized void writeTaggedPoints(TaggedWriter writer) throws IOException
	{
		if ((Points == null) || (Points.length == 0))
			return;

		ByteArrayOutputStream		os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter (os);

		// A 4-double line, two vertices, leaves out the count tag; 10 doubles write a count of 5.
		if (Points.length != 4)
			w.putInt32 (0x4B,Points.length / 2);
		w.putRaw (0x4C,LittleEndian.doubleArrayToBinary(Points,Points.length));

		w.flush ();
		writer.putRaw(0x4A,os);
		
		// Pickets go straight into the outer writer, not inside tag 74.
		if (PointsPikets != null && PointsPikets.length > 0) 
			writer.putRaw (120,LittleEndian.doubleArrayToBinary(PointsPikets));
		
	}

	@Override
	protected void actualPaint(Graphics2D g2d,SchemeEngine Engine) throws IllegalAccessException,InstantiationException
	{
		// Local copies let the recursion guard turn off both the primitive and the pen pattern for
		// this call without touching the fields.
		int pPattern = PenPattern;
		double lPrimID = Engine.getActualPrimID(pPattern, PrimID);
		
		// a primitive drawn along a polyline must not recurse into primitive painting
		if ((lPrimID != 0) && Engine.tmpPrimPolylinePaint) {
			lPrimID = 0;
			pPattern = 0;
		}
			
		if (lPrimID != 0) {
			Primitive Prim = null;
			// Libraries are searched in order, the first holding the id wins, and each lookup
			// holds that library's lock.
			Iterator it = Engine.s.PrimLibraries.iterator();
			while (it.hasNext()) {
				PrimLibrary Lib = (PrimLibrary) it.next();
				
				assert(Lib != null);
				
				synchronized (Lib) {
					Prim = Lib.Primitives.get(lPrimID);
					if (Prim != null) {
						break;
					}
				}
			}
			
			// An id with no matching primitive, or one with no graphic, draws nothing, not even a
			// plain line.
			if (Prim != null && Prim.BG != null) {
				double SegmWidth, SegmHeight;

				try {
					// Set before painting the copies so any polyline painted inside the primitive
					// takes the guard branch above; the finally clears it even when a paint
					// throws.
					Engine.tmpPrimPolylinePaint = true;
										
					// Works on a copy of the primitive's graphic, so moving and rotating it leaves
					// the library's block untouched.
					GraphicBlock Block = new GraphicBlock();
					Prim.BG.assign(Block);

					Block.LayerID = LayerID;

					// A primitive of zero or negative width is skipped, which also keeps the
					// division below away from zero.
					double PrimWidth = Block.MaxPtX - Block.MinPtX;
					if (PrimWidth > 0.0) {
						double PrimCenterX = 0.0;
						if (Block.TransProps == null)
							Block.TransProps = new TransformProps();
						
						PrimCenterX = Block.TransProps.CenterX;

						// Distance from the transform centre to the block middle; adding it to the
						// segment length makes the last copy count.
						double CenterShift = 0.5 * PrimWidth - PrimCenterX;

						int p_idx = 0;
						double StartPointX = 0.0, StartPointY = 0.0;
						double EndPointX = 0.0, EndPointY = 0.0;
						double SegmLength = 0.0;
						int CountInSegm = 0;
						double k = 0.0;
						double k1 = 0.0;
						double dx = 0.0;
						double dy = 0.0;
						
						// Points must be non-null here; the pen branch below makes the same
						// assumption.
						int pcount = Points.length / 2;
						for (int i=0; i<pcount-1; ++i) {
							p_idx  = 2 * i;
							StartPointX = Points[p_idx];
							StartPointY = Points[p_idx + 1];
							EndPointX = Points[p_idx + 2];
							EndPointY = Points[p_idx + 3];

							SegmWidth = EndPointX - StartPointX;
							SegmHeight = EndPointY - StartPointY;
							SegmLength = Math.sqrt( SegmWidth * SegmWidth + SegmHeight * SegmHeight);

							if (SegmLength > 0.0) {
								// k1 reduces to SegmLength / PrimWidth, so each step moves exactly
								// one primitive width along the segment. Example: length 10, width
								// 3, shift 0 gives ceil(10/3) = 4 copies at 0, 3, 6 and 9, and the
								// last reaches past the end point.
								CountInSegm = (int) Math.ceil((SegmLength + CenterShift) / PrimWidth);

								k = SegmLength / (CountInSegm * PrimWidth);
								k1 = CountInSegm * k;

								dx = SegmWidth / k1;
								dy = SegmHeight / k1;

								// Angle is in degrees, and atan2 handles all four directions.
								Block.TransProps.Angle = Math.atan2(EndPointY - StartPointY, EndPointX - StartPointX) / Math.PI * 180.0; 

								for (int j = 0; j < CountInSegm; j++) {
									Block.OrgX = StartPointX + j * dx;
									Block.OrgY = StartPointY + j * dy;
									Block.paint(g2d,Engine);
								}
							}
						}
					}

				} finally {
					Engine.tmpPrimPolylinePaint = false;
				}
			}
		} else if (Engine.isNeedPen(pPattern)) {
			Engine.setActualPColor(g2d,pColor);
			Engine.setActualPenStyle(g2d,pPattern,lWidth);

			double[] Pts = null;
			// With a global transform on, the engine maps the points; otherwise the raw array is
			// drawn.
			if (Engine.UseGTM) {
				Pts = Engine.MulPoints(Points);
			}
			else {
				Pts = Points;
			}

			int pcount = Pts.length / 2;
			int idx = 0;
			// Java shapes are used only for three or more vertices; otherwise coordinates are
			// rounded to integers for drawPolyline.
			if (Engine.UseJavaShapes && (pcount > 2)) {
				Path2D shape = new Path2D.Double();
				shape.moveTo(Pts[0], Pts[1]);
				for (int i=1; i<pcount; ++i) {
					idx = 2 * i;
					shape.lineTo(Pts[idx], Pts[idx+1]);
				}
				g2d.draw(shape);
			}
			else {
				int[] x = new int[pcount];
				int[] y = new int[pcount];
				idx = 0;
				for (int i=0; i<pcount; ++i) {
					idx = 2 * i;
					x[i] = (int) Math.round(Pts[idx]);
					y[i] = (int) Math.round(Pts[idx+1]);
				}
				g2d.drawPolyline(x, y, pcount);
			}
		}
	}
	
	@Override
	protected int getVerticesCount() {
		// A null array counts as no vertices.
		return Points == null ? 0 : Points.length / 2;
	}

	@Override
	protected double getVertexX(int index) {
		int cnt = Points == null ? 0 : Points.length / 2;
		// The range check runs only with assertions on; otherwise a bad index throws
		// ArrayIndexOutOfBoundsException, or NullPointerException when Points is null.
		assert index >= 0 && index < cnt;
		return Points[index*2];
	}

	@Override
	protected double getVertexY(int index) {
		int cnt = Points == null ? 0 : Points.length / 2;
		assert index >= 0 && index < cnt;
		return Points[index*2+1];
	}

	@Override
	protected void setVertex(int index, double x, double y) {
		int cnt = Points == null ? 0 : Points.length / 2;
		assert index >= 0 && index < cnt;
		Points[index*2] = x;
		Points[index*2+1] = y;
	}

	/**
	 * Binds the last glue point in the list to vertex idx only when the add succeeded and idx is
	 * in range; the revertex pass runs even when the add failed.
	 */
	public boolean addGluePointToVertex(double x, double y, int idx) {
		boolean result = super.addGluePoint(x, y);
		int verticesCount = getVerticesCount();
		int gluePointsCount = GluePoints == null ? 0 : GluePoints.size();
		if(result && idx >= 0 && idx < verticesCount && gluePointsCount > 0)
			GluePoints.get(gluePointsCount - 1).vertIdx = idx;
		smartRevertexNearGlueds();
		return result;
	}
	
	@Override
	public boolean addGluePoint(double x, double y) {
		boolean result = super.addGluePoint(x, y);
		smartRevertexNearGlueds();
		return result;
	}
	// binds unattached glue points to free vertices lying at the same place
	private void smartRevertexNearGlueds() {
		int gluePointsCount = GluePoints == null ? 0 : GluePoints.size();
		double[] gluePt = new double[2];
		double[] pt = new double[2];
		AffineTransform tm = SchemeEngine.GenTransform(this);
		for(int j = 0; j < gluePointsCount; ++j) {
			GluePoint gp = GluePoints.get(j);
			// Only unbound glue points, with vertIdx -1, are matched, and both positions are
			// compared after the shape's transform.
			if(gp.vertIdx == -1) {
				gluePt[0] = gp.ptX; gluePt[1] = gp.ptY;
				gluePt = SchemeEngine.MulPointsTM(tm, gluePt);
				int cnti = getVerticesCount();
				for(int i = 0; i < cnti; ++i) {
					pt[0] = getVertexX(i); pt[1] = getVertexY(i);
					pt = SchemeEngine.MulPointsTM(tm, pt);
					double mag2D = Math.sqrt((pt[0] - gluePt[0])*(pt[0] - gluePt[0]) + (pt[1] - gluePt[1])*(pt[1] - gluePt[1]));
					// A vertex that already owns a glue point is passed over, and the inner loop
					// does not stop at a match.
					if(mag2D <= FloatTolerance && glueByVertIdx(i) == null) {
						if(isVertexGluable(i)) {
							gp.vertIdx = i;
							// Stores the untransformed vertex coordinates, snapping the glue point
							// onto the vertex.
							gp.ptX = getVertexX(i);
							gp.ptY = getVertexY(i);
						}
					}
				}
			}
		}		
	}

	/**
	 * True when a start arrow type is set, or when the first vertex's glue point has contact
	 * number 2 and flag bit 4 set.
	 */
	public boolean checkIfFirstArrowNeeded() {
		if(StartVisArrowType != 0) {
			return true;
		}
		else {
			if(getVerticesCount() > 1 && GluePoints != null && GluePoints.size() > 0) {
				GluePoint gp = glueByVertIdx(0);
				if(gp != null) {
					if(gp.contactNumber == 2 && (gp.flags & 4) != 0)
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same test as checkIfFirstArrowNeeded, applied to the end arrow type and the last vertex.
	 */
	public boolean checkIfLastArrowNeeded() {
		if(EndVisArrowType != 0) {
			return true;
		}
		else {
			if(getVerticesCount() > 1 && GluePoints != null && GluePoints.size() > 0) {
				GluePoint gp = glueByVertIdx(getVerticesCount() - 1);
				if(gp != null) {
					if(gp.contactNumber == 2 && (gp.flags & 4) != 0)
						return true;
				}
			}
		}
		return false;
	}
	
	// returns the segment end point moved back by the length taken up by the arrow
	public RealPoint trimSegmentByArrow(double[] pts, int beginIndex, int endIndex, boolean started) {
		// Starts from the line width; with an arrow type set, a width derived from the arrow size
		// replaces it below.
		double arrowWidth = lWidth;
		double arrowSize = started ? StartVisArrowSize : EndVisArrowSize;
		int arrowType = started ? StartVisArrowType : EndVisArrowType;		
		RealPoint rpBegin = new RealPoint(pts[beginIndex*2], pts[beginIndex*2 + 1]);
		RealPoint rpEnd = new RealPoint(pts[endIndex*2], pts[endIndex*2 + 1]);
	
		if (arrowType != 0) {
			if (arrowSize <= 1e-12)
				return rpEnd;
			
			switch (arrowType) {
				case 2:
				case 4:	
				case 5:	
				case 6:	
				case 7:	
				case 9:	
				case 16:
				case 29:	
					// For these types the end moves only with a positive width and LineCap 2, and
					// then only by the half width added below.
					if (arrowWidth <= 0.0)
						return rpEnd;

					if (LineCap != 2)
						return rpEnd;

					arrowSize = 0;
					break;
					
				case 8:
				case 10:	
				case 11:	
				case 32:		
					// Per-type scaling of the arrow size; types not listed keep it as given.
					arrowSize /= 2;
					break;

				case 19:	
				case 25:	
				case 28:
					return rpEnd;

				case 21:	
				case 22:	
					arrowSize *= 1.95;
					break;

				case 23:
				case 24:
					arrowSize *= 2.5;
					break;

				case 26:
				case 27:
				case 30:
				case 31:
					arrowSize *= 2;
					break;
			}

			if ((arrowWidth > 0)
			   && (LineCap == 2))
				arrowSize += arrowWidth / 2.0;

			// Example: size 12 gives width 2, so arrowLength is 12.
			arrowWidth = arrowSize / 6.0;
		}

		// With no arrow type the length is six times the line width, or 6 when the width is near
		// 0.
		double arrowLength = (arrowWidth <= 1e-12) ? 6.0 : (6.0 * arrowWidth);
		if ((arrowLength < 1e-12) && (arrowLength > -1e-12))
			return rpEnd;
		
		// Example: begin (0,0), end (20,0), length 5 gives lambda 15/5 = 3 and the point (60/4, 0)
		// = (15,0), 5 back from the end. A segment exactly that long gives lambda 0 and keeps the
		// end.
		double lambda = Math.abs(SchemeUtils.mag2d(rpBegin, rpEnd) - arrowLength) / arrowLength;
		if ((1.0 + lambda <= 1e-12) || (lambda <= 0.0))
			return rpEnd;
		
		return new RealPoint((rpBegin.X + lambda * rpEnd.X) / (1.0 + lambda)
				, (rpBegin.Y + lambda * rpEnd.Y) / (1.0 + lambda));
	}
}
