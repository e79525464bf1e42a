/*
 * Defines string keys for shape and layer properties, each one a public static final String, with
 * no behaviour of its own. The constant names group the keys by a short prefix after PROP_SHAPE_,
 * such as BG, BS, IM or LA. Most values are a bare property word, sometimes with a group prefix
 * such as Im or Layer.
 */
package inform.agent.schemes;

public class SchemeConsts {
	/**
	 * Key for the shape's type. Unlike most keys, it has no group letters after PROP_SHAPE_.
	 */
	public static final String PROP_SHAPE_TYPE = "Type";
	/**
	 * BG keys cover origin, centre, bounds, angle, scale and skew, plus the Name, Caption, Hint,
	 * ID and LayerID fields. Their values drop the group letters and keep only the property word,
	 * as in OriginX.
	 */
	public static final String PROP_SHAPE_BG_ORG_X = "OriginX";
	public static final String PROP_SHAPE_BG_ORG_Y = "OriginY";
	public static final String PROP_SHAPE_BG_CENTER_X = "CenterX";
	public static final String PROP_SHAPE_BG_CENTER_Y = "CenterY";
	/**
	 * Bounds are four separate keys, one for each of left, top, right and bottom, rather than a
	 * width and height.
	 */
	public static final String PROP_SHAPE_BG_BOUNDS_LEFT = "Left";
	public static final String PROP_SHAPE_BG_BOUNDS_TOP = "Top";
	public static final String PROP_SHAPE_BG_BOUNDS_RIGHT = "Right";
	public static final String PROP_SHAPE_BG_BOUNDS_BOTTOM = "Bottom";
	/**
	 * Scale and skew come as X/Y pairs, while the angle is a single key.
	 */
	public static final String PROP_SHAPE_BG_ANGLE = "Angle";
	public static final String PROP_SHAPE_BG_SCALE_X = "ScaleX";
	public static final String PROP_SHAPE_BG_SCALE_Y = "ScaleY";
	public static final String PROP_SHAPE_BG_SKEW_X = "SkewX";
	public static final String PROP_SHAPE_BG_SKEW_Y = "SkewY";
	public static final String PROP_SHAPE_BG_NAME = "Name";
	public static final String PROP_SHAPE_BG_CAPTION = "Caption";
	public static final String PROP_SHAPE_BG_HINT = "Hint";
	public static final String PROP_SHAPE_BG_ID = "ID";
	public static final String PROP_SHAPE_BG_LAYER_ID = "LayerID";
	/**
	 * BS keys cover the profile, the colours, the pen and brush patterns and the line width.
	 * pColor and lWidth keep their lower-case first letter in the value.
	 */
	public static final String PROP_SHAPE_BS_PROFILE_ID = "ProfileID";
	public static final String PROP_SHAPE_BS_COLOR = "Color";
	public static final String PROP_SHAPE_BS_PCOLOR = "pColor";
	public static final String PROP_SHAPE_BS_BKCOLOR = "BkColor";
	public static final String PROP_SHAPE_BS_PEN_PATTERN = "PenPattern";
	public static final String PROP_SHAPE_BS_BRUSH_PATTERN = "BrushPattern";
	public static final String PROP_SHAPE_BS_LWIDTH = "lWidth";
	/**
	 * Corner style and radius have no group letters between PROP_SHAPE_ and the property name.
	 */
	public static final String PROP_SHAPE_CORNER_STYLE	= "CornerStyle";
	public static final String PROP_SHAPE_CORNER_RADIUS	= "CornerRadius";
	/**
	 * The SidesX and SidesY values name two side lengths, like the SideX and SideY fields that
	 * Rectangle stores.
	 */
	public static final String PROP_SHAPE_RE_SIDES_X = "SidesX";
	public static final String PROP_SHAPE_RE_SIDES_Y = "SidesY";
	public static final String PROP_SHAPE_EL_SLICES = "Slices";
	/**
	 * PI keys hold a start angle, an end angle and a type key.
	 */
	public static final String PROP_SHAPE_PI_START_ANGLE = "StartAngle";
	public static final String PROP_SHAPE_PI_END_ANGLE = "EndAngle";
	public static final String PROP_SHAPE_PI_TYPE = "PieTipe";
	/**
	 * Every IM value begins with Im, so ImWidth and ImHeight stay distinct from any other width or
	 * height key.
	 */
	public static final String PROP_SHAPE_IM_WIDTH	= "ImWidth";
	public static final String PROP_SHAPE_IM_HEIGHT	= "ImHeight";
	public static final String PROP_SHAPE_IM_TRANSP_COLOR	= "ImTranspColor";
	public static final String PROP_SHAPE_IM_IMAGE_SIZE	= "ImSize";
	public static final String PROP_SHAPE_IM_ALIGN	= "ImAlign";
	public static final String PROP_SHAPE_IM_BMP	= "ImBMP";
	public static final String PROP_SHAPE_IM_PIXEL_FORMAT	= "ImPixelFormat";
	public static final String PROP_SHAPE_IM_PALLETE = "ImPallete";
	public static final String PROP_SHAPE_IM_CLIP_POINTS = "ImClipPoints";
	public static final String PROP_SHAPE_IM_REPER_POINTS = "ImReperPoints";
	/**
	 * PHXIM values also begin with Im and differ from the IM values only in the rest of the word.
	 */
	public static final String PROP_SHAPE_PHXIM_NODE = "ImNode";
	public static final String PROP_SHAPE_PHXIM_STORE_CONTENT = "ImStoreContent";
	public static final String PROP_SHAPE_PHXIM_CONTENT = "ImContent";
	public static final String PROP_SHAPE_TL_TEXT = "";
	public static final String PROP_SHAPE_TL_CURSOR_POS = "";
	public static final String PROP_SHAPE_TL_L_CURSOR_POS = "";
	public static final String PROP_SHAPE_TL_FONT_NAME = "";
	public static final String PROP_SHAPE_TL_FONT_SIZE = "";
	public static final String PROP_SHAPE_TL_FONT_COLOR = "";
	public static final String PROP_SHAPE_TL_FONT_STYLE = "";
	public static final String PROP_SHAPE_TL_FONT_CHARSET = "";
	public static final String PROP_SHAPE_TL_SIDES = "";
	public static final String PROP_SHAPE_TL_SIDESES = "";
	public static final String PROP_SHAPE_PA_ALIGN = "";
	public static final String PROP_SHAPE_PA_EDIT_LINE = "";
	public static final String PROP_SHAPE_PA_CURSOR_POS = "";
	public static final String PROP_SHAPE_PA_START_SEL = "";
	public static final String PROP_SHAPE_PA_END_SEL = "";
	public static final String PROP_SHAPE_PA_FONT_HEIGHT = "";
	public static final String PROP_SHAPE_PA_SHOW_BACKGROUND = "";
	public static final String PROP_SHAPE_PA_LINES = "";
	public static final String PROP_SHAPE_PA_LINES_BOUNDS = "";
	public static final String PROP_SHAPE_PA_LINE_BOUNDS = "";
	public static final String PROP_SHAPE_PA_WIDTH_SCALE = "";
	/**
	 * AT keys name one flag each, Invisible and Constant.
	 */
	public static final String PROP_SHAPE_AT_FLAGS_INVISIBLE = "Invisible";
	public static final String PROP_SHAPE_AT_FLAGS_CONSTANT = "Constant";
	/**
	 * PL keys name the vertex list, PrimID, and the start and end patterns.
	 */
	public static final String PROP_SHAPE_PL_VERTICES = "Vertices";
	public static final String PROP_SHAPE_PL_PRIM_ID = "PrimID";
	public static final String PROP_SHAPE_PL_START_PATTERN = "StartPattern";
	public static final String PROP_SHAPE_PL_END_PATTERN = "EndPattern";
	/**
	 * The Counts value matches the Counts field that Region keeps for its sections.
	 */
	public static final String PROP_SHAPE_PG_COUNTS = "Counts";
	/**
	 * GB keys give the minimum and maximum corner coordinates as four separate values.
	 */
	public static final String PROP_SHAPE_GB_MIN_PT_X	= "MinPtX";
	public static final String PROP_SHAPE_GB_MIN_PT_Y	= "MinPtY";
	public static final String PROP_SHAPE_GB_MAX_PT_X	= "MaxPtX";
	public static final String PROP_SHAPE_GB_MAX_PT_Y	= "MaxPtY";
	/**
	 * GI group key for a source name.
	 */
	public static final String PROP_SHAPE_GI_SOURSCE_NAME	= "SourceName";
	/**
	 * PHXGI keys name LibID, SourceID and AttribRefs.
	 */
	public static final String PROP_SHAPE_PHXGI_LIB_ID	= "LibID";
	public static final String PROP_SHAPE_PHXGI_SOURCE_ID	= "SourceID";
	public static final String PROP_SHAPE_PHXGI_ATTRIB_REFS	= "AttribRefs";
	/**
	 * Every LA value begins with Layer, so layer settings stay apart from shape keys with the same
	 * suffix, as LayerColor does from Color.
	 */
	public static final String PROP_SHAPE_LA_FLAGS_VISIBLE = "LayerVisible";
	public static final String PROP_SHAPE_LA_FLAGS_SELECTABLE = "LayerSelectable";
	public static final String PROP_SHAPE_LA_FLAGS_SHOW_TEXTS = "LayerShowTexts";
	public static final String PROP_SHAPE_LA_FLAGS_EXPORTABLE = "LayerExportable";
	/**
	 * Layer colour, pattern and width keys follow the BS colour, pattern and width keys with Layer
	 * in front of each value. LayerFontColor has no BS counterpart.
	 */
	public static final String PROP_SHAPE_LA_COLOR	= "LayerColor";
	public static final String PROP_SHAPE_LA_P_COLOR = "LayerPColor";
	public static final String PROP_SHAPE_LA_BK_COLOR	= "LayerBkColor";
	public static final String PROP_SHAPE_LA_FONT_COLOR	= "LayerFontColor";
	public static final String PROP_SHAPE_LA_PEN_PATTERN = "LayerPenPattern";
	public static final String PROP_SHAPE_LA_BRUSH_PATTERN	= "LayerBrushPattern";
	public static final String PROP_SHAPE_LA_L_WIDTH	= "LayerLWidth";
	public static final String PROP_SHAPE_LA_PRIM_ID = "LayerPrimID";
	public static final String PROP_SHAPE_LA_DESCRIPTION	= "LayerDescription";
	public static final String PROP_SHAPE_LA_COSMETIC	= "LayerCosmetic";
}
