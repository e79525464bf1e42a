/*
 * An image control, loaded from tagged data and rendered as a JSON object for the client-side
 * image control. The image source can be an icon index, a node id or a datasource field, and each
 * one that is set is written as its own property. It also reports its field binding to the
 * directory scanner.
 */
package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

@JSRequire("WebImage")
public class WebImage extends WebControl implements DatasourceUsage {
	private static final int TAG_WEB_IMAGE_NODEID = 0x28;
	private static final int TAG_WEB_IMAGE_INDEX = 0x29;
	private static final int TAG_WEB_IMAGE_SIZE = 0x2A;
	private static final int TAG_WEB_IMAGE_DATASOURCE = 0x2B;
	private static final int TAG_WEB_IMAGE_FIELD = 0x2C;
	private static final int TAG_WEB_IMAGE_PROPORTIONAL = 0x2F;

	/**
	 * Read as a node id and stored as a double; generate_ sends it as a long, and zero means no
	 * node.
	 */
	private double	node;
	private int		index;
	private int		dsid;
	private int[]		field;
	private boolean	proportional;

	public WebImage(int id, int options, WebControlContainer parent) {
		super(id, parent, false);
	}

	@Override
	protected void loadTag(TaggedReader reader) throws IOException {
		switch(reader.getCurrentTag()) {
			case TAG_WEB_IMAGE_NODEID:
				node = reader.getNodeID();
				break;
			case TAG_WEB_IMAGE_INDEX:
				index = reader.getInt();
				break;
			case TAG_WEB_IMAGE_DATASOURCE:
				dsid = reader.getInt();
				break;
			case TAG_WEB_IMAGE_FIELD:
				field = LittleEndian.toIntArray(reader.getRaw());
				break;
			case TAG_WEB_IMAGE_PROPORTIONAL:
				proportional = reader.getBoolean();
				break;
			default:
				super.loadTag(reader);
		}
	}

	@Override
	protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
		json.object().underscore("WebImage.WclControl", this)
			.prop("prop")
			.val(proportional);
		
		boolean enabled = isEnabled();
		if (!enabled)
			json.prop("enabled").val(enabled);
	
		json.prop("tag").val(getTag());
		
		addScriptProp(json, resolver);
		
		// Zero means no icon index was set.
		if ( index > 0) {
			json.prop("src_icon").val(index);
		}

		if ( node != 0) {
			json.prop("src_node").val((long)node);
		}

		// src_blob is a script call that builds the field path at run time against the page's
		// datasources.
		if (hasdb(dsid, field)) {
			json.prop("src_blob")
				.js("DM.mkFieldPath(").val(field).js(",").val(dsid).js(",components.datamodel._datasources)");
		}

		json.end();
	}

	@Override
	public void appendUsedDirectoriesTo(Scanner out) {
		out.append(this, dsid, field);
	}
}
