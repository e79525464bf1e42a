/*
 * Style state shared by shapes (colours, pen and brush patterns, line width, corner rounding, line
 * cap, transparency) and its tagged serialization, plus helpers that compute shape bounds from
 * vertices and glue points. parse and writeTaggedData mirror each other: the superclass's data
 * travels as a nested stream under tag 3, followed by this class's own tags. The
 * layer-transparency flags use the separate extra-tag hooks as empty tags 12 and 13. The geometry
 * methods either re-centre the vertices on their bounding-box centre or turn the box into world
 * bounds through a transform matrix.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;

public abstract class BaseShape extends BaseGraphic
{
	/**
	 * When non-zero, writeTaggedData writes only this ID and leaves out the three colours, both
	 * patterns and the line width.
	 */
	protected double	ProfileID;
	protected Color		bColor = null;
	protected Color		pColor = null;
	protected Color		BkColor = null;
	/**
	 * -1 means unset for both patterns and lWidth, and such values are not written.
	 */
	protected int		PenPattern = -1;
	protected int		BrushPattern = -1;
	protected double	lWidth = -1;

	// corner style for objects
	protected int	CornerStyle = 0;
	protected double	CornerRadius = 0;

	// line cap style
	protected int	LineCap;

	// transparency for fill and for border
	protected int	Transparent = 0;
	protected int	TransparentBorder = 0;
    protected boolean TransparentByLayer = false;
    protected boolean TransparentBorderByLayer = false;

	@Override public int shapeType() { return (209); }
	
	public BaseShape()
	{
		super();
		ProfileID = 0;
	}
	
	/**
	 * Copies every style field onto Dest after the superclass copy; Dest must be a BaseShape or
	 * the cast throws ClassCastException.
	 */
	@Override public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException
	{
		super.assign(Dest);
		BaseShape	p = (BaseShape)Dest;
		p.ProfileID = this.ProfileID;
		p.bColor = this.bColor;
		p.pColor = this.pColor;
		p.BkColor = this.BkColor;
		p.PenPattern = this.PenPattern;
		p.BrushPattern = this.BrushPattern;
		p.lWidth = this.lWidth;

		p.CornerStyle = this.CornerStyle;
		p.CornerRadius = this.CornerRadius;
		p.LineCap = this.LineCap;
		p.Transparent = this.Transparent;
		p.TransparentBorder = this.TransparentBorder;
        p.TransparentByLayer = this.TransparentByLayer;
        p.TransparentBorderByLayer = this.TransparentBorderByLayer;
	}
	
	public Color	getbColor() { return(bColor); }
	public void		setbColor(Color c) { this.bColor = c; }
	public int		getPenPattern() { return(PenPattern); }
	public void		setPenPattern(int i) { this.PenPattern = i; }
	public double	getlWidth() { return(lWidth); }
	public void		setlWidth(double d) { this.lWidth = d; }
	public int		getLineCap() { return(LineCap); }
	public Color	getBkColor() { return(BkColor); }
	public void		setBkColor(Color c) { this.BkColor = c; }
	public int		getTransparent() { return(Transparent); }
	public int		getTransparentBorder() { return(TransparentBorder); }
	public void		setTransparent(int v) { this.Transparent = v; }
	public void		setTransparentBorder(int v) { this.TransparentBorder = v; }
	public Color	getpColor() { return pColor; }
	public void		setpColor(Color pColor) { this.pColor = pColor; }
	public int		getBrushPattern() { return(BrushPattern); }
	public void		setBrushPattern(int BrushPattern) {	this.BrushPattern = BrushPattern; }
	
	/**
	 * Reads tags until getNextTag returns 0, and unknown tags are ignored. Tag 3 holds the
	 * superclass's data as its own stream, so super.parse runs on that sub-reader rather than on
	 * the outer one. If the sub-reader is null, the superclass fields keep their values.
	 */
	@Override protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException
	{
		TaggedReader	StreamReader = null;
		while(reader.getNextTag() != 0)
			switch(reader.getCurrentTag())
			{
				case 3:
					if((StreamReader = reader.getStreamReader()) != null) super.parse(Parser, StreamReader);
				break;
			
				case 29:
					ProfileID = reader.getDouble();
				break;
			
				case 30:
					bColor = SchemeParser.parseColor(reader.getInt());
				break;

				case 31:
					pColor = SchemeParser.parseColor(reader.getInt());
				break;

				case 32:
					BkColor = SchemeParser.parseColor(reader.getInt());
				break;
			
				case 33:
					PenPattern = reader.getInt();
				break;
			
				case 34:
					BrushPattern = reader.getInt();
				break;
			
				case 35:
					lWidth = reader.getDouble();
				break;

				case 115:
					CornerStyle = reader.getInt();
				break;
			
				case 116:
					CornerRadius = reader.getDouble();
				break;
			
				case 141:
					LineCap = reader.getInt();
				break;
			
				case 145:
					// Byte.toUnsignedInt turns a stored byte such as -56 into 200, so values above
					// 127 survive the round trip.
					Transparent = Byte.toUnsignedInt(reader.getByte());
				break;
			
				case 146:
					TransparentBorder = Byte.toUnsignedInt(reader.getByte());
				break;
			}
	}

    /**
     * Tags 12 and 13 carry no payload, and their presence alone sets the flag; any other tag goes
     * to the superclass handler.
     */
    @Override protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException
    {
        switch (tag)
        {
            case 12:
                TransparentByLayer = true;
                break;
            case 13:
                TransparentBorderByLayer = true;
                break;
            default:
                super.readExtraTagged(parser, reader, tag);
                break;
        }
    }

    @Override protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException
    {
        super.writeExtraTagged(writer);
        if (TransparentByLayer) writer.putEmpty(12);
        if (TransparentBorderByLayer) writer.putEmpty(13);
    }

    @Override protected void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException
	{
		return;
	}
	
	/**
	 * A null writer writes nothing. The superclass output is written first into a separate
	 * in-memory writer and must be flushed before putRaw, or buffered bytes would be missing from
	 * the tag 3 block.
	 */
	@Override public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException
	{
		if(writer == null) return;
		ByteArrayOutputStream	os = new ByteArrayOutputStream();
		TaggedWriter			w = new TaggedWriter(os);
		super.writeTaggedData(w, clipboard, simult);
		w.flush();
		writer.putRaw(3, os);
		
		if(ProfileID != 0) writer.putDouble(29, ProfileID);
		else
		{
			SchemeUtils.writeColor(writer, 30, bColor);
			SchemeUtils.writeColor(writer, 31, pColor);
			SchemeUtils.writeColor(writer, 32, BkColor);
			if(PenPattern != -1) writer.putInt32(33, PenPattern);
			if(BrushPattern != -1) writer.putInt32(34, BrushPattern);
			if(lWidth != -1) writer.putDouble(35, lWidth);
		}

		// Corner style and radius are written together, and only when both are meaningful; a
		// radius at or below FloatTolerance drops both tags, so parse keeps their defaults of 0.
		if((CornerStyle != 0) && (CornerRadius > FloatTolerance))
		{
			writer.putInt32(115, CornerStyle);
			writer.putDouble(116, CornerRadius);
		}

		if(LineCap != 0) writer.putInt32(141, LineCap);

		if(Transparent != 0) writer.putInt08(145, (byte)Transparent);
		if(TransparentBorder != 0) writer.putInt08(146, (byte)TransparentBorder);
	}

	/**
	 * Moves the origin to the centre of the vertices' bounding box and makes the vertices relative
	 * to it. For example, vertices (2,4) and (6,10) give OrgX=4 and OrgY=7, and the vertices
	 * become (-2,-3) and (2,3). With zero or one vertex nothing changes.
	 */
	@Override protected void calcOrgAndAjust(int idxPoint, boolean ignoreGP)
	{
		int	verticesCount = getVerticesCount();
		if(verticesCount <= 1) return;
		// The max values start very low and the min values very high, so the first vertex replaces
		// all four.
		double	maxPtX = -Integer.MAX_VALUE;
		double	maxPtY = -Integer.MAX_VALUE;
		double	minPtX = Integer.MAX_VALUE;
		double	minPtY = Integer.MAX_VALUE;
		
		for(int i = 0; i < verticesCount; ++i)
		{
			double	vX = getVertexX(i);
			double	vY = getVertexY(i);
			if(maxPtX < vX) maxPtX = vX;
			if(maxPtY < vY) maxPtY = vY;
			if(minPtX > vX) minPtX = vX;
			if(minPtY > vY) minPtY = vY;
		}
		
		OrgX = minPtX + (maxPtX - minPtX) / 2;
		OrgY = minPtY + (maxPtY - minPtY) / 2;
		for(int i = 0; i < verticesCount; ++i)
		{
			double	vX = getVertexX(i);
			double	vY = getVertexY(i);
			setVertex(i, vX - OrgX, vY - OrgY);
		}
	}

	/**
	 * Sets Left/Top/Right/Bottom from the box around the vertices and, unless ignoreGP is set, the
	 * glue points. The four corners are mapped through Engine.GTM.
	 */
	@Override public void genDistRadius(boolean ignoreGP)
	{
		int	verticesCount = getVerticesCount();
		if(verticesCount <= 1) return;
		double	maxPtX = -Integer.MAX_VALUE;
		double	maxPtY = -Integer.MAX_VALUE;
		double	minPtX = Integer.MAX_VALUE;
		double	minPtY = Integer.MAX_VALUE;
		for(int i = 0; i < verticesCount; ++i)
		{
			double	vX = getVertexX(i);
			double	vY = getVertexY(i);
			if(maxPtX < vX) maxPtX = vX;
			if(maxPtY < vY) maxPtY = vY;
			if(minPtX > vX) minPtX = vX;
			if(minPtY > vY) minPtY = vY;
		}
		if(!ignoreGP)
		{
			int	cnt = (GluePoints == null)? 0: GluePoints.size();
			for(int i = 0; i < cnt; ++i)
			{
				GluePoint	gp = GluePoints.get(i);
				double	vX = gp.ptX;
				double	vY = gp.ptY;
				if(maxPtX < vX) maxPtX = vX;
				if(maxPtY < vY) maxPtY = vY;
				if(minPtX > vX) minPtX = vX;
				if(minPtY > vY) minPtY = vY;
			}
		}

		// Corners run clockwise from (min,min). The pair at indexes 8 and 9 is zero, and only the
		// first four points are passed on.
		double	pts[] = new double[10];
		pts[0] = minPtX; pts[1] = minPtY; pts[2] = maxPtX; pts[3] = minPtY;
		pts[4] = maxPtX; pts[5] = maxPtY; pts[6] = minPtX; pts[7] = maxPtY;
		pts[8] = 0; pts[9] = 0;
		pts = SchemeEngine.MulPointsTM(Engine.GTM, pts);
		ptArrToBounds(pts, 4);
	}

	/**
	 * Here it always returns false, so getMinMaxRect always falls back to its vertex loop in this
	 * class.
	 */
	public boolean calcPrimPolylineBounds(RealPoint minPt, RealPoint maxPt)
	{
		return(false);
	}

	/**
	 * If ptArrToRect gives null, the current bounds stay as they were.
	 */
	private void ptArrToBounds(double points[], int cntPoint)
	{
		RealRect	rect = ptArrToRect(points, cntPoint);
		if(rect == null) return;
		Left = rect.Left;
		Top = rect.Top;
		Right = rect.Right;
		Bottom = rect.Bottom;
	}

	/**
	 * Returns an empty RealRect when there are no vertices. Otherwise it starts from the
	 * initMin/initMax seeds, widens the box with the vertices (unless calcPrimPolylineBounds
	 * supplied them) and with the glue points, then maps the four corners through this shape's own
	 * transform from GenTransform.
	 */
	@Override public RealRect getMinMaxRect()
	{
		int	verticesCount = getVerticesCount();
		if(verticesCount <= 0) return(new RealRect());
		RealPoint	minPt = new RealPoint(initMinX(), initMinY());
		RealPoint	maxPt = new RealPoint(initMaxX(), initMaxY());
		boolean	primPolylineBoundsCalced = calcPrimPolylineBounds(minPt, maxPt);
		if(!primPolylineBoundsCalced)
			for(int i = 0; i < verticesCount; ++i)
			{
				double	vX = getVertexX(i);
				double	vY = getVertexY(i);
				if(maxPt.X < vX) maxPt.X = vX;
				if(maxPt.Y < vY) maxPt.Y = vY;
				if(minPt.X >= vX) minPt.X = vX;
				if(minPt.Y >= vY) minPt.Y = vY;
			}
		int	gluePointsCount = (GluePoints == null)? 0: GluePoints.size();
		for(int i = 0; i < gluePointsCount; ++i)
		{
			GluePoint	gp = GluePoints.get(i);
			if(maxPt.X < gp.ptX) maxPt.X = gp.ptX;
			if(maxPt.Y < gp.ptY) maxPt.Y = gp.ptY;
			if(minPt.X >= gp.ptX) minPt.X = gp.ptX;
			if(minPt.Y >= gp.ptY) minPt.Y = gp.ptY;
		}
		double	pts[] = new double[8];
		pts[0] = minPt.X; pts[1] = minPt.Y; pts[2] = maxPt.X; pts[3] = minPt.Y;
		pts[4] = maxPt.X; pts[5] = maxPt.Y; pts[6] = minPt.X; pts[7] = maxPt.Y;
		pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(this), pts);
		return(ptArrToRect(pts, 4));
	}
}
