/*
 * Reads a scheme control's settings from a tagged stream and renders them as an empty DIV whose
 * data attributes carry those settings to the browser script. The settings are a node id to keep,
 * a datasource binding (id and field path), seven integer property ids and a mouse-click action.
 * loadTag fills the fields one tag at a time, so it must run before generate, and any field whose
 * tag never arrives stays 0 or null. appendUsedDirectoriesTo reports the same datasource id and
 * field path that generate binds.
 */
package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

@JSRequire("WebScheme")
public class WebScheme extends WebControl implements DatasourceUsage {

	// Константы. ---------------------------------------------------------------------------------------------------

	private static final int TAG_WF_SCHEME_KEEP_NODE = 40;

	private static final int TAG_WF_SCHEME_DATASOURCE = 41;

	private static final int TAG_WF_SCHEME_FIELD = 42;

	private static final int TAG_WF_SCHEME_PROPERTY_X = 43;

	private static final int TAG_WF_SCHEME_PROPERTY_Y = 44;

	private static final int TAG_WF_SCHEME_PROPERTY_Z = 45;

	private static final int TAG_WF_SCHEME_PROPERTY_LAYERS_CONFIG = 46;

	private static final int TAG_WF_SCHEME_PROPERTY_SHAPE_ID = 47;

	private static final int TAG_WF_SCHEME_PROPERTY_OBJECT_ID = 48;

	private static final int TAG_WF_SCHEME_PROPERTY_OBJECT_NAME = 49;

	private static final int TAG_WF_SCHEME_MOUSE_CLICK_EVENT = 50;

	// Node id to keep; 0 if not set.
	//
	private double keepNode;

	// Datasource "ID"; 0 if not bound.
	//
	private int dsid;

	// Field path within the datasource.
	//
	private int[] field;

	// Properties of the scheme objects; 0 if not set. ---------------------------------------------------------------

	private int propX;

	private int propY;

	private int propZ;

	private int propLayersConfig;

	private int propShapeID;

	private int propObjectID;

	private int propObjectName;

	// Action (handler) on a mouse click.
	//
	private WebEvent eventMouseClick;

	// Управляющие методы. ------------------------------------------------------------------------------------------

	public WebScheme(int id, int options, WebControlContainer parent) { super(id, parent, false); }

	/**
	 * Called once per current tag, so a repeated tag overwrites the earlier value, and any tag not
	 * listed falls through to the base control's handling.
	 */
	@Override protected void loadTag(TaggedReader r) throws IOException {
		switch (r.getCurrentTag()) {
			case TAG_WF_SCHEME_KEEP_NODE                : keepNode = r.getNodeID(); break;

			case TAG_WF_SCHEME_DATASOURCE : dsid = r.getInt(); break;

			// The field path arrives as raw bytes and is turned into an int array, one element per
			// path step.
			case TAG_WF_SCHEME_FIELD : field = LittleEndian.toIntArray(r.getRaw()); break;

			case TAG_WF_SCHEME_PROPERTY_X               : propX = r.getInt(); break;

			case TAG_WF_SCHEME_PROPERTY_Y               : propY = r.getInt(); break;

			case TAG_WF_SCHEME_PROPERTY_Z               : propZ = r.getInt(); break;

			case TAG_WF_SCHEME_PROPERTY_LAYERS_CONFIG   : propLayersConfig = r.getInt(); break;

			case TAG_WF_SCHEME_PROPERTY_SHAPE_ID        : propShapeID = r.getInt(); break;

			case TAG_WF_SCHEME_PROPERTY_OBJECT_ID       : propObjectID = r.getInt(); break;

			case TAG_WF_SCHEME_PROPERTY_OBJECT_NAME     : propObjectName = r.getInt(); break;

			case TAG_WF_SCHEME_MOUSE_CLICK_EVENT        : eventMouseClick = new WebEvent(r.getRaw()); break;

			default: super.loadTag(r);
		}
	}

	// The scheme is a DIV; its settings are passed to the script as data attributes.
	//
	@Override public void generate(HtmlWriter html, Resolver resolver) throws IOException {
		html.tag("div").attr("class", "scheme").attr("id", id);
		// A width or height of 0 means no size was given, so no inline size is written; otherwise
		// the value is emitted in millimetres.
		if (width != 0) html.style("width", width, "mm");
		if (height != 0) html.style("height", height, "mm");
		html.style("border", "1px solid #ccc");
		html.style("background-color", "white");
		// The node id is held as a double but written as a long, so a value such as 12.0 appears
		// as 12 and any fraction is dropped.
		if (keepNode != 0) html.attr("data-keepNode", (long) keepNode);

		// The datasource id and field path are handed over together, the same pair that
		// appendUsedDirectoriesTo reports.
		appendDataBindingsTo(html, dsid, field);

		// Each property attribute is written only when nonzero, so 0 stands for "not set" and
		// cannot reach the script as a real value.
		if (propX != 0) html.attr("data-propX", (long) propX);
		if (propY != 0) html.attr("data-propY", (long) propY);
		if (propZ != 0) html.attr("data-propZ", (long) propZ);
		if (propLayersConfig != 0) html.attr("data-propLayersConfig", (long) propLayersConfig);
		if (propShapeID != 0) html.attr("data-propShapeID", (long) propShapeID);
		if (propObjectID != 0) html.attr("data-propObjectID", (long) propObjectID);
		if (propObjectName != 0) html.attr("data-propObjectName", (long) propObjectName);

		if (eventMouseClick != null) html.attr("data-actionMouseClick", eventMouseClick.toValue());
		// Closes the DIV with no children; the scheme has no nested controls.
		html.end();
	}

	@Override public void appendUsedDirectoriesTo(Scanner out) throws IOException {
		out.append(this, dsid, field);
	}
}
