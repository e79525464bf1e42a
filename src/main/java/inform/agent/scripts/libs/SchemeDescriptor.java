/*
 * Exposes one stored scheme to Rhino JavaScript as a read-only "Scheme" object, with nested script
 * objects for tile points, points, bounds, shapes and layers. Each script function starts with
 * getScheme, which parses the keep node's settings once and caches them, then loads, parses, sorts
 * and bounds the scheme from the database on every call. Tile coordinates become scheme
 * coordinates through tileXyzToScheme, which the tile-based shape lookups reuse. Shape and layer
 * lookups lock the found scheme object while copying its ID, type and bounding box into a new
 * descriptor, and return null when nothing matches.
 */
package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.agent.NodeType;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.schemes.PhxLayer;
import inform.agent.schemes.Scheme;
import inform.agent.schemes.SchemeKeepSettings;
import inform.agent.schemes.SchemeObject;
import inform.agent.schemes.SchemeObjectsTypes;
import inform.agent.schemes.SchemesManager;
import inform.agent.scripts.SSContext;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class SchemeDescriptor extends SmartScriptableObject {
	/**
	 * Scheme ID; while it is 0.0, getScheme returns null, so lookups give null and layersCount
	 * gives 0.
	 */
	private double ID = 0.0;
	private double keepNode = 0.0;
	/**
	 * Filled lazily on the first getScheme call and reused afterwards, even though the scheme
	 * itself is reloaded each time.
	 */
	private SchemeKeepSettings keepSettings = null;
	private final SSContext ssContext;
	
	private static final String[] availJSPropertiesNames = {
		"ID",
		"keepNode",
		"name"
	};
	
	/**
	 * Rhino's defineFunctionProperties binds each name to the public method of the same name on
	 * this class, so renaming a method here breaks the script API.
	 */
	private static final String[] availJSFunctionsNames = {
		"tilePointToScheme",
		"tileXyzToScheme",
		"shapeByID",
		"shapeByPoint",
		"shapeByXY",
		"shapeByTilePoint",
		"shapeByTileXyz",
		"layersCount",
		"layer"
	};
	
	public SchemeDescriptor(Scriptable scope, double keepNodeID, double schemeID, SSContext context) {
		super();
		this.ssContext = context;
		this.keepNode = keepNodeID;
		this.ID = schemeID;
		
		// Set before any property is defined; nested Point, Bounds and descriptor objects created
		// later take this same scope through getParentScope.
		setParentScope(scope);
		
		for (String s: availJSPropertiesNames) {
			defineProperty(s, this.getClass(), ScriptableObject.READONLY);
		}
		defineFunctionProperties(availJSFunctionsNames, this.getClass(), ScriptableObject.EMPTY);
	}

	public String getClassName()
	{
		return "Scheme";
	}

	@PropertyTag
	public double getKeepNode() {
		return this.keepNode;
	}

	@PropertyTag
	public double getID() {
		return this.ID;
	}
	
	/**
	 * Tile coordinate with zoom level z; the getters widen the ints to double for scripts.
	 */
	private static class TilePoint extends SmartScriptableObject {
		private int x = 0;
		private int y = 0;
		private int z = 0;
	
		private final String[] availJSPropertiesNames = {
			"x",
			"y",
			"z"
		};
		
		TilePoint(Scriptable scope, int x, int y, int z) {
			super();
			
			this.x = x;
			this.y = y;
			this.z = z;
			
			setParentScope(scope);
			
			for (String s: availJSPropertiesNames) {
				defineProperty(s, this.getClass(), ScriptableObject.READONLY);
			}
		}

		public String getClassName()
		{
			return "TilePoint";
		}

		@PropertyTag
		public double getX() {
			return x;
		}
		@PropertyTag
		public double getY() {
			return y;
		}
		@PropertyTag
		public double getZ() {
			return z;
		}
	}
		
	/**
	 * Position in scheme coordinates, as produced by tileXyzToScheme or read from an object's
	 * bounding box.
	 */
	private static class Point extends SmartScriptableObject {
		private double x = 0.0;
		private double y = 0.0;
	
		private final String[] availJSPropertiesNames = {
			"x",
			"y"
		};
		
		Point(Scriptable scope, double x, double y) {
			super();
			
			this.x = x;
			this.y = y;
			
			setParentScope(scope);
			
			for (String s: availJSPropertiesNames) {
				defineProperty(s, this.getClass(), ScriptableObject.READONLY);
			}
		}

		public String getClassName()
		{
			return "Point";
		}

		@PropertyTag
		public double getX() {
			return x;
		}
		@PropertyTag
		public double getY() {
			return y;
		}
	}

	/**
	 * Box given by its left-top and right-bottom corners, copied from a scheme object's BG edges.
	 */
	private static class Bounds extends SmartScriptableObject {
		private Point leftTop = null;
		private Point rightBottom = null;
	
		private final String[] availJSPropertiesNames = {
			"leftTop",
			"rightBottom"
		};
		
		Bounds(Scriptable scope, Point leftTop, Point rightBottom) {
			super();
			
			this.leftTop = leftTop;
			this.rightBottom = rightBottom;
			
			setParentScope(scope);
			
			for (String s: availJSPropertiesNames) {
				defineProperty(s, this.getClass(), ScriptableObject.READONLY);
			}
		}

		public String getClassName()
		{
			return "Bounds";
		}

		@PropertyTag
		public Point getLeftTop() {
			return leftTop;
		}
		@PropertyTag
		public Point getRightBottom() {
			return rightBottom;
		}
	}
	
	/**
	 * The constructor takes only the scope; getShapeDescriptor assigns the fields directly
	 * afterwards.
	 */
	private static class ShapeDescriptor extends SmartScriptableObject {
		private double ID = 0.0;
		private int type = 0;
		private Bounds bounds = null;
		private double layerID = 0.0;
		private double objectID = 0.0;
		
		private final String[] availJSPropertiesNames = {
				"ID",
				"type",
				"bounds",
				"layerID",
				"objectID"
			};
		
		ShapeDescriptor(Scriptable scope) {
			super();
			
			setParentScope(scope);
			
			for (String s: availJSPropertiesNames) {
				defineProperty(s, this.getClass(), ScriptableObject.READONLY);
			}
		}

		public String getClassName()
		{
			return "Shape";
		}
		
		@PropertyTag
		public double getID() {
			return ID;
		}
		@PropertyTag
		public int getType() {
			return type;
		}
		@PropertyTag
		public Bounds getBounds() {
			return bounds;
		}
		@PropertyTag
		public double getLayerID() {
			return layerID;
		}
		@PropertyTag
		public double getObjectID() {
			return objectID;
		}
	}
	
	/**
	 * Filled field by field in layer() after construction; name stays "" and bounds null until
	 * assigned there.
	 */
	private static class LayerDescriptor extends SmartScriptableObject {
		private double ID = 0.0;
		private int index = 0;
		private String name = "";
		private boolean visible = false;
		private Bounds bounds = null;
		
		private final String[] availJSPropertiesNames = {
				"ID",
				"index",
				"name",
				"visible",
				"bounds"
			};
		
		LayerDescriptor(Scriptable scope) {
			super();
			
			setParentScope(scope);
			
			for (String s: availJSPropertiesNames) {
				defineProperty(s, this.getClass(), ScriptableObject.READONLY);
			}
		}

		public String getClassName()
		{
			return "Layer";
		}
		
		@PropertyTag
		public double getID() {
			return ID;
		}
		@PropertyTag
		public int getIndex() {
			return index;
		}
		@PropertyTag
		public String getName() {
			return name;
		}
		@PropertyTag
		public boolean getVisible() {
			return visible;
		}
		@PropertyTag
		public Bounds getBounds() {
			return bounds;
		}
	}
	
	/**
	 * Returns null without database access when either ID is zero; otherwise validates and caches
	 * the keep settings, then loads a fresh Scheme and prepares it for coordinate and shape
	 * queries.
	 */
	private Scheme getScheme() throws Throwable {
		Scheme scheme = null; 
		if (keepNode != 0.0 && ID != 0.0) {
			if (keepSettings == null) {
			    // The keep node must resolve to a real node of the scheme keep settings type, or
			    // an InformException is thrown.
			    BasicNode node = MtdEngine.getValidNode(keepNode).getRealNode();
			    if (node == null)
			    	throw new InformException("MtdEngine.getValidNode node == null");
			    // 52 is the schemes keep node type
			    if (node.getType() != NodeType.SCHEME_KEEP_SETTINGS)
			    	throw new InformException("Ожидался узел хранения схем [" + NumberConverter.doubleToString(keepNode) + 
			    			"] тип узла (" + node.getType() + ")");
			    
			    byte[] content = node.getContent();
			    // Empty content is rejected before it reaches TaggedReader.
			    if (content.length <= 0)
			    	throw new InformException("Нулевой размер узла хранения схем");
			    
			    TaggedReader reader = new TaggedReader(content);
			    keepSettings = new SchemeKeepSettings(reader);
			    // The settings must name both a scheme table and a blob field, since both are
			    // passed to the load below.
			    if (keepSettings.getSchemeTable() == 0.0)
			    	throw new InformException("Не установлена таблица схем в узле хранения схем");
			    if (keepSettings.getSchemeBlob() == 0)
			    	throw new InformException("Не установлено поле схемы в узле хранения схем");
			}
			
			// A new connection per call; the finally block releases it even when loading or
			// parsing throws.
			ConnectionManager dbMgr = new ConnectionManager(ssContext, "SchemeDescriptor");
			try {
				scheme = SchemesManager.getScheme(ssContext, dbMgr, keepSettings.getSchemeTable(), ID, 
						keepSettings.getSchemeBlob(), keepSettings.getSchemeDate(), true, true, keepSettings);
				if (scheme != null) {
					scheme.parse(dbMgr, false);
					scheme.sortObjects();
					// Sets the scheme's width, height, left and top, which tileXyzToScheme reads.
					scheme.calcSchemeBounds();
				}
			} finally {
				dbMgr.release();
			}
		
		}
		return scheme;
	}
	
	public Object tilePointToScheme(TilePoint point) throws InformException, Throwable {
		Object res = null;

		if (point != null)
		{
			res = tileXyzToScheme(point.x, point.y, point.z);
		}
				
		return res;
	}
	
	/**
	 * Returns a Point, or null when z is negative or no scheme is loaded.
	 */
	public Object tileXyzToScheme(int x, int y, int z) throws InformException, Throwable {
		Object res = null;
		if (z < 0)
			return res;
		
		Scheme scheme = getScheme();
		if (scheme == null)
			return res;
		
		double w = scheme.getSchemeWidth();
		double h = scheme.getSchemeHeight();
		
		// scale: the larger scheme side spans 256 * 2^z tile pixels
		double k = 1;
		
		// For example, a 1024 by 512 scheme at z = 1 spans 512 tile pixels on its longer side, so
		// k = 1024 / 512 = 2 scheme units per pixel.
		if (w >= h) k = w / (256 * Math.pow(2,z));
			else k = h / (256 * Math.pow(2,z));
				
		// Continuing the example, x = 10 maps to the scheme left edge plus 20.
		double x1 = scheme.getSchemeLeft() + k*x;
		double y1 = scheme.getSchemeTop() + k*y;
		
		res = new Point(getParentScope(), x1, y1);
		
		return res;
	}
	
	/**
	 * Builds a ShapeDescriptor only for a non-deleted object of a shape type that has a BG; every
	 * other case yields null.
	 */
	private Object getShapeDescriptor(SchemeObject so, Scheme scheme) throws InformException, Throwable {
		ShapeDescriptor res = null;
		
		if (so != null && scheme != null) {
			// Locks the object so the deleted flag, type and BG are read together with respect to
			// other code locking the same object.
			synchronized(so) {
				if (!so.isDeleted() && SchemeObjectsTypes.ObjTypeIsShape(so.getType()) && so.BG != null) {
					res = new ShapeDescriptor(getParentScope());
					res.ID = so.getID();
					res.type = so.getType();
					
					Point p1 = new Point(getParentScope(), so.BG.getLeft(), so.BG.getTop());
					Point p2 = new Point(getParentScope(), so.BG.getRight(), so.BG.getBottom());
					res.bounds = new Bounds(getParentScope(), p1, p2);
					
					res.layerID = so.getLayerID();
					// The owning object's ID is looked up from the scheme by the shape's ID.
					res.objectID = scheme.objIDByShapeID(res.ID);
				}
			}
		}
		
		return res;
	}
	
	public Object shapeByID(double ID) throws InformException, Throwable {
		Object res = null;
		
		// A zero ID returns null before any scheme load.
		if (ID != 0.0) {
			Scheme scheme = getScheme();
			if (scheme != null) {
				SchemeObject so = scheme.schemeObjects.get(ID);
				res = getShapeDescriptor(so, scheme);
			}
		}
		
		return res;
	}
	
	/**
	 * A null point returns null, so a null from tile conversion passes through without a lookup.
	 */
	public Object shapeByPoint(Point point, boolean bindOnly, boolean ignoreTexts, String layersConfig) throws InformException, Throwable {
		Object res = null;

		if (point != null) {
			res = shapeByXY(point.x, point.y, bindOnly, ignoreTexts, layersConfig);
		}
				
		return res;
	}
	
	public Object shapeByXY(double x, double y, boolean bindOnly, boolean ignoreTexts, String layersConfig) throws InformException, Throwable {
		Object res = null;
		
		Scheme scheme = getScheme();
		if (scheme != null) {
			SchemeObject so = scheme.shapeByXY(x, y, bindOnly, ignoreTexts, layersConfig);
			res = getShapeDescriptor(so, scheme);
		}
		
		return res;
	}
	
	public Object shapeByTilePoint(TilePoint point, boolean bindOnly, boolean ignoreTexts, String layersConfig) throws InformException, Throwable {
		// The cast holds because tilePointToScheme yields only a Point or null.
		return shapeByPoint((Point)tilePointToScheme(point), bindOnly, ignoreTexts, layersConfig);
	}
	
	public Object shapeByTileXyz(int x, int y, int z, boolean bindOnly, boolean ignoreTexts, String layersConfig) throws InformException, Throwable {
		return shapeByPoint((Point)tileXyzToScheme(x, y, z), bindOnly, ignoreTexts, layersConfig);
	}
	
	/**
	 * Number of entries in the scheme's SortLayers, or 0 when no scheme is loaded.
	 */
	public int layersCount() throws InformException, Throwable {
		int res = 0;
		
		Scheme scheme = getScheme();
		if (scheme != null) {
			res = scheme.SortLayers.size();
		}
		
		return res;
	}
	
	/**
	 * Returns null when no layer exists at index, or it is deleted, not of a layer type or has no
	 * BG.
	 */
	public Object layer(int index) throws InformException, Throwable {
		LayerDescriptor res = null;
		
		Scheme scheme = getScheme();
		if (scheme != null) {
			SchemeObject so = scheme.layerByIndex(index);
			if (so !=  null) {
				synchronized(so) {
					if (!so.isDeleted() && SchemeObjectsTypes.ObjTypeIsLayer(so.getType()) && so.BG != null) {
						res = new LayerDescriptor(getParentScope());
						res.ID = so.getID();
						res.index = index;
						
						// Without string properties the name keeps its "" default.
						if (so.BG.getStringProps() != null)
							res.name = so.BG.getStringProps().Caption;
						// The BG of a layer object is cast to PhxLayer to read its visibility.
						res.visible = (((PhxLayer)(so.BG)).isVisible());
						
						Point p1 = new Point(getParentScope(), so.BG.getLeft(), so.BG.getTop());
						Point p2 = new Point(getParentScope(), so.BG.getRight(), so.BG.getBottom());
						res.bounds = new Bounds(getParentScope(), p1, p2);
					}
				}
			}
		}
		
		return res;
	}
	
}
