/*
 * Embeds another node as a frame and emits only a JSON description of it, since the plain HTML
 * generate throws. The node tag creates a NodeData whose read pulls the framed node's parameter
 * definitions from its content when generate_ calls fetch. generate_ layers the frame's own
 * parameter bindings over those definitions into a p_bindings object and turns each parameter sync
 * into a field reference under paramsyncs. appendUsedDirectoriesTo reports the same syncs and
 * bindings to the datasource usage scanner.
 */
package inform.agent.web.forms;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.ParametersList;
import inform.agent.web.JSON;
import inform.agent.web.forms.components.WebComponent;

import java.io.IOException;
import java.util.Collections;

@JSRequire(value = "WebFrame")
public class WebFrame extends WebControl implements DatasourceUsage
{
	private static final int TAG_WEB_FRAME_NODE_ID = 40, TAG_WEB_FRAME_AUTOSIZE = 41, TAG_WEB_FRAME_WIDTH = 42, TAG_WEB_FRAME_HEIGHT = 43;
	private static final int TAG_WEB_FRAME_PARAMS = 44, TAG_WEB_FRAME_PARAM_SYNC = 45;

	/**
	 * Node type of the framed node plus its raw parameter sub-stream.
	 */
	private static class ND {
		final int type;
		final byte[] parameters;

		ND(int type, byte[] parameters) {
			this.type = type;
			this.parameters = parameters;
		}
	}

	private WebForm.NodeData<ND,IOException> node;
	private byte[] pbindings;
	private Iterable<ParameterSyncs.Entry> syncs = Collections.emptyList();

	public WebFrame(int id, int options, WebControlContainer parent) {
		super(id, parent, false);
	}

	@Override
	protected void loadTag(TaggedReader sr) throws IOException {
		switch (sr.getCurrentTag())
		{
			case TAG_WEB_FRAME_NODE_ID:
				// read scans the node content for tag 152, then inside it for tag 153, and returns
				// the first match; it returns null when no such tag exists.
				node = new WebForm.NodeData<ND, IOException>(sr.getNodeID()) {
					@Override
					protected ND read(Node node) throws IOException {
						final TaggedReader reader = new TaggedReader(((BasicNode)node).getContent());
						while (reader.next())
							if (reader.getCurrentTag() == 152) {
								TaggedReader r = reader.getSubStreamReader();
								while (r.next())
									if (r.getCurrentTag() == 153)
										return new ND(node.getType(), r.getSubStreamData());
							}

						return null;
					}
				};
				break;

			case TAG_WEB_FRAME_WIDTH: width = sr.getDouble(); break;
			case TAG_WEB_FRAME_HEIGHT: height = sr.getDouble(); break;

			case TAG_WEB_FRAME_PARAMS: sr.skip(); pbindings = sr.getSubStreamData(); break;
			case TAG_WEB_FRAME_PARAM_SYNC: syncs = new ParameterSyncs(sr.getSubStreamReader()); break;

			default: super.loadTag(sr); break;
		}
	}

	@Override
	protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
		json.object().underscore("WebFrame", this).prop("id").val(id).prop("cmps").js("components").prop("node").val(node.id);

		final StringBuilder pbinds = new StringBuilder();
		// When fetch yields null, no parameter bindings are generated, and isform is not emitted
		// either.
		final ND nd = node.fetch();
		if (nd != null) {
			final ParametersList plist = new ParametersList();

			// Parameter definitions are loaded first, then the frame's bindings are applied over
			// them, so the bindings take effect last.
			plist.load(resolver.arg.getConstants(), new TaggedReader(nd.parameters), Core.serverTimeZoneHost);
			if (pbindings != null) plist.loadParametersBindings(resolver.arg.getParameters(), resolver.arg.getConstants(), new TaggedReader(pbindings));
			WebComponent.generateParametersBindingsTo(pbinds, plist, "datamodel._datasources", "\n\t\t", false, null);
		}

		final StringBuilder psyncs = new StringBuilder();
		boolean nc = false;
		// Entries are joined with commas; a sync named "a" with dsid 3 and fpath [7] gives
		// "a":datamodel._datasources[3]._fbyid[7], since only the first element of the field path
		// is used.
		for (ParameterSyncs.Entry p: syncs) {
			if (nc) psyncs.append(',');
			psyncs.append("\n\t\t").append(JSON.toString(p.name)).append(':');
			psyncs.append("datamodel._datasources[").append(p.dsid).append("]._fbyid[").append(p.fpath[0]).append(']');
			nc = true;
		}

		// node type 45 marks the framed node as a form
		if (nd != null && nd.type == NodeType.WEB_FORM) json.prop("isform").val(true);
		// Properties are written only when their builders are non-empty.
		if (pbinds.length() > 0) json.prop("p_bindings").object().js(pbinds.toString()).end();
		if (psyncs.length() > 0) json.prop("paramsyncs").object().js(psyncs.toString()).end();
		json.end();
	}

	@Override
	public void generate(HtmlWriter writer, Resolver resolver) throws IOException {
		// A frame renders only through generate_.
		throw new UnsupportedOperationException();
	}

	@Override
	public void appendUsedDirectoriesTo(DatasourceUsage.Scanner out) throws IOException {
		// Each sync's datasource and field path is reported, then the stored parameter bindings,
		// when present.
		for (ParameterSyncs.Entry p: syncs)
			out.append(this, p.dsid, p.fpath);
		if (pbindings != null) out.appendPBindings(this, new TaggedReader(pbindings));
	}
}
