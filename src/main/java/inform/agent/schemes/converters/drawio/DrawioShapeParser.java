package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxRectangle;
import com.mxgraph.util.mxUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DrawioShapeParser {

	Context cx;
	ScriptableObject scope;
	DrawioCell cell;
	ShapeMethods method;


	public enum ShapeMethods {
		REDRAW_PATH("redrawPath"),
		PAINT_VERTEX_SHAPE("paintVertexShape"),
		PAINT_BACKGROUND("paintBackground"),
		PAINT_FOREGROUND("paintForeground"),
		PAINT_EDGESHAPE("paintEdgeShape");

		private final String methodName;


		ShapeMethods(String methodName) {
			this.methodName = methodName;
		}


		public String getMethodName() {
			return this.methodName;
		}
	}


	public DrawioShapeParser(DrawioCell cell) {
		this.cell = cell;
		this.initShapes();
	}


	public void initShapes() {
		// Context.enter binds a Rhino context to the current thread; this class never exits it, so
		// the parser should stay on the creating thread.
		this.cx = Context.enter();

		try {
			// Initialize the scope
			this.scope = this.cx.initStandardObjects();

			// Define the internal loader
			String path = "/resources/drawio/libs/shapes.js";
			InputStream is = this.getClass().getResourceAsStream(path);

			// Check if the file was found
			if (is == null) {
				throw new IOException("File not found:" + path);
			}

			// Read the content
			String jsCode = new String(is.readAllBytes(), StandardCharsets.UTF_8);

			// Evaluate the code
			this.cx.evaluateString(this.scope, jsCode, "shapes.js", 1, null);

		} catch (IOException e) {
			throw new RuntimeException("Failed to read JavaScript file", e);
		}
	}


	public DrawioCanvas getCanvas() {

		String shapeName = this.cell.getStyle("shape");

		Object mxCellRendererObj = this.scope.get("mxCellRenderer", this.scope);

		// The instanceof test already rejects NOT_FOUND; both conditions end in the same
		// exception.
		if (mxCellRendererObj == Scriptable.NOT_FOUND || !(mxCellRendererObj instanceof Scriptable)) {
			throw new RuntimeException("mxCellRenderer not found or not an object");
		}

		Scriptable mxCellRenderer = (Scriptable) mxCellRendererObj;
		Object defaultShapesObj = mxCellRenderer.get("defaultShapes", mxCellRenderer);

		if (defaultShapesObj == Scriptable.NOT_FOUND || !(defaultShapesObj instanceof Scriptable)) {
			throw new RuntimeException("defaultShapes not found");
		}

		Scriptable defaultShapes = (Scriptable) defaultShapesObj;
		Object stepShapeObj = defaultShapes.get(shapeName, defaultShapes);

		if (stepShapeObj == Scriptable.NOT_FOUND || !(stepShapeObj instanceof Scriptable)) {
			// An unknown or missing shape name returns null and not a canvas.
			return null;
		}

		return this.readShape(stepShapeObj);
	}


	private Function findTargetMethod(Scriptable prototype) {

		for (ShapeMethods method : ShapeMethods.values()) {
			Object methodObj = prototype.get(method.getMethodName(), prototype);
			if (methodObj instanceof Function) {
				this.method = method;
				return (Function) methodObj;
			}
		}

		// search the parent prototype chain
		Scriptable parentPrototype = prototype.getPrototype();
		// Recursion ends only at a prototype with a known method; a chain without one reaches a
		// null prototype and throws.
		return this.findTargetMethod(parentPrototype);
	}


	public DrawioCanvas readShape(Object stepShapeObj) {

		Scriptable stepShapeScript = (Scriptable) stepShapeObj;
		// This cast requires the shape entry to be a JavaScript function such as a constructor.
		BaseFunction function = (BaseFunction) stepShapeScript;
		String fName = function.getFunctionName();

		Scriptable prototype = this.getPrototype(stepShapeScript, stepShapeObj);

		// create empty canvas graphic of the matching shape
		DrawioCanvas canvas = new DrawioCanvas();
		canvas.setParentScope(this.scope);
		canvas.state.initState(this.cell);

		try {
			// add the drawioCanvas methods to the runtime environment
			ScriptableObject.defineClass(this.scope, DrawioCanvas.class);
			ScriptableObject.defineClass(this.scope, DrawioCanvas.DrawioCanvasState.class);

			// copy the cell's style to the new object's property
			Map<String, Object> styles = this.cell.getStyles();

			// add all prototype's static (default) style properties to the style map, the caller must provide
			for (Object id : prototype.getIds()) {
				if (id instanceof String) {

					String key = (String) id;
					Object value = prototype.get(key, prototype);

					if (value instanceof Number) {
						// putIfAbsent keeps values the cell already has; defaults are stored as
						// strings to match the map's string values.
						styles.putIfAbsent(key, String.valueOf(value));
					}
				}
			}

			// create JavaScript objects for the styles and state
			Scriptable styleObj = this.cx.newObject(this.scope);
			Scriptable stateObj = this.cx.newObject(this.scope);

			// Copy styles to style object
			for (Map.Entry<String, Object> style : styles.entrySet()) {
				String key = style.getKey();
				// Every style value must be a String, or this cast throws and the exception is
				// caught below.
				String value = (String) style.getValue();

				// Convert to number if possible
				// todo: is numeric necessary? if not the replace the styles map in cell
				Object valueObj = NumberUtils.isCreatable(value) ? NumberUtils.createNumber(value) : value;

				styleObj.put(key, styleObj, valueObj);
			}

			// find the shape's class (= constructor or super class) call it to construct a Scriptable
			Scriptable construct = this.invokeConstructMethod(fName);

			// get prototype again
			Scriptable updatePrototype = this.getPrototype(stepShapeScript, stepShapeObj);

			// find the shape's class draw (= redrawXXX) method and return it
			Function targetMethod = this.findTargetMethod(updatePrototype);

			// copy the drawioCell styles and state to the current shape style and place it into the new shape
			construct.put("style", construct, styleObj);
			construct.put("state", construct, stateObj);
			stateObj.put("style", stateObj, styleObj);

			// extract shape's coordinates and call shape's draw method
			this.invokeTargetMethod(targetMethod, construct, canvas);

		} catch (Exception e) {
			// Any failure is only printed, so the caller gets a canvas that may be only partly
			// drawn.
			e.printStackTrace();
		}

		return canvas;
	}


	private Scriptable invokeConstructMethod(String fName) {

		// extract the cell geometry referring the assigned shape js class method
		DrawioGeometry geometry = this.cell.getGeometry();

		// apply the rect object to the default values if it exists
		DrawioRectangle rect = geometry.getRectangle();

		// if the rect object exists, use its values, otherwise use the geometry's object values
		double x = (rect == null) ? geometry.getOriginX() : rect.getX();
		double y = (rect == null) ? geometry.getOriginY() : rect.getY();
		double width = (rect == null) ? geometry.getWidth() : rect.getWidth();
		double height = (rect == null) ? geometry.getHeight() : rect.getHeight();

		// empty construct rectangle
		mxRectangle mxRect = new mxRectangle(x, y, width, height);
		Map<String, Object> styles = this.cell.getStyles(); // applied style attributes

		boolean isLine = fName.equals("mxLine");
		String style = this.cell.getStyleOrDefault(mxConstants.STYLE_DIRECTION, "east");
		// Only north and south count as vertical.
		boolean vertical = (style.equals("north") || style.equals("south"));

		// create different array content depending on line or other
		Object stroke = Context.javaToJS(mxUtils.getString(styles, mxConstants.STYLE_STROKECOLOR, null), this.scope);
		Object strokewidth = Context.javaToJS(mxUtils.getDouble(styles, mxConstants.STYLE_STROKEWIDTH, 1.0), this.scope);
		Object fill = Context.javaToJS(mxUtils.getString(styles, mxConstants.STYLE_FILLCOLOR, null), this.scope);

		// prepare arguments:
		// 1. JavaScript internal instance, a rectangle constructed of geometric variables
		// 2. stroke color if assigned (fill color for non-line shapes)
		// 3. stroke width (stroke color for non-line shapes)
		// 4. special parameter depending on the shape
		Object[] args = isLine ?
				new Object[]{mxRect, stroke, strokewidth, vertical} :
				new Object[]{mxRect, fill, stroke, strokewidth};

		// construct the new shape
		Scriptable construct = this.cx.newObject(this.scope, fName, args);

		// copy the geometry to the new shape
		construct.put("bounds", construct, mxRect);
		construct.put("stroke", construct, stroke);
		construct.put("strokewidth", construct, strokewidth);

		// copy the different properties depending on the shape
		if (isLine) {
			construct.put("vertical", construct, vertical);
		} else {
			construct.put("fill", construct, fill);
		}

		return construct;
	}


	private void invokeTargetMethod(Function targetMethod, Scriptable stepShapeScript, DrawioCanvas canvas) {

		DrawioGeometry geometry = this.cell.getGeometry();

		double x = geometry.getRealOriginX();
		double y = geometry.getRealOriginY();

		// extract the direction swap dimensions if shape direction equals north or south
		String direction = this.cell.getStyleOrDefault("direction", "east");
		boolean dirNorth = direction.equals("north") || direction.equals("south");

		// swap width and height on horizontal/vertical axes
		double width = (dirNorth ? geometry.getRealHeight(): geometry.getRealWidth());
		double height = (dirNorth ? geometry.getRealWidth(): geometry.getRealHeight());

		// The number of declared parameters of the JavaScript method selects the call form: six
		// gives two passes, two gives source and target points, any other count gives the
		// rectangle.
		int paramCount = ((Number) targetMethod.get("length", this.scope)).intValue();
		boolean isNewFlag = (paramCount == 6);

		boolean[] isForegroundFlags = isNewFlag ?
				new boolean[]{false, true} : // call background and then foreground
				new boolean[0];              // no foreground

		if (isNewFlag) {
			// call the shape (redrawPath, paintBackground and paintForeground methods)

			// foregroundFlag, false=background/true=foreground
			for (boolean isForeground : isForegroundFlags) {

				// extract shape geometry
				Object[] args = new Object[]{canvas, x, y, width, height, isForeground};
				// The background pass runs before the foreground pass; the path is emitted only
				// after both.
				targetMethod.call(this.cx, this.scope, stepShapeScript, args);
			}

			// emit the collected path
			canvas.path();

		} else {
			// call the path and shape
			Object [] args = new Object[]{canvas, x, y, width, height};

			// use the geometric source/target points if the shape has exactly 2 parameters (line, edge)
			if (paramCount == 2) {
				mxPoint sp = geometry.getRealSourcePoint();
				mxPoint tp = geometry.getRealTargetPoint();
				mxPoint [] p = new mxPoint[]{sp, tp};

				args = new Object[]{canvas, p};
			}

			targetMethod.call(this.cx, this.scope, stepShapeScript, args);
		}
	}


	private Scriptable getPrototype(Scriptable stepShapeScript, Object stepShapeObj) {
		Object protoObj = stepShapeScript.get("prototype", (Scriptable) stepShapeObj);
		return (Scriptable) protoObj;
	}


	//<editor-fold defaultstate="collapsed" desc="getter & setter">
	public ShapeMethods getMethod() {
		return this.method;
	}
	//</editor-fold>
}
