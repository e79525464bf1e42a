/*
 * Loads an edit control's settings from a tagged stream through loadTag, then renders it as an
 * HTML input or textarea plus a JSON description of the client-side widgets. The nested Caption is
 * a label loaded from its own sub-stream. When its visible tag was read, generate_ wraps caption
 * and edit in a Flow layout whose direction and item order follow the caption position.
 * DataSelector holds an optional lookup setup that feeds both the data-selector attribute and the
 * datasource usage report. Rendering reads the fields that loading fills, so loadTag has to run
 * first.
 */
package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;
import inform.agent.web.forms.expr.JsEvaluator;
import inform.agent.web.forms.expr.JsExpression;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.io.IOException;

@JSRequire(value = {"WebEdit", "static.wcl.controls.Label", "static.wcl.layouts.Flow", "css!WebEdit"})
public class WebEdit extends WebControlContainer implements DatasourceUsage
{
	private static final int TAG_WEB_EDIT_CAPTION = 40, TAG_WEB_EDIT_DATASOURCE = 41, TAG_WEB_EDIT_FIELD = 42;
	private static final int TAG_WEB_EDIT_FORMAT = 43, TAG_WEB_EDIT_FORMAT_OPTION = 44, TAG_WEB_EDIT_DATA_TYPE = 45;
	private static final int TAG_WEB_EDIT_EXPRESSION = 46, TAG_WEB_EDIT_MULTILINE = 49, TAG_WEB_EDIT_DATA_SELECTOR = 50, TAG_WEB_EDIT_EVENT = 51;
	private static final int TAG_WEB_EDIT_EVENT_EDIT_ONLY = 52, TAG_WEB_EDIT_MAX_WIDTH = 53, TAG_WEB_EDIT_MAX_HEIGHT = 54;
	private static final int TAG_WEB_EDIT_MIN_WIDTH = 55, TAG_WEB_EDIT_MIN_HEIGHT = 56;

	// Label attached to the edit; it starts hidden and becomes visible only when its stream
	// carries the visible tag.
	static class Caption extends WebControl {
		static final int WCP_LEFT = 0, WCP_TOP = 1, WCP_RIGHT = 2, WCP_BOTTOM = 3;
		static final int TAG_WEB_EDIT_CAPTION_TEXT = 1, TAG_WEB_EDIT_CAPTION_POS = 2, TAG_WEB_EDIT_CAPTION_HALIGN = 3, TAG_WEB_EDIT_CAPTION_VALIGN = 4;
		static final int TAG_WEB_EDIT_CAPTION_FONT = 5, TAG_WEB_EDIT_CAPTION_COLOR = 6, TAG_WEB_EDIT_CAPTION_VISIBLE = 7;

		String text;
		int position;

		public Caption(WebControlContainer parent) {
			super(0, parent, true);

			visible = false;
		}

		@SmartScriptableObject.PropertyTag
		public String getText() {
			return text;
		}

		public void setText(String v) {
			text = v;
		}

		@Override
		protected void loadTag(TaggedReader sr) throws IOException {
			switch (sr.getCurrentTag())
			{
				case TAG_WEB_EDIT_CAPTION_TEXT: text = sr.getString(); break;
				case TAG_WEB_EDIT_CAPTION_POS: position = sr.getInt(); break;
				// The stored int is used as an ordinal into the enum values, so an int outside the
				// enum's range throws ArrayIndexOutOfBoundsException.
				case TAG_WEB_EDIT_CAPTION_HALIGN: alignHorz = WebControl.HorzAlign.values()[sr.getInt()]; break;
				case TAG_WEB_EDIT_CAPTION_VALIGN: alignVert = WebControl.VertAlign.values()[sr.getInt()]; break;
				case TAG_WEB_EDIT_CAPTION_FONT: font = new WebFont(sr.getStreamReader(), this); break;
				case TAG_WEB_EDIT_CAPTION_COLOR: color = sr.getInt(); break;
				// Only the tag's presence matters; its payload is not read, so a caption can be
				// switched on but never off by the stream.
				case TAG_WEB_EDIT_CAPTION_VISIBLE: visible = true; break;
			}
		}

		/**
		 * The span flag picks the element: a span gets only vertical alignment, a div only
		 * horizontal alignment, and DEFAULT emits no style in either case.
		 */
		void generate(HtmlWriter writer, Resolver resolver, boolean span) throws IOException {
			writer.tag(span ? "span" : "div");
			if (!span && alignHorz != WebControl.HorzAlign.DEFAULT)
				writer.style("text-align", alignHorz.name().toLowerCase());
			if (span && alignVert != WebControl.VertAlign.DEFAULT)
				writer.style("vertical-align", alignVert.name().toLowerCase());
			writer.text(text).end();
		}

		/**
		 * The cast means a Caption must be owned by a WebEdit; the label's style object is filled
		 * from the edit's effective font, not from the caption's own font.
		 */
		@Override
		protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
			json.object().underscore("Label", this).prop("text").val(text).prop("style").object();
			((WebEdit)parent).effectiveFont().appentTo(json).end().end();
		}
	}

	// All values are collected into locals while the whole sub-stream is read, so the fields can
	// be final; absent tags leave 0, null or false.
	private static class DataSelector {
		static final int TAG_WEB_DATASELECTOR_DATASOURCE_ID = 1, TAG_WEB_DATASELECTOR_FIELD_PATH = 2, TAG_WEB_DATASELECTOR_DISPLAY_PATH = 3;
		static final int TAG_WEB_DATASELECTOR_SELECT_ONLY = 6, TAG_WEB_DATASELECTOR_SELECT_PARAM_ID = 7, TAG_WEB_DATASELECTOR_EVENT = 8;

		final int dsid;
		final int[] fpath, dfpath;
		final boolean only;
		final int param;
		final WebEvent event;

		DataSelector(TaggedReader sr) throws IOException {
			int _dsid = 0;
			int[] _fpath = null, _dfpath = null;
			boolean _only = false;
			int _param = 0;
			WebEvent _event = null;

			while (sr.next()) {
				switch (sr.getCurrentTag()) {
					case TAG_WEB_DATASELECTOR_DATASOURCE_ID: _dsid = sr.getInt(); break;
					case TAG_WEB_DATASELECTOR_FIELD_PATH: _fpath = LittleEndian.toIntArray(sr.getRaw()); break;
					case TAG_WEB_DATASELECTOR_DISPLAY_PATH: _dfpath = LittleEndian.toIntArray(sr.getRaw()); break;
					case TAG_WEB_DATASELECTOR_SELECT_ONLY: _only = true; break;
					case TAG_WEB_DATASELECTOR_SELECT_PARAM_ID: _param = sr.getInt(); break;
					case TAG_WEB_DATASELECTOR_EVENT: _event = new WebEvent(sr.getRaw()); break;
				}
			}

			dsid = _dsid; fpath = _fpath; dfpath = _dfpath; only = _only; param = _param; event = _event;
		}
	}

	// Created eagerly with this edit as parent, so the constructor can bind its text to the title
	// property.
	private final Caption caption = new Caption(this);
	protected boolean multiline;
	private int datasourceId, fieldId[];
	private int formatId; private DataType dataType; private byte[] formatOption;
	private JsEvaluator expression;
	private DataSelector dataSelector;
	private WebEvent event;
	// Defaults to true, so data-action-editonly is emitted with any event unless the stream
	// explicitly stores false.
	private boolean eventEditOnly = true;
	// Size limits in character units; they stay zero when their tags are absent and are written to
	// JSON unchanged.
	private int minCharWidth, minCharHeight, maxCharWidth, maxCharHeight;

	public WebEdit(int id, int options, WebControlContainer parent) {
		super(id, parent, false);

		defineProperty(this, "title", caption, Caption.TAG_WEB_EDIT_CAPTION_TEXT);
	}

	@Override
	public void appendUsedDirectoriesTo(DatasourceUsage.Scanner out) throws IOException {
		// Both the selector's value path and its display path are reported, then the edit's own
		// binding, then whatever the compiled expression references.
		if (dataSelector != null) {
			out.append(this, dataSelector.dsid, dataSelector.fpath);
			out.append(this, dataSelector.dsid, dataSelector.dfpath);
		}
		out.append(this, datasourceId, fieldId);
		if (expression != null) expression.appendUsedDirectoriesTo(this, out);
	}

	@Override
	protected void loadTag(TaggedReader sr) throws IOException {
		switch (sr.getCurrentTag())
		{
			case TAG_WEB_EDIT_CAPTION: caption.load(sr.getSubStreamReader()); break;
			case TAG_WEB_EDIT_DATASOURCE: datasourceId = sr.getInt(); break;
			case TAG_WEB_EDIT_FIELD: fieldId = LittleEndian.toIntArray(sr.getRaw()); break;
			case TAG_WEB_EDIT_FORMAT: formatId = sr.getInt(); break;
			case TAG_WEB_EDIT_FORMAT_OPTION: formatOption = sr.getRaw(); break;
			// An explicit type read here overrides the resolver lookup in generateEdit.
			case TAG_WEB_EDIT_DATA_TYPE: dataType = DataType.getDataTypeById(sr.getInt()); break;
			case TAG_WEB_EDIT_EXPRESSION: expression = JsExpression.loadAndCompile(sr.getStreamReader()); break;
			case TAG_WEB_EDIT_MULTILINE: multiline = true; break;
			case TAG_WEB_EDIT_DATA_SELECTOR: dataSelector = new DataSelector(sr.getSubStreamReader()); break;
			case TAG_WEB_EDIT_EVENT: event = new WebEvent(sr.getRaw()); break;
			case TAG_WEB_EDIT_EVENT_EDIT_ONLY: eventEditOnly = sr.getBoolean(); break;
			case TAG_WEB_EDIT_MAX_WIDTH: maxCharWidth = sr.getInt(); break;
			case TAG_WEB_EDIT_MAX_HEIGHT: maxCharHeight = sr.getInt(); break;
			case TAG_WEB_EDIT_MIN_WIDTH: minCharWidth = sr.getInt(); break;
			case TAG_WEB_EDIT_MIN_HEIGHT: minCharHeight = sr.getInt(); break;
			// Unknown tags fall through to the base class, which handles the attributes shared by
			// all controls.
			default: super.loadTag(sr); break;
		}
	}

	// Returns null for a hidden caption, which lets generate_ choose the plain layout.
	Caption visibleCaption() {
		return caption.visible ? caption : null;
	}

	@Override
	protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
		// The HTML element is emitted in every case; only the JSON shape depends on the caption.
		generateHtml(html, resolver);

		Caption cap = visibleCaption();
		if (cap != null) {
			json.object().underscore("Flow", this);
			switch (cap.position) {
				// Side captions give a horizontal flow with gap 2, top or bottom captions a
				// vertical flow with gap 1; any other position emits no gap or type here and no
				// items in the next switch, leaving an empty items array.
				case Caption.WCP_LEFT: case Caption.WCP_RIGHT: json.prop("gap").val(2).prop("type").js("Flow.HORZ"); break;
				case Caption.WCP_TOP: case Caption.WCP_BOTTOM: json.prop("gap").val(1).prop("type").js("Flow.VERT"); break;
			}
			json.prop("items").array();
			// The caption comes before the edit for left and top, and after it for right and
			// bottom.
			switch (cap.position) {
				case Caption.WCP_LEFT: cap.generate(html, json.prop(), resolver); generateJson(json.prop(), resolver); break;
				case Caption.WCP_TOP: cap.generate(html, json.prop(), resolver); generateJson(json.prop(), resolver); break;
				case Caption.WCP_RIGHT: generateJson(json.prop(), resolver); cap.generate(html, json.prop(), resolver); break;
				case Caption.WCP_BOTTOM: generateJson(json.prop(), resolver); cap.generate(html, json.prop(), resolver); break;
			}
			// Closes the items array and then the Flow object.
			json.end().end();
		} else generateJson(json, resolver);
	}

	void generateHtml(HtmlWriter html, Resolver resolver) throws IOException {
		html.tag("span").attr("class", "edit").attr("id", id);
		generateEdit(html, resolver);
		html.end();
	}

	void generateJson(JsonWriter json, Resolver resolver) throws IOException {
		// A single-line edit is wrapped in an Align object that centres it vertically; the
		// WclControl object becomes its item, and the end call below closes the wrapper.
		if (!multiline)
			json.object().underscore("Align", this).prop("vert").js("Align.VERT.MIDDLE").prop("item");

		// Written through js(), so cbi(id) and components go out as raw script expressions rather
		// than quoted strings.
		json.object().underscore("WebEdit.WclControl", this)
				.prop("minw").val(minCharWidth).prop("minh").val(minCharHeight)
				.prop("maxw").val(maxCharWidth).prop("maxh").val(maxCharHeight)
				.prop("item").js("cbi(" + id + ")").prop("cmps").js("components").end();

		if (!multiline) json.end();
	}

	void generateEdit(HtmlWriter writer, Resolver resolver) throws IOException {
		// A textarea gets only a height (in mm, when positive); the type, format, selector and
		// event attributes below apply only to the single-line input.
		if (multiline) {
			writer.tag("textarea");
			if (height > 0d) writer.style("height", height, "mm");
		} else {
			writer.tag("input");
			// An explicit data type wins over the one resolved from datasource and field path;
			// numeric types give type="number", any other type gives type="text".
			final DataType dt = dataType != null ? dataType : resolver.resolveDataType(datasourceId, fieldId);
			switch (dt) {
				case BIG_NUMBER: case FLOAT: case INTEGER: writer.attr("type", "number"); break;
				default: writer.attr("type", "text"); break;
			}
			// A zero formatId means no format, and the format option is written only together with
			// a format, as a Base64 string.
			if (formatId != 0) {
				writer.attr("data-format", formatId);
				if (formatOption != null) writer.attr("fmtopt", Base64BinString.Encode(formatOption));
			}
			if (dataSelector != null) {
				// Builds "dsid:fpath:dfpath:param", with empty segments for absent parts and
				// ":only" appended; for dsid 5 with no paths, param 0 and only set, the value is
				// "5::::only".
				final StringBuilder dsel = new StringBuilder();
				dsel.append(dataSelector.dsid).append(':');
				if (dataSelector.fpath != null) dsel.append(iarr2str(dataSelector.fpath));
				dsel.append(':');
				if (dataSelector.dfpath != null) dsel.append(iarr2str(dataSelector.dfpath));
				dsel.append(':');
				if (dataSelector.param != 0) dsel.append(dataSelector.param);
				if (dataSelector.only) dsel.append(":only");
				writer.attr("data-selector", dsel);
				if (dataSelector.event != null) writer.attr("data-select-action", dataSelector.event.toValue());
			}
			if (event != null) {
				writer.attr("data-action", event.toValue());
				if (eventEditOnly) writer.attr("data-action-editonly");
			}
		}

		// Attributes from here on apply to both the input and the textarea.
		appendAttributes(writer, resolver);
		appendDataBindingsTo(writer, datasourceId, fieldId);
		if (width > 0d) writer.style("width", width, "mm");
		if (font != null) font.appendCssTo(writer);
		// A compiled expression takes precedence; otherwise an expression derived from the data
		// binding is written.
		if (expression != null) writer.attr("data-expression", expr2str(expression, resolver));
		else appendDataBindingsAsExpressionTo(writer, datasourceId, fieldId);

		// Closes the input or textarea; generateHtml closes the surrounding span.
		writer.end();
	}
}
