/*
 * Document control rendered as a div, editable only when the stream clears its read-only flag, and
 * bound either to a fixed node or to a data source field path.
 */
package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

@JSRequire("WebDocument")
public class WebDocument extends WebControl implements DatasourceUsage {
  private static final int
    TAG_WEB_DOCUMENT_NODEID = 0x28,
    TAG_WEB_DOCUMENT_DATASOURCE = 0x29,
    TAG_WEB_DOCUMENT_FIELD = 0x2A,
    TAG_WEB_DOCUMENT_READONLY = 0x2B;

  private double node;
  private int dsid;
  private int[] fpath;
  /**
   * Starts true, so the div gets contenteditable only when the stream explicitly sends false.
   */
  private boolean readonly = true;

  public WebDocument(int id, int options, WebControlContainer parent) {
    super(id, parent, false);
  }

  @Override
  protected void loadTag(TaggedReader reader) throws IOException {
    switch (reader.getCurrentTag()) {
      case TAG_WEB_DOCUMENT_NODEID: node = reader.getNodeID(); break;
      case TAG_WEB_DOCUMENT_DATASOURCE: dsid = reader.getInt(); break;
      case TAG_WEB_DOCUMENT_FIELD: fpath = LittleEndian.toIntArray(reader.getRaw()); break;
      case TAG_WEB_DOCUMENT_READONLY: readonly = reader.getBoolean(); break;
      default: super.loadTag(reader);
    }
  }

  @Override
  public void generate(final HtmlWriter writer, final Resolver resolver) throws IOException {
    writer.tag("div")
      .attr("class", "doc")
      .attr("id", id);
    if (!readonly) {
      writer.attr("contenteditable", "true");
    }
    writer
      .attr("name", "edit" + id)
      .attr("id", "edit" + id);
    if (width != 0) {
      writer.style("width", width, "mm");
    }
    if (height != 0) {
      writer.style("height", height, "mm");
    }
    // A nonzero node takes precedence and is written truncated to long; field bindings are emitted
    // only when no node is set.
    if (node != 0) {
      writer.attr("data-node", (long)node);
    } else {
      appendDataBindingsTo(writer, dsid, fpath);
    }
    writer.end();
  }

  @Override
  public void appendUsedDirectoriesTo(Scanner out) {
    // Reports dsid and fpath even when a node is set, and fpath stays null if its tag never
    // appeared.
    out.append(this, dsid, fpath);
  }
}
