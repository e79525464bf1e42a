/*
 * Renders one square tile of a scheme, addressed by x, y and zoom z, into PNG bytes. Raster checks
 * the tile indices and has the scheme parse and sort its objects. It then measures the scheme
 * bounds, works out the cell the tile covers, and builds the view transform VTM. paint fills the
 * background and asks each visible shape graphic to draw itself, passing this engine. While
 * drawing, graphics call back into the engine for geometry helpers and for effective colours, pens
 * and fonts; these fall back to the current layer and cache the last stroke and font. Tile, layer
 * and cache state live in instance fields, and InitTmpProps clears them at the start of each
 * paint.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.connect.ConnectionManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

public class SchemeEngine {

	/**
	 * Scheme being rendered; Raster reads its bounds and id, and paint reads its objects, sort
	 * order and background colour.
	 */
	public Scheme s;
	/**
	 * Only the constructor sets these private image fields, so every tile is 256 by 256 ARGB and
	 * encoded as PNG.
	 */
	private int ImageWidth;
	private int ImageHeight;
	private int BufferedImageType;
	private String ImageFormat;

	/**
	 * Tile indices of the current Raster or RasterDbg call; setTmpLayer and paint use them only in
	 * log messages.
	 */
	private int TailX;
	private int TailY;
	private int TailZ;
	private String LayersConfig;
	/**
	 * Bounds of the current tile in scheme units; ShapeInCell tests shapes against them.
	 */
	private double CellLeft;
	private double CellTop;
	private double CellRight;
	private double CellBottom;
	private double CellWidth;
	private double CellHeight;
	/**
	 * VTM inputs: a scheme point p maps to (p + ViewPoint) * scale in pixels.
	 */
	private double ViewPointScaleX;
	private double ViewPointScaleY;
	private double ViewPointX;
	private double ViewPointY;
	/**
	 * GTM starts as identity; MulPoints applies GTM and then VTM. With UseGTM set, VTM is never
	 * installed on the Graphics2D, and pen widths and font heights are multiplied by VTM's X scale
	 * instead.
	 */
	public AffineTransform GTM;
	public AffineTransform VTM;
	public boolean UseGTM;
	public boolean UseJavaShapes;
	
	public SchemeEngine (Scheme sch) {
		s = null;
		ImageWidth = 256;
		ImageHeight = 256;
		BufferedImageType = BufferedImage.TYPE_INT_ARGB;
		ImageFormat = "PNG";
		TailX = 0;
		TailY = 0;
		TailZ = 0;
		LayersConfig = "";
		CellLeft = 0;
		CellTop = 0;
		CellRight = 0;
		CellBottom = 0;
		CellWidth = 0;
		CellHeight = 0;
		ViewPointScaleX = 0;
		ViewPointScaleY = 0;
		ViewPointX = 0;
		ViewPointY = 0;
		GTM = new AffineTransform();
		VTM = new AffineTransform();
	    UseGTM = true;
	    UseJavaShapes = false;
		s = sch;
	}

	/**
	 * Requires z >= 0 and 0 <= x, y < 2^z, otherwise it throws InformException. It returns null
	 * when the scheme bounds give both cell sizes as zero. Worked example: z = 2 allows x and y
	 * from 0 to 3.
	 */
	public byte [] Raster (ConnectionManager dbMgr, String layersConfig, int x, int y, int z, int CallCount) throws IOException, TaggedReaderException, InformException, IllegalAccessException, InstantiationException, SQLException {
		byte [] res = null;
		// Tiles per side at this zoom; for example, z = 3 gives 8.
		int p2z = (int) Math.pow (2, z);
		if (z >= 0 && x >= 0 && y >= 0 && x < p2z && y < p2z) {
			TailX = x;
			TailY = y;
			TailZ = z;
			if (Ini.TraceScheme)
				Core.logger.info ("SCHEME: raster(s:{},l:{},x:{},y:{},z:{},call:{})", NumberConverter.doubleToString(s.getSchemeId()), layersConfig, TailX, TailY, TailZ, CallCount);
			LayersConfig = layersConfig;

			{ // parsing scheme
				// The scheme is parsed and its objects sorted on every call, before its bounds are
				// measured.
				s.parse (dbMgr, false);
				s.sortObjects ();
			}
			
			long t1 = System.currentTimeMillis ();
			{ // painting scheme
				s.calcSchemeBounds ();
				// Whichever side needs more scheme units per pixel is split into 2^z cells, and
				// the other side follows the image aspect ratio. Example: a 1000 by 500 scheme at
				// z = 1 gives CellWidth = 500 and CellHeight = 500 * 256 / 256 = 500.
				if (s.getSchemeWidth()/ImageWidth > s.getSchemeHeight()/ImageHeight) {
					CellWidth = s.getSchemeWidth() / p2z;
					CellHeight = CellWidth * ImageHeight / ImageWidth;
				}
				else {
					CellHeight = s.getSchemeHeight() / p2z;
					CellWidth = CellHeight * ImageWidth / ImageHeight;
				}
				// Both sizes are zero for a scheme with empty extent; the result then stays null.
				if (CellWidth > 0 || CellHeight > 0) {
					// Cells are offset from the scheme's top-left by the tile index; in the
					// example above, x = 1 gives CellLeft = left + 500.
					CellLeft = s.getSchemeLeft() + TailX * CellWidth;
					CellTop = s.getSchemeTop() + TailY * CellHeight;
					CellRight = CellLeft + CellWidth;
					CellBottom = CellTop + CellHeight;
					// Pixels per scheme unit, for example 256 / 500 = 0.512. Y reuses the X scale
					// so shapes are not distorted, and a zero CellWidth falls back to a scale of
					// 1.
					ViewPointScaleX = CellWidth==0 ? 1 : (double)ImageWidth/CellWidth;
					ViewPointScaleY = ViewPointScaleX;
					// Negating the cell origin makes GenVTM map (CellLeft, CellTop) to pixel (0,
					// 0).
					ViewPointX = -CellLeft;
					ViewPointY = -CellTop;
					GenVTM ();
					BufferedImage bi = new BufferedImage (ImageWidth, ImageHeight, BufferedImageType);
					Graphics2D g2d = bi.createGraphics ();
					paint (g2d, CallCount);
					ByteArrayOutputStream stream = new ByteArrayOutputStream ();
					ImageIO.write (bi, ImageFormat, stream);
					if (stream != null)
						res = stream.toByteArray ();
					// The timing starts after parsing, so the logged time covers bounds, painting
					// and PNG encoding.
					long t2 = System.currentTimeMillis ();
					Core.logger.info ("Рисование тайла (s:{},l:{},x:{},y:{},z:{},call:{}): {}ms"
						, NumberConverter.doubleToString(s.getSchemeId()), layersConfig, TailX, TailY, TailZ, CallCount, t2-t1);
				}
			}
		}
		else {
			throw new InformException ("Запрос тайла с неверными параметрами (s:"+NumberConverter.doubleToString(s.getSchemeId())+"" + ",x:"+x+"" + ",y:"+y+",z:"+z+")");
		}
		return res;
	} // Raster

	/**
	 * Produces a placeholder tile showing the tile indices and call count without touching the
	 * scheme. Out-of-range indices return null here rather than throwing.
	 */
	public byte [] RasterDbg (double SchemeID, int x, int y, int z, int CallCount) throws IOException, TaggedReaderException, InformException, IllegalAccessException, InstantiationException {
		byte [] res = null;
		int p2z = (int) Math.pow (2, z);
		if (z >= 0 && x >= 0 && y >= 0 && x < p2z && y < p2z) {
			TailX = x;
			TailY = y;
			TailZ = z;
			if (Ini.TraceScheme)
				Core.logger.info ("SCHEME: raster(s:{},x:{},y:{},z:{},call:{})", NumberConverter.doubleToString(SchemeID), TailX, TailY, TailZ, CallCount);
			
			long t1 = System.currentTimeMillis ();
			{ // painting scheme
				BufferedImage bi = new BufferedImage (ImageWidth, ImageHeight, BufferedImageType);
				Graphics2D g2d = bi.createGraphics ();
				g2d.setColor (Color.WHITE);
				// Fill and border are inset by one pixel; the border runs from pixel 1 to pixel
				// ImageWidth - 1.
				g2d.fillRect (1, 1, ImageWidth-2, ImageHeight-2); 
				g2d.setColor (Color.BLUE);
				g2d.drawRect (1, 1, ImageWidth-2, ImageHeight-2);
				String CallCountStr = "x:" + TailX + ", y:" + TailY + ", z:" + TailZ + ", call:" + CallCount;
				g2d.drawString (CallCountStr, 10, 20);
				ByteArrayOutputStream stream = new ByteArrayOutputStream ();
				ImageIO.write (bi, ImageFormat, stream);
				if (stream != null)
					res = stream.toByteArray ();
				long t2 = System.currentTimeMillis ();
				Core.logger.info ("Рисование тайла (s:{},x:{},y:{},z:{},call:{}): {}ms"
					, NumberConverter.doubleToString(SchemeID), TailX, TailY, TailZ, CallCount, t2-t1);
			}
		}
		return res;
	} // RasterDbg

	/**
	 * Sorts by ascending getOrder, so objects with lower order are painted first and end up
	 * beneath later ones.
	 */
	private static final Comparator<SchemeObject> CMP = new Comparator<SchemeObject>() {
        public int compare(SchemeObject o1, SchemeObject o2) {
            return o1.getOrder() - o2.getOrder();
        }
    };

    /**
     * Because translate is concatenated after scale, it acts on the point first. Example:
     * CellRight maps to (CellRight - CellLeft) * 256 / CellWidth = 256, the right edge of the
     * image.
     */
    private void GenVTM() {
    	VTM.setToIdentity();
		VTM.scale (ViewPointScaleX, ViewPointScaleY);
		VTM.translate (ViewPointX, ViewPointY);
    }

    /**
     * Builds an object's local transform: translate to origin, rotate by Angle in degrees, scale,
     * shear by the tangents of the skew angles, then translate by the centre. Points therefore
     * pass through these steps in reverse order, with the centre offset applied first. Identity
     * components are skipped. Transform below applies the same sequence directly to a Graphics2D,
     * so the two must be changed together.
     */
    public static AffineTransform GenTransform (BaseGraphic BG) {
		AffineTransform Transform = new AffineTransform();
		if (BG.OrgX != 0 || BG.OrgY != 0)
			Transform.translate (BG.OrgX, BG.OrgY);
		if (BG.TransProps != null) {
			double gradToRad = Math.PI / 180;
			if (BG.TransProps.Angle != 0)
				Transform.rotate (BG.TransProps.Angle*gradToRad);
			if (BG.TransProps.ScaleX != 1 || BG.TransProps.ScaleY != 1)
				Transform.scale (BG.TransProps.ScaleX, BG.TransProps.ScaleY);
			if (BG.TransProps.SkewX != 0 || BG.TransProps.SkewY != 0)
				Transform.shear (Math.tan(BG.TransProps.SkewX*gradToRad), Math.tan(BG.TransProps.SkewY*gradToRad));
			if (BG.TransProps.CenterX != 0 || BG.TransProps.CenterY != 0)
				Transform.translate (BG.TransProps.CenterX, BG.TransProps.CenterY);
		}
		return Transform;
	}

	public static void Transform (Graphics2D g2d, BaseGraphic BG) {
		if (BG.OrgX != 0 || BG.OrgY != 0)
			g2d.translate (BG.OrgX, BG.OrgY);
		if (BG.TransProps != null) {
			double gradToRad = Math.PI / 180;
			if (BG.TransProps.Angle != 0)
				g2d.rotate (BG.TransProps.Angle*gradToRad);
			if (BG.TransProps.ScaleX != 1 || BG.TransProps.ScaleY != 1)
				g2d.scale (BG.TransProps.ScaleX, BG.TransProps.ScaleY);
			if (BG.TransProps.SkewX != 0 || BG.TransProps.SkewY != 0)
				g2d.shear (Math.tan(BG.TransProps.SkewX*gradToRad), Math.tan(BG.TransProps.SkewY*gradToRad));
			if (BG.TransProps.CenterX != 0 || BG.TransProps.CenterY != 0)
				g2d.translate (BG.TransProps.CenterX, BG.TransProps.CenterY);
		}
	}

	/**
	 * Edges count as inside.
	 */
	public static boolean IsPointInRect (double Left, double Top, double Right, double Bottom, double X, double Y) {
		return X>=Left && X<=Right && Y>=Top && Y<=Bottom;
	}

	/**
	 * Compares the distance between centres with the sum of half-sizes on each axis. The test is
	 * strict, so rectangles that only touch do not intersect: for [0,2] and [2,4] the half-sizes
	 * are 1 and 1 and the distance is 2, which is not less than 2.
	 */
	private static boolean IsIntersectRect (double Left1, double Top1, double Right1, double Bottom1, double Left2, double Top2, double Right2, double Bottom2) {
		double SideX1 = 0.5 * (Right1 - Left1);
		double SideX2 = 0.5 * (Right2 - Left2);
		double SideY1 = 0.5 * (Bottom1 - Top1);
		double SideY2 = 0.5 * (Bottom2 - Top2);
		double DistX = Math.abs (Left1+SideX1 - (Left2+SideX2));
		double DistY = Math.abs (Top1+SideY1 - (Top2+SideY2));
		return DistX < SideX1+SideX2 && DistY < SideY1+SideY2;
	}

	/**
	 * A shape counts as visible when its origin lies in the cell widened by 2 scheme units, or
	 * when its bounds overlap that widened cell. Before the overlap test, Left and Top are moved
	 * out by the view scale.
	 */
	private boolean ShapeInCell(BaseGraphic BG) {
		double lw = 2; // margin around the cell
		boolean res = IsPointInRect (CellLeft-lw, CellTop-lw, CellRight+lw, CellBottom+lw, BG.OrgX, BG.OrgY) ||
		              IsIntersectRect (CellLeft-lw, CellTop-lw, CellRight+lw, CellBottom+lw, BG.Left-ViewPointScaleX, BG.Top-ViewPointScaleY, BG.Right, BG.Bottom);
		return res;
	} // ShapeInCell

	/**
	 * Returns Slices points as interleaved x and y on an ellipse centred at the origin, where
	 * SideX and SideY are full diameters; Slices <= 0 becomes 10. Scaling the larger semi-axis by
	 * a side ratio equals (a cos, b sin). Example: sides 4 and 2 with 4 slices give about (2,0),
	 * (0,1), (-2,0), (0,-1).
	 */
	public static double [] SidesToEllipse (double SideX, double SideY, int Slices) {
		int idx = 0;
		if (Slices <= 0)
			Slices = 10;
		double SliceAngle = 2.0 * Math.PI / Slices;
		SideX /= 2;
		SideY /= 2;
		double [] Pts = new double [2 * Slices];
		if (SideX > 0 && SideY > 0) {
			double Axe = SideX;
			double lDx = 1;
			double lDy = divide (SideY, SideX);
			if (SideX < SideY) {
				Axe = SideY;
				lDx = divide (SideX, SideY);
				lDy = 1;
			}
			double ang = 0;
			for (int i=0; i<Slices; i++) {
				idx = i * 2;
				ang = SliceAngle * i;
				Pts [idx] = Axe * Math.cos(ang);
				Pts [idx+1] = Axe * Math.sin (ang);
				Pts [idx] *= lDx;
				Pts [idx+1] *= lDy;
			}
		}
		else {
			// degenerate ellipse: a line segment along the non-zero side
			for (int i=0; i<Slices; i++) {
				idx = i * 2;
				if (SideY > 0) {
					Pts [idx] = 0;
					if (i == Slices-1)
						Pts [idx+1] = SideY;
					else
						Pts [idx+1] = - SideY + 2.0*SideY/Slices * i;
				}
				else if (SideX > 0) {
					if (i == Slices-1)
						Pts [idx] = SideX;
					else
						Pts [idx] = - SideX + 2.0*SideX/Slices * i;
					Pts [idx+1] = 0;
				}
				else {
					Pts [idx] = 0;
					Pts [idx+1] = 0;
				}
			}
		}
		return Pts;
	} // SidesToEllipse

	/**
	 * Angles are in radians. The arc runs from StartAngle down to EndAngle, with 2π added when
	 * Start < End so the sweep is positive, and y is negated. PieType 1 spreads Slices - 1 arc
	 * points and replaces the last point with the centre. Example: Start π/2, End 0, 3 slices,
	 * type 0 gives angles π/2, π/4, 0; with type 1 it gives π/2, 0 and then the centre.
	 */
	public static double [] SidesToPie (double SideX, double SideY, int Slices, byte PieType, double StartAngle, double EndAngle) {
		if (Slices <= 0)
			Slices = 10;
		if (StartAngle < EndAngle) {
			StartAngle += 2.0 * Math.PI;
		}
		double SliceAngle = 0;
		if (PieType == 1) {
			SliceAngle = (StartAngle - EndAngle) / (Slices - 2);
		}
		else {
			SliceAngle = (StartAngle - EndAngle) / (Slices - 1);
		}
		SideX /= 2;
		SideY /= 2;
		double [] Pts = new double [2 * Slices];
		double Axe = SideX;
		double lDx = 1;
		double lDy = divide (SideY, SideX);
		if (SideX < SideY) {
			Axe = SideY;
			lDx = divide (SideX, SideY);
			lDy = 1;
		}
		double ang = 0;
		for (int i=0; i<Slices; i++) {
			int idx = i * 2;
			ang = StartAngle - SliceAngle * i;
			Pts [idx] = Axe * Math.cos (ang);
			Pts [idx+1] = - Axe * Math.sin (ang);
			Pts [idx] *= lDx;
			Pts [idx+1] *= lDy;
		}
		if (PieType == 1) { // last point goes to the centre
			Pts [2*Slices-2] = 0;
			Pts [2*Slices-1] = 0;
		}
		return Pts;
	} // SidesToPie

	/**
	 * Maps 0/0 to 0, for example for zero-sized sides. A nonzero value divided by zero still gives
	 * infinity.
	 */
	private static double divide (double v1, double v2) {
		double v = v1 / v2;
		if (Double.isNaN (v))
			return 0;
		else
			return v;
	}

	/**
	 * True when each point lies on the line through the other two, meaning all three are
	 * collinear. If any two points coincide, ptOnLine rejects that pair, so the result is false.
	 */
	public static boolean checkEllipseOnLine (double x1, double y1, double x2, double y2, double x3, double y3) {
		return ptOnLine (x2, y2, x3, y3, x1, y1) && ptOnLine (x1, y1, x3, y3, x2, y2) && ptOnLine (x1, y1, x2, y2, x3, y3);
	}
    
	/**
	 * Uses the line a·x + b·y + c = 0 through the first two points and a perpendicular distance
	 * below 1e-6. Example: the line (0,0) to (2,0) and the point (1,0.5) give |-1| / 2 = 0.5, so
	 * the result is false.
	 */
	public static boolean ptOnLine (double x1, double y1, double x2, double y2, double x, double y) {
		double a = y2 - y1;
		double b = x1 - x2;
		double c = x2*y1-x1*y2;
	    if (Math.abs(a)<1e-12 && Math.abs(b)<1e-12)
	    	return false;
	    else
	    	return Math.abs ((a*x+b*y+c)/Math.sqrt (a*a+b*b)) < 0.000001;
	}

	/**
	 * True for an axis-aligned rectangle given in order: edges 1-2 and 3-4 horizontal, 2-3 and 4-1
	 * vertical, with nonzero width and height. For example, (0,0), (3,0), (3,2), (0,2) is
	 * accepted.
	 */
	public static boolean checkRect (double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
		return Math.abs (x1-x4) < 1e-12 && Math.abs(x2-x3) < 1e-12 &&
			   Math.abs(y1-y2) < 1e-12 && Math.abs(y3-y4) < 1e-12 &&
			   Math.abs(x1-x2) > 1e-12 && Math.abs(y1-y4) > 1e-12;
    }

	/**
	 * Passes the input through GTM into a new array, then through VTM in place. A trailing odd
	 * element is dropped, so a length-5 input yields 2 points.
	 */
	public double [] MulPoints (double [] Points) {
		int count = Points.length / 2;
		double[] Pts = new double [2*count];
		GTM.transform(Points, 0, Pts, 0, count);
		VTM.transform(Pts, 0, Pts, 0, count);
		return Pts;
	}

	public static double [] MulPointsTM (AffineTransform TM, double [] Points) {
		int count = Points.length / 2;
		double[] Pts = new double [2*count];
		TM.transform(Points, 0, Pts, 0, count);
		return Pts;
	}

	/**
	 * Brings degrees into [0, 360]. Examples: -30 gives 330, 725 gives 5, and -800 becomes -440,
	 * then -80, then 280. Exactly 360 is kept as it is.
	 */
	public static double NormAngle (double value) {
		if (value < 0)
			value += 360;
		if (Math.abs (value) > 360)
			value -= 360 * (int)(value / 360);
		if (value < 0)
			value += 360;
		return value;
	} // NormAngle

	/**
	 * Returns the angle of vector (x, y) in radians, within (-π/2, 3π/2]. For x < 0 it uses π -
	 * atan(y/|x|); for example, (-1, 1) gives 3π/4. For x = 0 it gives ±π/2, and π/2 when y is
	 * also 0.
	 */
	public static double aTan (double x, double y) { // атангенс в отопределенной четверти
		double modX = Math.abs (x);
		if (modX > 0) {
		    double a = Math.atan (y/modX);
		    return x >= 0 ? a : Math.PI - a;
		}
		else {
			return y >= 0 ? Math.PI/2 : -Math.PI/2;
		}
	} // aTan

	/**
	 * Each colour helper below follows the same rule: an explicit colour wins, otherwise the
	 * current layer's colour, otherwise a fixed default (black for pen and font, white for brush
	 * and background).
	 */
	public void setActualPColor (Graphics2D g2d, Color c) {
		if (c != null)
			g2d.setColor (c);
		else {
			if (tmpLayer != null && tmpLayer.pColor != null)
				g2d.setColor (tmpLayer.pColor);
			else
				g2d.setColor (Color.BLACK);
		}	
	} // setActualPColor

	public Color getActualPColor (Color c) {
		if (c != null)
			return c;
		else {
			if (tmpLayer != null && tmpLayer.pColor != null)
				return tmpLayer.pColor;
			else
				return Color.BLACK;
		}	
	} // getActualPColor

	public void setActualBColor (Graphics2D g2d, Color c) {
		if (c != null)
			g2d.setColor (c);
		else {
			if (tmpLayer != null && tmpLayer.bColor != null)
				g2d.setColor (tmpLayer.bColor);
			else
				g2d.setColor (Color.WHITE);
		}	
	} // setActualBColor

	public Color getActualBColor (Color c) {
		if (c != null)
			return c;
		else {
			if (tmpLayer != null && tmpLayer.bColor != null)
				return tmpLayer.bColor;
			else
				return Color.WHITE;
		}	
	} // getActualBColor

	public Color getActualBkColor (Color c) {
		if (c != null)
			return c;
		else {
			if (tmpLayer != null && tmpLayer.BkColor != null)
				return tmpLayer.BkColor;
			else
				return Color.WHITE;
		}	
	} // getActualBkColor

	public void setActualFontColor (Graphics2D g2d, Color c) {
		if (c != null)
			g2d.setColor (c);
		else {
			if (tmpLayer != null && tmpLayer.FontColor != null)
				g2d.setColor (tmpLayer.FontColor);
			else
				g2d.setColor (Color.BLACK);
		}	
	} // setActualFontColor

	public Color getActualFontColor (Color c) {
		if (c != null)
			return c;
		else {
			if (tmpLayer != null && tmpLayer.FontColor != null)
				return tmpLayer.FontColor;
			else
				return Color.BLACK;
		}	
	} // getActualFontColor

	/**
	 * -1 means inherit from the layer; brush pattern 1 means no fill. Without a layer, -1 counts
	 * as needing fill.
	 */
	public boolean isNeedFill (int b) {
		if (b == -1 && tmpLayer != null)
			return tmpLayer.BrushPattern != 1;
		else
			return b != 1;
	} // isNeedFill

	/**
	 * Pen pattern 5 means no outline; -1 inherits from the layer when one is set.
	 */
	public boolean isNeedPen (int p) {
		if (p == -1 && tmpLayer != null)
			return tmpLayer.PenPattern != 5;
		else
			return p != 5;
	} // isNeedPen

	/**
	 * The layer's PrimID is taken only when the pen pattern is the inherit value -1.
	 */
	public double getActualPrimID (int PenPattern, double PrimID) {
		if (PenPattern == -1 && tmpLayer != null)
			return tmpLayer.PrimID;
		else
			return PrimID;
	} // getActualPrimID

	/**
	 * -1 inherits the layer width; negative results clamp to 0.
	 */
	public double getActualLWidth (double lWidth) {
		double w = lWidth;
		if (lWidth == -1 && tmpLayer != null)
			w = tmpLayer.lWidth;
		return w > 0 ? w : 0;
	} // getActualLWidth

	/**
	 * Values outside 0..5 become 0, including -1 when no layer is set.
	 */
	public int getActualPenPattern (int penPattern) {
		int pp = penPattern;
		if (pp == -1 && tmpLayer != null)
			pp = tmpLayer.PenPattern;
		if (pp < 0 || pp > 5) pp = 0;
		return pp;
	} // getActualPenPattern

	/**
	 * No range check is made here, so -1 is returned unchanged when no layer is set.
	 */
	public int getActualBrushPattern (int brushPattern) {
		int bp = brushPattern;
		if (bp == -1 && tmpLayer != null)
			bp = tmpLayer.BrushPattern;
		return bp;
	} // getActualBrushPattern

	/**
	 * Text rotation in degrees, read by getActualFont; it is package-visible, and InitTmpProps
	 * resets it.
	 */
	double tmpAngle = 0;
	/**
	 * Last applied pen settings; setActualPenStyle calls setStroke only when these change. After
	 * InitTmpProps, a request for pattern 0 and width 0 leaves the Graphics2D's current stroke in
	 * place.
	 */
	int tmpPenPattern = 0;
	double tmpLWidth = 0;
	/**
	 * Patterns outside 0..4, including 5, draw solid. With UseGTM, the pixel width is lWidth times
	 * VTM's X scale, rounded up; widths of 1 or less use fixed dash lengths times 3. Example:
	 * lWidth 2 at scale 0.512 gives w = 2 and a dash of {6, 2}. Pattern 0 leaves the dash array
	 * null, which gives a solid line.
	 */
	public void setActualPenStyle (Graphics2D g2d, int PenPattern, double lWidth) {
		if (PenPattern == -1 && tmpLayer != null)
			PenPattern = tmpLayer.PenPattern;
		if (PenPattern < 0 || PenPattern > 4) PenPattern = 0;
		if (lWidth == -1 && tmpLayer != null)
			lWidth = (float) tmpLayer.lWidth;
		if (lWidth < 0) lWidth = 0;
		if (PenPattern != tmpPenPattern || lWidth != tmpLWidth) {
			int w = 0;
			if (UseGTM)
				w = (int) Math.ceil (Math.abs (lWidth * VTM.getScaleX ()));
			else
				w = (int) Math.ceil (lWidth);
			float [] arr = null;
			switch (PenPattern) {
				case 1: { // dash
					if (w <= 1) arr = new float [] { 6*3, 2*3 };
					else arr = new float [] { 3*w, 1*w };
					break;
				}
				case 2: { // dot
					if (w <= 1) arr = new float [] { 1*3, 1*3 };
					else arr = new float [] { 1*w, 1*w };
					break;
				}
				case 3: { // dash-dot
					if (w <= 1) arr = new float [] { 3*3, 2*3, 1*3, 2*3 };
					else arr = new float [] { 3*w, 1*w, 1*w, 1*w };
					break;
				}
				case 4: { // dash-dot-dot
					if (w <= 1) arr = new float [] { 3*3, 1*3, 1*3, 1*3, 1*3, 1*3 };
					else arr = new float [] { 3*w, 1*w, 1*w, 1*w, 1*w, 1*w };
					break;
				}
			}
			g2d.setStroke (new BasicStroke (w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, arr, 0));
			tmpPenPattern = PenPattern;
			tmpLWidth = lWidth;
		}
	} // setActualPenStyle

	/**
	 * Cached font and the parameters it was built from; getActualFont reuses tmpFont while all of
	 * them match.
	 */
	Font tmpFont = null;
	String tmpFontName = "Times New Roman";
	byte tmpFontStyle = 0;
	Color tmpFontColor = Color.BLACK;
	double tmpFontHeight = 10;
	double tmpFontWidthScale = 1;
	double tmpFontAngle = 0;
	/**
	 * Height is scaled by VTM when UseGTM is set and then truncated; for example, 20 at 0.512
	 * gives 10. Names are compared ignoring case, and colours by reference. Style bits are 1 bold,
	 * 2 italic, 4 underline and 8 strikeout, so 5 means bold and underlined. The text transform
	 * rotates by tmpAngle and then stretches the width, and a WidthScale of 0 is ignored.
	 */
	public Font getActualFont (String FontName, byte FontStyle, Color c, double lfHeight, double WidthScale) {
		Color FontColor = getActualFontColor (c);
		int Height = 0;
		if (UseGTM)
			Height = (int)Math.abs (lfHeight * VTM.getScaleX ());
		else
			Height = (int)Math.abs (lfHeight);
		if (tmpFont == null ||
			!tmpFontName.equalsIgnoreCase (FontName) || tmpFontStyle != FontStyle || tmpFontColor != FontColor || tmpFontHeight != Height || !SchemeUtils.isEqual (tmpFontWidthScale, WidthScale) ||
			Math.abs (tmpFontAngle - tmpAngle) > 1e-12) { // создаем новый-таки шрифт
			HashMap<TextAttribute, Object> hm = new HashMap<> ();
			hm.put (TextAttribute.FAMILY, FontName);
			if ((FontStyle & 1) != 0) // bold
				hm.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
			if ((FontStyle & 2) != 0) // italic
				hm.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
			if ((FontStyle & 4) != 0) // underline
				hm.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			if ((FontStyle & 8) != 0) // strikeout
				hm.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
			hm.put (TextAttribute.FOREGROUND, FontColor);
			hm.put(TextAttribute.SIZE, Height);
			if (WidthScale != 1 || tmpAngle != 0) {
				AffineTransform at = new AffineTransform();
				if (tmpAngle != 0)
					at.rotate (tmpAngle * Math.PI / 180);
				if (WidthScale != 1 && WidthScale != 0)
					at.scale (WidthScale, 1);
				hm.put (TextAttribute.TRANSFORM, at);
			}
			tmpFontName = FontName;
			tmpFontStyle = FontStyle;
			tmpFontColor = FontColor;
			tmpFontHeight = Height;
			tmpFontWidthScale = WidthScale;
			tmpFontAngle = tmpAngle;
			tmpFont = new Font (hm);
		}
		return tmpFont;
	} // getActualFont

	/**
	 * Called at the start of each paint so that no layer, stroke or font cached for an earlier
	 * tile, with its own VTM scale, carries over.
	 */
	public void InitTmpProps() {
		tmpLayer = null;
		tmpAngle = 0;
		tmpPenPattern = 0;
		tmpLWidth = 0;
		tmpFont = null;
		tmpFontName = "Arial";
		tmpFontStyle = 0;
		tmpFontColor = Color.BLACK;
		tmpFontHeight = 0;
		tmpFontWidthScale = 1;
		tmpFontAngle = 0;
	}

	/**
	 * Layer graphic used for inherited colours, pens and fonts. It is changed only when the ID
	 * differs; ID 0 means no layer, and an unknown ID is logged and leaves it null.
	 */
	protected PhxLayer tmpLayer = null;
	public void setTmpLayer(double layerID) {
		if (tmpLayer == null || tmpLayer.ID != layerID) {
			tmpLayer = null;
			if (layerID != 0) {
				SchemeObject LayerObject = s.schemeObjects.get(layerID);
				if (LayerObject != null) {
					// The object is locked while its graphic is read, as paint does for every
					// object it draws.
					synchronized (LayerObject) {
						tmpLayer = (PhxLayer) LayerObject.BG;
					}
				} else {
					Core.logger.info("SchemeEngine.setTmpLayer: not found layer by ID {}. Raster(s:{},l:{},x:{},y:{},z:{})",
							layerID, s.getSchemeId(), LayersConfig, TailX, TailY, TailZ);
				}
			}
		}
	} // setTmpLayer
	public boolean tmpInsertPaint = false;
	public boolean tmpPrimPolylinePaint = false;
	public boolean tmpDimPaint = false;

	public String getLayersConfig () {
		return LayersConfig;
	}

	/**
	 * Fills the whole image with the scheme background. Without UseGTM, it installs VTM so
	 * graphics draw in scheme units. With KeepSort, the scheme's presorted list is used and
	 * filtered per object; otherwise it collects non-deleted shape objects with a graphic inside
	 * the cell and sorts them with CMP.
	 */
	private void paint (Graphics2D g2d, int CallCount) throws IllegalAccessException, InstantiationException {
		if (g2d != null) {
			InitTmpProps ();
			g2d.setColor (s.BkColor);
			g2d.fillRect (0, 0, ImageWidth, ImageHeight);
			if (!UseGTM)
				g2d.transform (VTM);
			List<SchemeObject> SShapes = s.SortShapes;
			if (!s.KeepSort) {
				SShapes = new java.util.ArrayList<SchemeObject>();
				Iterator it = s.schemeObjects.iterator ();
				while (it.hasNext ()) {
					SchemeObject i = (SchemeObject) it.next ();
					synchronized (i) {
					    if (!i.isDeleted ()) {
						    if (SchemeObjectsTypes.ObjTypeIsShape (i.getType ())) {
							    if (i.BG != null && ShapeInCell (i.BG)) {
								    SShapes.add (i);
							    }
						    }
					    }
				    }
				}
				Collections.sort (SShapes, CMP);
			}
			SchemeObject i = null;
			for (int j=0; j<SShapes.size(); j++) {
				i = SShapes.get(j);
				// Null entries are logged and skipped; the remaining objects still paint.
				if (i == null) {
					Core.logger.info("SchemeEngine.Paint: not found object by index {}. Raster(s:{},l:{},x:{},y:{},z:{},call:{})",
							j, s.getSchemeId(), LayersConfig, TailX, TailY, TailZ, CallCount);
				} else {
					synchronized (i) {
						if (i.BG == null) {
							Core.logger.info("SchemeEngine.Paint: object {} not parsed. Rraster(s:{},l:{},x:{},y:{},z:{},call:{})",
									i.getID(), s.getSchemeId(), LayersConfig, TailX, TailY, TailZ, CallCount);
						}
						// shapes collected above are already filtered by cell
						if (i.BG != null && (!s.KeepSort || ShapeInCell(i.BG))) {
							// The object's layer is set before each paint so that the graphic's
							// colour and pen lookups inherit from it.
							setTmpLayer (i.BG.LayerID);
							i.BG.paint (g2d, this);
						}
					}
				}
			} // for (int j=0; j<SShapes.size(); j++)
		} // if g2d
	} // paint

} // SchemeEngine
