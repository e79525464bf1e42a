/*
 * Chart control that reads any number of series from its tagged stream and emits a canvas element
 * plus a JavaScript constructor call binding each series to data source fields. Each series tag
 * opens a sub-stream parsed by Series; appendUsedDirectoriesTo reports every series' field paths
 * against its data source, and the JS generate turns the usable series into an array of object
 * literals.
 */
package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.web.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

@JSRequire("WebDiagram")
public class WebDiagram extends WebControl implements DatasourceUsage, WebControl.JSGenerator {

  final static int TAG_WF_DIAGRAM_SERIES = 0x28;
  /**
   * One series parsed from its own sub-stream; unlisted tags are skipped, and fields whose tag
   * never appears stay null, zero or false. Field paths arrive as raw little-endian int arrays.
   */
  private static class Series {
    final static int TAG_WF_DIAGRAM_SERIES_DATASOURCEID = 1;
    final static int TAG_WF_DIAGRAM_SERIES_XFIELD = 2;
    final static int TAG_WF_DIAGRAM_SERIES_YFIELD = 3;
    final static int TAG_WF_DIAGRAM_SERIES_LFIELD = 4;
    final static int TAG_WF_DIAGRAM_SERIES_TYPE = 5;
    final static int TAG_WF_DIAGRAM_SERIES_ID = 6;
    final static int TAG_WF_DIAGRAM_SERIES_NAME = 7;
    final static int TAG_WF_DIAGRAM_SERIES_TITLE = 8;
    final static int TAG_WF_DIAGRAM_SERIES_INVISBLE = 9;

    int type, ID;
    String name;
    int DatasorceID;
    int[] xField;
    int[] yField;
    int[] lField;
    String title;
    boolean invisible;
    public Series (TaggedReader reader) throws IOException {
      while (reader.next()) {
        switch (reader.getCurrentTag()){
          case TAG_WF_DIAGRAM_SERIES_DATASOURCEID: DatasorceID = reader.getInt(); break;
          case TAG_WF_DIAGRAM_SERIES_XFIELD: xField = LittleEndian.toIntArray(reader.getRaw()); break;
          case TAG_WF_DIAGRAM_SERIES_YFIELD: yField = LittleEndian.toIntArray(reader.getRaw()); break;
          case TAG_WF_DIAGRAM_SERIES_LFIELD: lField = LittleEndian.toIntArray(reader.getRaw()); break;
          case TAG_WF_DIAGRAM_SERIES_TYPE: type = reader.getInt(); break;
          case TAG_WF_DIAGRAM_SERIES_ID: ID = reader.getInt(); break;
          case TAG_WF_DIAGRAM_SERIES_NAME: name = reader.getString(); break;
          case TAG_WF_DIAGRAM_SERIES_TITLE: title = reader.getString(); break;
          // The flag is set by the tag's presence alone; its value is not read.
          case TAG_WF_DIAGRAM_SERIES_INVISBLE: invisible = true; break;
        }
      }
    }
  }

  /**
   * Series in stream order; the generated JS list keeps this order.
   */
  Collection<Series> seriesList = new ArrayList<>();
  /**
   * options is accepted for the shared constructor shape of createTypedControl but not stored.
   */
  public WebDiagram(int id, int options, WebControlContainer parent) {
    super(id, parent, false);
  }

  @Override
  protected void loadTag(TaggedReader reader) throws IOException {
    switch (reader.getCurrentTag()) {
      case TAG_WF_DIAGRAM_SERIES: seriesList.add(new Series(reader.getSubStreamReader())); break;
      default: super.loadTag(reader); break;
    }
  }
  @Override
  public void appendUsedDirectoriesTo(Scanner out) throws IOException {
    for (Series p : seriesList) {
      // Absent paths are passed on as null.
      out.append(this, p.DatasorceID, p.xField);
      out.append(this, p.DatasorceID, p.yField);
      out.append(this, p.DatasorceID, p.lField);
    }
  }

  @Override
  public void generate(Appendable out, String pad, WebForm.Task task) throws IOException {
    StringBuilder pseries = new StringBuilder();
    boolean nc = false;
    for (Series p : seriesList) {
      boolean
        isx = p.xField != null && p.xField.length > 0,
        isy = p.yField != null && p.yField.length > 0,
        isl = p.lField != null && p.lField.length > 0;
      if (p.DatasorceID != 0 && (isx || isy)) {
        if (nc) {
          pseries.append(',');
        }
        pseries.append("\n\t\t\t{");
        if (isx) {
          pseries.append("x:datamodel._datasources[").append(p.DatasorceID).append("]._fbyid[").append(p.xField[0]).append(']');
        }
        if (isy) {
          if (isx) {
            pseries.append(",");
          }
          pseries.append("y:datamodel._datasources[").append(p.DatasorceID).append("]._fbyid[").append(p.yField[0]).append(']');
        }
        if (isl) {
          pseries.append(",l:datamodel._datasources[").append(p.DatasorceID).append("]._fbyid[").append(p.lField[0]).append(']');
        }
        pseries.append(",type:").append(p.type);
        pseries.append(",ID:").append(p.ID);
        pseries.append(",name:").append(JSON.toString(p.name));
        pseries.append(",title:").append(JSON.toString(p.title));
        if (p.invisible) {
          pseries.append(",invisible:true");
        }
        pseries.append("}");
        nc = true;
      }
    }
    out.append(pad).append("components[").append(Integer.toString(id)).append("] = ");
    out.append("new WebDiagram({dmodel:datamodel,element:args.root.find('#").append(Integer.toString(id)).append("')");
    // With no usable series the seriesList key is left out entirely.
    if (pseries.length() > 0) {
      out.append(",seriesList:[").append(pseries).append("]");
    }
    out.append('\n').append(pad).append("});\n");
  }


  @Override
  public void generate(final HtmlWriter writer, final Resolver resolver) throws IOException {
    // Width and height are written in millimetres only when nonzero; the text inside the canvas
    // shows only in browsers that cannot draw it.
    writer.tag("canvas").attr("class", "diagram").attr("id", id);
    if (width != 0) {
      writer.style("width", width, "mm");
    }
    if (height != 0) {
      writer.style("height", height, "mm");
    }
    writer.style("background-color", "white");
    writer.attr("id", id);
    writer.text("This browser does not seem to support HTML5 Canvas.");
    writer.end();
  }
}
