package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxUtils;
import com.mxgraph.util.svg.ExtendedGeneralPath;

import inform.agent.schemes.DrawioReader;
import inform.agent.schemes.converters.odg.content.FigureType;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.mozilla.javascript.ScriptableObject;

/**
 * Records drawing calls made from scripts as DrawioPath objects and also paints them onto an
 * offscreen image. Every script-visible method takes its coordinates in shape units and maps them
 * through the current state as (state.dx + v) * state.scale.
 */
public class DrawioCanvas extends ScriptableObject {

	protected transient DrawioCanvasState state = new DrawioCanvasState();

	protected transient Stack<DrawioCanvasState> stack = new Stack<>();

	protected transient Object lastDashPattern = "";

	protected transient DrawioPath currentPath;

	protected transient Stroke lastStroke = null;

	protected transient boolean lastDashed;

	protected transient float lastStrokeWidth, lastMiterLimit;

	protected transient int lastFontStyle, lastFontSize;

	protected transient int lastCap;

	protected transient int lastJoin;

	protected Graphics2D graphics;

	private final ArrayList<DrawioPath> paths = new ArrayList<>();

	/**
	 * Only the names listed here are exposed to scripts as functions. A public method that is
	 * missing from this list cannot be called from script code.
	 */
	private static final String[] methods = { "translate", "begin", "moveTo", "lineTo", "quadTo", "curveTo", "arcTo", "rect", "ellipse",
			"roundrect", "restore", "close", "save", "fill", "stroke", "path", "end", "fillAndStroke", "setMiterLimit", "setFillColor",
			"setStrokeColor", "setShadow", "setFillAlpha", "setAlpha", "setLineCap", "setLineJoin", "setStrokeWidth", "setDashed",
			"setGradient" };

	/**
	 * The image is 1000x1000 ARGB. Shapes drawn outside it are still recorded as paths, and
	 * painting there is only clipped.
	 */
	public DrawioCanvas() {
		// create fake image for validating shape co-ordinates
		BufferedImage bi = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_ARGB);
		// At the start the state's graphics and the canvas graphics are the same object. After
		// save() the state holds a child graphics created from it.
		state.g = graphics = (Graphics2D) bi.getGraphics();

		currentPath = new DrawioPath(FigureType.UNDEFINED);

		// The getter always returns the current state object. After save() or restore(), scripts
		// therefore see the state that replaced the previous one.
		defineProperty("state", this::getState, null, ScriptableObject.DONTENUM);
		defineFunctionProperties(methods, getClass(), ScriptableObject.DONTENUM);
	}

	public DrawioCanvasState getState() {
		return state;
	}
	
	public Graphics2D getGraphics() {
		return graphics;
	}

	/**
	 * Returns a String representing the name of the class. This is the value that is returned by getClassName in JavaScript.
	 */
	public String getClassName() {
		return DrawioCanvas.class.getName();
	}

	/**
	 * Saves the current state on the stack and continues with a copy of it.
	 */
	public void save() {
		// The clone is shallow, so arrays and colours stay shared with the saved state. The
		// graphics is replaced with a child, so that transforms and composites set after save()
		// are dropped again by restore().
		stack.push(state);
		state = state.clone();
		state.g = (Graphics2D) state.g.create();
	}

	/**
	 * Each restore() must match a save(). Calling it on an empty stack throws EmptyStackException,
	 * after this state's graphics has already been disposed.
	 */
	public void restore() {
		state.g.dispose();
		state = stack.pop();
	}

	/**
	 * Scales the current state by the given value.
	 */
	public void scale(double value) {
		state.scale = state.scale * value;
	}

	/**
	 * Translates the current state by the given argument.
	 */
	public void translate(double dx, double dy) {
		state.dx += dx;
		state.dy += dy;
	}

	/**
	 * Rotates and/or flips the current state.
	 */
	public void rotate(double theta, boolean flipH, boolean flipV, double cx, double cy) {
		// The rotation centre is translated first and then scaled, which is the same mapping used
		// for path coordinates. For example, cx=10, dx=5 and scale=2 give a centre of 30.
		cx += state.dx;
		cy += state.dy;
		cx *= state.scale;
		cy *= state.scale;

		// Adds the rotation to the internal transform
		state.g.rotate(Math.toRadians(theta), cx, cy);

		// When both flips are set, no mirroring is applied to the graphics, and 180 is only added
		// to the recorded theta. With a single flip, the graphics is mirrored around the centre by
		// translate, scale(-1) and translate back.
		if (flipH && flipV) {
			theta += 180;
		} else if (flipH ^ flipV) {
			double tx = (flipH) ? cx : 0;
			int sx = (flipH) ? -1 : 1;
			double ty = (flipV) ? cy : 0;
			int sy = (flipV) ? -1 : 1;

			state.g.translate(tx, ty);
			state.g.scale(sx, sy);
			state.g.translate(-tx, -ty);
		}

		// Updates the states
		state.theta = theta;
		state.rotationCx = cx;
		state.rotationCy = cy;
		state.flipH = flipH;
		state.flipV = flipV;
	}

	/**
	 * The stored width is the given value divided by 3.937007874015748, which equals 100/25.4. For
	 * example, 2 is stored as about 0.508.
	 */
	public void setStrokeWidth(double value) {
		if (value != state.strokeWidth) state.strokeWidth = value / 3.937007874015748;
	}

	/**
	 * Sets the current stroke color.
	 */
	public void setStrokeColor(String value) {
		// The colour is re-parsed only when the string changes, and it is blended with the stroke
		// alpha that is current at that moment.
		if (state.strokeColorValue == null || !state.strokeColorValue.equals(value)) {
			state.strokeColorValue = value;
			state.strokeColor = parseColor(state.strokeColorValue, state.strokeAlpha);
		}
	}

	/**
	 * Sets the current fill color.
	 */
	public void setFillColor(String value) {
		if (state.fillColorValue == null || !state.fillColorValue.equals(value)) {
			state.fillColorValue = value;
			state.fillColor = parseColor(state.fillColorValue, state.fillAlpha);
		}
	}

	/**
	 * Sets the current dashed state. True will enable the dashed state, false will disable it.
	 */
	public void setDashed(boolean value, boolean fixDash) {
		state.dashed = value;
		state.fixDash = fixDash;
	}

	/**
	 * Sets the dash pattern.
	 */
	public void setDashPattern(String value) {
		// A null or empty pattern leaves the previous dash pattern in place.
		if (value != null && value.length() > 0) {
			state.dashPattern = mxUtils.parseDashPattern(value);
		}
	}

	/**
	 * Set the line cap.
	 */
	public void setLineCap(String value) {
		if (!state.lineCap.equals(value)) state.lineCap = value;
	}

	/**
	 * Set the line join.
	 */
	public void setLineJoin(String value) {
		if (!state.lineJoin.equals(value)) state.lineJoin = value;
	}

	/**
	 * Sets the miter limit.
	 */
	public void setMiterLimit(double value) {
		if (value != state.miterLimit) state.miterLimit = value;
	}

	/**
	 * Sets the current font size.
	 */
	public void setFontSize(double value) {
		if (value != state.fontSize) state.fontSize = value;
	}

	/**
	 * Sets the font color.
	 */
	public void setFontColor(String value) {
		// Only the string value is kept here. The Color is reset to null and is not parsed in this
		// method.
		if (state.fontColorValue == null || !state.fontColorValue.equals(value)) {
			state.fontColorValue = value;
			state.fontColor = null;
		}
	}

	/**
	 * Sets the current font family.
	 */
	public void setFontFamily(String value) {
		if (!state.fontFamily.equals(value)) state.fontFamily = value;
	}

	/**
	 * Sets the current font style.
	 */
	public void setFontStyle(int value) {
		if (value != state.fontStyle) state.fontStyle = value;
	}

	/**
	 * Sets the alpha value.
	 */
	public void setAlpha(double value) {
		if (state.alpha != value) {
			// The composite is set on the current state's graphics only, so restore() drops it
			// together with the child graphics.
			state.g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) value));
			state.alpha = value;
		}
	}

	/**
	 * Sets the fill alpha.
	 */
	public void setFillAlpha(double value) {
		// The fill colour is parsed again from its current string with the new alpha.
		if (state.fillAlpha != value) {
			state.fillAlpha = value;
			state.fillColor = parseColor(state.fillColorValue, state.fillAlpha);
		}
	}

	/**
	 * Sets the stroke alpha.
	 */
	public void setStrokeAlpha(double value) {
		// The stroke colour is parsed again from its current string with the new alpha.
		if (state.strokeAlpha != value) {
			state.strokeAlpha = value;
			state.strokeColor = parseColor(state.strokeColorValue, state.strokeAlpha);
		}
	}

	/**
	 * Sets the gradient paint.
	 */
	public void setGradient(String color1, String color2, double x, double y, double w, double h, String direction, double alpha1,
			double alpha2) {
		// The start point is mapped like any path coordinate. The end point starts equal to it and
		// is moved along the chosen direction by the scaled width or height.
		float x0 = (float) ((state.dx + x) * state.scale);
		float y0 = (float) ((state.dy + y) * state.scale);
		float x1 = x0;
		float y1 = y0;
		h *= state.scale;
		w *= state.scale;

		// An empty or null direction means south, so the gradient runs top to bottom. For north
		// and west the start point is moved instead of the end, which reverses the gradient's
		// direction. An unknown direction leaves both points equal.
		if (direction == null || direction.length() == 0 || direction.equals(mxConstants.DIRECTION_SOUTH)) {
			y1 = (float) (y0 + h);
		} else if (direction.equals(mxConstants.DIRECTION_EAST)) {
			x1 = (float) (x0 + w);
		} else if (direction.equals(mxConstants.DIRECTION_NORTH)) {
			y0 = (float) (y1 + h);
		} else if (direction.equals(mxConstants.DIRECTION_WEST)) {
			x0 = (float) (x1 + w);
		}

		Color c1 = parseColor(color1, 1);
		Color c2 = parseColor(color2, 1);
		// Alphas above 1, and colours that parse to null (for example "none"), keep the previous
		// gradient. An alpha of 0.5 gives a colour alpha of (int)(127.5) = 127.
		if (c1 != null && c2 != null && !(alpha1 > 1) && !(alpha2 > 1)) {
			if (alpha1 != 1) c1 = new Color(c1.getRed(), c1.getGreen(), c1.getBlue(), (int) (alpha1 * 255));
			if (alpha2 != 1) c2 = new Color(c2.getRed(), c2.getGreen(), c2.getBlue(), (int) (alpha2 * 255));

			state.gradientPaint = new GradientPaint(x0, y0, c1, x1, y1, c2, true);
			// Clearing the fill string means the next setFillColor call re-parses its colour even
			// when it is unchanged. The gradient still takes precedence over the fill colour while
			// painting.
			state.fillColorValue = null;
		}
	}

	/**
	 * Returns the value as a Color.
	 */
	protected Color parseColor(String hex) {
		return parseColor(hex, 1);
	}

	/**
	 * Returns the value as a Color multiplied by the given alpha value.
	 */
	protected Color parseColor(String hex, double alpha) {
		// "none" means no colour, while "default" and "null" both map to black. Any other string
		// must be accepted by DrawioReader.asColor.
		if (hex != null) {
			if (hex.equals("none")) return null;
			Set<String> value = Set.of("default", "null");
			if (value.contains(hex)) return Color.BLACK;

			Color color = DrawioReader.asColor(hex);
			assert color != null;
			int r = color.getRed();
			int g = color.getGreen();
			int b = color.getBlue();

			// Alpha is simulated by blending towards white, and the returned colour is opaque. For
			// example, r=0 with alpha 0.5 gives round(127.5) = 128.
			int rOut = (int) Math.round(r * alpha + 255.0 * (1.0 - alpha));
			int gOut = (int) Math.round(g * alpha + 255.0 * (1.0 - alpha));
			int bOut = (int) Math.round(b * alpha + 255.0 * (1.0 - alpha));

			return new Color(rOut, gOut, bOut);
		}
		return null;
	}

	/**
	 * Draws an arc from the current point to the given coordinate with the given radius.
	 */
	public void arcTo(double rx, double ry, double angle, boolean largeArcFlag, boolean sweepFlag, double x, double y) {
		// A zero radius degrades the arc to a straight line to the end point.
		if (rx != 0 && ry != 0) {
			// A REGION type is kept, and any other type becomes SPLINE.
			if (currentPath.getType() != FigureType.REGION) currentPath.setType(FigureType.SPLINE);
			currentPath.command = 'C';

			GeneralPath path = currentPath.getGenPath();
			// Current point of the path
			double x0 = path.getCurrentPoint().getX();
			double y0 = path.getCurrentPoint().getY();

			// Nothing to draw if the end point is the current point
			x = (state.dx + x) * state.scale;
			y = (state.dy + y) * state.scale;
			if (x0 == x && y0 == y) return;

			// The computed arc is rotated by the ellipse angle about its own centre. It is then
			// appended connected to the existing segment, so no extra moveTo is inserted.
			Arc2D arc = ExtendedGeneralPath.computeArc(x0, y0, rx * state.scale, ry * state.scale, angle, largeArcFlag, sweepFlag, x, y);
			AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(angle), arc.getCenterX(), arc.getCenterY());
			Shape s = t.createTransformedShape(arc);

			path.append(s, true);
			currentPath.setGenPath(path);
		} else
			lineTo(x, y);
	}

	/**
	 * Adds a path for a rectangle with the given corner point and dimension.
	 */
	public void rect(double x, double y, double w, double h) {
		// Each rectangle starts a new path object, which replaces the unsaved current one.
		begin();
		currentPath.setType(FigureType.POLYGON);
		GeneralPath path = currentPath.getGenPath();
		Rectangle2D.Double rectangle2d = new Rectangle2D.Double();

		rectangle2d.setFrame((state.dx + x) * state.scale, (state.dy + y) * state.scale, w * state.scale, h * state.scale);
		path.append(rectangle2d, false);
		currentPath.setGenPath(path);
	}

	/**
	 * Adds a path for a rounded rectangle with the given corner point, dimension and corner points.
	 */
	public void roundrect(double x, double y, double w, double h, double dx, double dy) {
		// The rectangle is traced clockwise from the top edge. Each corner is a quadratic curve
		// with the corner point as its control point, so the path ends up typed as SPLINE and its
		// command is 'C'.
		begin();
		moveTo(x + dx, y);
		lineTo(x + w - dx, y);
		quadTo(x + w, y, x + w, y + dy);
		lineTo(x + w, y + h - dy);
		quadTo(x + w, y + h, x + w - dx, y + h);
		lineTo(x + dx, y + h);
		quadTo(x, y + h, x, y + h - dy);
		lineTo(x, y + dy);
		quadTo(x, y, x + dx, y);
	}

	/**
	 * Adds a path for a ellipse with the given center point and radius.
	 */
	public void ellipse(double x, double y, double w, double h) {
		// An ellipse is always a closed REGION, whatever type the replaced path had.
		begin();
		currentPath.setType(FigureType.REGION);

		GeneralPath path = currentPath.getGenPath();
		Ellipse2D.Double ellipse2d = new Ellipse2D.Double();
		ellipse2d.setFrame((state.dx + x) * state.scale, (state.dy + y) * state.scale, w * state.scale, h * state.scale);
		path.append(ellipse2d, false);
		currentPath.setGenPath(path);
	}

	/**
	 * Begins a new path.
	 */
	public void begin() {
		currentPath = new DrawioPath();
	}

	/**
	 * Moves the current path the given coordinate.
	 */
	public void moveTo(double x, double y) {
		// If the path ends in a line or curve, it is stored first. A moveTo after drawing
		// therefore starts a separate path object rather than a sub-path.
		if (!isClosed()) {
			path();
			begin();
		}

		if (currentPath != null) {
			currentPath.command = 'M';

			GeneralPath path = currentPath.getGenPath();
			path.moveTo((float) ((state.dx + x) * state.scale), (float) ((state.dy + y) * state.scale));
			currentPath.setGenPath(path);
		}
	}

	/**
	 * Adds a line to the current path.
	 */
	public void lineTo(double x, double y) {
		if (currentPath != null) {
			// Only an untyped path becomes POLYLINE. Splines, polygons and regions keep their type
			// when a line is added.
			if (currentPath.getType() == FigureType.UNDEFINED) currentPath.setType(FigureType.POLYLINE);
			currentPath.command = 'L';

			GeneralPath path = currentPath.getGenPath();
			path.lineTo((float) ((state.dx + x) * state.scale), (float) ((state.dy + y) * state.scale));
			currentPath.setGenPath(path);
		}
	}

	/**
	 * Adds a curve to the current path.
	 */
	public void quadTo(double x1, double y1, double x2, double y2) {
		if (currentPath != null) {
			if (currentPath.getType() != FigureType.REGION) currentPath.setType(FigureType.SPLINE);
			currentPath.command = 'C';

			GeneralPath path = currentPath.getGenPath();

			// Converts the quadratic curve into a cubic one, starting at the current point
			double x0 = path.getCurrentPoint().getX();
			double y0 = path.getCurrentPoint().getY();

			// For example, with P0=(0,0), P1=(3,3) and P2=(6,0), the cubic control points are
			// (2,2) and (4,2).
			x1 = (state.dx + x1) * state.scale;
			y1 = (state.dy + y1) * state.scale;
			x2 = (state.dx + x2) * state.scale;
			y2 = (state.dy + y2) * state.scale;

			// cubic control points
			double q1x = x0 + 2 / 3d * (x1 - x0); // CP1 = QP0 + 2/3 * (QP1 - QP0)
			double q1y = y0 + 2 / 3d * (y1 - y0); // CP1 = QP0 + 2/3 * (QP1 - QP0)
			double q2x = x2 + 2 / 3d * (x1 - x2); // CP2 = QP2 + 2/3 * (QP1 - QP2)
			double q2y = y2 + 2 / 3d * (y1 - y2); // CP2 = QP2 + 2/3 * (QP1 - QP2)

			path.curveTo(q1x, q1y, q2x, q2y, x2, y2);
			currentPath.setGenPath(path);

		}
	}

	/**
	 * Adds a curve to the current path.
	 */
	public void curveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
		if (currentPath != null) {
			if (currentPath.getType() != FigureType.REGION) currentPath.setType(FigureType.SPLINE);
			currentPath.command = 'C';

			GeneralPath path = currentPath.getGenPath();
			path.curveTo((float) ((state.dx + x1) * state.scale), (float) ((state.dy + y1) * state.scale),
					(float) ((state.dx + x2) * state.scale), (float) ((state.dy + y2) * state.scale),
					(float) ((state.dx + x3) * state.scale), (float) ((state.dy + y3) * state.scale));
			currentPath.setGenPath(path);
		}
	}

	/**
	 * Closes the current path.
	 */
	public void close() {
		// Closing first turns an open type into its closed counterpart, so SPLINE becomes REGION
		// and POLYLINE becomes POLYGON.
		replaceShape();

		if (currentPath != null) {
			GeneralPath path = currentPath.getGenPath();
			path.closePath();
			currentPath.setGenPath(path);

			// After 'Z', isClosed() is true, so a following moveTo adds to this path object
			// instead of storing it.
			currentPath.command = 'Z';
		}
	}

	/**
	 * Strokes the current path.
	 */
	public void stroke() {
		paintCurrentPath(false, true);
	}

	/**
	 * Fills the current path.
	 */
	public void fill() {
		paintCurrentPath(true, false);
	}

	/**
	 * Fills and strokes the current path.
	 */
	public void fillAndStroke() {
		paintCurrentPath(true, true);
	}

	/**
	 * Fills and/or strokes the current path.
	 */
	protected void paintCurrentPath(boolean filled, boolean stroked) {
		if (currentPath != null) {
			if (filled) {
				// A gradient always takes precedence over the solid fill colour. A null fill
				// colour with no gradient fills nothing.
				if (state.gradientPaint != null) {
					state.g.setPaint(state.gradientPaint);
					state.g.fill(currentPath.getGenPath());
				} else if (state.fillColor != null) {
					state.g.setColor(state.fillColor);
					state.g.setPaint(null);
					state.g.fill(currentPath.getGenPath());
				}
			}

			// A null stroke colour skips drawing. The stroke width and dash settings are not
			// applied here, because updateStroke is not called.
			if (stroked && state.strokeColor != null) {
				state.g.setColor(state.strokeColor);
				state.g.draw(currentPath.getGenPath());
			}

			// Untyped paths are not stored. A typed path is stored when it is painted, and the
			// same path object is stored only once.
			if (currentPath.getType() != FigureType.UNDEFINED) {
				path();
			}
		}
	}

	/**
	 * Display a drop shadow.
	 */
	public void setShadow(boolean value) {
		state.shadow = value;
	}

	/**
	 * Updates the stroke of the graphics object
	 */
	protected void updateStroke() {
		// The width is kept at 1 or more after scaling. For example, width 0.2 at scale 2 still
		// gives 1.
		float sw = (float) Math.max(1, state.strokeWidth * state.scale);
		int cap = 0;
		if (state.lineCap.equals("round")) {
			cap = 1;
		} else if (state.lineCap.equals("square")) {
			cap = 2;
		}
		int join = 0;
		if (state.lineJoin.equals("round")) {
			join = 1;
		} else if (state.lineJoin.equals("bevel")) {
			join = 2;
		}
		float miterlimit = (float) state.miterLimit;

		// A new BasicStroke is built only when a parameter differs from the cached one. The dash
		// pattern is compared by reference, so a new array with the same values still rebuilds the
		// stroke.
		if (lastStroke == null || lastStrokeWidth != sw || lastCap != cap || lastJoin != join || lastMiterLimit != miterlimit
				|| lastDashed != state.dashed || (state.dashed && lastDashPattern != state.dashPattern)) {
			float[] dash = null;

			if (state.dashed) {
				dash = new float[state.dashPattern.length];

				for (int i = 0; i < dash.length; i++)
					dash[i] = (float) (state.dashPattern[i] * ((state.fixDash) ? state.scale : sw));
			}

			lastStroke = new BasicStroke(sw, cap, join, miterlimit, dash, 0);
			lastStrokeWidth = sw;
			lastCap = cap;
			lastJoin = join;
			lastMiterLimit = miterlimit;
			lastDashed = state.dashed;
			lastDashPattern = state.dashPattern;
		}

		state.g.setStroke(lastStroke);
	}

	/**
	 * Stores the current path together with a copy of the current state.
	 */
	public void path() {
		// A clone of the state is attached, so later setter calls do not change stored paths. The
		// clone is shallow, so the graphics and the dash array are still shared.
		if (!paths.isEmpty() && paths.get(paths.size() - 1) == currentPath) return;
		currentPath.state = state.clone();
		paths.add(currentPath);
	}

	/**
	 * Stores the current path and begins a new one.
	 */
	public void end() {
		path();
		begin();
	}

	/**
	 * Turns open shape types into their closed counterparts.
	 */
	public void replaceShape() {
		// Only SPLINE and POLYLINE change here. Other types, including UNDEFINED, are left as they
		// are.
		switch (currentPath.getType()) {
			case SPLINE:
				currentPath.setType(FigureType.REGION);
				break;
			case POLYLINE:
				currentPath.setType(FigureType.POLYGON);
				break;
			default:
				break;
		}
	}

	/**
	 * returns paths
	 * @return returns paths
	 */
	public ArrayList<DrawioPath> getPaths() {
		// If nothing was stored, the current path is stored, even if it is empty or untyped, so
		// the list is never empty.
		if (paths.isEmpty()) path();
		return paths;
	}

	/**
	 * isClosed Property
	 * @return check if it is closed or not
	 */
	public boolean isClosed() {
		// A path counts as closed unless its last command was a line or a curve. This means a
		// fresh path and a path after moveTo also count as closed.
		char c = currentPath.command;
		Set<Character> commandSet = Set.of('L', 'C');
		return !commandSet.contains(c);
	}

	/**
	 * The current state of the canvas.
	 */
	static public class DrawioCanvasState extends ScriptableObject implements Cloneable {
		/**
		 * Defines the current alpha.
		 */
		public double alpha = 1;

		/**
		 * Defines the current fill alpha.
		 */
		public double fillAlpha = 1;

		/**
		 * Defines the current stroke alpha.
		 */
		public double strokeAlpha = 1;

		/**
		 * Defines the current scale.
		 */
		public double scale = 1;

		/**
		 * Defines the current x- and y-coordinates of the translation.
		 */
		public double dx, dy;

		/**
		 * Defines the current rotation angle of the state.
		 */
		public double theta;

		/**
		 * Defines the rotation of the state.
		 */
		public double rotation;

		/**
		 * Defines the current x-coordinate of the rotation center.
		 */
		public double rotationCx;

		/**
		 * Defines the current y-coordinate of the rotation center.
		 */
		public double rotationCy;

		/**
		 * Defines the current vertical flip of the state.
		 */
		public boolean flipV;

		/**
		 * Defines the current horizontal flip of the state.
		 */
		public boolean flipH;

		/**
		 * Defines the value for the miter limit. Default is 10.
		 */
		public double miterLimit = 10;

		/**
		 * Defines the current style of the font.
		 */
		public int fontStyle;

		/**
		 * Defines the current font size.
		 */
		public double fontSize = mxConstants.DEFAULT_FONTSIZE;

		/**
		 * Defines the current font family.
		 */
		public String fontFamily = mxConstants.DEFAULT_FONTFAMILIES;

		/**
		 * Defines the string value of the current font color.
		 */
		public String fontColorValue = "#000000";

		/**
		 * Defines the current font color.
		 */
		public Color fontColor;

		/**
		 * Defines the background color of the font.
		 */
		public Color fontBackgroundColor;

		/**
		 * Defines the border color of the font.
		 */
		public Color fontBorderColor;

		/**
		 * Defines the current line cap.
		 */
		public String lineCap = "flat";

		/**
		 * Defines the current line join.
		 */
		public String lineJoin = "miter";

		/**
		 * Defines the miter limit read from the style.
		 */
		public double meterLimit;

		/**
		 * Defines the current stroke width.
		 */
		public double strokeWidth = 1;

		/**
		 * Defines the string value of the stroke color.
		 */
		public String strokeColorValue;

		/**
		 * Defines the stroke color.
		 */
		public Color strokeColor;

		/**
		 * Defines the string value of the fill color.
		 */
		public String fillColorValue;

		/**
		 * Defines the fill color.
		 */
		public Color fillColor;

		/**
		 * Defines the gradient fill alpha.
		 */
		public double gradientFillAlpha;

		/**
		 * Defines the gradient color.
		 */
		public Color gradientColor;

		/**
		 * Defines the gradient alpha.
		 */
		public double gradientAlpha;

		/**
		 * Defines the gradient direction.
		 */
		public String gradientDirection;

		/**
		 * Defines the type of gradient paint.
		 */
		public Paint gradientPaint;

		/**
		 * Defines if the stroke is dashed or not.
		 */
		public boolean dashed;

		/**
		 * Defines if the dash pattern is scaled.
		 */
		public boolean fixDash;

		/**
		 * Defines the dash pattern.
		 */
		public float[] dashPattern = { 3, 3 };

		/**
		 * Defines if the shadow is enabled.
		 */
		public boolean shadow;

		/**
		 * Defines the shadow alpha.
		 */
		public double shadowAlpha;

		/**
		 * Defines the horizontal part of the shadow offset.
		 */
		public int shadowDx;

		/**
		 * Defines the vertical part of the shadow offset.
		 */
		public int shadowDy;

		/**
		 * Defines the string value of the current shadow color.
		 */
		public String shadowColorValue = mxConstants.W3C_SHADOWCOLOR;

		/**
		 * Defines the shadow style.
		 */
		public Color shadowStyle;

		/**
		 * Defines the shadow color.
		 */
		public Color shadowColor;

		/**
		 * Reference to the graphics instance.
		 */
		public transient Graphics2D g;

		/**
		 * Constructor for CanvasState.
		 */
		public DrawioCanvasState() {
			defineProperty("alpha", null, null, ScriptableObject.DONTENUM);
			defineProperty("fillAlpha", null, null, ScriptableObject.DONTENUM);
			defineProperty("strokeAlpha", null, null, ScriptableObject.DONTENUM);
			defineProperty("scale", null, null, ScriptableObject.DONTENUM);
			defineProperty("dx", null, null, ScriptableObject.DONTENUM);
			defineProperty("dy", null, null, ScriptableObject.DONTENUM);
			defineProperty("theta", null, null, ScriptableObject.DONTENUM);
			defineProperty("rotation", null, null, ScriptableObject.DONTENUM);
			defineProperty("rotationCx", null, null, ScriptableObject.DONTENUM);
			defineProperty("rotationCy", null, null, ScriptableObject.DONTENUM);
			defineProperty("flipV", null, null, ScriptableObject.DONTENUM);
			defineProperty("flipH", null, null, ScriptableObject.DONTENUM);
			defineProperty("meterLimit", null, null, ScriptableObject.DONTENUM);
			defineProperty("fontStyle", null, null, ScriptableObject.DONTENUM);
			defineProperty("fontSize", null, null, ScriptableObject.DONTENUM);
			defineProperty("fontFamily", null, null, ScriptableObject.DONTENUM);
			defineProperty("fontColor", null, null, ScriptableObject.DONTENUM);
			defineProperty("fontBackgroundColor", null, null, ScriptableObject.DONTENUM);
			defineProperty("fontBorderColor", null, null, ScriptableObject.DONTENUM);
			defineProperty("lineCap", null, null, ScriptableObject.DONTENUM);
			defineProperty("lineJoin", null, null, ScriptableObject.DONTENUM);
			defineProperty("meterLimit", null, null, ScriptableObject.DONTENUM);
			defineProperty("strokeWidth", null, null, ScriptableObject.DONTENUM);
			defineProperty("strokeColor", null, null, ScriptableObject.DONTENUM);
			defineProperty("fillColor", null, null, ScriptableObject.DONTENUM);
			defineProperty("gradientFillAlpha", null, null, ScriptableObject.DONTENUM);
			defineProperty("gradientColor", null, null, ScriptableObject.DONTENUM);
			defineProperty("gradientAlpha", null, null, ScriptableObject.DONTENUM);
			defineProperty("gradientDirection", null, null, ScriptableObject.DONTENUM);
			defineProperty("gradientPaint", null, null, ScriptableObject.DONTENUM);
			defineProperty("dashed", null, null, ScriptableObject.DONTENUM);
			defineProperty("dashPattern", null, null, ScriptableObject.DONTENUM);
			defineProperty("shadow", null, null, ScriptableObject.DONTENUM);
			defineProperty("shadowAlpha", null, null, ScriptableObject.DONTENUM);
			defineProperty("shadowDx", null, null, ScriptableObject.DONTENUM);
			defineProperty("shadowDy", null, null, ScriptableObject.DONTENUM);
			defineProperty("shadowStyle", null, null, ScriptableObject.DONTENUM);
			defineProperty("shadowColor", null, null, ScriptableObject.DONTENUM);
		}

		/**
		 * Returns a clone of the state.
		 */
		public DrawioCanvasState clone() {
			// Cloning copies fields shallowly. Colours, paints, the dash array and the graphics
			// reference are shared between the clones.
			try {
				return (DrawioCanvasState) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError();
			}
		}

		/**
		 * Returns a String representing the name of the class. This is the value that is returned by getClassName in JavaScript.
		 */
		public String getClassName() {
			return "state";
		}

		/**
		 * Initializes the state from the styles of the given cell.
		 */
		public void initState(DrawioCell cell) {
			Map<String, Object> styles = cell.getStyles();

			// Values that are missing from the style fall back to the defaults given here. The
			// miter limit is read into meterLimit, and miterLimit is left unchanged.
			this.scale = mxUtils.getDouble(styles, "scale", 1);

			this.alpha = mxUtils.getDouble(styles, "alpha", 1);
			this.fillAlpha = mxUtils.getDouble(styles, "fillAlpha", 1);
			this.strokeAlpha = mxUtils.getDouble(styles, "strokeAlpha", 1);

			this.fillColor = DrawioReader.asColor(mxUtils.getString(styles, "fillColor", null));
			this.gradientFillAlpha = mxUtils.getDouble(styles, "gradientFillAlpha", 1);
			this.gradientColor = DrawioReader.asColor(mxUtils.getString(styles, "gradientColor", null));
			this.gradientAlpha = mxUtils.getDouble(styles, "gradientAlpha", 1);
			this.gradientDirection = mxUtils.getString(styles, "gradientDirection", null);

			this.strokeColor = DrawioReader.asColor(mxUtils.getString(styles, "strokeColor", null));
			this.strokeWidth = mxUtils.getDouble(styles, "strokeWidth", 1);
			this.dashed = mxUtils.isTrue(styles, "dashed", false);
			this.dashPattern = mxUtils.getFloatArray(styles, "dashPattern", mxConstants.DEFAULT_DASHED_PATTERN, " ");
			this.fixDash = mxUtils.isTrue(styles, "fixDash", false);
			this.lineCap = mxUtils.getString(styles, "lineCap", "flat");
			this.lineJoin = mxUtils.getString(styles, "lineJoin", "miter");
			this.meterLimit = mxUtils.getDouble(styles, "miterLimit", 10.0d);

			this.fontColor = DrawioReader.asColor(mxUtils.getString(styles, "fontColor", "#000000"));
			this.fontBackgroundColor = DrawioReader.asColor(mxUtils.getString(styles, "fontBackgroundColor", null));
			this.fontBorderColor = DrawioReader.asColor(mxUtils.getString(styles, "fontBorderColor", null));

			this.fontSize = mxUtils.getInt(styles, "fontSize", mxConstants.DEFAULT_FONTSIZE);
			// The font family is looked up under the key "Dialog", so it usually falls back to
			// mxConstants.DEFAULT_FONTFAMILY.
			this.fontFamily = mxUtils.getString(styles, "Dialog", mxConstants.DEFAULT_FONTFAMILY);
			this.fontStyle = mxUtils.getInt(styles, "fontStyle", 0);

			this.shadow = mxUtils.isTrue(styles, mxConstants.STYLE_SHADOW, false);
			this.shadowStyle = DrawioReader.asColor(mxUtils.getString(styles, "shadowStyle", null));
			this.shadowColor = DrawioReader.asColor(mxUtils.getString(styles, "shadowColor", "#808080"));
			this.shadowAlpha = mxUtils.getDouble(styles, "shadowAlpha", 1.0d);
			this.shadowDx = mxUtils.getInt(styles, "shadowDx", mxConstants.SHADOW_OFFSETX);
			this.shadowDy = mxUtils.getInt(styles, "shadowDy", mxConstants.SHADOW_OFFSETY);

			this.rotation= mxUtils.getDouble(styles, "rotation", 0);
			this.rotationCx = mxUtils.getDouble(styles, "rotationCx", 0);
			this.rotationCy = mxUtils.getDouble(styles, "rotationCy", 0);
		}
	}
}
