package inform.agent.web.forms;

import inform.adt.taggedio.TaggedReader;
import inform.agent.web.JSON;
import inform.common.SmartScriptableObject;

import java.io.IOException;

// WebRadio represents a radio button.
@JSRequire("WebRadio")
public class WebRadio extends WebCheckbox
implements DatasourceUsage {

	// Constants of "radio button" tags. --------------------------------------------

	// String, the name of the radio group.
	//
	private static final int TAG_WEB_BUTTON_GROUP        = 45;

	// The button's value, by its type.
	private static final int TAG_WEB_BUTTON_ALL_VALUE    = 48;
	private static final int TAG_WEB_BUTTON_NULL_VALUE   = 49;
	private static final int TAG_WEB_BUTTON_BOOL_VALUE   = 50;
	private static final int TAG_WEB_BUTTON_INT_VALUE    = 51;
	private static final int TAG_WEB_BUTTON_FLOAT_VALUE  = 52;
	private static final int TAG_WEB_BUTTON_DATE_VALUE   = 53;
	private static final int TAG_WEB_BUTTON_STRING_VALUE = 54;

	// Константы полей. ---------------------------------------------------------------------------------------------

	// Marker of the "all values" value, generated as DM.ALLVAL.
	//
	private static final Object ALLVAL = new Object();

	// Group name, used when the button is not bound to data; may be null.
	//
	private String group;

	// Value selected by the button.
	//
	private Object value;

	public WebRadio(int id, int options, WebControlContainer parent) { super(id, options, parent); }

	@SmartScriptableObject.PropertyTag
	public Object getValue() { return value; }
	public void setValue(Object t) { value = t; }

	@Override protected void loadTag(TaggedReader r) throws IOException {
		switch (r.getCurrentTag()) {
			case TAG_WEB_BUTTON_GROUP         : group = r.getString(); break;

			// ALLVAL is compared by identity, so only this marker object makes DM.ALLVAL.
			case TAG_WEB_BUTTON_ALL_VALUE     : value = ALLVAL;        break;
			case TAG_WEB_BUTTON_NULL_VALUE    : value = null;          break;
			case TAG_WEB_BUTTON_BOOL_VALUE    : value = r.getBoolean();break;
			case TAG_WEB_BUTTON_INT_VALUE     : value = r.getInt();    break;
			// Dates are held as doubles, the same as floats.
			case TAG_WEB_BUTTON_FLOAT_VALUE   : case TAG_WEB_BUTTON_DATE_VALUE:
				value = r.getDouble(); break;
			case TAG_WEB_BUTTON_STRING_VALUE  : value = r.getString(); break;

			default: super.loadTag(r);

		}
	}

	@Override public void appendUsedDirectoriesTo(Scanner out) {
		out.append(this, datasourceId, fieldId);
	}

	// Buttons bound to data are grouped by generation, datasource and field path.
	//
	@Override protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
		json.object().underscore("WebRadio.WclControl", this).prop("caption").val(text).prop("cleft").val(captionLeft).prop("checked").val(checked)
			.prop("value").js(value == ALLVAL ? "DM.ALLVAL" : JSON.toString(value));
		if (hasdb(datasourceId, fieldId)) {
			StringBuilder grp = new StringBuilder();
			// The name is unique per generation, datasource and field path; for generation 3,
			// datasource 7 and path {2,5} it is "g3_7f2_5".
			grp.append('g').append(resolver.arg.generationId).append('_').append(datasourceId);
			for (int i = 0; i < fieldId.length; i++) grp.append(i > 0 ? '_' : 'f').append(fieldId[i]);
			json.prop("group").val(grp).prop("fpath").js("DM.mkFieldPath(").val(fieldId).js(",").val(datasourceId)
				.js(",components)");
		} else json.prop("group").val(group);
		if (event != null) json.prop("action").val(event.toValue());
		json.end();
	}

	/**
	 * The clone gets id 0 and shares fieldId and event with the source, so changing their contents
	 * affects both.
	 */
	@Override WebRadio clone(WebControlContainer parent) {
		WebRadio r = new WebRadio(0, 0, parent);
		r.group = group;
		r.datasourceId = datasourceId;
		r.fieldId = fieldId;
		r.value = value;
		r.checked = checked;
		r.captionLeft = captionLeft;
		r.text = text;
		r.event = event;
		return r;
	}
}
