/*
 * A label control with static text, optionally bound to a datasource field or to a compiled
 * expression, with format and data type. Clicks go either to a form script function or to an
 * action list event. generate writes a span with data attributes, and generate_ writes a JSON
 * object whose text property wraps a model object in a WebLabel.model call. In both paths a set
 * expression takes precedence over the field binding.
 */
package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.web.forms.expr.JsEvaluator;
import inform.agent.web.forms.expr.JsExpression;
import inform.agent.web.utils.Color;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.HashSet;

@JSRequire({"WebLabel", "static.wcl.controls.Label", "inform.agent.web.Expressions"})
public class WebLabel extends WebControl implements DatasourceUsage, WebScript.EventHolder {

	private static final int TAG_WEB_LABEL_TEXT = 0x28;
	private static final int TAG_WEB_LABEL_DATASOURCE = 0x29;
	private static final int TAG_WEB_LABEL_FIELD = 0x2A;
	private static final int TAG_WEB_LABEL_FORMAT = 0x2B;
	private static final int TAG_WEB_LABEL_FORMAT_OPTION = 0x2C;
	private static final int TAG_WEB_LABEL_DATA_TYPE = 0x2D;
	private static final int TAG_WEB_LABEL_EXPRESSION = 0x2E;
	private static final int TAG_WEB_LABEL_ON_CLICK = 0x2F;
	private static final int TAG_WEB_LABEL_EVENT = 0x30;

	private String		text;
	private int			datasourceId;
	private int			fieldId[];
	private int			formatId;
	private int			dataType;
	private byte		formatOption[];
	/**
	 * compiled expression
	 */
	private JsEvaluator	expression;

	protected WebEvent	event;
	// The name of a form script function, called as formScript.<name> when the page has a form
	// script.
	private String		onClick;

	public WebLabel(int id, int options, WebControlContainer parent) {
		super(id, parent, false);
	}

	@SmartScriptableObject.PropertyTag
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	protected void loadTag(TaggedReader reader) throws IOException {
		switch(reader.getCurrentTag()) {
			case TAG_WEB_LABEL_TEXT:
				text = reader.getString();
				break;
			case TAG_WEB_LABEL_DATASOURCE:
				datasourceId = reader.getInt();
				break;
			case TAG_WEB_LABEL_FIELD:
				fieldId = LittleEndian.toIntArray(reader.getRaw());
				break;
			case TAG_WEB_LABEL_FORMAT:
				formatId = reader.getInt();
				break;
			case TAG_WEB_LABEL_FORMAT_OPTION:
				formatOption = reader.getRaw();
				break;
			case TAG_WEB_LABEL_DATA_TYPE:
				dataType = reader.getInt();
				break;
			case TAG_WEB_LABEL_EXPRESSION:
				expression = JsExpression.loadAndCompile(reader.getStreamReader());
				break;
			case TAG_WEB_LABEL_ON_CLICK:
				// Read as an ANSI string, unlike text, which is read with getString.
				onClick = reader.getAnsi();
				break;
			case TAG_WEB_LABEL_EVENT:
				event = new WebEvent(reader.getRaw());
				break;
			default:
				super.loadTag(reader);
		}
	}

	@Override
	public void generate(HtmlWriter writer, Resolver resolver) throws IOException {
		writer.tag("span").attr("id", id).attr("class", "label");
		
		if (font != null) {
			font.appendCssTo(writer);
		}
		
		if (this.width != 0.0) {
			// Width is stored in millimetres and written as a CSS width in mm.
			writer.style("width", width, "mm");
		}
		
		if (alignHorz != HorzAlign.DEFAULT) {
			writer.style("text-align", alignHorz.name().toLowerCase());
		}

		appendStyles(writer, resolver);

		if (formatId != 0) {
			writer.attr("data-format", formatId);
		}
		
		// The expression replaces the field binding as the data-expression, but the binding
		// attributes are still appended below.
		if (expression != null) {
			writer.attr("data-expression", expr2str(expression, resolver));
		} else {
			appendDataBindingsAsExpressionTo(writer, datasourceId, fieldId);
		}
		
		if (dataType != 0) {
			writer.attr("data-datatype", dataType);
		}

		appendDataBindingsTo(writer, datasourceId, fieldId);
		writer.text(text).end();
	}	
	
	@Override
	protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
		json.object();

		json.underscore("Label", this);
		
		boolean enabled = isEnabled();
		if (!enabled)
			json.prop("enabled").val(enabled);
	
		json.prop("tag").val(getTag());
		
		// The model object below is passed to WebLabel.model(...) on the client, carrying format,
		// expression, type and text.
		json.prop("text")
			.js("WebLabel.model(").object();
		
		if ( formatId != 0) {
			json.prop("fmt").val(formatId);
			if (formatOption != null)
				json.prop("fmtopt").val(Base64BinString.Encode(formatOption));
		}

		// Passes the client components object so expressions running in JavaScript can reach other
		// controls.
		json.prop("cmps").js("components"); // used by JS-hosted expressions

		if (expression != null) {
			json.prop("exp").val(expr2str(expression, resolver));
		} else if (hasdb(datasourceId, fieldId)) {
			json.prop("exp").val(db2expr(datasourceId, fieldId));
		}

		// The resolved type is stored back into the field, so later renders skip the resolver.
		if (dataType == 0 && hasdb(datasourceId, fieldId)) {
			dataType = resolver.resolveDataType(datasourceId, fieldId).getTypeId();
		}
		
		if (dataType != 0) {
			json.prop("typ").val(dataType);
		}

		json.prop("text").val(text);
		json.end().js(")"); 
		
		json.prop("style").object();
		if (!visible)
			json.prop("display").val("none");
		
		if (color != 536870911)
			json.prop("background-color").val(Color.toHtml(color));
		
		effectiveFont().appentTo(json).end();
		
		addScriptProp(json, resolver);
		
		// A script handler wins over the event; the event is used only when there is no handler
		// name or no form script.
		if (!Strings.isVoid(onClick) && resolver.hasFormScript) {
			json.prop("scriptclick").js("formScript." + onClick);
		} else if (event != null) {
			json.prop("onclick").js("cact(new WF.ActionList(").val(event.toValue()).js(",components))");
		}
			
		json.end();
	}

	@Override
	public void appendUsedDirectoriesTo(Scanner out) throws IOException {
		out.append(this, datasourceId, fieldId);
		
		if (expression != null) {
			expression.appendUsedDirectoriesTo(this, out);
		}
	}


	@Override
	public HashSet<String> getScriptEvents(HashSet<String> events) {
		// Only onClick is reported as a script event; the WebEvent is not included.
		return addScriptEvent(events, onClick);
	}

}
