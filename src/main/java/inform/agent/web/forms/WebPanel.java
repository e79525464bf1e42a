package inform.agent.web.forms;

import inform.adt.taggedio.TaggedReader;
import inform.agent.web.utils.Color;
import inform.common.SmartScriptableObject;

import java.io.IOException;

// WebPanel arranges its controls in a flow; it may be either a "layout" or a "block" panel.
@JSRequire({"WebPanel", "static.wcl.layouts.Flow"})
public class WebPanel extends WebControlContainer {

	// Константы тегов. ---------------------------------------------------------------------------------------------

	protected static final int TAG_WF_PANEL_INTERNAL_MARGINS = 40;

	// An integer, one of the "WAD_*" constants of panel orientation.
	//
	protected static final int TAG_WF_PANEL_ARRANGE_DIRECTION = 41;

	// Presence of this tag turns the splitters on.
	//
	protected static final int TAG_WF_PANEL_SPLITTERS = 42;

	// An integer, one of the "WPT_*" constants of panel type.
	//
	protected static final int TAG_WF_PANEL_TYPE = 43;

	protected static final int WAD_HORIZONTAL = 0;

	protected static final int WAD_VERTICAL = 1;

	protected static final int WPT_LAYOUT = 0;

	protected static final int WPT_BLOCK = 1;

	// Internal margins of a panel, vertical and horizontal.
	//
	private static class InternalMargins {

		static final double DEF_INTERNAL_MARGINS = 2.0;

		static final InternalMargins DEFAULT = new InternalMargins(DEF_INTERNAL_MARGINS, DEF_INTERNAL_MARGINS);

		static final int TAG_WEB_MARGINS_VERTICAL = 5;

		static final int TAG_WEB_MARGINS_HORIZONTAL = 6;

		final double vertical, horizontal;

		public InternalMargins(double im_vert, double im_horz) {
			vertical = im_vert; horizontal = im_horz;
		}

		// Reads the margins from a sub-stream; missing values get the default.
		//
		public InternalMargins(TaggedReader r) throws IOException {
			double theVertical = DEF_INTERNAL_MARGINS, theHorizontal = DEF_INTERNAL_MARGINS;
			while (r.next()) switch (r.getCurrentTag()) {
				case TAG_WEB_MARGINS_VERTICAL: theVertical = r.getDouble(); break;
				case TAG_WEB_MARGINS_HORIZONTAL: theHorizontal = r.getDouble(); break;
			}
			vertical = theVertical; horizontal = theHorizontal;
		}
	}

	// Приватные поля объекта. --------------------------------------------------------------------------------------

	// Panel type, one of the "WPT_*" constants; a WPT_BLOCK panel is generated as a block with its own background.
	//
	// Default value is WPT_LAYOUT.
	//
	protected int panelType;

	// Arrange direction, one of the "WAD_*" constants.
	//
	// Default (when not set) value is WAD_HORIZONTAL.
	//
	protected int arrangeDirection = WAD_HORIZONTAL;

	// Whether the parts of the panel are separated by splitters.
	//
	private boolean splitters;

	public WebPanel(int id, int options, WebControlContainer parent) {
		super(id, parent, false);
	}

	@Override protected void loadTag(TaggedReader r) throws IOException {
		switch (r.getCurrentTag()) {
			case TAG_WF_PANEL_ARRANGE_DIRECTION: arrangeDirection = r.getInt(); break;

			case TAG_WF_PANEL_SPLITTERS: splitters = true; break;

			case TAG_WF_PANEL_TYPE: panelType = r.getInt(); break;

			default: super.loadTag(r);
		}
	}

	// A nested panel is justified unless aligned explicitly.
	//
	@Override protected HorzAlign getEffectiveHorzAlign() {
		if (alignHorz == HorzAlign.DEFAULT && parent != null) return HorzAlign.JUSTIFY;
		return alignHorz;
	}

	@Override protected VertAlign getEffectiveVertAlign() {
		if (alignVert == VertAlign.DEFAULT && parent != null) return VertAlign.JUSTIFY;
		return alignVert;
	}

	@Override protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
		// Internal alignment defaults to justified and is forced to it by the parent's arrange directions.
		WebControl.HorzAlign internalHorz = alignInternalHorz;
		WebControl.VertAlign internalVert = alignInternalVert;
		int parentDirections = getParentArrangeDirections();

		// Bit 2 of the parent directions forces horizontal justify, bit 1 forces vertical justify,
		// whatever the panel's own setting is.
		if (internalHorz == WebControl.HorzAlign.DEFAULT || (parentDirections & 2) != 0) internalHorz = WebControl.HorzAlign.JUSTIFY;
		if (internalVert == WebControl.VertAlign.DEFAULT || (parentDirections & 1) != 0) internalVert = WebControl.VertAlign.JUSTIFY;

		// Any other internal alignment wraps the content in an Align element.
		if (internalHorz == WebControl.HorzAlign.JUSTIFY && internalVert == WebControl.VertAlign.JUSTIFY)
			generateInAlign(html, json, resolver);
		else {
			json.object().underscore("Align", this).prop("horz").js("Align.HORZ.").js(internalHorz.name())
				.prop("vert").js("Align.VERT.").js(internalVert.name());
			generateInAlign(html, json.prop("item"), resolver);
			json.end();
		}
	}

	private void generateInAlign(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
		// A control marked with splitArrange (other than the first one) starts a new part.
		boolean hasSeps = false; int p = 0;
		for (WebControl c : controls) {
			// A split mark on the first control does not count; it only starts the first part,
			// which exists anyway.
			if (c.splitArrange && p > 0) { hasSeps = true; break; }
			p++;
		}
		boolean vertical = arrangeDirection == WAD_VERTICAL;
		// Several parts are wrapped in a flow running across the arrange direction.
		if (hasSeps) {
			json.object();
			json.underscore("Flow", this);
			// The outer flow runs across the arrange direction, so a vertical panel's parts sit
			// side by side.
			json.prop("type").js(vertical ? "Flow.HORZ" : "Flow.VERT");
			json.prop("items").array().prop();
		}

		int n = 0;
		for (WebControl c : controls) {
			if (c.splitArrange || n == 0) {
				// This closes the items array and the object of the previous part before the next
				// part's object opens.
				if (n != 0) json.end().end().prop();
				json.object();

				if (splitters)
					json.underscore("WebPanel.Splitters", this).prop("type").js(vertical ? "Flow.VERT" : "Flow.HORZ");
				else
				if (vertical)
					json.underscore("WebPanel.WclControl", this);
				else
					json.underscore("Flow", this).prop("type").js(vertical ? "Flow.VERT" : "Flow.HORZ");

				if (panelType == WPT_BLOCK) {
					json.prop("block").val(true);
					// A block background is written only when color differs from this value.
					if (color != 536870911) {
						json.prop("style").object();
						json.prop("background-color").val(Color.toHtml(color));
						json.end();
				}	}

				json.prop("items").array();
			}
			// Invisible controls still count in n, so a split mark on a hidden control still
			// starts a new part.
			if (c.visible)
				if (vertical && c instanceof WebEdit)
					generateEdit((WebEdit)c, html, json.prop(), resolver);
				else c.generate(html, json.prop(), resolver);
			++n;
		}
		// With no controls an empty horizontal Flow is emitted, so the JSON always holds a value.
		if (n > 0) json.end().end();
		else       json.object().underscore("Flow", this).prop("type").js("Flow.HORZ").end();
		// Closes the items array and the object of the outer flow opened above.
		if (hasSeps) json.end().end();
	}

	// An edit with a left (0) or right (2) caption is generated as a [caption, edit, caption] row.
	private void generateEdit(WebEdit c, HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
		WebEdit.Caption cap = c.visibleCaption();
		// Captions in other positions are left to the edit's own generation.
		if (cap != null && (cap.position == 0 || cap.position == 2)) {
			json.array();
			// Position 0 fills the first slot and 2 the last; the unused slot is a JSON null, so
			// the row always has three entries.
			json.prop(); if (cap.position == 0) cap.generate(html, json, resolver); else json.js("null");
			c.generateHtml(html, resolver);
			c.generateJson(json.prop(), resolver);
			json.prop(); if (cap.position == 2) cap.generate(html, json, resolver); else json.js("null");
			json.end();
		} else
			c.generate(html, json, resolver);
	}

	@SmartScriptableObject.FunctionTag
	public WebControl appendCloneOf(WebControl c) {
		// The clone is parented to this panel and added to this panel's controls.
		WebControl cc = c.clone(this);
		controls.add(cc);
		return cc;
	}
}
