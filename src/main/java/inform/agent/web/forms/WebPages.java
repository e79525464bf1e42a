package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

// The WebPages class is a container of tab sheets ("tabbed windows").
@JSRequire("WebPages")
public class WebPages extends WebControlContainer {

	// Константы. ---------------------------------------------------------------------------------------------------

	// "Tab Sheet" control type.
	//
	private static final int WF_PAGESHEET = 502;

	// Константы тегов. ---------------------------------------------------------------------------------------------
	
	// An integer, it is the "ID" of the active page.
	private static final int TAG_WF_PAGE_ACTIVE_PAGE = 43;

	// A single tab sheet (page), an extension of a panel.
	//
	private static class Sheet extends WebPanel implements DatasourceUsage {

		// Подузел, определяющий надпись (само содержимое и его шрифт) и сведения о базе данных.
		//
		private static final int TAG_WF_PAGESHEET_CAPTION = 70;

		private static final int TAG_WF_PAGESHEET_CAPTION_TEXT = 1;	// Само содержимое надписи.

		private static final int TAG_WF_PAGESHEET_CAPTION_FONT = 2;	// Not used in the HTML/JavaScript layer.

		// An integer, it is the datasource the caption is bound to.
		//
		private static final int TAG_WF_PAGESHEET_DATASOURCE = 3;

		// An integer array, it is the field path of the caption within the datasource.
		//
		private static final int TAG_WF_PAGESHEET_FIELD = 4;

		private static final int TAG_WF_PAGESHEET_EVENT = 7;		// Action (handler) on the Sheet clicked.

		// Свойства объекта. --------------------------------------------------------------------------------------

		// Само содержимое надписи.
		//
		String captionText;

		// Datasource "ID"; 0 if the caption is not bound.
		//
		int dsid;

		// Field path of the caption within the datasource.
		//
		int[] fpath;

		// Action (handler) on the Page click.
		//
		WebEvent event;

		// Управляющие методы. ------------------------------------------------------------------------------------

		Sheet(int id, int options, WebControlContainer parent) { super(id, options, parent); }

		@Override protected void loadTag(TaggedReader r) throws IOException {
			switch (r.getCurrentTag()) {
				// The caption sub-stream carries the text, datasource, field path and click event;
				// the font tag is skipped as unused.
				case TAG_WF_PAGESHEET_CAPTION:
					TaggedReader sr = r.getSubStreamReader();
					while (sr.next()) {
						switch (sr.getCurrentTag()) {
							case TAG_WF_PAGESHEET_CAPTION_TEXT: captionText = sr.getString(); break;
	
							case TAG_WF_PAGESHEET_DATASOURCE: dsid = sr.getInt(); break;
	
							// The raw bytes are read as little-endian ints, so 8 bytes give a
							// two-element path.
							case TAG_WF_PAGESHEET_FIELD: fpath = LittleEndian.toIntArray(sr.getRaw()); break;
	
							case TAG_WF_PAGESHEET_EVENT: event = new WebEvent(sr.getRaw()); break;
						}
					}
					break;

				// Tags other than the caption go to the panel, so a sheet keeps all panel
				// settings.
				default: super.loadTag(r);
			}
		}

		@Override public void appendUsedDirectoriesTo(Scanner out) throws IOException {
			out.append(this, dsid, fpath);
		}
	}

	// An integer, it is the "ID" of the active page; 0 makes the first page active.
	//
	private int activePageId;

	// Управляющие методы. ------------------------------------------------------------------------------------------

	public WebPages(int id, int options, WebControlContainer parent) { super(id, parent, false); }

	/**
	 * Only the active page tag is handled here; every other tag falls through to the container.
	 */
	@Override protected void loadTag(TaggedReader r) throws IOException {
		switch (r.getCurrentTag()) {
			case TAG_WF_PAGE_ACTIVE_PAGE: activePageId = r.getInt(); break;

			default: super.loadTag(r);
		}
	}

	// Generates a row of tab buttons followed by the page bodies; empty pages are hidden.
	//
	@Override public void generate(HtmlWriter writer, Resolver resolver) throws IOException {
		// The tab buttons and the page bodies are two passes over the same controls, so button i
		// and body i always refer to the same sheet.
		writer.tag("div").attr("class", "tabs").attr("data-id", id).attr("id", id);
		for (WebControl c : controls) {
			// Every child is cast to Sheet; createTypedControl is expected to make only sheets
			// here, and any other child type throws ClassCastException.
			Sheet s = (Sheet)c;
			// The first sheet becomes active when no active page was loaded; the field is
			// overwritten, so generate_ run afterwards marks the same sheet.
			if (activePageId == 0) activePageId = s.id;
			writer.tag("button").attr("data-id", s.id);
			if (s.id == activePageId) writer.attr("class", "active");
			// A caption field path is written only together with a datasource; with dsid 0 the
			// path is ignored.
			if (s.dsid != 0) {
				writer.attr("data-datasource", s.dsid);
				if (s.fpath != null) writer.attr("data-capfield", iarr2str(s.fpath));
			}
			s.appendStyles(writer, resolver);
			if (s.event != null) writer.attr("data-postaction", s.event.toValue());
			writer.text(s.captionText).end();
		}
		for (WebControl c : controls) {
			Sheet s = (Sheet)c;
			writer.tag("div");
			if (s.id == activePageId) writer.attr("class", "active");
			// A page with no controls is hidden and its body is not generated at all.
			boolean empty = ((WebControlContainer)c).controls.isEmpty();
			if (empty) writer.style("display", "none");
			else c.generate(writer, resolver);
			writer.end();
		}
		writer.end();
	}

	// The `generate_()` performs JS encoding of current class for JavaScript layer:
	//
	// = element (WebPages, cmps, pages[ {id,text,active,ds,fcap,postaction,item} ] ).
	//
	@Override protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
		json.object().underscore("WebPages.WclControl", this).prop("cmps").js("components");
		json.prop("pages").array();
		for (WebControl c : controls) {
			Sheet s = (Sheet)c;
			json.prop().object().prop("id").val(s.id).prop("text").val(s.captionText);
			if (s.id == activePageId) json.prop("active").val(true);
			// ds and fcap are emitted only when hasdb accepts the datasource and path; fcap also
			// needs a non-null path.
			if (hasdb(s.dsid, s.fpath)) {
				json.prop("ds").js("components[").val(s.dsid).js("]");
				if (s.fpath != null) json.prop("fcap").js("DM.mkFieldPath(")
						.val(s.fpath).js(",").val(s.dsid).js(",components)");
			}
			if (s.event != null) json.prop("postaction").val(s.event.toValue());
			// Each page's content is written as the item of its own entry, nested inside the page
			// object.
			c.generate(html, json.prop("item"), resolver);
			json.end();
		}
		json.end();
		json.end();
	}

	/**
	 * Only tab sheet children are made here; other types are left to the container.
	 */
	@Override protected WebControl createTypedControl(int type, int id, int options) {
		if (type == WF_PAGESHEET) return new Sheet(id, options, this);
		return super.createTypedControl(type, id, options);
	}
}
